package com.belvovio.ddna.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;

import com.belvovio.bit4signtool.sign.models.SignatureConfiguration;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.PreferencesManager;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.FetchAddressIntentService;
import com.belvovio.ddna.controller.utils.LocationSettingHelper;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.core.Logger;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;

/**
 * Base screen for the graphic-signature options: a switch that attaches or clears the graphic
 * signature info on the configuration, and a geocoding switch that resolves the last known
 * location into an address shown in the location label. Subclasses react to both switches through
 * the two abstract callbacks.
 */
public abstract class GraphSignSettingBaseActivity extends TaskActivity {

    public static final String LOG_TAG = GraphSignSettingBaseActivity.class.getClass().getSimpleName();

    private static final String ADDRESS_REQUESTED_KEY = "address-request-pending";
    private static final String LOCATION_ADDRESS_KEY = "location-address";
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    /**
     * Provides the entry point to the Fused Location Provider API.
     */
    private FusedLocationProviderClient mFusedLocationClient;

    private LinearLayout containerLocation;
    private LinearLayout geocodingLayout;

    private TextView locationLabel;
    protected SignatureConfiguration.GraphicSignatureInfo graphicSignatureInfo = new SignatureConfiguration.GraphicSignatureInfo();
    protected SignatureConfiguration signatureConfiguration;

    /**
     * Represents a geographical location.
     */
    private Location mLastLocation;

    /**
     * Tracks whether the user has requested an address. Becomes true when the user requests an
     * address and false when the address (or an error message) is delivered.
     * If the value is true, the activity fetches the address as soon as a location is available.
     */
    private boolean mAddressRequested;


    private SwitchCompat geoCodingCheckBox;
    private SwitchCompat padesCheckBox;
    /**
     * The formatted location address.
     */
    private String mAddressOutput;

    /**
     * Receiver registered with this activity to get the response from FetchAddressIntentService.
     */
    private AddressResultReceiver mResultReceiver;

