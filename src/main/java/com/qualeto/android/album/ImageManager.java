package com.qualeto.android.album;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

/**
 * Queries of the media store for the gallery picker.
 */
public class ImageManager {
	public static final String CAMERA_IMAGE_BUCKET_NAME = Environment.getExternalStorageDirectory().toString()
			+ "/DCIM/Camera";
	/**
	 * The media store's bucket id of a folder is the hash of its lower-case path.
	 */
	public static final String CAMERA_IMAGE_BUCKET_ID = String.valueOf(CAMERA_IMAGE_BUCKET_NAME.toLowerCase().hashCode());

	private static final String IMAGE_SELECTION = MediaStore.Images.Media.MIME_TYPE + " in (?, ?, ?)";
	private static final String[] IMAGE_MIME_TYPES = { "image/jpeg", "image/png", "image/gif" };

	/**
	 * True while the media scanner runs on the external volume.
	 */
	public static boolean isMediaScannerScanning(ContentResolver cr) {
		boolean result = false;
		Cursor cursor = cr.query(MediaStore.getMediaScannerUri(), new String[] { MediaStore.MEDIA_SCANNER_VOLUME },
				null, null, null);
		if (cursor != null) {
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				result = "external".equals(cursor.getString(0));
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * True when the external storage is mounted, and writable if asked for.
	 */
	public static boolean hasStorage(boolean requireWriteAccess) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return !requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * The JPEG, PNG and GIF images of a bucket, newest first; a null bucket id gives all images.
	 */
	public static Cursor queryImages(ContentResolver cr, String bucketId) {
		String selection = IMAGE_SELECTION;
		String[] selectionArgs = IMAGE_MIME_TYPES;
		if (bucketId != null) {
			selection = "(" + IMAGE_SELECTION + ") AND " + MediaStore.Images.Media.BUCKET_ID + " = ?";
			selectionArgs = new String[] { IMAGE_MIME_TYPES[0], IMAGE_MIME_TYPES[1], IMAGE_MIME_TYPES[2], bucketId };
		}
		return MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA }, selection, selectionArgs,
				MediaStore.Images.Media.DATE_TAKEN + " DESC");
	}
}
