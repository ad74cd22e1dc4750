/*
 * Wraps an X509Certificate together with a label, CKA_ID bytes and a flag for whether a matching
 * private key exists, and exposes the certificate's fields in display-ready form. Name getters
 * parse the certificate with SpongyCastle on each call and return the first value of the requested
 * attribute. Key usage and extended key usage become arrays of string resource ids through two
 * static tables. Validity dates are formatted with a caller-supplied pattern. Instances compare
 * and hash by certificate plus CKA_ID, so they can serve as map keys or set members.
 */
package com.belvovio.bit4signtool.models;

import android.util.Base64;
import android.util.Log;

import com.belvovio.bit4signtool.R;

import java.io.Serializable;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;
import org.spongycastle.x509.extension.X509ExtensionUtil;

public class CryptokiCertificate implements Serializable {

  private String _label;
  private byte[] _ckaId;
  private X509Certificate _certificate;
  private boolean _hasPrivateKey;

  /**
   * Position i holds the resource for bit i of X509Certificate.getKeyUsage(), which follows the
   * X.509 KeyUsage order from digitalSignature at 0 to decipherOnly at 8. Reordering this array
   * changes what getKeyUsages reports.
   */
  private static int[] keyUsageStringId = new int[]{
    R.string.usage_digital_signature,
    R.string.usage_non_repudiation,
    R.string.usage_key_encipherment,
    R.string.usage_data_encipherment,
    R.string.usage_key_agreement,
    R.string.usage_key_cert_sign,
    R.string.usage_crl_sign,
    R.string.usage_encipher_only,
    R.string.usage_decipher_only
  };
  /**
   * Maps extended key usage OIDs to display strings, and getExtraKeyUsages skips any OID not
   * listed. A repeated put replaces the earlier value, so 1.3.6.1.4.1.311.10.3.7 ends up mapped to
   * XCN_OID_OEM_WHQL_CRYPTO.
   */
  private static Map<String, Integer> extraKeyUsageMap = new HashMap<String, Integer>(){{
    put("1.3.6.1.5.5.7.3.9", R.string.XCN_OID_PKIX_KP_OCSP_SIGNING);

    put("1.3.6.1.5.5.8.2.2", R.string.XCN_OID_IPSEC_KP_IKE_INTERMEDIATE);
    put("1.3.6.1.5.5.7.3.7", R.string.XCN_OID_PKIX_KP_IPSEC_USER);
    put("1.3.6.1.5.5.7.3.6", R.string.XCN_OID_PKIX_KP_IPSEC_TUNNEL);
    put("1.3.6.1.5.5.7.3.5", R.string.XCN_OID_PKIX_KP_IPSEC_END_SYSTEM);

    put("1.3.6.1.5.5.7.3.3", R.string.XCN_OID_PKIX_KP_CODE_SIGNING);
    put("1.3.6.1.5.5.7.3.2", R.string.XCN_OID_PKIX_KP_CLIENT_AUTH);
    put("1.3.6.1.5.5.7.3.1", R.string.XCN_OID_PKIX_KP_SERVER_AUTH);
    put("1.3.6.1.5.5.7.3.8", R.string.XCN_OID_PKIX_KP_TIMESTAMP_SIGNING);
    put("1.3.6.1.4.1.311.10.3.7", R.string.XCN_OID_NT5_CRYPTO);
    put("1.3.6.1.4.1.311.10.3.7", R.string.XCN_OID_OEM_WHQL_CRYPTO);
    put("1.3.6.1.4.1.311.10.3.8", R.string.XCN_OID_EMBEDDED_NT_CRYPTO);
    put("1.3.6.1.4.1.311.10.3.1", R.string.XCN_OID_KP_CTL_USAGE_SIGNING);
    put("1.3.6.1.4.1.311.10.3.5", R.string.XCN_OID_WHQL_CRYPTO);

    put("1.3.6.1.4.1.311.10.6.2", R.string.XCN_OID_LICENSE_SERVER);
    put("1.3.6.1.4.1.311.10.6.1", R.string.XCN_OID_LICENSES);
    put("1.3.6.1.4.1.311.10.5.1", R.string.XCN_OID_DRM);
    put("1.3.6.1.4.1.311.10.3.12", R.string.XCN_OID_KP_DOCUMENT_SIGNING);
    put("1.3.6.1.4.1.311.10.3.13", R.string.XCN_OID_KP_LIFETIME_SIGNING);
    put("1.3.6.1.4.1.311.10.3.10", R.string.XCN_OID_KP_QUALIFIED_SUBORDINATION);
    put("1.3.6.1.4.1.311.10.3.9", R.string.XCN_OID_ROOT_LIST_SIGNER);

    put("1.3.6.1.4.1.311.10.3.2", R.string.XCN_OID_KP_TIME_STAMP_SIGNING);
    put("1.3.6.1.4.1.311.10.3.4.1", R.string.XCN_OID_EFS_RECOVERY);
    put("1.3.6.1.4.1.311.10.3.4", R.string.XCN_OID_KP_EFS);
    put("1.3.6.1.4.1.311.10.3.11", R.string.XCN_OID_KP_KEY_RECOVERY);
    put("1.3.6.1.4.1.311.20.1", R.string.XCN_OID_AUTO_ENROLL_CTL_USAGE);
    put("1.3.6.1.4.1.311.21.6", R.string.XCN_OID_KP_KEY_RECOVERY_AGENT);
    put("1.3.6.1.4.1.311.21.5", R.string.XCN_OID_KP_CA_EXCHANGE);
    put("1.3.6.1.4.1.311.20.2.2", R.string.XCN_OID_KP_SMARTCARD_LOGON);
    put("1.3.6.1.4.1.311.20.2.1", R.string.XCN_OID_ENROLLMENT_AGENT);
    put("1.3.6.1.4.1.311.21.19", R.string.XCN_OID_DS_EMAIL_REPLICATION);
    put("1.3.6.1.5.5.7.3.4", R.string.XCN_OID_PKIX_KP_EMAIL_PROTECTION);
    put("1.3.6.1.4.1.311.10.12.1", R.string.XCN_OID_ANY_APPLICATION_POLICY);
  }};

