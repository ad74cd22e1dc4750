/*
 * Keeps the signing tool's settings in one private SharedPreferences file: flags and a reason text
 * for the graphical signature, an image-type index, a certificate list and three PNG images. Every
 * method goes through the lazily opened preferences, and each setter writes one key through an
 * editor and apply(), so later getters see the value at once while the disk write runs in the
 * background. Certificates are written as a JSON array string of Base64 fields and parsed back
 * with an X.509 certificate factory. Images are compressed to PNG, Base64-encoded and stored as
 * strings, and the getters decode them and pass the bytes to writeBitmapToFile to get a File.
 */
package com.belvovio.bit4signtool.storage

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import com.belvovio.bit4signtool.models.CryptokiCertificate
import com.belvovio.bit4signtool.sign.extensions.writeBitmapToFile
import com.belvovio.bit4signtool.sign.models.SignatureImageType

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.cert.CertificateEncodingException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The context opens the preferences file and is also passed to writeBitmapToFile when images are
 * read back.
 */
class Bit4SignToolPreferencesImpl(private val context: Context) : Bit4SignToolPreferences {

    /**
     * All keys below live in this one file, not only the certificates. Renaming any key string
     * leaves values saved under the old name unread.
     */
    private val CERTIFICATES_PREFS_NAME = "__bitforsigntool_prefs__"
    private val CERTIFICATES_KEY = "__certificates__"
    private val GRAPHIC_SIGNATURE_SHOW_REASON_KEY = "__graphic_signature_show_reason__"
    private val GRAPHIC_SIGNATURE_REASON_KEY = "__graphic_signature_reason__"
    private val GRAPHIC_SIGNATURE_SHOW_LOCATION_KEY = "__graphic_signature_show_location__"
    private val GRAPHIC_SIGNATURE_SHOW_DATE_KEY = "__graphic_signature_show_date__"
    private val GRAPHIC_SIGNATURE_IMAGE_TYPE_KEY = "__graphic_signature_image_type__"
    private val LOGO_IMAGE_KEY = "__logo_image__"
    private val GRAPH_IMAGE_FULL_KEY = "__graph_image_full__"
    private val GRAPH_IMAGE_INITIALS_KEY = "__graph_image_initials__"

    /* JSON tag for the certificate */
    private val JSON_CERTIFICATE_TAG = "certificate"

    /* JSON tag for the id */
    private val JSON_ID_TAG = "id"

    /* JSON tag for the label */
    private val JSON_LABEL_TAG = "label"

    /**
     * The preferences are opened on first access, not when the object is built.
     */
    private val preferences: SharedPreferences by lazy {
        context.getSharedPreferences(CERTIFICATES_PREFS_NAME, Context.MODE_PRIVATE)
    }

    override fun getGraphicSignatureShowReason(): Boolean {
        // Returns false until a value has been set, and the same default holds for the location
        // and date flags.
        return preferences.getBoolean(GRAPHIC_SIGNATURE_SHOW_REASON_KEY, false)
    }

    override fun setGraphicSignatureShowReason(doShow: Boolean) {
        val editor = preferences.edit()
        editor.putBoolean(GRAPHIC_SIGNATURE_SHOW_REASON_KEY, doShow)
        editor.apply()
    }

    override fun getGraphicSignatureReason(): String? {
        // Returns null when no reason has been stored.
        return preferences.getString(GRAPHIC_SIGNATURE_REASON_KEY, null)
    }

    override fun setGraphicSignatureReason(reason: String?) {
        val editor = preferences.edit()
        editor.putString(GRAPHIC_SIGNATURE_REASON_KEY, reason)
        editor.apply()
    }

    override fun getGraphicSignatureShowLocation(): Boolean {
        return preferences.getBoolean(GRAPHIC_SIGNATURE_SHOW_LOCATION_KEY, false)
    }

    override fun setGraphicSignatureShowLocation(doShow: Boolean) {
        val editor = preferences.edit()
        editor.putBoolean(GRAPHIC_SIGNATURE_SHOW_LOCATION_KEY, doShow)
        editor.apply()
    }

