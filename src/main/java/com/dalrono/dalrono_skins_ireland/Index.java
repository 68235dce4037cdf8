/*
 * Hosts the theme's main screen as a local HTML page in a WebView and turns the page's buttons
 * into native actions. The page calls WebAppInterface methods, which store an action code with
 * setAdResult, mark the page for rebuilding and request an ad placement. When the ads end,
 * onAdsFinished reads the code, sends an analytics event and runs the action: opening a keyboard's
 * skin screen or the input method picker, the market, or another activity. On first launch
 * onCreate stores a flag and schedules one or two alarms. reloadOnResume is shared between the
 * interface and onResume, which rebuilds the WebView after an action returns.
 */
package com.dalrono.dalrono_skins_ireland;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.plus.PlusOneButton;
import com.parse.Parse;
import com.parse.ParseAnalytics;

import java.util.HashMap;

@SuppressLint("SetJavaScriptEnabled") public class Index extends BaseAdActivity {
	/**
	 * Template for the market referrer; getYearMonthCode replaces the "%%" marker with a
	 * four-digit year-and-month code.
	 */
	private static String themeTemplate = "gradientthemes%%irelandkeyboard";
	
	/**
	 * Used as the market package id for rating and for the +1 URL, as the preferences file name
	 * and as the first-run key inside those preferences.
	 */
	public static String packageName="com.dalrono.dalrono_skins_ireland";
	
	/** The web view control. */
    protected WebView webView;
	protected PlusOneButton plusOneButton;
    
    private SharedPreferences prefs;
	
	private DownloadDialog downloadDialog;
	
	/**
	 * Set by the interface actions that leave the screen; onResume rebuilds the WebView once and
	 * clears it.
	 */
	protected boolean reloadOnResume = false;
	
	/**
	 * Reloads the page whenever it logs an error-level console message, and logs JavaScript
	 * timeouts.
	 */
	private final class ThemeChromeClient extends WebChromeClient {
        
    	@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
    		if (consoleMessage.messageLevel().toString().equals("ERROR")) {
    			webView.reload();
    		}
	        return super.onConsoleMessage(consoleMessage);
		}
        
