// Stands in for the framework's path: steps such as /dynamicEvidenceData/addresses/home/dynEvdAddress/element[ADD1].
package norvora.util.common.path;

import java.util.Arrays;
import java.util.List;

public class Path {

  private final List<String> steps;

  public Path(String path) {
    // new Path("") and new Path("/") both hold one empty step, so size() is 1 while isEmpty() is
    // true.
    this(Arrays.asList(path.replaceFirst("^/", "").split("/")));
  }

  private Path(List<String> steps) {
    this.steps = steps;
  }

  public Step getStep(int index) {
    return new Step(steps.get(index));
  }

  public int size() {
    return steps.size();
  }

  public Path pathTo(int count) {
    return new Path(steps.subList(0, count));
  }

  public boolean isEmpty() {
    return steps.isEmpty() || steps.get(0).isEmpty();
  }

  public boolean startsWith(Path prefix) {
    return prefix.size() <= size() && steps.subList(0, prefix.size()).equals(prefix.steps);
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Path && steps.equals(((Path) other).steps);
  }

  @Override
  public int hashCode() {
    return steps.hashCode();
  }

  @Override
  public String toString() {
    return "/" + String.join("/", steps);
  }
}
