/*
 * Scans a QR code with the camera and opens the provider edit screen with the provider parsed from
 * it. Creating the detector and camera source depends on the camera permission. Without it, the
 * preview is hidden and the permission is requested; a grant reruns the same setup, while a denial
 * closes the screen. The camera starts and stops with the preview surface, and the barcodeDetected
 * flag lets only the first decoded code count.
 */
package com.belvovio.ddna.timestamp.ui.settings

import android.Manifest.permission.CAMERA
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import androidx.core.app.ActivityCompat
import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel
import com.belvovio.ddna.timestamp.R
import com.belvovio.ddna.view.BaseActivity
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import java.io.IOException

class SettingsTimestampQRCodeReaderActivity : BaseActivity() {

    /**
     * Must match the requestCode checked in onRequestPermissionsResult.
     */
    private val REQUEST_CODE_CAMERA_PERMISSION = 20001
    private var barcodeDetected : Boolean = false
    private lateinit var cameraSource: CameraSource
    private lateinit var barcodeDetector: BarcodeDetector
    /**
     * Raw text of the first QR code read, passed to createFromJsonString.
     */
    private var intentData : String = ""

    companion object {

        fun newIntent(context: Context) : Intent{
            return Intent(context, SettingsTimestampQRCodeReaderActivity::class.java)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_timestamp_qrcode_reader)
        initDetectorsAndSources()
    }

    override fun onResume() {
        super.onResume()

        hideNavigationBar()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Sources are only created once the camera permission has been granted
        if (::cameraSource.isInitialized) cameraSource.release()
        if (::barcodeDetector.isInitialized) barcodeDetector.release()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when(requestCode){
            REQUEST_CODE_CAMERA_PERMISSION ->{
                // An empty result array arrives when the permission request is interrupted; it is
                // treated like a denial and closes the screen.
                if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)initDetectorsAndSources() else finish()
            }
        }
    }

    private fun initDetectorsAndSources(){
        if(!checkCameraPermissions()) {
            findViewById<SurfaceView>(R.id.surfaceView).visibility = View.INVISIBLE
            requestCameraPermissions()
            return
        }

        // Restricted to QR codes, so other barcode formats are ignored.
        barcodeDetector = BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.QR_CODE).build()

        cameraSource = CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(1920, 1080)
                .setAutoFocusEnabled(true)
                .build()

        // Registered before the view is made visible at the end of this method. Starting the
        // camera needs a created surface, and the source is stopped when the surface goes away.
        findViewById<SurfaceView>(R.id.surfaceView).holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            override fun surfaceCreated(holder: SurfaceHolder) {
                try {
                    cameraSource.start(findViewById<SurfaceView>(R.id.surfaceView).holder)
                } catch (e: IOException) {
                    // Only the stack trace is printed; the screen stays open without starting the
                    // camera.
                    e.printStackTrace()
                }
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                cameraSource.stop()
            }
        })

        barcodeDetector.setProcessor(object : Detector.Processor<Barcode> {
            override fun release() { }
            override fun receiveDetections(detections: Detector.Detections<Barcode>) {
                val barcodes = detections.detectedItems

                // Called for each processed frame. The flag lets only the first frame with a code
                // through, so later frames cannot launch the edit screen again. When one frame
                // holds several codes, valueAt(0) takes the first entry.
                if (barcodes.size() != 0 && !barcodeDetected) {
                    barcodeDetected = true
                    intentData = barcodes.valueAt(0).displayValue
                    val model = TimestampProviderModel.createFromJsonString(intentData)
                    showProviderData(model)
                }
            }
        })

        findViewById<SurfaceView>(R.id.surfaceView).visibility = View.VISIBLE
    }

    private fun checkCameraPermissions() : Boolean = ActivityCompat.checkSelfPermission(this, CAMERA) == PackageManager.PERMISSION_GRANTED
    private fun requestCameraPermissions() = ActivityCompat.requestPermissions(this, arrayOf(CAMERA), REQUEST_CODE_CAMERA_PERMISSION)

    private fun showProviderData(data: TimestampProviderModel) {
        startActivity(SettingsEditTimestampActivity.newIntent(this, data))
        // Finishing removes the scanner from the back stack, so going back from the edit screen
        // does not return here.
        finish()
    }

}
