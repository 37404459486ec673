// Stands in for the client transaction handler of the admin server's readCodetableDetails.
package norvora.interfaces.DynamicEvidenceAdminPkg;

import norvora.util.common.JDEException;

public class DynamicEvidenceAdmin_readCodetableDetails_TH extends DynamicEvidenceAdminServer.Handler {

  @Override
  public void callServer() throws JDEException {
    DynamicEvidenceAdminServer.readCodetableDetails(fields);
  }
}
