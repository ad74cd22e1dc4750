// Stands in for the native library `digitsign` (libdigitsign.so of the QDigitSign SDK, not in the tree) under
// Robolectric: the JNI entry points of QDigitSignWrapper that the app calls (sign, verify, ts, read contexts), doing
// the work with SpongyCastle. Sign: CAdES (.p7m, attached CMS), PAdES (incremental update with a detached
// ETSI.CAdES.detached CMS; the appearance uses the standard Helvetica font, PDFs whose objects sit in object streams
// are refused) and XAdES-BES (enveloped XML-DSig); the private key stays with the app: every signature value comes
// from the up-call com.belvovio.digitsign.Utils.signBuffer(DigestInfo, toBeSigned), as in SignerMode.CUSTOM_PROVIDER.
// Timestamp: RFC 3161 request to option 10 (Basic auth from 11/12, policy 73), written as .tsr/.tst/.tsd (RFC 5544)
// or .m7m (MIME p7m + tsr) after the extension of option 8. Verify: writes the XML report the app's parser reads;
// trust anchors come from the run-time setting qdigitsign.trust (a PEM/DER file or a folder of them), revocation
// from the certificates' CRL distribution points (option 13), the VOL status from a POST of the file to option 74.
// Read: writes the content of a .p7m, .tsd or .m7m to option 8.
// Cipher / decipher: option 7 enciphered to option 8 as CMS EnvelopedData for the password of option 3 (PBKDF2), the
// content cipher AES with the key length in bits of option 77 (128, 192 or 256; 256 if unset); decipher reads them back.
// Option 17 (LTV) adds no revocation data to signatures or timestamps here; the global options have no caller and are
// not stood in for.
package com.belvovio.qdigitsign;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.spongycastle.asn1.*;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.cms.CMSObjectIdentifiers;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.asn1.cms.Time;
import org.spongycastle.asn1.ess.ESSCertIDv2;
import org.spongycastle.asn1.ess.SigningCertificateV2;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.tsp.Accuracy;
import org.spongycastle.asn1.x500.AttributeTypeAndValue;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.*;
import org.spongycastle.asn1.x509.qualified.QCStatement;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;
import org.spongycastle.cms.*;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.spongycastle.cms.jcajce.JcePasswordEnvelopedRecipient;
import org.spongycastle.cms.jcajce.JcePasswordRecipientInfoGenerator;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.tsp.*;
import org.spongycastle.tsp.cms.CMSTimeStampedData;
import org.spongycastle.tsp.cms.CMSTimeStampedDataGenerator;
import org.spongycastle.util.Store;
import org.spongycastle.util.encoders.Hex;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.*;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

/**
 * Every init call takes the next handle from a counter and files a fresh option map under it in
 * the shared static table, with the signer mode (or -1) under key -1. The set calls store a
 * non-null value under its option id, and cleanup drops the map; both return UNEXPECTED for an
 * unknown handle. Each action call goes through run, which needs option 7 to name an existing
 * file, then dispatches on a letter and returns 0, a Failure's code, or UNEXPECTED for any other
 * exception. Options are read back through str and num, so a string set for a numeric option is
 * parsed.
 */
