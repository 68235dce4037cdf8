/*
 * Robolectric tests for the reminder alarms. Each firing test starts Index, sends the scheduled
 * alarm whose pending intent has a matching "id" extra, drains the main looper and reads the
 * notification posted under 100 plus that id. Alarm 10 must ask for a rating and open the Play
 * Store page, alarm 20 must offer the wallpapers, and id 30 must post nothing.
 */
package com.dalrono.dalrono_skins_ireland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class UpTest {

  /**
   * Robolectric gives each test a fresh application, so the empty-list check in
   * otherAlarmsPostNothing sees only its own posts.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

  /** Launches the app and fires the reminder alarm it scheduled under that number. */
  private Notification fire(int alarmNo) throws Exception {
    Robolectric.buildActivity(Index.class).setup();
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
      // An alarm with no "id" extra reads as 0 and so never matches 10 or 20; every match is sent,
      // not just the first.
      if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", 0) == alarmNo) {
        alarm.operation.send();
      }
    }
    // Sending only queues the broadcast; idling the main looper lets Up run and post before the
    // lookup.
    shadowOf(Looper.getMainLooper()).idle();
    // Alarm 10 is looked up as notification 110; if nothing was posted this is null and the caller
    // fails with a NullPointerException.
    return shadowOf(notifications).getNotification(100 + alarmNo);
  }

  @Test
  public void firstAlarmAsksForARating() throws Exception {
    Notification notification = fire(10);
    assertEquals(app.getString(R.string.notificationRateTitle), notification.tickerText.toString());
    assertEquals(app.getString(R.string.notificationRateFrom), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals(R.drawable.header, notification.icon);
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals("market://details?id=com.dalrono.dalrono_skins_ireland", tap.getDataString());
  }

  @Test
  public void secondAlarmOffersTheWallpapers() throws Exception {
    Notification notification = fire(20);
    assertEquals(app.getString(R.string.notificationWallpapersTitle), notification.tickerText.toString());
    assertEquals(app.getString(R.string.notificationWallpapersMessage), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(WallpaperActivity.class.getName(), tap.getComponent().getClassName());
  }

  @Test
  public void otherAlarmsPostNothing() {
    // Calls the receiver directly, so no activity or alarm is involved and only Up's handling of
    // an unmatched id is tested.
    new Up().onReceive(app, new Intent(app, Up.class).putExtra("id", 30));
    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
  }
}
