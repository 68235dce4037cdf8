/*
 * A runnable harness rather than a check. Its single test starts whatever activity the launcher
 * intent names and finds its WebView. It then drives the app from system properties, printing a
 * line for each effect instead of asserting. The fields toasts and lastDialog remember what has
 * been printed, so each report shows only what the last step added, and awaitNotification compares
 * against a snapshot taken before each trigger for the same reason.
 */
package com.dalrono.dalrono_skins_ireland;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches the app as Android's launcher does and prints what it shows, then calls each
 * method named in -Dcalls on the page's "Android" interface and prints what the app did.
 * -Dalarms=10,20 fires the reminder alarms the app scheduled; -Dpush=JSON delivers a Parse push and taps its banner.
 * mvn -q test -Dtest=Launch -Dcalls=startRate,startMore
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  private int toasts = 0;
  private AlertDialog lastDialog = null;

  /**
   * Depth-first search of the view tree in child order; returns the first WebView found, or null
   * when the tree has none.
   */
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

  /**
   * An explicit intent prints its class name and an implicit one prints its action and data, so a
   * market link shows as android.intent.action.VIEW followed by its URI.
   */
  private static String describe(Intent intent) {
    return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData();
  }

  /** Prints what the app did since the last report: the activities it started, a new toast, a new dialog. */
  private void report(Activity activity) {
    // The loop drains the queue of starts recorded on the application's shadow, so each start is
    // printed once.
    for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
      System.out.println("  started: " + describe(started));
    }
    if (ShadowToast.shownToastCount() > toasts) {
      System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
      toasts = ShadowToast.shownToastCount();
    }
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Compared by reference: before any dialog both are null and nothing prints, and only a newly
    // created dialog differs from the remembered one.
    if (dialog != lastDialog) {
      System.out.println("  dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
      lastDialog = dialog;
    }
    System.out.println("  finishing: " + activity.isFinishing());
  }

  /** Lets the main looper run until the app has posted a notification that is not among those before. */
  private Notification awaitNotification(List<Notification> before) throws InterruptedException {
    // Up to 100 rounds of idling plus a 50 ms sleep, about five seconds, give work on background
    // threads, such as the banner icon download, time to post its notification.
    for (int i = 0; i < 100; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      for (Notification notification : shadowOf(notifications).getAllNotifications()) {
        if (before.contains(notification)) continue;
        // Notifications filled through the standard layout carry a title in their extras; the
        // custom banner has none, so its layout's resource name is printed instead.
        CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        System.out.println("  notification: " + notification.tickerText + (title != null
            ? " (" + title + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + ")"
            : " (banner " + app.getResources().getResourceEntryName(notification.contentView.getLayoutId()) + ")"));
        return notification;
      }
      Thread.sleep(50);
    }
    System.out.println("  no notification");
    return null;
  }

  @Test
  public void start() throws Exception {
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // The launcher class is taken from the manifest's launch intent, so the harness follows
    // whichever activity the app declares.
    Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
    WebView webView = findWebView(activity.getWindow().getDecorView());
    System.out.println("application: " + app.getClass().getName());
    System.out.println("screen: " + activity.getClass().getName() + " showing " + shadowOf(webView).getLastLoadedUrl());

    Object page = shadowOf(webView).getJavascriptInterface("Android");
    // Splitting an empty property gives one empty entry, which the blank check skips, and names
    // are trimmed so "startRate, startMore" works.
    for (String call : System.getProperty("calls", "").split(",")) {
      if (call.trim().isEmpty()) continue;
      page.getClass().getMethod(call.trim()).invoke(page);
      shadowOf(Looper.getMainLooper()).idle();
      System.out.println("Android." + call.trim() + "():");
      report(activity);
    }

    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    for (String alarmNo : System.getProperty("alarms", "").split(",")) {
      if (alarmNo.trim().isEmpty()) continue;
      System.out.println("alarm #" + alarmNo.trim() + ":");
      List<Notification> before = shadowOf(notifications).getAllNotifications();
      for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
        // Alarms are matched by their id extra as text, so -Dalarms=10 fires every scheduled alarm
        // whose id is 10.
        if (String.valueOf(shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", 0)).equals(alarmNo.trim())) {
          // send() delivers the alarm's pending intent as though the alarm had gone off.
          alarm.operation.send();
        }
      }
      Notification notification = awaitNotification(before);
      if (notification != null) {
        System.out.println("  tapping it opens: " + describe(shadowOf(notification.contentIntent).getSavedIntent()));
      }
    }

    String push = System.getProperty("push", "");
    if (!push.isEmpty()) {
      System.out.println("push " + push + ":");
      List<Notification> before = shadowOf(notifications).getAllNotifications();
      // The broadcast has the action, package and data extra that the push tests also use for a
      // Parse push.
      app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("com.parse.Data", push));
      Notification banner = awaitNotification(before);
      if (banner != null) {
        System.out.println("tapping the banner:");
        // Sending the content intent is what a tap on the banner does.
        banner.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        report(activity);
      }
    }
  }
}
