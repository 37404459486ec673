/*
 * Converts dynamic evidence between an XML string and the form items of a page. On the read side,
 * preResolve parses the XML once and returns a DynamicEvidenceMarshalData holding the DOM context,
 * the parsed addresses and the code items. get and getRaw then take that object for each requested
 * path and resolve either an address part or an attribute element. On the write side, assemble
 * passes a map of paths to form items to buildXML, which validates each value against its domain,
 * rebuilds nested elements from the path steps, folds all fields of an address into one
 * dynEvdAddress text, and collects every validation error before assemble throws them together.
 * The address text written by assembleAddress is the string preResolve later turns back into a
 * NorvoraAddress.
 */
package norvora.dynamicevidence.plugin.marshal;

import norvora.omega3.config.appconfig.NorvoraConfig;
import norvora.omega3.taglib.formwidget.NorvoraAddress;
import norvora.util.client.domain.ClientDomain;
import norvora.util.client.domain.convert.ConversionException;
import norvora.util.client.domain.convert.DomainConverter;
import norvora.util.client.domain.convert.SvrDateConverter;
import norvora.util.client.domain.marshal.MarshalException;
import norvora.util.client.domain.marshal.SimpleXPathADCMarshal;
import norvora.util.client.domain.marshal.SimpleXPathMarshal;
import norvora.util.client.domain.util.ClientDomains;
import norvora.util.client.domain.util.DomainUtils;
import norvora.util.client.model.FormItem;
import norvora.util.common.JDEException;
import norvora.util.common.domain.Domain;
import norvora.util.common.domain.DomainException;
import norvora.util.common.path.Path;
import norvora.util.common.path.Step;
import norvora.util.common.util.CodeItem;
import norvora.util.resources.XMLParserCache;
import norvora.util.type.Date;
import norvora.util.type.Money;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * The DynamicEvidenceMarshal is used to marshal the dynamic evidence data back and forth
 * between the page model and its XML form.
 * get(...) is called for each dynamic evidence attribute, using the context object
 * returned by preResolve(...), which holds the parsed addresses and code table items.
 */
public class DynamicEvidenceMarshal extends SimpleXPathADCMarshal {

  /**
   * Name of the root element created by buildXML; path step 0 maps to it, so the path walks start
   * at step 1.
   */
  public static final String kDynamicEvidenceData = "dynamicEvidenceData";
  /**
   * Tag of the element whose text is a whole serialized address; a path counts as an address field
   * when its second-to-last step has this selector.
   */
  private static final String kAddress = "dynEvdAddress";
  /**
   * With kAddresses, one of the two selectors accepted at path step 1 by isAddress; address paths
   * under any other group never resolve as addresses on read.
   */
  private static final String kCaseParticipants = "caseParticipants";
  private static final String kAddresses = "addresses";
  /**
   * Latest allowed date in basic ISO form; buildXML uses its length, 8, as the longest accepted
   * formatted date and shows it, formatted, in the resulting error.
   */
  private static final String kDateMaxValue = "99991231"; //$NON-NLS-1$
  private static final String PARAM_HEADER = "header";

  /**
   * Holds the addresses, code table items and DOM context parsed in preResolve.
   */
  class DynamicEvidenceMarshalData {

    /**
     * These initial empty maps are replaced by the constructor, so the maps passed to it are the
     * ones get and getRaw read.
     */
    Map<String, NorvoraAddress> addresses = new HashMap<>();
    Map<String, CodeItem> codeItems = new HashMap<>();
    SimpleXPathMarshal.DOMContextHelper contextHelper;

    /**
     * @param addresses map of address objects, keyed by the name of the address's parent node.
     * @param codeItems code table items, keyed by attribute name.
     * @param contextHelper the DOM context of the parsed data.
     */
    DynamicEvidenceMarshalData(Map<String, NorvoraAddress> addresses, Map<String, CodeItem> codeItems,
        SimpleXPathMarshal.DOMContextHelper contextHelper) {
      this.addresses = addresses;
      this.codeItems = codeItems;
      this.contextHelper = contextHelper;
    }
  }

