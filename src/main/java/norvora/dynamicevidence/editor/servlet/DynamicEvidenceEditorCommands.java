/*
 * Serves the dynamic evidence editor's HTTP requests. doPost reads the command parameter and
 * dispatches to one handler, and every handler fills the same root element of a fresh DOM
 * document. sendResponse then serializes that document as XML text. Each handler except the dummy
 * error command first checks the secure token through validToken. It then checks its request
 * parameters, calls a server transaction object by numbered fields, and copies the returned values
 * or lists into child elements. A missing parameter, a bad token or a JDEException becomes an
 * error element with a localized message rather than an HTTP error status.
 */
package norvora.dynamicevidence.editor.servlet;

import norvora.client.util.StringHelper;
import norvora.interfaces.DynamicEvidenceAdminPkg.DynamicEvidenceAdmin_modifyXMLMetadata_TH;
import norvora.interfaces.DynamicEvidenceAdminPkg.DynamicEvidenceAdmin_readCodetableDetails_TH;
import norvora.interfaces.DynamicEvidenceAdminPkg.DynamicEvidenceAdmin_readEvidenceEditorInitialData_TH;
import norvora.interfaces.DynamicEvidenceAdminPkg.DynamicEvidenceAdmin_readEvidenceTypeAttributes_TH;
import norvora.interfaces.DynamicEvidenceAdminPkg.DynamicEvidenceAdmin_readUserLocale_TH;
import norvora.interfaces.DynamicEvidenceAdminPkg.DynamicEvidenceAdmin_readXMLMetadata_TH;
import norvora.omega3.taglib.message.Omega3Messages;
import norvora.util.client.ClientException;
import norvora.util.client.domain.util.DateFormatStrings;
import norvora.util.client.message.ClientMessageBuilder;
import norvora.util.client.security.CSRFToken;
import norvora.util.common.JDEException;
import norvora.util.common.message.CustomMessageLocalizer;
import norvora.util.common.message.DefaultCustomMessage;
import norvora.util.common.message.MessageBuilder;
import norvora.util.common.message.MessageException;
import norvora.util.common.message.MessageLocalizer;
import norvora.util.dom.html2.HTMLUtils;
import norvora.util.message.CatEntry;
import norvora.util.message.MessageCatalog;
import norvora.util.resources.XMLParserCache;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Handles the commands sent by the dynamic evidence editor and answers them
 * with XML responses.
 */
public class DynamicEvidenceEditorCommands extends HttpServlet {

  private static final long serialVersionUID = 1L;

  /**
   * Used by getLocalizedMessage to substitute the message arguments into the localized message
   * text.
   */
  private static final MessageBuilder kMessageBuilder = new ClientMessageBuilder();

  /**
   * Looks up localized message text through the class loader that loaded Omega3Messages.
   */
  private static final MessageLocalizer kMessageLocalizer = new CustomMessageLocalizer(
    Omega3Messages.class.getClassLoader());

  /**
   * Message catalog for the evidence editor.
   */
  public static final MessageCatalog kCat = new MessageCatalog(
    "norvora.dynamicevidence.message.EvidenceEditor");

  /**
   * The ERR_ entries become the text of error elements sent to the client. The LOG_ entries only
   * feed messages printed with stack traces on the server side.
   */
  public static final CatEntry ERR_SERVER_ERROR = kCat.entry("ERR_SERVER_ERROR");

  public static final CatEntry ERR_UNABLE_TO_READ_CODETABLE = kCat.entry("ERR_UNABLE_TO_READ_CODETABLE");

  public static final CatEntry ERR_UNABLE_TO_RETRIEVE_INITIAL_DATA = kCat.entry("ERR_UNABLE_TO_RETRIEVE_INITIAL_DATA");

  public static final CatEntry ERR_UNABLE_TO_RETRIEVE_METADATA = kCat.entry("ERR_UNABLE_TO_RETRIEVE_METADATA");

  public static final CatEntry ERR_UNABLE_TO_SAVE_METADATA = kCat.entry("ERR_UNABLE_TO_SAVE_METADATA");

  public static final CatEntry LOG_MISSING_REQUEST_PARAMETER = kCat.entry("LOG_MISSING_REQUEST_PARAMETER");

  public static final CatEntry LOG_SERVER_EXCEPTION = kCat.entry("LOG_SERVER_EXCEPTION");

  public static final CatEntry LOG_UNRECOGNIZED_EDITOR_COMMAND = kCat.entry("LOG_UNRECOGNIZED_EDITOR_COMMAND");

