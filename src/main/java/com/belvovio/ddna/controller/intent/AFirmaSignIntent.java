/*
 * Takes a percent-encoded JSON request and signs the Base64 data it carries. If the request has no
 * data, it first downloads an encrypted XML parameter set and re-enters with that. The signed
 * result is then encrypted and sent back. signDocument writes the decoded data to a fixed file in
 * the document storage directory, builds a SignatureConfiguration and runs SignFileTask. Its
 * completion listener deletes the input, pads and DES-encrypts the signed file and passes it to
 * SendDataTask. For a "fileid" request, DownloadFileTask calls back onDownloadingDataSuccess,
 * which decrypts and parses the body and calls signDocument again with the saved activity, pin and
 * listener. All request state is static, so a newer request replaces an older one's.
 */
package com.belvovio.ddna.controller.intent;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.belvovio.ddna.model.configuration.FileInfo;
import com.belvovio.bit4signtool.sign.models.SignatureConfiguration;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.exception.ErrorMessage;
import com.belvovio.ddna.controller.exception.ParameterException;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.controller.task.DownloadFileTask;
import com.belvovio.ddna.controller.task.SendDataTask;
import com.belvovio.ddna.controller.task.SignFileTask;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.core.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts as both the signing entry point and the download listener, so the object that starts a
 * download also receives its data.
 */
public class AFirmaSignIntent implements SignIntent, DownloadFileTask.DownloadDataListener {
    /**
     * Static so that values set by signDocument are still there when the download callback runs;
     * the activity, pin, listener and key of the most recent call are the ones used.
     */
    private static Map<String, String> parsedXMLValues;
    private static SignIntent.OnIntentCompleteListener listener;
    /**
     * Set only when the decoded data holds both fNif= and fNombre=; otherwise the value from an
     * earlier call remains, starting as an empty string.
     */
    private static String fNIF = "";
    private static String fNOMBRE = "";
    private static String _pin;
    private static String key_param;
    private static Activity ctx;
    /**
     * JSON keys of the request; a missing required key makes getString throw JSONException, which
     * signDocument reports as invalid input.
     */
    private final String FORMAT = "format";
    private final String CIPHER_KEY = "key";
    private final String SESSION_ID = "id";
    private final String OPERATION_TYPE = "op";
    private final String DATA = "dat";
    private final String FILE_ID = "fileid";
    private final String STSERVLET = "stservlet";
    private final String RTSERVLET = "rtservlet";
    private final String PROPERTIES = "properties";
    private final String ALGORITHM = "algorithm";
    /**
     * Holds the last raw request received, before percent-decoding.
     */
    private static String INPUT_DATA;

