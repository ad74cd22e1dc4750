/*
 * Home screen that lists the sites from SitesRepository and keeps that list fresh. The list
 * reloads on every resume, on each local BROADCAST_ACTION_DOWNLOAD_LINKS broadcast, and after a
 * bookmark is deleted. Each reload replaces all of the adapter's items and redraws the list.
 * Repository suspend calls run through await, which blocks the calling thread until they return.
 * Intents are handled both at creation and through onNewIntent, so an intent that reaches an
 * instance already running is still acted on.
 */
package com.belvovio.ddna;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvovio.ddna.controller.manager.BluetoothServiceManager;
import com.belvovio.ddna.di.entrypoint.LocationHandlerEntryPoint;
import com.belvovio.ddna.model.Bookmark;
import com.belvovio.ddna.view.BrowserActivity;
import com.belvovio.ddna.view.HistoryActivity;
import com.belvovio.ddna.view.TaskActivity;
import com.belvovio.ddna.view.homegiuffre.adapters.BookmarksListAdapter;
import com.belvovio.ddna.view.newhome.repository.interfaces.SitesRepository;

import dagger.hilt.EntryPoints;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;

/**
 * The hub after login: the bookmarked sites, each opening BrowserActivity, the way to the portal
 * and the history, and the bottom bar. It opens the "custom_url" extra in the browser and answers
 * the find-me notification (action region_matched_action).
 */
public class HomeActivity extends TaskActivity implements BookmarksListAdapter.OnItemClickListener {

    /**
     * Looked up once in onCreate through LocationHandlerEntryPoint, and null before that.
     */
    private SitesRepository repository;
    private BookmarksListAdapter adapter;
    /**
     * Registered in onCreate and unregistered in onDestroy, so broadcast-driven reloads happen
     * only while the activity exists.
     */
    private final BroadcastReceiver linksReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        repository = EntryPoints.get(getApplicationContext(), LocationHandlerEntryPoint.class).sitesRepository();
        // LocalBroadcastManager delivers on the main thread after onCreate returns, so reload
        // finds the adapter already set even though the adapter is created below.
        LocalBroadcastManager.getInstance(this).registerReceiver(linksReceiver, new IntentFilter(Constants.BROADCAST_ACTION_DOWNLOAD_LINKS));
        adapter = new BookmarksListAdapter(this);
        adapter.setOnLinkClickListener(this);
        RecyclerView list = findViewById(R.id.sitesList);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        findViewById(R.id.browserButton).setOnClickListener(v -> startActivity(new Intent(this, BrowserActivity.class)));
        findViewById(R.id.historyButton).setOnClickListener(v -> startActivity(new Intent(this, HistoryActivity.class)));
        injectTabBar(R.id.bottom_navigation, true);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // This is checked before the URL, so an intent that carries both the action and custom_url
        // does both: it notifies first and then opens the browser.
        if (Constants.BLUETOOTH_REGION_MATCHED_ACTION.equals(intent.getAction()))
            BluetoothServiceManager.getInstance().notifyPhoneFound(this);
        String url = intent.getStringExtra("custom_url");
        // An absent or empty extra opens nothing. Any non-empty string goes to the browser
        // unchanged.
        if (url != null && !url.isEmpty())
            startActivity(BrowserActivity.newIntent(this, url));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here picks up changes made while this activity was not in front.
        reload();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so that no broadcast reaches a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(linksReceiver);
        super.onDestroy();
    }

    private void reload() {
        // Waits on the calling thread until getList returns. The whole list is swapped each time,
        // so the adapter is told that everything changed.
        adapter.setItems(await((scope, c) -> repository.getList(c)));
        adapter.notifyDataSetChanged();
    }

    /** Runs a call of the sites repository, whose suspend functions return without suspending. */
    private <T> T await(Function2<CoroutineScope, Continuation<? super T>, Object> call) {
        try {
            // runBlocking runs the call in a new coroutine on this thread, returns its result and
            // rethrows any exception the call threw.
            return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, call);
        } catch (InterruptedException e) {
            // runBlocking can report an interrupted wait; here it surfaces as an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onLinkClick(String url) {
        // Takes the same route as custom_url: the browser opens on the tapped URL.
        startActivity(BrowserActivity.newIntent(this, url));
    }

    @Override
    public void onActionClick(Bookmark bookmark) {
        // Deletion asks for confirmation first. Cancel only closes the dialog and leaves the list
        // as it is.
        new AlertDialog.Builder(this)
                .setMessage(R.string.bookmark_confirm_delete_bookmark)
                .setPositiveButton(R.string.delete, (d, w) -> {
                    // The bookmark is identified by its URL, and the list reloads only after the
                    // delete call has returned.
                    await((scope, c) -> repository.deleteFav(bookmark.getUrl(), c));
                    reload();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
