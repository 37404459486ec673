// Stands in for the framework's path step: a selector with optional [predicates].
package norvora.util.common.path;

public class Step {

  private final String text;

  Step(String text) {
    this.text = text;
  }

  public String getSelector() {
    int bracket = text.indexOf('[');
    return bracket < 0 ? text : text.substring(0, bracket);
  }

  public String getPredicate(int index) {
    String[] parts = text.split("\\[");
    return index + 1 < parts.length ? parts[index + 1].replaceFirst("]$", "") : null;
  }

  @Override
  public String toString() {
    return text;
  }
}
