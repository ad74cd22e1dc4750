/*
 * Mutable holder pairing a Bitmap with a width, height and scale factor; the constructor and
 * setters store values as given, without computing or checking anything between them.
 */
package com.belvovio.ddna.model;

import android.graphics.Bitmap;

public class ScaledBitmap {
    private Bitmap bitmap;
    private int width;
    private int height;
    /**
     * Stored as passed; nothing here relates it to the width, the height or the bitmap's own size.
     */
    private float scaleFactor;

    public ScaledBitmap(Bitmap bitmap, int width, int height, float scaleFactor) {
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
        this.scaleFactor = scaleFactor;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getHeight() {
        return height;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public int getWidth() {
        return width;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
