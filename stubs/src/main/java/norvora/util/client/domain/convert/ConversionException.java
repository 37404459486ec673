// Stands in for the framework's exception of a value that cannot be converted.
package norvora.util.client.domain.convert;

import norvora.util.common.JDEException;

public class ConversionException extends JDEException {

  private static final long serialVersionUID = 1L;

  public ConversionException(int code, String arg) {
    super(code, arg);
  }
}