  /**
   * Used for a bare certificate. The label is the empty string, not null, so getLabel does not
   * fall back to the subject name. The CKA_ID is a single zero byte, and it still takes part in
   * equals and hashCode.
   */
  public CryptokiCertificate(X509Certificate certificate) {
    this._label = "";
    this._ckaId = new byte[]{0x00};
    this._certificate = certificate;
    this._hasPrivateKey = false;
  }

  public CryptokiCertificate(String label, byte[] ckaId, X509Certificate certificate) {
    this._label = label;
    this._ckaId = ckaId;
    this._certificate = certificate;
    this._hasPrivateKey = false;
  }

  public CryptokiCertificate(String label, byte[] ckaId, X509Certificate certificate, boolean hasPrivateKey) {
    this._label = label;
    this._ckaId = ckaId;
    this._certificate = certificate;
    this._hasPrivateKey = hasPrivateKey;
  }

  /**
   *
   * @return A byte array with the value of the CKA_ID attribute of the relative private key.
   */
  public byte[] getCkaId() {
    return this._ckaId;
  }

  /**
   *
   * @return The value of the label of the certificate. If not present, get the Subject Name attribute of the X509Certificate.
   */
  public String getLabel() {
    // Only a null label triggers the subject CN fallback. If reading the CN fails, the stack trace
    // is printed and null is returned.
    if (this._label == null){
      try {
        return this.getSubjectName();
      } catch (CertificateEncodingException e) {
        e.printStackTrace();
      }
    }
    return this._label;
  }


  /**
   *
   * @return The X509Certificate object.
   */
  public X509Certificate getX509Certificate() {
    return this._certificate;
  }

  /**
   *
   * @return True if there is a relative private key in the token, false otherwise.
   */
  public boolean hasPrivateKey() {
    return this._hasPrivateKey;
  }

  public String getSubjectValue(ASN1ObjectIdentifier type) throws CertificateEncodingException {

    X509CertificateHolder x509;
    String value = "";

    // A new holder is built on every call, so each getter re-parses the certificate, and encoding
    // failures surface as CertificateEncodingException.
    x509 = new JcaX509CertificateHolder(this._certificate);
    X500Name xName = x509.getSubject();
    // Only the first RDN of that type, and its first attribute, are used. An absent attribute
    // yields the empty string rather than null.
    if (xName.getRDNs(type).length > 0)
      value = IETFUtils.valueToString(xName.getRDNs(type)[0].getFirst().getValue());
    return value;
  }

  public String getIssuerValue(ASN1ObjectIdentifier type) throws CertificateEncodingException {

    X509CertificateHolder x509;
    String value = "";

    x509 = new JcaX509CertificateHolder(this._certificate);
    X500Name xName = x509.getIssuer();
    if (xName.getRDNs(type).length > 0)
      value = IETFUtils.valueToString(xName.getRDNs(type)[0].getFirst().getValue());
    return value;

  }

  /**
   *
   * @return Get the "Common Name" attribute of the Subject Name
   * @throws CertificateEncodingException
   */
  public String getSubjectName() throws CertificateEncodingException {
    return this.getSubjectValue(BCStyle.CN);
  }

  /**
   *
   * @return Get the "Common Name" attribute of the Issuer Name
   * @throws CertificateEncodingException
   */
  public String getIssuerName() throws CertificateEncodingException {
    return this.getIssuerValue(BCStyle.CN);
  }

  public String getStartValidityDate(String format) {
    // The caller supplies the pattern, and it is applied in the device's default locale; for
    // example, "dd/MM/yyyy" gives day/month/year. An invalid pattern makes SimpleDateFormat throw
    // IllegalArgumentException.
    SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
    return dateFormat.format(this._certificate.getNotBefore());
  }

