// Stands in for Robolectric's ShadowTabHost/ShadowTabSpec, which keep tabs in a list of their own and never build the
// tab indicator views, so TabHost.getCurrentTabView() is null (HistoryActivity's GraphicUtils.setTabhostGraphics).
// With these empty shadows TabHost and TabSpec run the framework's own code.
package com.belvovio.ddna.view;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
    /**
     * Also empty, so TabSpec's indicator and content setup run unchanged.
     */
    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }
}
