/*
 * Verifies a remotely held signed document and uploads a PDF report of the result, chaining two
 * asynchronous tasks. verifyFile starts a download and returns at once. On success, the download
 * callback runs Verifier, renders the signature tree to a temporary PDF and starts an upload. The
 * upload callback reports onSuccess or onError to the listener.
 */
package com.belvovio.ddna.controller;

import android.app.Activity;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.controller.task.HttpDownloadTask;
import com.belvovio.ddna.controller.task.HttpUploadTask;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.bit4signtool.verifiers.renders.VerifyPDFRenderer;
import com.belvovio.ddna.controller.verifiers.nodes.QDigitSign;
import com.belvovio.ddna.view.TaskActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;

public class JavascriptMethodImpl extends JavascriptMethodInterface {

	private Activity context;
	
	public JavascriptMethodImpl(Activity context) {
		this.context = context;
	}
	
	@Override
	public int verifyFile(String filepath,
			final String signedfile, final String callback,
			final JavascriptMethodListener listener) {
		// Without an activity no task can be built, so -1 is returned and the listener is never
		// called.
		if (context == null)
			return -1;
		
		
		Uri inputUri = Uri.fromFile(new File(signedfile));
		// The local name is signedfile's last path segment: a path ending in /docs/contract.pdf is
		// saved as contract.pdf in FileUtils' download folder.
		final File localInputFile = FileUtils.getDownloadFilePath(inputUri.getLastPathSegment(), context.getApplicationContext());
		
		/*
		 * Download file to be verified
		 */
		HttpDownloadTask dwTask = new HttpDownloadTask(context,
				context.getString(R.string.download_file));
		
		dwTask.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {
			
			@Override
			public void taskCompleted(AsyncTaskResult result) {
				// Both tasks report a Long error code as the result value, and 0 means success.
				long err = (Long) result.getValue();
				
				if (0 == err) {
					Uri fileUri = Uri.fromFile(localInputFile);
					Verifier verifier = new Verifier(context);
					QDigitSign digitsign = verifier.verifyFile(fileUri, true);
										
					VerifyPDFRenderer renderer = new VerifyPDFRenderer(context, verifier.origFilename, verifier.filedigest);
					
					PdfDocument doc = null;
					// A null tree means no signature was found. The user gets a message through
					// the activity, which must then be a TaskActivity, and the listener gets no
					// call.
					if (digitsign != null) {
						try {
							doc = renderer.render(digitsign);
							File tempfile = File.createTempFile("verify-", ".pdf", context.getExternalCacheDir());
							tempfile.createNewFile();
							doc.writeTo(new FileOutputStream(tempfile));
							doc.close();
							
							HttpUploadTask upTask = new HttpUploadTask(context,
									context.getString(R.string.sending_verify_report));
							upTask.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {
								
								@Override
								public void taskCompleted(AsyncTaskResult result) {
									long err = (Long) result.getValue();
									
									if (0 == err) {
										listener.onSuccess();
									} else {
										listener.onError(context.getString(R.string.report_upload_failed));
									}
								}
							});
							
							// Sends the report file to the callback target. The listener learns
							// the outcome only when this second task finishes.
							upTask.execute(tempfile.getAbsolutePath(), callback);
						} catch (ParseException e) {
							e.printStackTrace();
							listener.onError(context.getString(R.string.report_upload_failed));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							listener.onError(context.getString(R.string.report_upload_failed));
						} catch (IOException e) {
							e.printStackTrace();
							listener.onError(context.getString(R.string.report_upload_failed));
						}
					} else {
						((TaskActivity) context).showMessage(String.format(
								context.getString(R.string.file_not_valid_label), verifier.origFilename), true);
					}
				} else {
					// A failed download also deletes the local file, so nothing stays at that
					// path.
					listener.onError(context.getString(R.string.file_download_failed));
					localInputFile.delete();
				}
			}
		});
		
		dwTask.execute(signedfile, localInputFile.getAbsolutePath());
		
		// 0 only means the download started; the outcome arrives later through the listener.
		return 0;
	}

}
