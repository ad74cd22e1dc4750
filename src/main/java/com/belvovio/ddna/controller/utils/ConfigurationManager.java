package com.belvovio.ddna.controller.utils;

import android.content.Context;
import android.content.res.Resources;

import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.core.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * classe che gestisce le configurazioni di build
 * (proprietà a livello di flavor)
 *
 */
@SuppressWarnings("javadoc")
public class ConfigurationManager
{
	private static final String LOG_TAG = "ConfigurationManager";


	/**
	 * Country codes are matched in upper case against the country strings from resources, so
	 * resource entries must use these exact names.
	 */
	public enum COUNTRY
	{
		ES, IT, ES_GT, ES_PE, ES_REP_DOM;
	}


	public static String getProdServer(Context context)
	{
		return context.getResources().getString(R.string.server_prod);
	}


	public static String getDevServer(Context context)
	{
		return context.getResources().getString(R.string.server_dev);
	}


	public static String getLocServer(Context context)
	{
		return context.getResources().getString(R.string.server_loc);
	}


	public static String getIsamProdServer(Context context)
	{
		return context.getResources().getString(R.string.isam_server_prod);
	}


	public static String getIsamDevServer(Context context)
	{
		return context.getResources().getString(R.string.isam_server_dev);
	}


	public static String getIsamLocServer(Context context)
	{
		return context.getResources().getString(R.string.isam_server_loc);
	}


	public static String getAlternativeUanatacaProdServer(Context context)
	{
		return context.getResources().getString(R.string.alternative_uanataca_server_prod);
	}


	public static String getAlternativeUanatacaDevServer(Context context)
	{
		return context.getResources().getString(R.string.alternative_uanataca_server_dev);
	}


	public static String getAlternativeUanatacaLocServer(Context context)
	{
		return context.getResources().getString(R.string.alternative_uanataca_server_loc);
	}


	public static String getBrowserProdServer(Context context)
	{
		return context.getResources().getString(R.string.custom_url_prod);
	}


	public static String getBrowserDevServer(Context context)
	{
		return context.getResources().getString(R.string.custom_url_dev);
	}


	public static String getBrowserLocServer(Context context)
	{
		return context.getResources().getString(R.string.custom_url_loc);
	}


	public static String getDocumentFolderName(Context context)
	{
		return context.getResources().getString(R.string.documentFolderName);
	}


	public static boolean isAlternativeServerEnabled(Context context)
	{
		return context.getResources().getBoolean(R.bool.alternative_server_enabled);
	}


	/**
	 * The resource is stored as a string and parsed here, so a non-numeric value throws
	 * NumberFormatException.
	 */
	public static long getLastSeenLimit(Context context)
	{
		return Long.parseLong(context.getResources().getString(R.string.app_last_seen_limit_in_ms));
	}


	/**
	 * Zero or a negative value switches the limit off.
	 */
	public static boolean isLastSeenLimitEnabled(Context context)
	{
		return getLastSeenLimit(context) > 0L;
	}


	public static boolean getShouldShowSupportNumber(Context context)
	{
		return context.getResources().getBoolean(R.bool.show_support_number);
	}


	public static boolean isOtpEnabled(Context context)
	{
		return context.getResources().getBoolean(R.bool.is_otp_enabled);
	}


	public static boolean getShouldShowVirtualTour(Context context)
	{
		return context.getResources().getBoolean(R.bool.show_virtual_tour);
	}


	public static boolean getShouldShowSendEmailInSupport(Context context)
	{
		return context.getResources().getBoolean(R.bool.show_send_email_in_support);
	}


	public static boolean getShouldShowSupportServiceInSupport(Context context)
	{
		return context.getResources().getBoolean(R.bool.show_support_service_in_support);
	}


	/**
	 * True when at least one Bluetooth device type is supported; remote accounts are not counted.
	 */
	public static boolean getBluetoothSupport(Context context)
	{
		return getMiniLectorBlueSupport(context) || getDigitalDNAKeySupport(context);
	}


	public static boolean getMiniLectorBlueSupport(Context context)
	{
		return context.getResources().getBoolean(R.bool.isMiniLectorBlueSupported);
	}


