/*
 * Builds the home-screen widget and keeps its list current. For each widget id, onUpdate wires
 * three buttons, binds widgetList to WidgetService and sets a PreviewActivity template that list
 * rows fill in. sendRefreshBroadcast sends an update aimed at this provider, and onReceive turns
 * any update into a list-data refresh before the base class handles it.
 */
package com.belvovio.ddna.controller;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.AppWidget.WidgetService;
import com.belvovio.ddna.view.HistoryActivity;
import com.belvovio.ddna.view.PreviewActivity;
import com.belvovio.ddna.view.WidgetCoordinatorActivity;

public class DigitalDNAKeyWidgetProvider extends AppWidgetProvider {

    public static String ITEM_SELECTED_KEY = "Bit4idApp.ItemSelectedKey";
    private static final String LOG_TAG = DigitalDNAKeyWidgetProvider.class.getSimpleName();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.digitaldnakey_widget);

            // The sign and verify intents both target WidgetCoordinatorActivity and differ only in
            // the widget_action extra, 2 here and 3 below.
            Intent intent = new Intent(context, WidgetCoordinatorActivity.class);
            intent.putExtra("widget_action", 2);
            // Request codes 1, 2 and 3 keep the three PendingIntents apart. Android matches
            // PendingIntents by intent fields and request code, not by extras. With one shared
            // code, FLAG_UPDATE_CURRENT would let the verify intent overwrite the sign intent's
            // extra.
            views.setOnClickPendingIntent(R.id.widg_gotosign, PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            Intent intentPreference = new Intent(context, HistoryActivity.class);
            views.setOnClickPendingIntent(R.id.widg_gotohistory,PendingIntent.getActivity(context, 2, intentPreference, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            Intent intentVerify = new Intent(context, WidgetCoordinatorActivity.class);
            intentVerify.putExtra("widget_action", 3);
            views.setOnClickPendingIntent(R.id.widg_gotoverify,PendingIntent.getActivity(context, 3, intentVerify, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

                /****************** Instantiate View ******************/
            final Intent onItemClick = new Intent(context, WidgetService.class);

            views.setRemoteAdapter(R.id.widgetList, onItemClick);

                /****************** Instantiate Activity on clicking DIgitalDNA items on widget ******************/
            final Intent onClickIntent = new Intent(context, PreviewActivity.class);
            // A template must be FLAG_MUTABLE, because the system merges each clicked row's
            // fill-in intent into it.
            final PendingIntent onClickPendingIntent = PendingIntent
                    .getActivity(context, 0, onClickIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            views.setPendingIntentTemplate(R.id.widgetList, onClickPendingIntent);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Call this after the list's data changes. The explicit component means only this provider
     * receives the broadcast.
     */
    public static void sendRefreshBroadcast(Context context) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setComponent(new ComponentName(context, DigitalDNAKeyWidgetProvider.class));
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, DigitalDNAKeyWidgetProvider.class);
            // Marks every instance's list data as changed so its adapter reloads. This also runs
            // for update broadcasts sent by the system.
            mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.widgetList);
        }
        // The base class still handles the intent, so a system update that carries widget ids
        // still reaches onUpdate.
        super.onReceive(context, intent);
    }
}
