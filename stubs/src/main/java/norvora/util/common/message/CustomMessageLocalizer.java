// Stands in for the framework's localizer: reads a catalog entry's text from the ResourceBundle the catalog names.
package norvora.util.common.message;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class CustomMessageLocalizer implements MessageLocalizer {

  private final ClassLoader classLoader;

  public CustomMessageLocalizer(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  @Override
  public Message localizeMessage(Message message, Locale locale) throws MessageException {
    DefaultCustomMessage custom = (DefaultCustomMessage) message;
    try {
      return new Message(ResourceBundle.getBundle(custom.catalog, locale, classLoader)
          .getString(custom.entry), custom.args);
    } catch (MissingResourceException e) {
      throw new MessageException(e);
    }
  }
}
