/*
 * Runs the plug-in as a game would and prints what happens instead of asserting. It schedules a
 * notification one minute ahead, fires it at once and prints the posted title and text. It then
 * shows a two-button alert and presses the negative button. The anonymous GameHost subclass prints
 * each callback as it is recorded.
 */
package com.selvevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.selvevik.bitmangoext.bitmangoext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Plays the game's part on a Robolectric device: run with mvn -B test -Dtest=UnityHostExample.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        GameHost game = new GameHost() {
            @Override
            protected void record(String call) {
                super.record(call);
                System.out.println("callback: " + call);
            }
        }.start();

        // A time one minute ahead, formatted in the pattern registNotification parses, so that it
        // counts as a future date.
        Calendar inAMinute = Calendar.getInstance();
        inAMinute.add(Calendar.MINUTE, 1);
        String when = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(inAMinute.getTime());
        boolean scheduled = LocalNotification.instance().registNotification("Daily bonus", "Your reward is ready", when, "", 1, true);
        System.out.println("registNotification(" + when + ") returned " + scheduled);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.activity.getSystemService(Context.ALARM_SERVICE));
        // peekNextScheduledAlarm leaves the alarm in the list, and fireAlarm runs its
        // PendingIntent right away, so the minute never has to pass.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        game.idle();
        Notification posted = shadowOf((NotificationManager) game.activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(6002);
        System.out.println("posted notification: " + posted.extras.getString(Notification.EXTRA_TITLE)
                + " / " + posted.extras.getString(Notification.EXTRA_TEXT));

        // According to BitmangoextTest, pressing the negative button reports alertButtonClicked
        // with that label and then alertButtonCanceled. The idle() call runs these posted
        // callbacks so that both get printed.
        bitmangoext.showAlert("Quit", "Leave the game?", "Stay", "Leave");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        game.idle();
    }
}
