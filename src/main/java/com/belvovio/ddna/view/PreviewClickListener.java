/*
 * Opens PreviewActivity for the file that the hosting VerifyActivity was started with. It passes
 * that file's URI as EXTRA_STREAM, with a wildcard MIME type.
 */
package com.belvovio.ddna.view;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.belvovio.ddna.controller.utils.FileUtils;

import java.util.List;

class PreviewClickListener implements View.OnClickListener {

    private final VerifyActivity activity;

    PreviewClickListener(VerifyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(activity, PreviewActivity.class);
        // A single EXTRA_STREAM URI is used first. Otherwise a list of exactly two URIs supplies
        // its first entry, and any other list leaves fileUri null, which is still forwarded.
        Uri fileUri = activity.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        if (fileUri == null) {
            List<Uri> uriList = activity.getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uriList != null && uriList.size() == 2)
                fileUri = uriList.get(0);
        }
        FileUtils.getFileForUri(activity.getApplicationContext(), fileUri);
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        intent.putExtra("mime_type", "*/*");
        activity.startActivity(intent);
    }

}
