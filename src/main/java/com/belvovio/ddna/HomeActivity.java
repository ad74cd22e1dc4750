package com.belvovio.ddna;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvovio.ddna.controller.manager.BluetoothServiceManager;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.Bookmark;
import com.belvovio.ddna.view.BrowserActivity;
import com.belvovio.ddna.view.HistoryActivity;
import com.belvovio.ddna.view.TaskActivity;
import com.belvovio.ddna.view.homegiuffre.adapters.BookmarksListAdapter;
import com.belvovio.ddna.view.homegiuffre.repositories.BookmarkRepositoryImpl;

import java.util.Locale;

/**
 * The hub after login: the bookmarked sites, each opening BrowserActivity, the way to the portal
 * and the history, and the bottom bar. It opens the "custom_url" extra in the browser and answers
 * the find-me notification (action region_matched_action).
 */
public class HomeActivity extends TaskActivity implements BookmarksListAdapter.OnItemClickListener {

    private BookmarkRepositoryImpl repository;
    private BookmarksListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        repository = new BookmarkRepositoryImpl(this);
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
        if (Constants.BLUETOOTH_REGION_MATCHED_ACTION.equals(intent.getAction()))
            BluetoothServiceManager.getInstance().notifyPhoneFound(this);
        String url = intent.getStringExtra("custom_url");
        if (url != null && !url.isEmpty())
            startActivity(BrowserActivity.newIntent(this, url));
    }

    @Override
    protected void onResume() {
        super.onResume();
        reload();
    }

    private void reload() {
        adapter.setItems(repository.loadBookmarks(PrefUtils.getLanguage(Locale.getDefault().getLanguage())));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLinkClick(String url) {
        startActivity(BrowserActivity.newIntent(this, url));
    }

    @Override
    public void onActionClick(Bookmark bookmark) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.bookmark_confirm_delete_bookmark)
                .setPositiveButton(R.string.delete, (d, w) -> {
                    repository.deleteBookmark(bookmark.getUrl());
                    reload();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
