// Stands in for the client transaction handler of the admin server's modifyXMLMetadata.
package norvora.interfaces.DynamicEvidenceAdminPkg;

import norvora.util.common.JDEException;

public class DynamicEvidenceAdmin_modifyXMLMetadata_TH extends DynamicEvidenceAdminServer.Handler {

  @Override
  public void callServer() throws JDEException {
    DynamicEvidenceAdminServer.modifyXMLMetadata(fields);
  }
}
