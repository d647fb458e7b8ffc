/*
 * Decodes images for the image-loading library, cropping extreme shapes instead of shrinking the
 * whole picture. It reads the bounds first. When the image's height-to-width ratio exceeds the
 * target's by more than 5, or its width-to-height ratio does, it decodes only a centered region of
 * the target's shape at full resolution. Otherwise, or if that fails, it falls back to the
 * library's usual sampled decode. Either result then goes through the library's exact-scale and
 * exif-orientation step.
 */
package com.qualeto.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.L;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageRegionDecoder extends BaseImageDecoder {
	private static final Logger logger = LoggerFactory.getLogger(ImageRegionDecoder.class);
	
    private static final float MAX_RATIO_OFFSET = 5f;

    public ImageRegionDecoder(boolean loggingEnabled) {
		super(loggingEnabled);
	}
    
    @Override
    public Bitmap decode(ImageDecodingInfo decodingInfo) throws IOException {
    	Bitmap decodedBitmap = null;
    	
        BaseImageDecoder.ImageFileInfo imageInfo = null;
        InputStream imageStream = getImageStream(decodingInfo);
        // Marks the start, with a 32768-byte read limit, so resetStream can bring the stream back
        // after the bounds pass.
        imageStream.mark(32768);
        
        try {
	        BitmapFactory.Options decodingOptions = decodingInfo.getDecodingOptions();
	        decodingOptions.inJustDecodeBounds = true;
	        BitmapFactory.decodeStream(imageStream, null, decodingOptions);
	        imageStream = resetStream(imageStream, decodingInfo);
	        
	        int bitmapWidth = decodingOptions.outWidth;
	        int bitmapHeight = decodingOptions.outHeight;
	        
	        ImageSize targetSize = decodingInfo.getTargetSize();
	        // Zero widths skip cropping, which also avoids dividing by zero in the ratios.
	        if (targetSize.getWidth() != 0 && bitmapWidth != 0) {
		        float realRatio = bitmapHeight * 1.0f / bitmapWidth;
		        float targetRatio = targetSize.getHeight() * 1.0f / targetSize.getWidth();
		        
		        // Very long or very wide images: decode only the centered region matching the target ratio
		        if (realRatio - targetRatio > MAX_RATIO_OFFSET 
		        		|| 1.0f / realRatio - 1.0f / targetRatio > MAX_RATIO_OFFSET) {
		        	try {
		        		BitmapRegionDecoder mDecoder = BitmapRegionDecoder.newInstance(imageStream, true);
		        		Rect mRect = new Rect();
		        		
		        		if (realRatio - targetRatio > MAX_RATIO_OFFSET) {
		        			int realHeight = (int)(bitmapWidth * targetRatio);
		        			mRect.set(0, (bitmapHeight - realHeight) / 2, 
		        					bitmapWidth, (bitmapHeight + realHeight) / 2);
		        		} else {
		        			int realWidth = (int)(bitmapHeight / targetRatio);
		        			mRect.set((bitmapWidth - realWidth) / 2, 0, 
		        					(bitmapWidth + realWidth) / 2, bitmapHeight);
		        		}
		        		
		        		try {
		        			decodedBitmap = mDecoder.decodeRegion(mRect, null);
		        		} finally {
		        			mDecoder.recycle();
		        		}
				        // Supplies the exif rotation and flip applied at the end.
				        imageInfo = defineImageSizeAndRotation(imageStream, decodingInfo);
					} catch (Exception e) {
						logger.error(e.toString(), e);
					} 
		        }
	        }
	        
	        // Normal path: rewind, read size and rotation, rewind again, then decode with a sample
	        // size chosen from the target size.
	        if (decodedBitmap == null) {
	        	imageStream = resetStream(imageStream, decodingInfo);
	        	imageInfo = defineImageSizeAndRotation(imageStream, decodingInfo);
	        	imageStream = resetStream(imageStream, decodingInfo);
	        	
	        	decodingOptions.inJustDecodeBounds = false;
	        	decodingOptions = prepareDecodingOptions(imageInfo.imageSize, decodingInfo);
	        	decodedBitmap = BitmapFactory.decodeStream(imageStream, null, decodingOptions);
	        }
        } catch (Exception e) {
        	logger.error(e.toString(), e);
		} finally {
			IoUtils.closeSilently(imageStream);
		}

    	// A null result is logged with the image key and returned as null.
    	if (decodedBitmap == null) {
    		L.e("Image can't be decoded [%s]", decodingInfo.getImageKey());
    	} else {
    		decodedBitmap = considerExactScaleAndOrientatiton(decodedBitmap, 
    			decodingInfo, imageInfo.exif.rotation, imageInfo.exif.flipHorizontal);
    	}
    	
    	return decodedBitmap;
    }
}
