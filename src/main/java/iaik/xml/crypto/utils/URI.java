package iaik.xml.crypto.utils;

import java.io.File;
import java.net.URLEncoder;
import java.util.StringTokenizer;

/**
 * Represents a URI split into its scheme, authority, path, query and reference (fragment) components.
 * The components are stored in escaped form; the <code>...Unescaped</code> getters return them unescaped.
 * While parsing, spaces and characters outside the printable ASCII range are percent-encoded.
 * IPv6 literals in the authority (e.g. <code>[::1]</code>) are validated and kept as they are.
 * The set of characters allowed in the reference can be extended via
 * {@link #setAdditionalFragmentChars(String)}.
 */
public class URI {

    /**
     * Unreserved characters (alphanumerics and marks).
     */
    protected static final String UNRESERVED_ = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_.!~*'()";

    /**
     * Reserved characters.
     */
    protected static final String RESERVED_ = ";/?:@&=+$,";

    /**
     * Characters allowed in the scheme.
     */
    protected static final String SCHEME_CHARS_ = UNRESERVED_ + "+-.";

    /**
     * Characters allowed in the authority.
     */
    protected static final String AUTHORITY_CHARS_ = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_.!~*'();:@&=+$,";

    /**
     * Characters allowed in the path.
     */
    protected static final String PATH_CHARS_ = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_.!~*'();/:@&=+$,";

    /**
     * Characters allowed in the query.
     */
    protected static final String QUERY_CHARS_ = UNRESERVED_ + RESERVED_;

    /**
     * Characters allowed in the reference.
     */
    protected static final String REFERENCE_CHARS_ = UNRESERVED_ + RESERVED_;

    /**
     * Additional characters allowed in the reference, see {@link #setAdditionalFragmentChars(String)}.
     */
    protected static String ADDITIONAL_REFERENCE_CHARS_ = "";

    /**
     * Sets the additional fragment chars to be used.
     * These chars will be added to {@link #REFERENCE_CHARS_}.
     *
     * @param additionalChars the additional chars, set to null for no additional chars.
     */
    public static void setAdditionalFragmentChars(String additionalChars) {
        // This is static and shared by all instances. It affects only URIs parsed or built after
        // the call.
        ADDITIONAL_REFERENCE_CHARS_ = (additionalChars == null)? "": additionalChars;
    }

    /**
     * The components of this URI, stored in escaped form; <code>null</code> if the component is absent.
     */
    protected String scheme_ = null;
    protected String authority_ = null;
    protected String path_ = null;
    protected String query_ = null;
    protected String reference_ = null;

    /**
     * Absolutize an URI using the specified <code>base</code>.
     *
     * @param base An absolutized URI, can not be null.
     * @param candidate A relative URI, can not be null.
     *
     * @return The absolute URI
     *
     * @throws URIException If the absolutization failed.
     */
    public static URI absolutizeURI(URI base, URI candidate) throws URIException {
        if (base == null) {
            throw new NullPointerException("Argument 'base' can not be null");
        }

        if (candidate == null) {
            throw new NullPointerException("Argument 'candidate' can not be null");
        }

        // copy of the candidate
        URI result = new URI(candidate.toString());

        // RFC2396 - 5.2
        // Section 2
        if ((candidate.scheme_ == null) && (candidate.authority_ == null) && (candidate.path_ == null) && (candidate.query_ == null)) {
            // This is reached only when everything but the reference is null. A parsed URI always
            // has a non-null path, so this needs a candidate built from components.
            return new URI(null, null, null, null, result.reference_);
        }

        // Section 3
        if (candidate.scheme_ != null) {
            // A candidate with its own scheme is returned exactly as parsed.
            return result;
        }
        result.scheme_ = base.scheme_;

        // Section 4
        boolean proceedWithBullet7 = false;
        if (candidate.authority_ != null) {
            // A candidate with its own authority keeps its path as it is.
            proceedWithBullet7 = true;
        } else {
            result.authority_ = base.authority_;
        }

        // Section 5
        if (!proceedWithBullet7) {
            // A path starting with '/' is kept, while an empty path, as in '?q', resolves to the
            // base's directory. The base query is never carried over, and a null base path makes
            // absolutizePath throw. A base with an authority and an empty path counts as '/'.
            if (candidate.path_ != null) {
                if (!candidate.path_.startsWith("/")) {
                    result.path_ = absolutizePath(((base.authority_ != null) && "".equals(base.path_)) ? "/" : base.path_, candidate.path_, '/');
                }
            }
        }

        return result;
    }

