/*
 * Application class that starts the Mobile Ads SDK and then updates the security provider when the
 * process starts.
 */
package com.torlenex.android.ezgps;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;

import com.google.android.gms.security.ProviderInstaller;

public class TrailblazerGPS extends MultiDexApplication {
	@Override
	public void onCreate(){
		super.onCreate();
		MobileAds.initialize(getApplicationContext());  //Initializes AdMob
		// Any failure, for example when Google Play services is missing, is ignored.
		try {
			ProviderInstaller.installIfNeeded(getApplicationContext());
		} catch(Exception e){
			
		}
	}
}
