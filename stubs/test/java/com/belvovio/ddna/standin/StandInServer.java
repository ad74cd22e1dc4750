// Stands in for the servers that the app's `_loc` settings name, all on this machine at http://127.0.0.1:8765/
// (strings_infra.xml, config_infra.xml): the remote signing server of "loc:" accounts (/signcloud, and /alternative
// for "@" accounts), the PIN reset service (/resetpin/), the site-list download (/sites/list.json), the timestamping
// authority (/tsa, RFC 3161), the portal page (/custom/), the online verification service ("VOL", /vol, named by the
// run-time setting ddna.vol.url), the AutoFirma storage and retrieve servlets (/afirma/storage, /afirma/retrieve) and
// a store for the documents web pages hand to the app and receive from it (/web/).
// The accounts come from standin/accounts.json (name, password, PIN, PUK, "otp": the hex secret of the account's TOTP
// authenticator, RFC 6238, "webunlock", "days": validity of its certificates); the site lists from standin/sites.json
// (Last-Modified: the file's time); the portal page from standin/portal.html. At start a stand-in CA issues, from
// software keys, each account's signing certificate (non-repudiation, QC statement) and client-authentication
// certificate (sign_rsa carries no key identifier, so both certify the account's one key), and the TSA's certificate;
// the CA is written to a file that the run-time setting qdigitsign.trust names (the verifier's trust anchor).
// Errors of /signcloud carry {"error":{"code":0,"error_code":N}}, N the code ErrorMessage maps after the app's shift.
package com.belvovio.ddna.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.oiw.OIWObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.*;
import org.spongycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.spongycastle.asn1.x509.qualified.QCStatement;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.tsp.TSPAlgorithms;
import org.spongycastle.tsp.TimeStampRequest;
import org.spongycastle.tsp.TimeStampResponseGenerator;
import org.spongycastle.tsp.TimeStampTokenGenerator;
import org.spongycastle.util.encoders.Hex;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

public class StandInServer implements AutoCloseable {
    public static final int PORT = 8765;
    /** The codes the app shows after its shift (ErrorMessage.CLOUD_*). */
    static final int INVALID_CREDENTIALS = 402, PIN_INVALID = 406, TOKEN_LOCKED = 407, OTP_INVALID = 410, MISSING_PARAMETER = 418;
    private static final long DAY = 86_400_000L;
    /** Software keys, made once a run: a restarted server issues new certificates for the same keys. */
    private static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

    /** Every request as "METHOD path body" (a TSA request: its message imprint in hex). */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The /web/ documents by path: GET and HEAD serve them, POST and PUT store the body (of a multipart body, its file part). */
    public final Map<String, byte[]> web = new ConcurrentHashMap<>();
    public final X509Certificate ca;
    public final File trustAnchor;
    public final HttpServer http;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> afirma = new ConcurrentHashMap<>();
    private final KeyPair caKey = key("CA");
    private final X509Certificate tsa;

    public static class Account {
        public final String name, password, puk, otp;
        public final boolean webunlock;
        public final KeyPair key;
        public volatile String pin;
        public volatile X509Certificate sign, auth;
        int wrongPins;

        Account(JSONObject o) throws Exception {
            name = o.getString("name");
            password = o.getString("password");
            pin = o.getString("pin");
            puk = o.getString("puk");
            otp = o.optString("otp", null);
            webunlock = o.optBoolean("webunlock");
            key = key(name);
        }
    }

    /** Starts the server on 127.0.0.1:8765 (waiting a little while an earlier one still holds the port). */
    public static StandInServer start() throws Exception {
        return new StandInServer();
    }

