package iaik.xml.crypto.utils;

import iaik.utils.Base64InputStream;
import iaik.utils.Base64OutputStream;
import iaik.xml.crypto.XSecProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSResourceResolver;
import org.w3c.dom.ls.LSSerializer;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

//------------------------------------------------------------------------

/**
 * Utility class for DOM parsing.
 *
 */
public class DOMUtils {


  // ------------------------------------------------------------------------
  // member variables

  /**
   * The namespace for Namespace declarations.
   */
  public static final String NamespaceSpecNS =
    "http://www.w3.org/2000/xmlns/".intern();

  /**
   * The namespace URI of the XML schema schema.
   */
  public static final String NS_XMLSCHEMA =
    "http://www.w3.org/2001/XMLSchema".intern();

  /**
   * The namespace URI of the DTD schema.
   */
  public static final String NS_DTD =
  "http://www.w3.org/TR/REC-xml".intern();


  /**
   * The prefix for Namespace declarations.
   */
  public static final String NamespaceSpecNSPrefix = "xmlns".intern();

  /**
   * The length of NamespaceSpecNSPrefix followed by a colon.
   */
  public static final int NamespaceSpecNSPrefixLength = 6;


  static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

  // Delimiters used in parsing datetime values:
  // DATE_DELIMITER  date-year, date-month, date-mday
  // TIME_DELIMITER  time-hr, time-min
  // DATE_TIME_DELIMITER  date and time part
  // TIME_ZONE_PREFIX  time zone (positive or negative)
  // WHITESPACE_DELIMITER white space
  // NO_DELIMITER time-sec, time-secfrac
  protected static final String DATE_DELIMITER = "-";
  protected static final String TIME_DELIMITER = ":";
  protected static final String DATE_TIME_DELIMITER = "T";
  protected static final String TIME_ZONE_PREFIX = "+-Z";
  protected static final String WHITESPACE_DELIMITER = " \t\r\n";
  protected static final String NO_DELIMITER = "";

  // ------------------------------------------------------------------------

  private static final String XERCES_VERSION_CLASS_PROPERTY =
    "iaik.xml.crypto.utils.DOMUtils.XERCES_VERSION_CLASS";

  public static final String DOM_LVL3_XERCES_MIN_VERSION_PROPERTY =
    "iaik.xml.crypto.utils.DOMUtils.DOM_LVL3_XERCES_MIN_VERSION";

  // Parser features that load external entities and external DTD subsets.
  // They are turned off when no resolver is supplied for parsing.
  private static final String[] EXTERNAL_LOADING_FEATURES = {
    "http://xml.org/sax/features/external-general-entities",
    "http://xml.org/sax/features/external-parameter-entities",
    "http://apache.org/xml/features/nonvalidating/load-external-dtd"
  };


  // initialize static members and check if DOM LEVEL 3 or later is available.
  static final DOMImplementationLS domImplLS;
  static {
    DOMImplementationLS loc_AttemptDomImplLS = null;

    // 1st (primary) try to find out what version of Xerces we use:
    String xercesVesion = getXercesVersion();

    if(xercesVesion == null || (xercesVesion.length() == 0)) {
      Debug.topLevelLog
        ("XSECT WARNING: No Version of Xerces found," +
         " please check your classpath, trying DOM LEVEL 3.");
    }

    // Only Xerces versions from DOM_LVL3_XERCES_MIN_VERSION on are expected
    // to support the DOM LEVEL 3 LS feature.
    // Here we check if we can safely use DOM LEVEL 3 or later.
    // If anything goes wrong below, the value remains null!
    if (xercesVesion == null || xercesVesion == "" ||
        isNewerThanVersion(xercesVesion, DOM_LVL3_XERCES_MIN_VERSION())) {

      // DOMImplementationRegistry is looked up and instantiated
      // by reflection, since it may be missing at runtime.

      Class domImplRegistryClass = null;
      try {
        domImplRegistryClass = Class.forName
            ( "org.w3c.dom.bootstrap.DOMImplementationRegistry" );
      } catch (ClassNotFoundException e1) {
        domImplRegistryClass = null;
      }

      if(domImplRegistryClass != null) {
        DOMImplementationRegistry domImplRegistry = null;

        try {
          Method domImplRegNewInstance =
            domImplRegistryClass.getMethod("newInstance", null);
          domImplRegistry = (DOMImplementationRegistry)
            domImplRegNewInstance.invoke(null, null);
        } catch (Exception e) {
          domImplRegistry = null;
        }

        if(domImplRegistry != null) {
          try {
            loc_AttemptDomImplLS =
              (DOMImplementationLS) domImplRegistry.getDOMImplementation("LS 3.0");
          } catch (ClassCastException e) {
            loc_AttemptDomImplLS = null;
          }
        }

      }
    }

    domImplLS = loc_AttemptDomImplLS;

    if(domImplLS == null) {
      Debug.topLevelLog
        ("XSECT WARNING: Xerces does not support DOM Level 3 feature \"LS 3.0\", "
         + "defaulting to JAXP 1.0 parsing using DocumentBuilder.");
    }
  }

  /**
   * The node type names.
   */
  public static final String[] nodeTypes = {
                                   "ELEMENT_NODE",
                                   "ATTRIBUTE_NODE",
                                   "TEXT_NODE",
                                   "CDATA_SECTION_NODE",
                                   "ENTITY_REFERENCE_NODE",
                                   "ENTITY_NODE",
                                   "PROCESSING_INSTRUCTION_NODE",
                                   "COMMENT_NODE",
                                   "DOCUMENT_NODE",
                                   "DOCUMENT_TYPE_NODE",
                                   "DOCUMENT_FRAGMENT_NODE",
                                   "NOTATION_NODE",
                                   "XPATH_NAMESPACE_NODE"
  };