  /**
   * Base content type. doPost appends a UTF-8 charset to it, and sendResponse sets this bare value
   * again before writing.
   */
  private final static String kResponseContentType = "text/html";

  /**
   * Names of the XML elements and attributes that make up the response document. Changing one
   * changes the XML the client receives.
   */
  private final static String kXmlElementResponse = "response";

  private final static String kXmlElementMetadata = "metadata";

  private final static String kXmlElementVersion = "version";

  private final static String kXmlElementError = "error";

  private final static String kXmlElementAllEvidenceTypes = "evdtypes";

  private final static String kXmlElementEvidenceType = "et";

  private final static String kXmlElementCode = "code";

  private final static String kXmlElementDescription = "desc";

  private final static String kXmlElementAllCodetableNames = "ctnames";

  private final static String kXmlElementName = "name";

  private final static String kXmlElementCPRTypeItems = "cprtypes";

  private final static String kXmlElementCPRTypeItem = "cprt";

  private final static String kXmlElementProperties = "properties";

  private final static String kXmlElementProperty = "property";

  private final static String kXmlElementCodetable = "codetable";

  private final static String kXmlElementItem = "item";

  private final static String kXmlAttributePropertyKey = "key";

  private final static String kXmlAttributePropertyValue = "value";

  /**
   * Request parameter holding the CSRF token that validToken checks against the session.
   */
  private final static String kSecureToken = "secureToken";

  private final static String kXmlAttributeDefault = "default";

  private final static String kXmlAttributeCode = "code";

  // command parameter values.

  // Action constants
  /**
   * Command to load metadata
   */
  private final static String kCommandLoadMetadata = "loadMetadata";

  /**
   * Command to save metadata
   */
  private final static String kCommandSaveMetadata = "saveMetadata";

  /**
   * Command to load initial data for the first time
   */
  private final static String kCommandInit = "init";

  /**
   * Command to load code table items
   */
  private final static String kCommandReadCodetableItems = "readCtItems";

  /**
   * Command to load Evidence type attributes
   */
  private final static String kCommandReadEvAttributes = "readEvidenceTypeAttributes";

  /**
   * Command that returns a server error response
   */
  private final static String kCommandDummyError = "dummyError";

  // Parameter keys for commands
  /**
   * Name of the command parameter.
   */
  private final static String kParameterCommand = "command";

  /**
   * Name of the evidence type version ID parameter
   */
  private final static String kParameterEvidenceTypeVersionID = "evidenceTypeVersionID";

  /**
   * Name of the XML metadata parameter
   */
  private final static String kParameterXmlMetadata = "xmlMetadata";

  /**
   * Name of the Version Number parameter
   */
  private final static String kParameterVersionNo = "versionNo";

  /**
   * Name of the code table parameter
   */
  private final static String kParameterCodetableName = "codetable";

  /**
   * Parameter key for evidence type/data type.
   */
  private final static String kParameterEvidenceTypeCode = "evidenceTypeCode";

  /**
   * Code table name attribute.
   */
  private final static String kCodetableNameAttribute = "tablename";

  /**
   * Comma.
   */
  public final static String kComma = ",";

  /**
   * Client date format XML Element Name
   */
  private final static String kXmlElementClientDateFormat = "clientdateformat";

  /**
   * The default dateformat
   */
  private final static String kDefaultDateFormat = "M/DD/YYYY";

  /**
   * Default date separator character
   */
  private final static String kDefaultSeparator = "/";

  /**
   * Date pattern attribute
   */
  private final static String kDatePatternAttribute = "pattern";

  /**
   * Date separator attribute
   */
  private final static String kDateSeparatorAttribute = "separator";

  /**
   * Date format XML Element Name
   */
  private final static String kDateFormatElement = "dateformat";

  /**
   * Attribute Elements
   */
  private final static String kXmlElementAttributes = "attributes";

  /**
   * Attribute Data Type
   */
  private final static String kXmlAttributeDataType = "type";

  /**
   * Code table Name Attribute
   */
  private final static String kXmlAttributeCodetableName = "codetablename";

  /**
   * Identifies XML element for Evidence attribute.
   */
  private final static String kXMLElementAttribute = "attribute";

