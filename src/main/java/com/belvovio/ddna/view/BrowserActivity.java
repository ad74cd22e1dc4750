package com.belvovio.ddna.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.CrashHandler;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.intent.AFirmaSignIntent;
import com.belvovio.ddna.controller.intent.DDNASignIntent;
import com.belvovio.ddna.controller.intent.DDNAVerifyIntent;
import com.belvovio.ddna.controller.intent.SignIntent;
import com.belvovio.ddna.controller.intent.VerifyIntent;
import com.belvovio.ddna.controller.manager.BluetoothServiceManager;
import com.belvovio.ddna.controller.networking.CustomHttpClient;
import com.belvovio.ddna.controller.security.Bit4idWebClient;
import com.belvovio.ddna.controller.security.CryptokiProvider;
import com.belvovio.ddna.controller.task.HttpDownloadTask;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.CookiesUtils;
import com.belvovio.ddna.controller.utils.DownloadManagerUtils;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.controller.utils.GraphicUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.listeners.OnKeyboardToggleListener;
import com.belvovio.ddna.model.Bookmark;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.ddna.timestamp.ui.timestamping.TimestampTypeSelectionActivity;
import com.belvovio.ddna.view.auth.AuthActivity;
import com.belvovio.ddna.view.homegiuffre.repositories.BookmarkRepository;
import com.belvovio.ddna.view.homegiuffre.repositories.BookmarkRepositoryImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutionException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the keyboard listener only to hide the navigation bar again once the soft keyboard
 * closes; showing the keyboard does nothing.
 */
public class BrowserActivity extends TaskActivity implements OnKeyboardToggleListener {
    private static final String LOG_TAG = "BrowserActivity";
    private static final String QS_URL = "google.com";
    /**
     * Prefix that urlString puts in front of address bar text it cannot treat as a reachable host,
     * which turns the text into a search query.
     */
    private static final String QS_URL_COMPLETE = "https://www.google.com/search?q=";
    private static final String QS_URL_END = "/search?q=";
    private static final String QS_URL_MID = "://www.";
    private static final String QS_URL_FIRST = "https";
    /**
     * Request code for AuthActivity when parseAFirmaParameters starts it; onActivityResult signs
     * the data only if the result is PIN_SUBMITTED.
     */
    private static final int AFIRMA_REQUEST = 0xbeef;
    private static final int REQUEST_CODE_PICK_PHOTO_FROM_GALLERY = 2005;
    /**
     * Request code shared by the three legacy openFileChooser overloads, whose answer goes to the
     * single-Uri callback mUploadMessage.
     */
    private static final int FILECHOOSER_RESULTCODE = 10101;
    /**
     * Request code for the picker opened by loadUrl when a sign link has id and format but no dat;
     * the chosen file becomes the dat value.
     */
    private static final int GET_FICHERO_DAT = 16755;
    private static final int REQUEST_CODE_TIMESTAMP = 2010;
    /**
     * Request code for onShowFileChooser, whose answer is parsed into a Uri array for
     * uploadMessage.
     */
    public static final int REQUEST_SELECT_FILE = 100;
    /**
     * One dialog field is shared by downloads, the dat file copy and page loads, and whichever of
     * them finishes first dismisses it.
     */
    CustomProgressDialog progressDialog;
    /**
     * Upper bound checked against the stored bookmark count plus favsoccurence; with favsoccurence
     * at 0, a page is refused once 60 bookmarks exist, because 60 + 0 < 60 is false.
     */
    private static final int MAX_FAVS = 60;
    private int favsoccurence = 0;
    private LinearLayout mHeader;
    private View webicon;
    private WebView webView;
    private EditText addressEditText;
    private String username;
    private String password;
    /**
     * Home server URL from EnvironmentSelector. It is also the fallback for an empty address bar
     * and the value compared to decide portalPage, the home label and when the token session
     * closes.
     */
    private String URL_PAGE;
    /** Whether the page shown comes from the portal's host: only such a page may call the bridge's sign, verify and history. */
    private volatile boolean portalPage;
    /**
     * Rebuilt on each getDatFichero run to hold the URL-safe Base64 text of the chosen file.
     */
    private StringBuilder datFichero;
    private ProgressBar progressBar;
    /**
     * Set by the download receiver to the content URI of the finished download, or null when
     * DownloadManager has none for that id.
     */
    private Uri fileURI;
    /**
     * Sign parameters from a sign link, saved while the file picker is open so getDatFichero can
     * append &dat= to them once the picker returns.
     */
    private String tempUrl = "";
    private RelativeLayout mainView;
    private EnvironmentSelector env;
    private Button refreshButton;
    private Timer timer;
    private Button bookmarksButton;
    private LinearLayout bottomNavBar;
    /**
     * In this class the repository is used only to delete bookmarks; adding one goes through
     * PrefUtils.saveBookmark.
     */
    private BookmarkRepository bookmarksRepository = new BookmarkRepositoryImpl(this);
    /**
     * Request codes for the document pickers opened by the bridge's sign and verify; the results
     * open FileSignerActivity or VerifyActivity.
     */
    private static final int OPEN_DOCUMENT_FOR_SIGN = 2;
    private static final int OPEN_DOCUMENT_FOR_VERIFY = 3;
    /*DownloadManager*/
    DownloadManager manager;
    /**
     * Download state shared between the WebView download listener and onComplete: downloadID holds
     * only the most recently queued download, and isAnAttachment decides between preview and
     * toast.
     */
    DownloadManager.Request request;
    long downloadID;
    boolean isAnAttachment = false;
    private static BroadcastReceiver onComplete;

