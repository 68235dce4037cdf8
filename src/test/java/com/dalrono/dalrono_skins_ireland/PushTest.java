/*
 * Robolectric tests of the push path. A broadcast shaped like a Parse push reaches PushReceiver,
 * which parses its fields into static fields and fills in defaults that depend on the target.
 * ParseBannerTask then posts a banner, and tapping it opens the target. Other tests reach private
 * static methods of PushReceiver and PushApplication by reflection: one set checks which installed
 * app handles a seeded push, another when the installation is registered again.
 */
package com.dalrono.dalrono_skins_ireland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void runBannerTasksInPlace() {
    // Runs each AsyncTask on the calling thread, so the banner task has posted its notification by
    // the time the main looper has idled.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
  }

  /** The broadcast that Parse's push service delivers for a push carrying this data. */
  private Intent push(String json) {
    // The JSON travels as the com.parse.Data extra of a broadcast limited to this package.
    return new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
        .putExtra("com.parse.Data", json);
  }

  /** Delivers the push to the app and returns the notification it posted. */
  private Notification receive(String json) {
    app.sendBroadcast(push(json));
    shadowOf(Looper.getMainLooper()).idle();
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Takes the first posted notification; each test calls this helper at most once.
    return shadowOf(notifications).getAllNotifications().get(0);
  }

  /** Taps the notification and returns the last activity that the app started. */
  private Intent open(Notification notification) throws Exception {
    // Sending the content intent acts as the tap; the loop keeps the last start it caused, so an
    // intermediate start does not hide the final screen.
    notification.contentIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = null;
    for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
      started = next;
    }
    return started;
  }

  @Test
  public void pushShowsItsBannerAndOpensTheNamedScreen() throws Exception {
    // No style is given, so the banner uses the custom layout, and its button shows the alert
    // text.
    Notification banner = receive("{\"alert\":\"New themes are here\",\"intentActivity\":\"WallpaperActivity\","
        + "\"intentToast\":\"Pick one\",\"intentColor\":\"blue\",\"intentTheme\":\"light\"}");
    assertEquals("New themes are here", banner.tickerText.toString());
    assertEquals(R.drawable.header, banner.icon);
    assertEquals(R.layout.parse_banner, banner.contentView.getLayoutId());
    TextView button = (TextView) banner.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.parse_banner_button);
    assertEquals("New themes are here", button.getText().toString());
    assertEquals("com.parse.push.intent.DELETE", shadowOf(banner.deleteIntent).getSavedIntent().getAction());

    Intent started = open(banner);
    assertEquals(WallpaperActivity.class.getName(), started.getComponent().getClassName());
    // The opened screen carries a flag saying it came from a push, and the push's toast text is
    // shown.
    assertTrue(started.getBooleanExtra(app.getPackageName() + ".fromParse", false));
    assertEquals("Pick one", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void defaultStylePushOpensIndexOrAUrl() throws Exception {
    // Style "default" selects the standard layout, titled with the app name and showing the alert.
    Notification banner = receive("{\"alert\":\"We have news\",\"intentActivity\":\"Index\",\"intentStyle\":\"default\"}");
    assertEquals(app.getString(R.string.appName), banner.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("We have news", banner.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(Index.class.getName(), open(banner).getComponent().getClassName());

    // Changing the static target after the banner was posted changes where the same tap leads, so
    // the target is read when the tap arrives; a URL target opens as a view intent for that URL.
    PushReceiver.intentActivity = "http://example.com/themes";
    Intent started = open(banner);
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("http://example.com/themes", started.getDataString());
  }

  @Test
  public void missingOrInvalidFieldsTakeTheTargetsDefaults() {
    PushReceiver receiver = new PushReceiver();
    // Every invalid value falls back to its default: an unknown activity becomes MoreActivity,
    // whose defaults are custom style, green, dark, its own icon and text, and an empty toast.
    receiver.onPushReceive(app, push("{\"intentActivity\":\"NoSuchActivity\",\"intentStyle\":\"fancy\","
        + "\"intentColor\":\"pink\",\"intentTheme\":\"grey\",\"intentIcon\":\"star\"}"));
    assertEquals("MoreActivity", PushReceiver.intentActivity);
    assertEquals("custom", PushReceiver.intentStyle);
    assertEquals("green", PushReceiver.intentColor);
    assertEquals("dark", PushReceiver.intentTheme);
    assertEquals("parse_banner_icon_moreactivity", PushReceiver.intentIcon);
    assertEquals("Get new themes", PushReceiver.intentText);
    assertEquals("", PushReceiver.intentToast);

    // Defaults follow the target: Index gets blue with its own icon and text, and a URL target
    // gets orange with the URL icon.
    receiver.onPushReceive(app, push("{\"intentActivity\":\"Index\"}"));
    assertEquals("blue", PushReceiver.intentColor);
    assertEquals("parse_banner_icon_index", PushReceiver.intentIcon);
    assertEquals("We have missed you", PushReceiver.intentText);

    receiver.onPushReceive(app, push("{\"intentActivity\":\"market://details?id=x\"}"));
    assertEquals("orange", PushReceiver.intentColor);
    assertEquals("parse_banner_icon_url", PushReceiver.intentIcon);
    assertEquals("Check this out", PushReceiver.intentText);

    // WallpaperActivity defaults to red, and an icon given as a URL is kept as it is for the
    // banner task to download.
    receiver.onPushReceive(app, push("{\"intentActivity\":\"WallpaperActivity\",\"intentIcon\":\"http://example.com/i.png\"}"));
    assertEquals("red", PushReceiver.intentColor);
    assertEquals("http://example.com/i.png", PushReceiver.intentIcon);
  }

  @Test
  public void textPrefersTheLanguageThenTheTextThenTheAlert() {
    PushReceiver receiver = new PushReceiver();
    // With the default locale's language en, the _en key wins over intentText, which wins over
    // alert; the toast text follows the same language rule.
    receiver.onPushReceive(app, push("{\"intentText_en\":\"Hello\",\"intentText\":\"Hi\",\"alert\":\"Hey\","
        + "\"intentToast_en\":\"Welcome\"}"));
    assertEquals("Hello", PushReceiver.intentText);
    assertEquals("Welcome", PushReceiver.intentToast);
    receiver.onPushReceive(app, push("{\"intentText\":\"Hi\",\"alert\":\"Hey\"}"));
    assertEquals("Hi", PushReceiver.intentText);
    receiver.onPushReceive(app, push("{\"alert\":\"Hey\"}"));
    assertEquals("Hey", PushReceiver.intentText);
  }

  /**
   * Registers a package that resembles another skin: a notification channel in its application
   * metadata, the given activities under its package name, and a receiver named PushReceiver.
   */
  private void installSkin(String packageName, String channel, String... activities) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    info.applicationInfo.metaData = new Bundle();
    info.applicationInfo.metaData.putString("com.parse.push.notification_channel", channel);
    info.activities = new ActivityInfo[activities.length];
    for (int i = 0; i < activities.length; i++) {
      info.activities[i] = new ActivityInfo();
      info.activities[i].name = packageName + "." + activities[i];
    }
    info.receivers = new ActivityInfo[] {new ActivityInfo()};
    info.receivers[0].name = packageName + ".PushReceiver";
    shadowOf(app.getPackageManager()).installPackage(info);
  }

  /** How many of the seeds 0 to seeds - 1 this app handles. */
  private int handledOf(int seeds, String channels) throws Exception {
    // shouldHandlePush is private and static, so it is called by reflection with a null receiver.
    Method shouldHandlePush = PushReceiver.class.getDeclaredMethod("shouldHandlePush", Context.class, Intent.class);
    shouldHandlePush.setAccessible(true);
    int handled = 0;
    for (int seed = 0; seed < seeds; seed++) {
      // For seed 0 and no channels the data is {"intentSeed":"0"}, and the channels are joined
      // with | as in the test below.
      String json = "{\"intentSeed\":\"" + seed + "\"" + (channels == null ? "" : ",\"intentChannels\":\"" + channels + "\"") + "}";
      if ((Boolean) shouldHandlePush.invoke(null, app, push(json))) handled++;
    }
    return handled;
  }

  @Test
  public void theSeedPicksOneOfTheInstalledSkinsOnTheChannel() throws Exception {
    // With these two packages installed, this app still handles both seeds.
    installSkin("com.dalrono.dalrono_skins_wales", "other skins", "Index", "MoreActivity");
    installSkin("com.dalrono.dalrono_skins_france", "dalrono skins", "Index");
    assertEquals(2, handledOf(2, null));

    // One more package on the second package's channel, with both Index and MoreActivity, makes
    // this app handle one seed in two. Naming both channels then makes it handle two seeds in six.
    installSkin("com.dalrono.dalrono_skins_scotland", "dalrono skins", "Index", "MoreActivity");
    assertEquals(1, handledOf(2, null));
    assertEquals(2, handledOf(6, "dalrono skins|other skins"));
  }

  @Test
  public void offlineRegistrationIsMarkedToBeTriedAgain() throws Exception {
    // The state is saved as just checked and registration starts; the loop idles the main looper
    // for up to a minute, 600 rounds of 100 ms, until the last-checked time drops to 0.
    PushApplication.saveCheckState(true);
    ((PushApplication) app).registerInstallation();
    for (int i = 0; i < 600 && PushApplication.prefs.getLong(PushApplication.lastCheckedKey, 0) != 0; i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // A last-checked time of 0 and an empty version name are what mark the registration to be
    // tried again.
    assertEquals(0, PushApplication.prefs.getLong(PushApplication.lastCheckedKey, -1));
    assertEquals("", PushApplication.prefs.getString(PushApplication.versionNameKey, null));
  }

  @Test
  public void aStaleCheckClearsParsesCacheAtStart() throws Exception {
    // Stale directories are made beside the cache directory and inside it; with the check state
    // saved as not done, onCreate must delete both.
    File parseDir = new File(app.getCacheDir().getParent(), "app_Parse/stale");
    File keyValueCache = new File(app.getCacheDir(), "ParseKeyValueCache/stale");
    assertTrue(parseDir.mkdirs() && keyValueCache.mkdirs());
    PushApplication.saveCheckState(false);
    app.onCreate();
    assertFalse(parseDir.exists());
    assertFalse(keyValueCache.exists());
  }

  @Test
  public void installationIsCheckedAgainAfterFiveDaysOrANewVersion() throws Exception {
    // wasCheckedRecently is private and static, so it is reached by reflection.
    Method wasCheckedRecently = PushApplication.class.getDeclaredMethod("wasCheckedRecently");
    wasCheckedRecently.setAccessible(true);
    PushApplication.saveCheckState(true);
    assertTrue((Boolean) wasCheckedRecently.invoke(null));
    // Shifting the saved time by 432,000, five days in seconds, is enough for the check to count
    // as not recent.
    PushApplication.lastCheckedTime += 5 * 24 * 60 * 60;
    assertFalse((Boolean) wasCheckedRecently.invoke(null));
    PushApplication.saveCheckState(true);
    // A different version name also makes the check due, until the state is saved again with that
    // version.
    PushApplication.versionName = "2.0";
    assertFalse((Boolean) wasCheckedRecently.invoke(null));
    PushApplication.saveCheckState(true);
    assertTrue((Boolean) wasCheckedRecently.invoke(null));
    // Saving the state as not done makes the check due at once.
    PushApplication.saveCheckState(false);
    assertFalse((Boolean) wasCheckedRecently.invoke(null));
  }
}