  /**
   * GET requests are handled exactly as POST, so every command, including saveMetadata, can also
   * arrive as a GET.
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {

    doPost(req, res);
  }

  /**
   * Entry point for all commands. A missing or blank command, an unknown command and dummyError
   * each produce a response holding only an error element. Known commands delegate to handlers
   * that append to the same response element, which is written once at the end.
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {

    final String command = req.getParameter(kParameterCommand);
    String errorMessage;

    // Created before validation so that even the missing-command path has a document to send.
    Element response = getNewXMLResponse();

    res.setContentType(kResponseContentType + ";" + "charset=UTF-8");

    // Validate command.
    if (command == null || command.trim().length() == 0) {
      errorMessage = getLocalizedMessage(LOG_MISSING_REQUEST_PARAMETER,
        kParameterCommand);
      // The exception is only built to print the localized message and a stack trace on the
      // server. It is never thrown, so the client sees just the generic server error.
      new ServletException(errorMessage).printStackTrace();

      addErrorMessageToResponse(response, ERR_SERVER_ERROR);
      sendResponse(res, response);
      return;
    }

    // Commands are matched by exact, case-sensitive string, so for example "LoadMetadata" falls
    // through to the unrecognized branch.
    if (command.equals(kCommandLoadMetadata)) {

      readMetadata(req, response);

    } else if (command.equals(kCommandSaveMetadata)) {

      saveMetadata(req, response);

    } else if (command.equals(kCommandInit)) {

      readInitialData(req, response);

    } else if (command.equals(kCommandReadCodetableItems)) {

      // Command to load code table items.
      readCodetableItems(req, response);

    } else if (command.equals(kCommandReadEvAttributes)) {

      // Command to load evidence type attributes
      readEvidenceTypeAttributes(req, response);

    }else if (command.equals(kCommandDummyError)) {

      // Returns a server error without checking the token or any parameter.
      addErrorMessageToResponse(response, ERR_SERVER_ERROR);

    }else {

      errorMessage = getLocalizedMessage(LOG_UNRECOGNIZED_EDITOR_COMMAND,
        command);
      new ServletException(errorMessage).printStackTrace();
      response = getNewXMLResponse();
      addErrorMessageToResponse(response, ERR_SERVER_ERROR);

    }

    // Sends whatever the handler appended: data elements on success, or an error element on
    // failure.
    sendResponse(res, response);

  }

  /**
   * Loads metadata from evidence type attribute store and passes the metadata
   * as XML and version number.
   */
  private void readMetadata(HttpServletRequest req, Element response) {

    // An invalid token has already added an error element inside validToken. Returning leaves the
    // response holding only that error.
    if (!validToken(req, response)) {
      return;
    }

    // Retrieve request parameter.
    String evidenceTypeVersionID = req
        .getParameter(kParameterEvidenceTypeVersionID);

    // Validate evidence type version ID.
    if (evidenceTypeVersionID == null
        || evidenceTypeVersionID.length() == 0) {

      String errorMessage = getLocalizedMessage(LOG_MISSING_REQUEST_PARAMETER,
        kParameterEvidenceTypeVersionID);
      new ServletException(errorMessage).printStackTrace();

      addErrorMessageToResponse(response, ERR_SERVER_ERROR);
      return;

    }

    DynamicEvidenceAdmin_readXMLMetadata_TH th;

    try {

      // Read metadata from server.
      th = new DynamicEvidenceAdmin_readXMLMetadata_TH();

      // Field 0 carries the version ID in. After callServer, fields 1 and 2 hold the metadata XML
      // and its version number.
      th.setFieldValue(0, evidenceTypeVersionID);
      th.callServer();

      String xmlMetadataString = th.getFieldValue(1);
      String versionNoString = th.getFieldValue(2);

      // A null metadata string becomes empty, so the client still receives a metadata element,
      // just with no content.
      if (xmlMetadataString == null) {
        xmlMetadataString = "";
      }
      
      // A JAXP transformer writes the text between the two processing instructions without
      // escaping. The stored metadata string therefore appears as XML markup nested inside the
      // metadata element: for example '<a/>' is written as <a/>, not &lt;a/&gt;.
      Element xmlMetadata = response.getOwnerDocument().createElement(
        kXmlElementMetadata);
      Element versionNo = response.getOwnerDocument().createElement(
        kXmlElementVersion);

      // Add the XML data with output escaping disabled.
      xmlMetadata.appendChild(xmlMetadata.getOwnerDocument().createProcessingInstruction(
          "javax.xml.transform.disable-output-escaping", "")
      );
      HTMLUtils.appendText(xmlMetadata, xmlMetadataString);
      xmlMetadata.appendChild(xmlMetadata.getOwnerDocument().createProcessingInstruction(
          "javax.xml.transform.enable-output-escaping", "")
      );

      // The version number goes into its own element, a sibling of metadata, as ordinary escaped
      // text.
      HTMLUtils.appendText(versionNo, versionNoString);

      response.appendChild(xmlMetadata);
      response.appendChild(versionNo);

    } catch (JDEException e) {

      // Server failures are logged with their cause and reported to the client as a
      // retrieve-metadata error.
      new ServletException(getLocalizedMessage(LOG_SERVER_EXCEPTION), e)
          .printStackTrace();

      addErrorMessageToResponse(response, ERR_UNABLE_TO_RETRIEVE_METADATA);
    }
  }