    /**
     * Absolutize a path using the specified <code>basePath</code>.
     *
     * @param basePath An absolutized path, can not be <code>null</code>.
     * @param candidatePath A relative path, can not be <code>null</code>.
     * @param separatorChar The separator char to be used.
     *
     * @return The absolute path
     *
     * @throws URIException If the absolutization failed.
     */
    public static String absolutizePath(String basePath, String candidatePath, char separatorChar) throws URIException {
        if (basePath == null) {
            throw new NullPointerException("Argument 'basePath' can not be null");
        }

        if (candidatePath == null) {
            throw new NullPointerException("Argument 'candidatePath' can not be null");
        }

        // File.isAbsolute follows the local platform's rules, so what counts as absolute differs:
        // a drive letter on Windows, a leading '/' on Unix.
        if (new File(candidatePath).isAbsolute()) {
            return candidatePath;
        }

        // RFC2396 - 5.2
        StringBuffer result = new StringBuffer();
        int startOfLastSegment;
        // This keeps the base up to and including its last separator. Example: base '/a/b/c' and
        // candidate 'd' give '/a/b/d'. A base without a separator contributes nothing.
        startOfLastSegment = basePath.lastIndexOf(separatorChar) + 1;
        if (startOfLastSegment != -1) {
            result.append(basePath.substring(0, startOfLastSegment));
        }
        result.append(candidatePath);
        String resultString = result.toString();

        // canonicalize the path: remove all "./" segments
        String dotSep = "." + new Character(separatorChar).toString();
        int startIndex;
        int fromIndex = 0;
        while ((startIndex = resultString.indexOf(dotSep, fromIndex)) != -1) {
            // The './' inside a '../' is left for the '../' pass below.
            if ((startIndex != 0) && (resultString.charAt(startIndex - 1) == '.')) {
                // part of a "../", handled below
                fromIndex = startIndex + dotSep.length();
                continue;
            }

            // A './' that ends a longer segment, such as 'a./', can not be removed and fails the
            // whole call.
            if ( (startIndex != 0) && (resultString.charAt(startIndex - 1) != separatorChar) ) {
                throw new URIException("Further canonicalization of path '" + resultString + "' failed.");
            }

            // result and resultString are kept in step, and the scan resumes at the same index
            // because the text has shifted left.
            result.delete(startIndex, startIndex + dotSep.length());
            fromIndex = startIndex;
            resultString = result.toString();
        }

        // remove all combinations of "segment/../"
        String dotDotSep = "." + dotSep;
        fromIndex = 0;
        while ((startIndex = resultString.indexOf(dotDotSep, fromIndex)) != -1) {
            int endIndex = startIndex + dotDotSep.length();

            // "../" without a preceding segment can not be resolved
            if ((startIndex < 2) || ((startIndex >= 2) && (resultString.charAt(startIndex - 1) != separatorChar))) {
                // A '../' at index 0 or 1, or one not preceded by the separator, has no segment to
                // remove, so '/../x' fails.
                throw new URIException("Further canonicalization of path '" + resultString + "' failed.");
            }

            // This finds the start of the segment before '../'. Example: '/a/../b' gives 1, and
            // deleting up to the end of '../' leaves '/b'; 'x/../y' gives 0 and leaves 'y'.
            // fromIndex stays 0, so each pass rescans from the start.
            startIndex = resultString.substring(0, startIndex - 1).lastIndexOf(separatorChar) + 1;
            if (startIndex == -1) {
                startIndex = 0;
            }
            result.delete(startIndex, endIndex);
            resultString = result.toString();
        }
        String sepDotDot = new Character(separatorChar).toString() + "..";
        // case that '/..' is at the end of the path
        if (resultString.endsWith(sepDotDot)) {
            int endIndex = resultString.length();
            startIndex = endIndex - sepDotDot.length();
            if (startIndex == 0) {
                // no preceding segment to remove
                throw new URIException("Further canonicalization of path '" + resultString + "' failed.");
            }
            // Unlike in the '../' pass, the separator before the removed segment goes too.
            // '/a/b/..' becomes '/a', and 'a/..' becomes ''.
            startIndex = resultString.substring(0, startIndex).lastIndexOf(separatorChar);
            if (startIndex == -1) {
                startIndex = 0;
            }
            result.delete(startIndex, endIndex);
            resultString = result.toString();
        }

        return resultString;
    }

    /**
     * Generate a URI from its components; this method also escapes the components.
     *
     * @param scheme
     *            scheme of the URI, maybe null
     * @param authority
     *            authority of the URI, maybe null
     * @param path
     *            path of the URI, maybe null
     * @param query
     *            query of the URI, maybe null
     * @param reference
     *            reference of the URI, maybe null
     */
    public URI(String scheme, String authority, String path, String query, String reference) {
        // Components are taken unescaped. '%' is in none of the allowed sets, so an already
        // escaped '%20' becomes '%2520'.
        if (scheme != null) {
            this.scheme_ = escape(scheme, SCHEME_CHARS_);
        }

        if (authority != null) {
            this.authority_ = escape(authority, AUTHORITY_CHARS_);
        }

        if (path != null) {
            this.path_ = escape(path, PATH_CHARS_);
        }

        if (query != null) {
            this.query_ = escape(query, QUERY_CHARS_);
        }

        if (reference != null) {
            // The extra reference characters are read at construction time, so a later
            // setAdditionalFragmentChars call does not change existing instances.
            this.reference_ = escape(reference, REFERENCE_CHARS_ + ADDITIONAL_REFERENCE_CHARS_);
        }
    }

    /**
     * Parse a string to an URI.
     *
     * @param uri
     *            String to be parsed.
     */
    public URI(String uri) throws URIException {
        if (uri == null) {
            throw new NullPointerException("Argument 'uri' can not be null");
        }

        // de-iri
        StringBuffer deLeiri = new StringBuffer((int) (uri.length() * 1.2));
        for (int i = 0; i < uri.length(); i++) {
            char c = uri.charAt(i);
            // A space is handled before the general case because URLEncoder would encode it as
            // '+'. The one-argument URLEncoder.encode uses the platform default encoding, so the
            // octets produced for non-ASCII characters depend on it.
            if (c == ' ') { // that's an allowed char that should be escaped
                deLeiri.append("%20");
            } else if (((int) c < 32) || ((int) c > 126)) {
                // control and non-ASCII characters are percent-encoded
                deLeiri.append(URLEncoder.encode("" + c));
            } else {
                deLeiri.append(c);
            }
        }
        uri = deLeiri.toString();

        int currentIndex = 0;

        // Try to find the scheme.
        // Scheme always end with ":"
        scheme_ = parseComponent(uri, currentIndex, SCHEME_CHARS_);
        currentIndex += scheme_.length();
        if (scheme_.length() == 0) {
            // a ":" without a scheme in front of it
            if ((currentIndex < uri.length()) && (uri.charAt(currentIndex) == ':')) {
                // Input such as ':x' is rejected, even though ':' is a valid path character.
                throw new URIException("URI '" + uri + "' can not be parsed successfully.");
            }
            scheme_ = null;
        } else if ((currentIndex == uri.length()) || (uri.charAt(currentIndex)) != ':') {
            // not followed by ":", so it is no scheme; start over with the path
            scheme_ = null;
            currentIndex = 0;
        } else {
            currentIndex++;
        }

        // There is an authority.
        // the double slashes showing there can be an authority.
        if (((currentIndex <= uri.length() - 2) && uri.substring(currentIndex, currentIndex + 2).equals("//"))) {
            // The authority runs up to the first character outside AUTHORITY_CHARS_, normally '/',
            // '?' or '#'.
            currentIndex += 2;
            authority_ = parseComponent(uri, currentIndex, AUTHORITY_CHARS_);
            currentIndex += authority_.length();
        }

        // There is a path
        path_ = parseComponent(uri, currentIndex, PATH_CHARS_);
        // For every parsed URI the path is set, possibly to ''. isEmpty and isReference depend on
        // that.
        currentIndex += path_.length();

        // There is a query.
        if ((currentIndex <= uri.length() - 1) && uri.substring(currentIndex, currentIndex + 1).equals("?")) {
            currentIndex++;
            query_ = parseComponent(uri, currentIndex, QUERY_CHARS_);

            currentIndex += query_.length();
        }

        // There is a reference.
        if ((currentIndex <= uri.length() - 1) && uri.substring(currentIndex, currentIndex + 1).equals("#")) {
            currentIndex++;
            reference_ = parseComponent(uri, currentIndex, REFERENCE_CHARS_ + ADDITIONAL_REFERENCE_CHARS_);
            currentIndex += reference_.length();
        }

        // The end should be reached. If not fail.
        if (currentIndex < uri.length()) {
            // This is reached for characters no component allows, such as '<' or a second '#'.
            throw new URIException("URI '" + uri + "' can not be parsed successfully.");
        }
    }

