/*
 * Shows a popup palette of fixed hex colours near the top right of the screen and reports the
 * tapped colour's hex string to a listener. show() builds the view by filling three rows of
 * buttons from the colour list in order, hiding any surplus buttons, and showing a transparent
 * button only for the background dialog type. A static reference to the last shown instance lets
 * finish() close it from anywhere. Dismissal always runs through dismiss(), and dragging the
 * content moves the popup by the finger's offset from where the touch began.
 */
package com.artifex.mupdf.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.egordmitriev.libmupdf.R;

public class ColorDialog implements View.OnTouchListener, PopupWindow.OnDismissListener {

	/**
	 * Receives the tag string of the tapped button; for palette buttons this is one of the hex
	 * strings in mFgColors.
	 */
	public interface ColorChangedListener {
		void onColorChanged(String color);
	}

	/**
	 * Only BG_COLORS changes behaviour (title text and transparent button); any other value is
	 * treated like FG_COLORS.
	 */
	public static final int FG_COLORS = 1;
	public static final int BG_COLORS = 2;
	// avoid double dialogs
	private static ColorDialog singleton;
	/**
	 * When true, a palette tap also closes the popup; the transparent button never closes it.
	 */
	private boolean mAutoDismiss=false;
	/**
	 * Used for both dialog types and handed out in order across all rows; with 18 entries, buttons
	 * from the 19th onward are hidden.
	 */
	private final String[] mFgColors = { "#000000", "#FFFFFF", "#D8D8D8",
			"#808080", "#EEECE1", "#1F497D", "#0070C0", "#C0504D", "#9BBB59",
			"#8064A2", "#4BACC6", "#F79646", "#FF0000", "#FFFF00", "#DBE5F1",
			"#F2DCDB", "#EBF1DD", "#00B050" };
	private boolean mShowTitle = true;
	private final Context mContext;
	private final ColorChangedListener mListener;
	private final int mDialogType;
	/**
	 * Raw screen point of the last ACTION_DOWN; each move is measured from it.
	 */
	private final Point down = new Point();
	/**
	 * Screen position of the popup content at ACTION_DOWN, read by ACTION_MOVE.
	 */
	private int[] start;
	private PopupWindow popupWindow;
	private final View mAnchor;

	public ColorDialog(int dialogType, Context context, View anchor,
			ColorChangedListener listener,boolean mAutoDismiss) {
		this.mContext = context;
		this.mAnchor = anchor;
		this.mListener = listener;
		this.mDialogType = dialogType;
		this.mAutoDismiss = mAutoDismiss;
	}

	public void setShowTitle(boolean showTitle) {
		mShowTitle = showTitle;
	}

	public void show() {
		// Registered before the view is built so finish() can close this instance.
		singleton = this;
		LayoutInflater layut_layoutInflater = LayoutInflater.from(mContext);
		View colorsLayout = layut_layoutInflater.inflate(R.layout.colors, null);

		TextView colorTitle = (TextView) colorsLayout
				.findViewById(R.id.color_dialog_title);
		if (mShowTitle) {
			if (mDialogType == BG_COLORS) {
				colorTitle.setText(mContext.getString(R.string.background));
			} else {
				colorTitle.setText(mContext.getString(R.string.color));
			}
		} else {
			colorTitle.setVisibility(View.GONE);
		}

		String[] string_colors = mFgColors;

		LinearLayout rows[] = {
				(LinearLayout) colorsLayout.findViewById(R.id.fontcolors_row1),
				(LinearLayout) colorsLayout.findViewById(R.id.fontcolors_row2),
				(LinearLayout) colorsLayout.findViewById(R.id.fontcolors_row3),

		};
		// Runs across rows rather than restarting per row, so the second row continues where the
		// first stopped.
		int number_Color = 0;
		for (LinearLayout row : rows) {
			int thiscolor_number = row.getChildCount();
			for (int i = 0; i < thiscolor_number; i++) {
				Button button = (Button) row.getChildAt(i);
				// Equivalent to number_Color < length; e.g. index 18 fails and that button is
				// hidden.
				if ((number_Color + 1) <= string_colors.length) {
					button.setVisibility(View.VISIBLE);
					button.setBackgroundColor(Color
							.parseColor(string_colors[number_Color]));
					// The tag is what the click handler passes back to the listener.
					button.setTag(string_colors[number_Color]);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mListener.onColorChanged((String) v.getTag());
							if (mAutoDismiss) {
								ColorDialog.this.dismiss();
							}
						}
					});

				} else {
					button.setVisibility(View.GONE);
				}
				number_Color++;
			}
		}

		Button transButtton = (Button) colorsLayout
				.findViewById(R.id.transparent_color_button);
		if (mDialogType == BG_COLORS) {
			transButtton.setVisibility(View.VISIBLE);
			transButtton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Passes whatever tag the layout gave this button.
					mListener.onColorChanged((String) v.getTag());
				}
			});
		} else {
			transButtton.setVisibility(View.GONE);
		}

		WindowManager cation_manager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics display_Metrics = new DisplayMetrics();
		Display display = cation_manager.getDefaultDisplay();
		display.getMetrics(display_Metrics);
		int windows_width = display_Metrics.widthPixels;
		popupWindow = new PopupWindow(colorsLayout,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		popupWindow.setFocusable(true);
		// Unspecified measure specs give the natural width that the x offset below needs.
		colorsLayout.measure(0, 0);

		// x is screen width minus popup width minus 15 pixels, y is 100; e.g. 1080 wide with a
		// 300-pixel popup gives x 765.
		popupWindow.showAtLocation(mAnchor, Gravity.TOP | Gravity.LEFT,
				(windows_width - colorsLayout.getMeasuredWidth() - 15), + 100);

		// Lets a drag move the popup partly off screen.
		popupWindow.setClippingEnabled(false);
		colorsLayout.setOnTouchListener(this);

		// Outside touches or back presses (the popup is focusable) also end in dismiss(), clearing
		// the static reference.
		popupWindow.setOnDismissListener(this);
	}

	public void dismiss() {
		popupWindow.dismiss();
		singleton = null;
	}

	public static void finish() {
		if (singleton != null)
			singleton.dismiss();
	}

	@Override
	public void onDismiss() {
		dismiss();
	}

	/**
	 * Returns true to consume every event, so taps on the background never reach other views.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent me) {
		switch (me.getAction()) {
		case MotionEvent.ACTION_DOWN:
			start = new int[2];
			popupWindow.getContentView().getLocationOnScreen(start);
			down.set((int) me.getRawX(), (int) me.getRawY());
			break;
		case MotionEvent.ACTION_MOVE:
			// Offsets are start minus current; e.g. start (700,100), down (750,150), finger at
			// (730,180) gives update(680,130), and -1 keeps the size.
			int movetoleft = down.x - (int) me.getRawX();
			int movetotop = down.y - (int) me.getRawY();
			popupWindow.update(start[0] - movetoleft, start[1] - movetotop, -1,
					-1, true);
			break;
		}
		return true;
	}
}
