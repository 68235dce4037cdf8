/*
 * Robolectric tests for the two wallpaper screens. The chooser must show one previewable wallpaper
 * and, on its button, toast, finish and set the system wallpaper; its private sample-size helper
 * must return set power-of-two factors; the WallpaperActivity button must start the chooser; and
 * back must finish both screens.
 */
package com.dalrono.dalrono_skins_ireland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

  @Test
  public void chooserPreviewsAndAppliesTheWallpaper() {
    WallpaperChooserActivity chooser = Robolectric.buildActivity(WallpaperChooserActivity.class).setup().get();
    // Idles the main looper so work the chooser posts while loading its preview finishes before
    // the views are checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, ((Gallery) chooser.findViewById(R.id.gallery)).getCount());
    assertNotNull(((ImageView) chooser.findViewById(R.id.galleryItemImage)).getDrawable());
    View apply = chooser.findViewById(R.id.galleryItemButton);
    assertEquals(View.VISIBLE, apply.getVisibility());
    // With a wallpaper shown, the apply button is visible and the hint stays gone.
    assertEquals(View.GONE, chooser.findViewById(R.id.galleryItemHint).getVisibility());

    // One click must toast, finish the chooser and hand a bitmap to WallpaperManager, whose shadow
    // keeps it as the system wallpaper.
    apply.performClick();
    assertEquals("Wallpaper applied", ShadowToast.getTextOfLatestToast());
    assertTrue(chooser.isFinishing());
    assertNotNull(shadowOf(WallpaperManager.getInstance(RuntimeEnvironment.getApplication()))
        .getBitmap(WallpaperManager.FLAG_SYSTEM));
  }

  @Test
  public void previewSampleSizeHalvesUntilItFits() throws Exception {
    // The helper is private and static, so it is reached by reflection and invoked with a null
    // receiver.
    Method sampleSize = WallpaperChooserActivity.class.getDeclaredMethod("calculateInSampleSize", BitmapFactory.Options.class);
    sampleSize.setAccessible(true);
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.outWidth = 240;
    options.outHeight = 200;
    // invoke returns a boxed Integer, so assertEquals(Object, Object) compares it with the boxed
    // literal; a long literal would never be equal. Here 240x200 expects 1, 1920x1600 expects 4
    // and the wide 4000x600 expects 2.
    assertEquals(1, sampleSize.invoke(null, options));
    options.outWidth = 1920;
    options.outHeight = 1600;
    assertEquals(4, sampleSize.invoke(null, options));
    options.outWidth = 4000;
    options.outHeight = 600;
    assertEquals(2, sampleSize.invoke(null, options));
  }

  @Test
  public void wallpaperScreenButtonOpensTheChooser() {
    WallpaperActivity wallpapers = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
    wallpapers.findViewById(R.id.wallpaperButton).performClick();
    // getNextStartedActivity reads the intent Robolectric recorded; the chooser is not actually
    // launched.
    assertEquals(WallpaperChooserActivity.class.getName(),
        shadowOf(wallpapers).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void backLeavesBothWallpaperScreens() {
    WallpaperActivity wallpapers = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
    // Each screen is built on its own, so back is checked without one having started the other.
    wallpapers.onBackPressed();
    assertTrue(wallpapers.isFinishing());
    WallpaperChooserActivity chooser = Robolectric.buildActivity(WallpaperChooserActivity.class).setup().get();
    chooser.onBackPressed();
    assertTrue(chooser.isFinishing());
  }
}
