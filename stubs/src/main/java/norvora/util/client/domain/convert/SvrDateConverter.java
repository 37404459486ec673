// Stands in for the framework's converter of the SVR_DATE domain.
package norvora.util.client.domain.convert;

public class SvrDateConverter extends DomainConverter {

  public SvrDateConverter() {
    super("SVR_DATE");
  }
}
