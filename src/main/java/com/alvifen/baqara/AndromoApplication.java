/*
 * Sets up the application process before any of its components run. When the base context is
 * attached it enables multidex. In onCreate it stores the app's resources and context in static
 * fields, then touches startup singletons so they are built at launch. It also builds a
 * configuration object and passes it, with this application, to a library call, then runs the
 * startup helper.
 */
package com.alvifen.baqara;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {
	private a leakWatcher;
	private static Resources appResources;
	private static Context appContext;
	
	@Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to come right after super.attachBaseContext, before code from
        // secondary dex files is loaded.
        MultiDex.install(this);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		
		leakWatcher = a.a;
		
		appResources = getResources();
		appContext = getApplicationContext();
		
		/* Touch these singletons so they are created at startup */
		StartupService startupService = StartupService.Holder.INSTANCE;

		// Enable Flurry
		com.flurry.android.a.a("5.0.10");
		com.flurry.android.a.a_2 config = new com.flurry.android.a.a_2();
		config.b = false;
		config.c = Log.VERBOSE;
		// This static field has to be assigned before the call below reads it back as its first
		// argument.
		com.flurry.android.a.a_2.a = new AnalyticsCallbacks();
		com.flurry.android.a.a(
				com.flurry.android.a.a_2.a,
				config.b,
				config.c,
				config.d,
				config.e,
				config.f,
				config.g,
				config.h,
				this,
				"YOUR_FLURRY_API_KEY");
		
		StartupHelper.init(this);
		
		StartupPlugin startupPlugin = StartupPlugin.Holder.INSTANCE;
	}
}
