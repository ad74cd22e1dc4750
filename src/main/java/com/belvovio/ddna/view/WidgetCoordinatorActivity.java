/*
 * Launches the system document picker for a sign or verify request from the widget, forwards the
 * chosen document to the matching screen, then closes. The action number doubles as the picker's
 * request code, so onActivityResult knows which screen to open.
 */
package com.belvovio.ddna.view;

import android.content.Intent;
import android.os.Bundle;

/**
 * Started by the widget with "widget_action" 2 (sign) or 3 (verify): picks a document and opens
 * FileSignerActivity or VerifyActivity with it, as BrowserActivity does for its requests 2 and 3.
 */
public class WidgetCoordinatorActivity extends TaskActivity {

    private static final int SIGN = 2, VERIFY = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the picker is already open, so it is not launched a second time.
        if (savedInstanceState != null)
            return;
        int action = getIntent().getIntExtra("widget_action", 0);
        if (action != SIGN && action != VERIFY) {
            finish();
            return;
        }
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        picker.setType("*/*");
        startActivityForResult(picker, action);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            Intent next = new Intent(this, requestCode == SIGN ? FileSignerActivity.class : VerifyActivity.class);
            next.putExtra("mime_type", getContentResolver().getType(data.getData()));
            next.putExtra(Intent.EXTRA_STREAM, data.getData());
            startActivity(next);
        }
        // Finishes on every result, so a cancelled pick just closes the activity.
        finish();
    }
}