  public String getEndValidityDate(String format) {
    SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
    return dateFormat.format(this._certificate.getNotAfter());
  }

  public Date getEndValidityDate() {
    return this._certificate.getNotAfter();
  }

  public Integer[] getKeyUsages(){
    List<Integer> usages = new ArrayList<>();
    // getKeyUsage returns null when the certificate has no KeyUsage extension, which gives an
    // empty array. For example, bits {true, true, false, ...} give [usage_digital_signature,
    // usage_non_repudiation].
    boolean[] keyUsage = this._certificate.getKeyUsage();
    if (keyUsage != null) {
      for (int i = 0; i < keyUsage.length; i++)
        if (keyUsage[i])
          usages.add(keyUsageStringId[i]);
    }
    return usages.toArray(new Integer[usages.size()]);
  }

  public Integer[] getExtraKeyUsages(){
    List<Integer> usages = new ArrayList<>();
    try {
      // Unknown OIDs are dropped. A parsing failure prints the trace and returns an empty array,
      // since it occurs before the loop adds anything.
      List<String> extraKeyUsage = this._certificate.getExtendedKeyUsage();
      if (extraKeyUsage != null) {
        for (String keyUsage: extraKeyUsage)
          if (extraKeyUsageMap.keySet().contains(keyUsage))
            usages.add(extraKeyUsageMap.get(keyUsage));
      }
    } catch (CertificateParsingException e) {
      e.printStackTrace();
    }
    return usages.toArray(new Integer[usages.size()]);
  }

  public String getPublicModulus() {
    // The cast requires an RSA key; any other key type throws ClassCastException. The modulus is
    // written as lowercase hex with no prefix or leading zeros, so 255 becomes "ff".
    RSAPublicKey publicKey = (RSAPublicKey) this._certificate.getPublicKey();
    return publicKey.getModulus().toString(16);
  }

  public Boolean isCACertificate() {
    Boolean isCA = false;
    // getExtensionValue returns the DER OCTET STRING wrapping the extension, and
    // fromExtensionValue unwraps it before BasicConstraints parses it. A missing extension or any
    // parsing error leaves the result false.
    byte[] ba = this._certificate.getExtensionValue(org.spongycastle.asn1.x509.Extension.basicConstraints.toString());
    if (ba != null) {
      try {
        BasicConstraints basicConstraints = BasicConstraints.getInstance(X509ExtensionUtil.fromExtensionValue(ba));
        isCA = basicConstraints.isCA();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    return isCA;
  }

  public Boolean isForDigitalSignature() {
    // Checks bit 1 of the key usage array, which keyUsageStringId labels as non-repudiation. A
    // certificate without the KeyUsage extension gives false.
    return this._certificate.getKeyUsage() != null && this._certificate.getKeyUsage()[1];
  }

  public Boolean isForClientAuthentication() {
    Boolean correct = false;
    try {
      // This OID is the one mapped to XCN_OID_PKIX_KP_CLIENT_AUTH above. A missing extension gives
      // false, and so does a parsing error, which is also logged.
      correct = this._certificate.getExtendedKeyUsage() != null && this._certificate.getExtendedKeyUsage().contains("1.3.6.1.5.5.7.3.2");
    } catch (CertificateParsingException ex) {
      Log.e(this.getClass().getName(), ex.getMessage());
    }
    return correct;
  }

  /**
   *
   * @return A BASE64 encoded String with the complete X509Certificate.
   * @throws CertificateEncodingException
   */
  public String getBase64EncodedString() throws CertificateEncodingException {
    byte[] certBase64 = this._certificate.getEncoded();
    // NO_WRAP keeps the output on one line with no line breaks. NO_CLOSE only affects Base64
    // streams and changes nothing here.
    return Base64.encodeToString(certBase64, Base64.NO_CLOSE | Base64.NO_WRAP);
  }

  public byte[] getValue() {
    // Returns null instead of throwing when encoding fails, so callers must check for null.
    byte[] out = null;
    try {
      out = this._certificate.getEncoded();
    } catch (CertificateEncodingException ex) {
      Log.e(this.getClass().getName(), ex.getMessage());
    }
    return out;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof CryptokiCertificate){
      CryptokiCertificate cert = (CryptokiCertificate)obj;
      // Label and hasPrivateKey are ignored, so the same certificate with the same CKA_ID bytes is
      // equal however it was labelled. CKA_ID is compared by content, not by reference.
      return cert._certificate.equals(this._certificate) && Arrays.equals(cert._ckaId, this._ckaId);
    }
    return false;
  }

  @Override
  public int hashCode() {
    try {
      // Matches equals, because equal certificates share one encoding and Arrays.hashCode depends
      // only on CKA_ID content. If encoding fails, the CKA_ID hash alone is returned.
      return this.getBase64EncodedString().hashCode() + Arrays.hashCode(this._ckaId);
    } catch (CertificateEncodingException e) {
      e.printStackTrace();
    }
    return Arrays.hashCode(this._ckaId);
  }
}