  /**
   * Parses the data and extracts the information relating to
   * addresses and code table items.
   *
   * @param data The XML data to parse.
   *
   * @return The context object used by get and getRaw.
   *
   * @throws MarshalException
   *           If the data cannot be parsed.
   */
  @Override
  public Object preResolve(String data) throws MarshalException {

    try {
      Map<String, NorvoraAddress> addresses = new HashMap<>();
      SimpleXPathMarshal.DOMContextHelper contextHelper =
        (SimpleXPathMarshal.DOMContextHelper) super.preResolve(data);
      // The first child of the context node must be the dynamicEvidenceData element; a text node
      // here fails the cast and ends as a MarshalException.
      Element dynamicEvidenceData = (Element) contextHelper.getContextNode().getFirstChild();
      // getElementsByTagName finds dynEvdAddress elements at any depth, while code items come only
      // from direct children of the root.
      NodeList addressList = dynamicEvidenceData.getElementsByTagName(kAddress);
      NodeList dataAttributeNodes = dynamicEvidenceData.getChildNodes();

      Map<String, CodeItem> codeItems = new HashMap<>();
      storeCodetables(codeItems, dataAttributeNodes);

      storeAddresses(addresses, addressList);
      return new DynamicEvidenceMarshalData(addresses, codeItems, contextHelper);
    } catch (Exception e) {
      // Any failure, whether parsing or a cast, is wrapped in one generic error code with an empty
      // argument.
      throw new MarshalException(
        -134000, e, new String[] {""});
    }
  }

  private void storeAddresses(Map<String, NorvoraAddress> addresses, NodeList addressList) {

    for (int i = 0; i < addressList.getLength(); i++) {
      if (addressList.item(i).getNodeType() == Node.ELEMENT_NODE) {
        // Addresses are keyed by the name of their parent element, e.g. a dynEvdAddress inside a
        // home element gives key home; a later address under a parent of the same name replaces
        // the earlier one.
        String addrName = addressList.item(i).getParentNode().getNodeName();
        String value = getTextContent((Element) addressList.item(i));
        addresses.put(addrName, new NorvoraAddress(value));
      }
    }
  }

