package com.belvovio.ddna.controller.utils;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.core.Logger;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * {@link IntentService} che recupera l'indirizzo nel quale il device si trova nell'instante in cui il
 * servizio viene avviato. L'esito viene inviato al {@link ResultReceiver} specificato nell'intent.
 * In caso di esito positivo il testo ritornato si presenta sotto la forma:
 * "nome della localita', nome della nazione"
 */
public class FetchAddressIntentService extends IntentService
{
	/**
	 * {@value #TAG}
	 */
	private static final String TAG = "FetchAddressIS";

	/**
	 * Set on every intent before any result is delivered; deliverResultToReceiver depends on it
	 * not being null.
	 */
	private ResultReceiver mReceiver;


	/**
	 * Crea il servizio con nome {@value #TAG}.
	 */
	public FetchAddressIntentService()
	{
		super(TAG);
	}


	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		//se non c'e' alcuna via di ritorno non ha senso procedere
		mReceiver = intent.getParcelableExtra("com.belvovio.ddna.RECEIVER");
		// Without a receiver there is nowhere to send a result, so processing stops silently.
		if (mReceiver == null)
		{
			Logger.debug(TAG, "No receiver received. There is nowhere to send the results.");
			return;
		}

		//I dati di geolocalizzazioni dovrebbero sempre essere inclusi nell'intent
		Location location = intent.getParcelableExtra("com.belvovio.ddna.LOCATION_DATA_EXTRA");
		if (location == null)
		{
			Logger.error(TAG, "no_location_data_provided");
			// A failure result comes with an empty message.
			deliverResultToReceiver(Constants.FAILURE_RESULT, "");
			return;
		}

		Geocoder geocoder = new Geocoder(this, Locale.getDefault());
		List<Address> addresses = null;
		try
		{
			// Only the first, best match is requested. A blocking network call is acceptable here
			// because onHandleIntent runs on a worker thread.
			addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);// numero di indirizzi da ritornare
		} catch (IOException ioException)
		{
			Logger.error(TAG, "service_not_available");
			Logger.error(ioException);
		} catch (IllegalArgumentException illegalArgumentException)
		{
			Logger.error(TAG,
					"ERROR. Latitude = " + location.getLatitude() + ", Longitude = " + location.getLongitude());
			Logger.error(illegalArgumentException);
		}

		if (addresses == null || addresses.size() == 0)
		{
			Logger.error(TAG, "no_address_found");
			deliverResultToReceiver(Constants.FAILURE_RESULT, "");
		} else
		{
			Address address = addresses.get(0);
			// Locality or country name may be null, which appears as the text "null" in the
			// message.
			String addressFragments = address.getLocality() + ", " + address.getCountryName();
			deliverResultToReceiver(Constants.SUCCESS_RESULT, addressFragments);
		}
	}


	private void deliverResultToReceiver(int resultCode, String message)
	{
		Bundle bundle = new Bundle();
		bundle.putString("com.belvovio.ddna.RESULT_DATA_KEY", message);
		mReceiver.send(resultCode, bundle);
	}
}
