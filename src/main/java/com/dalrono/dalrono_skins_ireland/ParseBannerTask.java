/*
 * Builds and posts the notification for one push from the values PushReceiver last parsed. Those
 * values are copied into the task when it is constructed, so it has to be created right after the
 * receiver has filled them. doInBackground resolves the icon: it fetches it over the network when
 * the icon value is a URL, and otherwise loads a drawable by that name. onPostExecute, on the main
 * thread, puts the icon and text into either a custom banner layout or the standard notification
 * layout and posts the result.
 */
package com.dalrono.dalrono_skins_ireland;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.net.URL;

/** Shows the banner notification of the push that PushReceiver has just read. */
public class ParseBannerTask extends AsyncTask<Void, Void, Bitmap> {

  private Context context;
  private Intent intent;
  /** This push's fields, kept before a later push overwrites PushReceiver's. */
  private String intentIcon = PushReceiver.intentIcon, intentText = PushReceiver.intentText,
      intentStyle = PushReceiver.intentStyle, intentTheme = PushReceiver.intentTheme, intentColor = PushReceiver.intentColor;

  public ParseBannerTask(Context context, Intent intent) {
    this.context = context;
    this.intent = intent;
  }

  /**
   * Looks up a drawable by its resource name at run time; getIdentifier gives 0 when no drawable
   * has that name.
   */
  private int getDrawableId(String name) {
    return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
  }

  @Override
  protected Bitmap doInBackground(Void... params) {
    
    String iconName = intentIcon;
    
    if (iconName.matches("^.*?\\:\\/\\/.*$")) {
      try {
        InputStream in = new URL(iconName).openStream();
        Bitmap icon;
        try {
          icon = BitmapFactory.decodeStream(in);
        } finally {
          in.close();
        }
        // decodeStream gives null for data it cannot decode; that case, like a failed download,
        // falls through to the fixed URL icon drawable.
        if (null != icon) return icon;
      } catch (Exception e) {
        Log.e("ThemeTag", "Parse: banner icon not downloaded, " + e.getMessage());
      }
      iconName = "parse_banner_icon_url";
    }
    
    return BitmapFactory.decodeResource(context.getResources(), getDrawableId(iconName));
  }

  @Override
  protected void onPostExecute(Bitmap icon) {
    
    // The cast keeps the clock's low 32 bits, so the id may be negative. It serves as the
    // notification id and as the request code of both pending intents, so banners posted at
    // different moments get separate pending intents instead of updating each other's extras.
    int id = (int) System.currentTimeMillis();
    
    Intent openIntent = new Intent("com.parse.push.intent.OPEN");
    openIntent.setPackage(context.getPackageName());
    // Both broadcasts carry the push's own extras and are limited to this package, so whatever
    // handles the tap or the dismissal sees the original push data.
    openIntent.putExtras(intent.getExtras());
    Intent deleteIntent = new Intent("com.parse.push.intent.DELETE");
    deleteIntent.setPackage(context.getPackageName());
    deleteIntent.putExtras(intent.getExtras());
    
    Notification notification = new Notification(R.drawable.header,
                                                 intentText,
                                                 System.currentTimeMillis());
    notification.flags = Notification.FLAG_AUTO_CANCEL;
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    notification.deleteIntent = PendingIntent.getBroadcast(context, id, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    
    // Only the exact value "custom" selects the banner layout; any other style uses the platform
    // layout titled with the app name.
    if (intentStyle.equals("custom")) {
      RemoteViews banner = new RemoteViews(context.getPackageName(), R.layout.parse_banner);
      // Drawable names are built from theme and color: theme "light" with color "blue" gives
      // parse_banner_bkg_light_blue, and the button below gets parse_banner_button_blue.
      banner.setInt(R.id.parse_banner, "setBackgroundResource",
                    getDrawableId("parse_banner_bkg_" + intentTheme + "_" + intentColor));
      banner.setImageViewBitmap(R.id.parse_banner_icon, icon);
      banner.setTextViewText(R.id.parse_banner_button, intentText);
      banner.setInt(R.id.parse_banner_button, "setBackgroundResource",
                    getDrawableId("parse_banner_button_" + intentColor));
      notification.contentView = banner;
      // The custom branch has to set the tap intent itself, while setLatestEventInfo below sets it
      // as part of filling the standard layout.
      notification.contentIntent = pendingIntent;
    } else {
      notification.setLatestEventInfo(context,
                                      context.getString(R.string.appName),
                                      intentText,
                                      pendingIntent);
    }
    
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(id, notification);
  }
}
