// Stands in for the client transaction handler of the admin server's readEvidenceTypeAttributes.
package norvora.interfaces.DynamicEvidenceAdminPkg;

import norvora.util.common.JDEException;

public class DynamicEvidenceAdmin_readEvidenceTypeAttributes_TH extends DynamicEvidenceAdminServer.Handler {

  @Override
  public void callServer() throws JDEException {
    DynamicEvidenceAdminServer.readEvidenceTypeAttributes(fields);
  }
}
