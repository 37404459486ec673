// Stands in for the admin server behind the DynamicEvidenceAdmin_*_TH handlers; its data, from admin-server.xml, stays in memory.
package norvora.interfaces.DynamicEvidenceAdminPkg;

import java.io.InputStream;
import java.util.function.Function;

import norvora.util.client.ClientException;
import norvora.util.common.JDEException;
import norvora.util.resources.XMLParserCache;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DynamicEvidenceAdminServer {

  public abstract static class Handler {

    final Object[] fields = new Object[8];

    public void setFieldValue(int index, String value) {
      fields[index] = value;
    }

    public String getFieldValue(int index) {
      return (String) fields[index];
    }

    public String[] getListField(int index) throws ClientException {
      if (!(fields[index] instanceof String[])) {
        throw new ClientException(-200002, String.valueOf(index));
      }
      return (String[]) fields[index];
    }

    public abstract void callServer() throws JDEException;
  }

  private static final Document data = load();

  private static Document load() {
    try (InputStream in = DynamicEvidenceAdminServer.class.getResourceAsStream("admin-server.xml")) {
      return XMLParserCache.getDocumentBuilder().parse(in);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static Element find(String tag, String key, Object value) throws JDEException {
    NodeList nodes = data.getElementsByTagName(tag);
    for (int i = 0; i < nodes.getLength(); i++) {
      if (((Element) nodes.item(i)).getAttribute(key).equals(value)) {
        return (Element) nodes.item(i);
      }
    }
    throw new JDEException(-200001, tag, String.valueOf(value));
  }

  private static String[] values(Element scope, String tag, Function<Element, String> value) {
    NodeList nodes = scope.getElementsByTagName(tag);
    String[] result = new String[nodes.getLength()];
    for (int i = 0; i < result.length; i++) {
      result[i] = value.apply((Element) nodes.item(i));
    }
    return result;
  }

  private static Function<Element, String> attribute(String name) {
    return e -> e.hasAttribute(name) ? e.getAttribute(name) : null;
  }

  static synchronized void readXMLMetadata(Object[] fields) throws JDEException {
    Element version = find("version", "id", fields[0]);
    fields[1] = version.getTextContent();
    fields[2] = version.getAttribute("versionNo");
  }

  static synchronized void modifyXMLMetadata(Object[] fields) throws JDEException {
    Element version = find("version", "id", fields[0]);
    String current = version.getAttribute("versionNo");
    boolean stale = !current.equals(fields[5]);
    fields[2] = String.valueOf(stale);
    if (stale) {
      fields[3] = "Version " + fields[5] + " of evidence type version " + fields[0]
          + " is out of date; the current version is " + current + ".";
    } else {
      version.setTextContent((String) fields[1]);
      fields[4] = String.valueOf(Integer.parseInt(current) + 1);
      version.setAttribute("versionNo", (String) fields[4]);
    }
  }

  static synchronized void readCodetableDetails(Object[] fields) throws JDEException {
    Element codetable = find("codetable", "name", fields[2]);
    fields[0] = codetable.getAttribute("default");
    fields[1] = values(codetable, "item", attribute("code"));
    fields[3] = values(codetable, "item", Element::getTextContent);
  }

  static synchronized void readEvidenceTypeAttributes(Object[] fields) throws JDEException {
    Element evidenceType = find("evidenceType", "code", fields[2]);
    fields[0] = values(evidenceType, "attribute", attribute("codetable"));
    fields[1] = values(evidenceType, "attribute", attribute("name"));
    fields[3] = values(evidenceType, "attribute", attribute("type"));
  }

  static synchronized void readEvidenceEditorInitialData(Object[] fields) throws JDEException {
    if (!"".equals(fields[0])) {
      find("version", "id", fields[0]);
    }
    Element root = data.getDocumentElement();
    fields[1] = values(root, "evidenceType", attribute("code"));
    fields[4] = values(root, "evidenceType", attribute("name"));
    fields[3] = values(root, "codetable", e -> e.getAttribute("name") + "," + e.getAttribute("display"));
    fields[2] = values(root, "cprType", attribute("code"));
    fields[6] = values(root, "cprType", Element::getTextContent);
    fields[7] = values(root, "property", attribute("key"));
    fields[5] = values(root, "property", attribute("value"));
  }

  static synchronized void readUserLocale(Object[] fields) {
    fields[0] = data.getDocumentElement().getAttribute("locale");
  }
}