    private StandInServer() throws Exception {
        // RFC 5280 has a CA certificate carry a key usage with keyCertSign; this CA certificate
        // carries only basic constraints, since issue adds no key usage when it is given null.
        ca = issue("CN=Stand-in CA,O=Stand-in", caKey.getPublic(), 3650, new BasicConstraints(true), null, null);
        tsa = issue("CN=Stand-in TSA,O=Stand-in", key("TSA").getPublic(), 3650, null, null,
                new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        JSONArray list = new JSONArray(read("accounts.json"));
        for (int i = 0; i < list.length(); i++) {
            Account a = new Account(list.getJSONObject(i));
            certify(a, list.getJSONObject(i).optInt("days", 365));
            accounts.put(a.name, a);
        }
        trustAnchor = File.createTempFile("standin-ca", ".der");
        trustAnchor.deleteOnExit();
        Files.write(trustAnchor.toPath(), ca.getEncoded());
        System.setProperty("qdigitsign.trust", trustAnchor.getPath());
        http = bind(50);
        on("/signcloud/", this::signcloud);
        on("/alternative/", this::signcloud);
        on("/resetpin/reset", this::resetPin);
        on("/sites/list.json", this::sites);
        on("/tsa", this::tsa);
        on("/custom/", (ex, body) -> reply(ex, ex.getRequestURI().getPath().equals("/custom/") ? 200 : 404, "text/html", read("portal.html")));
        on("/vol", this::vol);
        on("/afirma/", this::afirma);
        on("/web/", this::web);
        http.start();
    }

    /** Binds 127.0.0.1:8765, waiting a little while a server of an earlier run still holds it. */
    private static HttpServer bind(int attempts) throws IOException, InterruptedException {
        try {
            return HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            if (attempts == 0) throw e;
            Thread.sleep(200);
            return bind(attempts - 1);
        }
    }

    public Account account(String name) {
        return accounts.get(name);
    }

    @Override
    public void close() {
        http.stop(0);
        if (trustAnchor.getPath().equals(System.getProperty("qdigitsign.trust"))) System.clearProperty("qdigitsign.trust");
        trustAnchor.delete();
    }

    // region Remote signing server

    private void signcloud(HttpExchange ex, String body) throws Exception {
        JSONObject req = new JSONObject(body);
        String action = ex.getRequestURI().getPath().replaceFirst("^/[^/]+/", "");
        Account a = accounts.get(req.optString("username"));
        if (a == null || !a.password.equals(req.optString("password"))) {
            error(ex, 401, INVALID_CREDENTIALS);
            return;
        }
        JSONObject out = new JSONObject().put("error", JSONObject.NULL);
        switch (action) {
            case "token_info":
                out.put("result", new JSONObject().put("qualified", a.otp != null).put("webunlock", a.webunlock));
                break;
            case "get_objects":
                out.put("result", new JSONArray()
                        .put(new JSONObject().put("data", b64(a.sign.getEncoded())).put("ckaid", "01").put("label", "Signature"))
                        .put(new JSONObject().put("data", b64(a.auth.getEncoded())).put("ckaid", "02").put("label", "Authentication")));
                // A certificate handed out within 90 days of its end is renewed: the next call hands out its successor.
                if (a.sign.getNotAfter().getTime() - System.currentTimeMillis() < 90 * DAY) certify(a, 365);
                break;
            case "sign_rsa":
                if (!pin(ex, a, req.optString("pin"))) return;
                if (a.otp != null && !otp(a.otp, req.optString("otp"))) {
                    error(ex, 403, OTP_INVALID);
                    return;
                }
                if (!req.has("data")) {
                    error(ex, 400, MISSING_PARAMETER);
                    return;
                }
                // data is the DigestInfo to sign (PKCS#1 v1.5)
                Signature s = Signature.getInstance("NONEwithRSA");
                s.initSign(a.key.getPrivate());
                s.update(Base64.getMimeDecoder().decode(req.getString("data")));
                out.put("result", b64(s.sign()));
                break;
            case "change_pin":
                if (!pin(ex, a, req.optString("old_pin"))) return;
                a.pin = req.getString("new_pin");
                out.put("result", true);
                break;
            case "unlock_pin":
                if (!a.puk.equals(req.optString("unlock_code"))) {
                    error(ex, 403, PIN_INVALID);
                    return;
                }
                a.pin = req.getString("new_pin");
                a.wrongPins = 0;
                out.put("result", true);
                break;
            default:
                reply(ex, 404, "application/json", "{}");
                return;
        }
        reply(ex, 200, "application/json", out.toString());
    }

    /** Checks the PIN: three wrong PINs in a row lock the token until unlock_pin. */
    private boolean pin(HttpExchange ex, Account a, String pin) throws Exception {
        if (a.wrongPins >= 3) {
            error(ex, 403, TOKEN_LOCKED);
            return false;
        }
        if (a.pin.equals(pin)) {
            a.wrongPins = 0;
            return true;
        }
        error(ex, 403, ++a.wrongPins >= 3 ? TOKEN_LOCKED : PIN_INVALID);
        return false;
    }

    private static void error(HttpExchange ex, int status, int code) throws Exception {
        reply(ex, status, "application/json", new JSONObject().put("result", JSONObject.NULL)
                .put("error", new JSONObject().put("code", 0).put("error_code", code)).toString());
    }

    /** The account's certificates, valid for the given days from yesterday. */
    private void certify(Account a, int days) throws Exception {
        a.sign = issue("CN=" + a.name + ",O=Stand-in", a.key.getPublic(), days, null,
                new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation), null);
        a.auth = issue("CN=" + a.name + ",O=Stand-in", a.key.getPublic(), days, null,
                new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment), new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
    }

