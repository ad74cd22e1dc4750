/*
 * Success screen shown after timestamping. It reads the timestamp and source file paths from
 * intent extras, shows the timestamp's file name and a success message, and offers a share button
 * and a return button. Sharing sends both files for a detached timestamp and only the timestamp
 * file otherwise.
 */
package com.belvovio.ddna.timestamp.ui.timestamping;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvovio.ddna.CrashHandler;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.core.helpers.ShareActivityHelper;
import com.belvovio.ddna.timestamp.R;
import com.belvovio.ddna.view.BaseActivity;

import java.io.File;

public class TimestampDoneActivity extends BaseActivity {
    private File timestampedFile;
    private File sourceFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timestamp_done);
        setupHeader(false);
        ((TextView) findViewById(R.id.title)).setText(R.string.title_activity_show_message);
        ((TextView) findViewById(R.id.iconImage)).setText(com.belvovio.ddna.core.R.string.title_activity_show_message_OK);
        ((TextView) findViewById(R.id.iconImage)).setTextColor(getResources().getColor(com.belvovio.ddna.core.R.color.success_color));
        Intent in = getIntent();
        // The TIMESTAMPED_FILE_PATH extra is effectively required, because timestampedFile is
        // dereferenced unconditionally when the file name is shown below.
        if (in.hasExtra("TIMESTAMPED_FILE_PATH")) {
            String path = in.getStringExtra("TIMESTAMPED_FILE_PATH");
            timestampedFile = new File(path);
        }
        // The source path is only needed for detached timestamps, where the share handler reads
        // sourceFile.
        if (in.hasExtra("TIMESTAMPED_SOURCE_FILE_PATH")) {
            String path = in.getStringExtra("TIMESTAMPED_SOURCE_FILE_PATH");
            sourceFile = new File(path);
        }

        LinearLayout backButtonLayout = findViewById(R.id.buttonSharelayout);
        backButtonLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.buttonGoToMainlayout).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.fileNameView)).setText(timestampedFile.getName());
        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Whether the timestamp is detached is judged from the timestamp file's path.
                    // For a detached result both files go out in one share, so sourceFile must be
                    // set. Any exception is logged and shown as an error message.
                    if (FileUtils.isTimestampFileDetatched(timestampedFile.getAbsolutePath())) {
                        ShareActivityHelper.share(TimestampDoneActivity.this, new String[]{timestampedFile.getAbsolutePath(), sourceFile.getAbsolutePath()});
                    } else {
                        ShareActivityHelper.share(TimestampDoneActivity.this, timestampedFile.getAbsolutePath());
                    }
                } catch (Exception e) {
                    CrashHandler.logException(e);
                    showMessage(e.getMessage(), true);
                }

            }
        });
        TextView tv = findViewById(R.id.file_timestamped_text_view);
        tv.setText(Html.fromHtml(getString(R.string.timestamp_success)));

        FontUtils.setAllTextView(findViewById(R.id.fullscreen_content_controls), getApplicationContext());
    }

    /**
     * Closes this screen, which returns to the activity beneath it in the back stack.
     */
    public void goToHomeFromButton(View view) {
        finish();
    }
}
