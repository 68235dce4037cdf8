/*
 * Shows a WebView page that lists more themes, fed by a JSON list that is downloaded and cached
 * for a day in shared preferences. onCreate requests an ad placement and closes the screen when
 * there is no network; otherwise it loads the local page. The page's JavaScript calls the
 * WebAppInterface methods to get the list, open market pages and go back. Actions that leave the
 * app set reloadOnResume. onResume then rebuilds the WebView once and, after a one-second delay,
 * sets the scroll view's background.
 */
package com.dalrono.dalrono_skins_ireland;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.parse.Parse;
import com.parse.ParseAnalytics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

@SuppressLint("SetJavaScriptEnabled") public class MoreActivity extends BaseAdActivity {
	public static String packageName="com.dalrono.dalrono_skins_ireland";
	
	/** The web view control. */
    protected WebView webView;
    public SharedPreferences prefs;
	
	/**
	 * Base64 text that getThemesJson decodes and strips of digits to form the base URL;
	 * jsonFileName is then appended to it.
	 */
	protected static String encodedJsonBase = "aDY5N3Q3M3Q3MzBwMzM2Oi8vczc4NXQ2NTJlMjQ2cDE3MWgxMjJpODQwbjk3OW8zNjguZTU1NnU3NTIvZjg3N2k2NzVsODk3ZTM2Ny8=";
	protected static String jsonFileName = "dalrono skins.json";
	
	protected boolean reloadOnResume = false;
	
