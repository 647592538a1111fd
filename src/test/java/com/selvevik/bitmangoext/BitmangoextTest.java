/*
 * Tests bitmangoext's static entry points on a Robolectric device, with a started GameHost as both
 * the game activity and the listener. Values the plug-in returns are asserted directly. Results it
 * delivers through the listener are read from game.calls after idle() has run the main looper.
 * Shadow services are adjusted in the middle of tests (package manager, settings, shared
 * preferences, granted permissions) to drive each branch.
 */
package com.selvevik.bitmangoext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.provider.Settings;
import android.view.View;

import com.selvevik.GameHost;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BitmangoextTest {
    private GameHost game;

    /** Answers getProcessMemoryInfo as a device does; Robolectric answers null. */
    @Implements(ActivityManager.class)
    public static class DeviceActivityManager extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.dalvikPss = 3072;
            info.nativePss = 2048;
            info.otherPss = 1024;
            return new Debug.MemoryInfo[] { info };
        }
    }

    @Before
    public void setUp() {
        game = new GameHost().start();
    }

    /**
     * Shows a two-button alert and returns the dialog that Robolectric recorded last, so the test
     * can press one of its buttons.
     */
    private AlertDialog showAlert(String negativeButton) {
        bitmangoext.showAlert("Title", "Message", "Yes", negativeButton);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void checksAndOpensUrls() {
        String url = "https://example.com/page";
        // With no activity resolving ACTION_VIEW for the Uri, CanOpenURL is false and OpenURL
        // starts nothing. Once a ResolveInfo is registered for exactly that intent, both succeed.
        assertFalse(bitmangoext.CanOpenURL(url));
        bitmangoext.OpenURL(url);
        assertEquals(null, shadowOf(game.activity).getNextStartedActivity());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(game.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        assertTrue(bitmangoext.CanOpenURL(url));
        bitmangoext.OpenURL(url);
        Intent started = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
    }

    @Test
    public void initWaitsForTheUiThread() throws Exception {
        // The one-element array lets the anonymous Runnable write its result. join() makes that
        // write visible to the test thread.
        final boolean[] result = new boolean[1];
        Thread unity = new Thread(new Runnable() {
            public void run() {
                result[0] = bitmangoext.init();
            }
        });
        unity.start();
        // Robolectric's main looper runs only when idled, so init, called off the main thread the
        // way Unity calls it, can only finish if this loop keeps idling. The loop allows at most
        // 500 rounds of 10 ms joins, about five seconds, before the assertion fails.
        for (int i = 0; i < 500 && unity.isAlive(); i++) {
            game.idle();
            unity.join(10);
        }
        assertFalse(unity.isAlive());
        assertTrue(result[0]);
    }

    @Test
    public void alertsReportTheButtonPressed() {
        // The positive button reports only alertButtonClicked with its label. The negative button
        // reports its label and then alertButtonCanceled.
        showAlert("No").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        game.idle();
        assertEquals(Collections.singletonList("alertButtonClicked(Yes)"), game.calls);

        game.calls.clear();
        showAlert("No").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        game.idle();
        assertEquals(Arrays.asList("alertButtonClicked(No)", "alertButtonCanceled()"), game.calls);

        game.calls.clear();
        bitmangoext.showAlert("Title", "Message", "OK");
        AlertDialog single = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // When the three-argument showAlert passes no negative label, the negative button is GONE.
        // Cancelling the dialog, as with Back, reports only alertButtonCanceled.
        assertEquals(View.GONE, single.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        single.cancel();
        game.idle();
        assertEquals(Collections.singletonList("alertButtonCanceled()"), game.calls);
    }

    @Test
    public void readsTheRotationLock() {
        // An unset ACCELEROMETER_ROTATION counts as locked, the same as 0. Only 1 unlocks.
        assertTrue(bitmangoext.isRotationLock());
        Settings.System.putInt(game.activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        assertFalse(bitmangoext.isRotationLock());
        Settings.System.putInt(game.activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        assertTrue(bitmangoext.isRotationLock());
    }

    @Test
    public void readsTheUserLevelFromMetaData() {
        // Returns "0" while the application has no userLevel meta-data.
        assertEquals("0", bitmangoext.GetUserLevel());
        Bundle metaData = new Bundle();
        metaData.putString("userLevel", "7");
        // Replaces the metaData in the shadow package manager's stored package info, so that later
        // application-info lookups see "7".
        shadowOf(game.activity.getPackageManager()).getInternalMutablePackageInfo(game.activity.getPackageName()).applicationInfo.metaData = metaData;
        assertEquals("7", bitmangoext.GetUserLevel());
    }

    @Test
    public void setsAndGetsTheMediaVolume() {
        bitmangoext.SetMediaVolume(3);
        assertEquals(3, bitmangoext.GetMediaVolume());
    }

    @Test
    public void mergesGameDataIntoTheRollbackPrefs() {
        String packageName = game.activity.getPackageName();
        SharedPreferences source = game.activity.getSharedPreferences(packageName + ".v2.playerprefs", Context.MODE_PRIVATE);
        SharedPreferences target = game.activity.getSharedPreferences(packageName + ".rollback", Context.MODE_PRIVATE);
        // The source is the <package>.v2.playerprefs file and the target is <package>.rollback. An
        // empty source returns "unity5Prefempty" instead of "success".
        assertEquals("unity5Prefempty", bitmangoext.MergeGameData());

        Set<String> names = new HashSet<>(Arrays.asList("a", "b"));
        // One entry of each stored type. 1L << 40 is beyond int range, so a long read back
        // correctly shows it was kept as a long. The string holds %20 and +, which are URL
        // escapes.
        source.edit().putString("InstallVersion", "1.2").putString("name", "a%20b+c").putInt("level", 3)
                .putLong("coins", 1L << 40).putFloat("ratio", 0.5f).putBoolean("sound", true)
                .putStringSet("names", names).commit();
        target.edit().putString("kept", "yes").putInt("level", 1).commit();
        assertEquals("success", bitmangoext.MergeGameData());
        assertEquals("1.2", target.getString("InstallVersion", null));
        // "a%20b+c" becomes "a b c", because %20 and + both decode to a space.
        assertEquals("a b c", target.getString("name", null));
        // Keys present in both files take the source value (level 1 becomes 3), while target-only
        // keys such as kept survive.
        assertEquals(3, target.getInt("level", 0));
        assertEquals(1L << 40, target.getLong("coins", 0));
        assertEquals(0.5f, target.getFloat("ratio", 0), 0);
        assertTrue(target.getBoolean("sound", false));
        assertEquals(names, target.getStringSet("names", null));
        assertEquals("yes", target.getString("kept", null));

        // "100%" is a malformed escape. The merge is expected to report a message containing it
        // instead of "success".
        source.edit().putString("broken", "100%").commit();
        String result = bitmangoext.MergeGameData();
        assertFalse("success".equals(result));
        assertTrue(result.contains("%"));
    }

    @Test
    public void reportsWhetherAPermissionIsDeclaredAndGranted() {
        // 0 means the permission is not declared, 1 means declared but not granted, 2 means
        // granted. The test expects WAKE_LOCK to be declared for this package and CAMERA not.
        assertEquals(0, bitmangoext.HasPermission(Manifest.permission.CAMERA));
        assertEquals(1, bitmangoext.HasPermission(Manifest.permission.WAKE_LOCK));
        shadowOf(game.activity.getApplication()).grantPermissions(Manifest.permission.WAKE_LOCK);
        assertEquals(2, bitmangoext.HasPermission(Manifest.permission.WAKE_LOCK));
    }

    /**
     * Requests WAKE_LOCK, then idles so the posted request starts the system's permission
     * activity. It answers that activity with the given result, as the system would, and idles
     * again so the resulting listener callback runs.
     */
    private void answerPermissionRequest(int grantResult) {
        bitmangoext.grantPermission(game.activity, Manifest.permission.WAKE_LOCK);
        game.idle();
        Intent request = shadowOf(game.activity).getNextStartedActivityForResult().intent;
        assertEquals(Collections.singletonList(Manifest.permission.WAKE_LOCK),
                Arrays.asList(request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { Manifest.permission.WAKE_LOCK })
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { grantResult });
        shadowOf(game.activity).receiveResult(request, Activity.RESULT_OK, answer);
        game.idle();
    }

    @Test
    public void grantsPermissions() {
        // An undeclared permission reports 0 at once, with no idle needed. A denied request
        // reports 1, a granted one 2, and an already granted permission reports 2 at once without
        // asking.
        bitmangoext.grantPermission(game.activity, Manifest.permission.CAMERA);
        assertEquals(Collections.singletonList("OnPermissionGranted(0)"), game.calls);

        game.calls.clear();
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList("OnPermissionGranted(1)", "OnPermissionGranted(2)"), game.calls);

        game.calls.clear();
        shadowOf(game.activity.getApplication()).grantPermissions(Manifest.permission.WAKE_LOCK);
        bitmangoext.grantPermission(game.activity, Manifest.permission.WAKE_LOCK);
        assertEquals(Collections.singletonList("OnPermissionGranted(2)"), game.calls);
    }

    @Test
    @Config(shadows = DeviceActivityManager.class)
    public void measuresTheProcessPss() {
        assertEquals(6, bitmangoext.getPSS());
        // With no current activity there is nothing to query, so getPSS returns -1.
        UnityPlayer.currentActivity = null;
        assertEquals(-1, bitmangoext.getPSS());
    }
}