    /**
     * Get this URI without the reference component.
     *
     * @return This URI without reference.
     */
    public String getURIWithoutReference() {
        StringBuffer result = new StringBuffer();
        if (scheme_ != null) {
            result.append(scheme_ + ":");
        }

        if (authority_ != null) {
            result.append("//" + authority_);
        }

        if (path_ != null) {
            result.append(path_);
        }

        if (query_ != null) {
            result.append("?" + query_);
        }

        return result.toString();
    }

    /**
     * Generates an URI string from the (escaped) components of this URI.
     *
     * @return An URI string representing this URI. The {@linkplain #isEmpty() empty} URI maps to the empty string.
     */
    public String toString() {
        StringBuffer result = new StringBuffer();
        if (scheme_ != null) {
            result.append(scheme_ + ":");
        }

        if (authority_ != null) {
            result.append("//" + authority_);
        }

        if (path_ != null) {
            result.append(path_);
        }

        if (query_ != null) {
            result.append("?" + query_);
        }

        if (reference_ != null) {
            result.append("#" + reference_);
        }

        return result.toString();
    }

    /**
     * Generates an URI string from the components of this URI. This method unescapes the URI using the
     * {@linkplain URI#unescape(String)} method.
     *
     * @return An URI string representing this URI. The {@linkplain #isEmpty() empty} URI maps to the empty string.
     */
    public String toUnescapedString() {
        // The whole string is unescaped at once, so an escaped delimiter such as '%23' becomes a
        // literal '#'.
        return unescape(toString());
    }

    /**
     * Does this URI represent an empty URI?
     *
     * @return true if this URI represents an empty URI, otherwise false.
     */
    public boolean isEmpty() {
        // An empty path string, not null, marks the parsed empty URI '', because parsing always
        // sets the path.
        return ((scheme_ == null) && (authority_ == null) && ("".equals(path_)) && (query_ == null) && (reference_ == null));
    }

    /**
     * Does this URI represent an URI without scheme, authority, path and query, but with reference?
     * Every URI this returns true for also returns true for {@linkplain #isSameDocument()}.
     *
     * @return true if this URI represents an URI without scheme, authority, path and query, but with reference,
     *         otherwise false. This is reflected by strings like <code>#reference</code>
     */
    public boolean isReference() {
        return ((scheme_ == null) && (authority_ == null) && ("".equals(path_)) && (query_ == null) && (reference_ != null));
    }

    /**
     * Does this URI represent an empty URI or does this URI represent a same document reference?
     *
     * @return true if this URI represents an empty URI or represents a same document reference, otherwise false.
     */
    public boolean isSameDocument() {
        return isReference() || isEmpty();
    }

    /**
     * @return The URI scheme.
     */
    public String getScheme() {
        return scheme_;
    }

    /**
     * @return The URI scheme, unescaped by {@linkplain #unescape(String)}.
     */
    public String getSchemeUnescaped() {
        return (scheme_ == null) ? null : unescape(scheme_);
    }
    /**
     * @return The URI authority.
     */
    public String getAuthority() {
        return authority_;
    }

    /**
     * @return The URI authority, unescaped by {@linkplain #unescape(String)}
     */
    public String getAuthorityUnescaped() {
        return (authority_ == null) ? null : unescape(authority_);
    }

    /**
     * @return The URI path.
     */
    public String getPath() {
        return path_;
    }

    /**
     * @return The URI path, unescaped by {@linkplain #unescape(String)}.
     */
    public String getPathUnescaped() {
        return (path_ == null) ? null : unescape(path_);
    }

    /**
     * @return The URI query.
     */
    public String getQuery() {
        return query_;
    }

    /**
     * @return The URI query, unescaped by {@linkplain #unescape(String)}.
     */
    public String getQueryUnescaped() {
        return (query_ == null) ? null : unescape(query_);
    }

    /**
     * @return The URI reference.
     */
    public String getReference() {
        return reference_;
    }

    /**
     * @return The URI reference, unescaped by {@linkplain #unescape(String)}.
     */
    public String getReferenceUnescaped() {
        return (reference_ == null) ? null : unescape(reference_);
    }

    /**
     * Is this URI absolute?
     *
     * @return true if this URI has a scheme, otherwise false
     */
    public boolean isAbsolute() {
        return scheme_ != null;
    }

