/*
 * Sets up Parse push when the app process starts, and re-registers the device only after five days
 * or after a version change. onCreate loads the preferences, the launch time and the version name,
 * wipes Parse's on-disk data when the last successful check is stale, initializes Parse and starts
 * registerInstallation. That method saves the installation with a device-derived id and retries
 * each second until a device token appears. It then records success through saveCheckState and
 * subscribes to the push channel; a failed save records a reset state so the next launch tries
 * again.
 */
package com.dalrono.dalrono_skins_ireland;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;

import java.io.File;
import java.util.UUID;

public class PushApplication extends Application {

  /**
   * Static state assigned in onCreate; prefs and both keys must be set before saveCheckState or
   * wasCheckedRecently runs.
   */
  protected static SharedPreferences prefs = null;
  protected static String lastCheckedKey = null, versionNameKey = null;
  protected static long lastCheckedTime = 0;
  protected static String versionName = null;
  
  protected static String uniqueId = null;

  private void deleteRecursively(File fileOrDirectory) {
    if (null != fileOrDirectory) {
      if (fileOrDirectory.isDirectory()) {
        // Children go first because File.delete cannot remove a directory that still has entries.
        for (File child : fileOrDirectory.listFiles()) {
          this.deleteRecursively(child);
        }
      }
      try {
        fileOrDirectory.delete();
      } catch (Exception e) {}
    }
  }

  protected static void saveCheckState(boolean success) {
    SharedPreferences.Editor editor = prefs.edit();
    // On failure the time becomes 0 and the version an empty string, so the next
    // wasCheckedRecently sees a huge gap and a version mismatch and returns false.
    editor.putLong(lastCheckedKey, success ? lastCheckedTime : 0);
    editor.putString(versionNameKey, success ? versionName : "");
    editor.commit();
  }
  
  private static boolean wasCheckedRecently() {
    
    long lastTime = 0;
    String lastVersionName = "";
    
    try {
      lastTime = prefs.getLong(lastCheckedKey, 0);
      lastVersionName = prefs.getString(versionNameKey, "");
    } catch (Exception e) {}
    
    // Times are in seconds, so the window is 60*60*24*5 = 432000 seconds, five days; a changed
    // version name forces a new registration even inside the window.
    if ((lastCheckedTime - lastTime) < (60 * 60 * 24 * 5) && lastVersionName.equals(versionName)) {
      return true;
    }
    
    return false;
  }

  private void clearParseCache() {
  
    // Parse databases
    
    File dir = new File(this.getCacheDir().getParent(), "databases");
    
    if (dir.length() > 0) {
      for (File file : dir.listFiles()) {
        // String.matches must cover the whole name, so this removes any database starting with
        // "Parse", while the later patterns accept only the exact names "com.parse" and
        // "ParseKeyValueCache".
        if (null != file && file.getName().matches("Parse.*")) {
          this.deleteRecursively(file);
        }
      }
    }
    
    // Parse files
    
    dir = new File(this.getCacheDir().getParent(), "files");
    
    if (dir.length() > 0) {
      for (File file : dir.listFiles()) {
        if (null != file && file.getName().matches("com\\.parse")) {
          this.deleteRecursively(file);
        }
      }
    }
    
    // Parse app directory
    
    this.deleteRecursively(new File(this.getCacheDir().getParent(), "app_Parse"));
    
    // Parse cache entries
    
    dir = this.getCacheDir();
    
    if (null != dir && dir.length() > 0) {
      for (File file : dir.listFiles()) {
        if (null != file && file.getName().matches("com\\.parse|ParseKeyValueCache")) {
          this.deleteRecursively(file);
        }
      }
    }
  }

  protected final void subscribeToPush() {
    ParsePush.subscribeInBackground("dalrono skins", new SaveCallback() {
      @Override
      public final void done(ParseException e) {
        if (e != null) {
          Log.e("ThemeTag", "Parse: Failed to subscribe for push", e);
        }
      }
    });    
  }
  
  protected final void registerInstallation() {
        
    // The id is put on the installation before saving so the callback can confirm the saved record
    // carries this device's id.
    ParseInstallation.getCurrentInstallation().put("uniqueId", this.getUniqueId());
    
    ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
      
      @Override
      public final void done(ParseException e) {
      
        if (e != null) {
          Log.e("ThemeTag", "Parse: " + e.getMessage() + ", trying again later...");
          PushApplication.this.saveCheckState(false);
          return;
        }
        
        String deviceToken = (String) ParseInstallation.getCurrentInstallation().get("deviceToken");
        String uniqueId = (String) ParseInstallation.getCurrentInstallation().get("uniqueId");
        
        // Only a present device token plus a matching id count as success; only then is the check
        // stored and the channel subscription started.
        if (null != deviceToken && uniqueId.equals(PushApplication.this.getUniqueId())) {
          PushApplication.this.saveCheckState(true);
          PushApplication.this.subscribeToPush();
          return;
        }
        
        // Wait until deviceToken is ready
        
        new Handler().postDelayed(new Runnable() {
          public final void run() {
            // Each retry saves again and lands back in this callback, so the loop repeats every
            // 1000 ms until a token appears or a save fails.
            PushApplication.this.registerInstallation();
          }
        }, 1000);
      }
      
    });
  }
  
  protected final String getUniqueId() {
    
    if (null == uniqueId) {
      TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
          
      String tmDevice = "" + tm.getDeviceId();
      String tmSerial = "" + tm.getSimSerialNumber();            
      String androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
      // The "" + prefix turns a null result into the text "null" before hashCode. The high 64 bits
      // come from the ANDROID_ID hash; the low 64 bits combine the device-id hash shifted left 32
      // bits with the SIM serial hash.
      UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
      
      uniqueId = deviceUuid.toString();
    }
    
    return uniqueId;
  }

  public void onCreate() {
    super.onCreate();
    
    PushApplication.prefs = this.getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
    lastCheckedKey = this.getPackageName() + ":parse-lastChecked";
    versionNameKey = this.getPackageName() + ":parse-versionName";
    
    try {
      lastCheckedTime = System.currentTimeMillis()/1000;
      // If this throws, versionName stays null and wasCheckedRecently can never return true, since
      // equals(null) is false.
      versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
    } catch (Exception e) {}
    
    if (!wasCheckedRecently()) {
      clearParseCache();
    }
        
    try {
      Parse.initialize(this,
                       "YOUR_PARSE_APPLICATION_ID",
                       "YOUR_PARSE_CLIENT_KEY");
    } catch (Exception e) {}
    
    // Registration runs after Parse.initialize because the installation and push calls use the
    // initialized client.
    if (!wasCheckedRecently()) {  
      registerInstallation();
    }
  }
}
