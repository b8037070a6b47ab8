package iaik.xml.crypto.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Node;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

// ------------------------------------------------------------------------

/**
 * Resolvers of external entities and DTDs for {@link DOMUtils}<code>.parse</code>.
 * The resolver object handed to <code>parse</code> may be an
 * <code>LSResourceResolver</code>, an <code>EntityResolver</code> (each used as given,
 * adapted to the parser in use) or an <code>XMLCryptoContext</code>. For a context,
 * external resources are fetched through the context's <code>URIDereferencer</code>
 * (a {@link URIDereferencerImpl} if none is set) only if entity references are to be
 * expanded (<code>expandEntityReferences</code> is <code>Boolean.TRUE</code>); otherwise
 * they are not fetched and read as empty.
 */
final class DOMUtilsLS {

  private static final LSResolverFactory LS_RESOLVER_FACTORY = new LSResolverFactory();

  private static final EntityResolverFactory ENTITY_RESOLVER_FACTORY = new EntityResolverFactory();

  private DOMUtilsLS() {
  }

  static LSResolverFactory getLSResolverFactory() {
    return LS_RESOLVER_FACTORY;
  }

  static EntityResolverFactory getEntityResolverFactory() {
    return ENTITY_RESOLVER_FACTORY;
  }

  // ------------------------------------------------------------------------

  /**
   * Gives the resource resolver for an <code>LSParser</code>.
   */
  static final class LSResolverFactory {

    /**
     * @param expandEntityReferences the parse flag, may be <code>null</code>
     * @param resolver the resolver object handed to <code>parse</code>, may be <code>null</code>
     * @param current the parser's current resolver, returned if <code>resolver</code> is null
     */
    LSResourceResolver getLSResourceResolver(Boolean expandEntityReferences,
        Object resolver, LSResourceResolver current) {
      if (resolver == null) {
        return current;
      }
      if (resolver instanceof LSResourceResolver) {
        return (LSResourceResolver) resolver;
      }
      return new Resolver(expandEntityReferences, resolver);
    }
  }

  /**
   * Gives the entity resolver for a <code>DocumentBuilder</code>.
   */
  static final class EntityResolverFactory {

    /**
     * @param expandEntityReferences the parse flag, may be <code>null</code>
     * @param resolver the resolver object handed to <code>parse</code>, may be <code>null</code>
     * @return the entity resolver, <code>null</code> if <code>resolver</code> is null
     */
    EntityResolver getEntityResolver(Boolean expandEntityReferences, Object resolver) {
      if (resolver == null) {
        return null;
      }
      if (resolver instanceof EntityResolver) {
        return (EntityResolver) resolver;
      }
      return new Resolver(expandEntityReferences, resolver);
    }
  }

  // ------------------------------------------------------------------------

  /**
   * Resolves by an <code>EntityResolver</code>, an <code>LSResourceResolver</code> or
   * an <code>XMLCryptoContext</code>, for either kind of parser.
   */
  private static final class Resolver implements LSResourceResolver, EntityResolver {

    private static final String XML_TYPE = "http://www.w3.org/TR/REC-xml";

    private final Object source_;

    private final boolean fetch_;

    Resolver(Boolean expandEntityReferences, Object source) {
      if (!(source instanceof EntityResolver || source instanceof LSResourceResolver
          || source instanceof XMLCryptoContext)) {
        throw new IllegalArgumentException("Resource resolver of type "
            + source.getClass().getName() + " not supported.");
      }
      source_ = source;
      fetch_ = Boolean.TRUE.equals(expandEntityReferences);
    }

    public InputSource resolveEntity(String publicId, String systemId)
        throws SAXException, IOException {
      return resolve(publicId, systemId, null);
    }

