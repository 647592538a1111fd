/*
 * Runs as a short-lived activity that carries out one request chosen by the "type" extra: taking a
 * camera photo, picking a gallery image, or showing a text share chooser. Photos and picked images
 * are shrunk on decode, turned upright from EXIF data, center-cropped to the requested width and
 * height, and saved as a JPEG named by the fileName extra in the app's external files directory.
 * Results go to the shared listener bitmangoext.niListener, and the activity finishes after each
 * result. The request settings are static, so they keep their values when the activity is
 * recreated and onCreate skips reading them.
 */
package com.selvevik.bitmangoext;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class NativeProxyActivity extends Activity
{
	private final int OPEN_CAMERA = 111;
	private final int OPEN_GALLERY = 222;
	private final int OPEN_SHARE = 333;
	private static int targetWidth;
	private static int targetHeight;
	private static String fileName;
	private static String type;
	boolean isShareOpened = false;
	boolean isReachedActivityResult = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Extras are read and a request started only on a fresh start; after a restore the static
		// values from the earlier start stay and the pending result is awaited.
		if(savedInstanceState == null)
		{
			targetWidth = getIntent().getExtras().getInt("width");
			targetHeight = getIntent().getExtras().getInt("height");
			fileName = getIntent().getExtras().getString("fileName");
			type = getIntent().getExtras().getString("type");

			if(type.equals("camera"))
			{
				try
				{
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes straight to the target file; handlePhoto rebuilds the same
					// path from the static fileName and overwrites it with the processed image.
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(createImageFile()));
					startActivityForResult(cameraIntent, OPEN_CAMERA);
				}
				catch (IOException e)
				{
					Log.v("NativeInterface", "takePhoto error : " + e.getMessage());
				}
			}
			else if(type.equals("album"))
			{
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(intent, "Select Picture"), OPEN_GALLERY);
			}
			else if(type.equals("share"))
			{
				String title = getIntent().getExtras().getString("title");
				String text = getIntent().getExtras().getString("text");

				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
				sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivityForResult(Intent.createChooser(sharingIntent, "Share"), OPEN_SHARE);
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Stopping before any share result means the chooser has covered this activity; onDestroy
		// then reports true, and false otherwise, but only when a listener is set.
		if(type.equals("share") && !isReachedActivityResult) {
			isShareOpened = true;
		}
	}
	
	@Override
	public void onDestroy() {
		if(type.equals("share") && bitmangoext.niListener != null) {
			if(isShareOpened) {
				bitmangoext.niListener.showShareClosed(true);
			} else {
				bitmangoext.niListener.showShareClosed(false);
			}
		}
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An exception from either handler is reported to the listener as a cancel, and finish
		// runs on every path through this method.
		try
		{
			if (requestCode == OPEN_CAMERA)
			{
				handlePhoto(resultCode, data);
			}
			else if(requestCode == OPEN_GALLERY)
			{
				handleAlbum(resultCode, data);
			}
			else if(requestCode == OPEN_SHARE) {
				isReachedActivityResult = true;
			}
		}
		catch(Exception e)
		{
			Log.v("NativeInterface", "onActivityResult error : " + e.getMessage());
			if (requestCode == OPEN_CAMERA)
			{
				bitmangoext.niListener.takePhotoCanceled();
			}
			else if(requestCode == OPEN_GALLERY)
			{
				bitmangoext.niListener.selectAlbumCanceled();
			}
			else if(requestCode == OPEN_SHARE) {
				bitmangoext.niListener.showShareClosed(false);
			}
		}
		finish();
	}

	private void handlePhoto(int resultCode, Intent data){

		if (resultCode == RESULT_OK)
		{
			try
			{        

				File f = createImageFile();
				String targetPath = f.getAbsolutePath();     
				String filePath = resizeAndCropImage(targetPath, targetPath);
				// resizeAndCropImage returns "" on failure, reported as a cancel; an IOException
				// below is only logged and tells the listener nothing.
				if(filePath == null || filePath == "")
				{
					bitmangoext.niListener.takePhotoCanceled();
				}
				else
				{
					bitmangoext.niListener.takePhotoSucceeded(filePath);
				}
			}
			catch(IOException e)
			{
				Log.v("NativeInterface", "handlePhoto error : " + e.getMessage());
			}
		}
		else
		{
			bitmangoext.niListener.takePhotoCanceled();
		}

	}

	private void handleAlbum(int resultCode, Intent data){

		if (resultCode == RESULT_OK)
		{
			try
			{        
				Uri selectedImageUri = data.getData();
				// A null path means the URI could not be mapped to a file, and the pick is
				// reported as canceled.
				String targetPath = getFilePath(selectedImageUri);

				if(targetPath == "" || targetPath == null)
				{
					bitmangoext.niListener.selectAlbumCanceled();
					return;
				}
				else
				{
					File f = createImageFile();
					String desPath = f.getAbsolutePath();
					String filePath = resizeAndCropImage(targetPath, desPath);
					if(filePath == null || filePath == "")
					{
						bitmangoext.niListener.selectAlbumCanceled();
					}
					else
					{
						bitmangoext.niListener.selectAlbumSucceeded(filePath);
					}
				}
			}
			catch(IOException e)
			{
				Log.v("NativeInterface", "handleAlbum error : " + e.getMessage());
			}
		}
		else
		{
			bitmangoext.niListener.selectAlbumCanceled();
		}

	}

	/**
	 * Ensures the external files directory exists and returns the fileName.jpg path inside it; the
	 * file itself is not created here.
	 */
	private File createImageFile() throws IOException {
		File path = new File(getExternalFilesDir(null).getPath());
		if (!path.exists()) {
			path.mkdir();
		}
		return new File(path + "/" + fileName + ".jpg" );
	}

	private String resizeAndCropImage(String targetPath, String desPath) 
	{   
		FileOutputStream destImage = null;
		String result = "";
		try
		{

			// 이미지 리사이즈 
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			// This first decode only reads the image size into bmOptions, without loading pixels.
			bmOptions.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(targetPath, bmOptions);
			int imageWidth = bmOptions.outWidth;
			int imageHeight = bmOptions.outHeight;

			// Whole-number ratios, with the smaller one taken so neither decoded side drops below
			// the target: 4000x3000 with a 1000x1000 target gives min(4, 3) = 3. A zero target
			// size throws here, and the method returns "".
			int scaleFactor = Math.min(imageWidth / targetWidth, imageHeight / targetHeight);
			bmOptions.inJustDecodeBounds = false;
			bmOptions.inSampleSize = scaleFactor;
			bmOptions.inPurgeable = true;

			Bitmap bitmap = BitmapFactory.decodeFile(targetPath, bmOptions);

			// 이미지 회전
			bitmap = rotateBitmap(targetPath, bitmap);  

			// 이미지 Crop
			bitmap = cropCenterBitmap(bitmap,targetWidth, targetHeight);

			// stream to save file
			destImage = new FileOutputStream(desPath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, destImage);

			// The result becomes the destination path only after compress has run; any earlier
			// exception leaves it "".
			result = desPath;
		}
		catch(Exception ex)
		{
			Log.v("NativeInterface", "resizeAndCropImage error : " + ex.getMessage());
		}
		finally
		{
			if (destImage != null) {
				try {
					destImage.flush();
					destImage.close();
				} catch (IOException e) {
					Log.v("NativeInterface", "resizeAndCropImage FileOutputStream flush error : " + e.getMessage());   
					// A failed flush or close also turns the result into "", so callers treat it
					// as a failure.
					result = "";
				}
			}
		}
		return result;
	}
	
	/**
	 * Cuts a centered w by h window, shrinking any side larger than the image: a 1200x900 source
	 * with a 1000x1000 target gives x = 100, y = 0 and a 1000x900 crop.
	 */
	public Bitmap cropCenterBitmap(Bitmap src, int w, int h)
	{
		if(src == null)
			return null;

		int width = src.getWidth();
		int height = src.getHeight();

		// smaller than the target in both directions: keep as is
		if(width < w && height < h)
			return src;

		int x = 0;
		int y = 0;
		int cropWidth = w;
		int cropHeight = h;

		if(width > w )
			x = (width - w)/2;

		if(height > h)
			y = (height - h)/2;

		if( w > width)
			cropWidth = width;

		if ( h > height)
			cropHeight = height;

		return Bitmap.createBitmap(src, x, y, cropWidth, cropHeight);
	}

	/**
	 * Returns Pictures/photos in public external storage, creating it when needed, or null when
	 * storage is not mounted or the directory can neither be created nor found.
	 */
	private File getAlbumDir() {
		File storageDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"photos");
			if (storageDir != null)
				if (! storageDir.mkdirs())
					if (! storageDir.exists())
						storageDir = null;
		} else {
			Log.v("NativeInterface", "External storage not Mounted");
		}
		return storageDir;
	}

	/**
	 * Maps a content URI to a file path through the MediaStore DATA column of the first row, or
	 * null for a null URI or a null cursor.
	 */
	@SuppressWarnings("deprecation")
	private String getPath(Uri uri) {
		String path = null;
		if(uri != null) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			if(cursor != null) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				path = cursor.getString(column_index);
			}
		}
		return path;
	}

	private Bitmap rotateBitmap(String path, Bitmap bitmap) {

		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			int degree = exifOrientationToDegrees(orientation);

			bitmap = rotate(bitmap, degree);

		} catch (Exception e) {
			// unreadable EXIF: keep the bitmap unrotated
		}

		return bitmap;
	}

	/**
	 * Mirrored and other orientation tags map to 0 like the normal one, so rotate leaves such
	 * bitmaps as they are.
	 */
	public int exifOrientationToDegrees(int exifOrientation) {
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		return 0;
	}

	public Bitmap rotate(Bitmap bitmap, int degrees) {
		if (degrees != 0 && bitmap != null) {
			Matrix m = new Matrix();
			// Rotating about the center, createBitmap returns a bitmap sized to the rotated
			// bounds; the source is recycled only when a different object came back.
			m.setRotate(degrees, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
			try {
				Bitmap converted = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
				if (bitmap != converted) {
					bitmap.recycle();
					bitmap = converted;
				}
			} catch (OutOfMemoryError ex) {
				// not enough memory: return the original bitmap
			}
		}
		return bitmap;
	}

	/**
	 * Picks the lookup by URI form: for the photos app authority the last path segment is returned
	 * as is, media documents and MediaStore "external" URIs have their _id looked up in the images
	 * table, and a file URI gives its own path; any other form yields null.
	 */
	public String getFilePath(Uri uriIn) 
	{
		String path = null;
		final boolean isAndroidVersionKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
		if(isGooglePhotoUri(uriIn))
		{
			path = uriIn.getLastPathSegment();
		}
		else if (isAndroidVersionKitKat && DocumentsContract.isDocumentUri(this, uriIn) && isMediaDocument(uriIn)
				&& DocumentsContract.isDocumentUri(this, uriIn)) 
		{   
			final String docId = DocumentsContract.getDocumentId(uriIn);
			// A media document id such as "image:42" holds the table kind before the colon and the
			// row _id after it.
			final String[] split = docId.split(":");
			final String type = split[0];
			Uri contentUri = null;
			if ("image".equals(type))
				contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

			final String selection = "_id=?";
			final String[] selectionArgs = new String[] { split[1] };
			path = getDataColumn(contentUri, selection, selectionArgs);
		}
		else if(isPathSDCardType(uriIn))
		{
			final String selection = "_id=?";
			// For a path like /external/images/media/42 the last segment, 42, is the _id.
			final String[] selectionArgs = new String[] { uriIn.getLastPathSegment() };
			path = getDataColumn(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs);
		}
		else
		{
			if ("file".equalsIgnoreCase(uriIn.getScheme())) 
			{
				path = uriIn.getPath();
			}
		}

		return path;
	}

	/**
	 * Queries only the _data column and returns it from the first row, or null when there is no
	 * cursor or no row; the cursor is closed on every path.
	 */
	public String getDataColumn(Uri uri, String selection,String[] selectionArgs) {
		Cursor cursor = null;
		final String column = "_data";
		final String[] projection = { column };

		try
		{
			cursor = getContentResolver().query(uri, projection, selection,selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) 
			{

				final int column_index = cursor.getColumnIndexOrThrow(column);
				return cursor.getString(column_index);
			}
		} 
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	public boolean isMediaDocument(Uri uri) 
	{
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}

	public boolean isPathSDCardType(Uri uri)
	{
		// Only the first path segment is checked; a URI with no path segments makes get(0) throw.
		return "external".equals(uri.getPathSegments().get(0));
	}

	public boolean isGooglePhotoUri(Uri uriIn)
	{
		return "com.google.android.apps.photos.content".equals(uriIn.getAuthority());
	}
}
