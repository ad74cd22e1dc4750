/*
 * Works out which file the activity was opened for, loads that file's info in a background task
 * and passes it to the subclass's showFileInfo. onCreate resolves the URI and checkData runs
 * FileInfoTask. The result, renamed if a name was forced, is shown on the UI thread with a
 * formatted size. When another app launched the activity, a failure ends it with a result code;
 * otherwise a message is shown.
 */
package com.belvovio.ddna.core.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.controller.task.FileInfoTask;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.core.R;
import com.belvovio.ddna.model.configuration.FileInfo;
import com.belvovio.ddna.view.BaseActivity;

import java.util.Locale;

public abstract class FileInfoBaseActivity extends BaseActivity {

	protected boolean externalActivityCalled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Set when the caller marked itself as an external app, and decides whether errors close
		// the activity or show a message.
		externalActivityCalled = intent.getBooleanExtra("external_app", false);

		Uri uri = getUriFromOtherApps(intent);
		String fileName = null;

		if (uri == null) {
			Uri tmpUri = Uri.parse(intent.toUri(0));
			uri = (tmpUri != null && tmpUri.getScheme() != null && tmpUri.getScheme().equals("ddnasign")) ? Uri.parse("file://" + tmpUri.getPath()) : null;

			if (uri == null && getIntent().getExtras() != null) {
				uri = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);
			}

			if (intent.hasExtra("filename")) {
				fileName = intent.getStringExtra("filename");
			}
		} else {
			fileName = FileUtils.getFileName(this, uri);
		}

		checkData(fileName, uri);
	}

	/**
	 * Returns the data URI for ACTION_VIEW, the EXTRA_STREAM URI for ACTION_SEND, and null for any
	 * other action.
	 */
	private Uri getUriFromOtherApps(Intent intent) {
		final String action = intent.getAction();
		Uri uri = null;
		if (Intent.ACTION_VIEW.equals(action)) {
			final Uri intentUri = intent.getData();
			if (intentUri != null) {
				uri = intentUri;
			}
		} else if (Intent.ACTION_SEND.equals(action)) {
			uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
		}

		return uri;
	}

	protected abstract void showFileInfo(FileInfo fileInfo, String size);

	protected void onRetrieveFileInfoError(Exception exception) {

		if (externalActivityCalled) {
			setResult(Constants.FILE_READ_ERROR.intValue());
			finish();
			return;
		}

		// A connection_failure message from the loader is replaced by the localised not-downloaded
		// text with an empty argument; any other message is shown as it is.
		showMessage("StorageFileLoadException[connection_failure]".equals(exception.getMessage())
						? String.format(getString(R.string.file_not_downloaded), "") : exception.getMessage(), true);
	}

    private void checkData(String forceName, Uri uri) {

		if (uri == null) {
			onRetrieveFileInfoError(new IllegalArgumentException());
			return;
		}

		FileInfoTask task = new FileInfoTask(this, getString(R.string.loading_file));
		task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {
			@Override
			public void taskCompleted(final AsyncTaskResult result) {
				if(result.getException() != null) {
					onRetrieveFileInfoError(result.getException());
					return;
				}

				final FileInfo info = (FileInfo) result.getValue();

				if (forceName != null) {
					info.setName(forceName);
				}

				FileInfoBaseActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						fileInfoChanged(info);
					}
				});
			}
		});

		task.execute(uri);
	}

	private void fileInfoChanged(FileInfo fileInfo) {
		showFileInfo(fileInfo, formatFileSize(fileInfo));
	}

	private String formatFileSize(FileInfo fileInfo) {

		// Sizes above exactly 1 MiB are shown in MB and all others in KB, with two decimals in the
		// default locale. For example, 1536 bytes gives 1.50 KB and 3145728 gives 3.00 MB.
		if (fileInfo.getSize() > 1024 * 1024)
			return String.format(Locale.getDefault(), "%.2f %s", fileInfo.getSize() / 1024F / 1024F, "MB");

		return String.format(Locale.getDefault(), "%.2f %s", fileInfo.getSize() / 1024.0F, "KB");
	}
}
