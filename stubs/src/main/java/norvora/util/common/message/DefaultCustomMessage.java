// Stands in for the framework's message that names an entry of a message catalog and its arguments.
package norvora.util.common.message;

public class DefaultCustomMessage extends Message {

  final String catalog;

  final String entry;

  public DefaultCustomMessage(String catalog, String entry, String[] args) {
    super(null, args);
    this.catalog = catalog;
    this.entry = entry;
  }
}
