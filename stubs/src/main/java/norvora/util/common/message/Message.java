// Stands in for the framework's message: a text whose {0}, {1}, ... are filled in with its arguments.
package norvora.util.common.message;

public class Message {

  final String text;

  final String[] args;

  public Message(String text, String... args) {
    this.text = text;
    this.args = args;
  }

  public String getMessage() {
    String result = text;
    for (int i = 0; i < args.length; i++) {
      result = result.replace("{" + i + "}", args[i] == null ? "" : args[i]);
    }
    return result;
  }

  public void setZeroArgument(String argument) {
    args[0] = argument;
  }
}