    /**
     * Builds the screen in order: the download receiver, intent handling, views and buttons, the
     * environment from the first profile, the first page load, then WebView settings, clients and
     * the address bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(LOG_TAG, "onCreate");

        manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // A new receiver replaces the static one on every onCreate, and onResume/onPause register
        // and remove whichever instance is current.
        onComplete = new BroadcastReceiver() {

            public void onReceive(Context ctxt, Intent intent) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // Reads the most recently queued id, so any completion broadcast that arrives
                // while this receiver is registered acts on the latest download.
                fileURI = manager.getUriForDownloadedFile(downloadID);
                if (fileURI == null) {
                    return;
                }
                // Inline content opens in PreviewActivity with its MIME type and URI; a
                // Content-Disposition of attachment only gets a toast, and the file stays in the
                // download folder.
                if (!isAnAttachment) {
                    Intent previewAct = new Intent(BrowserActivity.this, PreviewActivity.class);
                    if (manager != null) {
                        previewAct.putExtra("mime_type", manager.getMimeTypeForDownloadedFile(downloadID));
                        previewAct.putExtra(Intent.EXTRA_STREAM, fileURI);
                        startActivity(previewAct);
                    }
                } else {
                    Toast.makeText(BrowserActivity.this, getString(R.string.download_completed), Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Registered in onResume and removed in onPause.
        setContentView(R.layout.activity_browser);

        Intent intent = getIntent();
        // The region_matched_action intent tells the Bluetooth manager a phone was found;
        // onNewIntent repeats the check for when this activity is reused.
        if (intent.getAction() != null && "region_matched_action".equals(intent.getAction())) {
            BluetoothServiceManager.getInstance().notifyPhoneFound(this);
        }

        addKeyboardToggleListener(this);

        bookmarksButton = (Button) findViewById(R.id.bookmarksButton);
        bottomNavBar = (LinearLayout) findViewById(R.id.bottom_navigation);
        injectTabBar(bottomNavBar.getId(), true);
        // Request storage permissions

        FileUtils.requestPermissions(this);
        mainView = findViewById(R.id.fullscreen_content_controls);
        progressBar = findViewById(R.id.progressBar);
        mHeader = findViewById(R.id.header);
        refreshButton = findViewById(R.id.refreshButton);


        configureButton();

        progressBar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorSecondary)));
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.actionBarColor)));

        // Reloads the WebView's current URL through loadUrl, so a current URL with a custom scheme
        // is routed the same way as typed text.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadUrl(webView.getUrl());
            }
        });

        webicon = findViewById(R.id.webicon);
        addressEditText = findViewById(R.id.editText);
        // Only a RemoteProfile in the first slot supplies a username and password. Its name picks
        // the environment: a name starting dev: selects the dev server and turns the address text
        // red. Without such a profile, the empty name selects the prod server.
        if (PrefUtils.loadProfiles() != null && PrefUtils.loadProfiles().size() > 0 && PrefUtils.loadProfiles().get(0) instanceof RemoteProfile) {
            RemoteProfile rp = (RemoteProfile) PrefUtils.loadProfiles().get(0);
            username = rp.getName();
            password = rp.getPassword();
            env = new EnvironmentSelector(username);
            URL_PAGE = env.getServerUrl();
            if (env.getEnv().equals("dev")) {
                addressEditText.setTextColor(Color.RED);
            }
        } else {
            URL_PAGE = new EnvironmentSelector("").getServerUrl();
        }


        webView = findViewById(R.id.webView);
        FontUtils.setAllTextView(findViewById(R.id.fullscreen_content_controls), getApplicationContext());
        // A urlTestDev extra replaces the home URL as the first page; this call loads it directly,
        // without the scheme routing in loadUrl.
        if (getIntent().getExtras() != null && getIntent().getExtras().getString("urlTestDev") != null) {
            webView.loadUrl(getIntent().getExtras().getString("urlTestDev"));
        } else {
            webView.loadUrl(URL_PAGE);
        }

        setupHeader(false);
        setupWebViewConfiguration();
        setupWebViewAddressBar();

        Intent it = getIntent();
        String action = it.getAction();
        // A VIEW intent's data goes through loadUrl, so sign and ddnang+ links sent from other
        // apps are routed rather than loaded raw.
        if (Intent.ACTION_VIEW.equals(action)) {
            String uri = it.getDataString();
            loadUrl(uri);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; broadcasts for downloads that finish while
        // paused are not delivered to this receiver.
        unregisterReceiver(onComplete);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Download completion broadcasts are only received between onResume and onPause.
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // Defines the digitaldna_api wrapper again on the page that is showing, in addition to the
        // injection after each page load.
        injectJavascriptSignVerifyDocument();
    }

    @Override
    public void onKeyboardHidden() {
        hideNavigationBar();
    }

    @Override
    public void onKeyboardShown(int bottomOffset) {

    }

    /**
     * On a tap, sends the address bar text through urlString and loadUrl unless the bar shows the
     * home label, then drops focus and hides the keyboard.
     */
    private void configureButton() {
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // refresh button check url
                if (!addressEditText.getText().toString().equalsIgnoreCase(getResources().getString(R.string.home_url_name))) {
                    loadUrl(urlString(addressEditText.getText().toString()));
                }

                addressEditText.clearFocus();
                hideKeyboard();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back moves through WebView history first; only when there is none does the default
        // handling run.
        if (webView.canGoBack())
            webViewCheckGoBack();
        else
            super.onBackPressed();
    }

    private void setupWebViewAddressBar() {
        addressEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returns true only for the Go action; any other editor action returns false and
                // gets default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    loadUrl(urlString(addressEditText.getText().toString()));

                    hideKeyboard();
                    return true;
                }

