// Stands in for the framework's domain registry, defined in norvora/stubs/Settings.properties.
package norvora.util.client.domain.util;

import java.util.ResourceBundle;

import norvora.util.client.domain.ClientDomain;
import norvora.util.common.domain.DomainException;

public class ClientDomains {

  public static ClientDomain getClientDomain(String name) throws DomainException {
    ResourceBundle settings = ResourceBundle.getBundle("norvora.stubs.Settings");
    if (!settings.containsKey("domain." + name)) {
      throw new DomainException(-122102, name);
    }
    String parent = settings.getString("domain." + name);
    return new ClientDomain(name, parent.isEmpty() ? null : getClientDomain(parent));
  }
}
