/*
 * Loads typefaces from the app's assets and applies them across a view tree. setAllTextView walks
 * views recursively. Plain TextViews get a Lato face matching their current style, and views
 * tagged FONTAWESOME_TEXT get the icon font. A NavigationView has its menu titles rewritten as
 * spans through applyFontToMenuItem. CustomTypefaceSpan is the span behind those titles: it swaps
 * the paint's typeface and fakes any bold or italic that the new face lacks.
 */
package com.belvovio.ddna.controller.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvovio.ddna.core.Logger;
import com.google.android.material.navigation.NavigationView;

public class FontUtils {

    /**
     * Every path below is relative to the assets folder and goes to Typeface.createFromAsset, so
     * each file must exist at that path inside the assets.
     */
    public static final String ROOT = "homepage/fonts/";
    //text
    public static final String SAN_FRANCISCO_REGULAR = ROOT + "SFProText-Regular.ttf";
    public static final String SAN_FRANCISCO_LIGHT = ROOT + "SFProText-Light.ttf";

    //style italic
    public static final String LATO_ITALIC = ROOT + "Lato-family/Lato-Italic.ttf";
    //style bold
    public static final String LATO_BOLD = ROOT + "Lato-family/Lato-Bold.ttf";
    //style normal
    public static final String LATO_LIGHT = ROOT + "Lato-family/Lato-Light.ttf";
    //icons
    public static final String FONTAWESOME = ROOT + "fontawesome-webfont.ttf";


    /**
     * Only BOLD and ITALIC get their own Lato files. NORMAL, BOLD_ITALIC and any other value fall
     * through to the light face, so a style of 3 yields Lato-Light. Each call loads the asset
     * again through createFromAsset.
     */
    public static Typeface getFont(Context context, int style) {
        String ttf = LATO_LIGHT;

        switch (style) {
            case Typeface.BOLD:
                ttf = LATO_BOLD;
                break;
            case Typeface.ITALIC:
                ttf = LATO_ITALIC;
                break;
            case Typeface.NORMAL:
            default:
                break;
        }

        return Typeface.createFromAsset(
                context.getAssets(), ttf
        );
    }

    public static Typeface getTypeface(Context context, String ttf) {
        return Typeface.createFromAsset(
                context.getAssets(), ttf
        );
    }