    override fun getGraphicSignatureShowDate(): Boolean {
        return preferences.getBoolean(GRAPHIC_SIGNATURE_SHOW_DATE_KEY, false)
    }

    override fun setGraphicSignatureShowDate(doShow: Boolean) {
        val editor = preferences.edit()
        editor.putBoolean(GRAPHIC_SIGNATURE_SHOW_DATE_KEY, doShow)
        editor.apply()
    }

    override fun getGraphicSignatureImageType(): SignatureImageType {
        // The stored int is turned back into a type by SignatureImageType.valueOf, and LOGO's
        // ordinal is used when nothing is stored.
        return SignatureImageType.valueOf(
            preferences.getInt(
                GRAPHIC_SIGNATURE_IMAGE_TYPE_KEY,
                SignatureImageType.LOGO.ordinal
            )
        )
    }

    override fun setGraphicSignatureImageType(type: SignatureImageType) {
        val editor = preferences.edit()
        // The ordinal is stored, not the name, so reordering the enum constants changes what saved
        // values mean.
        editor.putInt(GRAPHIC_SIGNATURE_IMAGE_TYPE_KEY, type.ordinal)
        editor.apply()
    }

    @Throws(CertificateEncodingException::class)
    override fun saveCertificates(certificates: List<CryptokiCertificate>?): Boolean {
        // A null list returns false and writes nothing. An empty list still stores "[]" and
        // returns true.
        var result = false

        certificates?.also { certificateList ->
            val jsonArray = JSONArray()
            // Each save replaces the whole stored list, and the array keeps the input order, which
            // getCertificates returns unchanged.
            for (certificate in certificateList) {
                val jsonObject = JSONObject()
                // The field is stored as given, and getCertificates Base64-decodes it into X.509
                // bytes, so it must hold Base64 text.
                jsonObject.put(
                    JSON_CERTIFICATE_TAG,
                    certificate.base64EncodedString
                )
                // Base64.DEFAULT wraps lines and adds a trailing newline, and decoding with flag 0
                // (DEFAULT) accepts them.
                jsonObject.put(
                    JSON_ID_TAG,
                    Base64.encodeToString(certificate.ckaId, Base64.DEFAULT)
                )
                // Kotlin encodes the label as UTF-8 and getCertificates turns it back with
                // String(bytes), also UTF-8. For example "abc" is stored as "YWJj\n".
                val tmp: ByteArray = certificate.label.toByteArray()
                jsonObject.put(JSON_LABEL_TAG, Base64.encodeToString(tmp, Base64.DEFAULT))
                jsonArray.put(jsonObject)
            }

            val editor = preferences.edit()
            editor.putString(CERTIFICATES_KEY, jsonArray.toString())
            editor.apply()

            result = true
        }

        return result
    }