  /**
   * Loads code table items.
   */
  private void readCodetableItems(HttpServletRequest req, Element response) {

    if (!validToken(req, response)) {
      return;
    }

    String codetableName = req.getParameter(kParameterCodetableName);

    // Validate code table name.
    if (codetableName == null || codetableName.length() == 0) {

      String errorMessage = getLocalizedMessage(LOG_MISSING_REQUEST_PARAMETER,
        kParameterCodetableName);
      new ServletException(errorMessage).printStackTrace();

      addErrorMessageToResponse(response, ERR_SERVER_ERROR);
      return;

    }

    DynamicEvidenceAdmin_readCodetableDetails_TH th;
    try {

      // Read code table details from server.
      th = new DynamicEvidenceAdmin_readCodetableDetails_TH();

      // Only field 2 is an input. After the call, field 0 holds the default code, and list fields
      // 1 and 3 hold codes and their descriptions in matching order.
      th.setFieldValue(2, codetableName);
      th.callServer();

      String defaultCode = th.getFieldValue(0);
      String codes[] = th.getListField(1);
      String descs[] = th.getListField(3);

      Element outputCodetable = response.getOwnerDocument().createElement(
        kXmlElementCodetable);

      // The codetable element is attached before it is filled, so an empty code list still yields
      // an empty codetable element.
      response.appendChild(outputCodetable);

      // The default attribute is written only when the default code is non-null and non-empty;
      // otherwise it is left out entirely.
      if ((defaultCode != null) && (defaultCode.length() > 0))
        outputCodetable.setAttribute(kXmlAttributeDefault, defaultCode);

      // Add as attributes.
      // "<item code=\"A Value\">A Value2</item>";
      for (int i = 0; i < codes.length; i++) {

        Element element = response.getOwnerDocument().createElement(
          kXmlElementItem);

        // codes and descs are parallel arrays read at the same index, so descs must have at least
        // as many entries as codes. For codes {A,B} and descs {Alpha,Beta} the output is <item
        // code="A">Alpha</item><item code="B">Beta</item>.
        element.setAttribute(kXmlAttributeCode, codes[i]);
        HTMLUtils.appendText(element, descs[i]);
        outputCodetable.appendChild(element);

      }

    } catch (JDEException e) {

      new ServletException(getLocalizedMessage(LOG_SERVER_EXCEPTION), e)
          .printStackTrace();

      // The code table name is passed as a message argument so the localized error text can name
      // the table.
      addErrorMessageToResponse(response, ERR_UNABLE_TO_READ_CODETABLE,
        codetableName);
    }
  }


  /**
   * Loads Evidence type attributes.
   */
  private void readEvidenceTypeAttributes(HttpServletRequest req, Element response) {

    if (!validToken(req, response)) {
      return;
    }

    String evidenceTypeCode = req.getParameter(kParameterEvidenceTypeCode);

    // Validate evidence type parameter.
    if (evidenceTypeCode == null || evidenceTypeCode.length() == 0) {

      String errorMessage = getLocalizedMessage(LOG_MISSING_REQUEST_PARAMETER,
        kParameterEvidenceTypeCode);
      new ServletException(errorMessage).printStackTrace();

      addErrorMessageToResponse(response, ERR_SERVER_ERROR);
      return;

    }

    DynamicEvidenceAdmin_readEvidenceTypeAttributes_TH th;
    try {

      // Read attributes from server.
      th = new DynamicEvidenceAdmin_readEvidenceTypeAttributes_TH();

      // Call the server th
      th.setFieldValue(2, evidenceTypeCode);

      // Field 2 carries the evidence type code in. List fields 1, 3 and 0 come back as parallel
      // arrays of attribute names, data types and code table names.
      th.callServer();


      // All three arrays are read at the index of names, so the data type and code table arrays
      // need at least names.length entries.
      String names[] = th.getListField(1);
      String dataTypes[] = th.getListField(3);
      String codetableNames[] = th.getListField(0);

      Element outputAttributes = response.getOwnerDocument().createElement(
        kXmlElementAttributes);
      response.appendChild(outputAttributes);

      // Add attributes related to the evidence type
      for (int i = 0; i < names.length; i++) {

        Element outputAttribute = response.getOwnerDocument().createElement(
          kXMLElementAttribute);
        outputAttributes.appendChild(outputAttribute);

        // The type and codetablename attributes are left out for null entries rather than written
        // empty. An empty string, by contrast, is written as an empty attribute.
        if (dataTypes[i] != null) {
            outputAttribute.setAttribute(kXmlAttributeDataType,
                dataTypes[i]);
        }

        if (codetableNames[i] != null) {
            outputAttribute.setAttribute(kXmlAttributeCodetableName,
                codetableNames[i]);
        }

        // Add name child element
        Element element = response.getOwnerDocument().createElement(
          kXmlElementName);

        // The attribute name becomes escaped text in a name child, while type and code table
        // travel as attributes of the same element.
        HTMLUtils.appendText(element, names[i]);
        outputAttribute.appendChild(element);
      }

    } catch (JDEException e) {

      new ServletException(getLocalizedMessage(LOG_SERVER_EXCEPTION), e)
          .printStackTrace();

      addErrorMessageToResponse(response, ERR_UNABLE_TO_READ_CODETABLE,
        evidenceTypeCode);
    }

  }

