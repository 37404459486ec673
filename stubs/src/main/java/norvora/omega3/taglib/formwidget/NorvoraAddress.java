// Stands in for the framework's address widget data: one NAME=value line a part, FORMAT and HEADER among them.
package norvora.omega3.taglib.formwidget;

import java.util.LinkedHashMap;
import java.util.Map;

public class NorvoraAddress {

  private final Map<String, String> parts = new LinkedHashMap<>();

  public NorvoraAddress() {
  }

  public NorvoraAddress(String data) {
    for (String line : data.split("\n")) {
      int equals = line.indexOf('=');
      if (equals > 0) {
        parts.put(line.substring(0, equals).trim(), line.substring(equals + 1));
      }
    }
  }

  public String getAddressFormatName() {
    return parts.get("FORMAT");
  }

  public String getAddressHeader() {
    return parts.get("HEADER");
  }

  public String getAddressElement(String name) {
    return parts.get(name);
  }

  public void setAddressHeader(String header) {
    parts.put("HEADER", header);
  }

  public void setAddressElement(String name, String value) {
    parts.put(name, value);
  }

  @Override
  public String toString() {
    StringBuilder data = new StringBuilder();
    parts.forEach((name, value) -> data.append(name).append('=').append(value).append('\n'));
    return data.toString();
  }
}
