/*
 * Starts the web app in src/main/webapp in an embedded Jetty server on a free port, then posts
 * form-encoded commands to /DynamicEvidenceEditorCommands and checks the XML replies by substring.
 * startServer sends one init request with no token. The client's shared cookie manager keeps the
 * session cookie from that reply, and the token is cut from the cookie's value. command() then
 * adds that token to every request, so all tests share one session and rely on startServer having
 * run first. saveMetadata changes the stored version of 1002, which the same test reads back.
 */
package norvora.dynamicevidence.editor.servlet;

import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Calls the servlet over HTTP as web.xml deploys it, holding the session cookie
 * and sending the session's secure token.
 */
public class DynamicEvidenceEditorCommandsTest {

  /**
   * The generic error body that is expected whenever the servlet refuses a request or fails
   * without giving a more specific message.
   */
  private static final String kServerError = "<error>The server could not carry out the editor's request.</error>";

  private static Server server;

  private static URI uri;

  private static final CookieManager cookies = new CookieManager();

  private static final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();

  private static String token;

  @BeforeClass
  public static void startServer() throws Exception {
    // Port 0 lets the operating system choose a free port; the real port is read back from the
    // first connector once the server has started.
    server = new Server(new InetSocketAddress("localhost", 0));
    // Deploys the app with its web.xml from src/main/webapp at the context root "/".
    server.setHandler(new WebAppContext("src/main/webapp", "/"));
    server.start();
    uri = URI.create("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
        + "/DynamicEvidenceEditorCommands");
    // This request carries no secureToken, so its reply is not checked; it is made only for the
    // session cookie it leaves in the cookie manager.
    post("command=init");
    // Takes the first stored cookie as the session cookie; any other cookie set before it would be
    // picked instead.
    HttpCookie session = cookies.getCookieStore().getCookies().get(0);
    // The token is the cookie value up to its last dot, so a value "abc.node0" gives "abc"; a
    // value with no dot makes substring throw.
    token = session.getValue().substring(0, session.getValue().lastIndexOf('.'));
  }

  @AfterClass
  public static void stopServer() throws Exception {
    server.stop();
  }

  /**
   * Sends the form exactly as given, so the caller must encode it; the body is returned whatever
   * the status code.
   */
  private static String post(String form) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(uri)
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form)).build();
    return client.send(request, HttpResponse.BodyHandlers.ofString()).body();
  }

  /**
   * Parameters are name/value pairs, so an odd count reads past the end of the array; values are
   * URL-encoded in UTF-8, so "<x/>" is sent as "%3Cx%2F%3E", while names are sent as given.
   */
  private static String command(String command, String... parameters) throws Exception {
    StringBuilder form = new StringBuilder("command=" + command + "&secureToken=" + token);
    for (int i = 0; i < parameters.length; i += 2) {
      form.append('&').append(parameters[i]).append('=')
          .append(URLEncoder.encode(parameters[i + 1], StandardCharsets.UTF_8));
    }
    return post(form.toString());
  }

  private static void assertContains(String expected, String response) {
    // On failure, the whole response becomes the assertion message.
    assertTrue(response, response.contains(expected));
  }

  @Test
  public void initAnswersTheEditorsInitialData() throws Exception {
    String response = command("init");
    assertContains("<evdtypes><et><code>DET0001</code><name>Income</name></et>", response);
    assertContains("<ctnames><name tablename=\"IncomeFrequency\">Income Frequency</name>", response);
    assertContains("<cprtypes><cprt><code>CPRT1</code><desc>Employer</desc></cprt>", response);
    assertContains("<property key=\"maxClusterColumns\" value=\"2\"/>", response);
    assertContains("<clientdateformat><dateformat pattern=\"MM/DD/YYYY\" separator=\"/\">", response);
  }

  @Test
  public void loadMetadataAnswersTheStoredXmlUnescaped() throws Exception {
    String response = command("loadMetadata", "evidenceTypeVersionID", "1001");
    assertContains("<metadata><evidence-type><cluster label=\"Income\">", response);
    assertContains("<version>1</version>", response);
  }

  @Test
  public void saveMetadataStoresTheXmlAndRaisesTheVersion() throws Exception {
    // Expects version 1002 to be stored at version 3; the reply then carries 4, and the load that
    // follows returns the saved XML unescaped inside metadata.
    String saved = command("saveMetadata", "evidenceTypeVersionID", "1002",
        "xmlMetadata", "<evidence-type><cluster label=\"Saved\"/></evidence-type>", "versionNo", "3");
    assertContains("<response><version>4</version></response>", saved);
    String loaded = command("loadMetadata", "evidenceTypeVersionID", "1002");
    assertContains("<metadata><evidence-type><cluster label=\"Saved\"/></evidence-type></metadata><version>4</version>", loaded);
  }

  @Test
  public void readCtItemsAnswersTheCodetable() throws Exception {
    assertContains("<codetable default=\"MONTHLY\"><item code=\"WEEKLY\">Weekly</item>",
        command("readCtItems", "codetable", "IncomeFrequency"));
  }

  @Test
  public void readEvidenceTypeAttributesAnswersTheAttributes() throws Exception {
    String response = command("readEvidenceTypeAttributes", "evidenceTypeCode", "DET0001");
    assertContains("<attributes><attribute type=\"SVR_MONEY\"><name>amount</name></attribute>", response);
    assertContains("<attribute codetablename=\"IncomeFrequency\" type=\"SVR_STRING\"><name>frequency</name>", response);
  }

  @Test
  public void dummyErrorAnswersTheServerError() throws Exception {
    assertContains("<response>" + kServerError + "</response>", command("dummyError"));
  }

  @Test
  public void refusesBadRequests() throws Exception {
    // In order, these requests lack a command, send an unknown command, lack the token, send a
    // wrong token and lack the codetable parameter.
    assertContains(kServerError, post("secureToken=" + token));
    assertContains(kServerError, command("unknownCommand"));
    assertContains(kServerError, post("command=init"));
    assertContains(kServerError, post("command=init&secureToken=" + token + "x"));
    assertContains(kServerError, command("readCtItems"));
    // A stale version gives its own message instead of kServerError, and nothing is saved, so 1001
    // keeps its metadata for loadMetadataAnswersTheStoredXmlUnescaped.
    assertContains("<error>Version 0 of evidence type version 1001 is out of date",
        command("saveMetadata", "evidenceTypeVersionID", "1001", "xmlMetadata", "<x/>", "versionNo", "0"));
  }

  @Test
  public void answersTheServerFailure() throws Exception {
    assertContains("<error>Unable to read Unknown.</error>", command("readCtItems", "codetable", "Unknown"));
    assertContains("<error>Unable to retrieve the evidence type metadata.</error>",
        command("loadMetadata", "evidenceTypeVersionID", "999"));
    // An unknown evidenceTypeVersionID makes the whole init fail, and the error comes back wrapped
    // in response.
    assertContains("<response><error>Unable to retrieve the editor's initial data.</error></response>",
        command("init", "evidenceTypeVersionID", "999"));
  }
}
