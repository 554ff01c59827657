/*
 * Schedules and shows a reminder notification. setAlarm puts the title and message into a
 * broadcast PendingIntent and hands it to AlarmManager. When the alarm fires, onReceive holds a
 * partial wake lock while it creates the channel (Android O and later) and posts the notification.
 * The fixed request code 123 means a new setAlarm replaces the pending alarm, and the fixed id
 * 1234 means a new notification replaces the one on screen.
 */
package com.torrotia.alarm;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.torrotia.MainActivity;
import com.torrotia.R;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

  /**
   * Used as the channel id, its user-visible name and its description alike.
   */
  private static String NOTIFICATION_CHANNEL = "TorroTiaNotification";
  /**
   * Extra keys that link setAlarm, which writes them, to raiseAlarm, which reads them.
   */
  private static String NOTIFICATION_TITLE = "NotificationTitle";
  private static String NOTIFICATION_MSG = "NotificationMsg";
  private PowerManager.WakeLock wakeLock = null;
  private Context context;

  @Override
  public void onReceive(Context context, Intent intent) {
    // Stored because showNotification and createNotificationChannel read this field;
    // showNotification is public but needs onReceive to have run first on this instance.
    this.context = context;
    if (wakeLock == null) {
      PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TorroTia:ScreenLock tag from AlarmListener");
    }
    // The partial wake lock keeps the CPU running, not the screen, while the notification is built
    // and posted.
    wakeLock.acquire();
    raiseAlarm(intent);
    wakeLock.release();
  }

  private void raiseAlarm(Intent intent) {
    // The channel must exist before posting on Android O and later. Creating it again with the
    // same id does not duplicate it.
    createNotificationChannel();
    String title = intent.getStringExtra(NOTIFICATION_TITLE);
    String msg = intent.getStringExtra(NOTIFICATION_MSG);
    showNotification(title, msg);
  }

  public void showNotification(String title, String msg) {

    Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_512);

    // The vibration pattern alternates wait and vibrate times in ms: 1 s pause, 2 s buzz, four
    // times, about 12 s in all. On Android O and later the channel's settings take the place of
    // this sound, vibration and priority.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
        .setSmallIcon(R.drawable.ic_launcher_foreground)
        .setContentTitle(title)
        .setContentText(msg)
        .setLargeIcon(largeIcon)
        .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
        .setSound(soundUri)
        .setVibrate(new long[] { 1000, 2000, 1000, 2000, 1000, 2000, 1000, 2000 })
        .setPriority(NotificationCompat.PRIORITY_DEFAULT);

    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
    // The constant id replaces any notification this receiver posted before instead of stacking a
    // new one.
    notificationManager.notify(1234, builder.build());
  }

  private void createNotificationChannel() {
    // NotificationChannel exists only from API 26; older versions post without a channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, NOTIFICATION_CHANNEL, importance);
      channel.setDescription(NOTIFICATION_CHANNEL);
      NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(channel);
    }
  }

  /**
   * delayMillis counts from now in wall-clock time, so 600000 fires ten minutes after the call.
   * RTC_WAKEUP wakes the device if it is asleep.
   */
  public static void setAlarm(Context context, long delayMillis, String title, String msg) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
    intent.putExtra(NOTIFICATION_TITLE, title);
    intent.putExtra(NOTIFICATION_MSG, msg);
    // Same request code and target each time, so the PendingIntent is reused, and
    // FLAG_UPDATE_CURRENT swaps in the new title and message.
    PendingIntent pIntent = PendingIntent.getBroadcast(context, 123, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    long time = System.currentTimeMillis()+delayMillis;
    // setAlarmClock and AlarmClockInfo exist only from Lollipop.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      alarmManager.set(AlarmManager.RTC_WAKEUP, time, pIntent);
    }
    else {
      // setAlarmClock fires exactly even in doze; tapping the alarm shown to the user opens the
      // app.
      PendingIntent showIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
      alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(time, showIntent), pIntent);
    }
  }

}