  // ------------------------------------------------------------------------
  /**
   * Parses the provided date-time string.
   *
   * @param dateTimeString
   *          the date-time string.
   * @return the parsed date-time.
   */
  protected static Date parseDateTime(String dateTimeString) {
    // Parse the input date
    StringTokenizer tokenizer = new StringTokenizer(dateTimeString);

    String yearString = tokenizer.nextToken(WHITESPACE_DELIMITER + DATE_DELIMITER);

    String monthString = tokenizer.nextToken(DATE_DELIMITER);

    String dayString = tokenizer.nextToken(DATE_DELIMITER + DATE_TIME_DELIMITER);

    String hourString = tokenizer.nextToken(DATE_TIME_DELIMITER +
                                           TIME_DELIMITER);

    String minuteString = tokenizer.nextToken(TIME_DELIMITER);
    String secondString = tokenizer.nextToken(TIME_DELIMITER +
                                             TIME_ZONE_PREFIX +
                                             WHITESPACE_DELIMITER);

    boolean timeZonePositive = true;

    String timeZoneHour = null;
    String timeZoneMinute = null;
    if (tokenizer.hasMoreTokens()) {
      String remainingString = tokenizer.nextToken(NO_DELIMITER);
      char timezoneChar = remainingString.charAt(0);
      if (timezoneChar != 'Z') {
        timeZonePositive = (timezoneChar == '+');

        tokenizer = new StringTokenizer(remainingString);
        timeZoneHour = tokenizer.nextToken(TIME_ZONE_PREFIX + TIME_DELIMITER);
        timeZoneMinute = tokenizer.nextToken(TIME_DELIMITER +
                                             WHITESPACE_DELIMITER);
      }
    }

    // Have to take a little bit of extra work with the seconds,
    // since they might contain fractional seconds.
    String millisecondString = null;
    // Find the location of the period marking the beginning of fractional seconds
    int fractionPointIndex = secondString.indexOf('.');
    // If a period was found...
    if (fractionPointIndex >= 0) {
      // Grab everything past it
      String secondFractionString = secondString.substring(fractionPointIndex+1,
                                                           secondString.
                                                           length());
      // Limit the fractional seconds to 3 digits, since Java's date parse
      // method can't handle anything smaller
      if (secondFractionString.length() > 3) {
        millisecondString = secondFractionString.substring(0, 3);
      }
      else {
        // pad to three digits so that the value is in milliseconds
        millisecondString = (secondFractionString + "000").substring(0, 3);
      }
      // Grab everything up to the period as whole seconds
      secondString = secondString.substring(0,fractionPointIndex);
    }

    GregorianCalendar calendar = new GregorianCalendar();

    calendar.set(
      Integer.parseInt(yearString),
      Integer.parseInt(monthString) + Calendar.JANUARY - 1, // months are zero based
                                                           // in java
      Integer.parseInt(dayString),
      Integer.parseInt(hourString),
      Integer.parseInt(minuteString),
      Integer.parseInt(secondString));

    if (millisecondString != null) {
      calendar.set(Calendar.MILLISECOND, Integer.parseInt(millisecondString));
    }
    else {
      calendar.set(Calendar.MILLISECOND, 0);
    }

    if (timeZoneHour != null && timeZoneMinute != null) {
      // Compute the time zone offset in milliseconds
      int timezoneOffset
          = Integer.parseInt(timeZoneHour) * (60 * 60 * 1000)
          + Integer.parseInt(timeZoneMinute) * (60 * 1000);
      if (timeZonePositive) {
        calendar.set(Calendar.ZONE_OFFSET, timezoneOffset);
      }
      else {
        calendar.set(Calendar.ZONE_OFFSET, -timezoneOffset);
      }

    }
    else {
      calendar.set(Calendar.ZONE_OFFSET, 0);
    }
    calendar.set(Calendar.DST_OFFSET, 0);

    return calendar.getTime();
  }

  // ------------------------------------------------------------------------

  /**
   * Returns the given BigInteger as byte array without a leading zero byte.
   * This is necessary, since BigInteger.toByteArray() may prefix an extra
   * byte holding the sign bit (0x00 for positive numbers).
   *
   * The current implementation strips a single leading 0x00 byte.
   *
   * @param bigPositiveInt A positive BigInteger to be converted to a byte
   *                       array without a leading 0x00 byte.
   * @return byte[] of bigPositiveInt w/o sign byte, if any.
   * @throws IllegalArgumentException if bigPositiveInt is not positive.
   */
  public static byte[] bigInteger2byteArray(BigInteger bigPositiveInt) {

    if(bigPositiveInt==null)
      throw new NullPointerException
        ("Argument 'bigPositiveInt' must not be null");

    if (bigPositiveInt.signum() != 1) {
      throw new IllegalArgumentException
      ("Argument 'bigPositiveInt' must not be negative");
    }

    byte[] byteRepresentation = bigPositiveInt.toByteArray();

    if (byteRepresentation[0] == 0) {
      byte[] oldByteRepresentation = byteRepresentation;
      byteRepresentation = new byte[oldByteRepresentation.length -1];
      System.arraycopy(oldByteRepresentation, 1, byteRepresentation, 0,
          (oldByteRepresentation.length -1));
    }

    return(byteRepresentation);

  }

  // ------------------------------------------------------------------------

  /**
   * Utility function for concatenating the text of all children of an
   * Element.
   *
   * @param element The Element as container for the Text Nodes.
   * @return The concatenated Text data of the children of the Element.
   */
  public static String getAllTextFromChildren(Element element) {

    NodeList children = element.getChildNodes();
    int length = children.getLength();

    if (length < 1) {
      return("");
    }

    if (length == 1 && (children.item(0).getNodeType() == Node.TEXT_NODE)) {
      return(((Text) children.item(0)).getData());
    }

    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < length; i++) {
      Node curr = children.item(i);

      if(curr.getNodeType()==Node.TEXT_NODE) {
        sb.append(((Text) curr).getData());
      }
    }

