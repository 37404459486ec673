// Stands in for the framework's XPath marshal that shows each node's text in the domain its domain attribute names.
package norvora.util.client.domain.marshal;

import java.util.Locale;

import norvora.util.client.domain.ClientDomain;
import norvora.util.client.domain.util.ClientDomains;
import norvora.util.common.domain.DomainException;
import norvora.util.common.path.Path;
import norvora.util.type.Date;
import norvora.util.type.Money;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SimpleXPathADCMarshal extends SimpleXPathMarshal {

  public String getProperty(String name) {
    return System.getProperty(name);
  }

  public Locale getLocale() {
    return Locale.getDefault();
  }

  public Object convertData(Path path, Object context, Object value, boolean format)
      throws MarshalException {
    String text = ((Node) value).getTextContent();
    String attribute = getProperty("adc-domain-attribute");
    attribute = attribute == null || attribute.isEmpty() ? "domain" : attribute;
    if (!(value instanceof Element) || !((Element) value).hasAttribute(attribute)) {
      return text;
    }
    try {
      ClientDomain domain = ClientDomains.getClientDomain(((Element) value).getAttribute(attribute));
      ClientDomain root = domain;
      while (root.getParent() != null) {
        root = root.getParent();
      }
      Object generic = text;
      if (text.isEmpty()) {
        generic = null;
      } else if (root.getName().equals("SVR_DATE")) {
        generic = Date.fromISO8601(text);
      } else if (root.getName().equals("SVR_MONEY")) {
        generic = new Money(Double.parseDouble(text));
      }
      return domain.getConverter().format(generic);
    } catch (DomainException | RuntimeException e) {
      throw new MarshalException(-134000, e, new String[] {path.toString()});
    }
  }
}