    /**
     * Returns as soon as work is scheduled. It calls onComplete(errorMsg, null) at the end: null
     * once a download or signing task is scheduled, or the invalid-input text after a caught
     * exception. An unsupported op returns earlier with its own message. Signing and sending
     * outcomes arrive later from the task callbacks.
     */
    @Override
    public void signDocument(final Activity context, String inputJson, final String pin, OnIntentCompleteListener listener) {
        String errorMsg;
        INPUT_DATA = inputJson;
        ctx = context;
        this.listener = listener;
        _pin = pin;

        try {
            // The request arrives percent-encoded, so it is decoded before JSON parsing; only the
            // escapes listed in decodeUrl are handled.
            String urlJson = decodeUrl(inputJson);
            JSONObject jsonObject = new JSONObject(urlJson);
            // With no inline data but a file id, the parameters are fetched from rtservlet. The
            // key is kept for onDownloadingDataSuccess, which calls this method again with the
            // parsed values.
            if (!jsonObject.has(DATA) && jsonObject.has(FILE_ID)) {
                key_param = jsonObject.getString(CIPHER_KEY);
                new DownloadFileTask(jsonObject.getString(FILE_ID), new URL(jsonObject.getString(RTSERVLET)), this).execute();
            } else {
                String signatureFormat = jsonObject.getString(FORMAT);
                // The key string's bytes are used directly as DES key material when encrypting the
                // signed result.
                byte[] key = jsonObject.getString(CIPHER_KEY).getBytes();
                final String sessionid = jsonObject.getString(SESSION_ID);
                // op is optional and defaults to "sign"; any other value is rejected below.
                String operationType = jsonObject.has(OPERATION_TYPE) ? jsonObject.getString(OPERATION_TYPE) : "sign";
                // Both values are required in the input even though they are not used
                jsonObject.getString(PROPERTIES);
                jsonObject.getString(ALGORITHM);
                final String stservlet = jsonObject.getString(STSERVLET);
                String datString = jsonObject.getString(DATA);
                // dat uses the URL-safe Base64 alphabet; mapping '-' to '+' and '_' to '/'
                // restores the standard alphabet, and malformed Base64 throws
                // IllegalArgumentException, caught at the end.
                datString = datString.replace('-', '+');
                datString = datString.replace('_', '/');
                byte[] data = Base64.decode(datString.getBytes(), Base64.DEFAULT);
                String data_string = new String(data, Charset.forName("UTF-8"));

                Logger.error("SignFormatAfirma", signatureFormat);
                Logger.error("DecodedStringAfirma", data_string);
                // Signer fields in query-string form are read positionally: the first &-separated
                // piece as fNif, the second as fNombre. For example "fNif=123&fNombre=X%20Y" gives
                // "123" and "X Y".
                if (data_string.contains("fNif=") && data_string.contains("fNombre=")) {
                    String[] tmp = data_string.split("&");
                    fNIF = decodeUrl(tmp[0].replace("fNif=", ""));
                    fNOMBRE = decodeUrl(tmp[1].replace("fNombre=", ""));
                }

                // The format match ignores case; anything that is not CADES or PADES, unknown
                // values included, is signed as XADES.
                String type = "XADES";
                if ("CADES".toLowerCase().equals(signatureFormat.toLowerCase())) {
                    type = "CADES";
                } else if ("PADES".toLowerCase().equals(signatureFormat.toLowerCase())) {
                    type = "PADES";
                }

                // Rejection returns early, so the closing onComplete call is skipped for this
                // case.
                if (!operationType.toLowerCase().equals("sign")) {
                    listener.onComplete(context.getString(R.string.invalid_input_json));
                    return;
                }

                String file_extension = "";
                // XADES needs XML input. Text that is neither XML nor PDF is wrapped in a node
                // root element so it parses as a document. For example "abc" becomes an XML
                // declaration followed by the opening node tag, abc and the closing tag, each on
                // its own line.
                if (type.toLowerCase().equals("XADES".toLowerCase())) {
                    if (!data_string.contains("<?xml") && !data_string.contains("%PDF-1.")) {
                        data_string = "<?xml version=\"1.0\"?>\n<" + "node" + ">" + "\n" + data_string + "\n</" + "node" + ">";
                        data = data_string.getBytes(Charset.forName("UTF-8"));
                    }
                }
                // Only PDF content gets an extension; any other data is written to a file named
                // just afirma.
                if (data_string.contains("%PDF-1.")) {
                    file_extension = ".pdf";
                }

                // The unsigned input always uses this same path, so each call overwrites the
                // previous file; it is deleted when signing completes.
                final String path = FileUtils.getDocumentStorageDir(context.getApplicationContext()).getAbsolutePath() + "/afirma" + file_extension;
                final String signedFile;
                // The signed output gets a fresh, uniquely named temp file whose suffix follows
                // the format: .p7m for CADES, .pdf for PADES, .xml otherwise.
                if (type.equals("CADES")) {
                    signedFile = File.createTempFile("afirma-", "-signed.p7m", FileUtils.getDocumentStorageDir(context.getApplicationContext())).getAbsolutePath();
                } else if (type.equals("PADES")) {
                    signedFile = File.createTempFile("afirma-", "-signed.pdf", FileUtils.getDocumentStorageDir(context.getApplicationContext())).getAbsolutePath();
                } else {
                    signedFile = File.createTempFile("afirma-", "-signed.xml", FileUtils.getDocumentStorageDir(context.getApplicationContext())).getAbsolutePath();
                }
                FileOutputStream fos = new FileOutputStream(path);
                fos.write(data);
                fos.close();
                File file = new File(path);
                File sFile = new File(signedFile);
                // Describes the written input by name, path and a MIME type derived from the name;
                // the last argument is 0L.
                FileInfo info = new FileInfo(file.getName(), file.getPath(), FileUtils.getMimeType(file.getName()), 0L);

                // Maps the normalized type text onto the signing library's enum, starting from
                // CADES.
                SignatureConfiguration.SignatureType signatureType = SignatureConfiguration.SignatureType.CADES;
                if (type.toLowerCase().equals("pades")) {
                    signatureType = SignatureConfiguration.SignatureType.PADES;
                } else if (type.toLowerCase().equals("xades")) {
                    signatureType = SignatureConfiguration.SignatureType.XADES;
                }
                final SignatureConfiguration configuration = new SignatureConfiguration();
                configuration.setType(signatureType);
                configuration.setFileToSignPath(info);
                configuration.setSignedFilePath(sFile.getPath());
                configuration.setPin(pin);
                final SignFileTask task = new SignFileTask(context, context.getString(R.string.signing_file));
                task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {
                    @Override
                    public void taskCompleted(AsyncTaskResult result) {
                            // The unsigned copy is removed first, whatever the outcome of signing.
                            new File(path).delete();
                            if (result.getException() != null) {
                                listener.onComplete(result.getException().getLocalizedMessage());
                        } else if (!(result.getValue() instanceof Long) || 0 == (Long) result.getValue()) {
                                File file = new File(signedFile);
                                int filesize = (int) file.length();
                                byte[] content = new byte[filesize];
                                // DES with NoPadding needs a length that is a multiple of 8, so
                                // the buffer is rounded up and zero-filled. For example 13 bytes
                                // gives (8 - 5) % 8 + 13 = 16, while 16 bytes stays 16 because (8
                                // - 0) % 8 is 0.
                                int allocatedsize = ((8 - (filesize % 8)) % 8) + filesize;
                                byte[] temp = new byte[allocatedsize];

                                FileInputStream in = null;

                                try {
                                    in = new FileInputStream(file);
                                    in.read(temp, 0, filesize);
                                    in.close();
                                    for (int i = filesize; i < allocatedsize; i++) {
                                        temp[i] = 0;
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    listener.onComplete(e.getLocalizedMessage(), null);
                                }

                                try {
                                    byte[] encrypt = des_encrypt(key, temp);
                                    // The ciphertext is encoded with the URL-safe alphabet, the
                                    // reverse of the mapping applied to dat on input.
                                    String data_base64 = Base64.encodeToString(encrypt, Base64.DEFAULT);
                                    data_base64 = data_base64.replace('/', '_');
                                    data_base64 = data_base64.replace('+', '-');
                                    try {
                                            // The encrypted payload goes to SendDataTask with the
                                            // session id, the stservlet URL and the listener.
                                            SendDataTask sendDataTask = new SendDataTask(sessionid, stservlet, data_base64, listener);
                                            sendDataTask.execute();
                                    } catch (Exception e) {
                                            e.printStackTrace();
                                            listener.onComplete(e.getLocalizedMessage());
                                    }
                                } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
                                    e.printStackTrace();
                                }

                            } else {
                                // A nonzero code removes the incomplete signed file and reports
                                // the ErrorMessage text for that code after the failure message.
                                if (0 != (Long) result.getValue()) {
                                    new File(signedFile).delete();
                                    listener.onComplete(context.getString(R.string.file_signing_failed) + ": "
                                            + ErrorMessage.getErrorMessage((Long) result.getValue()));
                                }
                            }
                    }
                });
                // Execution is posted to the main looper so the task always starts on the main
                // thread, even when this method is reached from the download callback.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        task.execute(configuration, PrefUtils.getCurrentProfile());
                    }
                });
            }
            errorMsg = null;
        } catch (IllegalArgumentException | JSONException | IOException e) {
            errorMsg = context.getString(R.string.invalid_input_json);
        }

        listener.onComplete(errorMsg,null);
    }

    /**
     * Replaces a fixed list of percent escapes one after another and leaves all others as they
     * are. Because %25 is handled after %26, "%2526" becomes "%26" rather than "&".
     */
    private static String decodeUrl(String url) {
        return url.replace("%24", "$").replace("%26", "&").replace("%2B", "+").replace("%2C", ",").replace("%2F", "/").replace("%3A", ":").replace("%3D", "=").replace("%3F", "?").replace("%40", "@").replace("%20", " ").replace("%22", "\"").replace("%3C", "<").replace("%3E", ">").replace("%23", "#").replace("%25", "%").replace("%7B", "{").replace("%7D", "}").replace("%7C", "|").replace("%5C", "\\").replace("%5E", "^").replace("%7E", "~").replace("%5B", "[").replace("%5D", "]").replace("%60", "`");
    }

    /**
     * ECB mode with no padding encrypts each 8-byte block on its own; input whose length is not a
     * multiple of 8 makes doFinal throw IllegalBlockSizeException, which is why the caller pads
     * with zeros.
     */
    private static byte[] des_encrypt(byte[] key, byte[] data) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "DES");
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        return cipher.doFinal(data);
    }

    /**
     * Takes Base64 text as bytes, decodes and decrypts it, then builds a String with the platform
     * charset and trims it, which drops trailing NUL bytes and whitespace left in the last block.
     */
    private static String decrypt_data(byte[] data, byte[] keyArray) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyArray, "DES");
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        byte[] decode = Base64.decode(data, Base64.DEFAULT);
        byte[] decrypt = cipher.doFinal(decode);
        return new String(decrypt).trim();
    }

    /**
     * Decrypts the downloaded body with the key saved by signDocument, parses the XML into a map
     * and restarts signDocument with it as JSON; every caught failure is passed to the listener.
     */
    @Override
    public synchronized void onDownloadingDataSuccess(byte[] data) {
        Logger.error("onDownloadingDataSucc","Data Length: " + (data == null ? -1 : data.length));

        try {

            String data_decodificado = new String(data);

            // The body is Base64 text in the URL-safe alphabet, turned back into the standard
            // alphabet here.
            data_decodificado = data_decodificado.replace("_", "/").replace("-", "+");
            // An optional "N." prefix gives a count: the prefix is stripped and N NUL characters
            // appended. For example "2.QUJD" becomes "QUJD" plus two NULs. A non-numeric prefix
            // throws NumberFormatException out of this method.
            int pos = data_decodificado.indexOf('.');
            if (-1 != pos) {
                int lead = Integer.parseInt(data_decodificado.substring(0, pos));
                pos++;
                data_decodificado = data_decodificado.substring(pos);
                for (int i = 0; i < lead; i++) {
                    data_decodificado += "\0";
                }
            }

            String decInfo = decrypt_data(data_decodificado.getBytes(), key_param.getBytes());
            Logger.debug("DECInfo", "Length: " + decInfo.length());

            try {
                parsedXMLValues = parseXml(decInfo.getBytes());
                // Each map entry becomes a string field of the JSON request, with the "op" entry
                // from parseXml acting as the operation.
                JSONObject jsonObject = new JSONObject(parsedXMLValues);
                Logger.debug("onDownloadingDataSucc","Signing begins");

                // Re-entry uses the activity, pin and listener saved by the first call, since the
                // download callback carries only the data.
                signDocument(ctx,jsonObject.toString(),_pin,listener);
            } catch (Exception e) {
                Logger.error("onDownloadingDataSucc",e.toString());
                listener.onComplete(e.getLocalizedMessage(), null);
            }
            catch (Throwable e){
                Logger.error("onDownloadingDataSucc",e.getLocalizedMessage());
                listener.onComplete(e.getLocalizedMessage(), null);
            }
        } catch (GeneralSecurityException e) {
            Logger.error("onDownloadingDataSucc","Unable to decode data.");
            listener.onComplete(e.getLocalizedMessage(), null);
        }
    }


    /**
     * Logs the message with the cause if one is given, and forwards only the message to the
     * listener.
     */
    @Override
    public synchronized void onDownloadingDataError(String message, Throwable throwable) {
        Logger.error("onDownloadingDataErr", message + (throwable != null ? ": " +
                throwable.toString() : ""));
        listener.onComplete(message, null);
    }

    /**
     * SIGN is stored by parseXml when the root element is named op, and its lowercase form passes
     * signDocument's "sign" check.
     */
    public enum Operation {
        SIGN
    }

    /**
     * Expects a root element whose children are all e elements with k and v attributes, and
     * returns k mapped to the URL-decoded v. Any other child, including whitespace text between
     * elements, or a missing attribute is rejected. Every failure is rethrown as
     * ParameterException carrying the cause's message.
     */
    private static Map<String, String> parseXml(byte[] xml) throws ParameterException {
        Map<String, String> parsedValues = new HashMap<String, String>();

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve entities or DOCTYPE declarations from downloaded data
            dbf.setExpandEntityReferences(false);
            // Parsers that do not know this feature throw ParserConfigurationException, which is
            // ignored so parsing still runs with entity expansion off.
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // Feature not supported by this parser
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.parse(new ByteArrayInputStream(xml));
            Element root = document.getDocumentElement();

            // obtener operación
            String op = "op".equalsIgnoreCase(root.getNodeName()) ?
                    Operation.SIGN.toString() : root.getNodeName();
            // A root named op, in any case, gives "SIGN"; any other root name is stored unchanged,
            // for example "verify", which signDocument then rejects.
            parsedValues.put("op", op);

            NodeList list = root.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                Node m = list.item(i);
                if (!"e".equals(m.getNodeName())) {
                    throw new ParameterException("Unknown XML structure.");
                }
                NamedNodeMap attrs = m.getAttributes();
                Node k = attrs.getNamedItem("k");
                Node v = attrs.getNamedItem("v");

                if (k == null || v == null) {
                    throw new ParameterException("Unknown XML structure.");
                }

                try {
                    // A repeated key keeps its last value, since put replaces the earlier one.
                    // Values are URL-decoded as UTF-8, so "+" becomes a space; the raw value is
                    // kept if UTF-8 is unsupported.
                    parsedValues.put(k.getNodeValue(),
                            URLDecoder.decode(v.getNodeValue(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    parsedValues.put(k.getNodeValue(), v.getNodeValue());
                }
            }
        } catch (Throwable th) {
           throw new ParameterException(th.getLocalizedMessage());
        }
        return parsedValues;
    }
}
