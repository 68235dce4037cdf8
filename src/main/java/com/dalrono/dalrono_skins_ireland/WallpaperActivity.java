/*
 * Shows a wallpaper screen where each action records a result code and shows an ad, and
 * onAdsFinished later acts on that code.
 */
package com.dalrono.dalrono_skins_ireland;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class WallpaperActivity extends BaseAdActivity {
  
  @Override 
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.layoutmain_wallpaper);
    
    
    this.adManager = new AdManager(this);
    this.adManager.showAdPlacement("ewm");

    Button selectWallpaperButton = (Button) findViewById(R.id.wallpaperButton);
    selectWallpaperButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The code must be set before the ad shows, so that onAdsFinished opens the chooser when
        // the ad ends.
        setAdResult(9991);
        adManager.showAdPlacement("swcm");
      }
    });  
  }

  @Override
  public final void onAdsFinished() {
    switch (this.getAdResult()) {
      case RESULT_OK:
        this.finish();
        break;
      case 9991:
        try {
          startActivity(new Intent(this, WallpaperChooserActivity.class));
        } catch (Exception e) {
          Log.e("ThemeTag", e.getMessage());
        }
        break;
    }
    
    // Resetting to 0 keeps a later ad from repeating this action.
    this.setAdResult(0);  
  }
  
  @Override
  public void onBackPressed() {
    // Super is not called, so back only shows an ad; the screen closes only when onAdsFinished
    // sees RESULT_OK.
    this.adManager.showAdPlacement("bpwm");
  }
}
