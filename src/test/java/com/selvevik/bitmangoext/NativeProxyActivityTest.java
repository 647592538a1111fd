/*
 * Tests the share, camera and album flows. In each one, bitmangoext starts NativeProxyActivity
 * from the game activity and that proxy starts the system activity for a result. proxy() takes the
 * started intent from the game's shadow and builds the proxy with it. The test then inspects the
 * intent the proxy started, answers it with a result, and checks the listener callback and the
 * image file written.
 */
package com.selvevik.bitmangoext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.selvevik.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NativeProxyActivityTest {
    private GameHost game;

    /** The media provider that MediaStore.scanFile calls for the camera's file Uri. */
    public static class MediaScanner extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        game = new GameHost().start();
    }

    /** Starts the proxy activity that the game's last call asked for. */
    private ActivityController<NativeProxyActivity> proxy() {
        Intent started = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(NativeProxyActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(NativeProxyActivity.class, started).setup();
    }

    /**
     * Writes a blank ARGB bitmap as a JPEG at quality 90. Only the dimensions matter, because
     * assertSize checks width and height.
     */
    private static void writeJpeg(File file, int width, int height) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    private static void assertSize(String path, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
    }

    @Test
    public void sharesThroughAChooser() {
        bitmangoext.showShare("Subject", "Body");
        ActivityController<NativeProxyActivity> controller = proxy();
        // The proxy opens a chooser that wraps a plain-text ACTION_SEND carrying the subject and
        // body.
        Intent chooser = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", send.getStringExtra(Intent.EXTRA_TEXT));
        // Destroying the proxy without a result is expected to report showShareClosed(true). The
        // second run shows that a RESULT_OK answer finishes the proxy and reports
        // showShareClosed(false).
        controller.pause().stop().destroy();
        assertEquals(Collections.singletonList("showShareClosed(true)"), game.calls);

        game.calls.clear();
        bitmangoext.showShare("Subject", "Body");
        controller = proxy();
        shadowOf(controller.get()).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertEquals(Collections.singletonList("showShareClosed(false)"), game.calls);
    }

    @Test
    public void takesAPhotoCroppedToSize() throws Exception {
        // The photo flow expects a media provider under this authority, so one is created before
        // takePhoto runs.
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
        bitmangoext.takePhoto(100, 80, "photo");
        NativeProxyActivity activity = proxy().get();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo is expected at <external files dir>/<name>.jpg. The test writes the capture
        // itself before answering, standing in for the camera.
        File file = new File(activity.getExternalFilesDir(null), "photo.jpg");

        writeJpeg(file, 400, 300);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(Collections.singletonList("takePhotoSucceeded(" + file.getAbsolutePath() + ")"), game.calls);
        // The 400x300 (4:3) capture must come back as exactly 100x80 (5:4), so both its size and
        // its shape change.
        assertSize(file.getAbsolutePath(), 100, 80);

        game.calls.clear();
        bitmangoext.takePhoto(100, 80, "photo");
        activity = proxy().get();
        // The cancelled result reports only takePhotoCanceled, with no success callback.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList("takePhotoCanceled()"), game.calls);
    }

    @Test
    public void picksFromTheAlbumCroppedToSize() throws Exception {
        bitmangoext.selectAlbum(60, 60, "picked");
        NativeProxyActivity activity = proxy().get();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File source = new File(activity.getCacheDir(), "gallery.jpg");
        writeJpeg(source, 200, 150);

        // The picked image comes back as a file Uri. The 200x150 source is expected to be copied
        // to <external files dir>/picked.jpg at exactly 60x60.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        String copy = new File(activity.getExternalFilesDir(null), "picked.jpg").getAbsolutePath();
        assertEquals(Arrays.asList("selectAlbumSucceeded(" + copy + ")"), game.calls);
        assertSize(copy, 60, 60);

        game.calls.clear();
        bitmangoext.selectAlbum(60, 60, "picked");
        activity = proxy().get();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList("selectAlbumCanceled()"), game.calls);
    }
}
