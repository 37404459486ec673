// Stands in for the framework's XPath marshal: parses the data and selects nodes by path.
package norvora.util.client.domain.marshal;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import norvora.util.common.path.Path;
import norvora.util.resources.XMLParserCache;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SimpleXPathMarshal {

  public static class DOMContextHelper {

    private final Node contextNode;

    DOMContextHelper(Node contextNode) {
      this.contextNode = contextNode;
    }

    public Node getContextNode() {
      return contextNode;
    }
  }

  public Object preResolve(String data) throws MarshalException {
    try {
      return new DOMContextHelper(
          XMLParserCache.getDocumentBuilder().parse(new InputSource(new StringReader(data))));
    } catch (Exception e) {
      throw new MarshalException(-134000, e, new String[] {""});
    }
  }

  public List<Object> selectSequence(DOMContextHelper context, Path path) throws MarshalException {
    try {
      NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath()
          .evaluate(path.toString(), context.getContextNode(), XPathConstants.NODESET);
      List<Object> result = new ArrayList<>();
      for (int i = 0; i < nodes.getLength(); i++) {
        result.add(nodes.item(i));
      }
      return result;
    } catch (XPathExpressionException e) {
      throw new MarshalException(-134000, e, new String[] {path.toString()});
    }
  }
}
