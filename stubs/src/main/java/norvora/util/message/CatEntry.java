// Stands in for the framework's message catalog entry.
package norvora.util.message;

public class CatEntry {

  private final String entry;

  CatEntry(String entry) {
    this.entry = entry;
  }

  public String getEntry() {
    return entry;
  }
}
