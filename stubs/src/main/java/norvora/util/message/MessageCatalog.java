// Stands in for the framework's message catalog, which hands out its entries.
package norvora.util.message;

public class MessageCatalog {

  public MessageCatalog(String name) {
  }

  public CatEntry entry(String name) {
    return new CatEntry(name);
  }
}