        @Override
    	public boolean onJsTimeout() {
    		Log.e("ThemeTag", "JS timeout");
    		// Returning true tells the WebView to keep running the script rather than interrupt
    		// it.
    		return true;
    	}
        
    }
	
	final class DownloadDialog extends AlertDialog {

		public DownloadDialog(Context context) {
			super(context);
		}
		
	}
	
	/**
	 * Schedules a one-shot wakeup broadcast to Up after the given number of seconds, passing the
	 * id and delay as extras. The alarm number doubles as the PendingIntent request code, so
	 * alarms 10 and 20 stay separate. A repeat call with the same number reuses the existing
	 * PendingIntent, so that alarm is moved rather than doubled.
	 */
	private void scheduleAlarm(int seconds, int alarmNo) {
        Intent intent = new Intent(this, Up.class);
        intent.putExtra("id", alarmNo);
        intent.putExtra("time", seconds);
        PendingIntent sender = PendingIntent.getBroadcast(this, alarmNo, intent, 0);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The delay in milliseconds is computed in int arithmetic: 3600 seconds gives 3,600,000
        // and 86,400 seconds gives 86,400,000, both well within range.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000, sender);
	}
	
	protected static String getYearMonthCode() {
		Time time = new Time(Time.getCurrentTimezone());
		time.setToNow();
		// Time.month counts from 0, so month field 2 becomes "03" and month field 10 becomes "11";
		// the test against 9 pads only months one through nine.
		String month = time.month<9 ? "0"+String.valueOf(time.month+1) : String.valueOf(time.month+1);
		// Keeps the last two digits of the year, so "%%" becomes a year-then-month code of four
		// digits.
		return themeTemplate.replace("%%", String.valueOf(time.year).substring(2)+month);
	}
	
    private void setupWebView() {
    	// setContentView runs first so that findViewById returns the WebView from the freshly
    	// inflated layout, and any previous WebView is destroyed instead of being left running.
    	setContentView(R.layout.index);
    	if (webView != null) webView.destroy();
		webView = (WebView) findViewById(R.id.webkit);
        webView.getSettings().setJavaScriptEnabled(true);
    	webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    	webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
    	webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    	webView.getSettings().setAppCacheEnabled(false);
        // Exposes WebAppInterface to the page's JavaScript as the global object "Android".
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        webView.setWebChromeClient(new ThemeChromeClient());
        // Older releases get a fully transparent background; newer ones get black at alpha 1 out
        // of 255, which is nearly invisible.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {         
             webView.setBackgroundColor(Color.TRANSPARENT);
         } else {         
         	webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
         }
        // Consuming long clicks and disabling them keeps the WebView's default long-press handling
        // from running.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webView.setLongClickable(false);
        webView.loadUrl("file:///android_asset/index.html");
	}
    
    /**
     * The start methods pair an action code with an ad placement, so onAdsFinished can run the
     * action once the ads end.
     */
    public class WebAppInterface {
        Context context;
        /** Instantiate the interface */
        WebAppInterface(Context context) {
            this.context = context;
        }
        /** Show a toast from the web page   */
        @JavascriptInterface 
        public void toast(String toast) {
            Toast.makeText(Index.this, toast, Toast.LENGTH_SHORT).show();
        }
        /** Get a string  */
        @JavascriptInterface 
        public String getString(String name) {
            // Looks up a string resource by name. An unknown name yields identifier 0, which makes
            // getString throw Resources.NotFoundException back into the page's call.
            return getResources().getString(getResources().getIdentifier(name, "string", Index.this.getPackageName()));
        }
        @JavascriptInterface
        public void startRate() {
        	reloadOnResume = true;
        	// onAdsFinished reads these codes back: 3 rates the app, 2 opens the more list, 9991
        	// opens wallpapers and 1 applies the skin.
        	Index.this.setAdResult(3);
        	adManager.showAdPlacement("sr");
	    }
        @JavascriptInterface
        public void startMore() {
            // Without a network the more list is not opened: no action code is stored and
            // reloadOnResume stays unchanged.
            if (!adManager.isNetworkAvailable()) {
                Toast.makeText(Index.this, "Internet connection needed", Toast.LENGTH_SHORT).show();
            } else {
            	reloadOnResume = true;
            	Index.this.setAdResult(2);
                adManager.showAdPlacement("sm");
            }
	    }
        @JavascriptInterface
        public void startWallpaper() {
        	reloadOnResume = true;
        	Index.this.setAdResult(9991);
            adManager.showAdPlacement("swci");
	    }
        @JavascriptInterface
        public void startApply() {
        	reloadOnResume = true;
        	Index.this.setAdResult(1);
	        adManager.showAdPlacement("sa");
	    }
        @JavascriptInterface
        public void showInterstitial() {
	        // Shows a placement without setting an action code, so whatever code is current is
	        // left as it is.
	        adManager.showAdPlacement("ei");
	    }
    }
    
	/**
	 * A callback method indicating that ads have finished displaying.
	 * It performs the action that was requested before the ads.
	 */
	@Override public final void onAdsFinished() {
		// The action code set before the ads; it is reset to 0 at the end so that a later ad
		// finish does not repeat the action.
		int result = getAdResult();
		
		boolean hasInternet=adManager.isNetworkAvailable(),
				hasEK=isPackageInstalled("com.emoji.keyboard.dalrono"),
				hasTP=isPackageInstalled("com.cootek.smartinputv5");
		// Every finish, whatever the code, sends a "go" analytics event with the network state,
		// which of the two keyboard packages are installed, and the action code.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("Internet Connected", hasInternet?"yes":"no");
		map.put("com.emoji.keyboard.dalrono Installed", hasEK?"yes":"no");
		map.put("com.cootek.smartinputv5 Installed", hasTP?"yes":"no");
		map.put("Action Id", String.valueOf(result));
		ParseAnalytics.trackEventInBackground("go", map);
		
		switch(result) {
		// Applying the skin prefers the first keyboard package over the second. For whichever one
		// is installed, the user is sent to the input method picker unless that package is already
		// the default input method; otherwise the user goes to the keyboard's skin settings
		// screen.
		case 1:
			if (isPackageInstalled("com.emoji.keyboard.dalrono")) {
				// If the default input method is not this one, ask the user to pick it
				boolean isDefaultInputMethod = Settings.Secure.getString(
					getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD
				).matches("^com\\.emoji\\.keyboard\\.dalrono.*");
				// The secure setting holds the default input method as a package/service id, so a
				// prefix match on the package name identifies the keyboard.
				if (!isDefaultInputMethod) {
					// display a toast
					Toast.makeText(this,  R.string.dialogSelectInput, Toast.LENGTH_LONG).show();
					//open INPUT_METHOD
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
					if (inputMethodManager != null) inputMethodManager.showInputMethodPicker();
				} else {
					// Attempt to load the preferences panel
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setComponent(ComponentName.unflattenFromString("com.emoji.keyboard.dalrono/com.cootek.smartinput5.ui.settings.SkinActivity"));
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					// Passes this app's package name so the keyboard's skin screen can find this
					// theme.
					intent.putExtra("CURRENT_SKIN", getPackageName());
					startActivity(intent);
					Toast.makeText(this, R.string.dialogSearchForTheme, Toast.LENGTH_SHORT).show();
				}
			} else if (isPackageInstalled("com.cootek.smartinputv5")) {
				// If the default input method is not this one, ask the user to pick it
				boolean isDefaultInputMethod = Settings.Secure.getString(
					getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD
				).matches("^com\\.cootek\\.smartinputv5.*");
				if (!isDefaultInputMethod) {
					// display a toast
					Toast.makeText(this,  R.string.dialogSelectInput, Toast.LENGTH_LONG).show();
					//open INPUT_METHOD
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
					if (inputMethodManager != null) inputMethodManager.showInputMethodPicker();
				} else {
					// Attempt to load the preferences panel
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setComponent(ComponentName.unflattenFromString("com.cootek.smartinputv5/com.cootek.smartinput5.ui.settings.SkinActivity"));
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.putExtra("CURRENT_SKIN", getPackageName());
					startActivity(intent);
					Toast.makeText(this, R.string.dialogSearchForTheme, Toast.LENGTH_SHORT).show();
				}
			} else {
				// If no package is installed, put install suggestion dialog
		    	downloadDialog = new DownloadDialog(this);
		    	downloadDialog.setTitle(R.string.downloadGoTitle);
		    	downloadDialog.setMessage(getResources().getString(R.string.downloadGoContent));
		    	downloadDialog.setButton(
	    			DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.downloadGoButton),
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
                    		try {
                    			startActivity(
        						new Intent(
                    				Intent.ACTION_VIEW,
                    				Uri.parse(
                    					"market://details?id=com.emoji.keyboard.dalrono&referrer="+
                    					getYearMonthCode()
                    			)));
    	                	} catch (Exception e) {
    	                		// Without a market app, startActivity throws
    	                		// ActivityNotFoundException; catching it keeps the dialog click
    	                		// from crashing the activity.
    	                		Toast.makeText(Index.this, "The market could not be opened", Toast.LENGTH_SHORT).show();
    	                	}
	                    }
	                }
	        	);
		    	downloadDialog.show();
		    }
			
			break;
		case 2:
			startActivity(new Intent(this, MoreActivity.class));
			break;
		case 3:
			startActivity(new Intent(
    			Intent.ACTION_VIEW, 
    			Uri.parse("market://details?id="+packageName)
			));
			Toast.makeText(this, R.string.dialogBackToReturn, Toast.LENGTH_SHORT).show();
			break;
		// RESULT_OK is -1; this code closes the activity.
		case RESULT_OK:
			finish();
			break;
		case 9991:
			try {
				startActivity(new Intent(this, WallpaperChooserActivity.class));
			} catch (Exception e) {
				Log.e("ThemeTag", e.getMessage());
			}
			break;
		default:
			break;
		}
		setAdResult(0);
	}
	
	/**
	 * Determines if a package is installed
	 * @param packagename the name of the package
	 * @return true or false
	 */
	@Override
	public boolean isPackageInstalled(String packagename) {
	    try {
	    	// createPackageContext throws NameNotFoundException when no package has that name, and
	    	// that is the only failure treated as not installed.
	    	createPackageContext(packagename, Context.CONTEXT_IGNORE_SECURITY);
	    	return true;
	    } catch (PackageManager.NameNotFoundException e) {
	    }
	    return false;
	}
	
	
	/** Handles the "Back button pressed" event by showing the back-press ad placement. */
	@Override public void onBackPressed() {
		// Does not call super, so back never closes the activity here; it only requests the
		// placement.
		adManager.showAdPlacement("bpi");
	}
	
	/** Handles the "Create" event. */
    @Override public void onCreate(Bundle savedInstanceState) {
    	
    	try {
	    	// Parse is set up before super.onCreate, with failures ignored, so the app-opened
	    	// event below can be tracked.
	    	Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
    	} catch (Exception e) {
    	}
    	ParseAnalytics.trackAppOpenedInBackground(getIntent());
        super.onCreate(savedInstanceState);
        // adManager must exist before setupWebView, because the page can call interface methods
        // that use it.
        adManager = new AdManager(this);
        
        // Setup Shared Preferences
        prefs = getSharedPreferences(packageName, MODE_PRIVATE);
        
        // Setup Alarm
        boolean bootSuccess = prefs.getBoolean(packageName, false);
        // The boolean stored under the package-name key marks the first launch, so the alarms are
        // scheduled only while it is unset. commit writes the flag synchronously before the alarms
        // are set.
        if (bootSuccess == false) {
        	SharedPreferences.Editor prefsEdit = prefs.edit();
        	prefsEdit.putBoolean(packageName, true);
        	prefsEdit.commit();
        	
        	scheduleAlarm(1 * 60 * 60, 10);		// Schedule an alarm to go off in 1 hours.
        	
            if (getResources().getStringArray(R.array.wallpapers).length > 0) {
            	scheduleAlarm(1 * 60 * 60 * 24, 20);	// Second alarm in 24 hours, only when wallpapers exist
            }
        }
        
    	setupWebView();
    	
        // The button is only looked up here; onResume looks it up again and initializes it.
        try {
            plusOneButton = (PlusOneButton) findViewById(R.id.plusOneButton);
        } catch (Exception e) {
        	Log.e("ThemeTag", e.getMessage());
        }

    }
	
    /** Handles the "Destroy" event. */
	@Override public void onDestroy() {
	    super.onDestroy();
	}
	
	/** Handles the "Resume" event from a hibernated state */
	@Override public void onResume() {
		super.onResume();
		// Rebuilding calls setContentView, which replaces every view, so the +1 button below must
		// be found again on each resume.
		if (reloadOnResume) {
			setupWebView();
	    	reloadOnResume = false;
		}

        try {
	        plusOneButton = (PlusOneButton) findViewById(R.id.plusOneButton);
	        // Uses the package's market URL and 0 as the activity request code.
	        plusOneButton.initialize("https://market.android.com/details?id="+packageName, 0);
        } catch (Exception e) {
        	Log.e("ThemeTag", e.getMessage());
        }
	}
}
