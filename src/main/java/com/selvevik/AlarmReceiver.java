/*
 * Builds and shows a notification when a scheduled broadcast arrives, taking its ticker, title,
 * text, sound flag and optional picture name from the intent extras. It holds a timed wake lock
 * while it works, uses a named drawable or else the app icon as the small icon, and makes a tap
 * open the app's launcher activity. Any exception is logged and no notification is shown.
 */
package com.selvevik;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String tickerText = intent.getStringExtra("tickerText");
		String contentTitle = intent.getStringExtra("contentTitle");
		String contentText = intent.getStringExtra("contentText");

		Log.i("LocalNotification", "Received Alaram : " + tickerText);
		try {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// The lock wakes the screen as it is acquired, and the 15000 ms timeout lets it lapse
			// if the release at the end is not reached.
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Selvevik");
			wl.acquire(15000);

			Resources res = context.getResources();
			int appIconRes = -1;
			Boolean hasNotificationIcon = true;

			// getIdentifier returns 0 when no drawable has this name, which is the case the flag
			// records for the fallback below.
			appIconRes = res.getIdentifier("icon_noti", "drawable", context.getPackageName());

			if (appIconRes == 0) {
				hasNotificationIcon = false;
			}

			PackageManager packageManager = context.getPackageManager();
			Intent notificationIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
			notificationIntent.setPackage(null);
			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// These flags bring an already running launcher activity to the front rather than
			// stacking another copy on a tap.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

			int notificationDefaults = 0;
			// Sound is the only default that can be set; with the extra absent or false the
			// notification gets no defaults.
			Boolean isSoundOn = intent.getBooleanExtra("sound", false);
			if (isSoundOn) {
				notificationDefaults |= Notification.DEFAULT_SOUND;
			}

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon);
			if (!hasNotificationIcon) {
				appIconRes = context.getApplicationInfo().icon;  
			}

			builder.setContentIntent(pendingIntent).setSmallIcon(appIconRes).setTicker(tickerText)
					.setWhen(System.currentTimeMillis()).setLargeIcon(largeIcon).setAutoCancel(true)
					.setContentTitle(contentTitle).setContentText(contentText).setDefaults(notificationDefaults);

			Boolean hasPictureName = intent.hasExtra("pictureName");
			if(hasPictureName)
			{
				String fileName = intent.getStringExtra("pictureName");
				// The picture is found as a drawable resource by name, not as a file path.
				int resId = res.getIdentifier(fileName, "drawable", context.getPackageName());
				Bitmap bm =BitmapFactory.decodeResource(context.getResources(),resId);
				NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
				bigPictureStyle.bigPicture(bm);
				builder.setStyle(bigPictureStyle);
			}

			Notification notification = builder.build();

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The id is fixed, so each new notification replaces the one this receiver showed
			// before.
			notificationManager.notify(6002, notification);
			wl.release();
		} catch (Exception e) {
			Log.e("LocalNotification", "Error LocalNotification : " + e.getMessage());
		}
	}
}