    /**
     * Escapes all characters from the <code>original</code> string that are not in the <code>allowedChars</code>
     * string. The string is encoded as UTF-8 and every octet that is not an allowed ASCII character is
     * percent-encoded.
     *
     * @param original
     *            The string that should be escaped. Can not be <code>null</code>.
     * @param allowedChars
     *            The characters that are kept unescaped. Can not be <code>null</code>.
     *
     * @return The escaped string (using <code>UTF-8</code>)
     *
     * @throws RuntimeException
     *             If <code>UTF-8</code> is not supported.
     */
    protected String escape(String original, String allowedChars) {
        if (original == null) {
            throw new NullPointerException("Argument 'original' can not be null");
        }

        if (allowedChars == null) {
            throw new NullPointerException("Argument 'allowedChars' can not be null");
        }

        StringBuffer result = new StringBuffer();

        // convert string to octets from UTF-8.
        byte[] utf8Bytes;
        try {
            utf8Bytes = original.getBytes("UTF8");
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }

        // do the escaping.
        int utf8Length = utf8Bytes.length;
        for (int i = 0; i < utf8Length; i++) {
            // The mask undoes the sign extension of Java's signed byte, so values are 0..255.
            int currentUnsignedByte = utf8Bytes[i] & 0x00FF;

            // ASCII and in allowedChars -> keep
            if ((currentUnsignedByte < 0x80) && (allowedChars.indexOf((char) currentUnsignedByte) != -1)) {
                // Only single-byte ASCII can be kept. Every octet of a multi-byte UTF-8 sequence
                // is escaped, so 'é' becomes '%c3%a9'.
                result.append((char) currentUnsignedByte);
            } else {
                // not in allowedChars-> escape with two hex digits
                result.append('%');
                // Integer.toHexString gives lower-case digits without padding, so values below
                // 0x10 need a leading zero; a newline gives '%0a'.
                if (currentUnsignedByte < 0x10) {
                    result.append('0');
                }
                result.append(Integer.toHexString(currentUnsignedByte));
            }
        }

        return result.toString();
    }

    /**
     * Unescapes a String (or part of the String) and translates the UTF-8 octets to unicodes again. The escaped
     * repesentation will be mapped to a java string with unicode characters.
     *
     * @param escaped
     *            The escaped string to be unescaped. Can not be <code>null</code>.
     *
     * @return The unescaped string.
     */
    protected String unescape(String escaped) {
        if (escaped == null) {
            throw new NullPointerException("Argument 'escpaed' can not be null");
        }

        StringBuffer unescaped = new StringBuffer(escaped.length());

        // do the unescaping.
        for (int i = 0; i < escaped.length(); i++) {
            // take char by char
            char currentChar = escaped.charAt(i);

            // not '%' -> nothing to escape
            if (currentChar != '%') {
                unescaped.append(currentChar);
            } else {
                // 1. byte
                int[] utf8Bytes = new int[4];
                // Each escape is read as the two hex digits after the '%'. A '%' with fewer than
                // two characters after it, or with non-hex digits, ends in an unchecked exception
                // from substring or parseInt. The 4-byte test must come before the 3-byte test and
                // that before the 2-byte test, because a 11110xxx lead byte also matches the 3-byte
                // mask 0xE0 and a 1110xxxx lead byte also matches the 2-byte mask 0xC0.
                utf8Bytes[0] = Integer.parseInt(escaped.substring(i + 1, i + 3), 16);

                // check if it is a 4 byte utf char (outside the Basic Multilingual Plane)
                if ((utf8Bytes[0] & 0xF8) == 0xF0) {
                    utf8Bytes[1] = Integer.parseInt(escaped.substring(i + 4, i + 6), 16);
                    utf8Bytes[2] = Integer.parseInt(escaped.substring(i + 7, i + 9), 16);
                    utf8Bytes[3] = Integer.parseInt(escaped.substring(i + 10, i + 12), 16);
                    // recreate the code point, appended as a surrogate pair
                    unescaped.appendCodePoint(((utf8Bytes[0] & 0x07) << 18) + ((utf8Bytes[1] & 0x3F) << 12)
                            + ((utf8Bytes[2] & 0x3F) << 6) + (utf8Bytes[3] & 0x3F));
                    i += 11;
                    continue;
                }

                // check if it is a 3 byte utf char
                if ((utf8Bytes[0] & 0xE0) == 0xE0) {
                    // 2.byte
                    utf8Bytes[1] = Integer.parseInt(escaped.substring(i + 4, i + 6), 16);
                    // 3.byte
                    utf8Bytes[2] = Integer.parseInt(escaped.substring(i + 7, i + 9), 16);
                    // recreate unicode
                    int unicodeChar = ((utf8Bytes[0] & 0x0F) << 12) + ((utf8Bytes[1] & 0x3F) << 6) + ((utf8Bytes[2] & 0x3F));
                    // The two continuation octets are expected as '%XX%XX' right after the lead,
                    // and the characters at i + 3 and i + 6 are skipped unchecked. Example:
                    // '%e2%82%ac' gives 0xE2, 0x82, 0xAC, and (2 << 12) + (2 << 6) + 0x2C =
                    // 0x20AC.
                    unescaped.append((char) unicodeChar);
                    // Together with the loop increment this consumes all nine characters of the
                    // three escapes.
                    i += 8;
                    continue;
                }

                // check if 2 byte utf char
                if ((utf8Bytes[0] & 0xC0) == 0xC0) {
                    // 2.byte
                    utf8Bytes[1] = Integer.parseInt(escaped.substring(i + 4, i + 6), 16);
                    // recreate character
                    int unicodeChar = ((utf8Bytes[0] & 0x1F) << 6) + ((utf8Bytes[1] & 0x3F));
                    // Example: '%c3%a9' gives (0x03 << 6) + 0x29 = 0xE9. Adding 5 plus the loop
                    // increment consumes six characters.
                    unescaped.append((char) unicodeChar);
                    i += 5;
                    continue;
                }

                // 0XXX is considered as ASCII
                if ((utf8Bytes[0] & 0x80) == 0) {
                    // This is a single-octet escape such as '%20', and three characters are
                    // consumed.
                    unescaped.append((char) utf8Bytes[0]);
                    i += 2;
                    continue;
                }
                // A continuation octet (10xxxxxx) in lead position can not start a character.
                throw new RuntimeException();
            }
        }

        return unescaped.toString();
    }