	public static boolean getDigitalDNAKeySupport(Context context)
	{
		return context.getResources().getBoolean(R.bool.isDigitalDNAKeySupported);
	}


	/**
	 * Indica se il tipo di dispositivo conto remoto è supportato
	 *
	 * @param context il {@link Context}
	 * @return true se il tipo di dispositivo risulta essere supportato
	 */
	public static boolean getRemoteAccountSupport(Context context)
	{
		return context.getResources().getBoolean(R.bool.isRemoteAccountSupported);
	}


	/**
	 * Ritorna il numero di tipi di dispositivi supportati nella configurazione corrente
	 *
	 * @param context il {@link Context}
	 * @return numero dei dispositivi supportati
	 */
	public static int getSupportedDeviceTypesCount(Context context)
	{
		// Each supported type adds 1, so the result ranges from 0 to 3.
		return (getMiniLectorBlueSupport(context) ? 1 : 0) + (getDigitalDNAKeySupport(context) ? 1 : 0)
				+ (getRemoteAccountSupport(context) ? 1 : 0);
	}

	public static boolean showFirstAccess(Context context)
	{
		return context.getResources().getBoolean(R.bool.show_first_access);
	}


	public static boolean isMultipleCertsSupported(Context context)
	{
		return context.getResources().getBoolean(R.bool.isMultipleCertsSupported);
	}


	public static boolean isLocalDeviceSupported(Context context)
	{
		return context.getResources().getBoolean(R.bool.isLocalDeviceSupported);
	}


	public static boolean isCountrySelectionSupported(Context context)
	{
		return context.getResources().getBoolean(R.bool.can_configure_country_selection_in_settings);
	}


	public static boolean isTimestampSupported(Context context)
	{
		return context.getResources().getBoolean(R.bool.isTimestampSupported);
	}


	public static boolean areSecurityTasksEnabled(Context context)
	{
		return context.getResources().getBoolean(R.bool.areSecurityTasksEnabled);
	}


	public static boolean isGraphicSignatureWithLogo(Context context)
	{
		return context.getResources().getBoolean(R.bool.isGraphicSignatureWithLogo);
	}


	public static boolean isLTVEnabled(Context context)
	{
		return context.getResources().getBoolean(R.bool.isLTVEnabled);
	}


	public static String getStaticTimestamp(Context context)
	{
		return context.getResources().getString(R.string.staticTimestamp);
	}


	/**
	 * Ritorna un flag che indica se i testi delle condizioni di licenza devono leggere dalle risorse,
	 * ignorando il testo ricevuto dal servizio web
	 *
	 * @param context contesto di esecuzione
	 * @return true per leggere i testi delle condizioni di licenza dalle risorse
	 */
	public static boolean loadTermsTextFromResources(Context context)
	{
		return context.getResources().getBoolean(R.bool.load_terms_text_from_resources);
	}


	public static boolean isMultipleProfilesSupported(Context context)
	{
		return context.getResources().getBoolean(R.bool.isMultipleProfilesSupported);
	}


	/**
	 * ES_REP_DOM shares the ES links; every other country, including ES_GT and ES_PE, gets an
	 * empty string rather than null.
	 */
	public static String getLinks(COUNTRY country, Context context)
	{
		switch (country)
		{
		case ES:
			return context.getResources().getString(R.string.links_es);
		case ES_REP_DOM:
			return context.getResources().getString(R.string.links_es);
		case IT:
			return context.getResources().getString(R.string.links_it);
		default:
			return "";
		}
	}


