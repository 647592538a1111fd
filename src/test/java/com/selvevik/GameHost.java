/*
 * Stands in for the Unity game in Robolectric tests. start() builds and sets up a plain Activity,
 * registers it with the shadow package manager under a MAIN/LAUNCHER filter, publishes it as
 * UnityPlayer.currentActivity and installs this object as bitmangoext's listener. Every callback
 * is turned into a call-like string and appended to calls in arrival order, so a test can compare
 * calls with an expected list. Tests call start() first, because activity stays null until then,
 * and call idle() before reading calls after any work the plug-in posts to the main thread.
 */
package com.selvevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.selvevik.bitmangoext.NativeInterfaceListener;
import com.selvevik.bitmangoext.bitmangoext;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the game's part: its activity, registered as the package's launcher, becomes
 * UnityPlayer.currentActivity, and this listener, handed to bitmangoext.setListener, records
 * each callback.
 */
public class GameHost implements NativeInterfaceListener {
    /**
     * Tests clear this list between phases so that each check sees only the callbacks from its own
     * step.
     */
    public final List<String> calls = new ArrayList<>();
    public Activity activity;

    /**
     * Returns this so that construction and start can be chained, as in new GameHost().start().
     */
    public GameHost start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ComponentName component = activity.getComponentName();
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        // The built activity is not known to the shadow package manager until it is added here,
        // and the filter must be added after the activity.
        packageManager.addActivityIfNotPresent(component);
        // With a MAIN/LAUNCHER filter, a query for the package's launcher activity resolves to
        // this activity. LocalNotificationTest expects the notification's tap intent to name it.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(component, launcher);
        UnityPlayer.currentActivity = activity;
        bitmangoext.setListener(this);
        return this;
    }

    /** Runs what is posted to the main looper, as the device's UI thread would. */
    public void idle() {
        shadowOf(activity.getMainLooper()).idle();
    }

    /**
     * Protected so that a subclass can add to each record while keeping the list, as
     * UnityHostExample does by also printing.
     */
    protected void record(String call) {
        calls.add(call);
    }

    public void alertButtonClicked(String button) {
        record("alertButtonClicked(" + button + ")");
    }

    public void alertButtonCanceled() {
        record("alertButtonCanceled()");
    }

    public void OnPermissionGranted(int state) {
        record("OnPermissionGranted(" + state + ")");
    }

    public void showShareClosed(boolean isShared) {
        record("showShareClosed(" + isShared + ")");
    }

    public void takePhotoSucceeded(String filePath) {
        record("takePhotoSucceeded(" + filePath + ")");
    }

    public void takePhotoCanceled() {
        record("takePhotoCanceled()");
    }

    public void selectAlbumSucceeded(String filePath) {
        record("selectAlbumSucceeded(" + filePath + ")");
    }

    public void selectAlbumCanceled() {
        record("selectAlbumCanceled()");
    }
}
