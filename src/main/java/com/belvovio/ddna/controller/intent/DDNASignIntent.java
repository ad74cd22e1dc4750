/*
 * Downloads the document named in a JSON request, signs it with SignFileTask and uploads the
 * signed file to a target URL, reporting through OnIntentCompleteListener. Each step starts from
 * the previous task's completion listener: HttpDownloadTask, then SignFileTask, then
 * HttpUploadTask, and the listener is called from whichever step ends the chain. A malformed
 * request, missing keys or low free space are reported at once, before any task runs.
 */
package com.belvovio.ddna.controller.intent;

import android.app.Activity;
import android.graphics.Point;
import android.net.Uri;
import android.util.Size;

import com.belvovio.ddna.model.configuration.FileInfo;
import com.belvovio.bit4signtool.sign.models.SignatureConfiguration;
import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.controller.task.HttpDownloadTask;
import com.belvovio.ddna.controller.task.HttpUploadTask;
import com.belvovio.ddna.controller.task.SignFileTask;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DDNASignIntent implements SignIntent {
    /**
     * Request keys: input_file and output_url are required, the others optional.
     */
    private static final String INPUT_FILE = "input_file";
    private static final String OUTPUT_FILE = "output_url";
    private static final String SIGN_FORMAT = "sign_format";
    private static final String SIGN_WITH_TIMESTAMP_KEY = "timestamp";
    private static final String GRAPHIC_SIGNATURE = "graphics";
    private static final String GRAPHIC_SIGNATURE_POS_X = "position_x";
    private static final String GRAPHIC_SIGNATURE_POS_Y = "position_y";
    private static final String GRAPHIC_SIGNATURE_WIDTH_PX = "width_px";
    private static final String GRAPHIC_SIGNATURE_HEIGHT_PX = "height_px";
    private static final String GRAPHIC_SIGNATURE_PAGE = "page";
    /**
     * One instance is shared by every request on this object. When graphics is present it is
     * attached to the configuration and filled in place through the configuration's getters.
     */
    private SignatureConfiguration.GraphicSignatureInfo graphicSignatureInfo = new SignatureConfiguration.GraphicSignatureInfo();

    /**
     * Parses the request and starts the download, returning before any task finishes, so the
     * chain's outcome reaches the listener later.
     */
    @Override
    public void signDocument(final Activity context, String inputJson, final String pin, final OnIntentCompleteListener listener) {
        try {
            final String errorMsg;
            JSONObject jsonObject = new JSONObject(inputJson);
            if (jsonObject.has(INPUT_FILE) && jsonObject.has(OUTPUT_FILE)) {
                final String inputFile = jsonObject.getString(INPUT_FILE);
                final String outputFile = jsonObject.getString(OUTPUT_FILE);
                // sign_format defaults to CADES and is compared without regard to case.
                final String signFormat = jsonObject.has(SIGN_FORMAT) ?
                        jsonObject.getString(SIGN_FORMAT) : "CADES";
                // Only presence counts: "timestamp": false still turns timestamping on, and the
                // same holds for graphics.
                boolean signWithTimestamp = jsonObject.has(SIGN_WITH_TIMESTAMP_KEY);
                boolean graphicSignature = jsonObject.has(GRAPHIC_SIGNATURE);

                File file = new File(inputFile);
                // Requires free space above twice the input size, so a 10 MB file needs more than
                // 20 MB free. File.length returns 0 for a path that does not exist locally, and
                // then any positive free space passes.
                if (file.length() * 2 < FileUtils.getAvailableFreeSpace()) {

                    // The last path segment names the local download copy and later the signed
                    // output.
                    String fileName = Uri.fromFile(file).getLastPathSegment();
                    final File localInputFile = FileUtils.getDownloadFilePath(fileName,
                            context.getApplicationContext());
                    final HttpDownloadTask task = new HttpDownloadTask(context,
                            context.getString(R.string.download_file));
                    task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {
                        @Override
                        public void taskCompleted(AsyncTaskResult result) {
                            // A result of 0 means the download succeeded; anything else reports
                            // the download failure and deletes the local copy.
                            if (0 == (long) result.getValue()) {
                                // CADES output gets ".p7m" appended to the original name, so
                                // "doc.pdf" becomes "doc.pdf.p7m"; other formats keep the same
                                // name in the document directory.
                                final File localOutputFile = FileUtils.getDocumentFilePath(fileName +
                                        (signFormat.toUpperCase().equals("CADES")?
                                                ".p7m" : ""), context.getApplicationContext());
                                FileInfo info = new FileInfo(localInputFile.getName(),
                                        localInputFile.getPath(),
                                        FileUtils.getMimeType(localInputFile.getName()), 0L);

                                // Formats other than PADES and XADES are signed as CADES.
                                SignatureConfiguration.SignatureType signatureType = SignatureConfiguration.SignatureType.CADES;
                                if (signFormat.toLowerCase().equals("pades")) {
                                    signatureType = SignatureConfiguration.SignatureType.PADES;
                                } else if (signFormat.toLowerCase().equals("xades")) {
                                    signatureType = SignatureConfiguration.SignatureType.XADES;
                                }
                                final SignatureConfiguration configuration = new SignatureConfiguration();
                                configuration.setType(signatureType);
                                configuration.setFileToSignPath(info);
                                configuration.setSignedFilePath(localOutputFile.getPath());
                                configuration.setPin(pin);

                                if (graphicSignature){
                                    // The info is attached before the fields are read. If a
                                    // graphics field is missing or not an integer, the
                                    // JSONException is only printed and the info keeps whatever
                                    // was set before the failure.
                                    configuration.setGraphicSignatureInfo(graphicSignatureInfo);
                                    try {
                                        // graphics is read as a string and parsed again as its own
                                        // JSON object.
                                        String graphicSignatureJson = jsonObject.getString(GRAPHIC_SIGNATURE);
                                        JSONObject graphicSignatureObj = new JSONObject(graphicSignatureJson);
                                        int graphic_signature_pos_x = graphicSignatureObj.getInt(GRAPHIC_SIGNATURE_POS_X);
                                        int graphic_signature_pos_y = graphicSignatureObj.getInt(GRAPHIC_SIGNATURE_POS_Y);
                                        int graphic_signature_width_px = graphicSignatureObj.getInt(GRAPHIC_SIGNATURE_WIDTH_PX);
                                        int graphic_signature_height_px = graphicSignatureObj.getInt(GRAPHIC_SIGNATURE_HEIGHT_PX);
                                        int graphic_signature_page = graphicSignatureObj.getInt(GRAPHIC_SIGNATURE_PAGE);

                                        // The rectangle is anchored by its bottom-left corner at
                                        // (position_x, position_y), sized width_px by height_px,
                                        // on the page given by page.
                                        configuration.getGraphicSignatureInfo().getSignatureRect().setBottomLeft(new Point(
                                                graphic_signature_pos_x, graphic_signature_pos_y));
                                        configuration.getGraphicSignatureInfo().getSignatureRect().setSize(new Size(
                                                graphic_signature_width_px,graphic_signature_height_px));
                                        configuration.getGraphicSignatureInfo().setPage(graphic_signature_page);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }

                                if(signWithTimestamp) {
                                    // Only the URL of the configured static timestamp service is
                                    // filled; the other text fields are empty and both flags
                                    // false.
                                    String url= ConfigurationManager.getStaticTimestamp(context);
                                    TimestampProviderModel model = new TimestampProviderModel("",url,"","","",false,false);
                                    configuration.setTimestampProviderModel(model);
                                }

                                final String signingMessage = context.getString(R.string.signing_file);
                                SignFileTask task = new SignFileTask(context, signingMessage);
                                task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {
                                    @Override
                                    public void taskCompleted(AsyncTaskResult result) {
                                        // A signing exception reports its message, and a nonzero
                                        // code is appended as a number to the failure text; only 0
                                        // leads on to the upload.
                                        if (result.getException() != null) {
                                            listener.onComplete(result.getException().getMessage());
                                        } else if (0 != (long) result.getValue()) {
                                            listener.onComplete(context.getString(R.string.file_signing_failed) + ": "
                                                    + (long) result.getValue());
                                        } else {
                                            HttpUploadTask task = new HttpUploadTask(context,
                                                    context.getString(R.string.sending_signed_file));
                                            task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {
                                                @Override
                                                public void taskCompleted(AsyncTaskResult result) {
                                                    // An upload result of 0 reports null; anything else
                                                    // reports the upload failure text.
                                                    listener.onComplete(0 != (long) result.getValue() ?
                                                            context.getString(R.string.file_upload_failed) : null);
                                                }
                                            });
                                            // Sends the local signed file to output_url.
                                            task.execute(localOutputFile.getAbsolutePath(), outputFile);
                                        }

                                    }
                                });
                                task.execute(configuration, PrefUtils.getCurrentProfile());
                            } else {
                                listener.onComplete(context.getString(R.string.file_download_failed));
                                localInputFile.delete();
                            }
                        }
                    });
                    // Downloads from input_file to the local copy's path; everything above runs
                    // from this task's completion.
                    task.execute(inputFile, localInputFile.getAbsolutePath());
                } else {
                    errorMsg = context.getString(R.string.low_free_space);
                    listener.onComplete(errorMsg,null);
                }
            } else {
                errorMsg = context.getString(R.string.invalid_input_json);
                listener.onComplete(errorMsg,null);
            }

        } catch (JSONException e) {
            final String errorMsg = context.getString(R.string.invalid_input_json);
            listener.onComplete(errorMsg,null);
        }
    }
}
