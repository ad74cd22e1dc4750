/*
 * Lets the user draw a signature with a finger on a white pad. On save, it renders the pad to a
 * PNG file and gives the file's path and the SIGNATURE image type to PreferencesManager. Saving is
 * refused when nothing was drawn or the file could not be written; clearing resets the pad.
 */
package com.belvovio.ddna.view.graphicsignature;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.belvovio.bit4signtool.sign.models.SignatureImageType;
import com.belvovio.bms.bit4locationmanager.Bit4LocationManager;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.PreferencesManager;
import com.belvovio.ddna.view.graphicsignature.utils.GraphicSignatureImageGenerator;

import javax.inject.Inject;

import dagger.hilt.android.AndroidEntryPoint;

/**
 * Draws the handwritten image of the visible PDF signature and stores it, through the
 * Bit4SignToolPreferences, as the full signature image used by PAdES signing.
 */
@AndroidEntryPoint
public class CreatePDFGraphicSignatureActivity extends Hilt_CreatePDFGraphicSignatureActivity {

    @Inject
    Bit4LocationManager locationService;

    private SignaturePad pad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_graphic_signature);
        // The pad is built in code and added with the container's default layout, so it fills the
        // signature container.
        pad = new SignaturePad(this);
        ((FrameLayout) findViewById(R.id.signatureContainer)).addView(pad);
        findViewById(R.id.clearButton).setOnClickListener(v -> pad.clear());
        findViewById(R.id.saveButton).setOnClickListener(v -> save());
        setupHeader(true);
    }

    private void save() {
        if (pad.path.isEmpty()) {
            showMessage(getString(R.string.graphic_signature_empty), true);
            return;
        }
        String path = GraphicSignatureImageGenerator.writeFileAndGetPath(
                GraphicSignatureImageGenerator.convertViewToBitmap(pad), this, "graphic_signature.png");
        // An empty returned path is treated as a failed write, and nothing is stored.
        if (path.isEmpty()) {
            showMessage(getString(R.string.unable_to_allocate_memory), true);
            return;
        }
        PreferencesManager.setFullGraphometricalSignatureImagePath(path);
        PreferencesManager.setGraphicSignatureImageType(SignatureImageType.SIGNATURE);
        showMessage(getString(R.string.graphic_signature_saved), false, true);
    }

    /** A white pad that keeps the strokes drawn with one finger. */
    static class SignaturePad extends View {
        /**
         * Package-visible so the activity can check for an empty drawing before saving.
         */
        final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignaturePad(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            // A 6 px black stroke; ANTI_ALIAS_FLAG smooths its edges.
            paint.setStrokeWidth(6f);
        }

        void clear() {
            // Drops every stroke; invalidate then redraws the blank pad.
            path.reset();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // DOWN starts a new stroke at the finger and each MOVE extends it with a straight
            // segment; other actions only redraw. Since getAction is not masked, second-finger
            // down and up events match neither branch, and getX and getY read the first pointer.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                path.moveTo(event.getX(), event.getY());
            else if (event.getAction() == MotionEvent.ACTION_MOVE)
                path.lineTo(event.getX(), event.getY());
            invalidate();
            // Returning true keeps the rest of the gesture's events coming to the pad.
            return true;
        }
    }
}
