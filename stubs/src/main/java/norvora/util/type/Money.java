// Stands in for the framework's money type.
package norvora.util.type;

public class Money {

  private final double value;

  public Money(double value) {
    this.value = value;
  }

  public double getValue() {
    return value;
  }
}
