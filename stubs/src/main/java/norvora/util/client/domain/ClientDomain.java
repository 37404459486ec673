// Stands in for the framework's client domain: a domain, its parent and the converter of its root.
package norvora.util.client.domain;

import norvora.util.client.domain.convert.DomainConverter;
import norvora.util.common.domain.Domain;

public class ClientDomain extends Domain {

  private final ClientDomain parent;

  public ClientDomain(String name, ClientDomain parent) {
    super(name);
    this.parent = parent;
  }

  public ClientDomain getParent() {
    return parent;
  }

  public DomainConverter getConverter() {
    return parent == null ? new DomainConverter(getName()) : parent.getConverter();
  }
}
