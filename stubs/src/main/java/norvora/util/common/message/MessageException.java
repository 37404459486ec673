// Stands in for the framework's exception for a message catalog or entry that cannot be found.
package norvora.util.common.message;

public class MessageException extends Exception {

  private static final long serialVersionUID = 1L;

  public MessageException(Throwable cause) {
    super(cause);
  }
}
