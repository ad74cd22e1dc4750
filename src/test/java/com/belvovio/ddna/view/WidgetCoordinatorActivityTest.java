/*
 * Robolectric test of the widget entry point. For each widget_action value, the coordinator must
 * open the system document picker. Once a document comes back, it must start the matching screen
 * with that document and finish. assertRoutes runs the whole round on a fresh activity, so the two
 * cases share no state.
 */
package com.belvovio.ddna.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetCoordinatorActivityTest {

    /** The widget's sign (2) and verify (3) buttons: a document is picked and handed to the signer or the verifier. */
    @Test
    public void signAndVerifyPickADocumentAndOpenTheirScreen() {
        assertRoutes(2, FileSignerActivity.class);
        assertRoutes(3, VerifyActivity.class);
    }

    private static void assertRoutes(int action, Class<? extends Activity> screen) {
        // The action travels as the int extra widget_action.
        Intent widget = new Intent(RuntimeEnvironment.getApplication(), WidgetCoordinatorActivity.class).putExtra("widget_action", action);
        Activity coordinator = Robolectric.buildActivity(WidgetCoordinatorActivity.class, widget).setup().get();
        // The picker is started for a result, so its reply has to be delivered by hand through
        // receiveResult.
        ShadowActivity.IntentForResult picker = shadowOf(coordinator).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());

        Uri document = Uri.parse("content://documents/doc.pdf");
        // RESULT_OK with the document as the intent's data, the way a picker answers. The
        // coordinator must pass it on as EXTRA_STREAM.
        shadowOf(coordinator).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        Intent next = shadowOf(coordinator).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(document, next.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(coordinator.isFinishing());
    }
}
