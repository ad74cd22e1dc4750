// Stands in for the native PDF writer behind android.graphics.pdf.PdfDocument (Skia's PDF backend, absent under
// Robolectric, where the document reads as closed from the start). The verification report (VerifyPDFRenderer) draws
// each page on the page's Canvas; here that Canvas paints a white bitmap of the page size, and writeTo writes a PDF
// with one page per finished page, the bitmap as its image (what the pixels hold depends on Robolectric's graphics mode).
package com.belvovio.bit4signtool.verifiers.renders;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private Bitmap current;
    private boolean closed;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
        if (closed) throw new IllegalStateException("document is closed!");
        if (current != null) throw new IllegalStateException("current page not finished!");
        current = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        current.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(current);
        Rect content = info.getContentRect();
        if (content != null) {
            canvas.clipRect(content);
            canvas.translate(content.left, content.top);
        }
        Constructor<PdfDocument.Page> page = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
        page.setAccessible(true);
        return page.newInstance(canvas, info);
    }

    /**
     * Only checks that some page is open, not that the given page is the one startPage returned,
     * and leaves that page's canvas usable. Android throws IllegalStateException for a page that
     * is not the current one, and it releases the page's canvas, after which getCanvas gives null.
     */
    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        if (closed) throw new IllegalStateException("document is closed!");
        if (current == null) throw new IllegalStateException("invalid page");
        pages.add(page.getInfo());
        bitmaps.add(current);
        current = null;
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return Collections.unmodifiableList(pages);
    }

    /**
     * Each finished page goes into the file as one raster image, its pixels flattened onto white
     * by their alpha and then deflated, so nothing drawn stays as text or vector paths. Android's
     * output keeps the drawing as vector content.
     */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        if (closed) throw new IllegalStateException("document is closed!");
        if (current != null) throw new IllegalStateException("current page not finished!");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int n = bitmaps.size();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) kids.append(3 + 3 * i).append(" 0 R ");
        write(pdf, "%PDF-1.4\n");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>".getBytes(StandardCharsets.ISO_8859_1));
        object(pdf, offsets, ("<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>").getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; i < n; i++) {
            Bitmap b = bitmaps.get(i);
            int w = b.getWidth(), h = b.getHeight(), page = 3 + 3 * i;
            int[] px = new int[w * h];
            b.getPixels(px, 0, w, 0, 0, w, h);
            ByteArrayOutputStream rgb = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(rgb)) {
                for (int p : px) {
                    int a = p >>> 24;
                    for (int sh = 16; sh >= 0; sh -= 8) d.write((((p >> sh) & 255) * a + 255 * (255 - a)) / 255);
                }
            }
            object(pdf, offsets, ("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Contents " + (page + 1)
                    + " 0 R /Resources << /XObject << /P0 " + (page + 2) + " 0 R >> >> >>").getBytes(StandardCharsets.ISO_8859_1));
            byte[] content = ("q " + w + " 0 0 " + h + " 0 0 cm /P0 Do Q").getBytes(StandardCharsets.ISO_8859_1);
            object(pdf, offsets, stream("", content));
            object(pdf, offsets, stream("/Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode ", rgb.toByteArray()));
        }
        int xref = pdf.size();
        StringBuilder x = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int off : offsets) x.append(String.format("%010d 00000 n \n", off));
        x.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(pdf, x.toString());
        pdf.writeTo(out);
    }

    /**
     * Drops an unfinished page without complaint, while Android's close throws
     * IllegalStateException when a page is not finished.
     */
    @Implementation
    protected void close() {
        closed = true;
        bitmaps.clear();
        current = null;
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }

    private static byte[] stream(String dict, byte[] data) throws IOException {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.write(("<< " + dict + "/Length " + data.length + " >>\nstream\n").getBytes(StandardCharsets.ISO_8859_1));
        s.write(data);
        s.write("\nendstream".getBytes(StandardCharsets.ISO_8859_1));
        return s.toByteArray();
    }

    private static void object(ByteArrayOutputStream out, List<Integer> offsets, byte[] body) {
        offsets.add(out.size());
        write(out, offsets.size() + " 0 obj\n");
        out.write(body, 0, body.length);
        write(out, "\nendobj\n");
    }
}
