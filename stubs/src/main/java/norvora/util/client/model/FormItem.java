// Stands in for the page framework's form item: one field of a submitted page.
package norvora.util.client.model;

public class FormItem {

  private final String label;

  private final String domainName;

  private final String value;

  private final boolean mandatory;

  public FormItem(String label, String domainName, String value, boolean mandatory) {
    this.label = label;
    this.domainName = domainName;
    this.value = value;
    this.mandatory = mandatory;
  }

  public String getLabel() {
    return label;
  }

  public String getDomainName() {
    return domainName;
  }

  public String getValue() {
    return value;
  }

  public boolean isMandatory() {
    return mandatory;
  }
}
