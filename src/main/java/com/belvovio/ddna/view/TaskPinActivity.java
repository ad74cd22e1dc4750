/*
 * Base for PIN entry screens: it fades the header out when the soft keyboard would push the PIN
 * area too low, and brings the header back when the keyboard goes. The listener is built in
 * onCreate and exposed for subclasses to attach to their KeyboardEditText; it expects views with
 * the ids header_content and linear_layout in the layout. Disabling the screen hides the keyboard,
 * restores the header and passes the state to enableControls. The static executeAfterPin helpers
 * show a PIN layout inside an OK/Cancel dialog.
 */
package com.belvovio.ddna.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belvovio.ddna.R;

public abstract class TaskPinActivity extends TaskActivity {
    protected KeyboardEditText.OnShowHideKeyboardListener showHideKeyboardListener;
    boolean didToggleHideHeader = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Built before super.onCreate, so the listener is already set when the parent chain, later
        // subclass code or onResume uses it.
        showHideKeyboardListener = new KeyboardEditText.OnShowHideKeyboardListener() {
            @Override
            public void onShowKeyboard() {
                float halfWindowMarginTop = getResources().getDisplayMetrics().heightPixels / 2;
                int[] headerLocation = new int[2];

                final View headerContent = findViewById(R.id.header_content);
                headerContent.getLocationOnScreen(headerLocation);
                int headerY = headerLocation[1];
                int headerHeight = headerContent.getHeight();
                int headerYEndAbs = headerHeight + headerY;

                int[] pinAreaLocation = new int[2];
                final View linearLayout = findViewById(R.id.linear_layout);
                linearLayout.getLocationOnScreen(pinAreaLocation);
                int pinTopY = pinAreaLocation[1];

                // The header hides only while it is visible and the PIN area's top plus the header
                // height passes mid-screen. On a 2000 px screen the midpoint is 1000, so a PIN top
                // at 800 with a 300 px header gives 1100 and hides it.
                if (halfWindowMarginTop < (pinTopY + headerHeight) && headerContent.getVisibility() == View.VISIBLE) {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) linearLayout.getLayoutParams();
                    // Clearing the top-to-bottom constraint lets the PIN area move up into the
                    // space the header frees.
                    params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                    linearLayout.setLayoutParams(params);

                    // Fades alpha from 1 to 0 over 300 ms, and the view becomes GONE only when the
                    // fade ends, so the layout does not jump partway through.
                    ObjectAnimator animator = ObjectAnimator.ofFloat(headerContent, "alpha", 1.0f, 0.0f);
                    animator.setDuration(300);
                    animator.start();
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            headerContent.setVisibility(View.GONE);
                        }
                    });

                    didToggleHideHeader = true;
                }
            }

            @Override
            public void onHideKeyboard() {
                didToggleHideHeader = true;

                // The view and layout changes are posted to the UI thread, since views may only be
                // changed there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final View headerContent = findViewById(R.id.header_content);
                        final View linearLayout = findViewById(R.id.linear_layout);

                        headerContent.setVisibility(View.VISIBLE);
                        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) linearLayout.getLayoutParams();
                        // Anchors the PIN area below the header again, undoing the UNSET applied
                        // when the keyboard showed.
                        params.topToBottom = R.id.header_content;
                        linearLayout.setLayoutParams(params);

                        // The fade-in runs for 600 ms from alpha 0; the header is already VISIBLE,
                        // so the animation can be seen.
                        ObjectAnimator animator = ObjectAnimator.ofFloat(headerContent, "alpha", 0.0f, 1.0f);
                        animator.setDuration(600);
                        animator.start();
                        animator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                headerContent.setVisibility(View.VISIBLE);
                            }
                        });

                        didToggleHideHeader = false;

                    }
                });

            }
        };

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume restores the header, so a screen left with the keyboard up comes back in its
        // normal layout.
        showHideKeyboardListener.onHideKeyboard();
    }

    /**
     * Replaces the parent version: disabling also brings the header back, and both cases pass the
     * state to enableControls before updating active.
     */
    protected void enableActivity(boolean enabled) {
        if (!enabled) {
            hideKeyboard();
            showHideKeyboardListener.onHideKeyboard();
        }

        enableControls(enabled);
        active = enabled;
    }

    protected abstract void enableControls(boolean enabled);

    protected abstract void checkData();

    public static void executeAfterPin(View pinLayout, String title, final DialogInterface.OnClickListener onClickListener) {
        // The default cancel action only cancels the dialog.
        executeAfterPin(pinLayout, title, onClickListener, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }

    public static void executeAfterPin(View pinLayout, String title, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnClickListener cancelClickListener) {
        // The dialog is built from pinLayout's context and shows pinLayout as its body; OK runs
        // onClickListener and Cancel runs cancelClickListener.
        new AlertDialog.Builder(pinLayout.getContext()).setTitle(title)
                .setView(pinLayout)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, cancelClickListener).show();
    }
}
