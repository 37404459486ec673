// Stands in for the client transaction handler of the admin server's readEvidenceEditorInitialData.
package norvora.interfaces.DynamicEvidenceAdminPkg;

import norvora.util.common.JDEException;

public class DynamicEvidenceAdmin_readEvidenceEditorInitialData_TH extends DynamicEvidenceAdminServer.Handler {

  @Override
  public void callServer() throws JDEException {
    DynamicEvidenceAdminServer.readEvidenceEditorInitialData(fields);
  }
}
