// Stands in for android.graphics.pdf.PdfRenderer, which the host lacks (its native pdfium renderer; under Robolectric
// `new PdfRenderer(fd)` throws NoSuchMethodError): the page count and each page's size (its /MediaBox, or the one it
// inherits, in points) are read from the PDF file; a page renders as a blank white page.
package com.belvovio.bit4signtool.verifiers.renders;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)endobj", Pattern.DOTALL);
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    @RealObject private PdfRenderer real;
    private ParcelFileDescriptor input;
    /** Width and height of each page, in points. */
    private final List<int[]> pages = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        // The descriptor stays open: the renderer owns it until close().
        String pdf = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        if (!pdf.startsWith("%PDF")) throw new IOException("file not in PDF format or corrupted");
        // By object number: a later revision (incremental update) of an object replaces the earlier one.
        TreeMap<Integer, String> objects = new TreeMap<>();
        for (Matcher m = OBJECT.matcher(pdf); m.find(); ) objects.put(Integer.parseInt(m.group(1)), m.group(2));
        int[] inherited = {612, 792};
        for (String o : objects.values())
            if (o.matches("(?s).*/Type\\s*/Pages\\b.*") && size(o) != null) inherited = size(o);
        for (String o : objects.values())
            if (o.matches("(?s).*/Type\\s*/Page(?![a-zA-Z]).*")) pages.add(size(o) != null ? size(o) : inherited);
    }

    private static int[] size(String object) {
        Matcher m = MEDIA_BOX.matcher(object);
        if (!m.find()) return null;
        return new int[]{(int) Math.abs(Double.parseDouble(m.group(3)) - Double.parseDouble(m.group(1))),
                (int) Math.abs(Double.parseDouble(m.group(4)) - Double.parseDouble(m.group(2)))};
    }

    @Implementation
    protected int getPageCount() {
        return pages.size();
    }

    /**
     * Does not check whether another page is still open or the renderer is closed, and a page's
     * close does nothing. Android throws IllegalStateException when a page is opened while another
     * is not closed.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= pages.size()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    /**
     * Closes the descriptor even while a page is open, and it can be called again. Android throws
     * IllegalStateException if a page is still open or the renderer is already closed.
     */
    @Implementation
    protected void close() throws IOException {
        input.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private int index, width, height;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            int[] size = ((ShadowPdfRenderer) Shadow.extract(renderer)).pages.get(index);
            this.index = index;
            width = size[0];
            height = size[1];
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        /**
         * Ignores the clip, the transform and the render mode and fills the whole bitmap, whatever
         * its config. Android throws IllegalArgumentException for a bitmap that is not ARGB_8888
         * and draws only into the clip.
         */
        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) {
            destination.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void close() {
        }
    }
}
