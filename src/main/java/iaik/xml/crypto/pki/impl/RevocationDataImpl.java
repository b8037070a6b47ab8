package iaik.xml.crypto.pki.impl;

import iaik.pki.store.revocation.CRLRevocationSource;
import iaik.pki.store.revocation.OCSPRevocationSource;
import iaik.pki.store.revocation.RevocationInfo;
import iaik.pki.store.revocation.RevocationSource;
import iaik.x509.X509Certificate;
import iaik.xml.crypto.pki.RevocationData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of the <code>RevocationData</code> interface.
 */
public class RevocationDataImpl
implements RevocationData {
  
  /**
   * The underlying certificate.
   */
  protected X509Certificate certificate_;
  
  /**
   * A list of revocation data objects.
   */
  protected List revocationData_;

  /**
   * Creates a new <code>RevocationDataImpl</code> instance.
   * @param revocationInfo
   *        The revocation info providing the certificate and its
   *        revocation sources (CRLs and OCSP responses).
   */
  public RevocationDataImpl(
      RevocationInfo revocationInfo) {
    // revocationInfo must not be null; it is dereferenced right away.
    certificate_ = revocationInfo.getCertificate();
    Collection revocationSources = 
      revocationInfo.getRevocationSources();
    revocationData_ = new ArrayList(revocationSources.size());
    // CRL sources contribute their CRL and OCSP sources their response. Any other source type is
    // skipped, so the list can be shorter than the source collection. Order follows the
    // collection's iteration.
    for (Iterator it = revocationSources.iterator(); it.hasNext();) {
      RevocationSource revocationSource = (RevocationSource)it.next();
      if (revocationSource instanceof CRLRevocationSource) {
        revocationData_.add(
            ((CRLRevocationSource)revocationSource).getCRL());
      } else {
        if (revocationSource instanceof OCSPRevocationSource) {
          revocationData_.add(
              ((OCSPRevocationSource)revocationSource).getOCSPResponse());
        }
      }
    }
  }
  
  /**
   * Returns the underlying certificate.
   * {@inheritDoc}
   */
  public X509Certificate getCertificate() {
    return certificate_;
  }
  /**
   * Returns a list of revocation data objects.
   * {@inheritDoc}
   */
  public List getRevocationData() {
    // The internal list itself is returned, not a copy or read-only view, so changes by the caller
    // show up in this object.
    return revocationData_;
  }

}
