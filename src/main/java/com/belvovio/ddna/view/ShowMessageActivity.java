/*
 * Shows a result message whose icon and text depend on the extras. The share button appears when a
 * signed or timestamped file path is flagged for sharing, and the home button appears only when
 * "backtohome" is set. Only OK sets RESULT_OK; leaving by back leaves the activity's default
 * RESULT_CANCELED.
 */
package com.belvovio.ddna.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvovio.ddna.HomeActivity;
import com.belvovio.ddna.R;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.core.helpers.ShareActivityHelper;

/**
 * Shows the "MESSAGE" extra with an error ("ERROR") or success icon. It can share the signed file
 * ("SHARE_SIGNED_FILE" + "SIGNED_FILE_PATH") or the timestamp with its source file
 * ("SHARE_TIMESTAMPED_FILE" + "TIMESTAMPED_FILE_PATH" + "TIMESTAMPED_SOURCE_FILE_PATH"), and
 * leads home with "backtohome". OK returns RESULT_OK to the caller's request code.
 */
public class ShowMessageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_message);
        final Intent intent = getIntent();
        // A missing "ERROR" extra means success and the success icon.
        boolean error = intent.getBooleanExtra("ERROR", false);
        ((ImageView) findViewById(R.id.messageIcon)).setImageResource(error ? R.drawable.ic_message_error : R.drawable.ic_message_ok);
        String message = intent.getStringExtra("MESSAGE");
        ((TextView) findViewById(R.id.messageText)).setText(error && TextUtils.isEmpty(message) ? getString(R.string.error_without_message) : message);
        findViewById(R.id.okButton).setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });

        // Each path is used only when its share flag is true. The source path is read regardless
        // but only used for the timestamp case.
        final String signed = intent.getBooleanExtra("SHARE_SIGNED_FILE", false) ? intent.getStringExtra("SIGNED_FILE_PATH") : null;
        final String timestamped = intent.getBooleanExtra("SHARE_TIMESTAMPED_FILE", false) ? intent.getStringExtra("TIMESTAMPED_FILE_PATH") : null;
        final String source = intent.getStringExtra("TIMESTAMPED_SOURCE_FILE_PATH");
        View share = findViewById(R.id.shareButton);
        share.setVisibility(signed != null || timestamped != null ? View.VISIBLE : View.GONE);
        share.setOnClickListener(v -> {
            try {
                // A signed file takes priority. A timestamp with a source path shares both files
                // together, and without one only the timestamp is shared.
                if (signed != null)
                    ShareActivityHelper.share(this, signed);
                else if (source != null)
                    ShareActivityHelper.share(this, new String[]{timestamped, source});
                else
                    ShareActivityHelper.share(this, timestamped);
            } catch (Exception e) {
                // A failed share is only logged, and String.valueOf turns a null message into
                // "null".
                Logger.error("ShowMessageActivity", String.valueOf(e.getMessage()));
            }
        });

        View home = findViewById(R.id.homeButton);
        home.setVisibility(intent.getBooleanExtra("backtohome", false) ? View.VISIBLE : View.GONE);
        home.setOnClickListener(v -> {
            // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing HomeActivity in the
            // task and brings it to the front.
            startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        });
    }
}
