// Stands in for the framework's interface that puts a message's arguments into its text.
package norvora.util.common.message;

public interface MessageBuilder {

  Message substituteArguments(Message message) throws MessageException;
}
