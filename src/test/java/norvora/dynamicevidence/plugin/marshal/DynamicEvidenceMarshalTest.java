/*
 * Checks DynamicEvidenceMarshal in both directions. preResolve parses stored XML into a context
 * that get and getRaw read by path: get gives display values, such as 20240315 shown as
 * 03/15/2024, and getRaw gives unformatted ones. Paths ending dynEvdAddress/format, header or
 * element[NAME] read single parts of the NAME=value lines held in a dynEvdAddress node. assemble
 * turns a map of paths to FormItems back into generic XML, or throws one MarshalException that
 * gathers every field's error.
 */
package norvora.dynamicevidence.plugin.marshal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import norvora.util.client.domain.marshal.MarshalException;
import norvora.util.client.model.FormItem;
import norvora.util.common.path.Path;

import org.junit.BeforeClass;
import org.junit.Test;

public class DynamicEvidenceMarshalTest {

  /**
   * The domain attributes choose how each value is shown; the address is kept as newline-separated
   * NAME=value lines in a single text node.
   */
  private static final String kData = "<dynamicEvidenceData>"
      + "<memberName>Ann Smith</memberName>"
      + "<startDate domain=\"SVR_DATE\">20240315</startDate>"
      + "<amount domain=\"NORVORA_AMOUNT\">1234.5</amount>"
      + "<frequency domain=\"INCOME_FREQUENCY\">MONTHLY</frequency>"
      + "<addresses><home><dynEvdAddress>FORMAT=US\nHEADER=Home\nADD1=1 Main Street</dynEvdAddress></home></addresses>"
      + "</dynamicEvidenceData>";

  private static final String kHome = "/dynamicEvidenceData/addresses/home/dynEvdAddress/";

  private final DynamicEvidenceMarshal marshal = new DynamicEvidenceMarshal();

  @BeforeClass
  public static void setHostLocale() {
    // Sets the default locale for the whole JVM, so that display amounts use ',' for grouping and
    // '.' for decimals, as in "1,234.50".
    Locale.setDefault(Locale.ENGLISH);
  }

  private String get(Object context, String path) throws MarshalException {
    return marshal.get(context, new Path(path));
  }

  /**
   * FormItem takes label, domain, value and mandatory, an order that differs from this helper's
   * parameters.
   */
  private static void put(Map<Path, FormItem> items, String path, String domain, boolean mandatory,
      String label, String value) {
    items.put(new Path(path), new FormItem(label, domain, value, mandatory));
  }

  @Test
  public void readGivesDisplayValues() throws Exception {
    Object context = marshal.preResolve(kData);
    assertEquals("Ann Smith", get(context, "/dynamicEvidenceData/memberName"));
    assertEquals("03/15/2024", get(context, "/dynamicEvidenceData/startDate"));
    assertEquals("1,234.50", get(context, "/dynamicEvidenceData/amount"));
    // The frequency's raw value is checked only for containing its code.
    assertTrue(marshal.getRaw(context, new Path("/dynamicEvidenceData/frequency")).toString().contains("MONTHLY"));
    assertEquals("US", get(context, kHome + "format"));
    assertEquals("Home", get(context, kHome + "header"));
    assertEquals("1 Main Street", get(context, kHome + "element[ADD1]"));
    assertEquals("1 Main Street", marshal.getRaw(context, new Path(kHome + "element[ADD1]")));
    // An address node that is not in the data reads as an empty part, not an error.
    assertEquals("", get(context, "/dynamicEvidenceData/addresses/work/dynEvdAddress/element[CITY]"));
    // Expected to answer US although kData has no caseParticipants node.
    assertEquals("US", get(context, "/dynamicEvidenceData/caseParticipants/work/dynEvdAddress/format"));
  }

