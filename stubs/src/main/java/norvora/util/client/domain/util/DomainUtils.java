// Stands in for the framework's helpers that validate a value in its domain and write its generic form.
package norvora.util.client.domain.util;

import java.time.LocalDate;

import norvora.util.common.JDEException;
import norvora.util.common.domain.DomainException;
import norvora.util.type.Date;

public class DomainUtils {

  public static Object parseAndValidate(String value, String domain, boolean mandatory)
      throws JDEException {
    if (value == null || value.isEmpty()) {
      if (mandatory) {
        throw new DomainException(-122100);
      }
      return null;
    }
    return ClientDomains.getClientDomain(domain).getConverter().parse(value);
  }

  public static String formatGeneric(Object value, String domain) {
    if (value instanceof Date) {
      LocalDate date = ((Date) value).toLocalDate();
      return String.format("%04d%02d%02d", date.getYear(), date.getMonthValue(), date.getDayOfMonth());
    }
    return value == null ? "" : value.toString();
  }
}
