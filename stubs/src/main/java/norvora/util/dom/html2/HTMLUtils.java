// Stands in for the framework's DOM helpers.
package norvora.util.dom.html2;

import org.w3c.dom.Element;

public class HTMLUtils {

  public static void appendText(Element element, String text) {
    if (text != null) {
      element.appendChild(element.getOwnerDocument().createTextNode(text));
    }
  }
}