    return sb.toString();
  }

  // ------------------------------------------------------------------------

  /**
   * Get raw (byte) representation (decoded from Base64) of Base64 data stored
   * in the children of an Element.
   * The routine signature does not contain a parameter for the encoding of the
   * text data. The decoder will always attempt to decode "ASCII".
   *
   * @param element
   * @return byte[]
   * @throws IOException
   */
  public static byte[] getBytesFromElementChildrens(Element element)
      throws IOException {

    String s = getAllTextFromChildren(element);
    ByteArrayInputStream byteArrayInputStream
        = new ByteArrayInputStream(s.getBytes("ASCII"));
    Base64InputStream base64InputStream
        = new Base64InputStream(byteArrayInputStream, true);

    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int count;

    while((count = base64InputStream.read(buffer)) != -1) {
      byteArrayOutputStream.write(buffer,0,count);
    }
    byteArrayOutputStream.flush();
    return(byteArrayOutputStream.toByteArray());
  }

  // ------------------------------------------------------------------------

  /**
   * See getBytesFromElementChildrens.
   *
   * The InputStream returned by this function is NOT resetable.
   * The InputStream will always have available() == 0.
   * The InputStream does not support mark(); mark() does nothing and
   * reset() always throws an IOException.
   *
   * The returned InputStream can be used to work on slightly larger
   * Base64 encoded data.
   *
   * @param element
   * @return An InputStream from which the raw data of
   *         an Base64 encoded structure can be read.
   * @throws IOException
   */
  public static InputStream getBytesFromElementChildrensStream(Element element)
      throws IOException {

    String s = getAllTextFromChildren(element);

    ByteArrayInputStream byteArrayInputStream
        = new ByteArrayInputStream(s.getBytes("ASCII"));

    Base64InputStream base64InputStream
        = new Base64InputStream(byteArrayInputStream, true)
    {
      public boolean markSupported() { return false; }
      
      public int available() throws IOException { return(0); }

      public synchronized void mark(int readlimit) { return; }

      public synchronized void reset() throws IOException  {
        throw new IOException("cannot reset");
      }
    };

    return(base64InputStream);
  }

  // ------------------------------------------------------------------------
  /**
   * Parsing routine for xsd:DateTime. Does not support all valid xsd:DateTime.
   * Fractional seconds are reduced to three digits precision on parsing,
   * time zone information must have two digits for hours and minutes and be
   * separated by colon (like "+hh:mm")
   *
   * @param element
   * @return java.util.Date
   * @throws ParseException
   */
  public static Date getDateTimeFromElementChildren(Element element)
      throws ParseException {

    String text = getAllTextFromChildren(element);
    text.trim();

    try {
      return(parseDateTime(text));
    }
    catch(Exception e){//StringIndexOutOfBounds,NumberFormat ...
      throw new ParseException("xsd:DateTime format error",0);
    }
  }

  // ------------------------------------------------------------------------

  /**
   * Parses a BigInteger from its decimal String representation as found in
   * the children nodes of the specified Element. Creates a java.math.BigInteger
   * from the resulting String and returns it.
   * @param element An Element with a String representation of a BigInteger
   *                as children nodes.
   * @return java.math.BigInteger
   * @throws NumberFormatException
   */
  public static BigInteger getBigIntegerFromElementChildrens(Element element)
      throws NumberFormatException {

    return(new java.math.BigInteger(getAllTextFromChildren(element)));
  }

  // ------------------------------------------------------------------------

  /**
   * Utility function for adding text to an element in a document.
   *
   * @param e The element to alter.
   * @param text The text to add to the element.
   */
  public static void addTextToElement(Element e, String text) {
    Document doc = e.getOwnerDocument();
    e.appendChild(doc.createTextNode(text));
  }

  // ------------------------------------------------------------------------

  /**
   * Utility function for adding an XML \n to an element in a document.
   * This routine will for example simplify the creation of non-SOAP XML
   * document structures. It makes serialization much more consistent.
   *
   * @param e The element to add a text node (containing \n) to.
   */
  public static void addReturnToElement(Element e) {

    Document doc = e.getOwnerDocument();
    e.appendChild(doc.createTextNode("\n"));
  }

  // ------------------------------------------------------------------------

  /**
   * Utility function for adding a DateTime.
   *
   * @param e The element to add a text node to.
   * @param dateTime  The date-time value to add to the element; the current
   *                  time if null.
   */
  public static void addDateTimeToElement(Element e, Date dateTime) {
    StringBuffer dateTimeString = new StringBuffer();

    Calendar calendar = Calendar.getInstance();
    calendar.setTime((dateTime == null) ? new Date() : dateTime);

    SimpleDateFormat dtf = new SimpleDateFormat(DATETIME_FORMAT);
    dateTimeString.append(dtf.format(calendar.getTime()));

    // offset = zone offset + dst offset
    int offset = calendar.get(Calendar.ZONE_OFFSET)
               + calendar.get(Calendar.DST_OFFSET);

    if (offset < 0) {
      dateTimeString.append("-");
      offset = -offset;
    }
    else {
      dateTimeString.append("+");
    }

    NumberFormat numberFormat = NumberFormat.getInstance();
    numberFormat.setGroupingUsed(false);
    if(numberFormat instanceof DecimalFormat) {
      ((DecimalFormat)numberFormat).setDecimalSeparatorAlwaysShown(false);
    }
    numberFormat.setMinimumFractionDigits(0);
    numberFormat.setMaximumFractionDigits(0);
    numberFormat.setMinimumIntegerDigits(2);
    numberFormat.setMaximumIntegerDigits(2);
    // numberFormat.format(...) always generates a two digit
    // String representation, e.g. 00.

    dateTimeString.append(numberFormat.format(offset / (60 * 60 * 1000)));
    dateTimeString.append(":");
    dateTimeString.append(numberFormat.format((offset % (60 * 60 * 1000)) / (60 * 1000)));

    addTextToElement(e, dateTimeString.toString());

  }

  // ------------------------------------------------------------------------

  /**
   * Adds a serialized java.math.BigInteger (see constructor signum details)
   * as a String to the children of the specified Element.
   * @param e The Element.
   * @param bigInteger The java.math.BigInteger to be serialized as a String
   *                   and added as a text node to the children of Element e.
   */
  public static void addBigIntegerToElement(Element e,
                                            java.math.BigInteger bigInteger) {

    addTextToElement(e, bigInteger.toString());
  }

  // ------------------------------------------------------------------------

  /**
   * Utility function for adding an xsd:base64bin data to an element in a
   * document. The routine encodes the data with Base64 without inserting
   * line breaks.
   *
   * @param element The Element.
   * @param bytes The bytes to encode with Base64 and add to Element element.
   * @throws IOException
   */
  public static void addBytesToElement(Element element, byte[] bytes)
      throws IOException {

    addBytesToElement(element, bytes, new byte[0]);
  }

//------------------------------------------------------------------------

  /**
   * Encodes the given bytes with Base64, using the given linebreak
   * ("\n" if null).
   */
  public static String bytesToBase64String(byte[] bytes,
                                           byte[] linebreak) throws IOException {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

    Base64OutputStream base64OutputStream = null;

    if (linebreak == null) {
      base64OutputStream = new Base64OutputStream(byteArrayOutputStream,
                                                  "\n".getBytes("ASCII"));
    }
    else {

      byte[] lb = new byte[linebreak.length];
      System.arraycopy(linebreak, 0, lb, 0, linebreak.length);

      base64OutputStream = new Base64OutputStream(byteArrayOutputStream, lb);
    }

    base64OutputStream.write(bytes);
    base64OutputStream.flush();

    return byteArrayOutputStream.toString("ASCII");

  }