    /**
     * Parses a component of an URI starting at fromIndex using allowedChars.
     *
     * @param uri
     *            The string that should be splitted. Can not be <code>null</code>.
     * @param fromIndex
     *            The index where the component should start. Must be 0 <= fromIndex <= uri.length().
     * @param allowedChars
     *            The characters allowed in the component. Can not be <code>null</code>.
     *
     * @return The component of the URI.
     */
    protected String parseComponent(String uri, int fromIndex, String allowedChars) throws URIException {
        if (uri == null) {
            throw new NullPointerException("Argument 'uri' can not be null");
        }

        if ((fromIndex < 0) || (fromIndex > uri.length())) {
            throw new IllegalArgumentException("Argument 'fromIndex' must me be in [0, uri.legnth()]");
        }

        if (allowedChars == null) {
            throw new NullPointerException("Argument 'allowedChars' can not be null");
        }

        // this might be an ipv6 address in the authority, it is not escaped
        if ((allowedChars == AUTHORITY_CHARS_) && (fromIndex < uri.length()) && (uri.charAt(fromIndex) == '[')) {
            // The set is compared by reference, so only callers passing the AUTHORITY_CHARS_
            // constant itself get this branch. The literal ends at the first ']', and what follows
            // is left for the next component. Without a ']', the '[' stops the scan, because it is
            // not an authority character.
            int posclose = uri.indexOf(']', fromIndex + 1);
            if (posclose != -1) {
                return parseIPv6(uri.substring(fromIndex, posclose + 1));
            }
        }

        // escaped chars are always allowed.
        allowedChars += "%";

        // Because '%' is allowed, existing escapes pass through unchanged.
        int currentIndex = fromIndex;

        while (currentIndex < uri.length()) {
            if (allowedChars.indexOf(uri.charAt(currentIndex)) == -1) {
                break;
            }

            currentIndex++;
        }

        return uri.substring(fromIndex, currentIndex);
    }

    /**
     * Validates an ipv6 address, only called from {@link #parseComponent(String, int, String)}.
     * @param ipv6addr the raw URI string containing only the [...] ipv6 address information
     * @return the unchanged ipv6 address
     * @throws URIException when couldn't parse the ipv6 address
     */
    private static String parseIPv6(String ipv6addr) throws URIException {
        // Delimiters are returned as tokens, so every group or octet is followed by the token that
        // ends it; '[::1]' gives '[', ':', ':', '1', ']'. A group is checked when its closing
        // delimiter arrives, using the previous token.
        StringTokenizer st = new StringTokenizer(ipv6addr, "[.:]", true);
        int db = 0;
        // This counts the 16-bit groups still free out of eight. It may go negative and is checked
        // after the loop.
        int ipv6doublebytes = 8;
        // This is set to 4 at the first '.' and decremented for each decimal octet closed by '.'
        // or ']'. It must be 0 at the end.
        int ipv4bytes = 0;
        boolean compressedzeroes = false;
        String last;
        boolean treatleadingcolon = false;
        last = st.nextToken();
        if (!last.equals("[")) {
            throw new URIException("ipv6 has top start in URI with '[' " + ipv6addr);
        }
        while (st.hasMoreTokens()) {
            String now = st.nextToken();
            // A single leading ':' is only accepted as the start of '::'.
            if (last.equals("[") && now.equals(":")) {
                treatleadingcolon = true;
                last = now;
                continue;
            } else {
                if (treatleadingcolon && !now.equals(":")) {
                    throw new URIException("ipv6 leading single ':' not allowed, has to be \"::\" " + ipv6addr);
                }
            }
            treatleadingcolon = false;

            // find double colon::
            if (last.equals(":") && now.equals(":")) {
                if (compressedzeroes) {
                    throw new URIException("ipv6 only one appearance of \"::\" allowed " + ipv6addr);
                }
                compressedzeroes = true;
                last = now;
                continue;
            } else if (last.equals(":") && now.equals(".")) {
                throw new URIException("\":.\" not allowed " + ipv6addr);
            } else if (last.equals(":") && now.equals("]")) {
                // A ':' right before ']' is only valid as part of a trailing '::', as in '[1::]'.
                if (!ipv6addr.endsWith("::]")) {
                    throw new URIException("not allowed ipv6 ending " + ipv6addr);
                }
                last = now;
                continue;
            }
            if (now.equals(":") || now.equals(".") || now.equals("]")) {
                String value = last;

                if (now.equals(".") && (ipv4bytes == 0)) {
                    // an embedded ipv4 address takes the place of two ipv6 double bytes
                    ipv6doublebytes -= 2;
                    ipv4bytes += 4;
                }

                if ((ipv4bytes > 0) && ((now.equals(".") || now.equals("]")))) {
                    // correct value?
                    int i = -1;
                    try {
                        i = Integer.parseInt(value);
                    } catch (Exception e) {
                        throw new URIException(" ! (0 <= dec-octet <= 255) irregular ipv4 ipv6 mixed address" + ipv6addr, e);
                    }
                    if (!(0 <= i && i <= 255)) {
                        throw new URIException(" ! (0 <= dec-octet <= 255) irregular ipv4 ipv6 mixed address" + ipv6addr);
                    }
                    ipv4bytes--;
                    last = now;
                    continue;
                }

                // correct hex?
                try {
                    Integer.parseInt(value, 16);
                } catch (Exception e) {
                    throw new URIException(" irregular ipv6 address" + ipv6addr, e);
                }

                // Groups are limited to four digits, because parseInt alone would also accept
                // longer values such as '12345'.
                if (value.length() > 4) {
                    throw new URIException("irregular ipv6 address" + ipv6addr);
                }

                ipv6doublebytes--;
                last = now;

                continue;
            }

            last = now;
        }
        if (!last.equals("]")) {
            throw new URIException("ipv6 has to stop in URI with ']' " + ipv6addr);
        }

        if (ipv4bytes < 0) {
            throw new URIException("irregular ipv4 address part, too many ipv4 bytes " + ipv6addr);
        }

        if (ipv4bytes > 0) {
            throw new URIException("irregular ipv4 address part, 4 ipv4 bytes needed " + ipv6addr);

        }

        if (ipv6doublebytes < 0) {
            throw new URIException("irregular ipv6 address, too many ipv6 double bytes " + ipv6addr);
        }

        // Without '::', exactly eight groups, or six groups plus an IPv4 part, are required.
        if (!compressedzeroes && (ipv6doublebytes > 0)) {
            throw new URIException("irregular ipv6 address part, more ipv6 double bytes needed " + ipv6addr);
        }

        return ipv6addr;
    }

