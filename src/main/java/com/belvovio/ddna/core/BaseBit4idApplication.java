/*
 * Application subclass whose onCreate stores the application context, the resources and an
 * analytics logger in static fields, so they can be reached statically across the app.
 */
package com.belvovio.ddna.core;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.belvovio.ddna.model.GAnalyticsEvent;

public class BaseBit4idApplication extends Application {


	protected static Context mContext;
	private static AnalyticsEventLogger eventLogger;
	private static Resources res;

	@Override
	public void onCreate() {
		super.onCreate();
            mContext = getApplicationContext();
			res = getResources();
            eventLogger = new AnalyticsEventLogger(this, R.xml.global_tracker);
	}



	public static Context getAppContext() {
		return mContext;
	}

	/**
	 * Usable only after onCreate has run, because eventLogger stays null until then.
	 */
	public static void log(GAnalyticsEvent event){
		eventLogger.log(event);
	}

	public static Resources getResourses(){
		return res;
	}
}