@Implements(QDigitSignWrapper.class)
public class ShadowQDigitSignWrapper {
    private static final long BASE = -2080374784L;
    private static final long UNEXPECTED = BASE + 1, FILE_NOT_FOUND = BASE + 2, INVALID_FILE = BASE + 5,
            CERT_NOTFOUND = BASE + 12, NETWORK = BASE + 13, ENCRYPTED = BASE + 17, TS_RESPONSE = BASE + 19,
            TS_TOKEN = BASE + 20, FILE_TYPE = BASE + 23, NO_DETACHED = BASE + 24;
    private static final Provider SC = new BouncyCastleProvider();
    private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
    private static final Map<Long, Map<Integer, Object>> CONTEXTS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1);

    /** A failure that carries the SDK (or up-call) code the action returns. */
    private static final class Failure extends Exception {
        final long code;
        Failure(long code) { this.code = code; }
    }

    // region JNI entry points

    @Implementation
    protected static long qdigitsign_sign_init(int signer, AssetManager am) { return init(signer); }
    @Implementation
    protected static long qdigitsign_verify_init(AssetManager am) { return init(-1); }
    @Implementation
    protected static long qdigitsign_ts_init(AssetManager am) { return init(-1); }
    @Implementation
    protected static long qdigitsign_read_init(AssetManager am) { return init(-1); }

    @Implementation
    protected static long qdigitsign_sign_set_string(long c, int id, String v) { return set(c, id, v); }
    @Implementation
    protected static long qdigitsign_sign_set_int(long c, int id, int v) { return set(c, id, v); }
    @Implementation
    protected static long qdigitsign_verify_set_string(long c, int id, String v) { return set(c, id, v); }
    @Implementation
    protected static long qdigitsign_verify_set_int(long c, int id, int v) { return set(c, id, v); }
    @Implementation
    protected static long qdigitsign_ts_set_string(long c, int id, String v) { return set(c, id, v); }
    @Implementation
    protected static long qdigitsign_ts_set_int(long c, int id, int v) { return set(c, id, v); }
    @Implementation
    protected static long qdigitsign_read_set_string(long c, int id, String v) { return set(c, id, v); }
    @Implementation
    protected static long qdigitsign_read_set_int(long c, int id, int v) { return set(c, id, v); }

    @Implementation
    protected static long qdigitsign_sign_sign(long c) { return run(c, 's'); }
    @Implementation
    protected static long qdigitsign_verify_verify(long c) { return run(c, 'v'); }
    @Implementation
    protected static long qdigitsign_ts_ts(long c) { return run(c, 't'); }
    @Implementation
    protected static long qdigitsign_read_read(long c) { return run(c, 'r'); }

    @Implementation
    protected static long qdigitsign_cipher_init(AssetManager am) { return init(-1); }
    @Implementation
    protected static long qdigitsign_cipher_set_string(long c, int id, String v) { return set(c, id, v); }
    @Implementation
    protected static long qdigitsign_cipher_set_int(long c, int id, int v) { return set(c, id, v); }
    @Implementation
    protected static long qdigitsign_cipher_cipher(long c) { return run(c, 'c'); }
    @Implementation
    protected static long qdigitsign_cipher_decipher(long c) { return run(c, 'd'); }
    @Implementation
    protected static long qdigitsign_cipher_cleanup(long c) { return qdigitsign_sign_cleanup(c); }

    @Implementation
    protected static long qdigitsign_sign_cleanup(long c) { return CONTEXTS.remove(c) == null ? UNEXPECTED : 0; }
    @Implementation
    protected static long qdigitsign_verify_cleanup(long c) { return qdigitsign_sign_cleanup(c); }
    @Implementation
    protected static long qdigitsign_ts_cleanup(long c) { return qdigitsign_sign_cleanup(c); }
    @Implementation
    protected static long qdigitsign_read_cleanup(long c) { return qdigitsign_sign_cleanup(c); }

    // endregion

    private static long init(int mode) {
        long id = NEXT.getAndIncrement();
        Map<Integer, Object> o = new ConcurrentHashMap<>();
        o.put(-1, mode);
        CONTEXTS.put(id, o);
        return id;
    }

    private static long set(long c, int id, Object v) {
        Map<Integer, Object> o = CONTEXTS.get(c);
        if (o == null) return UNEXPECTED;
        if (v != null) o.put(id, v);
        return 0;
    }

    private static long run(long c, char action) {
        Map<Integer, Object> o = CONTEXTS.get(c);
        if (o == null) return UNEXPECTED;
        try {
            File in = new File(str(o, 7));
            if (!in.isFile()) return FILE_NOT_FOUND;
            switch (action) {
                case 's': sign(o, in); break;
                case 't': timestamp(o, in); break;
                case 'v': verify(o, in); break;
                case 'c': case 'd': cipher(o, in, action == 'c'); break;
                default: unwrap(o, in);
            }
            return 0;
        } catch (Failure f) {
            return f.code;
        } catch (Exception e) {
            e.printStackTrace();
            return UNEXPECTED;
        }
    }

    private static String str(Map<Integer, Object> o, int id) {
        Object v = o.get(id);
        return v == null ? null : v.toString();
    }

    private static int num(Map<Integer, Object> o, int id, int def) {
        Object v = o.get(id);
        return v instanceof Integer ? (Integer) v : v != null ? Integer.parseInt(v.toString().trim()) : def;
    }

    private static byte[] sha256(byte[] b) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(b);
    }

    // region Signing

    /** The private key the app holds: signing with it goes through the Utils.signBuffer up-call. */
    private static final class UpcallKey implements PrivateKey {
        public String getAlgorithm() { return "RSA"; }
        public String getFormat() { return null; }
        public byte[] getEncoded() { return null; }
    }

    /** SHA256withRSA whose PKCS#1 input (DigestInfo) is signed by the app through the up-call. */
    public static final class UpcallSignature extends SignatureSpi {
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();
        protected void engineInitSign(PrivateKey k) throws InvalidKeyException {
            if (!(k instanceof UpcallKey)) throw new InvalidKeyException();
            data.reset();
        }
        protected void engineInitVerify(PublicKey k) throws InvalidKeyException { throw new InvalidKeyException(); }
        protected void engineUpdate(byte b) { data.write(b); }
        protected void engineUpdate(byte[] b, int off, int len) { data.write(b, off, len); }
        protected boolean engineVerify(byte[] s) { return false; }
        protected void engineSetParameter(String p, Object v) { }
        protected Object engineGetParameter(String p) { return null; }
        protected byte[] engineSign() throws SignatureException {
            try {
                byte[] md = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
                        sha256(data.toByteArray())).getEncoded(ASN1Encoding.DER);
                Method m = Class.forName("com.belvovio.digitsign.Utils").getMethod("signBuffer", byte[].class, byte[].class);
                Object r = m.invoke(null, md, data.toByteArray());
                Integer code = r == null ? null : (Integer) r.getClass().getField("errorCode").get(r);
                byte[] sig = r == null ? null : (byte[]) r.getClass().getField("signedBuffer").get(r);
                if (code == null || code != 0 || sig == null)
                    throw new SignatureException(new Failure(code == null || code == 0 ? UNEXPECTED : code));
                Integer len = (Integer) r.getClass().getField("signedBufferLen").get(r);
                return len != null && len > 0 && len <= sig.length ? Arrays.copyOf(sig, len) : sig;
            } catch (SignatureException e) {
                throw e;
            } catch (Exception e) {
                throw new SignatureException(e);
            }
        }
    }

    private static final Provider UPCALL = new Provider("QDigitSignUpcall", 1.0, "app key up-call") {
        { put("Signature.SHA256withRSA", UpcallSignature.class.getName()); }
    };

    private static Failure failureOf(Throwable t) {
        for (; t != null; t = t.getCause()) if (t instanceof Failure) return (Failure) t;
        return null;
    }

    private static void sign(Map<Integer, Object> o, File in) throws Exception {
        if (num(o, -1, 0) != SignerMode.CUSTOM_PROVIDER.ordinal()) throw new Failure(UNEXPECTED);
        if (str(o, 64) == null) throw new Failure(CERT_NOTFOUND);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getMimeDecoder().decode(str(o, 64))));
        File out = new File(str(o, 8));
        try {
            switch (num(o, 9, 0)) {
                case DigitSign.DIGITSIGN_FILETYPE_PDF: Files.write(out.toPath(), pades(o, in, cert)); break;
                case DigitSign.DIGITSIGN_FILETYPE_XML: Files.write(out.toPath(), xades(o, in, cert)); break;
                default: Files.write(out.toPath(), cms(o, Files.readAllBytes(in.toPath()), cert, num(o, 6, 0) == 0));
            }
        } catch (Exception e) {
            Failure f = failureOf(e);
            out.delete();
            if (f != null) throw f;
            throw e;
        }
    }

    private static byte[] cms(Map<Integer, Object> o, byte[] content, X509Certificate cert, boolean attached) throws Exception {
        JcaSignerInfoGeneratorBuilder b = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build());
        if (num(o, 5, 0) == 1) {
            // CAdES-BES: the ESS signing-certificate-v2 attribute binds the certificate to the signature
            Attribute sc = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                    new DERSet(new SigningCertificateV2(new ESSCertIDv2(sha256(cert.getEncoded())))));
            b.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(sc)));
        }
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        g.addSignerInfoGenerator(b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(UPCALL).build(new UpcallKey()), cert));
        g.addCertificate(new JcaX509CertificateHolder(cert));
        CMSSignedData sd = g.generate(new CMSProcessableByteArray(content), attached);
        if (str(o, 10) != null) {
            // CAdES-T: a token over each signature value, as unsigned attribute
            List<SignerInformation> signers = new ArrayList<>();
            for (SignerInformation si : sd.getSignerInfos().getSigners()) {
                TimeStampToken t = tsa(o, sha256(si.getSignature())).getTimeStampToken();
                Attribute a = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                        new DERSet(t.toCMSSignedData().toASN1Structure()));
                signers.add(SignerInformation.replaceUnsignedAttributes(si, new AttributeTable(a)));
            }
            sd = CMSSignedData.replaceSigners(sd, new SignerInformationStore(signers));
        }
        return sd.getEncoded();
    }

    // region PAdES

    private static String obj(String pdf, int n) {
        Matcher m = Pattern.compile("(?<![0-9])" + n + "\\s+0\\s+obj\\b").matcher(pdf);
        int start = -1;
        while (m.find()) start = m.end();
        if (start < 0) return null;
        int end = pdf.indexOf("endobj", start);
        return pdf.substring(start, end < 0 ? pdf.length() : end).trim();
    }

    private static int ref(String dict, String key) {
        Matcher m = Pattern.compile(Pattern.quote(key) + "\\s+(\\d+)\\s+\\d+\\s+R").matcher(dict);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    private static void pages(String pdf, int n, List<Integer> out, int depth) throws Failure {
        String node = obj(pdf, n);
        if (node == null || depth > 32) throw new Failure(INVALID_FILE);
        Matcher kids = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]").matcher(node);
        if (!node.matches("(?s).*/Type\\s*/Pages\\b.*") || !kids.find()) {
            out.add(n);
            return;
        }
        Matcher r = Pattern.compile("(\\d+)\\s+\\d+\\s+R").matcher(kids.group(1));
        while (r.find()) pages(pdf, Integer.parseInt(r.group(1)), out, depth + 1);
    }

    /** Adds ref to the array under key of a dictionary (inline or indirect array), or adds the key. */
    private static String addToArray(String pdf, String dict, String key, String ref, Map<Integer, String> changed) {
        Matcher inline = Pattern.compile(Pattern.quote(key) + "\\s*\\[").matcher(dict);
        if (inline.find()) return dict.substring(0, inline.end()) + ref + " " + dict.substring(inline.end());
        int indirect = ref(dict, key);
        if (indirect >= 0) {
            String arr = obj(pdf, indirect);
            changed.put(indirect, arr.substring(0, arr.lastIndexOf(']')) + " " + ref + "]");
            return dict;
        }
        int open = dict.indexOf("<<") + 2;
        return dict.substring(0, open) + key + " [" + ref + "] " + dict.substring(open);
    }

    private static String pdfText(String s) {
        return "(" + s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").replaceAll("[\\r\\n]", " ") + ")";
    }

    private static byte[] deflate(byte[] b) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(bo)) { d.write(b); }
        return bo.toByteArray();
    }

    private static String stream(String dict, byte[] data) {
        return "<< " + dict + " /Length " + data.length + " >>\nstream\n" + new String(data, ISO_8859_1) + "\nendstream";
    }

    private static byte[] pades(Map<Integer, Object> o, File in, X509Certificate cert) throws Exception {
        byte[] pdf = Files.readAllBytes(in.toPath());
        String s = new String(pdf, ISO_8859_1);
        int sx = s.lastIndexOf("startxref");
        if (!s.startsWith("%PDF") || sx < 0) throw new Failure(FILE_TYPE);
        Matcher px = Pattern.compile("startxref\\s+(\\d+)").matcher(s.substring(sx));
        if (!px.find()) throw new Failure(INVALID_FILE);
        long prev = Long.parseLong(px.group(1));
        String trailer = s.substring((int) Math.min(Math.max(s.lastIndexOf("trailer"), prev), sx), sx);
        if (trailer.contains("/Encrypt")) throw new Failure(ENCRYPTED);
        Matcher size = Pattern.compile("/Size\\s+(\\d+)").matcher(trailer);
        int root = ref(trailer, "/Root");
        if (!size.find() || root < 0 || obj(s, root) == null) throw new Failure(INVALID_FILE);
        int sig = Integer.parseInt(size.group(1)), widget = sig + 1, ap = sig + 2, img = sig + 3;
        Map<Integer, String> objs = new TreeMap<>();
        String catalog = obj(s, root);
        List<Integer> pageList = new ArrayList<>();
        pages(s, ref(catalog, "/Pages"), pageList, 0);
        boolean visible = o.containsKey(31) && o.containsKey(32);
        int page = pageList.get(visible ? Math.min(Math.max(num(o, 28, 1), 1), pageList.size()) - 1 : 0);
        // The widget goes into the page's /Annots and the catalog's /AcroForm /Fields
        objs.put(page, addToArray(s, obj(s, page), "/Annots", widget + " 0 R", objs));
        int acro = ref(catalog, "/AcroForm");
        if (acro >= 0) {
            String form = addToArray(s, obj(s, acro), "/Fields", widget + " 0 R", objs);
            objs.put(acro, form.contains("/SigFlags") ? form : form.replaceFirst("<<", "<< /SigFlags 3"));
        } else if (catalog.contains("/AcroForm")) {
            catalog = addToArray(s, catalog, "/Fields", widget + " 0 R", objs);
            if (!catalog.contains("/SigFlags")) catalog = catalog.replaceFirst("/AcroForm\\s*<<", "/AcroForm << /SigFlags 3");
        } else {
            catalog = catalog.replaceFirst("<<", "<< /AcroForm << /Fields [" + widget + " 0 R] /SigFlags 3 >>");
        }
        objs.put(root, catalog);
        // Appearance: the image (78 fills the box; 33 at the left, or behind the text with position 0) and the lines
        int l = num(o, 29, 0), b = num(o, 30, 0), w = visible ? num(o, 31, 0) : 0, h = visible ? num(o, 32, 0) : 0;
        StringBuilder content = new StringBuilder();
        String xobj = "";
        String imagePath = str(o, 78) != null ? str(o, 78) : str(o, 33);
        float textLeft = 2;
        if (visible && imagePath != null && new File(imagePath).isFile()) {
            BufferedImage bi = ImageIO.read(new File(imagePath));
            if (bi != null) {
                ByteArrayOutputStream rgb = new ByteArrayOutputStream();
                for (int y = 0; y < bi.getHeight(); y++)
                    for (int x = 0; x < bi.getWidth(); x++) {
                        int p = bi.getRGB(x, y), a = p >>> 24;
                        for (int sh = 16; sh >= 0; sh -= 8) rgb.write((((p >> sh) & 255) * a + 255 * (255 - a)) / 255);
                    }
                objs.put(img, stream("/Type /XObject /Subtype /Image /Width " + bi.getWidth() + " /Height " + bi.getHeight()
                        + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode", deflate(rgb.toByteArray())));
                xobj = " /XObject << /Im1 " + img + " 0 R >>";
                boolean left = str(o, 78) == null && num(o, 40, 0) == 1;
                float boxW = left ? w / 2f : w, scale = Math.min(boxW / bi.getWidth(), (float) h / bi.getHeight());
                content.append(String.format(Locale.US, "q %.2f 0 0 %.2f %.2f %.2f cm /Im1 Do Q\n", bi.getWidth() * scale,
                        bi.getHeight() * scale, (boxW - bi.getWidth() * scale) / 2, (h - bi.getHeight() * scale) / 2));
                if (left) textLeft = boxW + 2;
            }
        }
        if (visible && str(o, 78) == null) {
            int[][] lines = {{51, 26}, {69, 70}, {52, 25}, {53, 27}, {71, 72}};
            List<String> texts = new ArrayList<>();
            for (int[] line : lines)
                if (str(o, line[1]) != null) texts.add((str(o, line[0]) != null ? str(o, line[0]) + " " : "") + str(o, line[1]));
            float fs = num(o, 42, 12), ls = num(o, 41, 15), k = Math.min(1f, h / Math.max(1f, texts.size() * ls));
            content.append(String.format(Locale.US, "BT /F1 %.2f Tf %.2f TL %.2f %.2f Td", fs * k, ls * k, textLeft, h - fs * k));
            for (String t : texts) content.append(' ').append(pdfText(t)).append(" Tj T*");
            content.append(" ET\n");
        }
        objs.put(ap, stream("/Type /XObject /Subtype /Form /BBox [0 0 " + w + " " + h + "] /Resources << /Font << /F1 << /Type /Font"
                + " /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >> >>" + xobj + " >>", content.toString().getBytes(ISO_8859_1)));
        objs.put(widget, "<< /Type /Annot /Subtype /Widget /FT /Sig /F 132 /T (Signature" + sig + ") /V " + sig + " 0 R /P " + page
                + " 0 R /Rect [" + l + " " + b + " " + (l + w) + " " + (b + h) + "] /AP << /N " + ap + " 0 R >> >>");
        char[] zeros = new char[32768];
        Arrays.fill(zeros, '0');
        String placeholder = "[0 0000000000 0000000000 0000000000]";
        objs.put(sig, "<< /Type /Sig /Filter /Adobe.PPKLite /SubFilter /" + (str(o, 18) != null ? str(o, 18) : "ETSI.CAdES.detached")
                + " /M (D:" + new SimpleDateFormat("yyyyMMddHHmmss'Z'", Locale.US) {{ setTimeZone(TimeZone.getTimeZone("UTC")); }}.format(new Date())
                + ") /ByteRange " + placeholder + " /Contents <" + new String(zeros) + "> >>");
        // Incremental update: the changed and new objects, their xref section and a trailer pointing back
        StringBuilder upd = new StringBuilder(s.endsWith("\n") ? "" : "\n");
        Map<Integer, Integer> offsets = new TreeMap<>();
        for (Map.Entry<Integer, String> e : objs.entrySet()) {
            offsets.put(e.getKey(), pdf.length + upd.length());
            upd.append(e.getKey()).append(" 0 obj\n").append(e.getValue()).append("\nendobj\n");
        }
        int xref = pdf.length + upd.length();
        upd.append("xref\n");
        for (Map.Entry<Integer, Integer> e : offsets.entrySet())
            upd.append(e.getKey()).append(" 1\n").append(String.format("%010d 00000 n \n", e.getValue()));
        Matcher info = Pattern.compile("/Info\\s+\\d+\\s+\\d+\\s+R").matcher(trailer);
        Matcher id = Pattern.compile("/ID\\s*\\[[^\\]]*\\]").matcher(trailer);
        upd.append("trailer\n<< /Size ").append(Math.max(sig + 3, Collections.max(objs.keySet()) + 1)).append(" /Root ").append(root)
                .append(" 0 R /Prev ").append(prev).append(info.find() ? " " + info.group() : "").append(id.find() ? " " + id.group() : "")
                .append(" >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        String all = s + upd;
        int cs = all.indexOf("/Contents <", offsets.get(sig)) + 10, ce = cs + zeros.length + 2;
        String range = String.format("[0 %d %d %d]", cs, ce, all.length() - ce);
        int pr = all.indexOf(placeholder, offsets.get(sig));
        all = all.substring(0, pr) + range + new String(new char[placeholder.length() - range.length()]).replace('\0', ' ')
                + all.substring(pr + placeholder.length());
        byte[] out = all.getBytes(ISO_8859_1);
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        signed.write(out, 0, cs);
        signed.write(out, ce, out.length - ce);
        byte[] hex = Hex.encode(cms(o, signed.toByteArray(), cert, false));
        if (hex.length > zeros.length) throw new Failure(UNEXPECTED);
        System.arraycopy(hex, 0, out, cs + 1, hex.length);
        return out;
    }

    // endregion

    // region XAdES

    private static Document parseXml(byte[] b) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(b));
    }

    private static byte[] xades(Map<Integer, Object> o, File in, X509Certificate cert) throws Exception {
        Document doc;
        try {
            doc = parseXml(Files.readAllBytes(in.toPath()));
        } catch (org.xml.sax.SAXException e) {
            throw new Failure(FILE_TYPE);
        }
        XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
        DigestMethod sha256 = f.newDigestMethod(DigestMethod.SHA256, null);
        String sigId = "Signature-" + UUID.randomUUID(), propsId = sigId + "-SignedProperties";
        // XAdES-BES qualifying properties: signing time and the signing certificate's digest
        Element qp = doc.createElementNS(XADES, "xades:QualifyingProperties");
        qp.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", XADES);
        qp.setAttribute("Target", "#" + sigId);
        Element sp = (Element) qp.appendChild(doc.createElementNS(XADES, "xades:SignedProperties"));
        sp.setAttribute("Id", propsId);
        sp.setIdAttribute("Id", true);
        Element ssp = (Element) sp.appendChild(doc.createElementNS(XADES, "xades:SignedSignatureProperties"));
        ssp.appendChild(doc.createElementNS(XADES, "xades:SigningTime")).setTextContent(
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US) {{ setTimeZone(TimeZone.getTimeZone("UTC")); }}.format(new Date()));
        Element c = (Element) ssp.appendChild(doc.createElementNS(XADES, "xades:SigningCertificate"))
                .appendChild(doc.createElementNS(XADES, "xades:Cert"));
        Element cd = (Element) c.appendChild(doc.createElementNS(XADES, "xades:CertDigest"));
        ((Element) cd.appendChild(doc.createElementNS(XMLSignature.XMLNS, "ds:DigestMethod"))).setAttribute("Algorithm", DigestMethod.SHA256);
        cd.appendChild(doc.createElementNS(XMLSignature.XMLNS, "ds:DigestValue")).setTextContent(Base64.getEncoder().encodeToString(sha256(cert.getEncoded())));
        Element is = (Element) c.appendChild(doc.createElementNS(XADES, "xades:IssuerSerial"));
        is.appendChild(doc.createElementNS(XMLSignature.XMLNS, "ds:X509IssuerName")).setTextContent(cert.getIssuerX500Principal().getName());
        is.appendChild(doc.createElementNS(XMLSignature.XMLNS, "ds:X509SerialNumber")).setTextContent(cert.getSerialNumber().toString());
        List<Reference> refs = Arrays.asList(
                f.newReference("", sha256, Collections.singletonList(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null),
                f.newReference("#" + propsId, sha256, null, "http://uri.etsi.org/01903#SignedProperties", null));
        SignedInfo si = f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                f.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), refs);
        KeyInfoFactory kf = f.getKeyInfoFactory();
        XMLObject props = f.newXMLObject(Collections.singletonList(new javax.xml.crypto.dom.DOMStructure(qp)), null, null, null);
        XMLSignature xs = f.newXMLSignature(si, kf.newKeyInfo(Collections.singletonList(kf.newX509Data(Collections.singletonList(cert)))),
                Collections.singletonList(props), sigId, null);
        DOMSignContext ctx = new DOMSignContext(new UpcallKey(), doc.getDocumentElement());
        ctx.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", UPCALL);
        ctx.setIdAttributeNS(sp, null, "Id");
        ctx.setDefaultNamespacePrefix("ds");
        xs.sign(ctx);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newDefaultInstance()
                .newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        byte[] tsTarget = null;
        if (str(o, 10) != null) {
            // XAdES-T: a token over the signature value, in UnsignedProperties
            Document signed = parseXml(out.toByteArray());
            NodeList sv = signed.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue");
            Element last = (Element) sv.item(sv.getLength() - 1);
            tsTarget = Base64.getMimeDecoder().decode(last.getTextContent());
            byte[] token = tsa(o, sha256(tsTarget)).getTimeStampToken().getEncoded();
            NodeList qps = signed.getElementsByTagNameNS(XADES, "QualifyingProperties");
            Element qpe = (Element) qps.item(qps.getLength() - 1);
            Element ets = (Element) qpe.appendChild(signed.createElementNS(XADES, "xades:UnsignedProperties"))
                    .appendChild(signed.createElementNS(XADES, "xades:UnsignedSignatureProperties"))
                    .appendChild(signed.createElementNS(XADES, "xades:SignatureTimeStamp"))
                    .appendChild(signed.createElementNS(XADES, "xades:EncapsulatedTimeStamp"));
            ets.setTextContent(Base64.getEncoder().encodeToString(token));
            out.reset();
            TransformerFactory.newDefaultInstance()
                    .newTransformer().transform(new DOMSource(signed), new StreamResult(out));
        }
        return out.toByteArray();
    }

    // endregion

    // endregion

    // region Timestamp

    private static TimeStampResponse tsa(Map<Integer, Object> o, byte[] sha256) throws Exception {
        TimeStampRequestGenerator g = new TimeStampRequestGenerator();
        g.setCertReq(true);
        if (str(o, 73) != null) g.setReqPolicy(new ASN1ObjectIdentifier(str(o, 73)));
        TimeStampRequest req = g.generate(TSPAlgorithms.SHA256, sha256, new BigInteger(64, new SecureRandom()));
        byte[] body = req.getEncoded();
        HttpURLConnection con;
        try {
            con = (HttpURLConnection) new URL(str(o, 10)).openConnection();
        } catch (IOException e) {
            throw new Failure(BASE + 18);
        }
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/timestamp-query");
        if (str(o, 11) != null)
            con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (str(o, 11) + ":" + (str(o, 12) != null ? str(o, 12) : "")).getBytes(StandardCharsets.UTF_8)));
        TimeStampResponse resp;
        try {
            try (OutputStream os = con.getOutputStream()) { os.write(body); }
            if (con.getResponseCode() != 200) throw new Failure(TS_RESPONSE);
            try (InputStream is = con.getInputStream()) { resp = new TimeStampResponse(is); }
        } catch (IOException e) {
            throw new Failure(NETWORK);
        } catch (TSPException e) {
            throw new Failure(TS_RESPONSE);
        } finally {
            con.disconnect();
        }
        try {
            resp.validate(req);
        } catch (TSPException e) {
            throw new Failure(TS_RESPONSE);
        }
        if (resp.getTimeStampToken() == null) throw new Failure(TS_TOKEN);
        return resp;
    }

    private static void timestamp(Map<Integer, Object> o, File in) throws Exception {
        String outPath = str(o, 8);
        String ext = outPath.substring(outPath.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (!Arrays.asList("tsr", "tst", "tsd", "m7m").contains(ext)) throw new Failure(FILE_TYPE);
        byte[] content = Files.readAllBytes(in.toPath());
        TimeStampResponse resp = tsa(o, sha256(content));
        byte[] out;
        switch (ext) {
            case "tsr": out = resp.getEncoded(); break;
            case "tst": out = resp.getTimeStampToken().getEncoded(); break;
            case "tsd": out = new CMSTimeStampedDataGenerator().generate(resp.getTimeStampToken(), content).getEncoded(); break;
            default: out = m7m(in.getName(), content, resp.getEncoded());
        }
        Files.write(new File(outPath).toPath(), out);
    }

    private static byte[] m7m(String name, byte[] content, byte[] tsr) {
        String bound = "----=_Part_" + UUID.randomUUID().toString().replace("-", ""), nl = "\r\n";
        Base64.Encoder e = Base64.getMimeEncoder(76, nl.getBytes(ISO_8859_1));
        String type = name.toLowerCase(Locale.ROOT).endsWith(".p7m") ? "application/pkcs7-mime; smime-type=signed-data" : "application/octet-stream";
        return ("MIME-Version: 1.0" + nl + "Content-Type: multipart/mixed; boundary=\"" + bound + "\"" + nl + nl
                + "--" + bound + nl + "Content-Type: " + type + "; name=\"" + name + "\"" + nl + "Content-Transfer-Encoding: base64" + nl
                + "Content-Disposition: attachment; filename=\"" + name + "\"" + nl + nl + e.encodeToString(content) + nl
                + "--" + bound + nl + "Content-Type: application/timestamp-reply; name=\"" + name + ".tsr\"" + nl
                + "Content-Transfer-Encoding: base64" + nl + "Content-Disposition: attachment; filename=\"" + name + ".tsr\"" + nl + nl
                + e.encodeToString(tsr) + nl + "--" + bound + "--" + nl).getBytes(ISO_8859_1);
    }

    /** The parts of an M7M: [0] the content (the p7m), [1] the time-stamp response; null if not MIME. */
    private static byte[][] m7mParts(byte[] file) {
        String s = new String(file, ISO_8859_1);
        Matcher bm = Pattern.compile("boundary=\"?([^\"\\r\\n;]+)\"?", Pattern.CASE_INSENSITIVE).matcher(s);
        if (!s.regionMatches(true, 0, "MIME-Version", 0, 12) && !s.regionMatches(true, 0, "Content-Type", 0, 12) || !bm.find()) return null;
        byte[][] parts = new byte[2][];
        for (String part : s.split(Pattern.quote("--" + bm.group(1)))) {
            int body = part.indexOf("\r\n\r\n") >= 0 ? part.indexOf("\r\n\r\n") + 4 : part.indexOf("\n\n") + 2;
            if (body < 2) continue;
            String head = part.substring(0, body).toLowerCase(Locale.ROOT);
            byte[] data = head.contains("base64") ? Base64.getMimeDecoder().decode(part.substring(body).trim())
                    : part.substring(body).getBytes(ISO_8859_1);
            parts[head.contains("timestamp-reply") || head.contains(".tsr") ? 1 : 0] = data;
        }
        return parts[0] != null && parts[1] != null ? parts : null;
    }

    // endregion

    // region Cipher

    private static void cipher(Map<Integer, Object> o, File in, boolean encipher) throws Exception {
        if (str(o, 3) == null) throw new Failure(UNEXPECTED);
        char[] password = str(o, 3).toCharArray();
        byte[] data = Files.readAllBytes(in.toPath()), out;
        if (encipher) {
            ASN1ObjectIdentifier alg;
            switch (num(o, DigitSign.DIGITSIGN_OPT_CIPHER_ALGO, 256)) {
                case 128: alg = CMSAlgorithm.AES128_CBC; break;
                case 192: alg = CMSAlgorithm.AES192_CBC; break;
                case 256: alg = CMSAlgorithm.AES256_CBC; break;
                default: throw new Failure(UNEXPECTED);
            }
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            CMSEnvelopedDataGenerator g = new CMSEnvelopedDataGenerator();
            g.addRecipientInfoGenerator(new JcePasswordRecipientInfoGenerator(alg, password).setProvider(SC)
                    .setPasswordConversionScheme(PasswordRecipient.PKCS5_SCHEME2_UTF8).setSaltAndIterationCount(salt, 10000));
            out = g.generate(new CMSProcessableByteArray(data), new JceCMSContentEncryptorBuilder(alg).setProvider(SC).build()).getEncoded();
        } else {
            if (!CMSObjectIdentifiers.envelopedData.equals(contentType(data))) throw new Failure(FILE_TYPE);
            RecipientInformation r = new CMSEnvelopedData(der(data)).getRecipientInfos().getRecipients().iterator().next();
            try {
                out = r.getContent(new JcePasswordEnvelopedRecipient(password).setProvider(SC)
                        .setPasswordConversionScheme(PasswordRecipient.PKCS5_SCHEME2_UTF8));
            } catch (CMSException e) {
                throw new Failure(UNEXPECTED);
            }
        }
        Files.write(new File(str(o, 8)).toPath(), out);
    }

    // endregion

    // region Read

    private static void unwrap(Map<Integer, Object> o, File in) throws Exception {
        byte[] file = Files.readAllBytes(in.toPath()), content;
        byte[][] mime = m7mParts(file);
        if (mime != null) content = mime[0];
        else {
            ASN1ObjectIdentifier type = contentType(file);
            if (CMSObjectIdentifiers.signedData.equals(type)) {
                CMSTypedData c = new CMSSignedData(der(file)).getSignedContent();
                if (c == null) throw new Failure(BASE + 3);
                content = (byte[]) c.getContent();
            } else if (CMSObjectIdentifiers.timestampedData.equals(type)) {
                content = new CMSTimeStampedData(der(file)).getContent();
            } else throw new Failure(FILE_TYPE);
        }
        Files.write(new File(str(o, 8)).toPath(), content);
    }

    /** The DER bytes of a file that may also be Base64 text. */
    private static byte[] der(byte[] b) {
        if (b.length > 0 && b[0] == 0x30) return b;
        try {
            return Base64.getMimeDecoder().decode(new String(b, ISO_8859_1).replaceAll("-----[^-]+-----", "").trim());
        } catch (IllegalArgumentException e) {
            return b;
        }
    }

    private static ASN1ObjectIdentifier contentType(byte[] file) {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(new ASN1InputStream(der(file)).readObject());
            return seq.getObjectAt(0) instanceof ASN1ObjectIdentifier ? (ASN1ObjectIdentifier) seq.getObjectAt(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    // endregion

    // region Verify

    private static final SimpleDateFormat UTC = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);
    static { UTC.setTimeZone(TimeZone.getTimeZone("UTC")); }
    private static final String[] ERRORS = {"ERROR_SIGNATURE", "ERROR_CERT_VALIDITY", "ERROR_CERT_TRUSTED", "ERROR_CERT_REVOKED",
            "ERROR_CERT_UNKNOWN", "ERROR_CERT_QUALIFIED", "ERROR_CERT_SHA256", "ERROR_SHA256", "ERROR_SIGNED_ATTRIBUTE_CT",
            "ERROR_SIGNED_ATTRIBUTE_MD"};
    private static final String[] QC = {"qcCompliance", "qcLimitValue", "qcRetentionPeriod", "qcSSCD", "qcPDS", "qcType"};

    private static String esc(Object s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** What one verification run knows: options, the VOL answer and the trust anchors. */
    private static final class Run {
        final Map<Integer, Object> o;
        final String fileName;
        Integer vol;
        final List<X509Certificate> anchors = new ArrayList<>();
        Run(Map<Integer, Object> o, String fileName) { this.o = o; this.fileName = fileName; }
    }

    private static synchronized void verify(Map<Integer, Object> o, File in) throws Exception {
        byte[] file = Files.readAllBytes(in.toPath());
        Run run = new Run(o, in.getName());
        String trust = System.getProperty("qdigitsign.trust");
        if (trust != null) {
            File t = new File(trust);
            for (File f : t.isDirectory() ? Objects.requireNonNull(t.listFiles()) : new File[]{t})
                try (InputStream is = new FileInputStream(f)) {
                    for (java.security.cert.Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(is))
                        run.anchors.add((X509Certificate) c);
                } catch (Exception ignored) {
                    // not a certificate file
                }
        }
        if (str(o, 74) != null) run.vol = vol(o, file);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<QDigitSign release=\"1.0\">\n");
        String s = new String(file, ISO_8859_1);
        byte[][] mime;
        if (s.startsWith("%PDF")) {
            Matcher br = Pattern.compile("/ByteRange\\s*\\[\\s*(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s*\\]").matcher(s);
            while (br.find()) {
                int b = Integer.parseInt(br.group(2)), c = Integer.parseInt(br.group(3)), d = Integer.parseInt(br.group(4));
                ByteArrayOutputStream signed = new ByteArrayOutputStream();
                signed.write(file, 0, b);
                signed.write(file, c, Math.min(d, file.length - c));
                String hex = s.substring(b + 1, c - 1).replaceAll("[^0-9A-Fa-f]", "");
                CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(signed.toByteArray()), Hex.decode(hex));
                signers(run, x, sd, 0, "PDF file");
            }
        } else if ((mime = m7mParts(file)) != null) {
            timeStampNode(run, x, new TimeStampResponse(mime[1]).getTimeStampToken(), mime[0], "M7M file", 0);
            if (contentType(mime[0]) != null) cmsFile(run, x, mime[0], null, 1);
        } else if (s.trim().startsWith("<") || s.startsWith("\uFEFF") || s.startsWith("\u00EF\u00BB\u00BF")) {
            xmlSignatures(run, x, file);
        } else {
            byte[] der = der(file);
            ASN1ObjectIdentifier type = contentType(der);
            byte[] detached = str(o, 16) != null ? Files.readAllBytes(new File(str(o, 16)).toPath()) : null;
            if (CMSObjectIdentifiers.timestampedData.equals(type)) {
                CMSTimeStampedData tsd = new CMSTimeStampedData(der);
                for (TimeStampToken t : tsd.getTimeStampTokens()) timeStampNode(run, x, t, tsd.getContent(), "TSD file", 0);
                if (contentType(tsd.getContent()) != null) cmsFile(run, x, tsd.getContent(), null, 1);
            } else if (CMSObjectIdentifiers.signedData.equals(type)) {
                CMSSignedData sd = new CMSSignedData(der);
                if (PKCSObjectIdentifiers.id_ct_TSTInfo.equals(sd.getSignedContentTypeOID() == null ? null : new ASN1ObjectIdentifier(sd.getSignedContentTypeOID()))) {
                    if (detached == null) throw new Failure(NO_DETACHED);
                    timeStampNode(run, x, new TimeStampToken(sd), detached, "TST file", 0);
                } else cmsFile(run, x, der, detached, 0);
            } else {
                TimeStampResponse r;
                try {
                    r = new TimeStampResponse(der);
                } catch (Exception e) {
                    throw new Failure(INVALID_FILE);
                }
                if (detached == null) throw new Failure(NO_DETACHED);
                if (r.getTimeStampToken() == null) throw new Failure(TS_TOKEN);
                timeStampNode(run, x, r.getTimeStampToken(), detached, "TSR file", 0);
            }
        }
        x.append("</QDigitSign>\n");
        Files.write(new File(str(o, 8)).toPath(), x.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A CMS file (p7m, or p7s with its detached content); an enveloped p7m is verified one level deeper. */
    private static void cmsFile(Run run, StringBuilder x, byte[] der, byte[] detached, int level) throws Exception {
        CMSSignedData sd = detached != null ? new CMSSignedData(new CMSProcessableByteArray(detached), der) : new CMSSignedData(der);
        signers(run, x, sd, level, "PKCS7 file");
        if (detached == null && sd.getSignedContent() != null) {
            byte[] inner = (byte[]) sd.getSignedContent().getContent();
            if (CMSObjectIdentifiers.signedData.equals(contentType(inner))) cmsFile(run, x, inner, null, level + 1);
        }
    }

    private static void signers(Run run, StringBuilder x, CMSSignedData sd, int level, String filetype) throws Exception {
        for (SignerInformation si : sd.getSignerInfos().getSigners())
            signerNode(run, x, "signature", si, sd.getCertificates(), level, filetype);
    }

    private static X509Certificate certOf(Store<X509CertificateHolder> store, SignerId sid) throws Exception {
        Collection<X509CertificateHolder> m = store.getMatches(sid);
        return m.isEmpty() ? null : new JcaX509CertificateConverter().getCertificate(m.iterator().next());
    }

    @SuppressWarnings("unchecked")
    private static void signerNode(Run run, StringBuilder x, String tag, SignerInformation si, Store certs, int level, String filetype) throws Exception {
        X509Certificate cert = certOf(certs, si.getSID());
        Set<String> errors = new LinkedHashSet<>();
        boolean ok;
        try {
            ok = cert != null && si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(SC).build(cert));
        } catch (Exception e) {
            ok = false;
            if (e.getMessage() != null && e.getMessage().contains("message-digest")) errors.add("ERROR_SIGNED_ATTRIBUTE_MD");
        }
        if (!ok) errors.add("ERROR_SIGNATURE");
        AttributeTable signed = si.getSignedAttributes(), unsigned = si.getUnsignedAttributes();
        if (signed != null && signed.get(CMSAttributes.contentType) == null) errors.add("ERROR_SIGNED_ATTRIBUTE_CT");
        if (!NISTObjectIdentifiers.id_sha256.getId().equals(si.getDigestAlgOID())
                && !NISTObjectIdentifiers.id_sha512.getId().equals(si.getDigestAlgOID())
                && !NISTObjectIdentifiers.id_sha384.getId().equals(si.getDigestAlgOID())) errors.add("ERROR_SHA256");
        Date signingTime = signed != null && signed.get(CMSAttributes.signingTime) != null
                ? Time.getInstance(signed.get(CMSAttributes.signingTime).getAttrValues().getObjectAt(0)).getDate() : null;
        TimeStampToken token = null;
        if (unsigned != null && unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken) != null)
            token = new TimeStampToken(new CMSSignedData(unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken)
                    .getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
        Date at = token != null ? token.getTimeStampInfo().getGenTime() : signingTime != null ? signingTime : new Date();
        x.append('<').append(tag).append(tag.equals("signature") ? " filename=\"" + esc(run.fileName) + "\" signatureLevel=\"" + level + "\"" : "")
                .append(" filetype=\"").append(esc(filetype)).append("\" cadesCompliant=\"")
                .append(signed != null && signed.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2) != null).append("\">\n");
        if (signingTime != null) x.append("<signedAttributes><signingTime>").append(UTC.format(signingTime)).append("</signingTime></signedAttributes>\n");
        x.append("<digestAlgorithm>").append(si.getDigestAlgOID()).append("</digestAlgorithm>\n");
        certificateParts(run, x, cert, at, certs, errors);
        if (token != null) {
            x.append("<signatureTimeStamp filetype=\"").append(esc(filetype)).append("\" cadesCompliant=\"true\">\n");
            timeStampBody(run, x, token, si.getSignature());
            x.append("</signatureTimeStamp>\n");
        }
        for (SignerInformation cs : si.getCounterSignatures().getSigners()) signerNode(run, x, "countersigner", cs, certs, level, filetype);
        x.append("</").append(tag).append(">\n");
    }

    private static void timeStampNode(Run run, StringBuilder x, TimeStampToken t, byte[] data, String filetype, int level) throws Exception {
        String detached = str(run.o, 16);
        x.append("<timeStamp filename=\"").append(esc(run.fileName)).append("\" filetype=\"").append(filetype)
                .append("\" signatureLevel=\"").append(level).append('"')
                .append(detached != null ? " detachedDocument=\"" + esc(new File(detached).getName()) + "\"" : "").append(">\n");
        timeStampBody(run, x, t, data);
        x.append("</timeStamp>\n");
    }

    /** The children of a timestamp node; data is what the token's imprint must match. */
    @SuppressWarnings("unchecked")
    private static void timeStampBody(Run run, StringBuilder x, TimeStampToken t, byte[] data) throws Exception {
        Set<String> errors = new LinkedHashSet<>();
        TimeStampTokenInfo info = t.getTimeStampInfo();
        X509Certificate cert = certOf(t.getCertificates(), t.getSID());
        try {
            t.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(SC).build(cert));
            String alg = info.getMessageImprintAlgOID().getId();
            byte[] hash = MessageDigest.getInstance(alg, SC).digest(data);
            if (!Arrays.equals(hash, info.getMessageImprintDigest())) errors.add("ERROR_SIGNATURE");
        } catch (Exception e) {
            errors.add("ERROR_SIGNATURE");
        }
        x.append("<timeStampSerial>").append(info.getSerialNumber().toString(16)).append("</timeStampSerial>\n")
                .append("<timeStampImprintAlgorithm>").append(info.getMessageImprintAlgOID()).append("</timeStampImprintAlgorithm>\n")
                .append("<timeStampDate>").append(UTC.format(info.getGenTime())).append("</timeStampDate>\n");
        Accuracy acc = info.getGenTimeAccuracy() != null ? info.toASN1Structure().getAccuracy() : null;
        if (acc != null)
            x.append("<accuracy><seconds>").append(acc.getSeconds() != null ? acc.getSeconds() : 0).append("</seconds><millis>")
                    .append(acc.getMillis() != null ? acc.getMillis() : 0).append("</millis><micros>")
                    .append(acc.getMicros() != null ? acc.getMicros() : 0).append("</micros></accuracy>\n");
        certificateParts(run, x, cert, info.getGenTime(), t.getCertificates(), errors);
    }

    /** Certificate checks at time `at` and the nodes that describe the certificate, then errors and status. */
    private static void certificateParts(Run run, StringBuilder x, X509Certificate cert, Date at, Store<X509CertificateHolder> certs,
                                         Set<String> errors) throws Exception {
        boolean qualified = false;
        if (cert != null) {
            try {
                cert.checkValidity(at);
            } catch (Exception e) {
                errors.add("ERROR_CERT_VALIDITY");
            }
            if (!trusted(run, cert, certs)) errors.add("ERROR_CERT_TRUSTED");
            if (!cert.getSigAlgName().toUpperCase(Locale.ROOT).matches("SHA(256|384|512).*")) errors.add("ERROR_CERT_SHA256");
            if (num(run.o, 13, 0) == 1) revocation(x, cert, errors);
            x.append("<subject>").append(names(X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()))).append("</subject>\n")
                    .append("<issuer>").append(names(X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()))).append("</issuer>\n");
            byte[] qcExt = cert.getExtensionValue(Extension.qCStatements.getId());
            if (qcExt != null) {
                x.append("<qcStatements>");
                for (ASN1Encodable e : ASN1Sequence.getInstance(ASN1OctetString.getInstance(qcExt).getOctets())) {
                    String id = QCStatement.getInstance(e).getStatementId().getId();
                    int n = id.startsWith("0.4.0.1862.1.") ? Integer.parseInt(id.substring(13)) : 0;
                    qualified |= n == 1;
                    x.append('<').append(n >= 1 && n <= QC.length ? QC[n - 1] : "qcStatement").append("/>");
                }
                x.append("</qcStatements>\n");
            }
            byte[] pol = cert.getExtensionValue(Extension.certificatePolicies.getId());
            if (pol != null) {
                x.append("<policyInformationList>");
                for (PolicyInformation pi : CertificatePolicies.getInstance(ASN1OctetString.getInstance(pol).getOctets()).getPolicyInformation())
                    x.append("<policyInformation><policyID>").append(pi.getPolicyIdentifier().getId()).append("</policyID></policyInformation>");
                x.append("</policyInformationList>\n");
            }
            x.append("<certificate>-----BEGIN CERTIFICATE-----\n").append(Base64.getMimeEncoder().encodeToString(cert.getEncoded()))
                    .append("\n-----END CERTIFICATE-----</certificate>\n")
                    .append("<serial>").append(cert.getSerialNumber().toString(16)).append("</serial>\n")
                    .append("<certNotBefore>").append(UTC.format(cert.getNotBefore())).append("</certNotBefore>\n")
                    .append("<certNotAfter>").append(UTC.format(cert.getNotAfter())).append("</certNotAfter>\n");
        }
        if (!qualified) errors.add("ERROR_CERT_QUALIFIED");
        int mask = 0;
        StringBuilder list = new StringBuilder();
        for (String e : errors) {
            int flag = 1 << Math.max(0, Arrays.asList(ERRORS).indexOf(e));
            mask |= flag;
            list.append("<error failure=\"").append(e).append("\" description=\"").append(e.toLowerCase(Locale.ROOT).replace('_', ' '))
                    .append("\" flag=\"").append(flag).append("\" flaghex=\"0x").append(Integer.toHexString(flag)).append("\"/>");
        }
        x.append("<detailedErrors bitmask=\"").append(mask).append("\" bitmaskhex=\"0x").append(Integer.toHexString(mask)).append("\">")
                .append(list).append("</detailedErrors>\n");
        // Legal value: a qualified certificate, trusted and valid at signing time
        boolean legal = qualified && !errors.contains("ERROR_CERT_TRUSTED") && !errors.contains("ERROR_CERT_VALIDITY");
        x.append("<legalReference status=\"").append(legal ? "OK" : "KO").append("\">0</legalReference>\n")
                .append("<verificationTime>").append(UTC.format(new Date())).append("</verificationTime>\n");
        if (run.vol != null) x.append("<volHttpStatusCode>").append(run.vol).append("</volHttpStatusCode>\n");
        errors.remove("ERROR_CERT_QUALIFIED");
        x.append("<status>").append(errors.isEmpty() && legal ? "OK" : "KO")
                .append("</status>\n");
    }

    private static String names(X500Name name) {
        Map<String, String> known = new HashMap<>();
        String[][] pairs = {{"2.5.4.3", "CN"}, {"2.5.4.42", "GN"}, {"2.5.4.4", "SN"}, {"2.5.4.5", "SER"}, {"2.5.4.10", "O"},
                {"2.5.4.11", "OU"}, {"2.5.4.6", "C"}, {"2.5.4.7", "L"}, {"2.5.4.8", "ST"}};
        for (String[] p : pairs) known.put(p[0], p[1]);
        StringBuilder b = new StringBuilder();
        for (RDN rdn : name.getRDNs())
            for (AttributeTypeAndValue tv : rdn.getTypesAndValues()) {
                String tag = known.get(tv.getType().getId()), v = esc(tv.getValue().toString());
                b.append(tag != null ? "<" + tag + ">" + v + "</" + tag + ">"
                        : "<unknownOID OID=\"" + tv.getType().getId() + "\">" + v + "</unknownOID>");
            }
        return b.toString();
    }

    /** Builds the chain from the file's certificates up to a trust anchor, checking every link's signature. */
    @SuppressWarnings("unchecked")
    private static boolean trusted(Run run, X509Certificate cert, Store<X509CertificateHolder> certs) throws Exception {
        List<X509Certificate> pool = new ArrayList<>(run.anchors);
        for (X509CertificateHolder h : certs.getMatches(null)) pool.add(new JcaX509CertificateConverter().getCertificate(h));
        X509Certificate cur = cert;
        for (int depth = 0; depth < 10 && cur != null; depth++) {
            if (run.anchors.contains(cur)) return true;
            X509Certificate next = null;
            for (X509Certificate c : pool)
                if (c.getSubjectX500Principal().equals(cur.getIssuerX500Principal()))
                    try {
                        cur.verify(c.getPublicKey());
                        next = c;
                        break;
                    } catch (GeneralSecurityException ignored) {
                        // another certificate with the same name
                    }
            if (next == cur) break;
            cur = next;
        }
        return false;
    }

    private static void revocation(StringBuilder x, X509Certificate cert, Set<String> errors) {
        byte[] ext = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
        if (ext == null) return;
        x.append("<revocationStatusSource>CRL</revocationStatusSource>\n");
        for (DistributionPoint dp : CRLDistPoint.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getDistributionPoints()) {
            if (dp.getDistributionPoint() == null || dp.getDistributionPoint().getType() != DistributionPointName.FULL_NAME) continue;
            for (GeneralName gn : GeneralNames.getInstance(dp.getDistributionPoint().getName()).getNames()) {
                if (gn.getTagNo() != GeneralName.uniformResourceIdentifier) continue;
                try (InputStream is = new URL(gn.getName().toString()).openStream()) {
                    X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(is);
                    if (crl.isRevoked(cert)) errors.add("ERROR_CERT_REVOKED");
                    return;
                } catch (Exception ignored) {
                    // try the next distribution point
                }
            }
        }
        errors.add("ERROR_CERT_UNKNOWN");
    }

    /** The remote verification service: the file is posted to option 74; its HTTP status is reported, 0 if unreachable. */
    private static int vol(Map<Integer, Object> o, byte[] file) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(str(o, 74)).openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/octet-stream");
            if (str(o, 75) != null)
                con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                        (str(o, 75) + ":" + (str(o, 76) != null ? str(o, 76) : "")).getBytes(StandardCharsets.UTF_8)));
            try (OutputStream os = con.getOutputStream()) { os.write(file); }
            int code = con.getResponseCode();
            con.disconnect();
            return code;
        } catch (IOException e) {
            return 0;
        }
    }

    private static void xmlSignatures(Run run, StringBuilder x, byte[] file) throws Exception {
        Document doc = parseXml(file);
        NodeList sigs = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
        for (int i = 0; i < sigs.getLength(); i++) {
            Element sig = (Element) sigs.item(i);
            NodeList ids = doc.getElementsByTagNameNS(XADES, "SignedProperties");
            X509Certificate cert = null;
            NodeList xc = sig.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate");
            if (xc.getLength() > 0)
                cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                        new ByteArrayInputStream(Base64.getMimeDecoder().decode(xc.item(0).getTextContent())));
            Set<String> errors = new LinkedHashSet<>();
            boolean ok = false;
            if (cert != null) {
                DOMValidateContext ctx = new DOMValidateContext(cert.getPublicKey(), sig);
                for (int j = 0; j < ids.getLength(); j++) ctx.setIdAttributeNS((Element) ids.item(j), null, "Id");
                try {
                    ok = f.unmarshalXMLSignature(ctx).validate(ctx);
                } catch (Exception e) {
                    ok = false;
                }
            }
            if (!ok) errors.add("ERROR_SIGNATURE");
            NodeList st = sig.getElementsByTagNameNS(XADES, "SigningTime");
            Date signingTime = null;
            if (st.getLength() > 0)
                signingTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US).parse(st.item(0).getTextContent().trim());
            x.append("<signature filename=\"").append(esc(run.fileName)).append("\" filetype=\"XML file\" signatureLevel=\"0\" cadesCompliant=\"")
                    .append(ids.getLength() > 0).append("\">\n");
            if (signingTime != null) x.append("<signedAttributes><signingTime>").append(UTC.format(signingTime)).append("</signingTime></signedAttributes>\n");
            NodeList ts = sig.getElementsByTagNameNS(XADES, "EncapsulatedTimeStamp");
            TimeStampToken token = ts.getLength() > 0 ? new TimeStampToken(new CMSSignedData(Base64.getMimeDecoder().decode(ts.item(0).getTextContent()))) : null;
            certificateParts(run, x, cert, token != null ? token.getTimeStampInfo().getGenTime() : signingTime != null ? signingTime : new Date(),
                    new org.spongycastle.cert.jcajce.JcaCertStore(cert != null ? Collections.singletonList(cert) : Collections.emptyList()), errors);
            if (token != null) {
                x.append("<signatureTimeStamp filetype=\"XML file\" cadesCompliant=\"true\">\n");
                timeStampBody(run, x, token, Base64.getMimeDecoder().decode(
                        sig.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0).getTextContent()));
                x.append("</signatureTimeStamp>\n");
            }
            x.append("</signature>\n");
        }
    }

    // endregion
}