  /**
   * Appends clientdateformat with one dateformat child. Its pattern attribute and text both hold
   * the upper-cased client date format, and its separator attribute holds the separator. An empty
   * format falls back to M/DD/YYYY and an empty separator to '/'. For example, format 'dd.mm.yyyy'
   * with separator '.' gives <dateformat pattern="DD.MM.YYYY"
   * separator=".">DD.MM.YYYY</dateformat>. The request argument is not read.
   */
  private void addDefaultDateFormat(HttpServletRequest req, Element response) {

    String dateFormat = DateFormatStrings.getFormat().toUpperCase();
    // Validate date format to see if it is explicitly set or not
    if (dateFormat == null || dateFormat.length() == 0) {
        dateFormat = kDefaultDateFormat;
    }

    String dateSeparator = DateFormatStrings.getSeparator();
    // Validate the date separator
    if (dateSeparator == null || dateSeparator.length() == 0) {
        dateSeparator = kDefaultSeparator;
    }

    Element elementClientDateFormat = response.getOwnerDocument().createElement(
        kXmlElementClientDateFormat);

    response.appendChild(elementClientDateFormat);

    Element elementDefaultDateFormat = response.getOwnerDocument().createElement(
        kDateFormatElement);

    elementDefaultDateFormat.setAttribute(kDatePatternAttribute, dateFormat);
    elementDefaultDateFormat.setAttribute(kDateSeparatorAttribute, dateSeparator);

    HTMLUtils.appendText(elementDefaultDateFormat, dateFormat);
    elementClientDateFormat.appendChild(elementDefaultDateFormat);
  }

  /**
   * Saves metadata and version number.
   */
  private void saveMetadata(HttpServletRequest req, Element response) {

    DynamicEvidenceAdmin_modifyXMLMetadata_TH th;
    String evidenceTypeVersionIDString;
    String xmlMetadataString;
    String versionNoString;

    // The token check comes before any parameter is read, so a bad token reports only the token
    // error.
    if (!validToken(req, response)) {
      return;
    }

    evidenceTypeVersionIDString = req
        .getParameter(kParameterEvidenceTypeVersionID);
    xmlMetadataString = req.getParameter(kParameterXmlMetadata);
    versionNoString = req.getParameter(kParameterVersionNo);

    // Validate mandatory fields.
    if (evidenceTypeVersionIDString == null
        || evidenceTypeVersionIDString.length() == 0) {

      String errorMessage = getLocalizedMessage(LOG_MISSING_REQUEST_PARAMETER,
        kParameterEvidenceTypeVersionID);
      new ServletException(errorMessage).printStackTrace();

      addErrorMessageToResponse(response, ERR_SERVER_ERROR);
      return;

    }

    // All three parameters are required. The first missing one is reported, and the server is not
    // called.
    if (xmlMetadataString == null || xmlMetadataString.length() == 0) {

      String errorMessage = getLocalizedMessage(LOG_MISSING_REQUEST_PARAMETER,
        kParameterXmlMetadata);
      new ServletException(errorMessage).printStackTrace();

      addErrorMessageToResponse(response, ERR_SERVER_ERROR);
      return;

    }

    if (versionNoString == null || versionNoString.length() == 0) {

      String errorMessage = getLocalizedMessage(LOG_MISSING_REQUEST_PARAMETER,
        kParameterVersionNo);
      new ServletException(errorMessage).printStackTrace();

      addErrorMessageToResponse(response, ERR_SERVER_ERROR);
      return;

    }

    try {

      // Save metadata on server.
      th = new DynamicEvidenceAdmin_modifyXMLMetadata_TH();

      // Inputs go in fields 0, 1 and 5, and the server reports the outcome in fields 2 to 4.
      th.setFieldValue(0, evidenceTypeVersionIDString);
      th.setFieldValue(1, xmlMetadataString);
      th.setFieldValue(5, versionNoString);

      th.callServer();

      String hasFailed = th.getFieldValue(2);
      String newVersionNoString;

      // Failure is signalled only when field 2 equals the exact string "true". Any other value,
      // including null or "TRUE", is treated as success, and field 4 is then read as the new
      // version.
      if (Boolean.TRUE.toString().equals(hasFailed)) {

        String errorMessage = th.getFieldValue(3);

        // The server's failure message is sent as-is, without passing through the message catalog.
        addErrorMessageToResponse(response, errorMessage);

      } else {

        // On success only the new version number is returned; the saved metadata is not echoed
        // back.
        newVersionNoString = th.getFieldValue(4);

        Element versionNo = response.getOwnerDocument().createElement(
          kXmlElementVersion);

        HTMLUtils.appendText(versionNo, newVersionNoString);
        response.appendChild(versionNo);

      }

    } catch (JDEException e) {

      new ServletException(getLocalizedMessage(LOG_SERVER_EXCEPTION), e)
          .printStackTrace();

      addErrorMessageToResponse(response, ERR_UNABLE_TO_SAVE_METADATA);
    }
  }

