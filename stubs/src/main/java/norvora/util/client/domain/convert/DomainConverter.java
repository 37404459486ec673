// Stands in for the framework's converter between a root domain's values and their display form.
package norvora.util.client.domain.convert;

import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;

import norvora.util.client.domain.util.DateFormatStrings;
import norvora.util.type.Date;
import norvora.util.type.Money;

public class DomainConverter {

  private final String root;

  public DomainConverter(String root) {
    this.root = root;
  }

  private static DateTimeFormatter dateFormat() {
    return new DateTimeFormatterBuilder().parseLenient()
        .appendPattern(DateFormatStrings.getFormat().replace('y', 'u')).toFormatter()
        .withResolverStyle(ResolverStyle.STRICT);
  }

  public String format(Object value) {
    if (value instanceof Date) {
      return dateFormat().format(((Date) value).toLocalDate());
    } else if (value instanceof Money) {
      return new DecimalFormat("#,##0.00").format(((Money) value).getValue());
    }
    return value == null ? "" : value.toString();
  }

  public Object parse(String text) throws ConversionException {
    try {
      if (root.equals("SVR_DATE")) {
        return new Date(LocalDate.parse(text, dateFormat()));
      } else if (root.equals("SVR_MONEY")) {
        ParsePosition position = new ParsePosition(0);
        Number number = new DecimalFormat("#,##0.00").parse(text, position);
        if (number == null || position.getIndex() != text.length()) {
          throw new ConversionException(-122101, text);
        }
        return new Money(number.doubleValue());
      }
      return text;
    } catch (RuntimeException e) {
      throw new ConversionException(-122101, text);
    }
  }
}
