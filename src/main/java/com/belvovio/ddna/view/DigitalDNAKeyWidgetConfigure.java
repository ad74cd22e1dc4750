/*
 * Activity that only inflates its layout; it reads no extras, sets no result and has no other
 * behaviour.
 */
package com.belvovio.ddna.view;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.belvovio.ddna.R;

public class DigitalDNAKeyWidgetConfigure extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_digital_dnakey_widget_configure);
    }
}
