// Stands in for the framework's exception of an unknown or unusable domain.
package norvora.util.common.domain;

import norvora.util.common.JDEException;

public class DomainException extends JDEException {

  private static final long serialVersionUID = 1L;

  public DomainException(int code, String... args) {
    super(code, args);
  }
}
