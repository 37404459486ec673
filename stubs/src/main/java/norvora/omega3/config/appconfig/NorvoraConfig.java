// Stands in for the application's configuration; the address formats come from norvora/stubs/Settings.properties.
package norvora.omega3.config.appconfig;

import java.util.Locale;
import java.util.ResourceBundle;

public class NorvoraConfig {

  public static class AddressConfig {

    public String getAddressFormat(Locale locale) {
      ResourceBundle settings = ResourceBundle.getBundle("norvora.stubs.Settings");
      String key = "address." + locale.getLanguage();
      return settings.getString(settings.containsKey(key) ? key : "address");
    }
  }

  private static final NorvoraConfig instance = new NorvoraConfig();

  public static NorvoraConfig getInstance() {
    return instance;
  }

  public AddressConfig getAddressConfig() {
    return new AddressConfig();
  }
}
