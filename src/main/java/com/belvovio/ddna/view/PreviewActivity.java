/*
 * Shows a document received through an intent's stream extra. A background task first copies the
 * stream into the cache directory and, for P7M envelopes, extracts the signed content.
 * prepareLayout then picks a PDF viewer or a WebView, sending .tsd, .m7m and .p7m files through an
 * unwrapping task first. The static fileUri starts as the incoming URI and is reassigned as the
 * pipeline moves on, so preview, open, share and the title always use the latest file it names.
 * Open and share copy that file again through FileUtils and hand it to other apps.
 */
package com.belvovio.ddna.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.belvovio.ddna.CrashHandler;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.exception.UnwrapContentFileException;
import com.belvovio.ddna.controller.security.Bit4idWebClient;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.controller.task.UnwrapContentFileTask;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.core.helpers.ShareActivityHelper;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.spongycastle.cms.CMSSignedData;

public class PreviewActivity extends TaskActivity implements OnPageChangeListener, OnLoadCompleteListener {

    private static final String LOG_TAG = "PreviewActivity";
    /**
     * Static, so it is shared by every instance of this activity and outlives it; it moves from
     * the incoming URI to the cached preview file and then to the unwrapped content file.
     */
    private static Uri fileUri;
    private String originalFilePath;
    private String previewFilePath;
    private String originalFileName;
    private String absPath;
    private String fileName;
    /**
     * Read from the mime_type extra; prepareLayout compares it with application/pdf as a second
     * way to select the PDF viewer.
     */
    private static String mimeType;
    /**
     * Zero-based page last reported by the PDF viewer, passed back as the default page whenever
     * the PDF is loaded again.
     */
    private int currentPage = 0;
    private View layout;
    private LinearLayout mainLayout;
    private VisualizationTypes visualizationType;
    private WebView webView;
    private Intent intent;
    private Uri intentUri;
    private PDFView pdfView;
    private LayoutInflater inflater;