  private void storeCodetables(Map<String, CodeItem> codeItems, NodeList children) {

    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        String attrName = child.getNodeName();
        // Only elements with a domain attribute are code table values; the element text becomes
        // the code and the element name the key that getRaw matches against path step 1.
        Node domain = children.item(i).getAttributes().getNamedItem("domain");
        if (domain != null) {
          String code = child.getTextContent();
          codeItems.put(attrName, new CodeItem(code, child.getNodeValue(), null, 1, true));
        }
      }
    }
  }

  public Object getRaw(Object context, Path path) throws MarshalException {

    String result = null;
    // The code item lookup uses step 1, so only direct children of the root can yield a CodeItem;
    // address paths are checked first and take precedence over it.
    CodeItem codeItem = ((DynamicEvidenceMarshalData) context).codeItems.get(path.getStep(1).getSelector());
    if (isAddress(path)) {
      String addressId = path.getStep(2).getSelector();
      NorvoraAddress address = ((DynamicEvidenceMarshalData) context).addresses.get(addressId);
      if (address == null) {
        // A missing address is replaced by an empty one in the locale's configured address format,
        // so reading its format or parts does not hit a null address.
        address = new NorvoraAddress(NorvoraConfig.getInstance().getAddressConfig().getAddressFormat(getLocale()));
      }
      result = getAddressData(address, path);
    } else if (codeItem != null) {
      // The code item is returned as an object rather than text, so getRaw yields a String, a
      // CodeItem or null.
      return codeItem;
    } else {
      List<Object> sequence = selectSequence(((DynamicEvidenceMarshalData) context).contextHelper, path);
      // No matching node gives null here, whereas get returns an empty string for the same case.
      if (sequence.isEmpty()) {
        return result;
      } else {
        result = (String) convertData(path, context, sequence.get(0), true);
      }
    }

    return result;
  }

  /**
   * Returns the formatted value for the given path.
   *
   * The path either refers directly to an attribute, or to a sub field of an address,
   * in which case the address id is taken from path.getStep(2) and the sub field
   * from the last step of the path. Attributes whose domain is based on SVR_MONEY
   * are formatted with the NORVORA_AMOUNT domain.
   */
  public String get(Object context, Path path) throws MarshalException {

    String result = "";
    if (isAddress(path)) {
      String addressId = getAddressID(path);
      // For a path such as dynamicEvidenceData/addresses/home/dynEvdAddress/element[LINE1] the id
      // is home, matching the parent-name key stored by storeAddresses.
      NorvoraAddress address = ((DynamicEvidenceMarshalData) context).addresses.get(addressId);
      if (address == null) {
        address = new NorvoraAddress(NorvoraConfig.getInstance().getAddressConfig().getAddressFormat(getLocale()));
      }
      result = getAddressData(address, path);
    } else {
      List<Object> sequence = selectSequence(((DynamicEvidenceMarshalData) context).contextHelper, path);
      if (sequence.isEmpty()) {
        return result;
      } else {
        // Money detection uses the domain attribute of the first matched node, whose domain's
        // parent must be SVR_MONEY.
        Boolean svrMoneyDomainFound = isParentDomainNameSvrMoney(sequence,sequence.get(0));
        if (Boolean.TRUE.equals(svrMoneyDomainFound)) {
          convertData(path, context, sequence.get(0), true);
          ((Element) sequence.get(0)).setAttribute("domain", "NORVORA_AMOUNT");
          result = (String) convertData(path, context, sequence.get(0), true);
        } else {
          result = (String) convertData(path, context, sequence.get(0), true);
        }
      }
    }

    return result;

  }

  private Boolean isParentDomainNameSvrMoney(List<Object> sequence, Object value) {
    
    if (value instanceof Element) {
        // The attribute holding the domain name is configurable and falls back to domain when the
        // property is unset or empty.
        String adcAttrName = getProperty("adc-domain-attribute");
        if (adcAttrName == null || adcAttrName.length() == 0) {
          adcAttrName = "domain";
        }

        if (((Element)value).hasAttribute(adcAttrName)) {
          String domainName = ((Element)value).getAttribute(adcAttrName);

          try {
            ClientDomain clientDomain = ClientDomains.getClientDomain(domainName);
            Domain parentDomain = clientDomain.getParent();
            if (parentDomain != null && parentDomain.getName().equalsIgnoreCase("SVR_MONEY")) {
              return true;
            }
          }catch(DomainException e) {
            return false;
          }
        }
      }
    
    return false;
}

  private String getAddressID(Path path) {

    return path.getStep(2).getSelector();
  }

  private boolean isAddress(Path path) {

    // Both conditions must hold: the parent step is dynEvdAddress and step 1 is addresses or
    // caseParticipants. The path needs at least two steps.
    return (path.getStep(path.size() - 2).getSelector().equals(kAddress)
        && (path.getStep(1).getSelector().equals(kAddresses) || path.getStep(1).getSelector().equals(kCaseParticipants)));
  }

  /**
   * Returns the part of the address named by the last step of the path.
   */
  public String getAddressData(Object data, Path path)
      throws MarshalException {

    String predicate;
    Step step = path.getStep(path.size() - 1);
    // Matching uses the whole step text, so format and header only match when the step carries no
    // predicate.
    String stepString = step.toString();
    if (stepString.equals("format")) {
      return ((NorvoraAddress) data).getAddressFormatName();
    } else if (stepString.equals(PARAM_HEADER)) {
      return ((NorvoraAddress) data).getAddressHeader();
    } else {
      if (step.getSelector().equals("element")) {
        // An element step without a predicate names no address part.
        predicate = step.getPredicate(0);
        if (predicate == null || predicate.length() == 0) {
          throw new MarshalException(-121613, new String[] {
            getClass().getName(), String.valueOf(path)});
        } else {
          // For element[LINE1] the predicate LINE1 names the part read from the address.
          return ((NorvoraAddress) data).getAddressElement(predicate);
        }

      } else {
        // Any other last step gets the same error as an empty predicate, naming this class and the
        // path.
        throw new MarshalException(-121613, new String[] {
          getClass().getName(), String.valueOf(path)});
      }
    }

  }

  public String assemble(Map<Path, FormItem> data)
      throws MarshalException {

    Document document = getNewDocument();
    // buildXML keeps going after errors so that every invalid item is reported; the collected
    // chain is thrown only once the whole document has been attempted.
    JDEException headException = buildXML(data, document);

    if (headException != null) {
      throw (MarshalException) headException;
    }

    return writeToString(document);
  }

  private JDEException buildException(JDEException e, FormItem curFormItem, JDEException headException) {

    // Sets the item's label as the message's first argument, appends the error to the chain and
    // then a generic -134000 marshal error, so each failed item adds two entries.
    String label = curFormItem.getLabel();

    if (label.endsWith("Mandatory")) {
      label = label.substring(0, label.length() - 10);
    }

    e.getMessageObject().setZeroArgument(label);
    if (headException == null) {
      headException = e;
    } else {
      headException = headException.addException(e);
    }
    headException = headException.addException(
      new MarshalException(
        -134000,
        new String[] {""}));
    return headException;
  }

  /**
   * Builds the dynamic evidence XML document from the form items and returns
   * the collected validation errors, or null if there are none.
   */
  private JDEException buildXML(Map<Path, FormItem> data, Document document) {

    String elementName, value;
    Element pathElement;
    JDEException headException = null;
    // Maps each address path, ending in dynEvdAddress, to the form items of its fields; it is
    // filled by marshalAddressData before the walk so the first field reached can assemble the
    // whole address.
    HashMap<Path, Map<Path, FormItem>> addressMap = new HashMap<>();
    // Address paths already written, so each address element and its text appear once.
    HashSet<Path> documentAddresses = new HashSet<>();
    FormItem curFormItem;
    // Elements created so far, keyed by path prefix; sibling items reuse shared parent elements
    // instead of duplicating them.
    HashMap<Path, Element> elementMap = new HashMap<>();

    // root node
    Element dataElement = document.createElement(kDynamicEvidenceData);
    marshalAddressData(data, addressMap);

    // Element order in the output follows the iteration order of the given map.
    for (Path path: data.keySet()) {

      curFormItem = data.get(path);
      Object rawValue;

      try {
        // Items without a domain, items of DYNAMIC_ADDRESS_DATA and address fields are written as
        // typed; address fields are validated later in assembleAddress.
        if (!"".equals(curFormItem.getDomainName())
            && !"DYNAMIC_ADDRESS_DATA".equals(curFormItem.getDomainName())
            && !kAddress.equals(path.getStep(path.size() - 2).getSelector())) {

          ClientDomain clientDomain = ClientDomains.getClientDomain(curFormItem.getDomainName());
          Domain parentDomain = clientDomain.getParent();
          if (parentDomain != null && parentDomain.getName().equalsIgnoreCase("SVR_MONEY")) { 
            // Money is parsed as NORVORA_AMOUNT, formatted by the item's own domain converter, then
            // parsed again with that domain. Input typed in amount form therefore validates
            // against the item's domain.
            Object monetaryAmount = DomainUtils.parseAndValidate(curFormItem.getValue(), "NORVORA_AMOUNT", curFormItem.isMandatory());
            DomainConverter converter = clientDomain.getConverter();
            String formattedCurrencyValue = converter.format(monetaryAmount);
            rawValue = DomainUtils.parseAndValidate(formattedCurrencyValue, curFormItem.getDomainName(), curFormItem.isMandatory());
          } else {
            rawValue = DomainUtils.parseAndValidate(
              curFormItem.getValue(), curFormItem.getDomainName(), curFormItem.isMandatory());
          }

          if (rawValue instanceof Money) {
            // Money is written as a plain double, e.g. an amount of 12.5 becomes 12.5, not the
            // display form of its domain.
            value = Double.toString(((Money) rawValue).getValue());
          } else {
            value = DomainUtils.formatGeneric(rawValue, curFormItem.getDomainName());
          }

          // A formatted date longer than eight characters is reported with error -122123 carrying
          // the formatted max date; the value is still written.
          if (rawValue instanceof Date && value.length() > kDateMaxValue.length()) {
            SvrDateConverter dateConverter = new SvrDateConverter();
            Date maxDate = Date.fromISO8601(kDateMaxValue);
            JDEException exception = new ConversionException(-122123,dateConverter.format(maxDate));
            headException = buildException(exception, curFormItem, headException);
          }

        } else {
          value = data.get(path).getValue();
        }

        if (!path.isEmpty()) {

          elementName = path.getStep(0).getSelector();
          pathElement = dataElement;

          for (int i = 1; i <= path.size() - 1; i++) {
            // nodePath is the prefix of the first i+1 steps, e.g. for a/b/c it is a/b at i=1 and
            // a/b/c at i=2.
            Path nodePath = path.pathTo(i + 1);
            Element newRoot = elementMap.get(nodePath);
            Path addressPath = getAddressPath(nodePath, addressMap);
            if (newRoot == null && addressPath == null) {

              // A prefix not yet built and outside any address gets a new element under the
              // current one.
              elementName = path.getStep(i).getSelector();
              Element newChild = document.createElement(elementName);
              pathElement.appendChild(newChild);
              elementMap.put(nodePath, newChild);
              pathElement = newChild;

            } else if (nodePath.equals(addressPath) && !documentAddresses.contains(addressPath)) {
              // The first time the walk reaches an address path it creates the dynEvdAddress
              // element, replaces value with the text of the whole address and stops, so no field
              // elements are created under it.
              elementName = path.getStep(i).getSelector();
              Element newChild = document.createElement(elementName);
              pathElement.appendChild(newChild);
              elementMap.put(nodePath, newChild);
              pathElement = newChild;
              if (elementName.equals(kAddress)) {
                try {
                  value = assembleAddress(addressMap.get(nodePath));
                } catch (JDEException e) {
                  headException = headException == null ? e : headException.addException(e);
                }
                documentAddresses.add(nodePath);
                break;
              }

            } else {
              // Otherwise the existing element is reused. For a later field of an address already
              // written, the final prefix has no element, so pathElement becomes null and
              // setDataValue writes nothing.
              pathElement = newRoot;

            }

          }

          setDataValue(document, pathElement, value);
        }
      } catch (JDEException e) {
        headException = buildException(e, curFormItem, headException);
      }

    }
    document.appendChild(dataElement);
    return headException;
  }

  private void marshalAddressData(Map<Path, FormItem> data, HashMap<Path, Map<Path, FormItem>> addressMap) {

    // Groups address items: a path whose second-to-last step is dynEvdAddress is keyed by the path
    // without its last step, e.g. .../home/dynEvdAddress/element[LINE1] under
    // .../home/dynEvdAddress; later items under a known prefix join that group.
    for (Path path: data.keySet()) {
      if (!path.isEmpty()) {
        String elementName = path.getStep(path.size() - 2).getSelector();
        Path addressPath = getAddressPath(path, addressMap);
        if (addressPath != null) {
          addressMap.get(addressPath).put(path, data.get(path));
        } else if (elementName.equals(kAddress)) {
          addressPath = path.pathTo(path.size() - 1);
          Map<Path, FormItem> addressData = addressMap.get(addressPath);
          if (addressData == null) {
            addressData = new HashMap<>();
          }
          addressData.put(path, data.get(path));
          addressMap.put(addressPath, addressData);
        }
      }
    }
  }

  public String assembleAddress(Map<Path, FormItem> data) throws JDEException {

    NorvoraAddress address = new NorvoraAddress();
    JDEException headEx = null;
    // Rebuilds one address from its field items: the header is set unvalidated, and every other
    // field is validated against its domain and stored under the predicate of its last step.
    for (Path path: data.keySet()) {
      FormItem curFormItem = data.get(path);
      String value = curFormItem.getValue();
      String domainName = curFormItem.getDomainName();
      Boolean isMandatory = curFormItem.isMandatory();

      // the last step names the address part
      String sectionName = path.getStep(path.size() - 1).getSelector();
      if (!sectionName.equals(kAddress)) {
        if (sectionName.equals(PARAM_HEADER)) {
          address.setAddressHeader(value);
        } else {
          try {
            DomainUtils.parseAndValidate(value, domainName, isMandatory);
            // String.valueOf turns a missing predicate into the text null as the element name.
            String elementName = String.valueOf(path.getStep(path.size() - 1).getPredicate(0));
            address.setAddressElement(elementName, value);
          } catch (JDEException e) {
            headEx = buildException(e, curFormItem, headEx);
          }

        }
      }
    }
    if (headEx != null) {
      // All field errors are collected first, so the caller gets one chain covering every bad
      // field.
      throw headEx;
    } else {
      // This string becomes the text of the dynEvdAddress element. preResolve reads it back with
      // new NorvoraAddress(value).
      return address.toString();
    }
  }

  private Path getAddressPath(Path path, HashMap<Path, Map<Path, FormItem>> addressMap) {

    // Returns the registered address path that prefixes the given path; with several matches the
    // last one in map iteration order wins.
    Path result = null;
    for (Path addressPath: addressMap.keySet()) {
      if (path.startsWith(addressPath)) {
        result = addressPath;
      }
    }
    return result;
  }

  private Document getNewDocument() throws MarshalException {

    // Each assemble call builds a fresh document from the cached builder.
    return XMLParserCache.getDocumentBuilder().newDocument();
  }

  private void setDataValue(Document document, Element dataElement,
      String value) {

    // A null element, which buildXML produces for fields of an address already written, is
    // skipped.
    if (dataElement != null) {
      Text valueText = document.createTextNode(value);
      dataElement.appendChild(valueText);
    }
  }
  private String writeToString(Document document)
      throws MarshalException {

    Transformer serializer;
    Properties outputProperties = new Properties();
    StringWriter writer = new StringWriter();

    outputProperties.put(OutputKeys.METHOD, "xml"); //$NON-NLS-1$
    outputProperties.put(OutputKeys.OMIT_XML_DECLARATION, "yes"); //$NON-NLS-1$
    outputProperties.put(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
    outputProperties.put(OutputKeys.ENCODING, "UTF-8");
    try {
      serializer = TransformerFactory.newInstance().newTransformer();
      // normalize merges adjacent text nodes before serialization.
      document.normalize();
      serializer.setOutputProperties(outputProperties);
      serializer.transform(new DOMSource(document),
        new StreamResult(writer));
    } catch (TransformerConfigurationException e) {
      // Transformer errors are printed and not rethrown, so the caller gets whatever the writer
      // holds, possibly an empty string.
      e.printStackTrace();
    } catch (TransformerException e) {
      e.printStackTrace();
    }

    return writer.toString();
  }

  private String getTextContent(Element element) {
    // Returns the content of the first direct text child only, or an empty string when the element
    // has none.
    NodeList children = element.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      if (children.item(i).getNodeType() == Node.TEXT_NODE) {
        Text text = (Text) children.item(i);
        return text.getTextContent();
      }
    }
    return ""; //$NON-NLS-1$
  }

}
