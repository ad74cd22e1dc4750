/*
 * Draws the app's bottom tab bar as a fragment and turns each tab tap into a switch of activity.
 * onStart first runs setupBar, which looks up the tab views and attaches click listeners, and then
 * setOnClickFlags, which colours the chosen tab as selected and the rest as unselected. Views and
 * the current position live in static fields, so the highlight chosen in one activity is still
 * there when the next activity's bar starts. Most tab listeners start the target activity and
 * finish the host, so the back stack holds a single screen.
 */
package com.belvovio.ddna.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.CrashHandler;
import com.belvovio.ddna.HomeActivity;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.core.Logger;

public class CustomBottomNavigationBar extends Fragment
{
    /**
     * Static, so every instance of this fragment shares them; they point at the views of whichever
     * instance last ran setupBar.
     */
    private static  ImageView       HomeIcon,AppIcon,IdentityIcon,SettingsIcon,HelpIcon;
    private static  TextView        HomeDesc,AppDesc,IdentityDesc,SettingsDesc,HelpDesc;
    private static  LinearLayout    HomeLayout,AppIconLayout,IdentityLayout,SettingsLayout,HelpLayout;
    /**
     * Tab indices compared against the argument of setOnClickFlags; the AppIcon tab reuses
     * HOME_POSITION for its highlight.
     */
    private static int              HOME_POSITION = 0;
    private static final int        IDENTITY_POSITION = 1;
    private static final int        APPICON_POSITION = 2;
    private static final int        SETTINGS_POSITION = 3;
    private static final int        HELP_POSITION = 4;
    /**
     * Starts at -1, which matches no index, so the first setOnClickFlags call paints every tab
     * unselected.
     */
    private static int              lastPosition = -1;
    private static final int HomeParenthood[] = new int[]{};
    private static final int ProfileParenthood[] = new int[]{};
    private static final int SettingsParenthood[] = new int[]{};
    private static final int HelpParenthood[] = new int[]{};


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.custombottomnavbar, container, false);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Must come before setOnClickFlags, which dereferences the static views that setupBar
        // fills in.
        setupBar();
        // Restores the tab saved by the previous activity's click, e.g. after Settings is tapped
        // lastPosition is 3, so the new screen opens with Settings highlighted.
        setOnClickFlags(lastPosition);
        
        // The home screens always show Home as selected, whatever tab was stored.
        if (this.getActivity() instanceof HomeActivity || this.getActivity() instanceof MainActivity)
            setOnClickFlags(HOME_POSITION);

    }

    public void setupBar()
    {
        try
        {
            HomeLayout = getView().findViewById(R.id.NavBarHomeLayout);
            HomeIcon = getView().findViewById(R.id.homeicon);
            HomeDesc = getView().findViewById(R.id.homedesc);

            // Unlike the other tabs there is no lastPosition check, so each tap starts a fresh
            // HomeActivity and finishes the current one.
            HomeLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setOnClickFlags(HOME_POSITION);
                    Intent homeIntent = new Intent(getActivity(), HomeActivity.class);
                    startActivity(homeIntent);
                    getActivity().finish();
                }
            });

            IdentityLayout = getView().findViewById(R.id.NavBarIdentityLayout);
            IdentityIcon = getView().findViewById(R.id.identityicon);
            IdentityDesc = getView().findViewById(R.id.identitydesc);

            IdentityLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A tap on the tab already showing does not start the activity again and only
                    // repaints the highlight.
                    if (lastPosition != IDENTITY_POSITION)
                    {
                        Intent identityIntent = new Intent(getActivity(), ProfileSelectionActivity.class);
                        startActivity(identityIntent);
                        getActivity().finish();

                    }
                    setOnClickFlags(IDENTITY_POSITION);
                }
            });

            // With local devices supported and exactly one supported device type, this tab shows
            // the devices icon and label, but still opens ProfileSelectionActivity.
            if (ConfigurationManager.isLocalDeviceSupported(getActivity()) && ConfigurationManager.getSupportedDeviceTypesCount(getActivity()) == 1)
            {
                IdentityIcon.setBackgroundResource(R.drawable.devices);
                IdentityDesc.setText(R.string.devices);
            }

            AppIconLayout = getView().findViewById(R.id.NavBarAppIconLayout);
            AppIcon = getView().findViewById(R.id.appicon);
            AppDesc = getView().findViewById(R.id.appdesc);

            AppIconLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Opens HomeActivity like the Home tab and highlights Home, but also passes
                    // the custom URL from ConfigurationManager as the custom_url extra.
                    setOnClickFlags(HOME_POSITION);
                    Intent homeIntent = new Intent(getActivity(), HomeActivity.class);
                    homeIntent.putExtra("custom_url",ConfigurationManager.getCustomUrl(getActivity()));
                    startActivity(homeIntent);
                    getActivity().finish();
                }
            });

            SettingsLayout = getView().findViewById(R.id.NavBarSettingsLayout);
            SettingsIcon = getView().findViewById(R.id.settingsicon);
            SettingsDesc = getView().findViewById(R.id.settingsdesc);

            SettingsLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Same rule as the Identity tab: only a change of tab opens SettingsActivity.
                    if (lastPosition != SETTINGS_POSITION)
                    {
                        Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
                        startActivity(settingsIntent);
                        getActivity().finish();
                    }
                    setOnClickFlags(SETTINGS_POSITION);
                }
            });

            HelpLayout = getView().findViewById(R.id.NavBarHelpLayout);
            HelpIcon = getView().findViewById(R.id.helpicon);
            HelpDesc = getView().findViewById(R.id.helpdesc);

            HelpLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (lastPosition != HELP_POSITION)
                    {
                        Intent supportIntent = new Intent(getActivity(),SupportActivity.class);
                        startActivity(supportIntent);
                        getActivity().finish();
                    }
                    setOnClickFlags(HELP_POSITION);
                }
            });
        }
        catch (NullPointerException ex)
        {
            CrashHandler.logException(ex);
            Logger.error("NavBarFragment",String.valueOf(ex.getLocalizedMessage()));
        }
    }

    private void setOnClickFlags(int whereYouAre)
    {
        // Each highlight change, including the one in onStart, clears the shared
        // Constants.BACK_PRESSED_TIME to 0.
        Constants.BACK_PRESSED_TIME = 0L;
        // Each tab gets the selected colour only when its index equals whereYouAre; Home,
        // Identity, Settings and Help are tinted here, the AppIcon views are not touched.
        HomeIcon.setBackgroundTintList(ColorStateList.valueOf((HOME_POSITION==whereYouAre)?getActivity().getResources().getColor(R.color.onTabSelected):getActivity().getResources().getColor(R.color.onTabUnselected)));
        HomeIcon.setImageTintList(ColorStateList.valueOf((HOME_POSITION==whereYouAre)?getActivity().getResources().getColor(R.color.onTabSelected):getActivity().getResources().getColor(R.color.onTabUnselected)));
        HomeDesc.setTextColor((HOME_POSITION==whereYouAre)?getActivity().getResources().getColor(R.color.onTabSelected):getActivity().getResources().getColor(R.color.onTabUnselected));

        IdentityIcon.setBackgroundTintList(ColorStateList.valueOf((IDENTITY_POSITION==whereYouAre)?getActivity().getResources().getColor(R.color.onTabSelected):getActivity().getResources().getColor(R.color.onTabUnselected)));
        IdentityIcon.setImageTintList(ColorStateList.valueOf((IDENTITY_POSITION==whereYouAre)?getActivity().getResources().getColor(R.color.onTabSelected):getActivity().getResources().getColor(R.color.onTabUnselected)));
        IdentityDesc.setTextColor((IDENTITY_POSITION==whereYouAre)?getActivity().getResources().getColor(R.color.onTabSelected):getActivity().getResources().getColor(R.color.onTabUnselected));

        SettingsIcon.setBackgroundTintList(ColorStateList.valueOf((SETTINGS_POSITION==whereYouAre)?getActivity().getResources().getColor(R.color.onTabSelected):getActivity().getResources().getColor(R.color.onTabUnselected)));
        SettingsIcon.setImageTintList(ColorStateList.valueOf((SETTINGS_POSITION==whereYouAre)?getActivity().getResources().getColor(R.color.onTabSelected):getActivity().getResources().getColor(R.color.onTabUnselected)));
        SettingsDesc.setTextColor((SETTINGS_POSITION==whereYouAre)?getActivity().getResources().getColor(R.color.onTabSelected):getActivity().getResources().getColor(R.color.onTabUnselected));

        HelpIcon.setBackgroundTintList(ColorStateList.valueOf((HELP_POSITION==whereYouAre)?getActivity().getResources().getColor(R.color.onTabSelected):getActivity().getResources().getColor(R.color.onTabUnselected)));
        HelpIcon.setImageTintList(ColorStateList.valueOf((HELP_POSITION==whereYouAre)?getActivity().getResources().getColor(R.color.onTabSelected):getActivity().getResources().getColor(R.color.onTabUnselected)));
        HelpDesc.setTextColor((HELP_POSITION==whereYouAre)?getActivity().getResources().getColor(R.color.onTabSelected):getActivity().getResources().getColor(R.color.onTabUnselected));

        // Recorded last, so the click listeners compare against the tab that was active before the
        // tap.
        lastPosition = whereYouAre;
    }

    public void showHomeWhenInMainActivity()
    {
        // HomeLayout is null until setupBar has run; once set, performClick runs the Home
        // listener, which highlights Home, starts HomeActivity and finishes the host.
        if (HomeLayout != null)
            HomeLayout.performClick();
    }

    public static int getNavBarItemPositionToEnlight(Activity currentActivity)
    {
        // Returns -1 for any activity passed in, the same value that matches no tab in
        // setOnClickFlags.
        return -1;
    }
}
