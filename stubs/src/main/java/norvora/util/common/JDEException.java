// Stands in for the framework's numbered application exception, its texts in norvora/stubs/Messages.properties.
package norvora.util.common;

import java.util.ResourceBundle;

import norvora.util.common.message.Message;

public class JDEException extends Exception {

  private static final long serialVersionUID = 1L;

  private final Message message;

  private JDEException next;

  public JDEException(int code, String... args) {
    String[] allArgs = new String[args.length + 1];
    allArgs[0] = "";
    System.arraycopy(args, 0, allArgs, 1, args.length);
    // Texts come from a local bundle keyed by the code number, so an unknown code throws
    // MissingResourceException.
    message = new Message(ResourceBundle.getBundle("norvora.stubs.Messages")
        .getString(String.valueOf(code)), allArgs);
  }

  public Message getMessageObject() {
    return message;
  }

  public JDEException addException(JDEException e) {
    JDEException last = e;
    while (last.next != null) {
      last = last.next;
    }
    last.next = this;
    return e;
  }

  @Override
  public String getMessage() {
    return message.getMessage() + (next == null ? "" : "\n" + next.getMessage());
  }
}
