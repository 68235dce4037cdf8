/*
 * Decides which of several similarly built apps on the device shows a Parse push, turns the
 * payload into display settings, and opens the requested screen when the push is tapped.
 * onPushReceive first asks shouldHandlePush, which scans installed packages with the same activity
 * and receiver layout and a matching channel, and lets a seed in the payload pick one of them. If
 * this app is chosen, each intent* field is read from the payload with a validated fallback and a
 * ParseBannerTask is started. The static fields carry those values to onPushOpen, which reads
 * intentActivity and intentToast from the last push received in this process.
 */
package com.dalrono.dalrono_skins_ireland;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.parse.ParsePushBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends ParsePushBroadcastReceiver {

  /**
   * If onPushOpen runs with no earlier onPushReceive in this process, "" is not "Index", has no
   * "://" and names no class, so the tap opens Index.
   */
  public static String intentActivity = "";
  public static String intentStyle = "";
  public static String intentColor = "";
  public static String intentTheme = "";
  public static String intentIcon = "";
  public static String intentText = "";
  public static String intentToast = "";
  

  /**
   * With locale en_US the key "intentText" first tries "intentText_en"; a missing key throws and
   * the plain key is tried, and null is returned when both are absent. A locale with no country
   * part, such as "en", goes straight to the plain key.
   */
  private static String getLocalizedString(String key, Context context, JSONObject json) {
          
    try {
    
      Locale current = context.getResources().getConfiguration().locale;
      
      if (null != current) {
      
        String currentLocale = current.toString().toLowerCase();
          
        if (currentLocale.matches("([a-z]{2})_.*")) {
          String localizedKey = key + "_" + currentLocale.replaceAll("([a-z]{2})_.*", "$1");
          return json.getString(localizedKey);
        }
      }
    } catch (Exception e) {}
            
    String result = null;
    
    try {
      result = json.getString(key);
    } catch (Exception e) {}
    
    return result;
  }
  
  private static boolean shouldHandlePush(Context context, Intent intent) {
        
    JSONObject jsonObject = null;
    
    try {
      // A malformed payload is only logged; jsonObject stays null and the channel and seed rules
      // below use their defaults.
      jsonObject = new JSONObject(intent.getExtras().getString("com.parse.Data"));
    } catch (JSONException e) {
      Log.e("ThemeTag", e.getMessage());
    }
    
    List<String> packageNames = new ArrayList<String>();
    
    try {
      
      List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);

      for (PackageInfo packageInfo : packageInfos) {
        
        ActivityInfo[] activities = null;
        ActivityInfo[] receivers = null;
        ApplicationInfo applicationInfo = null;
        
        try {
          // Packages whose activity or receiver details cannot be read never become candidates.
          activities = context.getPackageManager().getPackageInfo(packageInfo.packageName, PackageManager.GET_ACTIVITIES).activities;
        } catch (Exception e) {
          continue;
        }
          
        try {
          receivers = context.getPackageManager().getPackageInfo(packageInfo.packageName, PackageManager.GET_RECEIVERS).receivers;
        } catch (Exception e) {
          continue;
        }

        boolean bundleMatches = false;
        
        try {
        
          applicationInfo = context.getPackageManager().getApplicationInfo(packageInfo.packageName, PackageManager.GET_META_DATA);
          
          if (null != applicationInfo && null != applicationInfo.metaData) {
            String channelName = applicationInfo.metaData.getString("com.parse.push.notification_channel");
            if (null != channelName) {
              try {
                if (null == jsonObject) throw new Exception("Empty JSON");
                String intentChannels = jsonObject.getString("intentChannels");
                if (null == intentChannels) throw new Exception("Empty intentChannels");
                // intentChannels acts as a regular expression over the whole channel name,
                // ignoring case, so "a|b" selects apps on channel a or b; without a payload or
                // that key, only apps on the channel subscribeToPush uses match.
                bundleMatches = channelName.matches("(?i)^(" + intentChannels + ")$");
              } catch (Exception e) {
                bundleMatches = channelName.equals("dalrono skins");
              }
            }
          }
          
          // getPackageInfo leaves these arrays null when a package declares no activities or
          // receivers, so such packages cannot qualify.
          if (null == activities || null == receivers) {
            continue;
          }
        } catch (Exception e) {
          continue;
        }        
          
        boolean indexActivity = false;
        boolean moreActivity = false;
        boolean pushBroadcastReceiver = false;
        
        for (ActivityInfo activityInfo : activities) {
          if (activityInfo.name.matches("^.*?\\.Index$")) {
            indexActivity = true;
          }
          if (activityInfo.name.matches("^.*?\\.MoreActivity$")) {
            moreActivity = true;
          }
        }
        for (ActivityInfo receiverInfo : receivers) {
          if (receiverInfo.name.matches("^.*?\\.PushReceiver$")) {
            pushBroadcastReceiver = true;
          }
        }
        
        // A candidate needs activities ending in ".Index" and ".MoreActivity", a receiver ending
        // in ".PushReceiver" and a matching channel.
        if (indexActivity && moreActivity && pushBroadcastReceiver && bundleMatches) {
          packageNames.add(packageInfo.packageName);
        }
      }
    } catch (Exception e) {
      Log.e("ThemeTag", e.getMessage());
    }
    
    int packageCount = packageNames.size();
    boolean shouldHandle = true;
    
    // With no candidates at all, this app handles the push.
    if (0 == packageCount) {
      shouldHandle = true;
    } else {
      
      int nextIndex = 0;
      
      try {
        if (null == jsonObject) throw new Exception("Empty JSON");
        String intentSeed = jsonObject.getString("intentSeed");
        if (null == intentSeed) throw new Exception("Empty intentSeed");
        // Three candidates and seed "7" give 7 % 3 = 1; seed "-7" gives -1, which Math.abs turns
        // into 1. A missing or non-numeric seed keeps index 0, the first candidate in
        // getInstalledPackages order.
        nextIndex = Math.abs(Integer.valueOf(intentSeed) % packageCount);
      } catch (Exception e) {}
      
      // Only the package at the chosen index handles the push, so when candidates exist but this
      // app is not among them it drops the push.
      shouldHandle = packageNames.get(nextIndex).equals(context.getPackageName());
    }

    return shouldHandle;
  }
  
  public void onPushDismiss(Context context, Intent intent) {
    super.onPushDismiss(context, intent);
  }
  
  public void onPushOpen(Context context, Intent intent) {

    AdManager.checkInternet();
    super.onPushOpen(context, intent);
    
    Intent nextIntent = new Intent(context, Index.class);

    if (!intentActivity.equals("Index")) {
      // Any value containing "://" opens a view intent for that URI; other values name a class in
      // this package, and one that cannot be loaded falls back to Index.
      if (intentActivity.matches("^.*?\\:\\/\\/.*$")) {
        nextIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentActivity));
      } else {
        try {
          nextIntent = new Intent(context, Class.forName(context.getPackageName() + "." + intentActivity));
        } catch (Exception e) {
          nextIntent = new Intent(context, Index.class);
        }
      }
    }
    
    nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // NEW_TASK is required because the activity is started from a receiver context, not from an
    // activity.
    nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    nextIntent.putExtra(context.getPackageName() + ".fromParse", true);
    
    context.startActivity(nextIntent);
    
    // An empty intentToast, the fallback set in onPushReceive, means no toast is shown.
    if (!intentToast.equals("")) {
      Toast.makeText(context, intentToast, Toast.LENGTH_LONG).show();
    }
  }
  
  public void onPushReceive(Context context, Intent intent) {
    
    intent.putExtra(context.getPackageName() + ".fromParse", true);
    
    // Returning here skips the field parsing and ParseBannerTask; this override never calls
    // super.onPushReceive.
    if (!shouldHandlePush(context, intent)) {
      return;
    }
    
    // Opens the package-named file that PushApplication.prefs also uses, and sets jsonDate to 0
    // for each handled push.
    SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
    editor.putLong("jsonDate", 0);
    editor.commit();
    
    AdManager.checkInternet();
    
    try {
      
      JSONObject jsonObject = new JSONObject(intent.getExtras().getString("com.parse.Data"));
      
      // getString throws when a key is absent, so each field below falls into its catch branch on
      // a missing key or a failed check. intentActivity must contain "://" or name a loadable
      // class in this package, otherwise it becomes "MoreActivity".
      try { intentActivity = jsonObject.getString("intentActivity");
            if (null == intentActivity) throw new Exception("Empty intentActivity");
            if (!intentActivity.matches("^.*?\\:\\/\\/.*$")) {
              try {
                Class.forName(context.getPackageName() + "." + intentActivity);
              } catch (ClassNotFoundException e) {
                throw new Exception("Invalid intentActivity activity");
              }
            } } catch (Exception e) { intentActivity = "MoreActivity"; }
      
      try { intentStyle = jsonObject.getString("intentStyle");
            if (null == intentStyle) throw new Exception("Empty intentStyle");
            // Each check must match the whole value, so "Custom" or "Red" fails and takes the
            // fallback.
            if (!intentStyle.matches("^(custom|default)$")) throw new Exception("Invalid intentStyle"); } catch (Exception e) { intentStyle = "custom"; }
      
      try { intentColor = jsonObject.getString("intentColor");
            if (null == intentColor) throw new Exception("Empty intentColor");
            if (!intentColor.matches("^(red|orange|yellow|green|blue)$")) throw new Exception("Invalid intentColor"); } catch (Exception e) {
            // The fallback color follows the final intentActivity, which is settled first: URI
            // orange, Index blue, MoreActivity green, any other screen red.
            if (intentActivity.matches("^.*?\\:\\/\\/.*$"))
              intentColor = "orange";
            else if (intentActivity.equals("Index"))
              intentColor = "blue";
            else if (intentActivity.equals("MoreActivity"))
              intentColor = "green";
            else
              intentColor = "red";
            }
       
      try { intentTheme = jsonObject.getString("intentTheme");
            if (null == intentTheme) throw new Exception("Empty intentTheme");
            if (!intentTheme.matches("^(light|dark)$")) throw new Exception("Invalid intentTheme"); } catch (Exception e) { intentTheme = "dark"; }
      
      try { intentIcon = jsonObject.getString("intentIcon");
            if (null == intentIcon) throw new Exception("Empty intentIcon");
            if (!intentIcon.matches("^.*?\\:\\/\\/.*$")) throw new Exception("Invalid intentIcon"); } catch (Exception e) {
            // For intentActivity "MoreActivity" the fallback icon name is
            // "parse_banner_icon_moreactivity"; URI targets use "parse_banner_icon_url".
            if (intentActivity.matches("^.*?\\:\\/\\/.*$"))
              intentIcon = "parse_banner_icon_url";
            else
              intentIcon = "parse_banner_icon_" + intentActivity.toLowerCase();
            }
      
      // Text is taken from the localized intentText, then the payload's "alert", then a fixed
      // phrase chosen by the target.
      try { intentText = getLocalizedString("intentText", context, jsonObject);
            if (null == intentText) throw new Exception("Empty alert");
          } catch (Exception e) {
            try { intentText = jsonObject.getString("alert");
                  if (null == intentText) throw new Exception("Empty intentText"); } catch (Exception e_) {
                  if (intentActivity.matches("^.*?\\:\\/\\/.*$"))
                    intentText = "Check this out";
                  else if (intentActivity.equals("Index"))
                    intentText = "We have missed you";
                  else if (intentActivity.equals("MoreActivity"))
                    intentText = "Get new themes";
                  else
                    intentText = "Check this out";
                } }
      
      try { intentToast = getLocalizedString("intentToast", context, jsonObject);
            if (null == intentToast) throw new Exception("Empty intentToast"); } catch (Exception e) { intentToast = ""; }
      
      (new ParseBannerTask(context, intent)).execute();
      
    } catch (JSONException e) {
      Log.e("ThemeTag", e.getMessage());
    }
  }
}