    @Throws(CertificateException::class, JSONException::class)
    override fun getCertificates(): List<CryptokiCertificate> {
        val certificates = mutableListOf<CryptokiCertificate>()
        // With no saved list an empty JSON array is read. JSON parse errors and
        // certificate parse errors are both rethrown as a new CertificateException carrying
        // neither message nor cause.
        try {
            val jsonArray = JSONArray(
                preferences.getString(
                    CERTIFICATES_KEY,
                    "[]"
                )
            )
            // One factory is created per call and reused for every entry.
            val certificateFactory = CertificateFactory.getInstance("X.509")
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)

                val certificateBytes: ByteArray = Base64.decode(jsonObject.getString(JSON_CERTIFICATE_TAG), 0)

                certificateFactory.generateCertificate(
                    ByteArrayInputStream(certificateBytes)
                ).run {
                    // The X.509 factory's result is narrowed to X509Certificate so that
                    // CryptokiCertificate receives that type.
                    this as X509Certificate
                }.also {
                    val id: ByteArray = Base64.decode(jsonObject.getString(JSON_ID_TAG), 0)
                    val label: ByteArray = Base64.decode(jsonObject.getString(JSON_LABEL_TAG), 0)

                    // The arguments are label, id, certificate, which is not the order in which
                    // the fields are saved.
                    certificates.add(CryptokiCertificate(String(label), id, it))
                }
            }
        } catch (jsonException: JSONException) {
            throw CertificateException()
        } catch (certificateException: CertificateException) {
            throw CertificateException()
        }
        return certificates
    }

    override fun removeCertificates() {
        val editor = preferences.edit()
        // Once the key is gone, getCertificates falls back to "[]" and returns an empty list.
        editor.remove(CERTIFICATES_KEY)
        editor.apply()
    }

    override fun getCustomLogoBitmap(): File? {
        // A missing key gives "", so an empty byte array is decoded.
        val text = preferences.getString(LOGO_IMAGE_KEY, "").let {
            it?.toByteArray()
        }

        // There is no emptiness check here. Whatever decodes, including empty bytes when no logo
        // was stored, goes to writeBitmapToFile, and its result is returned.
        return Base64.decode(text, 0).let {
            it.writeBitmapToFile(context, "custom_logo.png")
        }
    }

    @Throws(IOException::class)
    override fun setCustomLogoBitmap(image: Bitmap) {
        // PNG is lossless and ignores the quality value. The whole image is kept as one Base64
        // string inside the preferences file.
        ByteArrayOutputStream().use { stream ->
            image.compress(Bitmap.CompressFormat.PNG, 100, stream)
            val compressed = stream.toByteArray()
            val encoded = Base64.encodeToString(compressed, 0)

            val editor = preferences.edit()
            editor.putString(LOGO_IMAGE_KEY, encoded)
            editor.apply()
        }
    }

    override fun getFullGraphometricalSignatureImagePath(): File? {
        val text = preferences.getString(GRAPH_IMAGE_FULL_KEY, "").let {
            it?.toByteArray()
        }

        return Base64.decode(text, 0).let {
            // With nothing stored this returns File(""), a File with an empty path, never null.
            // Callers must test the path or whether the file exists.
            if (it.isNotEmpty()) {
                it.writeBitmapToFile(context, "graph_image_full.png")
            } else {
                File("")
            }
        }
    }

    @Throws(IOException::class)
    override fun setFullGraphometricalSignatureImagePath(imagePath: String) {
        // The image at the path is decoded and re-encoded as PNG. Its content is stored, not the
        // path, so later changes to that file do not affect what is saved.
        ByteArrayOutputStream().use { stream ->
            BitmapFactory.decodeFile(imagePath)
                .compress(Bitmap.CompressFormat.PNG, 100, stream)
            val compressed = stream.toByteArray()
            val encoded = Base64.encodeToString(compressed, 0)

            val editor = preferences.edit()
            editor.putString(GRAPH_IMAGE_FULL_KEY, encoded)
            editor.apply()
        }
    }

    override fun getInitialsGraphometricalSignatureImagePath(): File? {
        val text = preferences.getString(GRAPH_IMAGE_INITIALS_KEY, "").let {
            it?.toByteArray()
        }

        // This works the same way as the full-signature getter, with its own key and output file
        // name.
        return Base64.decode(text, 0).let {
            if (it.isNotEmpty()) {
                it.writeBitmapToFile(context, "graph_image_initials.png")
            } else {
                File("")
            }
        }
    }

    @Throws(IOException::class)
    override fun setInitialsGraphometricalSignatureImagePath(imagePath: String) {
        // This works the same way as the full-signature setter, but stores the image under the
        // initials key.
        ByteArrayOutputStream().use { stream ->
            BitmapFactory.decodeFile(imagePath)
                .compress(Bitmap.CompressFormat.PNG, 100, stream)
            val compressed = stream.toByteArray()
            val encoded = Base64.encodeToString(compressed, 0)

            val editor = preferences.edit()
            editor.putString(GRAPH_IMAGE_INITIALS_KEY, encoded)
            editor.apply()
        }
    }
}
