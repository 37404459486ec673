// Stands in for the framework's date type.
package norvora.util.type;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class Date {

  private final LocalDate date;

  public Date(LocalDate date) {
    this.date = date;
  }

  public static Date fromISO8601(String text) {
    // BASIC_ISO_DATE reads only yyyyMMdd digits, so a date written with dashes throws.
    return new Date(LocalDate.parse(text, DateTimeFormatter.BASIC_ISO_DATE));
  }

  public LocalDate toLocalDate() {
    return date;
  }
}
