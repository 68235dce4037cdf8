/*
 * Posts one of two fixed local notifications chosen by the "id" int extra: 10 opens the market
 * details page for Index.packageName, asking for a rating, and 20 opens WallpaperActivity. Any
 * other id, including -1 when the extra is missing, posts nothing.
 */
package com.dalrono.dalrono_skins_ireland;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Up extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    int id = intent.getIntExtra("id", -1);
    
    Intent notificationIntent = null;
    String tickerText = null;
    String contentTitle = null;
    String contentText = null;
    
    switch(id) {
      case 10:
        tickerText = context.getString(R.string.notificationRateTitle);
        notificationIntent = new Intent(Intent.ACTION_VIEW,  
                                        Uri.parse("market://details?id=" + Index.packageName));
        contentTitle = context.getString(R.string.notificationRateFrom);
        contentText = context.getString(R.string.notificationRateMessage); 
        break;
      case 20:
        tickerText = context.getString(R.string.notificationWallpapersTitle);
        notificationIntent = new Intent(context, WallpaperActivity.class);
        contentTitle = context.getString(R.string.notificationWallpapersFrom);
        contentText = context.getString(R.string.notificationWallpapersMessage);
        break;
      default:
    }
                 
    // Only the two known cases set tickerText, so its null value marks an unknown id.
    if (tickerText != null) { 
      Notification notification = new Notification(R.drawable.header,
                                                   tickerText,
                                                   System.currentTimeMillis());
      // FLAG_INSISTENT repeats the sound until the notification is cancelled or the notification
      // window is opened; FLAG_AUTO_CANCEL removes it when tapped.
      notification.flags = Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
      // Using id as the request code keeps the two notifications' PendingIntents distinct.
      PendingIntent pendingIntent = PendingIntent.getActivity(context,
                                                              id,
                                                              notificationIntent,
                                                              0);
      notification.setLatestEventInfo(context,  
                                      contentTitle,
                                      contentText,
                                      pendingIntent);

      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);  
      // Notification ids are 110 for the rating and 120 for wallpapers; a repeat broadcast with
      // the same id replaces the earlier notification.
      notificationManager.notify(100 + id, notification);
    }
  }
}
