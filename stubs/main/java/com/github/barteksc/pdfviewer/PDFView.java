// Stands in for com.github.barteksc:android-pdf-viewer (not served by Maven Central; it renders through the native
// pdfium library): a view that shows one page of a PDF with the platform's PdfRenderer and reports the page count to
// the listeners, as the library does once a document is loaded. Only the members PreviewActivity calls.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

public class PDFView extends FrameLayout {
    private final ImageView pageView;
    private PdfRenderer renderer;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        pageView = new ImageView(context);
        addView(pageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Frees the document and the page shown. */
    public void recycle() {
        if (renderer != null) renderer.close();
        renderer = null;
        pageView.setImageDrawable(null);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    public final class Configurator {
        private final Uri uri;
        /**
         * swipe, doubletap and annotations change nothing here beyond the error log, whereas the
         * library applies them to the view.
         */
        private boolean swipe = true, doubletap = true, annotations;
        private int defaultPage;
        private OnPageChangeListener onPageChange;
        private OnLoadCompleteListener onLoad;
        private DefaultScrollHandle scrollHandle;

        private Configurator(Uri uri) {
            this.uri = uri;
        }

        public Configurator enableSwipe(boolean enable) { swipe = enable; return this; }

        public Configurator enableDoubletap(boolean enable) { doubletap = enable; return this; }

        public Configurator defaultPage(int page) { defaultPage = page; return this; }

        public Configurator onPageChange(OnPageChangeListener listener) { onPageChange = listener; return this; }

        public Configurator enableAnnotationRendering(boolean enable) { annotations = enable; return this; }

        public Configurator onLoad(OnLoadCompleteListener listener) { onLoad = listener; return this; }

        public Configurator scrollHandle(DefaultScrollHandle handle) { scrollHandle = handle; return this; }

        /**
         * Runs synchronously on the calling thread and draws only one page, whereas the library
         * decodes in the background and shows every page.
         */
        public void load() {
            recycle();
            try {
                ParcelFileDescriptor fd = getContext().getContentResolver().openFileDescriptor(uri, "r");
                renderer = new PdfRenderer(fd);
                int count = renderer.getPageCount();
                int page = Math.max(0, Math.min(defaultPage, count - 1));
                if (count > 0) {
                    PdfRenderer.Page p = renderer.openPage(page);
                    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, p.getWidth()), Math.max(1, p.getHeight()), Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    p.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    p.close();
                    pageView.setImageBitmap(bitmap);
                }
                if (scrollHandle != null && scrollHandle.getParent() == null) addView(scrollHandle);
                if (onLoad != null) onLoad.loadComplete(count);
                if (onPageChange != null) onPageChange.onPageChanged(page, count);
            } catch (Exception e) {
                Log.e("PDFView", "load error (swipe " + swipe + ", doubletap " + doubletap + ", annotations " + annotations + ")", e);
            }
        }
    }
}
