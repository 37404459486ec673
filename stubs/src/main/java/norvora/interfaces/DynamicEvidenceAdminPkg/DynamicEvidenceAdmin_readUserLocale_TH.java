// Stands in for the client transaction handler of the admin server's readUserLocale.
package norvora.interfaces.DynamicEvidenceAdminPkg;

import norvora.util.common.JDEException;

public class DynamicEvidenceAdmin_readUserLocale_TH extends DynamicEvidenceAdminServer.Handler {

  @Override
  public void callServer() throws JDEException {
    DynamicEvidenceAdminServer.readUserLocale(fields);
  }
}
