package com.dalrono.dalrono_skins_ireland;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches the app as Android's launcher does and prints what it shows, then calls each
 * method named in -Dcalls on the page's "Android" interface and prints what the app did.
 * mvn -q test -Dtest=Launch -Dcalls=startRate,startMore
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

  private static WebView findWebView(View view) {
    if (view instanceof WebView) return (WebView) view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        WebView found = findWebView(((ViewGroup) view).getChildAt(i));
        if (found != null) return found;
      }
    }
    return null;
  }

  @Test
  public void start() throws Exception {
    String packageName = RuntimeEnvironment.getApplication().getPackageName();
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
    Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
    WebView webView = findWebView(activity.getWindow().getDecorView());
    System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
    System.out.println("screen: " + activity.getClass().getName() + " showing " + shadowOf(webView).getLastLoadedUrl());

    Object page = shadowOf(webView).getJavascriptInterface("Android");
    int toasts = ShadowToast.shownToastCount();
    AlertDialog lastDialog = ShadowAlertDialog.getLatestAlertDialog();
    for (String call : System.getProperty("calls", "").split(",")) {
      if (call.trim().isEmpty()) continue;
      page.getClass().getMethod(call.trim()).invoke(page);
      shadowOf(Looper.getMainLooper()).idle();
      System.out.println("Android." + call.trim() + "():");
      Intent started = shadowOf(activity).getNextStartedActivity();
      if (started != null) {
        System.out.println("  started: " + (started.getComponent() != null
            ? started.getComponent().getClassName() : started.getAction() + " " + started.getData()));
      }
      if (ShadowToast.shownToastCount() > toasts) {
        System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
      }
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      if (dialog != lastDialog) {
        System.out.println("  dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        lastDialog = dialog;
      }
      System.out.println("  finishing: " + activity.isFinishing());
    }
  }
}
