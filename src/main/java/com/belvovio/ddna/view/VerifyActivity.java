/*
 * Verifies a file received through the launching intent on a background task, writes the
 * verification result into a temporary PDF report, and shows that report one page at a time.
 * onCreate builds the layout and sets fromIntent, so the next onResume shows a non-cancelable
 * progress dialog and starts VerifyTask. The task reads the file URI, runs the Verifier and writes
 * the report to the external cache, storing it in the file field. onPostExecute then either shows
 * an error and finishes, or calls showVerifySuccess, which opens a PdfRenderer on that file. The
 * navigation buttons, the swipes and showPage all share the static currentPage index and the open
 * renderer and page.
 */
package com.belvovio.ddna.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.CrashHandler;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.Verifier;
import com.belvovio.bit4signtool.verifiers.renders.VerifyPDFRenderer;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.controller.utils.GraphicUtils;
import com.belvovio.ddna.controller.utils.SwipeGesturesListeners;
import com.belvovio.ddna.controller.verifiers.nodes.QDigitSign;
import com.belvovio.ddna.core.helpers.ShareActivityHelper;
import com.belvovio.ddna.model.GAnalyticsEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;

/**<p>Activity che verifica il file ricevuto tramite intent e ne mostra il report.</p>
 * <p>Alla creazione richiede il permesso di scrittura sulla memoria esterna.</p>
 * <p><b>onResume</b> crea il task {@link VerifyTask} che gestisce la verifica del file e mostra il report.</p>
 * <p>Se la validità del file è ok, si abilita la visibilità del report</p>
 * <p>Se il file non è valido viene mostrato un messaggio di errore con {@link #showMessage(String, boolean)} e l'activity viene chiusa</p>
 */
public class VerifyActivity extends TaskActivity implements View.OnClickListener {


    private static final String LOG_TAG = VerifyActivity.class.getSimpleName();
    private final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 10;
    private File file = null; // pdf del report generato dalla verifica
    private CustomProgressDialog _pd = null; // progress dialog mostrato durante la verifica
    private LinearLayout gotoMain;
    private LinearLayout gotoReport;
    private LinearLayout share;
    private LinearLayout preview;
    /**
     * Stays true from onCreate until the first VerifyTask starts. onResume starts a verification
     * only while it is true, so returning to the activity later does not verify the file again.
     */
    private Boolean fromIntent = null;


    /**
     * Asks for external storage write access only when it is not already granted. The request is
     * asynchronous, so onCreate carries on without waiting for the answer.
     */
    protected void requestPermissions() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

            // MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE is an
            // app-defined int constant. The callback method gets the
            // result of the request.


        }
    }

    /**
     * Static, so it is shared by every instance of the activity; onCreate resets it to 0. The
     * buttons, the swipe handlers and openRenderer all read and change it.
     */
    private static int currentPage = 0;
    private android.view.View reportLayout;
    private android.view.View successLayout;
    private LinearLayout readLayout;
    private TouchImageView pdfView;
    private TextView next;
    private TextView previous;
    /**
     * Created in openRenderer over mFileDescriptor. Its page count bounds currentPage in onClick,
     * in the swipe handlers and in showPage.
     */
    private PdfRenderer mPdfRenderer;
    /**
     * The single page currently open. showPage closes it before opening the next one.
     */
    private PdfRenderer.Page mCurrentPage;
    // Descriptor of the report file, opened with ParcelFileDescriptor.MODE_READ_ONLY.
    private ParcelFileDescriptor mFileDescriptor;
    /**
     * Set by VerifyTask when verification or report creation fails, and shown by onPostExecute
     * before the activity finishes.
     */
    private String errorMsg;

    @Override
    public void onClick(View view) {
        // The counter is changed before showPage reads it. Each button is disabled at its end of
        // the report, which keeps the index within the page range.
        switch (view.getId()) {
            case R.id.next:
                showPage(++currentPage);
                // Example with a three-page report: from index 1, next shows index 2, which equals
                // 3 - 1, so next is disabled and previous is enabled again.
                if (currentPage == mPdfRenderer.getPageCount() - 1)
                    next.setEnabled(false);
                previous.setEnabled(true);
                break;
            case R.id.previous:
                showPage(--currentPage);
                // Reaching the first page disables previous. next is enabled again because a later
                // page now exists.
                if (currentPage == 0)
                    previous.setEnabled(false);
                next.setEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_skeleton);
        setupHeader(true);
        RelativeLayout layout = findViewById(R.id.content_view);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The verifier content is inflated without a parent and replaces whatever content_view
        // already holds.
        reportLayout = inflater.inflate(R.layout.content_fileverifier, null);
        layout.removeAllViews();
        layout.addView(reportLayout);

        requestPermissions();
        hideKeyboard();
        // Resets the shared static page index, which may still hold the page left by an earlier
        // instance.
        currentPage = 0;
        readLayout = findViewById(R.id.readLayout);
        pdfView = readLayout.findViewById(R.id.pdfView);
        share = findViewById(R.id.buttonSharelayout);
        preview = findViewById(R.id.buttonPreviewlayout);
        // Gives the share button right and bottom margins equal to fab_margin. setMargins does
        // nothing if the button's layout params carry no margins.
        int marginParams = getResources().getDimensionPixelSize(R.dimen.fab_margin);
        setMargins(share, 0, 0, marginParams, marginParams);
        share.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                share();
            }
        });
        next = readLayout.findViewById(R.id.next);
        next.setOnClickListener(this);
        previous = readLayout.findViewById(R.id.previous);
        previous.setOnClickListener(this);

        // Every move of the zoomable image checks the zoom again, so the share button and header
        // hide while zoomed and reappear at normal scale.
        pdfView.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
            @Override
            public void onMove() {
                setViewsVisibility(pdfView.isZoomed());
            }
        });
        // Arms onResume to start the verification once. Both onResume and onPostExecute clear the
        // flag afterwards.
        fromIntent = true;

        // Swipes page through the report like the buttons, but they check the bounds first and do
        // nothing while the image is zoomed.
        pdfView.setOnTouchListener(new SwipeGesturesListeners(this) {
            @Override
            public void onSwipeRight() {
                if (pdfView.isZoomed())
                    return;
                // Already at the first page, so the index is left unchanged.
                if (currentPage == 0)
                    return;
                showPage(--currentPage);
                if (currentPage == 0)
                    previous.setEnabled(false);
                next.setEnabled(true);
            }

            @Override
            public void onSwipeLeft() {
                if (pdfView.isZoomed())
                    return;
                // Already at the last page, for example index 2 of 3 pages, so nothing happens.
                if (currentPage == mPdfRenderer.getPageCount() - 1)
                    return;
                showPage(++currentPage);
                if (currentPage == mPdfRenderer.getPageCount() - 1)
                    next.setEnabled(false);
                previous.setEnabled(true);
            }
        });
        FontUtils.setAllTextView(this.findViewById(R.id.fullscreen_content_controls), this.getApplicationContext());
    }

    /**
     * When zoomed, the share button and header are set to GONE, which releases their space.
     * Otherwise both are VISIBLE.
     */
    private void setViewsVisibility(Boolean zoomed) {
        int visibility = View.VISIBLE;
        if (zoomed) {
            visibility = View.GONE;
        }
        share.setVisibility(visibility);
        findViewById(R.id.header).setVisibility(visibility);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only on the first resume after onCreate. Later resumes, such as returning from
        // another activity, keep the report that is already shown.
        if (fromIntent) {
            _pd = new CustomProgressDialog(this);
            _pd.setMessage(getString(R.string.verifying_file));
            // Not cancelable, so the dialog stays up until onPostExecute handles the result.
            _pd.setCancelable(false);
            _pd.show();
            // Clearing the flag right after execute stops a second resume from launching another
            // task while this one is still running.
            new VerifyTask().execute();
            fromIntent = false;
        }
    }

    /**
     * Takes the clicked View so it can serve as a click handler, and forwards to
     * onBackPressed(View).
     */
    public void goToHomeFromButton(View view) {
        onBackPressed(view);
    }


    /**
     * Mostra il report quando il file è valido
     */
    private void showVerifySuccess() {
        RelativeLayout layout = findViewById(R.id.content_view);

        // Both navigation buttons stay hidden here. gotoReport still gets a listener that calls
        // showReport if it is shown later.
        gotoMain = findViewById(R.id.buttonGoToMainlayout);
        gotoMain.setVisibility(View.GONE);
        gotoReport = findViewById(R.id.buttonVerifyReportlayout);
        gotoReport.setVisibility(View.GONE);
        gotoReport.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                showReport();
            }
        });
        // Makes the report and the share button visible, then opens the renderer on the file
        // written by VerifyTask, which must already be set.
        reportLayout.setVisibility(View.VISIBLE);
        share.setVisibility(View.VISIBLE);
        openRenderer();

        FontUtils.setAllTextView(this.findViewById(R.id.fullscreen_content_controls), this.getApplicationContext());
    }

    /**
     * Mostra il report
     */
    private void showReport() {

        reportLayout.setVisibility(View.VISIBLE);
        successLayout.setVisibility(View.GONE);
        gotoMain.setVisibility(View.GONE);
        gotoReport.setVisibility(View.GONE);
        share.setVisibility(View.VISIBLE);
        openRenderer();

    }

    /**
     * Open the report file and show its current page.
     */
    private void openRenderer() {
        // Needs the file written by VerifyTask. currentPage is 0 after onCreate, so the first page
        // is shown, and readLayout becomes visible only once a renderer exists.
        try {
            mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            if (mFileDescriptor != null) {
                mPdfRenderer = new PdfRenderer(mFileDescriptor);
                showPage(currentPage);
                readLayout.setVisibility(View.VISIBLE);
            }
        } catch (IOException e) {
            // On an IOException the error is logged and readLayout is left as it was, so no pages
            // are shown.
            CrashHandler.logException(e);
            e.printStackTrace();
        }
    }

    private void setMargins(View view, int left, int top, int right, int bottom) {
        // Only views whose layout params support margins are changed; others are left as they are.
        // requestLayout makes the new margins take effect.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    private void share() {


        try {

            // When FileUtils reports the report path as a detached timestamp file, an array of two
            // paths built from its parent directory is shared. Otherwise the report is shared by
            // its own path.
            if (FileUtils.isTimestampFileDetatched(file.getAbsolutePath()))
                ShareActivityHelper.share(this, new String[]{file.getParent(), file.getParentFile().getPath()});
            else
                ShareActivityHelper.share(this, file.getPath());
        } catch (Exception e) {
            // Any failure, including a file that is still null because verification has not
            // finished, is logged and shown through showMessage.
            CrashHandler.logException(e);
            showMessage(e.getMessage(), true);
        }
    }


    /**
     * Sets the current {@link PdfRenderer.Page} to be displayed.
     *
     * @param index The page index.
     */
    private void showPage(int index) {
        // A missing renderer or an out-of-range index is ignored, and the previous page stays on
        // screen. For 3 pages the valid indexes are 0 to 2.
        if (mPdfRenderer != null && mPdfRenderer.getPageCount() > index && index >= 0) {
            // Close the current page before opening another one.
            try {
                // The renderer allows only one open page at a time, so the old page is closed
                // first. A failure to close is logged, and the new page is still opened.
                if (mCurrentPage != null)
                    mCurrentPage.close();
            } catch (Exception e) {
                CrashHandler.logException(e);
                e.printStackTrace();
            }

            mCurrentPage = mPdfRenderer.openPage(index);
            // Page sizes are in PDF points. GraphicUtils scales them by screen density into the
            // bitmap's pixel size.
            int width = GraphicUtils.calculateSizeByScreenDensity(this, mCurrentPage.getWidth());
            int height = GraphicUtils.calculateSizeByScreenDensity(this, mCurrentPage.getHeight());

            // Important: the destination bitmap must be ARGB (not RGB).
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);


            // A null clip and a null transform render the whole page, scaled to fill the bitmap.
            mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            Drawable d = new BitmapDrawable(getResources(), bitmap);
            // fill the transparent areas of the bitmap with white
            d.setColorFilter(Color.WHITE, PorterDuff.Mode.DST_ATOP);
            pdfView.setImageDrawable(d);
            ((TextView) findViewById(R.id.currentPage)).setText(mCurrentPage.getIndex() + 1 + "/" + mPdfRenderer.getPageCount());
        }
    }


    /**
     * Task che verifica il file ricevuto, crea il report in {@link VerifyActivity#file} e lo mostra in {@link #showVerifySuccess()}
     */
    class VerifyTask extends AsyncTask<String, String, Exception> {
        /**
         * Kept as a field so onPostExecute can log the result. It stays null when the URI check
         * fails before verification.
         */
        private Verifier verifier;
        /**
         * Set in the background and read in onPostExecute to choose between the error path and
         * showing the report.
         */
        private Boolean hasErrors = false;

        @Override
        protected Exception doInBackground(String... args) {
            Uri uri = null;
            // Accepts either one EXTRA_STREAM URI, or a list of exactly two URIs where the first
            // is the file to verify and the second is passed as the companion URI. Any other list
            // fails at once.
            Uri fileUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            if (fileUri == null)
            {
                List<Uri> uriList = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (uriList != null && uriList.size() == 2)
                {
                    fileUri = uriList.get(0);
                    uri = uriList.get(1);
                }
                else
                {
                    hasErrors = true;
                    // The returned exception is not read. hasErrors drives onPostExecute, and
                    // errorMsg is not set in this case.
                    return new Exception();
                }
            }
            else
            {
                // For a single detached timestamp file that can be resolved, the companion URI is
                // its path as returned by getFilePathWithoutExtension.
                if (FileUtils.isTimestampFileDetatched(fileUri.getPath()))
                {
                    File timeStampFile = FileUtils.getFileForUri(getApplicationContext(), fileUri);
                    if (timeStampFile != null)
                        uri = Uri.parse(FileUtils.getFilePathWithoutExtension(timeStampFile.getAbsolutePath()));
                }
            }
            verifier = new Verifier(VerifyActivity.this);
            // The result must be non-null and have valid data for a report to be produced.
            QDigitSign sign = verifier.verifyFile(fileUri, uri, true);
            if (sign != null && sign.hasValidData()) {
                // Views may only be touched on the UI thread, so the original file name is posted
                // there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView)findViewById(R.id.fileNameView)).setText(verifier.origFilename);
                    }
                });
                // Renders the signature details, together with the original file name and its
                // digest, into a PdfDocument.
                VerifyPDFRenderer verifyPdfRenderer = new VerifyPDFRenderer(VerifyActivity.this, verifier.origFilename, verifier.filedigest);
                try {
                    PdfDocument pdf = verifyPdfRenderer.render(sign);
                    File dir = getExternalCacheDir();
                    // The report goes into a temp file named verify-*.pdf in the external cache.
                    // openRenderer and share read it later through the file field.
                    file = File.createTempFile("verify-", ".pdf", dir);
                    file.createNewFile();

                    FileOutputStream fos = new FileOutputStream(file);
                    pdf.writeTo(fos);
                    pdf.close();

                } catch (ParseException e) {
                    CrashHandler.logException(e);
                    e.printStackTrace();
                    hasErrors = true;
                    errorMsg = String.format(getString(R.string.file_not_valid_label), verifier.origFilename);
                } catch (Exception e1) {
                    CrashHandler.logException(e1);
                    hasErrors = true;
                    errorMsg = String.format(getString(R.string.file_not_valid_label), verifier.origFilename);
                }
            } else {
                // Missing or invalid verification data marks the file as not valid. A download
                // error from the verifier replaces that message with the not-downloaded text.
                hasErrors = true;
                errorMsg = String.format(getString(R.string.file_not_valid_label), verifier.origFilename);
                if (verifier.error == FileUtils.FILE_ACCESS_ERROR.DOWNLOADING_ERROR) {
                    errorMsg = String.format(getString(R.string.file_not_downloaded), " " + verifier.origFilename);
                }
            }
            // Returns null on every path that reaches verification. The outcome travels in
            // hasErrors, errorMsg and file.
            return null;
        }


        protected void onPostExecute(Exception result) {
            super.onPostExecute(result);

            // The analytics event records the package, the original file's extension and whether
            // verification succeeded. It is skipped when verification never ran.
            if (verifier != null)
                Bit4Application.log(GAnalyticsEvent.verify(getPackageName(), FileUtils.getFileExtension(verifier.origFilename), !hasErrors));
            // On failure the error is shown and the activity finishes. On success the progress
            // dialog is dismissed before the report is displayed.
            if (hasErrors) {
                showMessage(errorMsg, true);
                finish();
            } else {
                if (_pd != null)
                    _pd.dismiss();
                showVerifySuccess();
            }
            fromIntent = false;
        }
    }

}
