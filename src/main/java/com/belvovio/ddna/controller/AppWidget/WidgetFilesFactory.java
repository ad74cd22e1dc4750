/*
 * Supplies the rows of a home-screen widget list that shows at most the first three local history
 * entries. The constructor and onDataSetChanged both reload the entries with
 * HistoryUtil.loadLocalFiles, passing the timestamp-support flag from ConfigurationManager.
 * getViewAt reads the kept items by position. Each row carries a fill-in intent with the entry's
 * file Uri and MIME type, which the platform merges into the list's click template.
 */
package com.belvovio.ddna.controller.AppWidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.HistoryUtil;
import com.belvovio.ddna.model.HistoryElement;

import java.util.List;

public class WidgetFilesFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context context = null;
    private List<HistoryElement> items;
    private int appWidgetId;

    public WidgetFilesFactory(Context context, Intent intent) {

        this.context = context;
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        List<HistoryElement> files = HistoryUtil.loadLocalFiles(this.context, ConfigurationManager.isTimestampSupported(context));
        // Caps the rows at three: 5 files give items 0 to 2, and 0 files give an empty list, so
        // getCount returns 0. subList is a view backed by the loaded list.
        items = files.subList(0, Math.min(3, files.size()));

    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public void onDataSetChanged() {
        // The host calls this on each refresh, so the rows follow the latest history. It keeps the
        // same three-item cap as the constructor.
        List<HistoryElement> files = HistoryUtil.loadLocalFiles(this.context, ConfigurationManager.isTimestampSupported(context));
        items = files.subList(0, Math.min(3, files.size()));
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // position will always range from 0 to getCount() - 1.
        // We construct a remote views item based on our widget item xml file, and set the
        // text based on the position.
        RemoteViews rowView = new RemoteViews(context.getPackageName(), R.layout.list_item_widget);
        HistoryElement entry = items.get(position);

        rowView.setTextViewText(R.id.history_type, entry.getTypeName());
        rowView.setTextViewText(R.id.history_name_textView_widget, entry.getDisplayText());
        rowView.setTextViewText(R.id.histore_description_textView_widget, entry.getDescriptionText());

        final Intent template = new Intent();

        // Uri.fromFile yields a file-scheme Uri for the entry's file, and it travels as the stream
        // extra.
        template.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(entry.getFile()));
        template.putExtra("mime_type", FileUtils.getMimeType(entry.getFile()));

        // Only this fill-in intent is set per row. A click sends it merged into the pending-intent
        // template that the list view registers.
        rowView.setOnClickFillInIntent(R.id.widgetItemContainer, template);

        // Rows are rebuilt on every call, so the badge is shown or hidden explicitly from the
        // entry type.
        rowView.setViewVisibility(R.id.timestampBadge, entry.getType().isTimestampType() ? View.VISIBLE : View.GONE);

        return rowView;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
