// Stand-in part of the "IAIK" provider (not available): CertificateFactory "X.509" (alias "X509")
// giving iaik.x509.X509Certificate and iaik.x509.X509CRL, as the key selectors and the
// certificate path validator cast to them. Parsing is handed on to the JDK's factory.
package iaik.security.provider;

import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateFactorySpi;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class X509CertificateFactory extends CertificateFactorySpi {

  private final CertificateFactory jdk_;

  public X509CertificateFactory() throws CertificateException, NoSuchProviderException {
    jdk_ = CertificateFactory.getInstance("X.509", "SUN");
  }

  private static Certificate convert(Certificate cert) throws CertificateException {
    return new iaik.x509.X509Certificate(cert.getEncoded());
  }

  private static CRL convert(CRL crl) throws CRLException {
    return new iaik.x509.X509CRL(((java.security.cert.X509CRL) crl).getEncoded());
  }

  public Certificate engineGenerateCertificate(InputStream inStream) throws CertificateException {
    return convert(jdk_.generateCertificate(inStream));
  }

  public Collection engineGenerateCertificates(InputStream inStream) throws CertificateException {
    List certs = new ArrayList();
    for (Certificate cert : jdk_.generateCertificates(inStream)) {
      certs.add(convert(cert));
    }
    return certs;
  }

  public CRL engineGenerateCRL(InputStream inStream) throws CRLException {
    return convert(jdk_.generateCRL(inStream));
  }

  public Collection engineGenerateCRLs(InputStream inStream) throws CRLException {
    List crls = new ArrayList();
    for (CRL crl : jdk_.generateCRLs(inStream)) {
      crls.add(convert(crl));
    }
    return crls;
  }
}
