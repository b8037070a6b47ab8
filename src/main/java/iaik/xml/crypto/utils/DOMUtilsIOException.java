/*
 * Wraps a URIException in an IOException, so that DOMUtils.parse can report a system id that
 * cannot be resolved against the base URI while still only declaring IOException.
 */
package iaik.xml.crypto.utils;

import java.io.IOException;

// ------------------------------------------------------------------------

final class DOMUtilsIOException extends IOException {

  private final URIException cause;
  
  DOMUtilsIOException(String message, URIException cause) {
    super(message);
    this.cause = cause;
  }

  /**
   * The constructor passes only the message to IOException, so the wrapped URIException is
   * returned from this field instead.
   */
  public Throwable getCause() {
    return this.cause;
  }

}

// ------------------------------------------------------------------------