  /**
   * Reads all initialization data required to display the editor for the first
   * time. Puts all editor properties in a properties section.
   *
   * <properties> <property key="A Key" value="A Value" /> </properties>
   *
   * Also adds string arrays :
   * <evdtypes> <et><code> A Code </code><name>a name</name></et>...
   * </evdtypes>
   *
   * <ctnames> <name tablename="A Code Table">A Code Table Name</name>...
   * </ctnames>
   *
   * <cprtypes> <cprt> <code> A Code Table Name</code> <desc>a desc</desc>
   * </cprt> .... </cprtypes>
   *
   * and the client date format.
   */
  private void readInitialData(HttpServletRequest req, Element response) {

    if (!validToken(req, response)) {
      return;
    }

    // A Evidence Type ID.
    String evidenceTypeVersionID = req
        .getParameter(kParameterEvidenceTypeVersionID);

    // Default to an empty ID.
    if (evidenceTypeVersionID == null
        || evidenceTypeVersionID.trim().length() == 0) {

      // Unlike the other commands, a missing or blank ID is not an error here; the empty string is
      // sent to the server instead.
      evidenceTypeVersionID = StringHelper.EMPTY_STRING;
    }

    DynamicEvidenceAdmin_readEvidenceEditorInitialData_TH th;

    try {

      th = new DynamicEvidenceAdmin_readEvidenceEditorInitialData_TH();

      // A single server call fills every list field that the helper methods read next.
      th.setFieldValue(0, evidenceTypeVersionID);
      th.callServer();

      // Sections are appended in this order: evdtypes, ctnames, cprtypes, properties, then
      // clientdateformat.
      addActiveEvidenceTypesToResponse(th, response);

      addCodetableNamesToResponse(th, response);

      addCPRTypeItemsNamesToResponse(th, response);

      addEvidenceEditorProperties(th, response);

      addDefaultDateFormat(req, response);

    } catch (JDEException e) {

      // A server failure is logged with its cause and reported to the client as the initial-data
      // error.
      new ServletException(getLocalizedMessage(LOG_SERVER_EXCEPTION), e)
          .printStackTrace();

      addErrorMessageToResponse(response, ERR_UNABLE_TO_RETRIEVE_INITIAL_DATA);
    }
  }

  /**
   * Writes one property element per key, with key and value attributes. Keys come from list field
   * 7 and values from list field 5, matched by index, so the values array needs at least as many
   * entries as keys.
   */
  private void addEvidenceEditorProperties(
    DynamicEvidenceAdmin_readEvidenceEditorInitialData_TH th,
    Element response) throws ClientException {

    String[] propertiesValues;
    String[] propertiesKeys;

    propertiesKeys = th.getListField(7);
    propertiesValues = th.getListField(5);

    // XML for properties.
    Element editorProperties = response.getOwnerDocument().createElement(
      kXmlElementProperties);

    response.appendChild(editorProperties);

    // <property key="A Key" value="A Value" />
    for (int i = 0; i < propertiesKeys.length; i++) {

      Element property = response.getOwnerDocument().createElement(
        kXmlElementProperty);

      property.setAttribute(kXmlAttributePropertyKey, propertiesKeys[i]);
      property.setAttribute(kXmlAttributePropertyValue, propertiesValues[i]);
      editorProperties.appendChild(property);

    }

  }

