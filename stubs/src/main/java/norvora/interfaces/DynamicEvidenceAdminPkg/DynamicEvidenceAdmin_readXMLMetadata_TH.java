// Stands in for the client transaction handler of the admin server's readXMLMetadata.
package norvora.interfaces.DynamicEvidenceAdminPkg;

import norvora.util.common.JDEException;

public class DynamicEvidenceAdmin_readXMLMetadata_TH extends DynamicEvidenceAdminServer.Handler {

  @Override
  public void callServer() throws JDEException {
    DynamicEvidenceAdminServer.readXMLMetadata(fields);
  }
}
