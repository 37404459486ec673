// Stands in for the framework's message class; only its class loader is used.
package norvora.omega3.taglib.message;

public class Omega3Messages {
}