  /**
   * Builds evdtypes from list field 1 (codes) and list field 4 (names), paired by index. Each et
   * element holds code and name children as escaped text.
   */
  private void addActiveEvidenceTypesToResponse(
    DynamicEvidenceAdmin_readEvidenceEditorInitialData_TH th, Element response)
    throws ClientException {

    String[] evidenceTypeCodes = th.getListField(1);
    String[] evidenceTypeNames = th.getListField(4);

    // XML for evidence types.
    Element allEvidenceTypes = response.getOwnerDocument().createElement(
      kXmlElementAllEvidenceTypes);

    response.appendChild(allEvidenceTypes);

    for (int i = 0; i < evidenceTypeCodes.length; i++) {

      // all possible evidence types.
      Element evidenceType = response.getOwnerDocument().createElement(
        kXmlElementEvidenceType);
      Element code = response.getOwnerDocument().createElement(kXmlElementCode);
      Element name = response.getOwnerDocument().createElement(kXmlElementName);

      HTMLUtils.appendText(code, evidenceTypeCodes[i]);
      HTMLUtils.appendText(name, evidenceTypeNames[i]);

      evidenceType.appendChild(code);
      evidenceType.appendChild(name);
      allEvidenceTypes.appendChild(evidenceType);

    }
  }

  /**
   * Builds ctnames from list field 3, whose entries pack a table name and its display name into
   * one comma-separated string.
   */
  private void addCodetableNamesToResponse(
    DynamicEvidenceAdmin_readEvidenceEditorInitialData_TH th, Element response)
    throws ClientException {

    String[] evCodetableNameCodes = th.getListField(3);

    // XML for codetable names
    Element codetables = response.getOwnerDocument().createElement(
      kXmlElementAllCodetableNames);

    response.appendChild(codetables);

    for (int i = 0; i < evCodetableNameCodes.length; i++) {

      // Each entry holds the table name and its display name, comma separated.
      String[] codetableNameDetails = evCodetableNameCodes[i]
        .split(kComma);

      Element outputCodetableName = response.getOwnerDocument().createElement(
        kXmlElementName);

      // Each entry must contain at least one comma, since index 1 is read, and only the first two
      // parts are used. 'CT_A,Code Table A' gives <name tablename="CT_A">Code Table A</name>,
      // while in 'X,Y,Z' the 'Z' is dropped.
      outputCodetableName.setAttribute(kCodetableNameAttribute, codetableNameDetails[0]);

      HTMLUtils.appendText(outputCodetableName, codetableNameDetails[1]);
      codetables.appendChild(outputCodetableName);
    }

  }

  /**
   * Builds cprtypes from list field 2 (codes) and list field 6 (descriptions), paired by index
   * into cprt elements with code and desc children.
   */
  private void addCPRTypeItemsNamesToResponse(
    DynamicEvidenceAdmin_readEvidenceEditorInitialData_TH th, Element response)
    throws ClientException {

    String[] cprtypeCodes = th.getListField(2);
    String[] cprtypeNames = th.getListField(6);

    // XML for CPR Types
    Element cprTypeItems = response.getOwnerDocument().createElement(
      kXmlElementCPRTypeItems);

    response.appendChild(cprTypeItems);

    for (int i = 0; i < cprtypeCodes.length; i++) {

      Element cprTypeItem = response.getOwnerDocument().createElement(
        kXmlElementCPRTypeItem);

      Element code = response.getOwnerDocument().createElement(kXmlElementCode);
      Element description = response.getOwnerDocument().createElement(
        kXmlElementDescription);

      HTMLUtils.appendText(code, cprtypeCodes[i]);
      HTMLUtils.appendText(description, cprtypeNames[i]);

      cprTypeItem.appendChild(code);
      cprTypeItem.appendChild(description);
      cprTypeItems.appendChild(cprTypeItem);

    }

  }

