/*
 * Checks that GraphicUtils.setListViewHeightBasedOnItems reports success and sets a two-row list's
 * layout height to both rows' measured heights plus the one divider between them.
 */
package com.belvovio.ddna.controller.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GraphicUtilsTest {

    /** A list sized to its items, whose rows wrap their content, is as tall as its rows and the divider between them. */
    @Test
    public void aListSizedToItsWrappingItemsIsAsTallAsThem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        // The method writes its result into these layout params, and the assertion reads the
        // height back from them.
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"first", "second"}));
        assertTrue(GraphicUtils.setListViewHeightBasedOnItems(list));
        View row = list.getAdapter().getView(0, null, list);
        // measure(0, 0) passes UNSPECIFIED specs, so the row takes its natural wrap-content
        // height.
        row.measure(0, 0);
        // A non-zero row height keeps the equality below from passing when everything measures
        // zero.
        assertTrue(row.getMeasuredHeight() > 0);
        // Two rows have one divider between them: with rows of 48 and a divider of 1, the list
        // should be 97 tall.
        assertEquals(2 * row.getMeasuredHeight() + list.getDividerHeight(), list.getLayoutParams().height);
    }
}