    /**
     * Compares this URI to another object.
     *
     * @param obj the object to be compared.
     *
     * @return <code>true</code> if the objects are the same; <code>false</code> otherwise.
     *
     */
    public boolean equals(Object obj) {
        // Object.equals is identity.
        if (super.equals(obj)) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (obj instanceof URI) {
            URI otherURI = (URI) obj;
            // URIs compare by unescaped, case-insensitive text, so 'A%41' equals 'aa'.
            return toUnescapedString().equalsIgnoreCase(otherURI.toUnescapedString());
        }

        // Any other object is compared through its toString, against both the escaped and the
        // unescaped form.
        return toString().equalsIgnoreCase(obj.toString()) || toUnescapedString().equalsIgnoreCase(obj.toString());
    }

    /**
     * Creates an integer suitable for
     * hash table indexing.
     *
     * @return a hash code for this object.
     */
    public int hashCode() {
        // It is lower-cased to go with the case-insensitive comparison in equals.
        return toUnescapedString().toLowerCase().hashCode();
    }

    /**
     * Resolves the reference <code>r</code> against this URI as base (RFC3986). The reference component is
     * not copied.
     *
     * @param r The URI reference to be resolved.
     * @return The resolved URI.
     */
    public URI joinUriReference(URI r) {
        String tScheme, tAuthority, tPath, tQuery;

        // r is an absolute component? Use that.
        if ((r.scheme_ != null) && (r.scheme_.length() != 0)) {
            tScheme = r.scheme_;
            tAuthority = r.authority_;
            tPath = r.path_;
            tQuery = r.query_;
        } else {
            // Empty scheme and authority strings count as absent, just like null.
            if ((r.authority_ != null) && (r.authority_.length() != 0)) {
                tAuthority = r.authority_;
                tPath = remove_dot_segments_c14n11(r.path_);
                tQuery = r.query_;
            } else {
                // With an empty reference path, the base path is used, and also the base query
                // unless the reference has a non-empty one.
                if ((r.path_ == null) || (r.path_.length() == 0)) {
                    tPath = path_;
                    if ((r.query_ == null) || (r.query_.length() == 0)) {
                        tQuery = query_;
                    } else {
                        tQuery = r.query_;
                    }
                } else {
                    if (r.path_.charAt(0) == '/') {
                        tPath = remove_dot_segments_c14n11(r.path_);
                    } else {
                        // A relative path is merged with the base path first and then normalized.
                        tPath = merge(r.path_);
                        tPath = remove_dot_segments_c14n11(tPath);
                    }
                    tQuery = r.query_;
                }
                tAuthority = authority_;
            }
            tScheme = scheme_;
        }
        // do not copy the fragment/ reference. The components are escaped already, so they are set
        // as they are: the component constructor would escape them again.
        URI t = new URI(null, null, null, null, null);
        t.scheme_ = tScheme;
        t.authority_ = tAuthority;
        t.path_ = tPath;
        t.query_ = tQuery;
        return t;
    }

    /**
     * Merges a relative path with the path of this URI as base (RFC3986, section 5.2.3).
     *
     * @param path The relative path.
     * @return The merged path.
     */
    private String merge(String path) {
        // Without a base path, the relative path is used as it is.
        if (path_ == null) {
            return path;
        }
        // A base with an authority and an empty path is merged at the root: 'http://x' with 'c'
        // gives '/c'.
        if ((authority_ != null) && (path_.length() == 0)) {
            return "/" + path;
        }
        // Example of the usual case: base 'a/b' with 'c' gives 'a/c', and a base without a slash,
        // such as 'a', gives just 'c'.
        int lastSlash = path_.lastIndexOf('/');
        int lastDotDot = path_.lastIndexOf("..");
        if ((path != null) && (path.length() != 0)) {
            if (path.startsWith("/")) {
                return path;
            }

            // base path ends with a ".." segment: keep it and append the relative path after a slash
            if (((lastDotDot + 2) == path_.length() && (lastSlash == -1 || ((lastSlash + 3) == path_.length())))) {
                // Example: base '../..' with 'x' gives '../../x', where the usual case would have
                // replaced the last '..'.
                return path_.substring(0, lastDotDot + 2) + "/" + path;
            }

            // replace the last segment of the base path by the relative path
            return path_.substring(0, lastSlash + 1) + path;
        }
        // An empty relative path leaves the base path unchanged.
        return path_;
    }