	/**
	 * Reloads the page on error-level console messages and logs JavaScript timeouts, letting the
	 * script continue.
	 */
	private final class MoreChromeClient extends WebChromeClient {
        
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
    		return true;
    	}
        
    }
	
	private void setupWebView() {
    	setContentView(R.layout.layoutmore);
    	// Inflates the layout again before destroying the old WebView, so the lookup below finds
    	// the new one.
    	if (webView != null) webView.destroy();
		webView = (WebView) findViewById(R.id.webkit);
        webView.getSettings().setJavaScriptEnabled(true);
    	webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    	webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
    	webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    	webView.getSettings().setAppCacheEnabled(false);
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        webView.setWebChromeClient(new MoreChromeClient());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {         
             webView.setBackgroundColor(Color.TRANSPARENT);
         } else {         
         	webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
         }
        webView.loadUrl("file:///android_asset/more.html");
	}
    
    public class WebAppInterface {
        Context context;
        /** Instantiate the interface */
        WebAppInterface(Context context) {
            this.context = context;
        }
        /** Show a toast from the web page   */
        @JavascriptInterface 
        public void toast(String toast) {
            Toast.makeText(MoreActivity.this, toast, Toast.LENGTH_SHORT).show();
        }
        /** Get a string  */
        @JavascriptInterface 
        public String getString(String name) {
            return getResources().getString(getResources().getIdentifier(name, "string", MoreActivity.this.getPackageName()));
        }
        /** Returns the themes list, downloading it again when the cached copy is missing or a day old */
        @JavascriptInterface 
        public String getThemesJson() {
        	// Reads the same preferences file as the theme screen, keyed by package name.
        	prefs = getSharedPreferences(packageName, MODE_PRIVATE);
        	
    		long lastDate = prefs.getLong("jsonDate", 0);
    		String content = prefs.getString("jsonContents", "");
    		
    		// A refresh happens when no date is stored (0), when 86,400,000 ms or more have passed
    		// since the last save, or when the cached text is empty. For example, a copy saved 25
    		// hours ago is fetched again.
    		boolean needUpdate = 0L == lastDate || (new Date()).getTime()-lastDate >= 24*60*60*1000L || "".equals(content);
    		
    		if (needUpdate) {
    			try {
    	            String searchUrl = "";
					try {
						searchUrl = new String(Base64.decode(encodedJsonBase,Base64.DEFAULT), "UTF-8");
					} catch (Exception e2) {}
					// Removes every run of digits from the decoded text before the file name is
					// appended.
					searchUrl = searchUrl.replaceAll("[0-9]+","");
    	            searchUrl += jsonFileName;
    	            if (searchUrl.length()<=0) {
    	                Log.e("ThemeTag", "Invalid Themes URL");
    	            	content = "{\"s\":[],\"m\":{},\"a\":{}}";
    	            } else {
	    	            // The empty skeleton is set before connecting. If opening or reading
	    	            // fails, the page gets this skeleton rather than the stale cache, and the
	    	            // cache and its date stay unchanged, so the next call tries again.
	    	            content = "{\"s\":[],\"m\":{},\"a\":{}}";
			            URL url = new URL(searchUrl);
			            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			            try {
			            	// Only the first line of the response is kept, so the list must arrive
			            	// on a single line.
			            	content = in.readLine();
			            } finally {
			            	in.close();
			            }
    	            
		    			SharedPreferences.Editor prefsEdit = prefs.edit();
		    			// The timestamp and contents are saved together, which restarts the
		    			// 24-hour window.
		    			prefsEdit.putLong("jsonDate", (new Date()).getTime());
		    			prefsEdit.putString("jsonContents", content);
		    			prefsEdit.commit();
    	            }
    	        } catch (Exception e) { 
    	            Log.e("ThemeTag", e.getMessage()!=null ? e.getMessage() : "get error");
    	        }
    		}
    		return(content);
        }
        /** Visit theme page  */
        @JavascriptInterface 
        public void visitTheme(String theme) {
        	HashMap<String, String> map = new HashMap<String, String>();
		    map.put("theme", theme);
			ParseAnalytics.trackEventInBackground("more", map);
			reloadOnResume = true;
		    // The theme argument is used directly as the market package id.
		    MoreActivity.this.startActivity(new Intent(
						Intent.ACTION_VIEW, 
						Uri.parse(
								"market://details?id="+
								theme
							)
					));
	    }
        /** Visit more themes page  */
        @JavascriptInterface 
        public void visitAuthorPage() {
        	HashMap<String, String> map = new HashMap<String, String>();
        	// The author name comes from resources; it is used both for analytics and as the
        	// publisher in the market search.
        	map.put("author", MoreActivity.this.getString(R.string.authorName));
			ParseAnalytics.trackEventInBackground("more", map);
			reloadOnResume = true;
			MoreActivity.this.startActivity(new Intent(
						Intent.ACTION_VIEW, 
						Uri.parse(
							"market://search?q=pub:"+
							MoreActivity.this.getString(R.string.authorName)
						)
					));
	    }
        /** Determines if a package is installed  */
        @JavascriptInterface 
		public boolean isPackageInstalled(String packagename) {
		    // The qualified call reaches the activity's method, which this class does not declare,
		    // so the one from BaseAdActivity or its ancestors runs.
		    return MoreActivity.this.isPackageInstalled(packagename);
		}
        /** Go back to the index page  */
        @JavascriptInterface 
        public void goBack() {
			// Going back from the page requests the same placement as the hardware back button.
			adManager.showAdPlacement("bpm");
	    }
        /** Return to prompt if the page failed to load  */
        @JavascriptInterface 
        public void getBackError() {
        	Toast.makeText(MoreActivity.this, "An error occured", Toast.LENGTH_SHORT).show();
        	MoreActivity.this.finish();
	    }
    }
    
	/**
	 * A callback method indicating that ads have finished displaying.
	 * It performs the action that was requested before the ads.
	 */
	@Override public final void onAdsFinished() {
		// Only RESULT_OK (-1) closes the screen; every other code is ignored and then reset to 0.
		int result = getAdResult();
		switch(result) {
		case RESULT_OK:
			finish();
			break;
		default:
			break;
		}
		setAdResult(0);
	}
	
	/** Handles the "Back button pressed" event by showing the back-press ad placement. */
	@Override public void onBackPressed() {
		adManager.showAdPlacement("bpm");
	}
    
    /** Handles the "Create" event. */
    @Override public void onCreate(Bundle savedInstanceState) {
    	
    	try {
	    	Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
    	} catch (Exception e) {
    	}
        super.onCreate(savedInstanceState);
        adManager = new AdManager(this);
        // The placement is requested before the network check, so it is asked for even when the
        // screen then closes.
        adManager.showAdPlacement("em");
        if (!adManager.isNetworkAvailable()) {
        	// Returning skips setupWebView, so no page is loaded on a screen that is closing.
        	finish();
        	return;
        }
    	setupWebView();
    }
    
	/** Handles the "Resume" event from a hibernated state */
	@Override public void onResume() {
		super.onResume();
		if (reloadOnResume) {
			setupWebView();
	    	reloadOnResume = false;
		}
		
		(new Handler()).postDelayed(new Runnable() {
	        public void run() {
	            try {
		    		ScrollView v = (ScrollView) MoreActivity.this.findViewById(R.id.moreView);
		        	v.setBackgroundResource(R.drawable.more_background);
		        } catch (Exception e) {
		        	Log.e("ThemeTag", e.getMessage());
		        }
	        }
	    }, 1000);
	}
}