  @Test
  public void readRefusesMalformedDataAndAnAddressPathWithoutPart() throws Exception {
    try {
      // Unterminated XML must fail as invalid data.
      marshal.preResolve("<dynamicEvidenceData><memberName>");
      fail();
    } catch (MarshalException e) {
      assertEquals("The dynamic evidence data is not valid.", e.getMessage());
    }
    Object context = marshal.preResolve(kData);
    // An element path without a [NAME] and an unknown part name such as street are both refused,
    // with the path quoted in the message.
    for (String path : new String[] {kHome + "element", kHome + "street"}) {
      try {
        get(context, path);
        fail(path);
      } catch (MarshalException e) {
        assertTrue(e.getMessage(), e.getMessage().endsWith("cannot read the address part named by " + path + "."));
      }
    }
  }

  @Test
  public void assembleWritesGenericXml() throws Exception {
    Map<Path, FormItem> items = new LinkedHashMap<>();
    put(items, "/dynamicEvidenceData/memberName", "SVR_STRING", true, "Member Name", "Ann Smith");
    // A one-digit month is accepted on input and written as 20240315; the amount "1,234.50" is
    // written as 1234.5.
    put(items, "/dynamicEvidenceData/startDate", "SVR_DATE", true, "Start Date", "3/15/2024");
    put(items, "/dynamicEvidenceData/amount", "NORVORA_AMOUNT", false, "Amount", "1,234.50");
    // An empty domain keeps the text exactly as typed.
    put(items, "/dynamicEvidenceData/note", "", false, "Note", "as typed");
    // The header and element paths are gathered into one dynEvdAddress node, one NAME=value line
    // each, every line ending in a newline and in map order; no FORMAT line appears because none
    // is given.
    put(items, kHome + "header", "SVR_STRING", false, "Header", "Home");
    put(items, kHome + "element[ADD1]", "SVR_STRING", true, "Street", "1 Main Street");
    // Whitespace between tags is removed, so the indentation of the output does not affect the
    // comparison.
    String xml = marshal.assemble(items).replaceAll(">\\s+<", "><");
    assertEquals("<dynamicEvidenceData><memberName>Ann Smith</memberName><startDate>20240315</startDate>"
        + "<amount>1234.5</amount><note>as typed</note><addresses><home><dynEvdAddress>"
        + "HEADER=Home\nADD1=1 Main Street\n</dynEvdAddress></home></addresses></dynamicEvidenceData>", xml.trim());
  }

  @Test
  public void assembleCollectsEveryError() throws Exception {
    Map<Path, FormItem> items = new LinkedHashMap<>();
    put(items, "/dynamicEvidenceData/memberName", "SVR_STRING", true, "Member Name", "");
    put(items, "/dynamicEvidenceData/startDate", "SVR_DATE", true, "Start Date", "02/30/2024");
    // A year of 10000 is refused because the latest accepted date is 12/31/9999.
    put(items, "/dynamicEvidenceData/endDate", "SVR_DATE", false, "End Date", "01/01/10000");
    put(items, "/dynamicEvidenceData/amount", "NORVORA_AMOUNT", false, "Amount", "12x");
    put(items, "/dynamicEvidenceData/kind", "NO_SUCH_DOMAIN", false, "Kind", "A");
    put(items, kHome + "element[ADD1]", "SVR_STRING", true, "Street", "");
    String message = null;
    try {
      // If assemble returns instead of throwing, the test fails with the XML as its message.
      fail(marshal.assemble(items));
    } catch (MarshalException e) {
      message = e.getMessage();
    }
    // All six field errors must appear in the one exception message, so a single bad field does
    // not hide the others.
    for (String expected : new String[] {"Member Name must be entered.",
        "Start Date: '02/30/2024' is not a valid value.", "End Date: the date must not be later than 12/31/9999.",
        "Amount: '12x' is not a valid value.", "Kind: NO_SUCH_DOMAIN is not a known domain.",
        "Street must be entered."}) {
      assertTrue(message, message.contains(expected));
    }
  }
}
