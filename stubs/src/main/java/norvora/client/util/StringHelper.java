// Stands in for the framework's string constants.
package norvora.client.util;

public class StringHelper {

  public static final String EMPTY_STRING = "";
}
