// Stands in for the framework's client message builder.
package norvora.util.client.message;

import norvora.util.common.message.Message;
import norvora.util.common.message.MessageBuilder;

public class ClientMessageBuilder implements MessageBuilder {

  @Override
  public Message substituteArguments(Message message) {
    return new Message(message.getMessage());
  }
}