//------------------------------------------------------------------------

  /**
   * Adds the given byte data encoded with Base64 to the children of the
   * specified Element. The value of linebreak defines the linebreak to be
   * inserted into the Base64 encoded String.
   *
   * @param element Element of byte data to be added.
   * @param bytes Source byte data.
   * @param linebreak Linebreak byte chars to be added to the Base64 encoded
   *                  byte data.
   * @throws IOException
   */
  public static void addBytesToElement(Element element,
                                       byte[] bytes,
                                       byte[] linebreak) throws IOException {

    addTextToElement(element, bytesToBase64String(bytes, linebreak));

  }

  // ------------------------------------------------------------------------

  /**
   * Adds the all data available at the specified InputStream encoded in Base64
   * to the children of the specified Element. "\n" is used as linebreak.
   *
   * @param element Element of data to be added.
   * @param bytes InputStream of data to be added, this InputStream will be
   *              drained of all available data
   * @throws IOException
   */
  public static void addBytesToElement(Element element,
                                       InputStream bytes) throws IOException {

    addBytesToElement(element, bytes, null);
  }

  /**
   * Adds the all data available at the specified InputStream encoded in Base64
   * to the children of the specified Element. The value of linebreak defines the linebreak to be
   * inserted into the Base64 encoded String.
   *
   * @param element Element of data to be added.
   * @param bytes InputStream of data to be added, this InputStream will be
   *              drained of all available data
   * @param linebreak Linebreak byte chars to be added to the Base64 encoded
   *                  data.
   * @throws IOException
   */
  public static void addBytesToElement(Element element,
                                       InputStream bytes,
                                       byte[] linebreak) throws IOException {


    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    Base64OutputStream base64OutputStream = null;

    if (linebreak == null) {
      base64OutputStream = new Base64OutputStream(byteArrayOutputStream,
                                                  "\n".getBytes("ASCII"));
    }
    else {


      byte[] lb = new byte[linebreak.length];
      System.arraycopy(linebreak, 0, lb, 0, linebreak.length);

      base64OutputStream = new Base64OutputStream(byteArrayOutputStream, lb);
    }

    byte[] buffer = new byte[1024];
    int len = 0;

    while ( (len = bytes.read(buffer)) != -1) {
      base64OutputStream.write(buffer, 0 /*offset*/, len);
    }

    base64OutputStream.flush();

    addTextToElement(element, byteArrayOutputStream.toString("ASCII"));

  }

  // ------------------------------------------------------------------------

  /**
   * Returns the qualified name for the given local name, using the prefix
   * bound to the namespace URI in the specified context, if any.
   */
  public static String getQualifiedName(String localName,
                                        String namespaceURI,
                                        DOMSignContext domSignContext) {
    String namespacePrefix =
        domSignContext.getNamespacePrefix(namespaceURI, null);

    if (namespacePrefix == null || namespacePrefix.length() == 0) {
      // no prefix found, defaulting to "no prefix"
      // this includes cases like no prefix && namespaceURI is XML namespace
      return(localName);
    }
    else {
      return(namespacePrefix + ":" + localName);
    }
  }

  // ------------------------------------------------------------------------

  /**
   * Create an Element in the specified Document (owner) with a local
   * name (specified), a namespace URI (specified) and the appropriate
   * namespace prefix bound to the namespace URI (derived from the specified
   * domSignContext). The method provides the namespace prefix for the
   * specified namespace URI if available from the DOMCryptoContext.
   * This allows a user of the DOMCryptoContext to bind prefixes to arbitrary
   * namespace URIs.
   * If no namespace prefix is specified for the given namespace URI in the
   * specified domSignContext, the method returns an element with
   * default namespace URI (the namespaceURI parameter), without
   * prefix and with a default namespace declaration attribute.
   *
   * @param doc The parent document of the element to be created.
   *            Must not be null.
   * @param localName The local name of the Element to be created.
   *                  Must not be null or an empty string.
   * @param namespaceURI Namespace URI of the Element to be created.
   *                     Must not be null or of length 0.
   * @param domSignContext
   * @return the created Element.
   */
  public static Element createElementPNS(Document doc,
                                   String localName,
                                   String namespaceURI,
                                   DOMSignContext domSignContext) {

    Element element = null;

    String namespacePrefix =
      domSignContext.getNamespacePrefix(namespaceURI, null);

    if (namespacePrefix == null || namespacePrefix.length() == 0) {
      // no prefix found, defaulting to "no prefix"
      // This includes cases like no prefix && namespaceURI is XML namespace
      // use no prefix, hence no "xml" prefix

      element = doc.createElementNS(namespaceURI, localName);
      addNSDeclAttribute(element, namespaceURI, namespacePrefix);
    }
    else {
      element = doc.createElementNS(namespaceURI,
                                     namespacePrefix + ":" + localName);
    }
    return element;
  }

  // ------------------------------------------------------------------------

  /**
   * Adds a Namespace Decalaration Attribute to the specified Element.
   * This routine is fine for normal use. It behaves somehow unexpected
   * but perfectly correct if the element already has Namespace Declarations
   * using the namespacePrefix.
   *
   * @param element The Element to which the Namespace Declaration
   * Attribute should be added.
   * <b>Hint:</b>
   * In case you use this method to add a NS declaration attribute node to
   * an element that is already there, i.e. NS declaration attribute for
   * that element already exists, the element previously having carried
   * the same Namespace Declaration Attribute will only have 1 NS
   * declaration attribute node left after the call to addNSDeclAttribute.
   * (setAttributeNodeNS does not create a new node, but replaces a pre
   * existing node with identical namespace URI and local name.)
   * Namespace declaration attributes have the same namespace URI.
   * Namespace declaration attributes are identified by their namespace
   * prefix.

   * @param namespaceURI Namespace URI to bind to the namespace prefix as
   * defined by the namespace declaration attribute.
   *
   * @param nameSpacePrefix namespace prefix identifying the Namespace
   * Declaration Attribute. If specified as null or "", a
   * default namespace declaration attribute is generated.
   */
  public static void addNSDeclAttribute(Element element,
                                        String namespaceURI,
                                        String nameSpacePrefix) {

    String nsdec = DOMUtils.NamespaceSpecNSPrefix;

    if (nameSpacePrefix != null && nameSpacePrefix.length() > 0) {
      nsdec = nsdec + ":" + nameSpacePrefix;
    }
    element.setAttributeNS(NamespaceSpecNS, nsdec, namespaceURI);
  }

  // ------------------------------------------------------------------------

  /**
   * Utility function for obtaining the owner Document of the specified Node.
   * If node is a Document, the routine returns node, else the routine
   * returns node.getOwnerDocument().
   * @param node
   * @return The owner Document of node.
   */
  public static Document getOwnerDocument(Node node) {
    if(node.getNodeType() == Node.DOCUMENT_NODE) {
      return (Document)node;
    }
    return node.getOwnerDocument();
  }

  // ------------------------------------------------------------------------
  public static Node getParentFromDOMCryptoContext(DOMCryptoContext context) {

    Node node;

    if (context instanceof DOMSignContext) {
      node = ((DOMSignContext) context).getParent();
    }
    else if (context instanceof DOMValidateContext) {
      node = ((DOMValidateContext) context).getNode();
    }
    else if (context instanceof DOMEncryptContext) {
      node = ((DOMEncryptContext) context).getParent();
    }
    else if (context instanceof DOMDecryptContext) {
      node = ((DOMDecryptContext) context).getEncryptedData();
    }
    else {
      throw new IllegalArgumentException("Argument 'context' type must be "+
      "one of '" + DOMSignContext.class.getName() + "', '" +
          DOMValidateContext.class.getName() + "', '" +
          DOMEncryptContext.class.getName()
          + "', '" + DOMDecryptContext.class.getName() + "'");

    }
    return node;
  }
  // ------------------------------------------------------------------------

  /**
   * Returns the parent Document of the specified DOMCryptoContext or null,
   * if the parent Node is null.
   *
   * @param context
   * @return the parent Document of the specified DOMCryptoContext or null.
   */
  public static Document getDocFromDOMCryptoContext(DOMCryptoContext context) {

  	Document result = null;
  	Node node = DOMUtils.getParentFromDOMCryptoContext(context);
    if(node != null) result = DOMUtils.getOwnerDocument(node);
    return result;
  }

  // ------------------------------------------------------------------------

  /**
   * Returns all in-scope default and non default namespace declarations
   * for a specified Element as a Map. The prefixes are keys, the namespace
   * URIs are the values of the Map. The key of the default namespace
   * (xmlns="...") is the empty String (""). There is no entry according
   * to a non default namespace (xmlns:prefix="") in case start Element has
   * no non default namespace declaration for the given prefix.
   *
   * @param element The Element for which all in-scope namespace declarations
   * will be returned as a Map.
   * @return The Map will contain the in-scope namespace declarations for the
   * specified Element element as key/value pairs: Map key (namespace prefix)
   * and Map value (namespace URI).
   */
  public static Map getInScopeNSDecls(Element element) {

    Stack ancestors = new Stack();

    Node parent = element;
    do {
    ancestors.push(parent);
    parent = parent.getParentNode();
    } while (parent != null && parent.getNodeType() == Node.ELEMENT_NODE);

    Map inScopeNSDecls = new HashMap();

    while(!ancestors.isEmpty()) {
      Element ancestor = (Element)ancestors.pop();
      NamedNodeMap attrs = ancestor.getAttributes();

      for(int i=0; i<attrs.getLength(); i++) {
        Attr attr = (Attr)attrs.item(i);
        if(NamespaceSpecNS.equals(attr.getNamespaceURI())) {
          String nsPfx =
            "xmlns".equals(attr.getLocalName()) ? "":attr.getLocalName();
          String nsURI = attr.getValue();
          inScopeNSDecls.put(nsPfx, nsURI);
        }
      }
    }

    return(inScopeNSDecls);
  }

  // ------------------------------------------------------------------------
  /**
   * Creates a namespace declaration attribute for the given namespace URI
   * and adds it to the parent Element. If no namespace prefix is found in
   * the context for the given namespace URI, a default namespace
   * declaration attribute is created.
   * @param context
   * @param parent
   * @param namespaceURI
   * @throws MarshalException
   */
  public static void createNSDeclAttribute(DOMCryptoContext context,
                                           Element parent,
                                           String namespaceURI) throws
      MarshalException {

    String nsPrefix = context.getNamespacePrefix(
        namespaceURI,
        context.getDefaultNamespacePrefix());
    String nsdclString = (nsPrefix == null || nsPrefix.length() < 1) ?
                         "xmlns" : "xmlns:" + nsPrefix;
    Document doc = DOMUtils.getOwnerDocument(parent);
    Attr nsdclAttr = doc.createAttributeNS(
        NamespaceSpecNS,
        nsdclString);
    nsdclAttr.setValue(namespaceURI);
    parent.setAttributeNodeNS(nsdclAttr);
  }

  // ------------------------------------------------------------------------

  public static void withdrawDistributedNSDeclarations(Element element,
                                                       List addedNSDecls) {
    
    if(element == null) {
      throw new NullPointerException
          ("Argument 'element' can not be null");
    }

    if(addedNSDecls == null) {
      throw new NullPointerException
          ("Argument 'addedNSDecls' can not be null");
    }

    for(ListIterator iter = addedNSDecls.listIterator();
        iter.hasNext();) {
      Attr attr = (Attr)iter.next();
      attr.getOwnerElement().removeAttributeNode(attr);
    }
    addedNSDecls.clear();
  }
  // ------------------------------------------------------------------------

  public static List distributeNSDeclarations(Element specElement) {

    ArrayList addedNSDecls = new ArrayList();

    NodeIterator allElements = allElementsNodeIterator(specElement);
    
    Element currentElement = (Element)allElements.nextNode();
    
    if(currentElement != specElement.getOwnerDocument().getDocumentElement()) {
      throw new DOMUtilsRuntimeException
          ("Internal error, please contact IAIK");
    }
    
    for(currentElement = (Element)allElements.nextNode();
        currentElement != null;
        currentElement = (Element)allElements.nextNode()) {
      
      Element parentElement = (Element)currentElement.getParentNode();
      NamedNodeMap parentElemAttrs = parentElement.getAttributes();
      int l = parentElemAttrs.getLength();
      

      for(int i=0; i<l; i++) {
        Attr currentAttr = (Attr)parentElemAttrs.item(i);
        
        String currentAttrNS = currentAttr.getNamespaceURI();
        
        if(currentElement.getAttributeNodeNS(currentAttrNS,
            currentAttr.getLocalName())==null) {
          
          String currentAttrName = currentAttr.getName();
          if(
              currentAttrName.equals("xmlns") ||
              currentAttrName.startsWith("xmlns:")) {
            Document ownerDoc = currentElement.getOwnerDocument();
            Attr nSDecl = ownerDoc.createAttributeNS(currentAttrNS,
                currentAttrName);
            nSDecl.setNodeValue(currentAttr.getValue());
            currentElement.setAttributeNodeNS(nSDecl);
            addedNSDecls.add(nSDecl);
          }
          
        }
        
      }

    }
    
    return addedNSDecls;

  }

  // ------------------------------------------------------------------------

  private static NodeIterator allElementsNodeIterator(Element specElement) {
    Document document = null;
    Node n;
    for(n = specElement.getParentNode();
        n!=null && n!=specElement.getOwnerDocument();
        n=n.getParentNode());
    document = (Document)n;
    if(document == null) {
      throw new DOMUtilsRuntimeException
          (specElement + " is not inserted into a Document. " +
           "Use appendChild or a similar DOM Mechanism to assure that all nodes are inserted.");
    }

    DocumentTraversal docTraversal;
    try {
      docTraversal = (DocumentTraversal)document;
    }
    catch(ClassCastException e) {
      throw new DOMUtilsRuntimeException
          ("DOM implementation does not support DocumentTraversal."
           );
    }

    return(docTraversal.createNodeIterator
           (document, NodeFilter.SHOW_ELEMENT, null, true));
  }

  // ------------------------------------------------------------------------

  private static DocumentBuilder newDocumentBuilder
      (Boolean namespaceAware,
       Boolean ignoringElementContentWhitespace,
       Boolean expandEntityReferences,
       String schemaLocation)
      throws ParserConfigurationException {

    return newDocumentBuilder(namespaceAware,
        ignoringElementContentWhitespace,
        expandEntityReferences, schemaLocation, true);
  }

  private static void disableFeature(DocumentBuilderFactory dbf,
                                     String feature) {
    try {
      dbf.setFeature(feature, false);
    }
    catch (ParserConfigurationException e) {
      // feature not supported by this implementation
    }
  }

  private static DocumentBuilder newDocumentBuilder
      (Boolean namespaceAware,
       Boolean ignoringElementContentWhitespace,
       Boolean expandEntityReferences,
       String schemaLocation,
       boolean externalLoading)
      throws ParserConfigurationException {

    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    
    if(namespaceAware != null) {
      dbf.setNamespaceAware(namespaceAware.booleanValue());
    }
    
    if(ignoringElementContentWhitespace != null) {
      dbf.setIgnoringElementContentWhitespace(
          ignoringElementContentWhitespace.booleanValue());
    }
    
    if(expandEntityReferences != null) {
      dbf.setExpandEntityReferences(expandEntityReferences.booleanValue());
    }

    if(schemaLocation != null) {
      dbf.setAttribute
          ("http://java.sun.com/xml/jaxp/properties/schemaLanguage",
           "http://www.w3.org/2001/XMLSchema");
      dbf.setAttribute
          ("http://java.sun.com/xml/jaxp/properties/schemaSource",
           schemaLocation);    
    }
    
    if(!externalLoading) {
      for(int i = 0; i < EXTERNAL_LOADING_FEATURES.length; i++) {
        disableFeature(dbf, EXTERNAL_LOADING_FEATURES[i]);
      }
    }

    return dbf.newDocumentBuilder();
    
  }

  // ------------------------------------------------------------------------

  // Version checking begin
  
  public static String XERCES_VERSION_CLASS() {
    return XSecProvider.getSysProperty
        (XERCES_VERSION_CLASS_PROPERTY,
         "org.apache.xerces.impl.Version");
  }

  public static String DOM_LVL3_XERCES_MIN_VERSION() {
    return XSecProvider.getSysProperty
        (DOM_LVL3_XERCES_MIN_VERSION_PROPERTY,
         "2.7.0");
  }

  private static String getXercesVersion() {
    try {
      return ((String)(XSecProvider.classForName
                       (XERCES_VERSION_CLASS()).
                       getMethod("getVersion", null).invoke(null, null))
              ).substring("Xerces-J ".length());
    }
    catch(Exception e) {
      return null;
    }
  }

  /**
   * Compare version strings for inequality. If dotSeparatedVersion
   * and minimumRequiredVersion are for example:
   * dotSeparatedVersion: "2.7.0", minimumRequiredVersion: "2.7.0"
   * the routine returns true.
   * dotSeparatedVersion: "2.7.2", minimumRequiredVersion: "2.7.1"
   * the routine returns true.
   * dotSeparatedVersion: "2.7.2", minimumRequiredVersion: "2.7.3"
   * the routine returns false.
   * dotSeparatedVersion: "2.7.2", minimumRequiredVersion: "2.7.2.12"
   * the routine returns false.
   * dotSeparatedVersion: "2.7.2.1", minimumRequiredVersion: "2.7.2"
   * the routine returns true.
   * dotSeparatedVersion: "2.7.2", minimumRequiredVersion: "2.7"
   * the routine returns true.
   * dotSeparatedVersion: "2.7", minimumRequiredVersion: "2.7.2"
   * the routine returns false.
   * dotSeparatedVersion: "2.7.2", minimumRequiredVersion: null
   * the routine returns true.
   * dotSeparatedVersion: null, minimumRequiredVersion: "2.7.2"
   * the routine returns false.
   * dotSeparatedVersion: "", minimumRequiredVersion: "2.7.2"
   * the routine returns false.
   * dotSeparatedVersion: "", minimumRequiredVersion: ""
   * the routine returns true.
   *
   * @param dotSeparatedVersion something like "2.7.1.2"
   * @param minimumRequiredVersion something like "2.7"
   * @return true if dotSeparatedVersion >= minimumRequiredVersion
   */
  public static boolean isAtLeastVersion(String dotSeparatedVersion, String minimumRequiredVersion) {

    if(dotSeparatedVersion==null) dotSeparatedVersion = "";
    if(minimumRequiredVersion==null) minimumRequiredVersion = "";

    int dotPosX = dotSeparatedVersion.indexOf('.');
    int dotPosR = minimumRequiredVersion.indexOf('.');

    if(dotSeparatedVersion.length()==0 && minimumRequiredVersion.length()!=0) return false;
    if(minimumRequiredVersion.length()==0) return true;

    int x = dotPosX == -1 ? 
        Integer.valueOf(dotSeparatedVersion).intValue() :
        Integer.valueOf(dotSeparatedVersion.substring(0,dotPosX)).intValue();
    
    int r = dotPosR == -1 ? 
        Integer.valueOf(minimumRequiredVersion).intValue() :
        Integer.valueOf(minimumRequiredVersion.substring(0,dotPosR)).intValue();

    if(x > r) {
      return true;
    }
    else if(x == r) {
      return isAtLeastVersion(
          dotPosX==-1?"":
          dotSeparatedVersion.substring(dotPosX+1),
          dotPosR==-1?"":
          minimumRequiredVersion.substring(dotPosR+1));
    }
    else {
      return false;
    }
  }

  private static boolean isNewerThanVersion(String dotSeparatedVersion,
      String minimumRequiredVersion) {
    try {
      return isAtLeastVersion(dotSeparatedVersion, minimumRequiredVersion);
    }
    catch (Exception e) {
      Debug.topLevelLog
          ("XSECT WARNING: Xerces returns no proper version string, \""
           + dotSeparatedVersion
           + "\" please check your Xerces implementation.");
      Debug.topLevelLog
          ("Trying DOM LEVEL 3 \"LS 3.0\", you may ignore this warning if you" +
           " know your implementation supports it or you are fine with JAXP 1.0.");
      return true; // we may get DOM LS 3
    }
  }
  
  // Version checking end
  
  // ------------------------------------------------------------------------
  
  /**
   * @return <code>DOMImplementationLS</code> or null if it is not available
   */
 public static DOMImplementationLS getDOMImplementationLS() {
   return domImplLS;
 }
  
  /**
   * Parse an XML document. If DOM Level 3 LS is available, an
   * <code>LSParser</code> configured as specified is used; otherwise the
   * <code>DocumentBuilderFactory</code> is configured as specified and the
   * resulting <code>DocumentBuilder</code> is used to parse. In the latter
   * case a relative <code>systemId</code> is resolved against
   * <code>baseURI</code>.
   *
   * @param input The <code>InputStream</code> to be parsed.
   * @param systemId The system id of the <code>InputStream</code> to be
   * parsed.
   * @param publicId The public id of the <code>InputStream</code> to be
   * parsed.
   * @param baseURI The base URI used to make the system id absolute.
   * @param namespaceAware The namespace awarenes flag value for the
   * <code>DocumentBuilder</code>.
   * @param ignoringElementContentWhitespace The ignore element content
   * whitspace flag value for the <code>DocumentBuilder</code>,
   * ignoring if <code>null</code>.
   * @param expandEntityReferences The expand entity refrences flag value for
   * the <code>DocumentBuilder</code>, ignoring if <code>null</code>.
   * @param schemaType The schema language of the <code>schemaLocation</code>
   * <code>String</code>, ignoring if <code>null</code>.
   * @param schemaLocation The schema location as described above.
   * @param resourceResolver An <code>LSResourcesResolver</code> instance or an
   * <code>EntityResolver</code> instance, ignoring if <code>null</code>.
   * @return The root <code>Document</code> resulting from parsing.
   * @throws <code>ParserConfigurationException</code> if a parser cannot be
   * created for the configuration requested.
   * @throws <code>SAXException</code> if any parse errors occur.
   * @throws <code>IOException</code> if any I/O errors occur.
   */
  public static Document parse
    (InputStream input, 
     String systemId, String publicId, String baseURI,
     Boolean namespaceAware, 
     Boolean ignoringElementContentWhitespace,
     Boolean expandEntityReferences,
     String schemaType, String schemaLocation,
     Object resourceResolver) 
    throws ParserConfigurationException, SAXException, IOException {

    return parse
      (input, systemId, publicId, baseURI, 
       namespaceAware, 
       ignoringElementContentWhitespace,
       expandEntityReferences, 
       schemaType, schemaLocation,
       resourceResolver,
       null);
  }

  /**
   * <p>See {@link #parse(java.io.InputStream,java.lang.String,java.lang.String,java.lang.String,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.String,java.lang.String,java.lang.Object)}.</p>
   * <p><code>parse(...)</code> was extended  by one parameter to take an
   * <code>ErrorHandler</code>. If you pass a value of <code>null</code> for
   * parameter <code>errorHandler</code>, no error handler is registered
   * with the parser.</p>
   *@param errorHandler The instance of the <code>ErrorHandler</code> to
   * register with the parser.
   */
  public static Document parse
    (InputStream input, 
     String systemId, String publicId, String baseURI,
     Boolean namespaceAware, 
     Boolean ignoringElementContentWhitespace,
     Boolean expandEntityReferences,
     String schemaType, String schemaLocation,
     Object resourceResolver,
     Object errorHandler) 
    throws ParserConfigurationException, SAXException, IOException {
    
    if(domImplLS != null) {
      
      // Any well formedness checking seems to be always turned on,
      // so we do not look for a specific feature.
      // External entity processing is controlled through the
      // resource resolver passed below.
      
      LSInput lsInput = domImplLS.createLSInput();
      
      if(input != null) {
        lsInput.setByteStream(input);
      }

      if(baseURI != null) {
        lsInput.setBaseURI(baseURI);
      }

      if(systemId != null) {
        lsInput.setSystemId(systemId);
      }

      if(publicId != null) {
        lsInput.setPublicId(publicId);
      }
      
      // synchronous parser, no schema type
      LSParser lsParser = domImplLS.createLSParser
        (DOMImplementationLS.MODE_SYNCHRONOUS, null);

      DOMConfiguration domConfig = lsParser.getDomConfig();
      if(namespaceAware != null) {
        domConfig.setParameter("namespaces",namespaceAware);
      }

      if(resourceResolver == null) {
        for(int i = 0; i < EXTERNAL_LOADING_FEATURES.length; i++) {
          if(domConfig.canSetParameter
              (EXTERNAL_LOADING_FEATURES[i], Boolean.FALSE)) {
            domConfig.setParameter
                (EXTERNAL_LOADING_FEATURES[i], Boolean.FALSE);
          }
        }
      }

      // For DOM level 3 
      // "element-content-whitespace" explains what to do
      // with element content whitespace.
      // "element-content-whitespace" true => element content
      // whitespace is not ignored
      if(ignoringElementContentWhitespace != null) {
          domConfig.setParameter
            ("element-content-whitespace",
             new Boolean(!ignoringElementContentWhitespace.booleanValue()));
        }
      // For DOM level 3 
      // "entities" explains what to do with entity 
      // references.
      // "entities" true => entity reference nodes are kept
      if(expandEntityReferences != null) {
        domConfig.setParameter
            ("entities",
             new Boolean(!expandEntityReferences.booleanValue()));
      }
      
        if(resourceResolver != null) {
        resourceResolver = DOMUtilsLS.getLSResolverFactory().getLSResourceResolver
            (expandEntityReferences, resourceResolver, 
             (LSResourceResolver)domConfig.getParameter("resource-resolver"));
        
        domConfig.setParameter("resource-resolver", resourceResolver);
      }
      
      if(schemaType != null) {
        domConfig.setParameter("schema-type", schemaType);
      }

      if(schemaLocation != null) {
        domConfig.setParameter("schema-location", schemaLocation);
      }
      
      domConfig.setParameter("normalize-characters",Boolean.FALSE);
      domConfig.setParameter("datatype-normalization",Boolean.FALSE);
      if(errorHandler != null) {
        domConfig.setParameter("error-handler", errorHandler);
      }

      // throws LSException and more ...
      try {
        return lsParser.parse(lsInput);
      }
      catch(DOMUtilsRuntimeException e) {
        throw new SAXException(e);
      }
    }

    InputSource is = new InputSource(input);

    if(input != null) {
      is.setByteStream(input);
    }

    if(systemId != null) {
      
      try {
        URI systemIdURI = new URI(systemId);
        if(!systemIdURI.isAbsolute() && baseURI != null) {
          systemId = new URI(baseURI).joinUriReference(systemIdURI).toString();
        }
      } catch (URIException e) {
        throw new DOMUtilsIOException(e.getMessage(),e);
      }
      
      is.setSystemId(systemId);
    }
    
    if(publicId != null) {
      is.setPublicId(publicId);
    }
    
    DocumentBuilder db = newDocumentBuilder
    (namespaceAware,
        ignoringElementContentWhitespace,
        expandEntityReferences, schemaLocation,
        resourceResolver != null);
    
    resourceResolver = DOMUtilsLS.getEntityResolverFactory().getEntityResolver
    (expandEntityReferences, resourceResolver);

    if(resourceResolver != null) {
      db.setEntityResolver((EntityResolver)resourceResolver);
    }

    if(errorHandler != null) {
      db.setErrorHandler((ErrorHandler)errorHandler);
    }

    return(db.parse(is));
  }
  
  // ------------------------------------------------------------------------

  /**
   * Parse an XML document in an environment as boolean and
   * error handlers define them by default. The supplied
   * <code>XMLCryptoContext</code> instance must hold the required
   * <code>BaseURI</code>.
   * 
   * @param input The <code>InputStream</code> to be parsed.
   * @param systemId The system id of the <code>InputStream</code> to be
   * parsed.
   * @param publicId The public id of the <code>InputStream</code> to be
   * parsed.
   * @param context The <code>XMLCryptoContext</code> instance as addressed
   * above; a new context is used if <code>null</code>.
   * @return The root <code>Document</code> resulting from parsing.
   * @throws <code>ParserConfigurationException</code> if a parser cannot be
   * created for the configuration requested.
   * @throws <code>SAXException</code> if any parse errors occur.
   * @throws <code>IOException</code> if any I/O errors occur.  
   */
  public static Document parse(InputStream input,
                               String systemId,
                               String publicId,
                               XMLCryptoContext context) 
  throws ParserConfigurationException, SAXException, IOException {

    if (context == null) {
      context = new iaik.xml.crypto.dom.DOMCryptoContext();
    }
    
    return parse(
        input,
        systemId, publicId,
        context.getBaseURI(),
        Boolean.TRUE,
        (Boolean)context.getProperty(
            "iaik.xml.crypto.utils.DOMUtils.parse.ignoringElementContentWhitespace"),
        (Boolean)context.getProperty(
            "iaik.xml.crypto.utils.DOMUtils.parse.expandEntityReferences"),
        null, null, context);
  }
  
  // ------------------------------------------------------------------------
  
  /**
   * Parse an XML document.
   *
   * @param input The <code>InputStream</code> to be parsed.
   * @param systemId The system id of the <code>InputStream</code> to be
   * parsed.
   * @param publicId The public id of the <code>InputStream</code> to be
   * parsed.
   * @param baseURI The base URI used to make the system id absolute.
   * @param namespaceAware The namespace awarenes flag value for the
   * <code>DocumentBuilder</code>.
   * @param ignoringElementContentWhitespace The ignore element content
   * whitspace flag value for the <code>DocumentBuilder</code>,
   * ignoring if <code>null</code>.
   * @param expandEntityReferences The expand entity refrences flag value for
   * the <code>DocumentBuilder</code>,
   * ignoring if <code>null</code>.
   * @param schemaType The schema language of the <code>schemaLocation</code>
   * <code>String</code>, ignoring if <code>null</code>.
   * @param schemaLocation The schema location as described above.
   * @return The root <code>Document</code> resulting from parsing.
   * @throws <code>ParserConfigurationException</code> if a parser cannot be
   * created for the configuration requested.
   * @throws <code>SAXException</code> if any parse errors occur.
   * @throws <code>IOException</code> if any I/O errors occur.
   */
  public static Document parse
    (InputStream input, 
     String systemId, String publicId, String baseURI,
     Boolean namespaceAware, 
     Boolean ignoringElementContentWhitespace,
     Boolean expandEntityReferences,
     String schemaType, String schemaLocation) 
    throws ParserConfigurationException, SAXException, IOException {

    return parse
      (input, systemId, publicId, baseURI,
       namespaceAware, 
       ignoringElementContentWhitespace,
       expandEntityReferences,
       schemaType, schemaLocation,
       null);
  }
  
  // ------------------------------------------------------------------------
  
  /**
   * Parse an XML document.
   *
   * @param input The <code>InputStream</code> to be parsed.
   * @return The root <code>Document</code> resulting from parsing.
   * @throws <code>ParserConfigurationException</code> if a parser cannot be
   * created for the configuration requested.
   * @throws <code>SAXException</code> if any parse errors occur.
   * @throws <code>IOException</code> if any I/O errors occur.
   */
  public static Document parse(InputStream input) 
    throws ParserConfigurationException, SAXException, IOException {

    return parse(input, Boolean.TRUE, Boolean.FALSE, Boolean.TRUE,
        null, null);
  }
  
  // ------------------------------------------------------------------------

  private static String deriveSchemaTypeFromSchemaLocation
    (String schemaLocation) {
    
    if (schemaLocation == null) {
      return null;
    }
    else {
      String schemaType;
      if (schemaLocation != null && schemaLocation.endsWith(".dtd")) {
  	    schemaType = NS_DTD;    
      }
      else if (schemaLocation != null && schemaLocation.endsWith(".xsd")) {
    	schemaType = NS_XMLSCHEMA;    
      }
      else {
  	  	// the default
  		schemaType = NS_XMLSCHEMA;
      }
      return schemaType;
    }
  }
  
  // ------------------------------------------------------------------------

  public static Document parse(InputStream input,
                        Boolean namespaceAware,
                        Boolean ignoringElementContentWhitespace,
                        Boolean expandEntityReferences,
                        String schemaLocation)
      throws
      ParserConfigurationException, SAXException, IOException {

    return parse(input,
        namespaceAware, ignoringElementContentWhitespace,
        expandEntityReferences,
        deriveSchemaTypeFromSchemaLocation(schemaLocation),
        schemaLocation);
  }
  
  // ------------------------------------------------------------------------

  public static Document parse(InputStream input,
                        Boolean namespaceAware,
                        Boolean ignoringElementContentWhitespace,
                        Boolean expandEntityReferences,
                        String schemaType, String schemaLocation)
      throws
      ParserConfigurationException, SAXException, IOException {
    
    return parse(input, null, null, null, namespaceAware,
        ignoringElementContentWhitespace,
        expandEntityReferences, schemaType, schemaLocation,
        null);
    
  }

  // ------------------------------------------------------------------------

  public static Document parse(InputStream input,
                        String systemId, String publicId, 
                        String baseURI,
                        String schemaLocation)
      throws
      ParserConfigurationException, SAXException, IOException {
    
    return parse(input, systemId, publicId, baseURI, null,
                 null, null,
                 deriveSchemaTypeFromSchemaLocation(schemaLocation),
                 schemaLocation);
    
  }

  // ------------------------------------------------------------------------

  public static Document newDocument(
      Boolean namespaceAware, Boolean ignoringElementContentWhitespace,
      Boolean expandEntityReferences)
      throws ParserConfigurationException {
    
    return newDocumentBuilder
      (namespaceAware, ignoringElementContentWhitespace,
       expandEntityReferences, null).newDocument();
  }

  // ------------------------------------------------------------------------
  
  public static boolean isXML11(Node n) {
    Document doc = getOwnerDocument(n);
    try {
      Method getXmlVersion = doc.getClass().getMethod("getXmlVersion", null);
      return (getXmlVersion.invoke(doc, (Object[])null).equals("1.1"));
    }
    catch (NoSuchMethodException e) {
      return false;
    }
    catch (Throwable e) {
      e.printStackTrace();
      return false;
    }
  }
  
  public static void serialize(Document doc, OutputStream os)
    throws TransformerException {
    
    if(domImplLS != null) {

      LSOutput  lsOutput = domImplLS.createLSOutput();
      LSSerializer lsSerializer = domImplLS.createLSSerializer();
      
      lsOutput.setByteStream(os);
      lsSerializer.write(doc, lsOutput);
      
      return;
    }

    TransformerFactory tf = TransformerFactory.newInstance();
    Transformer trans = tf.newTransformer();
    trans.transform(new DOMSource(doc), new StreamResult(os));
  }
  
  // ------------------------------------------------------------------------

  /**
   * Returns a short description of the node: its type, qualified name
   * and value.
   * @param node
   * @return the description of the node.
   */
  public static String nodeToString(Node node) {
    String value = (node.getNodeValue() == null)
	         ? ""
	         : " = " + node.getNodeValue();
    String prefix = (node.getPrefix() == null)
	          ?    ""
	          : node.getPrefix() + ":";
    String lname =  (node.getLocalName() == null)
	         ? ""
	         : node.getLocalName();
    String qname = prefix + lname;
    return "[" + nodeTypes[node.getNodeType() - 1] + " " + qname + value + "]";

  }
  
  // ------------------------------------------------------------------------

  // ------------------------------------------------------------------------
}
