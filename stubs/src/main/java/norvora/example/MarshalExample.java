// Plays the page framework's part for DynamicEvidenceMarshal: "read FILE PATH..." or "assemble FILE" (path|domain|mandatory|label|value a line).
package norvora.example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import norvora.dynamicevidence.plugin.marshal.DynamicEvidenceMarshal;
import norvora.util.client.domain.marshal.MarshalException;
import norvora.util.client.model.FormItem;
import norvora.util.common.path.Path;

public class MarshalExample {

  public static void main(String[] args) throws Exception {
    DynamicEvidenceMarshal marshal = new DynamicEvidenceMarshal();
    String file = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
    try {
      if (args[0].equals("read")) {
        Object context = marshal.preResolve(file);
        for (int i = 2; i < args.length; i++) {
          Path path = new Path(args[i]);
          System.out.println(path + ": get=" + marshal.get(context, path)
              + " getRaw=" + marshal.getRaw(context, path));
        }
      } else {
        Map<Path, FormItem> items = new LinkedHashMap<>();
        for (String line : file.split("\n")) {
          String[] fields = line.split("\\|", -1);
          if (fields.length == 5) {
            items.put(new Path(fields[0]),
                new FormItem(fields[3], fields[1], fields[4], Boolean.parseBoolean(fields[2])));
          }
        }
        System.out.println(marshal.assemble(items));
      }
    } catch (MarshalException e) {
      System.out.println(e.getMessage());
      System.exit(1);
    }
  }
}
