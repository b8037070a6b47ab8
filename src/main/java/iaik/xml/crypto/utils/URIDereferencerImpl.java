package iaik.xml.crypto.utils;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.filter.impl.dsig.SequenceTraverser;
import iaik.xml.filter.impl.dsig.Traverser;
import iaik.xml.filter.impl.dsig.XPathEvaluator;
import iaik.xml.filter.impl.dsig.XPathException;

import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class URIDereferencerImpl implements URIDereferencer {

  private static final String XPOINTER_OPENER_ = "xpointer(";

  private static final String XMLNS_OPENER_ = "xmlns(";

  /* (non-Javadoc)
   * @see javax.xml.crypto.URIDereferencer#dereference(javax.xml.crypto.URIReference, javax.xml.crypto.XMLCryptoContext)
   */
  public Data dereference(URIReference uriReference, XMLCryptoContext context)
      throws URIReferenceException {

    if (uriReference == null)
      throw new NullPointerException("Argument 'uriReference' can not be null.");

    if (context == null)
      throw new NullPointerException("Argument 'context' can not be null.");

    if (uriReference instanceof DOMURIReference == false || context instanceof DOMCryptoContext == false)
      throw new IllegalArgumentException("This " + URIDereferencer.class.getName()
          + " implementation supports the DOM XML mechanism only.");

    String uriString = uriReference.getURI();
    if (uriString == null)
      throw new URIReferenceException("Cannot resolve a URI of value 'null'.");

    // Parse FIXME: Check UTF-8.
    URI uri;
    try {
      uri = new URI(uriString);
    } catch (URIException exc) {
      throw new URIReferenceException("URI '" + uriReference.getURI()
          + "' is not RFC 2396 compliant.", exc);
    }

    // head for absolutes and non-same document references
    if (uri.isEmpty() == false && uri.isReference() == false) {
      // absolute or relative to the base URI of the context
      // FIXME: Treat URIs relative to the document location correctly.

      // Handle base URI
      if (uri.isAbsolute() == false) {
        // Relative URI, make absolute
        if (context.getBaseURI() == null)
          throw new URIReferenceException("Failed to absolutize URI '" + uri.toString()
              + "', base URI given in context is null.");

        URI baseURI;
        try {
          baseURI = new URI(context.getBaseURI());
        } catch (URIException exc) {
          throw new URIReferenceException("Failed to absolutize URI '" + uri.toString()
              + "', base URI '" + context.getBaseURI()
              + "' given in context is not RFC 2396 compliant.", exc);
        }

        // If still not absolute, throw exception
        if (baseURI.isAbsolute() == false)
          throw new URIReferenceException("Failed to absolutize URI '" + uri.toString()
              + "', base URI '" + context.getBaseURI()
              + "' given in context is not absolute according to RFC 2396.");

        try {
          uri = URI.absolutizeURI(baseURI, uri);
        } catch (URIException exc) {
          throw new URIReferenceException("Failed to absolutize URI '" + uri.toString()
              + "' with base URI '" + context.getBaseURI() + "' given in context.", exc);
        }

      }
      // code shared for absolutized and absolute URIs
      URL url = null;
      try {
        // fine, URI is RFC2396, but is it also RFC2732 (the java.net.URL class)
        url = new URL(uri.toString());
        URLConnection connection = url.openConnection();

        return new OctetStreamData(connection.getInputStream(), uri.toString(), connection
            .getContentType());
      } catch (MalformedURLException exc) {
        // generate a more detailed error message for this special case
        throw new URIReferenceException("URI '" + uri.toString()
            + "' cannot be resolved. URL: " + url, exc);
      } catch (IOException exc) {
        try {
          // try to load the data again, kind of a hack for Win32 filenames containing %nn.

          if (XSecProvider.getSysProperty("java.version").startsWith("1.2.2")) {
            // For 1.2.2 we unescape the URI.
            url = new URL(uri.toUnescapedString());
            URLConnection connection = url.openConnection();

            return new OctetStreamData(connection.getInputStream(), uri.toString(), connection
                .getContentType());
          } else {
            // for other VMs we try again with the external form of the URL
            url = new URL(url.toExternalForm());
            URLConnection connection = url.openConnection();

            return new OctetStreamData(connection.getInputStream(), uri.toString(), connection
                .getContentType());
          }
        } catch (MalformedURLException exc2) {
          // generate a more detailed error message for this special case
          throw new URIReferenceException("URI '" + uri.toString()
              + "' cannot be resolved. URL: " + url, exc2);
        } catch (IOException exc2) {
          throw new URIReferenceException("URI '" + uri.toString()
              + "' cannot be resolved. URL: " + url, exc2);
        }
      }
    } // if (uri.isEmpty () == false && uri.isReference () == false)

    Document doc;
    // Get the document from the here node of the reference if available,
    // otherwise from the context.

    Node here = ((DOMURIReference) uriReference).getHere();
    if (here != null)
      doc = DOMUtils.getOwnerDocument(here);
    else
      doc = DOMUtils.getDocFromDOMCryptoContext((DOMCryptoContext) context);

    if (doc == null) {
      throw new URIReferenceException("URI '"
          + uriReference.getURI()
          + "'"
          + " is reference only, but neither the uriReference nor the context "
          + "contain a node to get the corresponding document from.");
    }

    // Treat simple same document references:
    if (uri.isEmpty()) {
      Traverser traverser = new Traverser(doc, false, true);

      return new DOMNodeSetData(traverser);
    }

    // Get ready for full XPointer and shorthand XPointer handling.
    // A shorthand XPointer references an element by its Id.
    // If it's a full XPointer expression, parse the expressions and namespace declarations.
    String reference = uri.getReferenceUnescaped();

    // simple "#idOfSomeElement"
    if (isFullXPointer(reference) == false) {
      // Two step lookup for compatibility with applications using setIdAttributeNS ().
      // Try here in the context first and then within the document

      DOMCryptoContext domContext = (DOMCryptoContext) context;

      // Lookup Id in the context
      Element element = domContext.getElementById(reference);
      if (element == null) {
        // lookup Id in the doc
        element = doc.getElementById(reference);

        if (element == null) {
          // It is not a shorthand XPointer that would have been used in the
          // digital signature operation.
          throw new URIReferenceException(
              "Sub-resource error resolving shorthand xpointer, id '" + reference
                  + "' is not registered.");
        }
      }

      Traverser traverser = new Traverser(element, false, true);

      return new DOMNodeSetData(traverser);
    }
    // URI is full XPointer, parse for expressions and namespace declarations.
    Hashtable xmlNSdeclarations = parseXmlNSDeclarations(reference);

    Vector xpointers = parseXPointers(reference);

    Enumeration xpointersEnum = xpointers.elements();

    // evaluate the XPointers in turn until one yields nodes
    Iterator result = Nodes.EMPTY_ITERATOR;
    while (result.hasNext() == false && xpointersEnum.hasMoreElements()) {
      String singleXPath = (String) xpointersEnum.nextElement();

      // FIXME Check the right implementation of: URI="#xpointer(/)"
      // Check for root ref.
      if ("/".equals(singleXPath)) {
        return new DOMNodeSetData(new Traverser(doc, true, true));

      }
      // Not a root reference, parse.
      try {
        XPathEvaluator xpathEvaluator = XPathEvaluator.newXPathEvaluator(singleXPath, here,
            xmlNSdeclarations, (DOMCryptoContext) context);

        result = xpathEvaluator.evaluate(doc);
      } catch (XPathException exc) {
        throw new URIReferenceException("Cannot evaluate URI reference XPointer '"
            + singleXPath + "'." + exc.getMessage(), exc);
      }
    }

    Iterator sequence = new SequenceTraverser(result, true, true);

    return new DOMNodeSetData(sequence);

  }

  private static int findClosingBrace(String candidate, int startPos) throws URIReferenceException {
    int currentPosition = 0;
    int closingBracesToFind = 1;
    // read all until (followed by )
    char[] candidateChars = candidate.substring(startPos).toCharArray();

    while (currentPosition < candidateChars.length && closingBracesToFind > 0) {

      switch (candidateChars[currentPosition]) {
        // look for opening and closing braces to find a balanced xpointer( ... ) xmlns( ... )
        // enclosing expression
        case '(':
          // only braces preceded by an even number of '^' count as true braces
          int circumflexCount = 0;
          while (candidate.charAt(startPos + currentPosition - circumflexCount - 1) == '^')
            circumflexCount++;

          if (circumflexCount % 2 == 0)
            // opening brace has not been escaped, count
            closingBracesToFind++;

          break;
        case ')':
          // only braces preceded by an even number of '^' count as true braces

          circumflexCount = 0;
          while (candidate.charAt(startPos + currentPosition - circumflexCount - 1) == '^')
            circumflexCount++;

          if (circumflexCount % 2 == 0)
            // closing brace has not been escaped, count
            closingBracesToFind--;
          break;
      }
      currentPosition++;
    }

    if (closingBracesToFind == 0) {
      // currentPosition positioned after closing brace, subtract 1
      return currentPosition + startPos - 1;
    } else
      throw new URIReferenceException("Cannot find closing brace in URI reference XPointer '"
          + candidate + "'.");
  }

  private static Vector parseXPointers(String xpointerString) throws URIReferenceException {
    Vector xpointers = new Vector();

    // Needs to be unescaped (but not trimmed?)
    int currentPosition = 0;
    while ((currentPosition = xpointerString.indexOf(XPOINTER_OPENER_, currentPosition)) >= 0) {

      // found xpointer ( start
      int startPosition = currentPosition + XPOINTER_OPENER_.length();

      currentPosition = findClosingBrace(xpointerString, startPosition) + 1;

      String singleXpointer = xpointerString.substring(startPosition, currentPosition - 1);
      // FIXME check that xpointer strings are proper, e.g. "xpointe(xpointer(*))" may occur

      xpointers.add(singleXpointer);
    }

    // parsed all
    return xpointers;
  }

  // all xmlns =() declarations are "preflight", not optional.
  private static Hashtable parseXmlNSDeclarations(String xpointerString)
      throws URIReferenceException {
    Hashtable prefixToURITable = new Hashtable(4);

    // Needs to be unescaped (but not trimmed?)
    int currentPosition = 0;
    while ((currentPosition = xpointerString.indexOf(XMLNS_OPENER_, currentPosition)) >= 0) {

      // found xmlns ( start
      int startPosition = currentPosition + XMLNS_OPENER_.length();

      currentPosition = findClosingBrace(xpointerString, startPosition) + 1;

      String definition = xpointerString.substring(startPosition, currentPosition - 1);
      int equalsPosition = definition.indexOf('=');
      if (-1 == equalsPosition)
        throw new URIReferenceException("Cannot find equals sign '='"
            + " in xmlns XPointer part '" + definition + "'.");
      String nsPrefix = definition.substring(0, equalsPosition);
      String nsURI = definition.substring(equalsPosition + 1, definition.length());
      // FIXME Use default namespace "xmlns=something"
      prefixToURITable.put(nsPrefix, nsURI);
    }

    return prefixToURITable;
  }

  private String makePrefixString(Hashtable namespaces) {
    // FIXME evaluate this
    Iterator namespaceKeysIt = namespaces.keySet().iterator();
    StringWriter nsPrefixes = new StringWriter();
    while (namespaceKeysIt.hasNext()) {
      String namespaceKey = (String) namespaceKeysIt.next();
      if (namespaceKey.equals("xmlns"))
        continue;
      nsPrefixes.write(namespaceKey.substring(DOMUtils.NamespaceSpecNSPrefixLength));
      nsPrefixes.write(" " + (String) namespaces.get(namespaceKey) + " ");
    }
    // prefix-string format
    return nsPrefixes.toString();
  }

  public static boolean isSameDocumentFullXPointer(String uriString) throws URIReferenceException {
    URI uri;
    try {
      uri = new URI(uriString);
    } catch (URIException exc) {
      throw new URIReferenceException("URI '" + uriString + "' is not RFC 2396 compliant.", exc);
    }

    return isFullXPointer(uri.getReferenceUnescaped());
  }

  private static boolean isFullXPointer(String uriFragment) {
    return uriFragment.startsWith(XPOINTER_OPENER_) || uriFragment.startsWith(XMLNS_OPENER_);
  }

}