    public LSInput resolveResource(String type, String namespaceURI, String publicId,
        String systemId, String baseURI) {
      InputSource is;
      try {
        is = resolve(publicId, systemId, baseURI);
      } catch (SAXException e) {
        throw newRuntimeException(systemId, e);
      } catch (IOException e) {
        throw newRuntimeException(systemId, e);
      }
      if (is == null) {
        return null;
      }
      LSInput input = DOMUtils.getDOMImplementationLS().createLSInput();
      input.setByteStream(is.getByteStream());
      input.setCharacterStream(is.getCharacterStream());
      input.setEncoding(is.getEncoding());
      input.setPublicId(is.getPublicId());
      input.setSystemId(is.getSystemId());
      return input;
    }

    private InputSource resolve(String publicId, String systemId, String baseURI)
        throws SAXException, IOException {
      String uri = absolutize(systemId, baseURI);

      if (source_ instanceof EntityResolver) {
        return ((EntityResolver) source_).resolveEntity(publicId, uri);
      }

      if (source_ instanceof LSResourceResolver) {
        LSInput input = ((LSResourceResolver) source_).resolveResource(XML_TYPE, null,
            publicId, systemId, baseURI);
        if (input == null) {
          return null;
        }
        InputSource is = new InputSource();
        if (input.getCharacterStream() != null) {
          is.setCharacterStream(input.getCharacterStream());
        } else if (input.getByteStream() != null) {
          is.setByteStream(input.getByteStream());
        } else if (input.getStringData() != null) {
          is.setCharacterStream(new StringReader(input.getStringData()));
        }
        is.setEncoding(input.getEncoding());
        is.setPublicId(input.getPublicId());
        is.setSystemId(input.getSystemId() != null ? input.getSystemId() : uri);
        return is;
      }

      // XMLCryptoContext
      InputSource is = new InputSource();
      is.setPublicId(publicId);
      is.setSystemId(uri);
      if (!fetch_) {
        // entity references are not to be expanded: the resource is not fetched
        is.setByteStream(new ByteArrayInputStream(new byte[0]));
        return is;
      }
      if (uri == null) {
        throw new IOException("External resource without system identifier.");
      }
      XMLCryptoContext context = (XMLCryptoContext) source_;
      URIDereferencer dereferencer = context.getURIDereferencer() != null
          ? context.getURIDereferencer() : new URIDereferencerImpl();
      final String refURI = uri;
      Data data;
      try {
        data = dereferencer.dereference(new DOMURIReference() {
          public Node getHere() {
            return null;
          }

          public String getURI() {
            return refURI;
          }

          public String getType() {
            return null;
          }
        }, context);
      } catch (URIReferenceException e) {
        IOException ioe = new IOException("Failed to dereference '" + uri + "': " + e.getMessage());
        ioe.initCause(e);
        throw ioe;
      }
      if (!(data instanceof OctetStreamData)) {
        throw new IOException("Dereferencing '" + uri + "' gave no octet stream.");
      }
      OctetStreamData osd = (OctetStreamData) data;
      InputStream in = osd.getOctetStream();
      is.setByteStream(in);
      if (osd.getURI() != null) {
        is.setSystemId(osd.getURI());
      }
      return is;
    }

    /**
     * Makes a relative system identifier absolute against an absolute base URI;
     * anything else is returned unchanged.
     */
    private static String absolutize(String systemId, String baseURI) {
      if (systemId == null || baseURI == null) {
        return systemId;
      }
      try {
        URI sys = new URI(systemId);
        URI base = new URI(baseURI);
        if (sys.isAbsolute() || !base.isAbsolute()) {
          return systemId;
        }
        return URI.absolutizeURI(base, sys).toString();
      } catch (URIException e) {
        return systemId;
      }
    }

    private static DOMUtilsRuntimeException newRuntimeException(String systemId, Exception e) {
      DOMUtilsRuntimeException re = new DOMUtilsRuntimeException(
          "Failed to resolve external resource '" + systemId + "': " + e.getMessage());
      re.initCause(e);
      return re;
    }
  }

}

// ------------------------------------------------------------------------
