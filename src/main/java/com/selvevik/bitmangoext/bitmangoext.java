/*
 * Static helpers that a Unity game calls to reach Android features on the player's current
 * activity. They open URLs, show alert dialogs and read or change the rotation setting, media
 * volume, app meta-data, permissions and memory use. They also start NativeProxyActivity for the
 * share, camera and album flows, and copy one preference file into another. Dialog and permission
 * results return asynchronously through the static niListener, so setListener must run before any
 * call that reports through it. init() blocks its caller until a check on the UI thread finishes.
 */
package com.selvevik.bitmangoext;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

public class bitmangoext {

    private bitmangoext() {
    }

    /**
     * Shared by every callback in this class: alert clicks and cancels and each permission outcome
     * call it without a null check, so it has to be set first.
     */
    public static NativeInterfaceListener niListener;

    /**
     * Asks the package manager whether any activity can handle ACTION_VIEW for the parsed URI.
     * Nothing is launched; OpenURL runs the same test before starting the activity.
     */
    public static boolean CanOpenURL(String str) {
        Activity thisActivity = UnityPlayer.currentActivity;
        Uri uri = Uri.parse(str);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        if (intent.resolveActivity(thisActivity.getPackageManager()) != null) {
            Log.v("NativeInterface", "bitmangoext.CanOpenURL : true");
            return true;
        }
        Log.v("NativeInterface", "bitmangoext.CanOpenURL : false");
        return false;
    }

    public static void OpenURL(String str) {
        Activity thisActivity = UnityPlayer.currentActivity;
        Uri uri = Uri.parse(str);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // Starting only when an activity resolves keeps startActivity from throwing
        // ActivityNotFoundException for a scheme no installed app handles; otherwise the request
        // is only logged.
        if (intent.resolveActivity(thisActivity.getPackageManager()) != null) {
            Log.v("NativeInterface", "bitmangoext.OpenURL : " + str);
            thisActivity.startActivity(intent);
        } else {
            Log.v("NativeInterface", "bitmangoext.OpenURL can't load url : " + str);
        }
    }

    public static void setListener(NativeInterfaceListener listener) {
        niListener = listener;

        Log.v("NativeInterface", "bitmangoext : set Listener");
    }

    /**
     * Runs the AsyncTask class lookup on the UI thread and blocks the calling thread until that
     * runnable reports back, then returns whether the class loaded.
     */
    public static boolean init() {
        isAsyncTaskExist = true;

        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    Class.forName("android.os.AsyncTask");
                } catch (ClassNotFoundException e) {
                    Log.e("NativeInterface", "android.os.AsyncTask not exist");
                    isAsyncTaskExist = false;
                } catch (Throwable e) {
                }

