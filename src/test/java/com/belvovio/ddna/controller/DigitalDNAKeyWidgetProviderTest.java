/*
 * Creates a DigitalDNAKeyWidgetProvider widget through Robolectric's ShadowAppWidgetManager and
 * clicks its inflated buttons. The verify button must open WidgetCoordinatorActivity with
 * widget_action 3, and the history button must open HistoryActivity. The test then checks that
 * CoreWidgetsNotifier's forced refresh leads, once the main looper runs, to an APPWIDGET_UPDATE
 * broadcast addressed to the provider.
 */
package com.belvovio.ddna.controller;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.belvovio.ddna.R;
import com.belvovio.ddna.core.CoreWidgetsNotifier;
import com.belvovio.ddna.view.HistoryActivity;
import com.belvovio.ddna.view.WidgetCoordinatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DigitalDNAKeyWidgetProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void widgetButtonsOpenTheirScreensAndARefreshReachesTheProvider() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget inflates the given layout for a new widget id, and getViewFor returns that
        // view, so clicks on it fire the widget's pending intents.
        View view = widgets.getViewFor(widgets.createWidget(DigitalDNAKeyWidgetProvider.class, R.layout.digitaldnakey_widget));

        view.findViewById(R.id.widg_gotoverify).performClick();
        Intent verify = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetCoordinatorActivity.class.getName(), verify.getComponent().getClassName());
        // The default of 0 makes a missing extra fail the check instead of matching.
        assertEquals(3, verify.getIntExtra("widget_action", 0));
        view.findViewById(R.id.widg_gotohistory).performClick();
        assertEquals(HistoryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        CoreWidgetsNotifier.notifyToForceRefresh(app);
        // The refresh goes through the main looper, so it is idled before the broadcasts are
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())
                && DigitalDNAKeyWidgetProvider.class.getName().equals(i.getComponent().getClassName())));
    }
}
