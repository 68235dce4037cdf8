/*
 * Robolectric tests of MoreActivity. They cover its page asset, the "Android" interface methods
 * that open market pages, check installs and close the screen, and its closing when there is no
 * network. They also cover the themes feed, which it caches in SharedPreferences for a day. The
 * feed's location lives in two static fields of MoreActivity, which the tests point at local files
 * and set back after each test.
 */
package com.dalrono.dalrono_skins_ireland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.webkit.WebView;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The static values are captured when each test instance is created, before that test changes
   * them.
   */
  private final String feedBase = MoreActivity.encodedJsonBase;
  private final String feedName = MoreActivity.jsonFileName;

  @After
  public void restoreFeed() {
    MoreActivity.encodedJsonBase = feedBase;
    MoreActivity.jsonFileName = feedName;
  }

  private static MoreActivity.WebAppInterface page(MoreActivity more) {
    WebView webView = (WebView) more.findViewById(R.id.webkit);
    return (MoreActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
  }

  /** Points the themes feed at a local file. */
  private void feedFrom(File file) {
    // The base is stored Base64-encoded, so the file: scheme is encoded the same way and the
    // absolute path becomes the file name.
    MoreActivity.encodedJsonBase = Base64.encodeToString("file:".getBytes(), Base64.DEFAULT);
    MoreActivity.jsonFileName = file.getAbsolutePath();
  }

  @Test
  public void showsThePageWhoseCallsOpenThemesAndGoBack() {
    MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
    assertEquals("file:///android_asset/more.html",
        shadowOf((WebView) more.findViewById(R.id.webkit)).getLastLoadedUrl());
    MoreActivity.WebAppInterface page = page(more);

    page.visitTheme("com.dalrono.dalrono_skins_scotland");
    assertEquals("market://details?id=com.dalrono.dalrono_skins_scotland",
        shadowOf(more).getNextStartedActivity().getDataString());
    page.visitAuthorPage();
    assertEquals("market://search?q=pub:" + app.getString(R.string.authorName),
        shadowOf(more).getNextStartedActivity().getDataString());

    PackageInfo installed = new PackageInfo();
    installed.packageName = "com.dalrono.dalrono_skins_scotland";
    shadowOf(app.getPackageManager()).installPackage(installed);
    // Only the package registered just above reports true; an unregistered name reports false.
    assertTrue(page.isPackageInstalled("com.dalrono.dalrono_skins_scotland"));
    assertFalse(page.isPackageInstalled("com.dalrono.dalrono_skins_wales"));

    page.goBack();
    assertTrue(more.isFinishing());
  }

  @Test
  public void pageErrorToastsAndCloses() {
    MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
    // A page error shows a toast and finishes the screen.
    page(more).getBackError();
    assertEquals("An error occured", ShadowToast.getTextOfLatestToast());
    assertTrue(more.isFinishing());
  }

  @Test
  public void backLeavesTheScreen() {
    MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
    more.onBackPressed();
    assertTrue(more.isFinishing());
  }

  @Test
  public void closesWithNoNetwork() {
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network the screen finishes during setup.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    assertTrue(Robolectric.buildActivity(MoreActivity.class).setup().get().isFinishing());
  }

  @Test
  public void themesJsonIsCachedForADay() throws Exception {
    File feed = folder.newFile("themes.json");
    String themes = "{\"s\":[\"com.dalrono.dalrono_skins_scotland\"],\"m\":{},\"a\":{}}";
    try (FileWriter out = new FileWriter(feed)) {
      out.write(themes + "\n");
    }
    feedFrom(feed);
    SharedPreferences prefs = app.getSharedPreferences(MoreActivity.packageName, 0);
    long now = System.currentTimeMillis();
    // The cache is given a date one hour old and marker contents; being within a day, the marker
    // is returned and the file is not read.
    prefs.edit().putLong("jsonDate", now - 60 * 60 * 1000L).putString("jsonContents", "{\"cached\":1}").commit();
    MoreActivity.WebAppInterface page = page(Robolectric.buildActivity(MoreActivity.class).setup().get());
    assertEquals("{\"cached\":1}", page.getThemesJson());

    // Moving the date back 25 hours makes the cache stale, so the file is read. The expected value
    // has no trailing newline although the file has one, and the fresh contents and a date of now
    // or later are stored.
    prefs.edit().putLong("jsonDate", now - 25 * 60 * 60 * 1000L).commit();
    assertEquals(themes, page.getThemesJson());
    assertEquals(themes, prefs.getString("jsonContents", ""));
    assertTrue(prefs.getLong("jsonDate", 0) >= now);
  }

  @Test
  public void failedDownloadGivesTheEmptyShapeAndCachesNothing() {
    // A missing file makes the download fail; the page gets a feed with empty lists and maps, and
    // the preferences stay untouched.
    feedFrom(new File(folder.getRoot(), "missing.json"));
    MoreActivity.WebAppInterface page = page(Robolectric.buildActivity(MoreActivity.class).setup().get());
    assertEquals("{\"s\":[],\"m\":{},\"a\":{}}", page.getThemesJson());
    SharedPreferences prefs = app.getSharedPreferences(MoreActivity.packageName, 0);
    assertFalse(prefs.contains("jsonContents"));
    assertFalse(prefs.contains("jsonDate"));
  }
}
