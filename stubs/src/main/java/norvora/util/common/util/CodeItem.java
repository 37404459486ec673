// Stands in for the framework's code table item.
package norvora.util.common.util;

public class CodeItem {

  private final String code;

  private final String description;

  /**
   * This stub keeps only code and description, and drops the other arguments.
   */
  public CodeItem(String code, String description, String locale, int sortOrder, boolean enabled) {
    this.code = code;
    this.description = description;
  }

  @Override
  public String toString() {
    return "CodeItem[" + code + ", " + description + "]";
  }
}