    /**
     * Must run after the content view is set, because every view is looked up here. The receiver
     * field is still null on the first startIntentService call, so that first request carries no
     * receiver and no location.
     */
    public void setupGraphicSignatureRequest(Bundle savedInstanceState ) {

        startIntentService();

        locationLabel = findViewById(R.id.LocationLabel);
        containerLocation = findViewById(R.id.containerLocation);
        mResultReceiver = new AddressResultReceiver(new Handler());
        geocodingLayout = findViewById(R.id.geocodinglayout);
        padesCheckBox = findViewById(R.id.pades_switch);
        geoCodingCheckBox = findViewById(R.id.geocoding_switch);
        // Set defaults, then update using values stored in the Bundle.
        mAddressRequested = false;
        mAddressOutput = "";

        // Restoring after the defaults lets a saved pending-request flag and address override them
        // across recreation; the address is shown at once if present.
        updateValuesFromBundle(savedInstanceState);

        // Obtain the fused location client
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // signatureConfiguration must already be assigned by the subclass before this switch
        // fires, including the programmatic setChecked in loadInitalValues, or the listener
        // throws.
        padesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               onGraphicSignatureChanged(isChecked);
                if (isChecked) {
                  signatureConfiguration.setGraphicSignatureInfo(graphicSignatureInfo);
                } else {
                    signatureConfiguration.setGraphicSignatureInfo(null);
                }
                // The geocoding controls are only shown and hidden with the graphic switch when
                // the graphic sign is not editable. Unchecking also unchecks geocoding, which
                // fires its listener and hides the location container.
                if (!ConfigurationManager.isPdfGraphicSignEditableEnabled(GraphSignSettingBaseActivity.this)) {
                    if (isChecked) {
                        geocodingLayout.setVisibility(View.VISIBLE);
                        geoCodingCheckBox.setVisibility(View.VISIBLE);
                    } else {

                        geoCodingCheckBox.setChecked(false);
                        containerLocation.setVisibility(View.GONE);
                        geoCodingCheckBox.setVisibility(View.GONE);
                        geocodingLayout.setVisibility(View.GONE);
                    }
                }
            }
        });

        geoCodingCheckBox.setOnCheckedChangeListener(geocodingCheckedChangeListener);

        // The editable path reads show-location from the current profile only when a profile
        // exists; otherwise the stored preference is used.
        if (ConfigurationManager.isPdfGraphicSignEditableEnabled(GraphSignSettingBaseActivity.this) && PrefUtils.getCurrentProfile() != null ) {
            loadInitalValues(PrefUtils.isGraphicSignatureRequested(), PrefUtils.getCurrentProfile().getGraphicSignatureConfig().getShowLocation());
        } else {
            loadInitalValues(PrefUtils.isGraphicSignatureRequested(), PreferencesManager.getGraphicSignatureShowLocation());
        }

    }

    /**
     * When editable and a current profile exists, the stored preference is taken from the profile
     * rather than from the switch. Checking starts a permission request or a
     * location fetch; with no location yet, the request is marked pending so the fetch result
     * starts the address lookup.
     */
    private CompoundButton.OnCheckedChangeListener geocodingCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {


        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            onAutomaticGeocodingChanged(isChecked);
            if (ConfigurationManager.isPdfGraphicSignEditableEnabled(GraphSignSettingBaseActivity.this) && PrefUtils.getCurrentProfile() != null) {
                PreferencesManager.setGraphicSignatureShowLocation(PrefUtils.getCurrentProfile().getGraphicSignatureConfig().getShowLocation());
            } else
                PreferencesManager.setGraphicSignatureShowLocation(isChecked);
            if (isChecked) {
                containerLocation.setVisibility(View.VISIBLE);

                if (!checkLocationPermissions()) {
                    requestLocationPermissions();
                } else {

                    getAddress();
                }
                if (mLastLocation != null)
                    startIntentService();
                else mAddressRequested = true;
            } else {
                containerLocation.setVisibility(View.GONE);
            }

        }
    };

    /**
     * Null checks let this run before the switches are bound, which then changes nothing. Setting
     * the switches fires their listeners just as a user tap would.
     */
    public void loadInitalValues(boolean isPadesChecked, boolean geoCodingIsChecked) {
        if (padesCheckBox != null)
            padesCheckBox.setChecked(isPadesChecked);

        if (geoCodingCheckBox != null)
            geoCodingCheckBox.setChecked(geoCodingIsChecked);
    }

    /**
     * Updates fields based on data stored in the bundle.
     *
     * @param savedInstanceState The activity state saved in the Bundle.
     */
    private void updateValuesFromBundle(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // Check savedInstanceState to see if the address was previously requested.
            if (savedInstanceState.keySet().contains(ADDRESS_REQUESTED_KEY)) {
                mAddressRequested = savedInstanceState.getBoolean(ADDRESS_REQUESTED_KEY);
            }
            // Check savedInstanceState to see if the location address string was previously found
            // and stored in the Bundle. If it was found, display the address string in the UI.
            if (savedInstanceState.keySet().contains(LOCATION_ADDRESS_KEY)) {
                mAddressOutput = savedInstanceState.getString(LOCATION_ADDRESS_KEY);
                displayAddressOutput();
            }

        }
    }

    /**
     * Keeps the pending flag and the resolved address so a recreated activity neither loses the
     * shown address nor drops a request still in flight.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Save whether the address has been requested.
        savedInstanceState.putBoolean(ADDRESS_REQUESTED_KEY, mAddressRequested);

        // Save the address string.
        savedInstanceState.putString(LOCATION_ADDRESS_KEY, mAddressOutput);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.debug(LOG_TAG,"onRequestPermissionResult");

        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            // An empty result array means the request was cancelled, not denied, so the switch
            // state is left alone.
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Logger.debug(LOG_TAG,  "User interaction was cancelled.");
            } else {

                // Check if the only required permission has been granted
                for (int i = 0; i < permissions.length; i++) {
                    // Only the fine-location entry is examined; any other permissions in the
                    // result are ignored.
                    if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            // Location permission is granted. Use it connect to the client.
                            getAddress();
                        } else {
                            // On denial the geocoding switch is turned off, and the snackbar
                            // action opens this package's app details screen so the permission can
                            // be granted by hand.
                            geoCodingCheckBox.setChecked(false);
                            // Permission denied.

                            // Notify the user via a SnackBar that they have rejected a permission
                            // needed for the geolocation.
                            showSnackbar(R.string.permission_denied_explanation,
                                    R.string.settings, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Build intent that displays the App settings screen.
                                            Intent intent = new Intent();
                                            intent.setAction(
                                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            // The package name is written out here rather than
                                            // taken from the running context, so the settings
                                            // screen opened is always the one for this name.
                                            Uri uri = Uri.fromParts("package",
                                                    "com.belvovio.digitaldna", null);
                                            intent.setData(uri);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        }
                                    });

                        }
                    }
                }
            }
        }
    }

    private void setLocationLabel(String message) {
        // Shows the address with the label prefix and no compass marker.
        locationLabel.setText(getString(R.string.location_string) + " " + message);
    }


    /**
     * Shows a {@link Snackbar}.
     *
     * @param mainTextStringId The id for the string resource for the Snackbar text.
     * @param actionStringId   The text of the action item.
     * @param listener         The listener associated with the Snackbar action.
     */
    private void showSnackbar(final int mainTextStringId, final int actionStringId, View.OnClickListener listener) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                getString(mainTextStringId), Snackbar.LENGTH_LONG)
                .setAction(getString(actionStringId), listener);
        snackbar.setActionTextColor(Color.WHITE);
        View snackbarView = snackbar.getView();
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(R.color.colorAccentDark));
        snackbar.show();
    }

    /**
     * Return the current state of the permissions needed in order to setup the geolocation for the
     * digital seal.
     */
    private boolean checkLocationPermissions() {
        int permissionState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Provides the user with area for setting the permissions needed in order to get the series
     * of location value used for the GeoCoding.
     */
    private void requestLocationPermissions() {
        Logger.debug(LOG_TAG, "Requesting permission");
        // Request permission. It's possible this can be auto answered if device policy
        // sets the permission in a given state or the user denied the permission
        // previously and checked "Never ask again".
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                REQUEST_PERMISSIONS_REQUEST_CODE);
    }

    /**
     * Updates the address in the UI.
     */
    private void displayAddressOutput() {
        // An empty address leaves the label as it was. The label text holds a ':' before the
        // address, which getLocationInfo uses to cut it out again.
        if (!mAddressOutput.equals(""))
            locationLabel.setText(getString(R.string.location_compass) + " " + getString(R.string.location_string) + " " + mAddressOutput);
    }

    /**
     * mLastLocation may still be null here, as on the call made during setup.
     */
    private void startIntentService() {
        Intent intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra("com.belvovio.ddna.RECEIVER", mResultReceiver);
        intent.putExtra("com.belvovio.ddna.LOCATION_DATA_EXTRA", mLastLocation);
        startService(intent);
    }

    /**
     * Receiver for data sent from FetchAddressIntentService.
     */
    private class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Receives data sent from FetchAddressIntentService and updates the UI in this activity.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // Display the address string or an error message sent from the intent service.
            mAddressOutput = resultData.getString("com.belvovio.ddna.RESULT_DATA_KEY");
            displayAddressOutput();

            // Log if an address was found.
            if (resultCode == Constants.SUCCESS_RESULT) {
                Logger.error("Receive", "success");
            }

            mAddressRequested = false;
        }
    }

    /*Recupero la locazione corrente*/
    @SuppressWarnings("MissingPermission")
    private void getAddress() {

        // Either fine or coarse permission is enough to go on, though only fine is ever requested.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (LocationSettingHelper.isLocationEnabled(this)) {
            // getLastLocation can succeed with null when there is no cached fix; that case falls
            // back to the location settings dialog rather than to an error.
            mFusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {


                    if (location == null) {
                        showEnableGeolocationPopup();
                        Logger.error(LOG_TAG, "onSuccess:null");
                    } else {
                        mLastLocation = location;
                        // Determine whether a Geocoder is available.
                        if (!Geocoder.isPresent()) {
                            Logger.error("Geocoder", "Non sono disponibili Geocoder");
                            return;
                        }

                        if (mAddressRequested) {
                            startIntentService();
                        }
                    }
                }
            }).addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Logger.error(LOG_TAG, "getLastLocation:onFailure");
                    Logger.error(e);
                    showGPSErrorMessage();
                }
            });
        } else {
            showEnableGeolocationPopup();
        }
    }

    /*Richiesta di abilitare il servizio di geolocalizzazione*/
    private void showEnableGeolocationPopup() {
        // onActivityResult matches this request code to retry after the settings dialog.
        LocationSettingHelper.showLocationSettingDialog(this, Constants.REQUEST_CODE_LOCATION_SETTING);
    }

    /**
     * Informs the user that the location could not be detected.
     */
    private void showGPSErrorMessage() {
        // Not cancelable, so the only way out is confirm, which also turns geocoding off.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.warning));
        builder.setMessage(getString(R.string.location_undetected_explanation));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                geoCodingCheckBox.setChecked(false);
                dialog.dismiss();
            }
        });

        builder.show();
    }

    protected boolean isGraphicSignatureRequested() {
        return padesCheckBox != null && padesCheckBox.isChecked();
    }

    /**
     * Returns the text after the first ':' in the label, trimmed, and only while geocoding is on.
     * For example "Location: Rome" gives "Rome". With no ':' it returns null.
     */
    protected String getLocationInfo() {
        int indexLocation = locationLabel.getText().toString().indexOf(':');
        if ((indexLocation != -1) && geoCodingCheckBox.isChecked())
            return locationLabel.getText().toString().substring(indexLocation + 1).trim();
        else
            return null;
    }

    protected boolean isAutomaticGeocodingRequested() {
        return geoCodingCheckBox != null && geoCodingCheckBox.isChecked();
    }

    public abstract void onGraphicSignatureChanged(boolean isChecked);
    public abstract void onAutomaticGeocodingChanged(boolean isChecked);

    /**
     * Try again to recover the current position.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // After the settings dialog the location is tried again only if it is now enabled;
        // otherwise the user is told it could not be detected.
        if (requestCode == Constants.REQUEST_CODE_LOCATION_SETTING) {
            if (LocationSettingHelper.isLocationEnabled(this)) {
                getAddress();
            } else
                showGPSErrorMessage();
        }
    }
}