	/**
	 * Ritorna la lista di paesi ammessi nella configurazione correnti. Se non si
	 * è interessati ad ottenere una sublist di tutti i paesi che sono elencati in
	 * configurazione, il metodo può essere invocato con countryList impostato a null
	 *
	 * @param ctx         il {@link Context}
	 * @param countryList la lista di paesi alternativi. Se impostato a null si tengono in
	 *                    considerazione quelli di configurazione
	 * @return la lista di {@link COUNTRY} ammessi nella configurazione
	 */
	public static List<COUNTRY> getCountries(Context ctx, String[] countryList)
	{
		// Unknown names are logged and skipped rather than aborting, so the result may be shorter
		// than the input or empty.
		List<COUNTRY> retVal = new ArrayList<ConfigurationManager.COUNTRY>();
		if (countryList == null)
			countryList = ctx.getResources().getStringArray(R.array.countries);

		for (String country : countryList)
		{
			try
			{
				// Upper-casing lets resource entries such as "it" match IT.
				retVal.add(COUNTRY.valueOf(country.toUpperCase()));
			} catch (IllegalArgumentException e)
			{
				e.printStackTrace();
				Logger.error(LOG_TAG, "Paese " + country + " non supportato");
			}
		}

		return retVal;
	}


	/**
	 * ritorna la lista di paesi disponibili nella configurazione
	 *
	 * @param ctx contesto di esecuzione
	 * @return una lista di {@link COUNTRY}
	 */
	public static List<COUNTRY> getCountries(Context ctx)
	{
		return getCountries(ctx, null);
	}


	/**
	 * Ritorna l'URL configurabile per il sito di riferimento dell'Ente di Certificazione
	 *
	 * @param ctx contesto di esecuzione
	 * @return il link all'Ente di Certificazione
	 */
	public static String getCustomUrl(Context ctx)
	{
		return ctx.getResources().getString(R.string.custom_url);
	}


	public static String getFacebookUrl(Context context)
	{
		return getStringValueOrNull(context, R.string.facebook_url);
	}


	public static String getTwitterUrl(Context context)
	{
		return getStringValueOrNull(context, R.string.twitter_url);
	}


	public static String getLinkedInUrl(Context context)
	{
		return getStringValueOrNull(context, R.string.linkedin_url);
	}


	/**
	 * Returns null instead of throwing when the resource is absent, so callers of the social URL
	 * getters must handle null.
	 */
	private static String getStringValueOrNull(Context context, int stringResourceId)
	{
		try
		{
			return context.getString(stringResourceId);
		} catch (Resources.NotFoundException e)
		{
			return null;
		}
	}


	public static boolean areDynamicSitesEnabled(Context context)
	{
		return context.getResources().getBoolean(R.bool.areDynamicSitesEnabled);
	}


	public static boolean isAutoUpdateCertificatesEnabled(Context context)
	{
		return context.getResources().getBoolean(R.bool.isAutoUpdateCertificatesEnabled);
	}


	public static boolean isResetPinWithOTPEnabled(Context context)
	{
		return context.getResources().getBoolean(R.bool.isResetPinWithOTPEnabled);
	}


	public static String getDownloadSitesUrl(Context context)
	{
		return context.getResources().getString(R.string.download_sites_url);
	}


	public static boolean isPdfGraphicSignEditableEnabled(Context context)
	{
		return context.getResources().getBoolean(R.bool.isPdfGraphicSignEditableEnabled);
	}


	public static boolean areLargeNamesSupportedForGraphicSign(Context context)
	{
		return context.getResources().getBoolean(R.bool.largeNamesSupportedForGraphicSign);
	}


	public static boolean trustAllCertsSSL(Context context)
	{
		return context.getResources().getBoolean(R.bool.trustAllCertsSSL);
	}


	public static String getPatternDateFormatterForDate(Context context)
	{
		return context.getString(R.string.pattern_date_formatter_date);
	}

	public static String getPatternDateFormatterForTime(Context context)
	{
		return context.getString(R.string.pattern_date_formatter_time);
	}

	public static String getPatternDateFormatterForDateTime(Context context)
	{
		return context.getString(R.string.pattern_date_formatter_datetime);
	}

	public static TimeZone getTimeZone(Context context)
	{
		String timeZoneString = context.getString(R.string.timezone);
		// An empty timezone resource falls back to the device default. TimeZone.getTimeZone maps
		// an unrecognised ID to GMT rather than failing.
		return timeZoneString.isEmpty() ? TimeZone.getDefault(): TimeZone.getTimeZone(timeZoneString);
	}
}