    private X509Certificate issue(String subject, PublicKey pub, int days, BasicConstraints bc, KeyUsage ku,
                                  ExtendedKeyUsage eku) throws Exception {
        long now = System.currentTimeMillis();
        // No authority or subject key identifier, revocation pointer or policy is added to any
        // certificate, though RFC 5280 has certificates from a CA carry an authority key
        // identifier; serials come from System.nanoTime.
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=Stand-in CA,O=Stand-in"),
                BigInteger.valueOf(System.nanoTime()), new Date(now - DAY), new Date(now + days * DAY), new X500Name(subject), pub);
        if (bc != null) b.addExtension(Extension.basicConstraints, true, bc);
        if (ku != null) b.addExtension(Extension.keyUsage, true, ku);
        if (eku != null) b.addExtension(Extension.extendedKeyUsage, true, eku);
        if (ku != null && eku == null)
            b.addExtension(Extension.qCStatements, false, new DERSequence(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance)));
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())));
    }

    private static KeyPair key(String owner) {
        return KEYS.computeIfAbsent(owner, o -> {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(2048);
                return g.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    // endregion

    // region PIN reset, OTP

    private void resetPin(HttpExchange ex, String body) throws Exception {
        JSONObject req = new JSONObject(body);
        Account a = accounts.get(req.optString("scratchcard"));
        String failure = a == null || !a.password.equals(req.optString("password")) ? "Invalid credentials"
                : !a.webunlock ? "PIN reset not allowed for this account"
                : a.otp == null || !otp(a.otp, req.optString("otp")) ? "Invalid OTP"
                : req.optString("pin").isEmpty() ? "Missing PIN" : null;
        if (failure == null) {
            a.pin = req.getString("pin");
            a.wrongPins = 0;
        }
        reply(ex, failure == null ? 200 : failure.startsWith("Invalid credentials") ? 401 : 403, "application/json", new JSONObject()
                .put("status", failure == null ? "success" : "error").put("details", failure == null ? "PIN reset" : failure).toString());
    }

    /** The TOTP code (RFC 6238: HMAC-SHA1, 30 s steps, 6 digits) of a hex secret at a time. */
    public static String totp(String hexSecret, long millis) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(Hex.decode(hexSecret), "HmacSHA1"));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / 30_000).array());
        int o = h[h.length - 1] & 0xf;
        int code = ((h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff)) % 1_000_000;
        return String.format(Locale.ROOT, "%06d", code);
    }

    /** An OTP is good for five minutes (its 30 s step and the nine before): the start is given one before it builds. */
    private static boolean otp(String secret, String otp) throws Exception {
        // RFC 6238 recommends allowing at most one step of delay; this accepts the current step
        // and nine earlier ones, accepts no step ahead of the clock, and lets a code be used
        // again.
        for (long t = System.currentTimeMillis(), end = t - 300_000; t > end; t -= 30_000)
            if (totp(secret, t).equals(otp)) return true;
        return false;
    }

    // endregion

    // region Site lists, TSA, portal documents, AutoFirma servlets

    private void sites(HttpExchange ex, String body) throws IOException {
        URLConnection c = resource("sites.json").openConnection();
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // If-Modified-Since is never read: every request gets 200 and the whole list, never 304.
        ex.getResponseHeaders().add("Last-Modified", format.format(new Date(c.getLastModified())));
        reply(ex, 200, "application/json", read("sites.json"));
    }

    private void tsa(HttpExchange ex, String body) throws Exception {
        TimeStampRequest req = new TimeStampRequest(raw);
        requests.set(requests.size() - 1, "POST /tsa " + Hex.toHexString(req.getMessageImprintDigest()));
        TimeStampTokenGenerator tg = new TimeStampTokenGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(key("TSA").getPrivate()), tsa),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"));
        // Added to the token only when the request's certReq asks for them.
        tg.addCertificates(new JcaCertStore(Arrays.asList(tsa, ca)));
        byte[] tsr = new TimeStampResponseGenerator(tg, TSPAlgorithms.ALLOWED)
                .generate(req, BigInteger.valueOf(System.nanoTime()), new Date()).getEncoded();
        reply(ex, 200, "application/timestamp-reply", tsr);
    }

    private void web(HttpExchange ex, String body) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!ex.getRequestMethod().matches("GET|HEAD")) {
            web.put(path, filePart(ex.getRequestHeaders().getFirst("Content-Type")));
            reply(ex, 200, "text/plain", new byte[0]);
        } else {
            byte[] b = web.get(path);
            reply(ex, b == null ? 404 : 200, "application/octet-stream", b == null ? new byte[0] : b);
        }
    }

    /** The request body, or of a multipart body the first part's content. */
    private byte[] filePart(String type) {
        if (type == null || !type.startsWith("multipart/")) return raw;
        String s = new String(raw, StandardCharsets.ISO_8859_1), boundary = "--" + type.replaceFirst(".*boundary=\"?([^\";]+).*", "$1");
        int start = s.indexOf("\r\n\r\n", s.indexOf(boundary)) + 4;
        return Arrays.copyOfRange(raw, start, s.indexOf("\r\n" + boundary, start));
    }

    /** op=put&id=...&dat=... stores (answer "OK"); op=get&id=... hands the data over once (answer "ERR-06:..." if none). */
    private void afirma(HttpExchange ex, String body) throws IOException {
        Map<String, String> p = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        for (String pair : ((q != null ? q + "&" : "") + body).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) p.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        String id = p.get("id"), answer;
        if (id == null) answer = "ERR-01:=Missing id";
        else if ("put".equals(p.get("op")) && p.containsKey("dat")) {
            afirma.put(id, p.get("dat"));
            answer = "OK";
        } else if ("get".equals(p.get("op"))) {
            answer = afirma.remove(id);
            if (answer == null) answer = "ERR-06:=No data for " + id;
        } else answer = "ERR-02:=Bad operation";
        reply(ex, 200, "text/plain", answer);
    }

    // endregion

    // region Online verification

    /**
     * Verifies the posted file (CAdES or PAdES CMS signatures, XML signatures): 200 with {"valid", "signers"}, valid when
     * every signature is intact and its certificate was issued by the stand-in CA and is in force; 400 if it holds none.
     */
    private void vol(HttpExchange ex, String body) throws Exception {
        JSONArray signers = new JSONArray();
        boolean valid = true;
        for (CMSSignedData cms : cms(raw))
            for (SignerInformation si : cms.getSignerInfos().getSigners()) {
                @SuppressWarnings("unchecked") Collection<X509CertificateHolder> found = cms.getCertificates().getMatches(si.getSID());
                X509CertificateHolder h = found.isEmpty() ? null : found.iterator().next();
                valid &= h != null && intact(si, h) && issued(h);
                signers.put(h == null ? "?" : h.getSubject().toString());
            }
        if (signers.length() == 0 && raw.length > 0 && raw[0] == '<')
            try {
                valid = xml(signers);
            } catch (Exception e) {
                // an XML signature this service cannot read
                valid = false;
                signers.put("?");
            }
        if (signers.length() == 0) reply(ex, 400, "application/json", new JSONObject().put("valid", false).put("error", "no signature").toString());
        else reply(ex, 200, "application/json", new JSONObject().put("valid", valid).put("signers", signers).toString());
    }

    /** Checks the file's XML signatures, adding their signers. */
    private boolean xml(JSONArray signers) throws Exception {
        boolean valid = true;
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(raw));
        NodeList all = doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++)
            if (((Element) all.item(i)).hasAttribute("Id")) ((Element) all.item(i)).setIdAttribute("Id", true);
        NodeList sigs = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        for (int i = 0; i < sigs.getLength(); i++) {
            Element sig = (Element) sigs.item(i);
            NodeList certs = sig.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate");
            X509CertificateHolder h = certs.getLength() == 0 ? null
                    : new X509CertificateHolder(Base64.getMimeDecoder().decode(certs.item(0).getTextContent()));
            DOMValidateContext vc = h == null ? null : new DOMValidateContext(new JcaX509CertificateConverter().getCertificate(h).getPublicKey(), sig);
            valid &= h != null && issued(h) && XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(vc).validate(vc);
            signers.put(h == null ? "?" : h.getSubject().toString());
        }
        return valid;
    }

    /** The CMS signatures of a PDF (each /ByteRange with its /Contents) or of an attached .p7m. */
    private static List<CMSSignedData> cms(byte[] file) {
        List<CMSSignedData> out = new ArrayList<>();
        Matcher m = Pattern.compile("/ByteRange\\s*\\[\\s*(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s*\\]")
                .matcher(new String(file, StandardCharsets.ISO_8859_1));
        try {
            while (m.find()) {
                int a = Integer.parseInt(m.group(1)), b = Integer.parseInt(m.group(2)), c = Integer.parseInt(m.group(3)), d = Integer.parseInt(m.group(4));
                byte[] signed = new byte[b + d];
                System.arraycopy(file, a, signed, 0, b);
                System.arraycopy(file, c, signed, b, d);
                String hex = new String(file, a + b + 1, c - a - b - 2, StandardCharsets.ISO_8859_1);
                out.add(new CMSSignedData(new CMSProcessableByteArray(signed), Hex.decode(hex)));
            }
            if (out.isEmpty() && file.length > 0 && file[0] == 0x30) out.add(new CMSSignedData(file));
        } catch (Exception e) {
            // not a signature this service reads
        }
        return out;
    }

    private static boolean intact(SignerInformation si, X509CertificateHolder h) throws Exception {
        try {
            return si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(h));
        } catch (CMSException e) {
            return false;
        }
    }

    /** Issued by the stand-in CA and in force now. */
    private boolean issued(X509CertificateHolder h) throws Exception {
        // RFC 5280 path validation would also check the CA's basic constraints and key usage and
        // each certificate's revocation; this checks only the validity period at the present
        // moment and the CA's signature.
        return h.isValidOn(new Date()) && h.isSignatureValid(new JcaContentVerifierProviderBuilder().build(ca.getPublicKey()));
    }

    // endregion

    // region HTTP

    private interface Handler { void handle(HttpExchange ex, String body) throws Exception; }

    /** The body of the request being handled (handlers run one at a time on the server's thread). */
    private byte[] raw;

    private void on(String path, Handler h) {
        http.createContext(path, ex -> {
            try {
                raw = ex.getRequestBody().readAllBytes();
                String body = new String(raw, StandardCharsets.UTF_8), type = ex.getRequestHeaders().getFirst("Content-Type");
                requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " "
                        + (type == null || type.matches(".*(json|text|form).*") ? body : "(" + raw.length + " bytes)"));
                h.handle(ex, body);
            } catch (Exception e) {
                reply(ex, 500, "text/plain", String.valueOf(e));
            }
        });
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        reply(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        boolean none = body.length == 0 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, none ? -1 : body.length);
        if (!none) ex.getResponseBody().write(body);
        ex.close();
    }

    private static URL resource(String name) {
        return StandInServer.class.getResource("/standin/" + name);
    }

    private static String read(String name) throws IOException {
        try (InputStream in = resource(name).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    // endregion
}
