package com.dalrono.dalrono_skins_ireland;

import android.app.Activity;
import android.content.pm.PackageManager;

/** The base of every screen that shows ad placements through its AdManager. */
public abstract class BaseAdActivity extends Activity {
	
	/** The ad layer of this screen. */
	protected AdManager adManager;
	
	/** The action requested before an ad placement is shown. */
	private int adResult = 0;
	
	public int getAdResult() {
		return adResult;
	}
	
	public void setAdResult(int adResult) {
		this.adResult = adResult;
	}
	
	/**
	 * A callback method indicating that ads have finished displaying.
	 * It performs the action that was requested before the ads.
	 */
	public abstract void onAdsFinished();
	
	/**
	 * Determines if a package is installed
	 * @param packagename the name of the package
	 * @return true or false
	 */
	public boolean isPackageInstalled(String packagename) {
		try {
			getPackageManager().getPackageInfo(packagename, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
