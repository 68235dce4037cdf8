/*
 * AdManager: a plain stand-in for the app's ad layer. The ad network behind it is not rebuilt:
 * a placement shows no ad and reports itself finished at once to its activity.
 */
package com.dalrono.dalrono_skins_ireland;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AdManager {
	
	private final BaseAdActivity activity;
	
	public AdManager(BaseAdActivity activity) {
		this.activity = activity;
	}
	
	/** Shows the named placement; the back-press placements ("bp…") leave the screen when they end. */
	public void showAdPlacement(String placement) {
		if (placement.startsWith("bp")) {
			activity.setAdResult(Activity.RESULT_OK);
		}
		activity.onAdsFinished();
	}
	
	/** Determines if the device has a connected network */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
	
	/** Lets the ad network refresh its connection state; with no ad network there is none to refresh. */
	public static void checkInternet() {
	}
}
