// Stands in for the framework's exception of a marshal that cannot read or write its data.
package norvora.util.client.domain.marshal;

import norvora.util.common.JDEException;

public class MarshalException extends JDEException {

  private static final long serialVersionUID = 1L;

  public MarshalException(int code, String[] args) {
    super(code, args);
  }

  public MarshalException(int code, Throwable cause, String[] args) {
    super(code, args);
    initCause(cause);
  }
}
