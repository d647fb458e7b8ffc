/*
 * Prepares local images for upload and display. It decodes a file into a Bitmap no larger than
 * needed and turns it upright from its EXIF orientation. It then either re-encodes it as JPEG
 * under a size budget, in a temp file named by the source's MD5, or scales it square and writes it
 * back over the source. Both decode paths first read only the bounds, let sampleSize pick a
 * power-of-two step, then decode fully and pass the result through rotateBitmap.
 */
package com.qualeto.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.qualeto.android.model.helper.FileHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageUtils {
	private static final Logger logger = LoggerFactory
			.getLogger(ImageUtils.class);
	
	// 压缩后图片默认大小(Kb)
	private static final int DEFAULT_COMPRESSED_IMAGE_MAX_SIZE = 200;
	
	/**
	 * 解码时目标宽高的上限
	 */
	private static final int DEFAULT_BIGGEST_THUMBNAIL_SIZE = 720;
	
	// 压缩后图片默认压缩质量（0-100）
	private static final int DEFAULT_COMPRESSED_IMAGE_QUALITY = 75;

	/**
	 * Returns the existing compressed copy when a non-empty temp file with the same content hash
	 * is there, so the same image is compressed only once. Hashing reads the whole source file
	 * before any decoding.
	 */
	public static File getCompressedImageFile(Context context, String filePath)
			throws IOException, NoSuchAlgorithmException {
		FileOutputStream fos = null;
		File f = null;
		try {
			f = FileHelper
					.getTempFile(context, getFileMD5(new File(filePath))
							+ ".jpg");
			// A zero-length file is not reused and gets overwritten. Such a file is left when
			// compressByQuality throws after the stream below has created it.
			if (f.exists() && f.length() > 0)
				return f;

			fos = FileUtils.openOutputStream(f);
			compressByQuality(filePath, DEFAULT_COMPRESSED_IMAGE_MAX_SIZE,
					DEFAULT_COMPRESSED_IMAGE_QUALITY, fos);
		} finally {
			IOUtils.closeQuietly(fos);
		}
		return f;
	}
	
	/**
	 * 缩放图片，覆盖原文件
	 */
	public static File getScaledImageFile(String filePath, int size) throws IOException {
		// Decoding happens before the output stream is opened, because opening truncates the same
		// file that is being read.
		Bitmap bm = decodeFile(filePath);
		if (bm == null) {
			throw new IOException("Failed to decode file");
		}
		
		FileOutputStream fos = null;
		File f = null;
		try {
			f = org.apache.commons.io.FileUtils.getFile(filePath);
			fos = org.apache.commons.io.FileUtils.openOutputStream(f);
			
			// Stretches to size by size whatever the source aspect ratio: a 720x540 decode with
			// size 200 becomes 200x200.
			bm = Bitmap.createScaledBitmap(bm, size, size, false);
			bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		} finally {
			IOUtils.closeQuietly(fos);
		}
		return f;
	}
	
	/**
	 * Picks the largest power of two that still leaves both halved dimensions above the target,
	 * with both targets capped at 720. For a 4000x3000 source the halves are 2000 and 1500. At
	 * step 1 both exceed 720, giving 2. At step 2, 1000 and 750 both exceed, giving 4. At step 4,
	 * 500 fails, so the result is 4 and the decode is 1000x750.
	 */
	public static int sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	    reqWidth = Math.min(reqWidth, DEFAULT_BIGGEST_THUMBNAIL_SIZE);
	    reqHeight = Math.min(reqHeight, DEFAULT_BIGGEST_THUMBNAIL_SIZE);

	    // When only one side exceeds, e.g. 1000x600 against 720x600, the halves 500 and 300
	    // already fail the loop test, so the result stays 1.
	    if (width > reqWidth || height > reqHeight) {
	        final int halfWidth = width / 2;
	        final int halfHeight = height / 2;

	        while ((halfWidth / inSampleSize) > reqWidth && (halfHeight / inSampleSize) > reqHeight) {
	            inSampleSize *= 2;
	        }
	    }
	    return inSampleSize;
	}
	
	/**
	 * 获取Exif中保存的图片方向
	 */
	public static int getExifOrientation(String filePath) {
	    // Stays -1 when the file can't be opened for EXIF or has no orientation tag; rotateBitmap
	    // treats that as no rotation.
	    int orientation = -1;
		ExifInterface exif = null;
	    try {
	        exif = new ExifInterface(filePath);
	    } catch (Exception e) {
	    	logger.error("cannot read exif", e);
	    }
	    if (exif != null) {
	    	orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
	    }
	    return orientation;
	}
	
	/**
	 * decode图片
	 * @param size 指定的解码后图片宽高（被缩小）
	 */
	public static Bitmap decodeFile(String filePath, int size) {
		Bitmap b = null;
		InputStream is = null;
		try {
			is = new FileInputStream(filePath);
			// The whole file is held in memory so the bounds pass and the full decode read the
			// same bytes without reopening the stream.
			byte[] imgBuf = IOUtils.toByteArray(is);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// With inJustDecodeBounds set, this first decode only fills outWidth and outHeight and
			// returns no pixels.
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(imgBuf, 0, imgBuf.length, opt);
			
			//预先读取大小，计算缩放比例源图长/宽/目标图长/宽
			opt.inSampleSize = sampleSize(opt, size, size);
			opt.inJustDecodeBounds = false;
			opt.inDither = false;
			// decodeByteArray gives null for bytes it cannot decode; rotateBitmap passes null
			// through, so the caller then gets null too.
			Bitmap bmp = BitmapFactory.decodeByteArray(imgBuf, 0, imgBuf.length,
					opt);
			//try orientation for exif field.
			bmp = rotateBitmap(bmp, getExifOrientation(filePath));
			b = bmp;
		} catch (IOException e) {
			//读文件异常则返回null
			logger.debug("Fail to decode file: " + filePath);
		} finally {
			IOUtils.closeQuietly(is);
		}
		return b;
	}
	
	/**
	 * decode图片，缩小为720*720
	 */
	public static Bitmap decodeFile(String filePath) {
		Bitmap bmp = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		// The bounds filled here are also used as the target, so only the 720 cap in sampleSize
		// limits the decode. An unreadable file makes the decoder return null, which flows through
		// to the caller.
		BitmapFactory.decodeFile(filePath, opt);
		//预先读取大小，计算缩放比例源图长/宽/目标图长/宽
		opt.inSampleSize = sampleSize(opt, opt.outWidth, opt.outHeight);
		opt.inJustDecodeBounds = false;
		opt.inDither = false;
		bmp = BitmapFactory.decodeFile(filePath, opt);
		//try orientation for exif field.
		bmp = rotateBitmap(bmp, getExifOrientation(filePath));
		
		return bmp;
	}
	
	/**
	 * 获取文件MD5
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public static String getFileMD5(File file)
			throws NoSuchAlgorithmException, IOException {
		int len = 0;
		// Reads the file in 1 KB chunks so it is never loaded whole.
		byte[] buffer = new byte[1024];
		MessageDigest digest = MessageDigest.getInstance("MD5");
		FileInputStream in = new FileInputStream(file);
		try {
			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
		} finally {
			IOUtils.closeQuietly(in);
		}
		// Signum 1 keeps the digest non-negative; it is printed as lowercase hex.
		BigInteger bigInt = new BigInteger(1, digest.digest());
		return bigInt.toString(16);
	}

	/**
	 * 通过减小图片质量来实现压缩图像
	 * 
	 * @param maxByte
	 *            最大值，单位为KB
	 * @param initQuality
	 *            初始压缩比率
	 * @throws IOException
	 */
	private static void compressByQuality(String filePath, int maxByte,
			int initQuality, FileOutputStream outputStream) throws IOException {
		Bitmap bitmap = decodeFile(filePath);
		if (bitmap == null) {
			throw new IOException("Failed to decode file");
		}

		int quality = initQuality;

		// 在内存中压缩
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		byte[] byteArray = baos.toByteArray();

		// 超过最大值则逐步降低质量重新压缩
		while (byteArray.length / 1024.0f > maxByte) {
			// Each pass lowers quality by 5 and re-encodes the same bitmap. Starting at 75, a 260
			// KB result moves to 70, then 65, and so on until the output is at most maxByte KB.
			quality -= 5;

			baos.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			byteArray = baos.toByteArray();
		}
		// 缓存完成，写入文件
		try {
			// Only the last attempt is written, since the buffer is reset before every re-encode.
			baos.writeTo(outputStream);
		} finally {
			IOUtils.closeQuietly(baos);
		}
	}

	/**
	 * Maps the three pure-rotation EXIF values to degrees. Every other value, including the
	 * mirrored ones and -1, leaves the bitmap as it is.
	 */
	private static Bitmap rotateBitmap(Bitmap bitmap, int exifOrientation) {
		int orientation = 0;
		switch (exifOrientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				orientation = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				orientation = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				orientation = 270;
				break;
			default:
				break;
		}
		if (orientation != 0 && bitmap != null) {
			Matrix matrix = new Matrix();
			// Rotates about the centre; createBitmap with this matrix sizes the output to the
			// rotated bounds, so a 90 or 270 degree turn swaps width and height.
			matrix.setRotate(orientation, bitmap.getWidth() / 2,
					bitmap.getHeight() / 2);
			try {
				// 不保持原始bitmap
				Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				// The input is recycled only when a new bitmap was made, so callers must use the
				// returned bitmap and not the one they passed in.
				if (bitmap != newbmp) {
					bitmap.recycle();
					bitmap = newbmp;
				}
			} catch (OutOfMemoryError ex) {
				// Running out of memory while rotating keeps the unrotated bitmap instead of
				// failing the decode.
				logger.error("We have no memory to rotate. Return the original bitmap.");
			}
		}
		return bitmap;
	}
}