    /**
     * The NavigationView test must come before the ViewGroup test. NavigationView is itself a
     * ViewGroup, so swapping the order would walk its child views instead of restyling its menu.
     * Only one level of submenu is visited: each submenu item is styled first, then its parent
     * item.
     */
    public static void setAllTextView(Context context, View v) {
        if (v instanceof NavigationView) {
            Menu menuNav = ((NavigationView) v).getMenu();
            for (int i = 0; i < menuNav.size(); i++) {
                MenuItem mi = menuNav.getItem(i);

                SubMenu subMenu = mi.getSubMenu();
                if (subMenu != null && subMenu.size() > 0) {
                    for (int j = 0; j < subMenu.size(); j++) {
                        MenuItem subMenuItem = subMenu.getItem(j);
                        applyFontToMenuItem(subMenuItem, context);
                    }
                }

                applyFontToMenuItem(mi, context);
            }
        } else if (v instanceof ViewGroup) {
            // The recursion follows the view hierarchy. Buttons and other TextView subclasses that
            // are not ViewGroups reach the TextView branch below.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View child = ((ViewGroup) v).getChildAt(i);
                setAllTextView(context, child);
            }
        } else if (v instanceof TextView) {
            // The tag is compared through toString, so any tag object whose string form is
            // FONTAWESOME_TEXT selects the icon font.
            if (v.getTag() != null && v.getTag().toString().equals("FONTAWESOME_TEXT")) {
                ((TextView) v).setTypeface(getTypeface(context, FONTAWESOME));
            } else {
                // Any exception here is logged and leaves the view's typeface unchanged, for
                // example a null typeface or a failed asset load.
                try {
                    ((TextView) v).setTypeface(
                            getFont(context, ((TextView) v).getTypeface().getStyle())
                    );
                } catch (Exception e) {
                    Logger.error("FontUtils", e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * A title longer than two characters that doesn't start with a no-break space is treated as
     * icon plus label. For a six-character title, range 0..1 uses the icon font and 1..6 the bold
     * face. Shorter titles, or ones starting with U+00A0, get the light face throughout.
     */
    private static void applyFontToMenuItem(MenuItem item, Context context) {
        Typeface iconFont = FontUtils.getTypeface(context, FontUtils.FONTAWESOME);
        Typeface normalFont = FontUtils.getTypeface(context, FontUtils.LATO_LIGHT);
        Typeface boldFont = FontUtils.getTypeface(context, FontUtils.LATO_BOLD);


        SpannableString mNewTitle = new SpannableString(item.getTitle());
        if (mNewTitle.length() > 2 && !item.getTitle().toString().startsWith("\u00a0")) {
            mNewTitle.setSpan(
                    new FontUtils.CustomTypefaceSpan("", iconFont),
                    0, 1,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
            );

            mNewTitle.setSpan(
                    new FontUtils.CustomTypefaceSpan("", boldFont),
                    1, mNewTitle.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
            );
            item.setTitle(mNewTitle);
        } else {
            mNewTitle.setSpan(
                    new CustomTypefaceSpan("", normalFont),
                    0, mNewTitle.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
            );

            item.setTitle(mNewTitle);
        }
    }

    /**
     * Follows the same rule as applyFontToMenuItem, but the last character also uses the icon
     * font. For length 8, the icon font covers 0..1, bold covers 1..7 and the icon font again
     * covers 7..8. Requiring a length above two keeps the bold range non-empty.
     */
    public static void applyFontToCollapsableMenuItem(MenuItem item, Context context) {
        Typeface iconFont = FontUtils.getTypeface(context, FontUtils.FONTAWESOME);
        Typeface normalFont = FontUtils.getTypeface(context, FontUtils.LATO_LIGHT);
        Typeface boldFont = FontUtils.getTypeface(context, FontUtils.LATO_BOLD);


        SpannableString mNewTitle = new SpannableString(item.getTitle());
        if (mNewTitle.length() > 2 && !item.getTitle().toString().startsWith("\u00a0")) {
            mNewTitle.setSpan(
                    new FontUtils.CustomTypefaceSpan("", iconFont),
                    0, 1,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
            );

            mNewTitle.setSpan(
                    new FontUtils.CustomTypefaceSpan("", boldFont),
                    1, mNewTitle.length() - 1,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
            );

            mNewTitle.setSpan(
                    new FontUtils.CustomTypefaceSpan("", iconFont),
                    mNewTitle.length() - 1, mNewTitle.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
            );
            item.setTitle(mNewTitle);
        } else {
            mNewTitle.setSpan(
                    new CustomTypefaceSpan("", normalFont),
                    0, mNewTitle.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
            );

            item.setTitle(mNewTitle);
        }
    }

    /**
     * This overload only swaps the argument order.
     */
    public static void setAllTextView(View view, Context context) {
        setAllTextView(context, view);
    }

    /**
     * The family string given to the parent is never used for drawing, because both overrides
     * below apply newType directly without calling super.
     */
    public static class CustomTypefaceSpan extends TypefaceSpan {

        private final Typeface newType;

        public CustomTypefaceSpan(String family, Typeface type) {
            super(family);
            newType = type;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The same typeface is applied in both the draw and the measure callbacks, so text is
            // laid out with the metrics it is painted with.
            applyCustomTypeFace(ds, newType);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyCustomTypeFace(paint, newType);
        }

        /**
         * fake holds the styles the paint already had that tf lacks. A bold paint (1) with a
         * normal tf (0) gives 1 and turns on fake bold; a bold tf gives 0 and nothing is faked. A
         * null paint typeface counts as style 0. The -0.25 skew stands in for italic. These flags
         * are only switched on here, never cleared.
         */
        private static void applyCustomTypeFace(Paint paint, Typeface tf) {
            Typeface oldTypefont = paint.getTypeface();
            int oldStyle = oldTypefont == null ? 0 : oldTypefont.getStyle();

            int fake = oldStyle & ~tf.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fake & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(tf);
        }

    }


}
