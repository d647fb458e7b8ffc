/*
 * Renders a secret as a JPEG share card and saves it through FileHelper, either as a full framed
 * card or as a small square thumbnail. One of the two execute methods stores the secret and the
 * mode in fields, then mCall reads them and dispatches to the matching builder. Each builder
 * reuses an existing file of the same name, loads the cached background image, draws onto a Canvas
 * with drawSecretCard, writes the JPEG and broadcasts a media scan. drawSecretCard layers the
 * background, the centred content text and a bottom row of like and comment counts with icons, and
 * shows one toast if any layer failed.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.ImageUtils;
import com.qualeto.android.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ShareSecretCardImageTask extends BaseShareImageTask {
    
    /**
     * Side length in pixels of the square thumbnail; it is also part of the thumbnail file name.
     */
    private static final int DEFAULT_THUMBNAIL_WIDTH = 200;

    /**
     * Set by the execute methods before each run and read by mCall and the builders while the task
     * runs.
     */
    private Secret secret;
    private boolean isCreateThumbnail;
    /**
     * Upper bound in kilobytes for the thumbnail JPEG; null means a single encode at quality 100.
     */
    private Integer fileSizeLimit;

    public ShareSecretCardImageTask(Context context) {
        super(context);
    }

    @Override
    public File mCall() {
        // isCreateThumbnail reflects whichever execute method was called last.
        return isCreateThumbnail ? createSecretCardThumbnail() : createSecretCardImageFile();
    }

    public void executeImageFile(Secret secret, Callback callback) {
        // cancel() comes before the fields are reassigned, since mCall reads these same fields
        // when the task runs.
        cancel();

        // set params
        this.isCreateThumbnail = false;
        this.secret = secret;

        // execute
        execute(callback);
    }

    public void executeThumbnail(Secret secret, Integer fileSizeLimit, Callback callback) {
        cancel();

        // set params
        this.isCreateThumbnail = true;
        this.secret = secret;
        // fileSizeLimit is read only on the thumbnail path; executeImageFile leaves any earlier
        // value in place.
        this.fileSizeLimit = fileSizeLimit;

        // execute
        execute(callback);
    }

    private File createSecretCardThumbnail() {
        // 判断secret是否存在
        if (secret == null) {
            // secret为空，保存失败
            return null;
        }

        // get file name of thumbnail
        StringBuffer filename = new StringBuffer();
        // Example: id 42 gives 42_200_thumbnail.jpg; counts are not part of the name, so once this
        // file exists it is reused for that secret.
        filename.append(secret.getId());
        filename.append("_");
        filename.append(DEFAULT_THUMBNAIL_WIDTH);
        filename.append("_thumbnail.jpg");
        File file = FileHelper.createImageFile(context, filename.toString());
        // An existing file is returned as is, skipping decoding, drawing and the media scan.
        if (file.exists()) {
            return file;
        }

        // get original image cache file : bg image
        File bgImgFile = FileHelper.getImageCacheFile(secret.getImageUrl());
        // Without a cached background there is nothing to draw on, so the caller gets null.
        if (bgImgFile == null) {
            // 背景图加载失败
            return null;
        }

        // size of screen
        int bgImgWidth = context.getResources().getDisplayMetrics().widthPixels;
        int bgImgHeight = bgImgWidth; // 图片大小为1:1

        // cached thumbnail of share image
        Bitmap finalImg = null;
        FileOutputStream out = null;
        Bitmap shareImg = null;

        try {
            // The full card is drawn on a screen-sized square with border 0, so it starts at the
            // top-left corner; only afterwards is it scaled down to the thumbnail size.
            finalImg = Bitmap.createBitmap(bgImgWidth, bgImgHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(finalImg);

            // draw secret content in card
            drawSecretCard(canvas, bgImgFile.getPath(), 0);

            // record thumbnail
            out = FileUtils.openOutputStream(file);
            shareImg = Bitmap.createScaledBitmap(finalImg, DEFAULT_THUMBNAIL_WIDTH,
                    DEFAULT_THUMBNAIL_WIDTH, true);
            // With a limit, quality steps down until the encoded size fits; without one, a single
            // quality-100 encode is written.
            if (fileSizeLimit == null) {
                // 只压缩质量为100的
                shareImg.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } else {
                compressByQuality(shareImg, fileSizeLimit, out);
            }
        } catch (IOException e) {
            // Errors are logged and the partial file is removed, so nothing is broadcast or
            // reused later; the task's failure path then hands out the share logo instead.
            logger.error(e.toString(), e);
            IOUtils.closeQuietly(out);
            FileUtils.deleteQuietly(file);
            throw new RuntimeException(e);
        } finally {
            // Both bitmaps are recycled on success and failure alike; the file stays on disk only
            // when no IOException occurred.
            if (finalImg != null) {
                finalImg.recycle();
            }
            if (shareImg != null) {
                shareImg.recycle();
            }
            if (out != null) {
                IOUtils.closeQuietly(out);
            }
        }

        // insert into media database
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(file));
        // Reached only when writing succeeded, because the IOException path rethrows; the
        // broadcast asks the media scanner to index the new file.
        context.sendBroadcast(mediaScanIntent);

        return file;
    }

    /**
     * Encodes into memory and measures the result in kilobytes before anything reaches fos, so
     * only the last attempt is written. Example: a limit of 80 with 120 KB at quality 100 retries
     * at 95, 90 and so on until the buffer holds 80 KB or less.
     */
    private void compressByQuality(Bitmap src, int sizeLimit, FileOutputStream fos)
            throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        src.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        while (baos.toByteArray().length / 1024f > sizeLimit) {
            quality = quality - 5;
            // reset() drops the previous attempt, so the size check sees only the latest encode.
            baos.reset();
            src.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        try {
            baos.writeTo(fos);
        } finally {
            baos.close();
        }
    }

    /**
     * Reads the whole file into memory so the same bytes can be decoded twice: first for bounds
     * only, then with the sample size that ImageUtils.sampleSize derives for a size-by-size
     * target. On a read failure it returns null, and the scaling call that follows in
     * drawSecretCard then fails inside its try and is reported through the failure toast.
     */
    private Bitmap decodeFile(String path, int size) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            byte[] data = IOUtils.toByteArray(in);

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = ImageUtils.sampleSize(options, size, size);
            options.inJustDecodeBounds = false;

            options.inDither = false;
            options.inMutable = true;

            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (IOException e) {
            logger.debug("Fail to decode file: " + path);
            return null;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private File createSecretCardImageFile() {
        // 判断secret是否存在
        if (secret == null) {
            // secret为空，保存失败
            return null;
        }

        // get file name of original image
        StringBuffer filename = new StringBuffer();
        // Comment and like counts are part of the name: id 42 with 3 comments and 7 likes gives
        // 42_3_7.jpg, so a count change leads to a new file while an unchanged secret reuses the
        // cached one.
        filename.append(secret.getId());
        filename.append("_");
        filename.append(secret.getCommentCounts());
        filename.append("_");
        filename.append(secret.getLikedCounts());
        filename.append(".jpg");
        File file = FileHelper.createImageFile(context, filename.toString());
        if (file.exists()) {
            return file;
        }

        // get original image cache file : bg image
        File bgImgFile = FileHelper.getImageCacheFile(secret.getImageUrl());
        if (bgImgFile == null) {
            // 背景图加载失败
            return null;
        }

        final Resources res = context.getResources();
        final int screenWidth = res.getDisplayMetrics().widthPixels;
        final int secretContentHorizontalPadding = Utils
                .getSecretContentHorizontalPadding(screenWidth);
        // The frame is a third of the content padding and surrounds the screen-wide card on each
        // side.
        final int borderWidth = secretContentHorizontalPadding / 3;

        // Example: screen width 1080 and padding 60 give a border of 20 and a background width of
        // 1120.
        final int shareSecretBackgroundWidth = screenWidth + 2 * borderWidth;

        // 分享图片底图高宽
        int shareBgImageWidth = 0, shareBgImageHeight = 0;

        // 用于绘制的画板
        Bitmap compactBg = null;
        Bitmap shareImageTemp;
        Canvas shareCanvas;

        try {
            // scale bg image
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inDither = false;// 不抖动
            opt.inMutable = true;// bitmap可修改
            compactBg = BitmapFactory.decodeResource(res, R.drawable.share_secret_bg, opt);
            if (compactBg == null) {
                return null;
            }
            // 按照screen.width来创建，保持高宽比
            shareBgImageWidth = shareSecretBackgroundWidth;
            // Height keeps the resource's aspect ratio using integer division; a 400x500 resource
            // at width 1120 gives 1400.
            shareBgImageHeight = shareSecretBackgroundWidth * compactBg.getHeight()
                    / compactBg.getWidth();
            shareImageTemp = Bitmap.createScaledBitmap(compactBg, shareBgImageWidth,
                    shareBgImageHeight, true);
            if (shareImageTemp == null) {
                return null;
            }
            shareCanvas = new Canvas(shareImageTemp);
        } finally {
            // clear new image's bitmap
            if (compactBg != null) {
                // compactBg is recycled whether or not scaling succeeded; only shareImageTemp is
                // drawn on afterwards.
                compactBg.recycle();
            }
        }

        // draw secret content in card
        drawSecretCard(shareCanvas, bgImgFile.getPath(), borderWidth);

        FileOutputStream out = null;
        try {
            out = FileUtils.openOutputStream(file);
            // Written once at quality 100 with no size limit, unlike the thumbnail path.
            shareImageTemp.compress(Bitmap.CompressFormat.JPEG, 100, out); // 100%compress
        } catch (IOException e) {
            logger.error(e.toString(), e);
            IOUtils.closeQuietly(out);
            FileUtils.deleteQuietly(file);
            throw new RuntimeException(e);
        } finally {
            // shareImageTemp is recycled here whether or not the write succeeded.
            shareImageTemp.recycle();
            if (out != null) {
                IOUtils.closeQuietly(out);
            }
        }

        // insert into media database
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(file));
        context.sendBroadcast(mediaScanIntent);

        return file;
    }

    /**
     * Draws on canvas in three layers, each offset by borderWidth: the background from bgImgPath
     * scaled to a square as wide as the screen, the content text centred in that square, and a
     * bottom row of counts and icons laid out from right to left. Each bitmap step catches its own
     * exceptions and only sets exception, so later layers are still drawn and one toast at the end
     * reports any failure.
     */
    private void drawSecretCard(Canvas canvas, String bgImgPath, int borderWidth) {
        /************* draw bg image ****************/
        boolean exception = false;
        final Resources res = context.getResources();
        final int screenWidth = res.getDisplayMetrics().widthPixels;
        final int secretCardImageHeight = screenWidth;// imageView的高度
        final int secretContentHorizontalPadding = Utils
                .getSecretContentHorizontalPadding(screenWidth);

        {
            Bitmap bgBitmap = null;
            // bg bitmap(将背景图按屏幕宽度比例缩放)
            Bitmap scaledBgBitmap = null;
            try {
                bgBitmap = decodeFile(bgImgPath, screenWidth);
                scaledBgBitmap = Bitmap.createScaledBitmap(bgBitmap, screenWidth, secretCardImageHeight, true);
                canvas.drawBitmap(scaledBgBitmap, borderWidth, borderWidth, null);
            } catch (Exception e) {
                logger.error(e.toString(), e);
                exception = true;
            } finally {
                // clear new image's bitmap
                if (bgBitmap != null) {
                    bgBitmap.recycle();
                }
                if (scaledBgBitmap != null) {
                    scaledBgBitmap.recycle();
                }
            }
        }

        /************* draw secret content ****************/
        boolean isDefaultTemplate = Utils.isDefaultSecretTemplate(secret.getImageUrl());

        TextPaint textPaint = new TextPaint();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // 根据screenWidth获取字体大小
        textPaint.setTextSize(Utils.getSecretTextSizeInPx(screenWidth, secretContentHorizontalPadding));
        // 字体颜色
        textPaint.setColor(isDefaultTemplate ? Color.BLACK : Color.WHITE);
        // Text wraps within the screen width minus the padding on both sides, and each line is
        // centred.
        final int secretContentWidth = screenWidth - secretContentHorizontalPadding * 2;
        StaticLayout secretContentLayout = new StaticLayout(secret.getContent(), textPaint,
                secretContentWidth, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);

        // Example for the vertical offset: card height 1080, layout height 300 and bottom padding
        // 60 give (1080-300-60)/2 = 360 plus borderWidth, which centres the text in the area above
        // the bottom padding.
        float representX = secretContentHorizontalPadding + borderWidth;
        // 文字要在文字区域中垂直居中
        float representY = (secretCardImageHeight - secretContentLayout.getHeight() - res
                .getDimensionPixelSize(R.dimen.secret_content_padding_bottom))
                / 2.0f + borderWidth;
        // save and restore undo the translate, so the info row below uses untranslated card
        // coordinates.
        canvas.save();
        canvas.translate(representX, representY);// 确定绘制文字的区域
        secretContentLayout.draw(canvas);
        canvas.restore();

        /************** draw secret info ***************/
        float shareSecretTextSize = res.getDimensionPixelSize(R.dimen.secret_information_text);
        textPaint.setTextSize(shareSecretTextSize);
        int itemTextColor = isDefaultTemplate ? context.getResources().getColor(
                R.color.default_template_info_item_text_color) : Color.WHITE;// 默认为白色
        textPaint.setColor(itemTextColor);
        // draw share_comment
        int shareIconBitmapHeight = context.getResources()
                .getDrawable(R.drawable.ic_card_comment_grey).getIntrinsicHeight();
        // Icons sit their own height plus the vertical spacing above the card's bottom edge; the
        // grey comment icon's height sets this Y for both icons.
        float shareIconY = secretCardImageHeight + borderWidth - shareIconBitmapHeight
                - context.getResources().getDimensionPixelSize(R.dimen.secret_info_item_vertical_spacing);
        // 文字高度大约为icon的2/3
        final float infoTextPositionY = shareIconY + shareIconBitmapHeight * 2 / 3.0f;
        // 获取评论数量
        String infoComment = String.valueOf(Utils.getFormattedNum(secret.getCommentCounts()));
        // 图标水平间距
        int bitmapSpace = res.getDimensionPixelSize(R.dimen.secret_info_item_horizontal_spacing);
        // Widths are estimated as character count times text size instead of being measured; "12"
        // at size 30 gives 60.
        float commentTextWidth = infoComment.length() * shareSecretTextSize;
        // 右下角，要除去文字宽度
        if (commentTextWidth == 0) {
            // An empty count string would give width 0, so 18 is used instead.
            commentTextWidth = 18;// 假定文字宽度为18
        }
        // Layout runs from right to left: the comment text ends bitmapSpace before the card's
        // right edge, then the comment icon, the likes text and the like icon each sit bitmapSpace
        // further left.
        final float commentTextPositionX = screenWidth - commentTextWidth - bitmapSpace
                + borderWidth;
        canvas.drawText(infoComment, commentTextPositionX, infoTextPositionY, textPaint);
        Bitmap shareCommentBtmp = null;
        float shareCommentX = 0;
        try {// 评论icon
            int shareCommentId = isDefaultTemplate ? R.drawable.ic_card_comment_grey
                    : R.drawable.ic_card_comment;
            shareCommentBtmp = BitmapFactory.decodeResource(res, shareCommentId);
            // shareCommentX feeds the likes position below; if this block throws, it stays 0 and
            // the likes text is placed relative to 0.
            shareCommentX = commentTextPositionX - shareCommentBtmp.getWidth() - bitmapSpace;
            canvas.drawBitmap(shareCommentBtmp, shareCommentX, shareIconY, null);
        } catch (Exception e) {
            logger.error(e.toString(), e);
            exception = true;
        } finally {
            // clear new image's bitmap
            if (shareCommentBtmp != null) {
                shareCommentBtmp.recycle();
            }
        }
        // 获取赞数量
        String infoLikes = String.valueOf(Utils.getFormattedNum(secret.getLikedCounts()));
        // 没使用measureText获取宽度,直接使用文字宽单位乘以特定的数量
        float likesTextWidth = infoLikes.length() * shareSecretTextSize;
        if (likesTextWidth == 0) {
            likesTextWidth = 18;// 假定文字宽度为18
        }
        final float likesTextPositionX = shareCommentX - likesTextWidth - bitmapSpace;
        canvas.drawText(infoLikes, likesTextPositionX, infoTextPositionY, textPaint);

        Bitmap shareLikesBmp = null;
        // draw share_like
        try {
            int shareLikeBitmapId = isDefaultTemplate ? R.drawable.ic_card_like_grey
                    : R.drawable.ic_card_like;
            shareLikesBmp = BitmapFactory.decodeResource(res, shareLikeBitmapId);
            float shareLikeX = likesTextPositionX - shareLikesBmp.getWidth() - bitmapSpace;
            canvas.drawBitmap(shareLikesBmp, shareLikeX, shareIconY, null);
        } catch (Exception e) {
            logger.error(e.toString(), e);
            exception = true;
        } finally {
            // clear new image's bitmap
            if (shareLikesBmp != null) {
                shareLikesBmp.recycle();
            }
        }

        // Drawn at the left margin on the same baseline as the counts, in the info colour.
        canvas.drawText("\u670b\u53cb\u7684\u79d8\u5bc6",
                res.getDimensionPixelSize(R.dimen.secret_reason_margin_left) + borderWidth,
                infoTextPositionY, textPaint);

        // One toast covers every failed layer; the partly drawn card is still saved by the calling
        // builder.
        if (exception) {
            ContextToast.show(context, R.string.toast_get_image_failed, Toast.LENGTH_SHORT);
        }
    }
}