    /**
     * Removes dot segments from a path following RFC3986, section 5.2.4, adapted to the per-segment
     * normalization of Canonical XML 1.1: leading ".." segments of relative paths are kept.
     */
    private static String remove_dot_segments_c14n11(String path) {
        if (path == null) {
            return path;
        }
        if (path.length() == 0) {
            return path;
        }

        // The input buffer is initialized with the path
        // and the output buffer is initialized to the empty string.
        StringBuffer input = new StringBuffer(path);

        // collapse multiple slashes
        int idx = 0;
        // Runs of slashes are collapsed first, so empty segments never reach the rules below;
        // 'a//b' is handled as 'a/b'. The index only advances when nothing was deleted, so '///'
        // shrinks to '/'.
        while (idx < input.length()) {
            if (((idx + 1) < input.length()) && (input.charAt(idx) == '/') && (input.charAt(idx + 1) == '/')) {
                input.deleteCharAt(idx);
            }else {
                idx++;
            }
        }

        StringBuffer output = new StringBuffer(path.length());
        // A leading slash is moved to the output up front, so the output is exactly '/' only for
        // an absolute path at its root. The '../' and '..' rules use that to drop dot-dot segments
        // above the root, so '/../a' becomes '/a'.
        if (input.charAt(0) == '/') {
            input.deleteCharAt(0);
            output.append('/');
        }

        idx = 0;
        // While the input buffer is not empty, loop as follows:
        while (input.length() != 0) {
            // A. If the input buffer begins with a prefix of "./", remove it;
            //   a prefix "../" is moved to the output unless the output is the root
            if ((input.length() >= 2) && (input.charAt(0) == '.') && (input.charAt(1) == '/')) {
                input.delete(0, 2);
                continue;
            }
            if ((input.length() >= 3) && (input.charAt(0) == '.') && (input.charAt(1) == '.') && (input.charAt(2) == '/')) {
                input.delete(0, 3);
                // In a relative path a leading '../' has nothing to cancel and is kept, so '../a'
                // stays '../a'.
                if ((output.length() != 1) || (output.charAt(0) != '/')) {
                    output.append("../");
                }
                continue;
            }
            // B. if the input buffer begins with a prefix of "/./" or "/.",
            //  where "." is a complete path segment, then replace that
            //  prefix with "/" in the input buffer; otherwise,
            if ((input.length() >= 2) &&
                (input.charAt(0) == '/') &&
                (input.charAt(1) == '.') &&
                ((input.length() < 3) || (input.charAt(2) == '/'))) {
                // A '/.' at the end becomes '/', and '/./x' becomes '/x'.
                input.delete(1, (input.length() < 3) ? 2 : 3);
                continue;
            }

            // C. if the input buffer begins with a prefix of "/../" or "/..",
            //  where ".." is a complete path segment, then replace that
            //  prefix with "/" in the input buffer and remove the last
            //  segment and its preceding "/" (if any) from the output
            //  buffer; otherwise,
            if ((input.length() >= 3) &&
                (input.charAt(0) == '/') &&
                (input.charAt(1) == '.') &&
                (input.charAt(2) == '.') &&
                ((input.length() < 4) || (input.charAt(3) == '/'))) {

                // Example: for 'a/../../b', 'a' is moved to the output, the first '/..' removes it
                // and empties the output, and the second '..' is then kept as '../', giving
                // '../b'.
                String prefix = input.substring(1,3);
                input.delete(1, (input.length() < 4) ? 3 : 4);

                int ol = output.length();
                // The '..' is kept instead of cancelling a segment when the output is empty or
                // ends in a '../' or '..' segment, since those can not be removed either.
                if (!((ol != 0) && ((ol < 3) || ((ol >= 4) && (output.charAt(ol - 4) != '/')) || (output.charAt(ol - 3) != '.') || (output.charAt(ol - 2) != '.') || (output.charAt(ol - 1) != '/')))) {
                    // output is empty or ends with a "../" segment: keep the ".."
                    output.append(prefix);
                } else if (!((ol < 2) || ((ol >= 3) && (output.charAt(ol - 3) != '/')) || (output.charAt(ol - 2) != '.') || (output.charAt(ol - 1) != '.'))) {
                    // output ends with a ".." segment: keep the ".."
                    output.append("/" + prefix);
                } else {
                    // normal case: remove the last segment of the output
                    int oi = ol - 1;
                    if (oi >= 0) {
                        if (output.charAt(oi) == '/') {
                            oi--;
                        }
                        for (; oi >= 0; oi--) {
                            char c = output.charAt(oi);
                            if (c == '/') {
                                output.deleteCharAt(oi);
                                break;
                            }
                            output.deleteCharAt(oi);
                        }
                        // Without this the rest, such as '/b', would turn a relative path into an
                        // absolute one; with it 'a/../b' becomes 'b'.
                        if ((oi < 0) && (input.length() >= 1) && (input.charAt(0) == '/')) {
                            // the whole output was removed, drop the leading slash of the rest
                            input.deleteCharAt(0);
                        }
                    }
                }
                continue;
            }
            // D. if the input buffer consists only of "." or "..", then remove
            //   that from the input buffer; otherwise,

            if ((input.length() == 1) && (input.charAt(0) == '.')) {
                input.deleteCharAt(0);
                continue;
            }
            if ((input.length() == 2) && (input.charAt(0) == '.') && (input.charAt(1) == '.')) {
                // StringBuffer.delete clamps its end index to the length, so this clears the
                // two-character buffer.
                input.delete(0, 3);
                if ((output.length() != 1) || (output.charAt(0) != '/')) {
                    output.append("..");
                }
                continue;
            }

            // E. move the first path segment in the input buffer to the end of
            //   the output buffer, including the initial "/" character (if
            //   any) and any subsequent characters up to, but not including,
            //   the next "/" character or the end of the input buffer.

            int i = 0;
            while (i < input.length()) {
                char c = input.charAt(i);
                // The segment's own leading slash is moved along with it, and the scan stops at
                // the next slash.
                if ((i > 0) && (c == '/')) {
                    break;
                }
                output.append(c);
                i++;
            }
            input.delete(0, i);
        }

        // a trailing ".." segment gets a trailing slash
        int l = output.length();
        // Example: '../..' ends as '../../', while 'a..' is not a '..' segment and is left alone.
        if ((l >= 2) &&
            ((l < 3) || (output.charAt(l - 3) == '/')) &&
            (output.charAt(l - 2) == '.') &&
            (output.charAt(l - 1) == '.')) {
            output.append('/');
        }
        return output.toString();
    }

