// Stands in for the framework's XML parser cache.
package norvora.util.resources;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class XMLParserCache {

  public static DocumentBuilder getDocumentBuilder() {
    try {
      // Nothing is cached here: each call builds a new DocumentBuilder.
      return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      throw new IllegalStateException(e);
    }
  }
}
