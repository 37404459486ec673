// Stands in for the framework's exception of a failing client-side call.
package norvora.util.client;

import norvora.util.common.JDEException;

public class ClientException extends JDEException {

  private static final long serialVersionUID = 1L;

  public ClientException(int code, String... args) {
    super(code, args);
  }
}
