/*
 * Robolectric tests of the launcher screen Index. Each test starts it with the launch intent and
 * reaches the page's "Android" JavaScript interface through the WebView's shadow. It then invokes
 * one of that interface's methods by reflection and checks the activities, dialogs and toasts that
 * result. Installed packages, the default input method and the active network are set through
 * Robolectric shadows, and the reminder alarms are read back from the shadow alarm manager.
 */
package com.dalrono.dalrono_skins_ireland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.WebView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IndexTest {

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * setup() runs the whole create, start and resume sequence, so the page is loaded and the alarms
   * are scheduled by the time the activity is returned.
   */
  private Index launch() {
    return Robolectric.buildActivity(Index.class,
        app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
  }

  /** Calls a method of the page's "Android" interface as the page's button does. */
  private static void call(Index index, String method) throws Exception {
    WebView webView = (WebView) index.findViewById(R.id.webkit);
    Object page = shadowOf(webView).getJavascriptInterface("Android");
    // getMethod finds only public methods with no arguments, so the name must match an interface
    // method exactly; idling the main looper then runs whatever the call posted, such as a dialog
    // or toast, before the caller asserts.
    page.getClass().getMethod(method).invoke(page);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void install(String packageName) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    // Registering a bare PackageInfo is enough for getPackageInfo to succeed, which is what
    // isPackageInstalled tests.
    shadowOf(app.getPackageManager()).installPackage(info);
  }

  @Test
  public void launchShowsThePageAndSchedulesTheRemindersOnce() {
    assertTrue(app instanceof PushApplication);
    Index index = launch();
    WebView webView = (WebView) index.findViewById(R.id.webkit);
    assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
    assertTrue(shadowOf(webView).getJavascriptInterface("Android") instanceof Index.WebAppInterface);

    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
    // Launching schedules exactly two alarms, and every one of them is aimed at Up.
    assertEquals(2, scheduled.size());
    long now = System.currentTimeMillis();
    for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
      Intent intent = shadowOf(alarm.operation).getSavedIntent();
      assertEquals(Up.class.getName(), intent.getComponent().getClassName());
      // The alarm whose id extra is 10 must fire about an hour after launch, now plus 1 ×
      // 3,600,000 ms, and any other about 24 hours after; the one-minute tolerance covers the time
      // between scheduling and reading the clock here.
      long hours = intent.getIntExtra("id", 0) == 10 ? 1 : 24;
      assertEquals(now + hours * 3600 * 1000, alarm.getTriggerAtMs(), 60 * 1000);
    }

    // A second launch must not add alarms, so the count stays at two.
    launch();
    assertEquals(2, alarms.getScheduledAlarms().size());
  }

  @Test
  public void applyWithNoKeyboardOffersTheDownload() throws Exception {
    Index index = launch();
    // With no keyboard package installed, apply offers a download dialog, and its positive button
    // opens the keyboard's market page with the year-month code as referrer.
    call(index, "startApply");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.downloadGoTitle), shadowOf(dialog).getTitle().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("market://details?id=com.emoji.keyboard.dalrono&referrer=" + Index.getYearMonthCode(),
        shadowOf(index).getNextStartedActivity().getDataString());
  }

  @Test
  public void applyAsksToPickTheKeyboardUntilItIsTheDefault() throws Exception {
    install("com.emoji.keyboard.dalrono");
    // The keyboard is installed but another input method is the default, so apply only asks by
    // toast to pick it and starts nothing.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
        "com.android.inputmethod.latin/.LatinIME");
    Index index = launch();
    call(index, "startApply");
    assertEquals(app.getString(R.string.dialogSelectInput), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(index).getNextStartedActivity());

    // Once the keyboard's own input method is the default, the same call opens its skin screen and
    // names this package as the skin to show.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
        "com.emoji.keyboard.dalrono/com.cootek.smartinput5.TouchPalIME");
    call(index, "startApply");
    Intent skin = shadowOf(index).getNextStartedActivity();
    assertEquals("com.emoji.keyboard.dalrono/com.cootek.smartinput5.ui.settings.SkinActivity",
        skin.getComponent().flattenToString());
    assertEquals(app.getPackageName(), skin.getStringExtra("CURRENT_SKIN"));
  }

  @Test
  public void applyOpensTouchPalSkinsWhenItIsTheDefault() throws Exception {
    // A different keyboard package set as the default input method gets its own skin screen
    // instead.
    install("com.cootek.smartinputv5");
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
        "com.cootek.smartinputv5/com.cootek.smartinput5.TouchPalIME");
    Index index = launch();
    call(index, "startApply");
    assertEquals("com.cootek.smartinputv5/com.cootek.smartinput5.ui.settings.SkinActivity",
        shadowOf(index).getNextStartedActivity().getComponent().flattenToString());
  }

  @Test
  public void moreThemesNeedsTheNetwork() throws Exception {
    Index index = launch();
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // The current network info is saved before it is cleared, so the second half can restore a
    // connected state.
    android.net.NetworkInfo connected = connectivity.getActiveNetworkInfo();
    shadowOf(connectivity).setActiveNetworkInfo(null);
    call(index, "startMore");
    assertEquals("Internet connection needed", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(index).getNextStartedActivity());

    shadowOf(connectivity).setActiveNetworkInfo(connected);
    call(index, "startMore");
    assertEquals(MoreActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void rateOpensTheMarketPage() throws Exception {
    Index index = launch();
    call(index, "startRate");
    assertEquals("market://details?id=com.dalrono.dalrono_skins_ireland",
        shadowOf(index).getNextStartedActivity().getDataString());
    // Opening the market page also shows a toast that tells how to come back.
    assertEquals(app.getString(R.string.dialogBackToReturn), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void wallpapersOpenTheChooser() throws Exception {
    Index index = launch();
    call(index, "startWallpaper");
    assertEquals(WallpaperChooserActivity.class.getName(),
        shadowOf(index).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void backLeavesTheScreen() {
    Index index = launch();
    index.onBackPressed();
    assertTrue(index.isFinishing());
  }

  @Test
  public void yearMonthCodeIsTheTwoDigitYearAndMonth() {
    // Moving the clock with SystemClock changes the code's result, so it reads that clock; the
    // first and last month of one year give codes that differ only in the month digits, 01 and 12,
    // which shows the month is zero-padded.
    SystemClock.setCurrentTimeMillis(new GregorianCalendar(2026, Calendar.JANUARY, 15).getTimeInMillis());
    assertEquals("gradientthemes2601irelandkeyboard", Index.getYearMonthCode());
    SystemClock.setCurrentTimeMillis(new GregorianCalendar(2026, Calendar.DECEMBER, 15).getTimeInMillis());
    assertEquals("gradientthemes2612irelandkeyboard", Index.getYearMonthCode());
  }
}
