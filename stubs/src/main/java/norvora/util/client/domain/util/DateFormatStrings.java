// Stands in for the framework's client date format, read from norvora/stubs/Settings.properties.
package norvora.util.client.domain.util;

import java.util.ResourceBundle;

public class DateFormatStrings {

  public static String getFormat() {
    return ResourceBundle.getBundle("norvora.stubs.Settings").getString("dateFormat");
  }

  public static String getSeparator() {
    return ResourceBundle.getBundle("norvora.stubs.Settings").getString("dateSeparator");
  }
}