                return false;
            }
        });

        setupBookmarksButton();
    }

    /**
     * The star button toggles: if the current page matches a saved bookmark it offers to delete
     * that bookmark, otherwise it collects the page icon and offers to save a new one.
     */
    private void setupBookmarksButton() {
        bookmarksButton.setText(R.string.fa_icon_bookmarks_full);

        bookmarksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Bookmark> bookmarksSaved = PrefUtils.loadBookmarks();

                boolean alreadySaved = false;
                String bookmarkUrlAlreadyPresent = "";
                for (Bookmark bookmark : bookmarksSaved) {

                    String urlToCheck = webView.getUrl().replace("http://", "").replace("https://", "").replace("www.", "").replace("/", "");
                    String urlInBookmarks = bookmark.getUrl().replace("http://", "").replace("https://", "").replace("www.", "").replace("/", "");

                    if (urlToCheck.toLowerCase().equals(urlInBookmarks.toLowerCase())) {
                        alreadySaved = true;
                        bookmarkUrlAlreadyPresent = bookmark.getUrl();
                    }
                }

                if (!alreadySaved) {
                    // The limit applies only to new bookmarks; deleting an existing one is always
                    // offered.
                    if (bookmarksSaved.size() + favsoccurence < MAX_FAVS) {
                        // evaluateJavascript needs KitKat, so on older devices a tap on an unsaved
                        // page does nothing.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {

                            // The script looks for link elements with rel icon, apple-touch-icon
                            // and apple-touch-icon-precomposed, tagged 0, 1 and 2. If none are
                            // found it guesses origin plus /favicon.ico as kind 3. It returns
                            // pairs of kind and href joined by a bar.
                            String getAllIcon
                                    = "console.log('favicon.homepage.js');"
                                    + "var ICON = 0;"
                                    + "var APPLE = 1;"
                                    + "var APPLE_PRECOMPOSED = 2;"
                                    + "var GUESS = 3;"
                                    + "var selectors = {"
                                    + "    \"link[rel~='icon']\": ICON,"
                                    + "    \"link[rel='apple-touch-icon']\": APPLE,"
                                    + "    \"link[rel='apple-touch-icon-precomposed']\": APPLE_PRECOMPOSED"
                                    + "};"
                                    + "function getAll() {"
                                    + "   console.log('getAll');"
                                    + "   var favicons = {};"
                                    + "   for (var selector in selectors) {"
                                    + "       var icons = document.head.querySelectorAll(selector);"
                                    + "       for (var i = 0; i < icons.length; i++) {"
                                    + "           var href = icons[i].href;"
                                    + "           favicons[href] = selectors[selector];"
                                    + "       }"
                                    + "   }"
                                    + "   if (Object.keys(favicons).length === 0) {"
                                    + "        var href = document.location.origin + \"/favicon.ico\";"
                                    + "        console.log(href);"
                                    + "        favicons[href] = GUESS;"
                                    + "   }"
                                    + "   console.log(Object.keys(favicons).length);"
                                    + "   return favicons;"
                                    + "}"
                                    + "(function() {"
                                    + "   var favicons = getAll();"
                                    + "   return Object.entries(favicons).map(([k, v]) => v+\" \"+k).join('|')"
                                    + "})();";

                            // evaluateJavascript returns the value as JSON, so a string arrives
                            // wrapped in quotes. Stripping the first and last characters turns "0
                            // h|3 g" into 0 h|3 g. A null result, "null", becomes ul, which has no
                            // space, so no icon is read.
                            webView.evaluateJavascript(getAllIcon, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    if (s.length() > 0) {
                                        s = s.substring(1, s.length() - 1);
                                    }
                                    String[] params = s.split("\\|");
                                    Map<Integer, String> icons = new HashMap<Integer, String>();
                                    for (String param : params) {
                                        String[] p = param.split(" ");
                                        if (p.length >= 2) {
                                            // Each pair splits on its first space into kind and
                                            // href; a later href of the same kind overwrites an
                                            // earlier one, so the map keeps the last icon of each
                                            // kind.
                                            Integer k = Integer.valueOf(p[0]);
                                            String v = p[1];
                                            try {
                                                icons.put(k, v);
                                            } catch (Exception ex) {
                                                Log.e(this.getClass().getName(), ex.getLocalizedMessage());
                                            }

                                        }
                                    }

                                    // icon kinds as numbered by the script: guess, apple precomposed, apple, icon
                                    int[] keys = new int[]{3, 2, 1, 0};
                                    boolean iconSaved = false;
                                    String fileIcon = "";
                                    // Kind 3 exists only when the page declared no icon, so the
                                    // guess never competes with declared ones. Among declared
                                    // icons, precomposed, then apple, then plain are tried. The
                                    // loop stops at the first download whose result is 0.
                                    for (int key : keys) {
                                        String urlIcon = icons.get(key);
                                        if (urlIcon != null) {
                                            try {
                                                URL url = new URL(urlIcon);
                                                // The cache name joins the host, with dots turned to
                                                // underscores, and the last segment of the URL file
                                                // part. Host a.b.c with file /img/i.png gives
                                                // a_b_ci.png in the cache directory. A query string
                                                // stays in the name because getFile keeps it.
                                                String filename = url.getFile();
                                                if (-1 != filename.lastIndexOf("/"))
                                                    filename = filename.substring(filename.lastIndexOf("/") + 1);
                                                fileIcon = getCacheDir().getAbsolutePath() + "/" + url.getHost().replace(".", "_") + filename;
                                                // saveImage waits for the download to finish; any
                                                // result other than 0 moves on to the next icon
                                                // kind.
                                                Long got = saveImage(urlIcon, fileIcon);
                                                if (0L == got) {
                                                    iconSaved = true;
                                                    break;
                                                }
                                            } catch (MalformedURLException e) {
                                                CrashHandler.logException(e);
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    if (!iconSaved) {
                                        String host = "U";
                                        try {
                                            URL current = new URL(webView.getUrl());
                                            host = current.getHost();
                                            if (host.contains("www.")) {
                                                host = host.replaceFirst("^www.*?\\.", "");
                                            }
                                            host = host.isEmpty() ? "U" : host.substring(0, 1);

                                        } catch (MalformedURLException e) {
                                            CrashHandler.logException(e);
                                            e.printStackTrace();
                                        }

                                        // The letter icon is stored as that letter plus .png, so
                                        // every site whose host starts with the same letter shares
                                        // one file.
                                        fileIcon = getCacheDir().getAbsolutePath() + "/" + host + ".png";
                                        Bitmap bm = GraphicUtils.drawTextToBitmap(BrowserActivity.this, host, R.color.colorAccent);

                                        try {
                                            FileOutputStream out = new FileOutputStream(fileIcon);
                                            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                                        } catch (FileNotFoundException e) {
                                            CrashHandler.logException(e);
                                            e.printStackTrace();
                                        }

                                    }

                                    // The name field starts with the page host. The OK handler
                                    // reads the page URL again when clicked and saves it with the
                                    // icon path chosen above.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(BrowserActivity.this);
                                    builder.setTitle(getString(R.string.add_bookmark));
                                    LayoutInflater li = LayoutInflater.from(BrowserActivity.this);
                                    View promptsView = li.inflate(R.layout.text_input_view, mainView, false);
                                    final EditText input = promptsView.findViewById(R.id.input);
                                    try {
                                        input.setText(new URL(webView.getUrl()).getHost());
                                    } catch (MalformedURLException e) {
                                        e.printStackTrace();
                                    }
                                    builder.setView(promptsView);
                                    final String finalFileIcon = fileIcon;
                                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            PrefUtils.saveBookmark(input.getText().toString(), webView.getUrl(), finalFileIcon);
                                            bookmarksButton.setText(R.string.fa_icon_bookmarks_full);
                                        }
                                    });
                                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.cancel();
                                        }
                                    });
                                    builder.show();
                                }
                            });
                        }
                    } else {
                        // Shown when the limit is reached; the dialog only informs and its OK
                        // button does nothing more.
                        AlertDialog.Builder builder = new AlertDialog.Builder(BrowserActivity.this);
                        builder.setMessage(getString(R.string.maxFavsReached));
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        builder.show();
                    }


                } else {
                    // Deletion uses the URL exactly as stored, not the current one, so a bookmark
                    // that matched only after normalisation is still removed.
                    AlertDialog.Builder deleteB = new AlertDialog.Builder(BrowserActivity.this);
                    deleteB.setTitle(getString(R.string.warning));
                    deleteB.setMessage(R.string.bookmark_confirm_delete_bookmark);
                    final String finalBookmarkUrlAlreadyPresent = bookmarkUrlAlreadyPresent;
                    deleteB.setPositiveButton(getString(R.string.bookmark_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            bookmarksRepository.deleteBookmark(finalBookmarkUrlAlreadyPresent);
                            bookmarksButton.setText(R.string.fa_icon_bookmarks);
                        }

                    });
                    deleteB.setNegativeButton(R.string.bookmark_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.cancel();
                        }
                    });
                    deleteB.show();
                }
            }
        });
    }

    /**
     * Runs HttpDownloadTask with the source URL and target path, then blocks until it finishes and
     * returns the task's value. It keeps -1 when the wait is interrupted or the task throws.
     */
    private Long saveImage(String urlIcon, String fileIcon) {
        Long got = -1L;
        HttpDownloadTask imageDownloader = new HttpDownloadTask(this, getString(R.string.download_file));
        try {
            got = imageDownloader.execute(new String[]{urlIcon, fileIcon}).get().getValue();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return got;
    }

    /**
     * Configures the WebView: JavaScript and DOM storage on, no caching, content and file access
     * allowed, third-party cookies accepted, the app bridge attached, and the download, page and
     * chrome clients set.
     */
    private void setupWebViewConfiguration() {
        WebView.setWebContentsDebuggingEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        String userAgent = webView.getSettings().getUserAgentString();
        // A fixed suffix is added to the default user agent, so every request from this WebView
        // carries it.
        webView.getSettings().setUserAgentString(userAgent + " - DigitalDNA-App");
        // Exposes the bridge to pages as window.app. Bridge methods run on a WebView background
        // thread, which is why results go back through loadJs and runOnUiThread.
        webView.addJavascriptInterface(new WebViewJavaScriptInterface(), "app");
        Logger.debug("WEB AGENT", webView.getSettings().getUserAgentString());
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        // App cache off and LOAD_NO_CACHE mean each load is fetched from the network rather than
        // served from the HTTP cache.
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setDrawingCacheEnabled(true);
        webView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);

        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // Hands every download to the system DownloadManager. Any exception, such as from a
        // missing Content-Disposition, is logged and nothing is queued.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                try {
                    if (progressDialog == null) {
                        progressDialog = new CustomProgressDialog(BrowserActivity.this);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setMessage(getString(R.string.loading_file));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }

                    // The header is checked case-insensitively for attachment; the flag it sets is
                    // read later by the completion receiver.
                    if (contentDisposition.toLowerCase().contains("attachment")) {
                        isAnAttachment = true;
                        Toast.makeText(BrowserActivity.this, getString(R.string.download_file), Toast.LENGTH_SHORT).show();
                    } else {
                        isAnAttachment = false;
                    }

                    request = DownloadManagerUtils.createDownloadManagerRequest(url, userAgent, contentDisposition, mimetype);
                    // Only the newest id is kept, so the receiver works with the download queued
                    // last.
                    downloadID = manager.enqueue(request);
                } catch (Exception e) {
                    CrashHandler.logException(e);
                    Logger.error("Exception", String.valueOf(e.getMessage()));
                }
            }
        });

        Bit4idWebClient webClient = new Bit4idWebClient(this);
        webClient.setPageLoadListener(new Bit4idWebClient.OnPageLoadListener() {
            @Override
            public void onPageLoadStart(String url) {
                Logger.error(LOG_TAG, "onPageLoadStart:" + url);
                // Compares the hosts of the page and of URL_PAGE, so any path on the portal host
                // counts as a portal page while other hosts are shut out of the bridge's gated
                // calls.
                portalPage = TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(URL_PAGE).getHost());

                String packageName = getPackageName();
                int resId = getResources().getIdentifier("logout_url", "string", packageName);
                getString(resId);
                // A URL containing /pkmslogout ends the session: the first profile and all cookies
                // are removed, configuration is flagged once no profile is left, the login screen
                // opens and the activity task is finished.
                if (url.contains("/pkmslogout")) {
                    PrefUtils.removeProfile(PrefUtils.loadProfiles().get(0));
                    CookiesUtils.removeAllCookies(BrowserActivity.this);
                    if (!PrefUtils.hasProfiles()) {
                        PrefUtils.setShouldConfigure(true);
                    }
                    goToLoginActivity(10003);
                    finishAffinity();
                    finish();
                } else {
                    // Reaching the exact home URL again, ignoring case, closes the token session
                    // through CryptokiProvider.
                    if (URL_PAGE != null && URL_PAGE.equalsIgnoreCase(url)) {
                        CryptokiProvider.getInstance().closeSession(getApplicationContext());
                    }

                    // The padlock view is shown only for https pages.
                    findViewById(R.id.sslLook).setVisibility(url.startsWith("https://") ? View.VISIBLE : View.GONE);

                    // Sign and ddnang+ links are matched ignoring case here; the load is stopped
                    // and the URL goes to loadUrl, which does the actual routing.
                    if (url.toLowerCase().startsWith("ddnang+http://") || url.toLowerCase().startsWith("ddnang+https://") || url.toLowerCase().startsWith("intent://sign?") || url.toLowerCase().startsWith("afirma://sign?")) {
                        webView.stopLoading();
                        loadUrl(url);
                    } else {
                        // The icon is reset to the empty state before the loop, so a page with no
                        // matching bookmark ends with the empty icon.
                        List<Bookmark> bookmarksSaved = PrefUtils.loadBookmarks();
                        // mark the bookmark button when the page is already bookmarked
                        bookmarksButton.setText(R.string.fa_icon_bookmarks);

                        for (Bookmark bookmark : bookmarksSaved) {
                            String cleanedCurrentUrl = url.replace("http://", "").replace("https://", "").replace("www.", "").replace("/", "");
                            String cleanedSavedBookmarkUrl = bookmark.getUrl().replace("http://", "").replace("https://", "").replace("www.", "").replace("/", "");

                            if (cleanedCurrentUrl.toLowerCase().equals(cleanedSavedBookmarkUrl.toLowerCase())) {
                                bookmarksButton.setText(R.string.fa_icon_bookmarks_full);
                            }
                        }

                        // The address bar shows every non-file URL; a file URL changes it only
                        // when it equals URL_PAGE, which shows the home label and the tab holder.
                        if (!url.startsWith("file://")) {
                            addressEditText.setText(url);
                        } else if (url.equalsIgnoreCase(URL_PAGE)) {
                            addressEditText.setText(getString(R.string.home_url_name));
                            findViewById(R.id.tabHolder).setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void onPageLoadEnd(String url) {
                // The forward button is visible only while the WebView has forward history.
                findViewById(R.id.forwardBrowserButton).setVisibility(webView.canGoForward() ? View.VISIBLE : View.GONE);

                // Reinjects the wrapper after every load, since each new page starts without
                // digitaldna_api.
                injectJavascriptSignVerifyDocument();
                // The dialog and any running timer are cleared only when a dialog is showing at
                // load end.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                }
            }

            @Override
            public void onPageLoadError(String url, int error) {
                Logger.error(LOG_TAG, "onPageLoadERR");
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });

        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(new WebChromeClient() {
            // Progress 100 sets the bar back to 0, so a finished load leaves an empty bar rather
            // than a full one.
            public void onProgressChanged(WebView view, int progress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progress < 100) {
                            progressBar.setProgress(progress);
                        } else {
                            progressBar.setProgress(0);
                        }
                    }
                });
            }

            // Shows the origin and the requested resources; OK grants all of them and Cancel
            // denies the whole request. The dialog cannot be dismissed without choosing.
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                Logger.debug(BrowserActivity.class.getCanonicalName(), "onPermissionRequest");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AlertDialog.Builder permB = new AlertDialog.Builder(BrowserActivity.this);
                    permB.setTitle(getString(R.string.warning));
                    permB.setMessage(request.getOrigin() + "\n" + java.util.Arrays.toString(request.getResources()));
                    permB.setCancelable(false);
                    permB.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            request.grant(request.getResources());
                        }
                    });
                    permB.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            request.deny();
                        }
                    });
                    permB.show();
                }
            }

            // Older WebView versions call the openFileChooser overloads by signature. Each stores
            // the single-Uri callback and opens a generic openable content picker, answered under
            // FILECHOOSER_RESULTCODE.
            protected void openFileChooser(ValueCallback uploadMsg, String AcceptType) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }

            // A still-pending callback is answered with null before the new one is stored, so the
            // earlier request does not wait forever. Returning false when no app can handle the
            // picker intent tells WebView no chooser opened.
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePathCallback;

                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    uploadMessage = null;
                    return false;
                }
                return true;
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }

            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }

        });
    }

    /**
     * Fills the username and password fields of the form that has a pwd login-form-type input,
     * then submits it. JSONObject.quote turns each value into a quoted, escaped JS string, so a"b
     * is written as "a\"b".
     */
    private void loadMoictPortalLoginJs(String username, String password) {
        String js = "(function () {" +
                "   var form = document.body.querySelectorAll('input[name=\"login-form-type\"][value=\"pwd\"]')[0].closest('form');" +
                "   form.querySelector('input#username').value =" + JSONObject.quote(username) + ";" +
                "   form.querySelector('input#password').value =" + JSONObject.quote(password) + ";" +
                "   form.submit();" +
                "}());";
        loadJs(js);
    }

    /**
     * Toolbar back: goes back in WebView history, otherwise falls through to onBackPressed, whose
     * default handling closes the screen.
     */
    public void onBackBrowserPressed(View view) {
        if (webView.canGoBack()) {
            webViewCheckGoBack();
        } else {
            onBackPressed();
        }
    }

    public void onForwardBrowserPressed(View view) {
        webView.goForward();
    }

    /**
     * goBack completes asynchronously, so the check of the new URL waits Constants.GO_BACK_WEBVIEW
     * before choosing between the home icon and the refresh button.
     */
    private void webViewCheckGoBack() {
        webView.goBack();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (webView.getUrl().equals(URL_PAGE)) {
                    refreshButton.setVisibility(View.GONE);
                    webicon.setVisibility(View.VISIBLE);
                } else
                    webicon.setVisibility(View.GONE);
            }
        }, Constants.GO_BACK_WEBVIEW);
    }

    /**
     * Returns true when some installed documents provider has the media documents authority.
     * Callers then use ACTION_OPEN_DOCUMENT instead of GET_CONTENT or PICK. Before KitKat it is
     * always false.
     */
    private boolean isMediaProviderSupported() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            List<ResolveInfo> mountedPackages = getPackageManager().queryIntentContentProviders(new Intent("android.content.action.DOCUMENTS_PROVIDER"), 0);

            for (ResolveInfo resolveInfo : mountedPackages) {
                if (resolveInfo == null) {
                    continue;
                }
                ProviderInfo providerInfo = resolveInfo.providerInfo;
                if (providerInfo != null) {
                    Uri uri = Uri.parse("content://" + providerInfo.authority);
                    if (isMediaDocumentProvider(uri)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isMediaDocumentProvider(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }


    /**
     * Routes each returning picker or auth screen by request code. The sign, verify and timestamp
     * pickers open the next screen with the file URI and MIME type. Auth results sign the data,
     * and upload results go to the pending WebView callback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(LOG_TAG, "onActivityResult");
        Uri uri;
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case AFIRMA_REQUEST:
                Logger.debug(LOG_TAG, "PIN REQUEST");
                if (data != null && data.getExtras() != null) {
                    // Only PIN_SUBMITTED signs: the PIN comes from the current profile, and the
                    // parameters come back in the input_data extra that parseAFirmaParameters put
                    // on the request. An error code is shown as a message.
                    if (resultCode == Constants.PIN_SUBMITTED) {
                        String pin = PrefUtils.getCurrentProfile().getPin();
                        final AFirmaSignIntent aFirmaSignIntent = new AFirmaSignIntent();
                        aFirmaSignIntent.signDocument(BrowserActivity.this, data.getStringExtra("input_data"), pin, new SignIntent.OnIntentCompleteListener() {
                            @Override
                            public void onComplete(String errorCode, String data) {
                                if (errorCode != null) {
                                    showMessage(errorCode, true);
                                }
                                Logger.error(LOG_TAG, (null == errorCode) ? "null" : errorCode);
                            }
                        });
                    }
                }
                break;
            // The picker result for a sign link without dat; getDatFichero reads the file and
            // continues the sign flow.
            case GET_FICHERO_DAT:
                if (resultCode == RESULT_OK) {
                    getDatFichero(data);
                }
                break;
            case REQUEST_CODE_PICK_PHOTO_FROM_GALLERY:
                if (resultCode == RESULT_OK) {
                    uri = data.getData();

                    if (uri != null) {
                        Intent timestamp = new Intent(this, TimestampTypeSelectionActivity.class);
                        String type = FileUtils.getMimeType(uri.getPath());
                        timestamp.putExtra("mime_type", type);
                        timestamp.putExtra(Intent.EXTRA_STREAM, uri);
                        startActivity(timestamp);
                    }
                }
                break;
            // The MIME type is read from the document's column in a content query. The URI and
            // backtohome flag go to FileSignerActivity, and the cursor is closed in every case.
            case OPEN_DOCUMENT_FOR_SIGN:
                if (resultCode == RESULT_OK) {
                    ContentResolver resolver = getContentResolver();
                    Cursor cursor = resolver.query(data.getData(), null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        Intent signIntent = new Intent(this, FileSignerActivity.class);
                        int indexType = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);
                        signIntent.putExtra("mime_type", cursor.getString(indexType));
                        signIntent.putExtra(Intent.EXTRA_STREAM, data.getData());
                        signIntent.putExtra("backtohome", true);
                        startActivity(signIntent);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            // Like the sign case, but opens VerifyActivity, and a failure to start it is only
            // logged.
            case OPEN_DOCUMENT_FOR_VERIFY:
                if (resultCode == RESULT_OK) {
                    ContentResolver resolver = getContentResolver();
                    Cursor cursor = resolver.query(data.getData(), null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        Intent verifyIntent = new Intent(this, VerifyActivity.class);
                        int indexType = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);
                        verifyIntent.putExtra("mime_type", cursor.getString(indexType));
                        verifyIntent.putExtra(Intent.EXTRA_STREAM, data.getData());
                        try {
                            startActivity(verifyIntent);
                        } catch (Exception e) {
                            Logger.error("ERRORE", String.valueOf(e.getMessage()));
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            // Continues only when a result URI is present, then passes its type and URI to the
            // timestamp screen.
            case REQUEST_CODE_TIMESTAMP:
                if (resultCode == RESULT_OK
                        && data.getData() != null) {
                    ContentResolver resolver = getContentResolver();
                    Cursor cursor = resolver.query(data.getData(), null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        Intent timestamp = new Intent(this, TimestampTypeSelectionActivity.class);
                        int indexType = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);
                        timestamp.putExtra("mime_type", cursor.getString(indexType));
                        timestamp.putExtra(Intent.EXTRA_STREAM, data.getData());
                        startActivity(timestamp);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            // Answers the legacy upload with the picked URI, or null when cancelled, then clears
            // the field so the next chooser starts clean; it returns at once if none is pending.
            case FILECHOOSER_RESULTCODE:
                if (null == mUploadMessage) return;
                uri = null;
                if (data != null && resultCode == RESULT_OK) {
                    uri = data.getData();
                }
                mUploadMessage.onReceiveValue(uri);
                mUploadMessage = null;
                break;

            // parseResult turns the result into a Uri array, or null on cancel, for the callback
            // stored by onShowFileChooser.
            case REQUEST_SELECT_FILE:
                if (uploadMessage == null)
                    return;
                uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                uploadMessage = null;
                break;
            /*
             * result of WebViewJavaScriptInterface.signDocument
             * */
            case Constants.SIGN_GETPIN:
                Logger.debug(LOG_TAG, "PIN REQUEST");
                if (data != null && data.getExtras() != null) {
                    if (resultCode == Constants.PIN_SUBMITTED) {
                        String callback = data.getExtras().get("callback").toString();
                        String pin = ((Profile) data.getExtras().get("profile")).getPin();
                        final DDNASignIntent ddnaSignIntent = new DDNASignIntent();
                        ddnaSignIntent.signDocument(BrowserActivity.this, data.getStringExtra("input_data"), pin, new SignIntent.OnIntentCompleteListener() {
                            @Override
                            public void onComplete(String errorCode, String data) {
                                callJavascriptCallback(callback, errorCode, null);
                            }
                        });
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        String callback = data.getExtras().get("callback").toString();
                        callJavascriptCallback(callback, "Operation cancelled", null);
                    }
                }
                break;
            default:
                Logger.debug(LOG_TAG, "OTHER");
                break;
        }
    }


    /**
     * Copies the chosen file, encodes it as URL-safe Base64 and passes it on as the dat parameter.
     *
     * @param result the result of the file picker
     */

    private void getDatFichero(Intent result) {
        // Shows a blocking dialog, copies and encodes the file on a background thread, then
        // dismisses the dialog in onPostExecute. parseAFirmaParameters is called from the
        // background thread once the text is built.
        AsyncTask<Void, Void, Void> getFicherAsyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new CustomProgressDialog(BrowserActivity.this);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(getString(R.string.loading_file));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {

                try {
                    // Reset on each run so text from an earlier file never leaks into the new dat
                    // value.
                    datFichero = new StringBuilder();
                    if (result != null && result.getData() != null) {
                        InputStream inputStream = getContentResolver().openInputStream(result.getData());
                        String outPutFileName = FileUtils.getFileName(BrowserActivity.this, result.getData());
                        String outputPath = FileUtils.getDownloadStorageDir(getApplicationContext()) + "/" + outPutFileName;
                        File fileHandler = FileUtils.getFileHandler(inputStream, outputPath, getApplicationContext());

                        // The buffer is as long as the whole file. A file too large to allocate
                        // raises OutOfMemoryError, which is caught below and shown as a message.
                        byte[] fileInMemory = new byte[(int) fileHandler.length()];

                        try (FileInputStream fis = new FileInputStream(fileHandler)) {
                            Logger.error("FIS", "DOINBACKGROUND");
                            while ((fis.read(fileInMemory)) > 0) {
                                // Each read encodes the whole buffer. Base64.DEFAULT wraps lines,
                                // so the text holds newlines, and + and / become - and _ for the
                                // URL-safe form. Only the final = padding stays.
                                datFichero.append(Base64.encodeToString(fileInMemory, Base64.DEFAULT).replace("+", "-").replace("/", "_"));
                            }
                        }
                        // Appends the data to the saved parameters, so tempUrl id=7&format=PAdES
                        // becomes id=7&format=PAdES&dat= followed by the encoded file.
                        parseAFirmaParameters(tempUrl + "&dat=" + String.valueOf(datFichero));
                    }

                } catch (OutOfMemoryError e) {
                    CrashHandler.logException(new Exception(e.getMessage(), e.getCause()));
                    e.printStackTrace();
                    showMessage(getString(R.string.unable_to_allocate_memory), true);
                } catch (IOException e) {
                    CrashHandler.logException(e);
                    e.printStackTrace();
                    showMessage(getString(R.string.unable_to_read_file), true);
                }
                return null;
            }


            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };
        getFicherAsyncTask.execute();

    }

    /**
     * Turns address bar text into a URL. Empty text gives URL_PAGE, and https text is kept as is.
     * Text with a dot and no space is probed with an HTTP HEAD request. Anything else becomes a
     * search.
     */
    private String urlString(String possibleUrl) {

        String rv = possibleUrl;

        if (possibleUrl.length() == 0)
            rv = URL_PAGE;
        else if (possibleUrl.toLowerCase().startsWith("https://"))
            rv = possibleUrl;
        else {
            if (possibleUrl.toLowerCase().startsWith("http://"))
                possibleUrl = possibleUrl.replace("http://".toLowerCase(), "");

            // For example news becomes a search because it has no dot, while a.b is probed, and is
            // loaded over http only if the HEAD request succeeds.
            if (!possibleUrl.contains(" ") && possibleUrl.contains(".")) {
                try {
                    Request request = new Request.Builder()
                            .url("http://" + possibleUrl)
                            .head()
                            .build();
                    OkHttpClient client = CustomHttpClient.build(this, null);
                    // The probe runs off the UI thread (a network call there throws).
                    Response response = java.util.concurrent.ForkJoinPool.commonPool().submit(() -> client.newCall(request).execute()).get();
                    // isSuccessful means a 2xx status; any other status, or an IO failure wrapped
                    // in ExecutionException, falls back to a search of the text.
                    if (response.isSuccessful()) {
                        rv = "http://" + possibleUrl;
                    } else {
                        rv = QS_URL_COMPLETE + possibleUrl;
                    }
                } catch (IllegalArgumentException e) {
                    rv = QS_URL_COMPLETE + possibleUrl;
                } catch (java.util.concurrent.ExecutionException | InterruptedException e) {
                    rv = QS_URL_COMPLETE + possibleUrl;
                }
            } else {
                rv = QS_URL_COMPLETE + possibleUrl;
            }
        }
        return rv;
    }

    /**
     * Splits the parameters on & and each one on its first =, so padding = signs stay in the
     * value. A key with no = maps to an empty string, and a repeated key keeps its last value.
     * Values are not URL-decoded. For example id=7&x gives {"id":"7","x":""}.
     */
    private void parseAFirmaParameters(String afirmaData) {
        String[] params = afirmaData.split("&");
        final JSONObject objJson = new JSONObject();
        for (int i = 0; i < params.length; i++) {
            String sp[] = params[i].split("=", 2);
            try {
                objJson.put(sp[0], sp.length > 1 ? sp[1] : "");
            } catch (JSONException e) {
                CrashHandler.logException(e);
                e.printStackTrace();
            }
        }
        // startActivityForResult returns at once, so the activity is enabled again right after the
        // auth screen is launched, not after it returns.
        enableActivity(false);
        Intent intent = new Intent(this, AuthActivity.class);
        intent.putExtra(WebViewJavaScriptInterface.INPUT_DATA, objJson.toString());
        startActivityForResult(intent, AFIRMA_REQUEST);
        enableActivity(true);
    }

    /**
     * Routes a URL. Sign links, matched case-sensitively, either open a file picker or go straight
     * to parseAFirmaParameters. A ddnang+ link loses that prefix, and every other URL loads in the
     * WebView.
     */
    private void loadUrl(String url) {
        if (url.startsWith("afirma://sign?") || url.startsWith("intent://sign?")) {
            if (url.startsWith("intent://sign?")) {
                url = url.replace("intent://sign?", "");
                String[] excurl = url.split("#");
                url = excurl[0];

            }
            if (url.startsWith("afirma://sign?")) {
                url = url.replace("afirma://sign?", "");
            }

            // With id and format but no dat, the file is still missing. Storage permission and
            // free space are checked, then a picker opens; PAdES limits it to PDF files. Every
            // branch of this if returns, so only links that need no picker reach
            // parseAFirmaParameters.
            if ((!url.contains("dat=")) && (url.contains("id=")) && (url.contains("format=")))

                if (FileUtils.requestPermissions(this)) {
                    if (FileUtils.getAvailableFreeSpace() > Constants.MINIMUM_FREE_SPACE) {
                        Intent intent = new Intent();
                        if (isMediaProviderSupported()) {
                            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                        } else {
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                        }

                        if (url.contains("format=PAdES")) {
                            intent.setType("application/pdf");
                        } else {
                            intent.setType("*/*");
                        }

                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        startActivityForResult(intent, GET_FICHERO_DAT);
                        // Saved for getDatFichero, which runs only after the picker returns under
                        // GET_FICHERO_DAT.
                        tempUrl = url;
                        return;
                    } else {
                        showMessage(getString(R.string.low_free_space), true, true);
                        return;
                    }
                } else {
                    showMessage(getString(R.string.storage_access_required), true, true);
                    return;
                }

            parseAFirmaParameters(url);

        } else {
            if (url.startsWith("ddnang+http://")) {
                url = "http://" + url.substring(14);
            } else if (url.startsWith("ddnang+https://")) {
                url = "https://" + url.substring(15);
            }
            webView.loadUrl(url);
        }
    }

    /**
     * Builds a JSON text and passes it, quoted once more, to the named page function, so the
     * callback receives a string rather than an object. A name that fails isJavascriptIdentifier
     * is logged and nothing runs.
     */
    void callJavascriptCallback(String callback, String errorCode, String data) {

        if (!isJavascriptIdentifier(callback)) {
            Logger.error("callJavascriptCallback", "invalid callback name");
            return;
        }

        String callbackArgument;

        // result_sign_callback gets {} on success, or error_code and data. Other callbacks always
        // get error and data, with empty strings for nulls; a null error code gives
        // {"error":"","data":""}.
        if (callback.equals("result_sign_callback"))
            callbackArgument = (null == errorCode) ? "{}" : "{\"error_code\":" + JSONObject.quote(errorCode) + ",\"data\":" + JSONObject.quote(null == data ? "" : data) + "}";
        else
            callbackArgument = "{\"error\":" + JSONObject.quote(null == errorCode ? "" : errorCode) +
                    ",\"data\":" + JSONObject.quote(null == data ? "" : data) + "}";
        // The callback name is placed in the script unquoted, so it resolves as a global variable
        // of the page.
        final String js = "javascript:(function() { var callback = " + callback + ";callback(" + JSONObject.quote(callbackArgument) + ");})()";
        Logger.error("callJavascriptCallback", js);
        loadJs(js);

    }

    /**
     * Checks the name with Java identifier rules: null, empty, a leading digit and any dot are
     * rejected, so a.b and 1x fail, while _x and $y pass.
     */
    private static boolean isJavascriptIdentifier(String name) {
        if (name == null || name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            if (!Character.isJavaIdentifierPart(name.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.debug(LOG_TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void goToHome(View view) {
    }

    /**
     * Saves and restores the WebView's back and forward list in the activity bundle along with the
     * default state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.debug(LOG_TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Logger.debug(LOG_TAG, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    /**
     * Reached when a SINGLE_TOP intent from newIntent finds this activity on top; VIEW data is
     * routed through loadUrl as in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            String uri = intent.getDataString();
            loadUrl(uri);
        }
        if (intent.getAction() != null && "region_matched_action".equals(intent.getAction())) {
            BluetoothServiceManager.getInstance().notifyPhoneFound(this);
        }
    }

    /**
     * Builds a VIEW intent for this activity with FLAG_ACTIVITY_SINGLE_TOP, so an instance already
     * on top gets onNewIntent instead of a new copy being created.
     */
    public static Intent newIntent(Activity caller, String url) {
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        it.setComponent(new ComponentName(caller, BrowserActivity.class));
        return it;
    }

    /**
     * On KitKat and later the script is evaluated on the UI thread, since bridge callbacks arrive
     * on a background thread. There a leading javascript: reads as a statement label, so the same
     * strings work whether evaluated or loaded as a URL.
     */
    public void loadJs(final String js) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(js, null);
                }
            });
        } else {
            webView.loadUrl(js);
        }
    }

    @Override
    protected void onDestroy() {
        Logger.error("HomeOnDestroy", "onDestroy");
        super.onDestroy();

    }

    /**
     * The object the page sees as window.app. Its public annotated methods are the only calls
     * pages can make into the activity, and each hands its result back through
     * callJavascriptCallback or a new screen.
     */
    public class WebViewJavaScriptInterface {
        public static final String INPUT_DATA = "input_data";
        private static final String BOOKMARK_URL = "url";
        private static final String CALLBACK = "callback";


        @JavascriptInterface
        public void sign() {
            // A call from a non-portal page returns without any message or callback.
            if (!portalPage) return;
            if (FileUtils.requestPermissions(BrowserActivity.this)) {
                // On success this opens the picker under OPEN_DOCUMENT_FOR_SIGN, which
                // onActivityResult sends to FileSignerActivity.
                if (FileUtils.getAvailableFreeSpace() > Constants.MINIMUM_FREE_SPACE) {
                    openFileBrowser(OPEN_DOCUMENT_FOR_SIGN);
                } else {
                    showMessage(getString(R.string.low_free_space), true, true);
                }
            } else {
                showMessage(getString(R.string.storage_access_required), true, true);
            }
        }

        @JavascriptInterface
        public void history() {
            if (!portalPage) return;
            if (FileUtils.requestPermissions(BrowserActivity.this)) {
                // Opens HistoryActivity once storage permission is granted; nothing is sent back
                // to the page.
                Intent intent = new Intent(BrowserActivity.this, HistoryActivity.class);
                BrowserActivity.this.startActivity(intent);
            } else {
                showMessage(getString(R.string.storage_access_required), true, true);
            }
        }

        @JavascriptInterface
        public void verify() {
            if (!portalPage) return;

            if (FileUtils.requestPermissions(BrowserActivity.this)) {
                Intent intent = new Intent();
                if (isMediaProviderSupported()) {
                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                } else {
                    // Without the media documents provider, verify falls back to ACTION_PICK,
                    // while the other pickers use GET_CONTENT.
                    intent.setAction(Intent.ACTION_PICK);
                }
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, OPEN_DOCUMENT_FOR_VERIFY);
            } else {
                showMessage(getString(R.string.storage_access_required), true, true);
            }
        }

        /**
         * Passes the page's JSON to DDNAVerifyIntent and reports only the error code to
         * callbackJs; the data argument sent back is always null.
         */
        @JavascriptInterface
        public void verifyDocument(String inputData, String callbackJs) {
            BrowserActivity.this.enableActivity(false);
            DDNAVerifyIntent intent = new DDNAVerifyIntent();
            intent.verifyDocument(BrowserActivity.this, inputData, new VerifyIntent.OnIntentCompleteListener() {
                @Override
                public void onComplete(String errorCode, String data) {
                    callJavascriptCallback(callbackJs, errorCode, null);
                }
            });
            BrowserActivity.this.enableActivity(true);
        }

        @JavascriptInterface
        public void signDocument(String inputData, String callback) {
            // Without any profile the page callback gets the no-profile message at once. Otherwise
            // AuthActivity asks for the PIN, and the result comes back under SIGN_GETPIN with the
            // callback name and input data carried in extras.
            if (PrefUtils.hasProfiles()) {
                BrowserActivity.this.enableActivity(false);
                Intent intent = new Intent(BrowserActivity.this, AuthActivity.class);
                intent.putExtra(CALLBACK, callback);
                intent.putExtra(INPUT_DATA, inputData);
                startActivityForResult(intent, Constants.SIGN_GETPIN);
                BrowserActivity.this.enableActivity(true);
            } else {
                callJavascriptCallback(callback, getString(R.string.no_profile_found), null);
            }
        }
    }

    /**
     * Pending upload callbacks: the single-Uri one for legacy openFileChooser and the Uri array
     * one for onShowFileChooser. Each is set when a chooser opens and cleared once answered.
     */
    private ValueCallback<Uri> mUploadMessage;
    public ValueCallback<Uri[]> uploadMessage;

    /**
     * Defines digitaldna_api.signDocument and verifyDocument. They stringify the input object and
     * pass the callback's function name, so the callback must be a named global function. An
     * anonymous one has an empty name, which isJavascriptIdentifier rejects.
     */
    private void injectJavascriptSignVerifyDocument() {
        String injectJs =
                "javascript: var digitaldna_api = (   function() {        return {            signDocument:(function(inputJson, callback){               app.signDocument(JSON.stringify(inputJson), callback.name);           }),           verifyDocument:(function(inputJson, callback){               app.verifyDocument(JSON.stringify(inputJson), callback.name);           })       }   }());";
        loadJs(injectJs);
    }

    /**
     * Opens a generic openable picker for the given request code once free space is above the
     * minimum; below it, only a message is shown.
     */
    private void openFileBrowser(int requestCode) {
        Intent intent = new Intent();

        long availableSpace = FileUtils.getAvailableFreeSpace();
        if (availableSpace > Constants.MINIMUM_FREE_SPACE) {
            if (isMediaProviderSupported()) {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            } else {
                intent.setAction(Intent.ACTION_GET_CONTENT);
            }
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, requestCode);
        } else {
            showMessage(getString(R.string.low_free_space), false);
        }
    }

    /**
     * Picks the server from a username prefix, ignoring case: loc: gives the loc server and dev:
     * the dev server, with the prefix removed from the name. Any other name keeps the prod server.
     * DEV:user1 gives name user1, env dev and the dev server URL.
     */
    private static class EnvironmentSelector {
        private String username;
        private String env;
        private String server_url;

        EnvironmentSelector(String username) {
            this.username = username;
            // The prod server is the default, replaced below only when a prefix matches; an empty
            // name therefore selects prod.
            this.server_url = ConfigurationManager.getBrowserProdServer(Bit4Application.getAppContext());
            if (username.toLowerCase().startsWith("loc:")) {
                this.username = username.replaceFirst("(?i)loc:", "");
                this.server_url = ConfigurationManager.getBrowserLocServer(Bit4Application.getAppContext());
                env = "loc";
            } else if (username.toLowerCase().startsWith("dev:")) {
                this.username = username.replaceFirst("(?i)dev:", "");
                this.server_url = ConfigurationManager.getBrowserDevServer(Bit4Application.getAppContext());
                env = "dev";
            } else {
                env = "prod";
            }
        }

        public String getUsername() {
            return username;
        }

        public String getServerUrl() {
            return server_url;
        }

        public String getEnv() {
            return env;
        }
    }
}
