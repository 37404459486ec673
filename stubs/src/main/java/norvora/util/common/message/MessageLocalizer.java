// Stands in for the framework's interface that finds a message's text for a locale.
package norvora.util.common.message;

import java.util.Locale;

public interface MessageLocalizer {

  Message localizeMessage(Message message, Locale locale) throws MessageException;
}
