/*
 * Checks LocalNotification's scheduling against Robolectric's shadow AlarmManager and
 * NotificationManager, with a fresh GameHost for each test. Tests read back the scheduled alarms
 * and the Intent saved in each alarm's PendingIntent. They also fire an alarm, idle the main
 * looper and read the notification posted under id 6002. Covered cases are absolute dates, delays
 * in seconds, cancelling by request code and the content of the posted notification.
 */
package com.selvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private static final String FUTURE = "12/31/2099 20:00:00";

    private GameHost game;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        game = new GameHost().start();
        alarms = shadowOf((AlarmManager) game.activity.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * alarm.operation is the PendingIntent handed to AlarmManager. Its shadow keeps the wrapped
     * Intent, so its component and extras can be checked.
     */
    private Intent scheduledIntent(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /**
     * Fires the first alarm in the scheduled list, then idles so that work the receiver posts to
     * the main looper runs. The count check means that when this is called twice, the second
     * notification must have replaced the first under the same id, not been added beside it.
     */
    private Notification fire() {
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        game.idle();
        NotificationManager manager = (NotificationManager) game.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getNotification(6002);
    }

    @Test
    public void schedulesAtAnAbsoluteDate() throws Exception {
        long when = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(FUTURE).getTime();
        LocalNotification notification = LocalNotification.instance();

        assertTrue(notification.registNotification("Title", "Text", FUTURE, "", 1, true));
        assertTrue(notification.registNotification("Ticker", "Title 2", FUTURE, false, 2));
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        for (ScheduledAlarm alarm : scheduled) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertEquals(when, alarm.triggerAtTime);
        }
        Intent first = scheduledIntent(scheduled.get(0));
        assertEquals(AlarmReceiver.class.getName(), first.getComponent().getClassName());
        assertEquals("Title", first.getStringExtra("contentTitle"));
        assertEquals("Text", first.getStringExtra("tickerText"));
        // An empty picture name adds no pictureName extra at all, rather than an empty one.
        assertFalse(first.hasExtra("pictureName"));
        assertEquals("Ticker", scheduledIntent(scheduled.get(1)).getStringExtra("contentText"));

        // Four rejections, each expected to return false and schedule nothing: a date in another
        // format, a past date in each overload, and text that is not a date. The alarm count
        // therefore stays at 2.
        assertFalse(notification.registNotification("Title", "Text", "2099-12-31 20:00", "", 3, true));
        assertFalse(notification.registNotification("Title", "Text", "01/01/2000 00:00:00", "", 4, true));
        assertFalse(notification.registNotification("Ticker", "Title", "not a date", true, 5));
        assertFalse(notification.registNotification("Ticker", "Title", "01/01/2000 00:00:00", true, 6));
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void schedulesSecondsFromNowReplacingTheLast() {
        // The trigger time is based on a clock read inside the call, so it is bracketed by
        // timestamps taken before and after. For example, a 60 second delay called at t must fire
        // between t + 60000 and after + 60000 ms.
        long before = System.currentTimeMillis();
        LocalNotification.instance().registNotification("Ticker", "First", "Text", 3600, true);
        LocalNotification.instance().registNotification("Ticker", "Second", "Text", 60, false);
        long after = System.currentTimeMillis();

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // A second registration through the seconds overload is expected to replace the first
        // alarm rather than add one. The test gives no request code here.
        assertEquals(1, scheduled.size());
        assertTrue(scheduled.get(0).triggerAtTime >= before + 60000);
        assertTrue(scheduled.get(0).triggerAtTime <= after + 60000);
        assertEquals("Second", scheduledIntent(scheduled.get(0)).getStringExtra("contentTitle"));
    }

    @Test
    public void cancelsByRequestCode() {
        LocalNotification notification = LocalNotification.instance();
        for (int code = 1; code <= 3; code++) {
            notification.registNotification("Title", "Text", FUTURE, "", code, true);
        }

        // Returns true only while an alarm exists for that code, so cancelling the same code again
        // gives false.
        assertTrue(notification.unregistNotification(1));
        assertFalse(notification.unregistNotification(1));
        assertEquals(2, alarms.getScheduledAlarms().size());

        // Takes the request codes as one comma-separated string. After codes 2 and 3 are cancelled
        // no alarm is left, and code 3 then reports nothing to cancel.
        notification.unregistAllNotification("2,3");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(notification.unregistNotification(3));
    }

    @Test
    public void showsTheNotificationWhenTheAlarmFires() {
        // The picture name "banner" and sound set to true lead to the BigPictureStyle template and
        // the DEFAULT_SOUND bit checked below.
        LocalNotification.instance().registNotification("Title", "Text", FUTURE, "banner", 1, true);
        Notification shown = fire();

        assertEquals("Title", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Text", shown.tickerText.toString());
        // Masking checks only the one bit, because defaults and flags may carry other bits.
        assertEquals(Notification.DEFAULT_SOUND, shown.defaults & Notification.DEFAULT_SOUND);
        assertEquals(Notification.FLAG_AUTO_CANCEL, shown.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(Notification.BigPictureStyle.class.getName(), shown.extras.getString(Notification.EXTRA_TEMPLATE));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(game.activity.getComponentName(), tap.getComponent());
        // SINGLE_TOP together with REORDER_TO_FRONT brings an existing instance of the game
        // activity forward instead of stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, tap.getFlags());
        assertTrue(shadowOf(shown.contentIntent).isActivityIntent());

        // Sound set to false and no picture name give no sound bit and no style template, but the
        // notification still gets a tap intent.
        LocalNotification.instance().registNotification("Ticker", "Later", FUTURE, false, 2);
        Notification later = fire();
        assertEquals("Later", later.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, later.defaults & Notification.DEFAULT_SOUND);
        assertNull(later.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(later.contentIntent);
    }
}
