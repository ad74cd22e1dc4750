/*
 * Profile whose certificates and keys live on a remote signing server reached through
 * SignCloudServerUtils, authenticated with the profile name and a password. reloadCertificates()
 * replaces the inherited certificate list with the X.509 certificates the server lists.
 * signBuffer() sends a buffer with the PIN and any pending OTP and turns the reply into a
 * SignCallbackResult, while changePin() and unlockPin() forward to the server. validatePin()
 * checks a candidate PIN locally, and serialize() adds the password and OTP flag to the inherited
 * JSON.
 */
package com.belvovio.ddna.model;

import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.exception.ErrorMessage;
import com.belvovio.ddna.controller.exception.InvalidCredentialsException;
import com.belvovio.ddna.controller.utils.JSONParser;
import com.belvovio.ddna.controller.utils.SignCloudServerUtils;
import com.belvovio.ddna.core.Logger;
import com.belvovio.digitsign.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteProfile extends Profile {
    /**
     * Sent as the object type of the certificate listing request in reloadCertificates().
     */
    public static String SERVER_CERTIFICATE_TYPE = "4";

    private String password;

    private boolean hasOtpEnabled = false;

    private static String
            JSON_PASSWORD = "password",
            JSON_HAS_OTP_ENABLED = "hasOtpEnabled";


    public RemoteProfile(String name, String password)
    {
        super(name);
        this.password = password;
    }

    /**
     * Both extra keys are required: getString and getBoolean throw JSONException when missing, and
     * serialize() writes both so a round trip succeeds.
     */
    public RemoteProfile(JSONObject jsonObject) throws JSONException, IOException, ClassNotFoundException
    {
        super(jsonObject);
        this.password = jsonObject.getString(JSON_PASSWORD);
        this.hasOtpEnabled = jsonObject.getBoolean(JSON_HAS_OTP_ENABLED);
    }

    public String getPassword() {
        return password;
    }

    public boolean isOtpEnabled() {
        return this.hasOtpEnabled;
    }

    public void setHasOtpEnabled(boolean h) {
        this.hasOtpEnabled = h;
    }

    @Override
    public JSONObject serialize() throws IOException, JSONException {
        JSONObject obj = super.serialize();

        obj.put(JSON_PASSWORD, password);
        obj.put(JSON_HAS_OTP_ENABLED, hasOtpEnabled);

        return obj;
    }

    /**
     * Equality uses only name and password, ignoring PIN, certificates and flags; hashCode sums
     * the hashes of the same two fields, so equal profiles hash equally.
     */
    @Override
    public boolean equals(Object obj) {
        if (RemoteProfile.class.isInstance(obj)) {
            RemoteProfile p = (RemoteProfile) obj;
            return p.name.equals(name) && p.password.equals(password);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return name.hashCode() + password.hashCode();
    }

    /**
     * Removes the first case-insensitive "loc:" and then the first "dev:" wherever they occur,
     * e.g. "DEV:demo" gives "demo" and "loc:dev:x" gives "x".
     */
    @Override
    public String toString() {
        return this.name.replaceFirst("(?i)loc:", "").replaceFirst("(?i)dev:", "");
    }

    @Override
    public Drawable getIcon() {
        return Bit4Application.getAppContext().getDrawable(R.drawable.ic_profile);
    }

    /**
     * Groups elements by position across the lists: zip([a,b,c],[d,e]) gives [[a,d],[b,e],[c]], so
     * groups past the end of a shorter list stay shorter.
     */
    private static <T> List<List<T>> zip ( List < T > ... lists ){
        List<List<T>> zipped = new ArrayList<>();
        for ( List<T> list : lists ){
            for ( int i=0, l=list.size(); i<l; i++ ){
                List<T> zippedVal;

                if ( i < zipped.size() ) {
                    zippedVal = zipped.get ( i );
                } else {
                    zippedVal = null;
                }

                // A group is missing only when i is past the end of zipped, and since it is
                // appended there, group i always sits at index i.
                if ( zippedVal == null ) {
                    zippedVal = new ArrayList<>();
                    zipped.add ( zippedVal );
                }
                zippedVal.add ( list.get ( i ) );
            }
        }
        return zipped;
    }


    /**
     * Accepts a PIN only if it has at least 8 characters, at least 5 distinct characters, at least
     * 4 distinct absolute differences between neighbouring characters, and at least 2 ASCII
     * letters and 2 digits; each failed rule returns false at once.
     */
    @Override
    public boolean validatePin(String pin) {
        if (pin.length() < 8) {
            return false;
        }

        Set<Character> diffCharacters = new HashSet<>();
        for (int i = 0; i < pin.length(); i++) {
            diffCharacters.add(pin.charAt(i));
        }
        if (diffCharacters.size() < 5) {
            return false;
        }

        // The two lists hold pin[0..n-2] and pin[1..n-1], so each zipped pair is two neighbouring
        // characters. For example, "abcd1234" yields the differences {1, 51} and is rejected.
        Set<Integer> sequenceDiff = new HashSet<>();
        String skipOne = pin.substring(0, pin.length() - 1);
        String skipOneR = pin.substring(1, pin.length());
        List<Character> skipOneCharacters = new ArrayList<>();
        List<Character> skipOneRCharacters = new ArrayList<>();

        for (int i = 0; i < pin.length() - 1; i++) {
            Character c1 = skipOne.charAt(i);
            Character c2 = skipOneR.charAt(i);
            skipOneCharacters.add(c1);
            skipOneRCharacters.add(c2);
        }

        // Both lists have pin.length()-1 elements, so every group is a pair and the size check
        // never skips one.
        List<List<Character>> zip = zip(skipOneCharacters, skipOneRCharacters);

        for (List<Character> sequence : zip) {
            if (sequence.size() == 2) {
                sequenceDiff.add(Math.abs(sequence.get(0) - sequence.get(1)));
            }
            if (sequenceDiff.size() >= 4) {
                break;
            }
        }

        if (sequenceDiff.size() < 4) {
            return false;
        }

        // Letters are matched case-insensitively against a–z only, and the loop stops once both
        // counts reach 2. For example, "q7m2x9k4" passes: it has 8 distinct characters,
        // differences 58, 54, 59 and 70, and letters and digits early on.
        int alphaLenght = 0;
        int numLenght = 0;
        final String alpha = "abcdefghijklmnopqrstuvwxyz";
        final String num = "0123456789";
        for (int i = 0; i < pin.length(); i++) {
            String lowerCurrent = pin.substring(i, i + 1).toLowerCase();
            if (alpha.contains(lowerCurrent)) {
                alphaLenght++;
            }
            if (num.contains(lowerCurrent)) {
                numLenght++;
            }
            if (alphaLenght >= 2 && numLenght >= 2) {
                break;
            }
        }

        if (alphaLenght < 2 || numLenght < 2) {
            return false;
        }

        return true;
    }

    @Override
    public String pinConstraintsDescription() {
        return Bit4Application.getAppContext().getString(R.string.remote_pin_constraints);
    }

    /**
     * The list is cleared only after the server returns a "result" array, so a failed request
     * keeps the old certificates. A failure while decoding an entry leaves only the entries added
     * before it.
     */
    @Override
    public void reloadCertificates() throws Exception {
        CertificateFactory certFactory = null;
        certFactory = CertificateFactory.getInstance("X.509");

        try {
            JSONArray listCertificates = SignCloudServerUtils.JSONGetObjectsRSA(
                    Bit4Application.getAppContext(), name, password, SERVER_CERTIFICATE_TYPE, JSONObject.NULL)
                    .getJSONArray("result");
            certificates.clear();
            for (int i = 0; i < listCertificates.length(); i++) {
                String base64Cert = listCertificates.getJSONObject(i).get("data").toString();
                String ckaID = listCertificates.getJSONObject(i).get("ckaid").toString();
                // This local shadows the name field; the server's label becomes the certificate
                // name, and ckaid's string bytes become its ID.
                String name = listCertificates.getJSONObject(i).get("label").toString();
                ByteArrayInputStream bais =
                        new ByteArrayInputStream(Base64.decode(base64Cert, Base64.DEFAULT));
                X509Certificate cert = (X509Certificate) certFactory.generateCertificate(bais);
                CryptokiCertificate cryptokiCert = new CryptokiCertificate(name, ckaID.getBytes(), cert);
                certificates.add(cryptokiCert);
            }
        } catch (JSONParser.JSONParserException e) {
            e.printStackTrace();
            throw new JSONParser.JSONParserException(e.getCode());
        } catch (InvalidCredentialsException e) {
            e.printStackTrace();
            throw new InvalidCredentialsException(InvalidCredentialsException.ERROR.INVALID_CREDENTIALS);
        } catch (Exception e) {
            e.printStackTrace();
            throw new JSONParser.JSONParserException(ErrorMessage.ERROR_GENERIC);
        }
    }


    /**
     * Returns true whenever the server call does not throw; failures reach the caller only as
     * exceptions.
     */
    @Override
    public boolean changePin(String oldPassword, String newPassword) throws Exception {
        SignCloudServerUtils.JSONChangePIN(Bit4Application.getAppContext(), name, password, oldPassword, newPassword);
        return true;
    }

    @Override
    public boolean unlockPin(String unlockCode, String newPIN) throws Exception {
        SignCloudServerUtils.JSONUnlockPIN(Bit4Application.getAppContext(), name, password, unlockCode, newPIN);
        return true;
    }

    /**
     * Catches every Exception from the request and parsing and reports it as an error code. The
     * finally block clears currentOtp, so an OTP goes out with exactly one signing attempt,
     * successful or not.
     */
    @Override
    public Utils.SignCallbackResult signBuffer(byte[] buffer, byte[] digestAlgorithm) {
        byte[] signature = null;
        long errorCode = 1;
        try {
            JSONObject obj = SignCloudServerUtils.JSONSignRSA(
                    Bit4Application.getAppContext(),
                    this.name,
                    this.password,
                    pin,
                    new String(digestAlgorithm),
                    Base64.encodeToString(buffer, Base64.DEFAULT),
                    currentOtp);
            // A missing response keeps the generic error code 1
            if (obj != null) {
                // The server marks success with the literal string "null" in the error field;
                // otherwise that field is read as the numeric error code.
                if (obj.getString(SignCloudServerUtils.ERR_JSON).equals("null")) {
                    signature = Base64.decode(obj.getString(SignCloudServerUtils.RES_JSON), Base64.NO_WRAP);
                    errorCode = 0;
                } else {
                    errorCode = obj.getInt(SignCloudServerUtils.ERR_JSON);
                }
                Logger.error("SignRSAServer", "SUCCESS");
            }
        } catch (JSONParser.JSONParserException e) {
            errorCode = e.getCode();
        } catch (Exception e) {
            // other failures keep the generic error code 1
        } finally {
            currentOtp = null;
        }

        // The first argument is always empty, and the length is 0 when no signature was decoded.
        return new Utils.SignCallbackResult("",
                (int) errorCode,
                signature,
                ((signature == null) ? 0 : signature.length));
    }




}
