// Stands in for the framework's domain: a named type of value.
package norvora.util.common.domain;

public class Domain {

  private final String name;

  public Domain(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
