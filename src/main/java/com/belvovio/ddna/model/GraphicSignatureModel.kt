package com.belvovio.ddna.model

import android.graphics.Bitmap
import com.belvovio.bit4signtool.sign.models.SignatureImageType
import com.belvovio.bit4signtool.sign.models.SignatureImageType.Companion.valueOf
import com.belvovio.bit4signtool.sign.models.SignatureImageType.INITIALS
import com.belvovio.bit4signtool.sign.models.SignatureImageType.LOGO
import com.belvovio.bit4signtool.sign.models.SignatureImageType.NONE
import com.belvovio.bit4signtool.sign.models.SignatureImageType.SIGNATURE
import java.io.IOException
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

/**
 * A class containing all the graphical signature data.
 *
 * @param customLogoBitmap the custom logo [ImageFileModel] to show in the signature
 * @param initialsGraphometricalSignatureImageFile the handwritten initials [ImageFileModel] to show in the signature
 * @param fullGraphometricalSignatureImageFile the complete handwritten signature [ImageFileModel]
 * to show in the signature
 * @param signatureImageType signature cutted image type
 * @param graphicSignatureShowDate if true shows signing date on pdf sign
 */
data class GraphicSignatureModel(

        // basic graphical signature changes (DDNA)
        var isCustomLogoBitmapSetted: Boolean = false,
        var customLogoBitmap: ImageFileModel? = null,
        var initialsGraphometricalSignatureImageFile: ImageFileModel? = null,
        var fullGraphometricalSignatureImageFile: ImageFileModel? = null,
        var graphicSignatureShowDate: Boolean = false,
        var showLocation: Boolean = false,
        var signatureReason: String? = null,
        var showSignatureReason: Boolean = false,
        var signatureImageType: SignatureImageType = LOGO

) : Serializable {

    /**
     * Picks the image matching signatureImageType. Any other type, or an image with no decodable
     * content, gives null.
     */
    fun getCurrentImage(): Bitmap? = when (signatureImageType) {
        LOGO -> customLogoBitmap?.bitmap
        INITIALS -> initialsGraphometricalSignatureImageFile?.bitmap
        SIGNATURE -> fullGraphometricalSignatureImageFile?.bitmap
        else -> null
    }

    /**
     * Serializes [GraphicSignatureModel] into a [JSONObject]
     *
     * @return the [JSONObject] representing the current [GraphicSignatureModel] state
     */
    @Throws(IOException::class, JSONException::class)
    fun serialize(): JSONObject {
        // Keys must match the ones fromJson reads. Images are stored in ImageFileModel's
        // "path###content" string form.
        return JSONObject().apply {
            put(JSON_IS_CUSTOM_LOGO, isCustomLogoBitmapSetted)
            // A null image leaves this key out, because JSONObject.put with a null value removes
            // the mapping.
            put(JSON_CUSTOM_LOGO, customLogoBitmap?.toString())
            put(JSON_INITIALS_IMAGE_FILE, initialsGraphometricalSignatureImageFile?.toString())
            put(JSON_FULL_GRAPH_IMAGE_FILE, fullGraphometricalSignatureImageFile?.toString())
            put(JSON_SHOW_DATE, graphicSignatureShowDate)
            put(JSON_SHOW_LOCATION, showLocation)
            put(JSON_REASON, signatureReason)
            put(JSON_SHOW_REASON, showSignatureReason)
            // Stored as the ordinal, so reordering SignatureImageType constants changes how
            // previously saved data is read back.
            put(JSON_SIGNATURE_IMAGE_TYPE, signatureImageType.ordinal)
        }
    }

    /**
     * Reads the format written by serialize. The image type defaults to NONE's ordinal when
     * absent.
     */
    companion object {
        /**
         * Deserializes and instantiates [GraphicSignatureModel] from a [JSONObject].
         *
         * @param json the [JSONObject] representing the [GraphicSignatureModel] state
         * @return the [GraphicSignatureModel] corresponding to the input [JSONObject]
         */
        @JvmStatic
        @Throws(IOException::class, ClassNotFoundException::class, JSONException::class)
        fun fromJson(json: JSONObject): GraphicSignatureModel {

            // A missing image key reads as "", which still yields an ImageFileModel with empty
            // path and content, never null. A missing boolean key throws JSONException.
            return GraphicSignatureModel(
                    isCustomLogoBitmapSetted = json.getBoolean(JSON_IS_CUSTOM_LOGO),
                    customLogoBitmap = ImageFileModel.from(json.optString(JSON_CUSTOM_LOGO, "")),
                    initialsGraphometricalSignatureImageFile = ImageFileModel.from(json.optString(JSON_INITIALS_IMAGE_FILE, "")),
                    fullGraphometricalSignatureImageFile = ImageFileModel.from(json.optString(JSON_FULL_GRAPH_IMAGE_FILE, "")),
                    graphicSignatureShowDate = json.getBoolean(JSON_SHOW_DATE),
                    showLocation = json.getBoolean(JSON_SHOW_LOCATION),
                    signatureReason = json.optString(JSON_REASON, null),
                    showSignatureReason = json.getBoolean(JSON_SHOW_REASON),
                    signatureImageType = valueOf(json.optInt(
                            JSON_SIGNATURE_IMAGE_TYPE, NONE.ordinal))
            )
        }
    }
}

//Signature
private const val JSON_IS_CUSTOM_LOGO = "is_custom_logo"
/**
 * These key names are the persisted format. Renaming one makes previously saved JSON unreadable.
 */
private const val JSON_CUSTOM_LOGO = "custom_logo"
private const val JSON_INITIALS_IMAGE_FILE = "initials_image_file"
private const val JSON_FULL_GRAPH_IMAGE_FILE = "full_graph_image_file"
private const val JSON_SHOW_DATE = "show_date"
private const val JSON_SHOW_LOCATION = "show_location"
private const val JSON_REASON = "reason"
private const val JSON_SHOW_REASON = "show_reason"
private const val JSON_SIGNATURE_IMAGE_TYPE = "signature_image_type"
