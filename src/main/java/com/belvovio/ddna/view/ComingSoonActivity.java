package com.belvovio.ddna.view;

import android.os.Bundle;
import android.view.View;

import com.belvovio.ddna.R;

/**
 * This activity just shows a coming soon page for a particular functionality
 */
public class ComingSoonActivity extends TaskActivity
{
    /**
     * Lifecycle method called when the activity is first created.
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The page has no behaviour beyond the shared tab bar.
        setContentView(R.layout.activity_coming_soon_moict);

        injectTabBar(R.id.bottom_navigation, true);
    }

    /**
     * Handles the back action by falling back to the default back behaviour.
     * @param a_cView
     */
    @Override
    public void onBackPressed(View a_cView)
    {
        // Falls through to the platform back handling, which finishes this activity.
        super.onBackPressed();
    }
}
