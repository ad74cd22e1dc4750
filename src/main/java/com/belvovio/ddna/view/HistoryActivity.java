/*
 * Shows a two-tab history screen: one tab lists signed files found on the device, the other lists
 * logged entries loaded from preferences. Tapping a row in either list stores it in selectedItem
 * and opens an action dialog in historydialog. The public methods that take a View (preview,
 * verify, share and the two deletes) act on selectedItem and then dismiss historydialog, so they
 * may only run after a row tap has set both fields. Deleting reloads the matching list and gives
 * it a new adapter.
 */
package com.belvovio.ddna.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;

import com.belvovio.ddna.CrashHandler;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.DigitalDNAKeyWidgetProvider;
import com.belvovio.ddna.controller.adapter.HistoryAdapter;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.controller.utils.GraphicUtils;
import com.belvovio.ddna.controller.utils.HistoryUtil;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.core.helpers.ShareActivityHelper;
import com.belvovio.ddna.core.helpers.VerifyActivityHelper;
import com.belvovio.ddna.model.HistoryElement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HistoryActivity extends TaskActivity {

    private TabHost tabhost;
    /**
     * Starts empty and is replaced by the list read from preferences each time the log tab is
     * loaded or an entry is deleted.
     */
    private List<HistoryElement> logHistory = new ArrayList<>();
    private ListView historyListView; //log
    private ListView historyFileListView; //file
    /**
     * The most recent action dialog; each action method dismisses it after doing its work.
     */
    private AlertDialog historydialog;

    /**
     * The row last tapped in either list; every action method reads it, so it must be set before
     * any of them runs.
     */
    private HistoryElement selectedItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.active_history);
        injectTabBar(R.id.bottom_navigation, true);
        setupHeader(true);
        tabhost = (TabHost) findViewById(R.id.tabHost);
        // setup() must run before addTab on a TabHost taken from the layout by id.
        tabhost.setup();
        // The "file" tab is added first, so it is the tab shown when the screen opens.
        TabHost.TabSpec spec = tabhost.newTabSpec("file");

        spec.setContent(R.id.tab1);
        spec.setIndicator(getString(R.string.tab_file_title));

        tabhost.addTab(spec);
        spec = tabhost.newTabSpec("log");

        spec.setContent(R.id.tab2);
        spec.setIndicator(getString(R.string.authentication));
        tabhost.addTab(spec);

        GraphicUtils.setTabhostGraphics(this, tabhost);

        // Tab styling is applied once above and again after every tab switch.
        tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                GraphicUtils.setTabhostGraphics(HistoryActivity.this, tabhost);
            }
        });

        historyListView = (ListView) findViewById(R.id.historyList);
        // The empty view is shown in place of the list while its adapter has no items.
        historyListView.setEmptyView(findViewById(R.id.historyEmptyElement));

        historyFileListView = (ListView) findViewById(R.id.fileList);
        historyFileListView.setEmptyView(findViewById(R.id.historyFileEmptyElement));

        // Both lists are filled before their click listeners are attached.
        loadHistoryLog();
        loadHistoryFile();

        historyFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                // getItemAtPosition returns the adapter's item, which HistoryAdapter builds from
                // HistoryElement objects.
                selectedItem = (HistoryElement) historyFileListView.getItemAtPosition(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(HistoryActivity.this);
                View fragmentview = getLayoutInflater().inflate(R.layout.dialog_signedfileactions, null);
                FontUtils.setAllTextView(fragmentview.findViewById(R.id.fileactions_dialog), getApplicationContext());
                builder.setView(fragmentview);
                historydialog = builder.create();
                // The window is marked not focusable while the immersive system-UI flags are set
                // on its decor view, and focus is allowed again before show so the dialog can take
                // touches.
                historydialog.getWindow().setFlags(LayoutParams.FLAG_NOT_FOCUSABLE, LayoutParams.FLAG_NOT_FOCUSABLE);
                // Immersive sticky full screen, hiding the system bars
                historydialog.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LOW_PROFILE
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                historydialog.getWindow().clearFlags(LayoutParams.FLAG_NOT_FOCUSABLE);
                // If show throws, the error is logged and no dialog appears, but selectedItem
                // keeps the tapped row.
                try {
                    historydialog.show();

                } catch (Exception e) {
                    CrashHandler.logException(e);
                    Logger.error("errore", String.valueOf(e.getMessage()));
                }
            }
        });

        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                selectedItem = (HistoryElement) historyListView.getItemAtPosition(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(HistoryActivity.this);
                // Log entries use their own action layout and skip the full-screen window flags
                // used for files.
                View fragmentview = getLayoutInflater().inflate(R.layout.dialog_logitemactions, null);
                FontUtils.setAllTextView(fragmentview.findViewById(R.id.logitemactions_dialog), getApplicationContext());
                builder.setView(fragmentview);
                historydialog = builder.create();
                try {
                    historydialog.show();
                } catch (Exception e) {
                    CrashHandler.logException(e);
                    Logger.error("errore", String.valueOf(e.getMessage()));
                }
            }
        });

        FontUtils.setAllTextView(findViewById(R.id.fullscreen_content_controls), getApplicationContext());
    }


    /**
     * Only delegates to TaskActivity, which builds the header, with or without a back button.
     */
    public void setupHeader(boolean showBackButton) {
        super.setupHeader(showBackButton);
    }

    private void loadHistoryFile() {
        // The timestamp-support setting is passed to the loader, and a new adapter is built on
        // each call, so this also serves as the refresh after a file is deleted.
        List<HistoryElement> fileHistory = HistoryUtil.loadLocalFiles(this, ConfigurationManager
                .isTimestampSupported(this));
        historyFileListView.setAdapter(new HistoryAdapter(this, fileHistory));
    }

    private void loadHistoryLog() {
        // Replaces logHistory with a fresh read from preferences and binds a new adapter to it.
        logHistory = PrefUtils.loadHistory();
        historyListView.setAdapter(new HistoryAdapter(this, logHistory));
    }


    public void doPreview(View view) {
        Intent i = new Intent(this, PreviewActivity.class);
        File f;
        // An item without a parent path previews its own file; one with a parent path previews the
        // file at that path instead.
        if (selectedItem.getParentFilePath() == null) {
            f = selectedItem.getFile();
        } else {
            f = new File(selectedItem.getParentFilePath());
        }
        // The preview screen gets a file URI plus the MIME type worked out from the same file.
        i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
        i.putExtra("mime_type", FileUtils.getMimeType(f));
        startActivity(i);
        historydialog.dismiss();
    }

    public void doVerify(View view) {
        try {
            if (selectedItem.getParentFilePath() != null) {
                // With a parent path, verification gets a two-element array: first the item's file
                // path, then the parent path.
                VerifyActivityHelper.verify(this, VerifyActivity.class, new String[]{ selectedItem.getFile().getPath(),selectedItem.getParentFilePath()});
            } else {
                VerifyActivityHelper.verify(this, VerifyActivity.class, selectedItem.getFile());
            }
        } catch (Exception e) {
            CrashHandler.logException(e);
            showMessage(e.getMessage(), true);
        }
        historydialog.dismiss();
    }

    public void doShare(View view) {
        try {
            if (selectedItem.getParentFilePath() != null) {
                // Sharing with a parent passes the item's file together with the parent path.
                ShareActivityHelper.share(this, new String[]{selectedItem.getFile().getPath(),selectedItem.getParentFilePath()});
            } else {
                ShareActivityHelper.share(this, selectedItem.getFile().getPath());
            }
        } catch (Exception e) {
            CrashHandler.logException(e);
            showMessage(e.getMessage(), true);
        }
        historydialog.dismiss();
    }


    /*Cancello un file dal dispositivo*/
    public void doDeleteFile(View view) {
        // Deletion waits for a confirmation dialog; the action dialog is closed as soon as this
        // confirmation is shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.titleDeleteDialog));
        builder.setMessage(getString(R.string.messageDeleteDialog));
        builder.setPositiveButton(R.string.confirmDeleting, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                File file = selectedItem.getFile();
                // Nothing is deleted or reported when the file no longer exists on disk.
                if (FileUtils.checkFileExists(file)) {
                    if(!file.delete()) {
                        showMessage(getApplicationContext().getString(R.string.delete_failed), true);
                    } else {
                        // The click already arrives on the UI thread, so runOnUiThread runs this
                        // refresh at once; it rebuilds the file list from disk so the deleted file
                        // drops out.
                        Runnable uiThreadRefreshRunnable = new Runnable() {
                            @Override
                            public void run() {
                                loadHistoryFile();
                                ((HistoryAdapter) historyFileListView.getAdapter()).notifyDataSetChanged();
                            }
                        };
                        runOnUiThread(uiThreadRefreshRunnable);
                        dialog.dismiss();
                    }
                }
            }
        });
        // A null listener means Cancel only closes the confirmation and leaves the file in place.
        builder.setNegativeButton(R.string.cancelDeleting, null);
        builder.show();
        historydialog.dismiss();

    }

    public void doDeleteLogItem(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.titleDeleteDialog));
        builder.setMessage(getString(R.string.messageDeleteDialog));
        builder.setPositiveButton(R.string.confirmDeleting, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The entry is removed from preferences, then the list is read back so the screen
                // matches what is stored.
                PrefUtils.removeHistoryElement(selectedItem);
                logHistory = PrefUtils.loadHistory();
                // The home-screen widget is told to refresh so it stops showing the removed entry.
                DigitalDNAKeyWidgetProvider.sendRefreshBroadcast(HistoryActivity.this);

                Runnable uiThreadRefreshRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Binds a new adapter holding the reloaded history, then notifies it.
                        loadHistoryLog();
                        ((HistoryAdapter) historyListView.getAdapter()).notifyDataSetChanged();
                    }
                };
                runOnUiThread(uiThreadRefreshRunnable);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancelDeleting, null);
        builder.show();
        historydialog.dismiss();

    }

}