    private CustomProgressDialog _pd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_view);

        setupHeader(true);

        mainLayout = (LinearLayout) findViewById(R.id.content_view);
        inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        intent = getIntent();
        // getExtras() is dereferenced without a check, so the starting intent must carry extras,
        // including mime_type.
        mimeType = (String) intent.getExtras().get("mime_type");
        intentUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        fileUri = intentUri;

        // With no stream extra there is nothing to copy, so an error is shown, no task starts and
        // the font setup below is skipped.
        if (fileUri == null) {
            Logger.error("FileUriPreview", "fileUri is null");
            showMessage(getString(R.string.preview_not_available), true, true);
            return;
        }

        final PrepareFileTask task = new PrepareFileTask(this, getString(R.string.loading_file));
        task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {
            @Override
            public void taskCompleted(AsyncTaskResult result) {
                AsyncTaskResult<Boolean> r = result;
                boolean copied = r.getValue();
                if (copied) {
                    // The paths are copied off the task before prepareLayout runs, because it
                    // reads them from the activity's own fields.
                    previewFilePath = task.getPreviewFilePath();
                    originalFilePath = task.getOriginalFilePath();
                    originalFileName = task.getOriginalFileName();
                    // Posted to the UI thread because prepareLayout inflates and replaces views.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            prepareLayout();
                            hideNavigationBar();
                        }
                    });
                } else {
                    showMessage(getString(R.string.unable_to_read_file), true);
                }
            }
        });
        // Starts the copy from the raw incoming URI; the font setup below runs while the copy is
        // still in progress.
        task.execute(intentUri);

        /* Set all text views to custom font */
        ViewGroup root = (ViewGroup) findViewById(R.id.fullscreen_content_controls);
        FontUtils.setAllTextView(root, getApplicationContext());
    }

    private void prepareLayout() {
        // From here on, fileUri names the local cached copy, not the original content URI.
        fileUri = Uri.fromFile(new File(previewFilePath));
        absPath = fileUri.toString();

        // fileName is resolved only once, from the first preview file, and is later reused for the
        // header text.
        if (fileName == null) {
            fileName = FileUtils.getFileName(this, fileUri);
        }

        // The MIME extra lets a PDF be recognised even when the file check does not report it as
        // one.
        if (FileUtils.isPDF(fileUri, this) || mimeType.equals("application/pdf")) {
            visualizationType = VisualizationTypes.PDF;
            prepareForPreview();
        } else {
            // Signed container extensions are unwrapped first; any other file, for example
            // notes.txt, goes straight to the WebView.
            if (fileUri.getPath().endsWith(".tsd") || fileUri.getPath().endsWith(".m7m")
                    || fileUri.getPath().endsWith(".p7m")) {
                getOriginalContent();
            } else {
                visualizationType = VisualizationTypes.WEBVIEW;
                prepareForPreview();
            }
        }
    }

    private void getOriginalContent() {
        UnwrapContentFileTask task = new UnwrapContentFileTask(this, getString(R.string.loading_file));
        task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {

            @Override
            public void taskCompleted(AsyncTaskResult result) {
                // An unwrap error shows its own message when it has one, and otherwise the generic
                // access message formatted with the current URI; either way the activity then
                // closes.
                if (result.getException() instanceof UnwrapContentFileException) {
                    UnwrapContentFileException e = (UnwrapContentFileException) result.getException();
                    String msg;
                    if (e.getMessage() != null)
                        msg = e.getMessage();
                    else
                        msg = String.format(getString(R.string.file_access_error_generic), PreviewActivity.fileUri);
                    showMessage(msg, true);
                    finish();
                } else if (result.getException() != null) {
                    showMessage(String.format(getString(R.string.file_access_error_generic), PreviewActivity.fileUri), true);
                    finish();
                } else {
                    // The task's value is the URI of the unwrapped content; the comparison is with
                    // ".pdf", so contract.pdf opens in the PDF viewer while scan.png uses the
                    // WebView.
                    fileUri = (Uri) result.getValue();
                    String ext = FileUtils.getFileExtension(fileUri.getPath());
                    if (ext.equals(".pdf"))
                        visualizationType = VisualizationTypes.PDF;
                    else
                        visualizationType = VisualizationTypes.WEBVIEW;
                    prepareForPreview();
                }
            }
        });
        task.execute(fileUri);
    }

    /**
     * Copies the current file through FileUtils and asks another app to view it through a
     * FileProvider URI that grants read permission.
     */
    public void openPreview(View v) {
        try {
                InputStream s = getContentResolver().openInputStream(fileUri);
                File oldFile = FileUtils.getFileHandler(s, FileUtils.getFileName(this, PreviewActivity.fileUri), getApplicationContext());
                String localpath = oldFile.getPath();
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                Intent intent2 = new Intent(android.content.Intent.ACTION_VIEW);
                String fileNameNosuffix = FileUtils.getFileName(this, PreviewActivity.fileUri);
                int dotIndex = fileNameNosuffix.lastIndexOf(".");
                // A name with no dot yields ".", which becomes an empty extension for the MIME
                // lookup.
                String ext = dotIndex >= 0 ? fileNameNosuffix.substring(dotIndex) : ".";
                // Strips a trailing copy counter: "report.pdf (1)" gives ".pdf (1)", which is cut
                // at the last "(" and trimmed to ".pdf", so the lookup below uses "pdf".
                if (ext.endsWith(")"))
                    ext = ext.substring(0, ext.lastIndexOf("(")).trim();
                String type = mime.getMimeTypeFromExtension(ext.substring(1));
                // The authority is the package name plus ".fileprovider", which must match the
                // FileProvider declared for this app.
                Uri fileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(localpath));
                String u = fileUri.toString();
                // Encoded spaces are turned back into literal spaces before the string is parsed
                // into the intent's URI.
                u = u.replace("%20", " ");
                intent2.setDataAndType(Uri.parse(u), type);
                // NEW_TASK starts the viewer in its own task, and the read flag lets it open the
                // provider URI.
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent2);

        } catch (IOException e) {
            CrashHandler.logException(e);
            showMessage(e.getMessage(), true);
        }
    }

    /**
     * Copies the current file through FileUtils, then shares either a pair built from the copy's
     * parent or the copy's own path, depending on whether that parent is a regular file.
     */
    public void share(View v) {
        try {

            File oldFile = FileUtils.getFileHandler(getContentResolver().openInputStream(fileUri), FileUtils.getFileName(this, PreviewActivity.fileUri), getApplicationContext());
            File fileToImport = oldFile.getParentFile();
            boolean isFile = fileToImport.isFile();
            if (isFile) {

                String[] a = {FileUtils.getFileHandler(getContentResolver().openInputStream(fileUri), FileUtils.getFileName(this, PreviewActivity.fileUri), getApplicationContext()).getParent(), FileUtils.getFileHandler(getContentResolver().openInputStream(fileUri), FileUtils.getFileName(this, PreviewActivity.fileUri), getApplicationContext()).getParentFile().getPath()};
                ShareActivityHelper.share(this, a);
            } else {
                File importedFile = FileUtils.getFileHandler(getContentResolver().openInputStream(fileUri), FileUtils.getFileName(this, PreviewActivity.fileUri), getApplicationContext());
                String pathToImportedFile = importedFile.getPath();
                ShareActivityHelper.share(this, pathToImportedFile);
            }
        } catch (Exception e) {
            CrashHandler.logException(e);
            showMessage(e.getMessage(), true);
        }
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        currentPage = page;
        // The page index is zero-based, so page 0 of 12 is shown as "1 / 12" after the URI.
        setTitle(String.format("%s %s / %s", PreviewActivity.fileUri, page + 1, pageCount));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void prepareForPreview() {
        TextView fileNameView = (TextView) findViewById(R.id.fileNameView);
        fileNameView.setText(FileUtils.getFileNameAndExtensionOnly(fileName));
        // Each call replaces the content area's views, so a PDF reload and a WebView preview never
        // stack on each other.
        layout = null;
        if (visualizationType == VisualizationTypes.PDF) {
            layout = inflater.inflate(R.layout.content_previewer,
                    null);
            mainLayout.removeAllViews();
            mainLayout.addView(layout);
            pdfView = (PDFView) findViewById(R.id.pdfViewreal);
            // Clears whatever the view showed before, then loads the current fileUri, opening at
            // currentPage and reporting page changes to onPageChanged and the finished load to
            // loadComplete.
            pdfView.destroyDrawingCache();
            pdfView.recycle();
            pdfView.fromUri(PreviewActivity.fileUri).enableSwipe(true)
                    .enableDoubletap(true).defaultPage(this.currentPage)
                    .onPageChange(this).enableAnnotationRendering(true)
                    .onLoad(this)
                    .scrollHandle(new DefaultScrollHandle(this)).load();
        } else {
            layout = inflater.inflate(
                    R.layout.content_filesigner, null);
            mainLayout.removeAllViews();
            mainLayout.addView(layout);
            webView = (WebView) findViewById(R.id.filewebview);

            FileUtils.isMSOfficeFile(FileUtils.getFileName(this, PreviewActivity.fileUri));
            WebView.setWebContentsDebuggingEnabled(false);

            // The file URL is loaded at 50 percent initial scale with a wide viewport, so wide
            // pages start zoomed out.
            webView.loadUrl(PreviewActivity.fileUri.toString());
            webView.setInitialScale(50);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.setBackgroundColor(Color.WHITE);
            // The client's load callbacks run scripts inside the loaded page once it finishes
            // loading.
            Bit4idWebClient client = new Bit4idWebClient(this);
            client.setPageLoadListener(new Bit4idWebClient.OnPageLoadListener() {
                @Override
                public void onPageLoadStart(String url) {
                    // Do nothing for now !
                }

                @Override
                public void onPageLoadEnd(String url) {

                    // Injected after load: if the page has a body with no child nodes, a centred
                    // bold paragraph with the preview-not-available text is appended, so an empty
                    // render still tells the user why.
                    String javascript = "javascript: var x = document.getElementsByTagName(\"BODY\")[0];" +
                            "" +
                            "javascript: if (x != undefined && x.hasChildNodes()==false) {" +
                            "para = document.createElement('P');" +
                            "para.setAttribute('style', 'font-size: 30px; color: #ffffff; text-align:center; " +
                            "margin: 0px auto; width:100%; font-weight:bold');" +
                            "var t = document.createTextNode('" + getResources().getString(R.string.preview_not_available) + "');" +
                            "para.appendChild(t);" +
                            "x.appendChild(para);" +
                            "}else{}";

                    webView.loadUrl(javascript);

                    // This local mimeType comes from the content resolver for the current URI and
                    // hides the static field read from the intent.
                    String mimeType = PreviewActivity.this.getContentResolver().getType(PreviewActivity.fileUri);

                    if (mimeType != null && (mimeType.contains("image") || mimeType.contains("video") || mimeType.contains("audio"))) {

                        // Masking with 0xffffff drops the alpha byte, so an opaque colour
                        // 0xFF336699 becomes "336699" for the CSS value.
                        String hexValue = Integer.toHexString(PreviewActivity.this.getResources().getColor(R.color.preview_background)
                                & 0xffffff);

                        // Adds a style element that forces the body background to the preview
                        // colour on image, video and audio pages.
                        String backgroundRemoverJS = "javascript:(function() {var parent = document.getElementsByTagName('head').item(0);var style = document.createElement('style');style.type = 'text/homepage.css';" +
                                "style.innerHTML = 'body {background:#" + hexValue + " !important}';" +
                                "parent.appendChild(style)})()";

                        webView.loadUrl(backgroundRemoverJS);
                    }
                }

                @Override
                public void onPageLoadError(String url, int errorCode) {
                    // Do nothing for now !
                }
            });
            webView.setWebViewClient(client);
            // Pinch zoom stays on while the on-screen zoom buttons are hidden.
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);

        }
    }

    @Override
    public void loadComplete(int nbPages) {
    }

    /**
     * Selects which layout prepareForPreview inflates: the PDF viewer or the WebView.
     */
    private enum VisualizationTypes {
        PDF, WEBVIEW
    }


    /**
     * Background copy step started from onCreate. It puts the incoming file into the cache
     * directory and records the paths and display name the activity reads when it finishes. Its
     * value is true only when the copy succeeded and, for a P7M, the content was also extracted.
     */
    class PrepareFileTask extends CryptokiAsyncTask<Uri, Boolean> {

        private String originalFilePath;
        private String previewFilePath;

        public String getOriginalFilePath() {
            return originalFilePath;
        }

        public String getPreviewFilePath() {
            return previewFilePath;
        }

        public String getOriginalFileName() {
            return originalFileName;
        }

        private String originalFileName;

        PrepareFileTask(Activity a, String message) {
            super(a, message);
        }

        @Override
        protected AsyncTaskResult<Boolean> doInBackground(Uri... uris) {
            // With no URI there is nothing to copy, so the result is false.
            if (uris.length == 0)
                return new AsyncTaskResult<>(false);

            boolean result = false;
            Uri uri = uris[0];

            // Content URIs are copied through a read-only file descriptor, taking the name from
            // the provider's display-name column; all other URIs are treated as file paths.
            if ("content".equals(uri.getScheme())) {
                ContentResolver resolver = getContentResolver();
                try {
                    ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r");
                    if (pfd != null) {
                        Cursor returnCursor = resolver.query(uri, null, null, null, null);
                        returnCursor.moveToFirst();
                        originalFileName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));

                        // baseName keeps only the last path segment of the display name, so
                        // "docs/a.pdf" is cached as "temp-a.pdf".
                        originalFilePath = getCacheDir() + "/" + "temp-" + baseName(getOriginalFileName());

                        result = FileUtils.copyFile(pfd.getFileDescriptor(), new File(originalFilePath));
                    }
                } catch (IOException e) {
                    CrashHandler.logException(e);
                    e.printStackTrace();
                }
            } else {
                File original = new File(uri.getPath());
                // A path that does not exist leaves result false and both paths null.
                if (original.exists()) {
                    originalFileName = original.getName();
                    originalFilePath = getCacheDir() + "/" + "temp-" + originalFileName;

                    result = FileUtils.copyFile(uri.getPath(), originalFilePath);
                }
            }

            // The P7M check runs only on a copy that succeeded and exists; a copy that is not P7M
            // is previewed as it is.
            File originalFile = originalFilePath != null ? new File(originalFilePath) : null;
            if (result && originalFile != null && originalFile.exists()) {
                if (FileUtils.isP7M(originalFile, getContext())) {
                    try {
                        previewFilePath = extractContentFromP7M(originalFile);
                    } catch (Exception e) {
                        CrashHandler.logException(e);
                        e.printStackTrace();
                        // A failed extraction turns the whole result false even though the copy
                        // exists.
                        result = false;
                    }
                } else
                    previewFilePath = originalFilePath;
            }

            return new AsyncTaskResult<>(result);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);
        }

        /**
         * Null stays null; otherwise the directories are dropped, so "x/y/z.txt" gives "z.txt".
         */
        private String baseName(String name) {
            return name == null ? null : new File(name).getName();
        }

        /**
         * Writes the signed content of a CMS envelope into the cache and returns its path, calling
         * itself again while the output is still P7M so nested envelopes are fully unwrapped.
         */
        private String extractContentFromP7M(File originalFile) throws Exception {

            FileInputStream input = new FileInputStream(originalFile);
            CMSSignedData originalSI = new CMSSignedData(input);

            String name = originalFile.getName();
            String fileName = name;
            // Drops a final ".p7m" in any letter case, so "deed.pdf.P7M" is written as
            // "temp7m-deed.pdf".
            if (name.toLowerCase().endsWith(".p7m")) {
                fileName = name.substring(0, name.length() - 4);
            }

            File tempFile = new File(getCacheDir() + "/temp7m-" + fileName);
            if (tempFile.exists()) {
                tempFile.delete();
            }

            FileOutputStream output = new FileOutputStream(tempFile);
            originalSI.getSignedContent().write(output);
            output.close();

            if (FileUtils.isP7M(tempFile, getContext())) {
                // A nested envelope gets another prefix, so "temp7m-deed.pdf" becomes
                // "temp7m-temp7m-deed.pdf", and this repeats until the content is no longer P7M.
                return extractContentFromP7M(tempFile);
            }

            return tempFile.getPath();
        }
    }
}