    /**
     * Variant of {@link #remove_dot_segments_c14n11(String)} that removes the dot segments in place.
     */
    private static String remove_dot_segments_c14n11_simple(String path) {
        if (path == null) {
            return path;
        }
        if (path.length() == 0) {
            return path;
        }

        StringBuffer input = new StringBuffer(path);
        for (int idx = 0; idx < input.length();) {
            if ((((idx - 1) < 0) || (input.charAt(idx - 1) == '/')) && (input.charAt(idx) == '.') && ((((idx + 1) >= input.length())) || (input.charAt(idx + 1) == '/'))) {
                // "." segment: remove it together with the following slashes
                if((idx+1)<input.length() && input.charAt(idx+1) == '/') {
                    int i = idx + 1;
                    while((i<input.length()) && (input.charAt(i) == '/')) {
                        i++;
                    }
                    input.delete(idx, i);
                }else{
                    input.deleteCharAt(idx);
                }
                idx = ((idx - 1) < 0)?0:idx-1;
            }else if (input.charAt(idx) == '/'){
                if(((idx+1)<input.length()) && (input.charAt(idx+1) == '/')) {
                    input.deleteCharAt(idx);
                } else if(((idx+2)<input.length()) && (input.charAt(idx+1) == '.') && (input.charAt(idx+2) == '.') && (((idx+3)>=input.length()) || input.charAt(idx+3) == '/')) {
                    // "/.." segment
                    if((idx-1)<0) {
                        input.delete(idx+1, idx+3);
                    } else {
                        int i = idx -1;
                        while((i!=0) && (input.charAt(i) != '/')) {
                            i--;
                        }
                        if(i==0) {

                            if(input.charAt(0) == '/') {
                                input.delete(1, idx + 3);
                                idx = 0;
                            } else if(input.charAt(0) == '.' && input.charAt(1) == '.') {
                                // leading ".." stays
                                idx = idx+3;
                            } else {
                                if((idx+3)>=input.length()) {
                                    input.delete(0, idx+3);
                                } else {
                                    int j = idx + 4;
                                    while ((j < input.length()) && ((input.charAt(j) == '/'))) {
                                        j++;
                                    }
                                    input.delete(0, j);
                                }
                                idx = 0;
                            }
                        }else if((input.charAt(idx-3) == '/') && (input.charAt(idx-2) == '.') && (input.charAt(idx-1) == '.')){
                            // preceding segment is "..", keep both
                            idx = idx+3;
                        } else {
                            input.delete(i + 1, idx + 3);
                            idx = i;
                        }
                    }
                }else {
                    idx++;
                }
            }else {
                idx++;
            }
        }

        int l = input.length();
        if ((l >= 2) &&
                ((l < 3) || (input.charAt(l - 3) == '/')) &&
                (input.charAt(l - 2) == '.') &&
                (input.charAt(l - 1) == '.')) {
            input.append('/');
        }

        return input.toString();
    }

    /**
     * This method is faulty, just for comparison.
     */
    private static String remove_dot_segments_c14n11_wrong(String path) {
        if(path == null) {
            return path;
        }
        if(path.length()==0) {
            return path;
        }

        StringBuffer input = new StringBuffer(path);
        for (int idx = 0; idx < input.length();) {
            if(((idx + 1)<input.length()) && input.charAt(idx) == '/' && input.charAt(idx + 1) == '/') {
                input.deleteCharAt(idx);
            }else {
                idx++;
            }
        }

        StringBuffer output = new StringBuffer(path.length());

        while (input.length() != 0) {
            if ((input.length() >= 2) && (input.charAt(0) == '.') && (input.charAt(1) == '/')) {
                input.delete(0, 2);
                continue;
            }
            if ((input.length() >= 3) && (input.charAt(0) == '.') && (input.charAt(1) == '.') && (input.charAt(2) == '/')) {
                input.delete(0, 3);
                output.append("../");
                continue;
            }
            if ((input.length() >= 2) && (input.charAt(0) == '/') && (input.charAt(1) == '.') && ((input.length() < 3) || (input.charAt(2) == '/'))) {
                input.delete(1, (input.length() < 3) ? 2 : 3);
                continue;
            }
            if ((input.length() >= 3) && (input.charAt(0) == '/') && (input.charAt(1) == '.') && (input.charAt(2) == '.') && ((input.length() < 4) || (input.charAt(3) == '/'))) {
                String prefix = input.substring(1,3);
                input.delete(1, (input.length() < 4) ? 3 : 4);

                int ol = output.length();
                if ((ol >= 3) &&
                (((ol<4) || (output.charAt(ol-4) == '/')) &&
                    (output.charAt(ol - 3) == '.') && (output.charAt(ol - 2) == '.') && (output.charAt(ol - 1) == '/'))) {
                    System.out.print("prefix1 ");
                    output.append(prefix);
                } else {
                    // remove the last segment of the output
                    int oi = ol -1;
                    if(oi >= 0) {
                        if (output.charAt(oi) == '/') {
                            oi--;
                        }
                        for (; oi >= 0; oi--) {
                            char c = output.charAt(oi);
                            if (c == '/') {
                                output.deleteCharAt(oi);
                                break;
                            }
                            output.deleteCharAt(oi);
                        }
                    }
                }

                continue;

            }

            if ((input.length() == 1) && (input.charAt(0) == '.')) {
                input.deleteCharAt(0);
                continue;
            }
            if ((input.length() == 2) && (input.charAt(0) == '.') && (input.charAt(1) == '.')) {
                input.delete(0, 3);
                if ((output.length() != 1) || (output.charAt(0) != '/')) {
                    output.append("..");
                }
                continue;
            }

            int i = 0;
            while (i < input.length()) {
                char c = input.charAt(i);
                if ((i > 0) && (c == '/')) {
                    break;
                }
                output.append(c);

                i++;
            }
            input.delete(0, i);


        }
        return output.toString();
    }

}