                synchronized (this) {
                    // Inside the anonymous class, this is the runnable itself, so this notify
                    // wakes the caller waiting on the same monitor below.
                    this.notify();
                }
            }
        };

        try {
            // The caller holds the runnable's lock while posting it, and the UI thread cannot
            // enter its synchronized block until wait() releases that lock, so the notify cannot
            // fire before the wait begins. The same handoff makes the UI thread's write to
            // isAsyncTaskExist visible to the caller.
            synchronized (runnable) {
                UnityPlayer.currentActivity.runOnUiThread(runnable);
                runnable.wait();
            }
        } catch (InterruptedException e) {
            Log.e("NativeInterface", "Thread interrupted while waiting");
        }

        Log.v("NativeInterface", "init end");
        return isAsyncTaskExist;
    }


    /**
     * Passing an empty negative label means the dialog is built with the positive button only.
     */
    public static void showAlert(final String title, final String message, final String positiveButton) {
        bitmangoext.showAlert(title, message, positiveButton, "");
    }

    public static void showAlert(final String title, final String message, final String positiveButton, final String negativeButton)
    {
        Log.d("SelvevikExt", "called showAlert");

        if (UnityPlayer.currentActivity == null) {
            Log.e("SelvevikExt", "showAlert : Activity is null..");
        } else
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run()
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
                    builder.setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(positiveButton, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id) {
                                    niListener.alertButtonClicked(positiveButton);
                                    dialog.dismiss();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                public void onCancel(DialogInterface dialog) {
                                    Log.v("devtag", "alert canceled");
                                    niListener.alertButtonCanceled();
                                }
                            });
                    if (!negativeButton.equals("") && !negativeButton.equals(null))
                        builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                niListener.alertButtonClicked(negativeButton);
                                // cancel() invokes the OnCancelListener set above, so a negative
                                // click reaches the listener twice: first alertButtonClicked with
                                // its label, then alertButtonCanceled.
                                dialog.cancel();
                            }
                        });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
    }

    /**
     * Hands the title and text to NativeProxyActivity with type "share". Width, height and
     * fileName are filled with 0 and "" so the extras match those of the camera and album
     * requests.
     */
    public static void showShare(String title, String msg) {
        Intent intent = new Intent(UnityPlayer.currentActivity, NativeProxyActivity.class);
        intent.setType("text/plain");
        intent.putExtra("width", 0);
        intent.putExtra("height", 0);
        intent.putExtra("fileName", "");
        intent.putExtra("title", title);
        intent.putExtra("text", msg);
        intent.putExtra("type", "share");
        UnityPlayer.currentActivity.startActivity(intent);
    }

    /**
     * Returns the inverse of ACCELEROMETER_ROTATION == 1. A value of 0, or any failure to read the
     * setting, leaves enabled false and so reports true.
     */
    public static boolean isRotationLock() {
        boolean enabled = false;
        try {
            enabled = (Settings.System.getInt(UnityPlayer.currentActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1);
        } catch (Exception e) {
            Log.i("RotationLockUtil", "Couldn't retrieve auto rotation setting: " + e.getMessage());
        }
        return !(enabled);
    }

    /**
     * Passes the size and target file name to NativeProxyActivity under type "camera". Any result
     * comes back through that activity, not from this method.
     */
    public static void takePhoto(int width, int height, String fileName) {
        Intent intent = new Intent(UnityPlayer.currentActivity, NativeProxyActivity.class);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        intent.putExtra("fileName", fileName);
        intent.putExtra("type", "camera");

        UnityPlayer.currentActivity.startActivity(intent);
    }

    public static void selectAlbum(int width, int height, String fileName) {
        Intent intent = new Intent(UnityPlayer.currentActivity, NativeProxyActivity.class);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        intent.putExtra("fileName", fileName);
        intent.putExtra("type", "album");

        UnityPlayer.currentActivity.startActivity(intent);
    }

    /**
     * Reads the "userLevel" entry from the application's manifest meta-data. "0" is returned only
     * when an exception is caught, for example when metaData is null. An absent key makes
     * Bundle.getString return null.
     */
    public static String GetUserLevel() {
        String userLevel = "0";
        try {
            ApplicationInfo ai = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            userLevel = bundle.getString("userLevel");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("bitmangoext", "Failed to load meta-data, NameNotFound: " + e.getMessage());

        } catch (NullPointerException e) {
            Log.e("bitmangoext", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        return userLevel;
    }

    public static int GetMediaVolume() {
        AudioManager mAudioManager = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * The volume is in the music stream's own index range. Flags of 0 show no system volume UI and
     * play no sound.
     */
    public static void SetMediaVolume(int volume) {
        AudioManager mAudioManager = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    /**
     * Copies every supported entry from the ".v2.playerprefs" file into the ".rollback" file
     * without clearing it first. Keys present in both take the source value, and keys found only
     * in the destination stay. With no "InstallVersion" key in the source, nothing is copied and
     * "unity5Prefempty" is returned.
     */
    public static String MergeGameData() {
        Context context = UnityPlayer.currentActivity.getApplicationContext();

        SharedPreferences prefUnity4 = context.getSharedPreferences(context.getPackageName() + ".rollback", Context.MODE_PRIVATE);
        SharedPreferences prefUnity5 = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        String result = "failed";

        if (!prefUnity5.contains("InstallVersion")) { result = "unity5Prefempty"; }
        else { result = bitmangoext.copySharedPreferences(prefUnity5, prefUnity4, false); }

        return result;
    }

    @SuppressWarnings("deprecation")
    public static String copySharedPreferences(SharedPreferences fromPreferences, SharedPreferences toPreferences, boolean clear) {
        SharedPreferences.Editor editor = toPreferences.edit();
        if (clear)
            editor.clear();
        String copyResult = bitmangoext.copySharedPreferences(fromPreferences, editor);

        editor.commit();
        return copyResult;
    }

    @SuppressWarnings("deprecation")
    public static String copySharedPreferences(SharedPreferences fromPreferences, SharedPreferences.Editor toEditor) {
        String result = null;
        try {
            Map<String, ?> prefsMap = fromPreferences.getAll();
            for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
                Object object = entry.getValue();
                String key = entry.getKey();

                if (object instanceof String) {
                    // String values are URL-decoded as UTF-8 on the way across, so "a%20b" lands
                    // as "a b". A malformed escape throws and ends the copy with that exception's
                    // message.
                    toEditor.putString(key, URLDecoder.decode((String) object, "utf-8"));
                }
                else if (object instanceof Set) {
                    toEditor.putStringSet(key, (Set) object);
                }
                else if (object instanceof Integer) {
                    toEditor.putInt(key, (Integer) object);
                }
                else if (object instanceof Long) {
                    toEditor.putLong(key, (Long) object);
                }
                else if (object instanceof Float) {
                    toEditor.putFloat(key, (Float) object);
                }
                else if (object instanceof Boolean) {
                    toEditor.putBoolean(key, (Boolean) object);
                }
            }
            result = "success";
        } catch (UnsupportedEncodingException e) {
            result = e.getMessage();
        }
        catch(Exception e) {
            result = e.getMessage();
        }

        return result;
    }

    /**
     * Returns -1 if the package cannot be found, 0 if the permission is not declared in the
     * manifest, 1 if it is declared but not granted, and 2 if it is granted. grantPermission
     * relies on these same codes.
     */
    public static int HasPermission(String permission) {
        Log.i("PermissionGranter", "isPermissionGranted called : " + permission);
        int result = 0;

        //first, check in AndroidManifest.xml
        try {
            PackageInfo packageInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] requestedPermisions = packageInfo.requestedPermissions;

            result = Arrays.asList(requestedPermisions).contains(permission) ? 1 : 0;
            if (result == 0) {
                Log.i("PermissionGranter", permission + " - not in AndroidManifest.xml ");
                return result;
            }
        }
        catch (android.content.pm.PackageManager.NameNotFoundException e) {
            Log.d("PermissionGranter", "Package Not Found");
            return -1;
        }

        //then, check whether it's currently granted
        if (UnityPlayer.currentActivity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            result = 2;
        }
        else {
            result = 1;
        }
        return result;
    }

    private final static int OPEN_GALLERY = 0;
    private final static int OPEN_CAMERA_APP = 1;
    private final static int SAVE_IMAGE = 2;

    /**
     * Sends exactly one outcome code to niListener per request, where the code comes back
     * directly: 0 not declared, 1 denied, 2 granted. HasPermission's -1 is not 0, so it continues
     * to the version and grant checks.
     */
    public static void grantPermission(final Activity currentActivity, final String permission) {

        final int permissionState = HasPermission(permission);
        // if not in AndroidManifest.xml
        if (permissionState == 0) {
            niListener.OnPermissionGranted(0);
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // if lower than 6.0
            niListener.OnPermissionGranted(2);
            return;
        }

        try {
            if (currentActivity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                Log.i("PermissionGranter", "already granted");
                niListener.OnPermissionGranted(2);
            }
            else {
                // A headless fragment provides the onRequestPermissionsResult callback that a
                // plain Activity reference cannot receive here. Request code 0 ties the answer
                // back to this fragment.
                final android.app.FragmentManager fragmentManager = currentActivity.getFragmentManager();
                android.app.Fragment mFragment = new android.app.Fragment() {
                    @Override
                    public void onStart() {
                        super.onStart();

                        Log.i("PermissionGranter", "fragment start");
                        String[] permissionArray = new String[] { permission };

                        // The request is made once the fragment has started, since it has to be
                        // attached to the activity before requestPermissions can route the result
                        // to it.
                        this.requestPermissions(permissionArray, 0);
                    }

                    @Override
                    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                        Log.i("PermissionGranter", "onRequestPermissionsResult");
                        if (requestCode == 0) {
                            // An empty grantResults array, for example after the request is
                            // interrupted, counts as denied and reports 1.
                            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                Log.i("PermissionGranter", "Permission Granted");
                                niListener.OnPermissionGranted(2);
                            } else {
                                Log.i("PermissionGranter", "Permission Denied");
                                niListener.OnPermissionGranted(1);
                            }

                            // Removing itself after answering keeps the headless fragment from
                            // staying attached to the activity.
                            android.app.FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.remove(this);
                            ft.commit();
                        }
                    }
                };

                android.app.FragmentTransaction mFragmentTransaction = fragmentManager.beginTransaction();
                // Container id 0 adds the fragment without a view, so it only takes part in the
                // lifecycle and the permission callbacks.
                mFragmentTransaction.add(0, mFragment);
                mFragmentTransaction.commit();
            }
        } catch (Exception error) {
            Log.w("[PermissionGranter]", String.format("Unable to request permission: %s", error.getMessage()));
            niListener.OnPermissionGranted(1);
        }
    }

    /**
     * Returns this process's total PSS in whole megabytes, or -1 when there is no activity, no
     * ActivityManager or no memory info. getTotalPss is in kilobytes and integer division
     * truncates, so 153,700 KB gives 150.
     */
    public static long getPSS() {
        long pss = -1;
        if (UnityPlayer.currentActivity != null) {
            final ActivityManager am = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);

            if (am != null) {
                final Debug.MemoryInfo[] pmi = am.getProcessMemoryInfo(new int[] { android.os.Process.myPid() });
                if (pmi.length > 0)
                    pss = pmi[0].getTotalPss() / 1024;
            }
        }
        return pss;
    }

    /**
     * Written on the UI thread inside init's runnable and read by the caller once the wait
     * returns. It is reset to true at the start of each init call.
     */
    private static boolean isAsyncTaskExist = true;
}
