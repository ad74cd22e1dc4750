package com.belvovio.bit4signtool.storage

import android.graphics.Bitmap

import com.belvovio.bit4signtool.models.CryptokiCertificate
import com.belvovio.bit4signtool.sign.models.SignatureImageType

import java.io.File
import java.io.IOException
import java.security.cert.CertificateException

import org.json.JSONException

/**
 * Stores the graphical-signature settings, the user's certificate list and the signature images.
 * The show-reason, show-location and show-date flags, the reason text and the image type are
 * separate settings that callers combine when drawing the signature. saveCertificates replaces the
 * whole stored list at once, and the read methods return what was last saved. The image getters
 * return a file rebuilt from the stored image, or null. The image setters take a bitmap or a path
 * to an image file.
 */
interface Bit4SignToolPreferences {

    /**
     * Controls if the reason must be shown in the graphical signature or not.
     *
     * @return true to show the reason, false otherwise.
     */
    fun getGraphicSignatureShowReason(): Boolean

    /**
     * Controls if must be set the reason for the graphical signature.
     *
     * @param doShow true to show the reason, false otherwise.
     */
    fun setGraphicSignatureShowReason(doShow: Boolean)

    /**
     * Controls the text to show as reason in the graphical signature.
     *
     * @return The displayed text.
     */
    fun getGraphicSignatureReason(): String?

    /**
     * Sets the text to show as reason in the graphical signature.
     *
     * @param reason The displayed text.
     */
    fun setGraphicSignatureReason(reason: String?)

    /**
     * Controls if the location must be shown in the graphical signature or not.
     *
     * @return true to show the location, false otherwise.
     */
    fun getGraphicSignatureShowLocation(): Boolean

    /**
     * Controls if must be set the location for the graphical signature.
     *
     * @param doShow true to show the location, false otherwise.
     */
    fun setGraphicSignatureShowLocation(doShow: Boolean)

    /**
     * Controls if the date must be shown in the graphical signature or not.
     *
     * @return true to show the date, false otherwise.
     */
    fun getGraphicSignatureShowDate(): Boolean

    /**
     * Controls if the date must be shown in the graphical signature or not.
     *
     * @param doShow true to show the date, false otherwise.
     */
    fun setGraphicSignatureShowDate(doShow: Boolean)

    /**
     * Returns the image type for the graphical signature.
     *
     * @return the image type.
     */
    fun getGraphicSignatureImageType(): SignatureImageType

    /**
     * Sets the image type for the graphical signature.
     *
     * @param type the image type.
     */
    fun setGraphicSignatureImageType(type: SignatureImageType)

    /**
     * Saves the certificates to the default user store.
     *
     * @param certificates list of the user certificates.
     * @return true if the certificates were saved, false if none were given.
     */
    @Throws(CertificateException::class, JSONException::class)
    fun saveCertificates(certificates: List<CryptokiCertificate>?): Boolean

    /**
     * Returns the list of certificates from the default user store
     *
     * @return list of [CryptokiCertificate].
     */
    @Throws(CertificateException::class)
    fun getCertificates(): List<CryptokiCertificate>

    /**
     * Removes all the certificate from the default user store.
     */
    fun removeCertificates()

    /**
     * Returns the custom logo image to assign to the PDF.
     */
    fun getCustomLogoBitmap(): File?

    /**
     * Sets the custom logo image to assign to the PDF.
     */
    @Throws(IOException::class)
    fun setCustomLogoBitmap(image: Bitmap)

    /**
     * Returns the full graphometrical signature image path to assign to the PDF.
     */
    fun getFullGraphometricalSignatureImagePath(): File?

    /**
     * Sets the full graphometrical signature image to assign to the PDF.
     */
    @Throws(IOException::class)
    fun setFullGraphometricalSignatureImagePath(imagePath: String)

    /**
     * Returns the initials graphometrical signature image path to assign to the PDF.
     */
    fun getInitialsGraphometricalSignatureImagePath(): File?

    /**
     * Sets the initials graphometrical signature image to assign to the PDF.
     */
    @Throws(IOException::class)
    fun setInitialsGraphometricalSignatureImagePath(imagePath: String)
}
