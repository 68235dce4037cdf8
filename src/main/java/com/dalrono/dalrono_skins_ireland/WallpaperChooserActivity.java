/*
 * Lets the user pick a bundled wallpaper from a gallery of thumbnails, preview it at reduced size
 * and set it as the device wallpaper. onCreate turns the names in R.array.wallpapers into full and
 * "_small" drawable ids held in two index-aligned lists. A gallery selection stores selectedIndex
 * and decodes a preview, and the apply button writes the full resource with setWallpaper and
 * finishes. The apply button stays hidden until hideHint has run twice. Ad placements are shown on
 * entry and on back press, and onAdsFinished closes the screen when the ad result is RESULT_OK.
 */
package com.dalrono.dalrono_skins_ireland;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class WallpaperChooserActivity extends BaseAdActivity {
  
  private List<Integer> thumbnailIds = new ArrayList<Integer>();
  private List<Integer> wallpaperIds = new ArrayList<Integer>();
  
  private int selectedIndex = 0;
  private Gallery gallery;
  private ImageView previewImage;
  private View applyButton;
  private boolean firstSelectionMade = false;
  
  /**
   * Doubles the sample size while both halved sides stay above 200 high and 240 wide. An image of
   * height 800 and width 960 gives halves 400 and 480, so inSampleSize becomes 2; the next test,
   * 200 > 200, fails and it decodes at 400 by 480. Height 150 and width 300 enters on width, but
   * 75 > 200 fails and the size stays 1.
   */
  private static int calculateInSampleSize(BitmapFactory.Options options) {
      
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if (height > 200 || width > 240) {

      final int halfHeight = height / 2;
      final int halfWidth = width / 2;

    // Calculate the largest inSampleSize value that is a power of 2 and keeps both
    // height and width larger than the requested height and width.
    while ((halfHeight / inSampleSize) > 200 && (halfWidth / inSampleSize) > 240) {
      inSampleSize *= 2;
    }
    }

    return inSampleSize;
  }
  
  @Override 
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    this.adManager = new AdManager(this);
    this.adManager.showAdPlacement("ewc");
    
    
    Resources res = getResources();
    String packageName = getApplication().getPackageName();
    
    String[] files = res.getStringArray(R.array.wallpapers);
    
    if (files.length > 0) {
    
      for (int i = 0; i < files.length; i++) {
  
        int currentId = 0;
        int smallId = 0;
        
        try {
          // getIdentifier returns 0 when no resource has that name.
          currentId = res.getIdentifier(files[i], "drawable", packageName);
        } catch (Exception e) {
          Log.e("ThemeTag", e.getMessage());
        }
        
        if (0 != currentId) {

          try {
            smallId = res.getIdentifier(files[i] + "_small", "drawable", packageName);
          } catch (Exception e) {
            Log.e("ThemeTag", e.getMessage());
          }
          
          // Only names with both a full and a "_small" drawable are kept, and both lists grow
          // together, so one index means the same wallpaper in each.
          if (0 != smallId) {
            
            this.wallpaperIds.add(currentId);
            this.thumbnailIds.add(smallId);
          }
        }
      }
    }
    
    if (this.thumbnailIds.isEmpty()) {
      
      Toast.makeText(this, "No wallpapers to select from", Toast.LENGTH_SHORT).show();     
      this.finish();
    
    } else {
      
      // With one wallpaper this pre-arms hideHint so the gallery's first selection event shows the
      // apply button; applyButton is not read yet because firstSelectionMade is still false.
      if (1 == thumbnailIds.size()) {
        this.selectedIndex = 0;
        this.hideHint();
      }
      
      setContentView(R.layout.wallpaper_chooser);
      
      gallery = (Gallery) findViewById(R.id.gallery);
      gallery.setAdapter(new WallpaperAdapter(this));
      
      previewImage = (ImageView) findViewById(R.id.galleryItemImage);
      previewImage.setWillNotCacheDrawing(true);
      previewImage.setDrawingCacheEnabled(false);
      
      gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
          hideHint();
        }
      });

      gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
          hideHint();
          showPreview(position);
        }

        public void onNothingSelected(AdapterView<?> parent) {}
      });
      
      applyButton = findViewById(R.id.galleryItemButton);
      applyButton.setOnClickListener(new View.OnClickListener() {
          
        @Override
        public void onClick(View v) {
          applyWallpaper();
        }
      });
    }    
  }
  
  protected final void applyWallpaper() {
    
    try {
      // selectedIndex is 0 until showPreview changes it. The stream is closed whether or not
      // setWallpaper succeeds, and the activity finishes in both the OK and the CANCELED case.
      InputStream wallpaper = getResources().openRawResource(wallpaperIds.get(selectedIndex));
      try {
        setWallpaper(wallpaper);
      } finally {
        wallpaper.close();
      }
      setResult(RESULT_OK);
      Toast.makeText(this, "Wallpaper applied", Toast.LENGTH_SHORT).show();     
    } catch (IOException e) {
      setResult(RESULT_CANCELED);
      Log.e("ThemeTag", e.getMessage());
    }
    
    this.finish();
  }
  
  protected final void showPreview(int index) {
    
    selectedIndex = index;
    
    try {
      Resources resources = getResources();
      int currentId = wallpaperIds.get(index);
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      // This pass only fills outWidth and outHeight; the second decode reads pixels at the
      // computed sample size. Any failure leaves the previous preview in place.
      BitmapFactory.decodeResource(resources, currentId, options);
      options.inSampleSize = WallpaperChooserActivity.calculateInSampleSize(options);
      options.inJustDecodeBounds = false;
      previewImage.setImageBitmap(BitmapFactory.decodeResource(resources, currentId, options));
    } catch (Exception e) {}
  }
  
  protected final void hideHint() {    
    // The first call only sets the flag; a later call reveals the button and removes the hint, and
    // only once, because the button is then no longer INVISIBLE.
    if (firstSelectionMade && applyButton.getVisibility() == View.INVISIBLE) {
      applyButton.setVisibility(View.VISIBLE);
      findViewById(R.id.galleryItemHint).setVisibility(View.GONE);
    }
    
    firstSelectionMade = true;
  }
  
  @Override
  public final void onAdsFinished() {
    switch (this.getAdResult()) {
      case RESULT_OK:
        this.finish();
        break;
      default:
        break;
    }
    
    this.setAdResult(0);  
  }
  
  @Override
  public void onBackPressed() {
    // super.onBackPressed is not called, so the screen closes only through onAdsFinished or
    // applyWallpaper.
    this.adManager.showAdPlacement("bpwc");
  }
  
  public final class WallpaperAdapter extends BaseAdapter {
    public WallpaperAdapter(Context c) {
      context = c;
    }

    public final int getCount() {
      return wallpaperIds.size();
    }

    public final Object getItem(int position) {
      return position;
    }

    public final long getItemId(int position) {
      return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
      // A new ImageView is built for every position; convertView is not reused.
      ImageView i = new ImageView(context);
      i.setImageResource(thumbnailIds.get(position));
      return i;
    }

    private Context context;    
  }
}