  /**
   * @param catEntry
   * @param args
   *
   * @return Returns localized message string by using message catalog
   * mechanism.
   */
  private String getLocalizedMessage(CatEntry catEntry, String... args) {

    // A varargs call with no arguments already yields an empty array; this branch covers an
    // explicit null array.
    if (args == null) {

      args = new String[0];

    }

    // The bundle name is the same one given to kCat, so entries are looked up in the same catalog.
    DefaultCustomMessage message = new DefaultCustomMessage(
      "norvora.dynamicevidence.message.EvidenceEditor", catEntry.getEntry(),
      args);

    String locale;

    try {

      // Each localization makes its own server call to read the user's locale, error paths
      // included. If that call fails, the RuntimeException propagates out of doPost and this class
      // writes no XML response.
      DynamicEvidenceAdmin_readUserLocale_TH th = new DynamicEvidenceAdmin_readUserLocale_TH();

      th.callServer();
      locale = th.getFieldValue(0);

    } catch (JDEException e) {

      throw new RuntimeException(e);

    }
    try {

      // The server's locale string is used as the Locale language argument. The localized message
      // then has its arguments substituted.
      return kMessageBuilder.substituteArguments(
          kMessageLocalizer.localizeMessage(message, new Locale(locale)))
          .getMessage();

    } catch (MessageException e) {

      throw new RuntimeException(e);

    }
  }

  /**
   * Writes the response document to the servlet response.
   *
   * @param res
   * @param response
   */
  private void sendResponse(HttpServletResponse res, Element response) {

    // Serialization happens before the writer is obtained, so a transform failure leaves the
    // servlet response untouched.
    final String responseText = convertXMLDocumentToString(response
        .getOwnerDocument());

    PrintWriter out = null;

    // Sets the content type again, this time without the charset part.
    res.setContentType(kResponseContentType);

    try {

      out = res.getWriter();

      out.print(responseText);

    } catch (IOException e) {

      throw new RuntimeException(e);

    } finally {

      // Closing the writer ends the response body, so nothing can be added after sendResponse
      // returns.
      if (out != null) {

        out.close();

      }
    }

  }

  /**
   * Adds error message as error element to response.
   */
  private void addErrorMessageToResponse(Element response,
    CatEntry messageCatalogEntry, String... args) {

    // Localizes the catalog entry with its arguments, then adds the result as an error element
    // through the string overload.
    String errorMessage = getLocalizedMessage(messageCatalogEntry, args);

    addErrorMessageToResponse(response, errorMessage);
  }

  /**
   * Appends one error element with the given text as its escaped content, as a direct child of the
   * response root.
   */
  private void addErrorMessageToResponse(Element response, String errorMessage) {

    Element xmlError = response.getOwnerDocument().createElement(
      kXmlElementError);
    HTMLUtils.appendText(xmlError, errorMessage);
    response.appendChild(xmlError);
  }

  /**
   * Creates a new DOM Tree document with required basic structure.
   */
  private Element getNewXMLResponse() {

    // Create new dom document.
    final DocumentBuilder db = XMLParserCache.getDocumentBuilder();

    // Each request builds its own document, so requests share no DOM state. The DocumentBuilder
    // comes from XMLParserCache.
    final Document doc = db.newDocument();
    final Element response = doc.createElement(kXmlElementResponse);

    doc.appendChild(response);

    // Callers reach the document through getOwnerDocument on this root element.
    return response;
  }

  /**
   *
   * @param xmlDoc
   *          the DOM document to convert.
   *
   * @return String in correct XML markup representing the document node.
   */
  private String convertXMLDocumentToString(Document xmlDoc) {

    // A new factory and transformer are created on each call. With no stylesheet, the transformer
    // copies the DOM as-is and honors the escaping processing instructions added in readMetadata.
    final TransformerFactory transformerFactory = TransformerFactory
        .newInstance();

    try {

      Transformer transformer = transformerFactory.newTransformer();

      StringWriter writer = new StringWriter();

      transformer.transform(new DOMSource(xmlDoc), new StreamResult(writer));

      return writer.toString();

    } catch (TransformerConfigurationException e) {

      // Both transformer failures are wrapped as unchecked exceptions, so they propagate out of
      // doPost.
      throw new RuntimeException(e);

    } catch (TransformerException e) {

      throw new RuntimeException(e);

    }
  }

  /**
   * Checks the secureToken parameter against the session through CSRFToken. On failure it appends
   * the server error element itself, so callers only need to return. req.getSession() creates a
   * session when none exists yet.
   */
  private boolean validToken(HttpServletRequest req, Element response) {

    String reqToken = req.getParameter(kSecureToken);
    boolean validToken = true;

    if (!CSRFToken.validateToken(reqToken, req.getSession())) {

      addErrorMessageToResponse(response, ERR_SERVER_ERROR);

      validToken = false;

    }

    return validToken;

  }

}
