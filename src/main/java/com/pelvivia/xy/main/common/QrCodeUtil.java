/*
 * Builds QR code bitmaps with ZXing and saves bitmaps to storage. Each generator encodes the
 * content as UTF-8, at the highest error-correction level and with a one-module margin, into a
 * BitMatrix. It then paints each module as an opaque black or white ARGB pixel of a square bitmap.
 * Logos are added in one of two ways: createQrCodeWithLogoSize copies scaled logo pixels straight
 * into the centre of the pixel array, while the activity-sized variant draws a rounded,
 * white-bordered copy of the logo over the finished code through attachLogo and
 * createRoundedBitmap. saveBitmap chooses a folder, and writeBitmapToFile writes the image,
 * registers it with the media store and broadcasts a scan request.
 */
package com.pelvivia.xy.main.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * 二维码工具类
 */
public class QrCodeUtil {
    /**
     * Half the side, in pixels, of the centre logo area. It is shared by all calls and overwritten
     * by createQrCodeWithLogoSize with size / 10, so a 500-pixel code scales its logo to 2 * 50 =
     * 100 pixels square.
     */
    private static int logoSize = 50;  // 调整后的图标大小

    /**
     * 生成默认宽高的二维码
     */
    public static Bitmap createQrCode(String content) {
        // 150 is the side length in pixels; every generated code is square.
        return createQrCodeWithSize(content, 150);
    }

    /**
     * 生成指定宽高的二维码
     */
    public static Bitmap createQrCodeWithSize(String content, int size) {
        try {
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // 指定纠错级别
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, 1);  // 去空白边框
            // The size-by-size matrix that is requested here is read cell by cell, row-major, by
            // the loops below. Encoding failures, such as content beyond QR capacity, surface as
            // WriterException and end in the null return.
            BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            int[] pixels = new int[size * size];
            // 二维码的书形码生成
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    if (bitMatrix.get(x, y)) {
                        // Pixel (x, y) is stored at index y * size + x; for example, (3, 2) in a
                        // 150-wide image is index 303.
                        pixels[y * size + x] = 0xff000000;
                    } else {
                        pixels[y * size + x] = 0xffffffff;
                    }
                }
            }
            // 生成二维码图片
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            // The stride equals size because each row occupies exactly size entries of pixels.
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            return bitmap;
        } catch (WriterException e) {
            // Encoding failures are only printed, so callers receive null and must check for it.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 二维码添加Logo，默认二维码宽高为500
     *
     * @param content 二维码内容
     * @param logo    二维码图标
     */
    public static Bitmap createQrCodeWithLogo(String content, Bitmap logo) {
        // The 500-pixel side makes logoSize 50 inside the call below.
        return createQrCodeWithLogoSize(content, 500, logo);
    }

    /**
     * 二维码添加Logo
     *
     * @param content 二维码内容
     * @param size    二维码宽高
     * @param logo    二维码图标
     */
    public static Bitmap createQrCodeWithLogoSize(String content, int size, Bitmap logo) {
        try {
            // logoSize is set before any use below, so both the logo scale and the centre bounds
            // follow this call's size.
            logoSize = size / 10;
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // 指定纠错级别
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, 1);  // 去空白边框
            BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            // Centre of the encoded matrix; the logo covers the square of points lying strictly
            // within logoSize of it.
            int halfW = bitMatrix.getWidth() / 2;
            int halfH = bitMatrix.getHeight() / 2;
            //1.把原图Logo图标转成矩阵
            Matrix matrix = new Matrix();
            // Scales the logo so both sides become 2 * logoSize. With size 500, a 200x400 logo is
            // scaled by 0.5 and 0.25 to become 100x100.
            matrix.setScale(logoSize * 2.0f / logo.getWidth(), (logoSize * 2.0f / logo.getHeight()));
            Bitmap figBmp = Bitmap.createBitmap(logo, 0, 0, logo.getWidth(), logo.getHeight(), matrix, false);
            int[] pixels = new int[size * size];
            // 二维码的书形码生成
            for (int y = 0; y < size; y++) {
                // Inside the centre square a logo pixel replaces the module. The offset x - halfW
                // + logoSize maps the first column inside the square, halfW - logoSize + 1, to
                // logo column 1.
                for (int x = 0; x < size; x++) {
                    //2.计算Logo的位置
                    if (x > halfW - logoSize && x < halfW + logoSize &&
                            y > halfH - logoSize && y < halfH + logoSize) {
                        //3.把Logo相应位置设置为原LOgo的颜色
                        pixels[y * bitMatrix.getWidth() + x] = figBmp.getPixel(x - halfW + logoSize, y - halfH + logoSize);
                    } else {
                        // Outside the logo square, modules are painted exactly as in
                        // createQrCodeWithSize.
                        if (bitMatrix.get(x, y)) {
                            pixels[y * size + x] = 0xff000000;
                        } else {
                            pixels[y * size + x] = 0xffffffff;
                        }
                    }
                }
            }

            // 生成二维码图片
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @param content 二维码内容
     * @param logo    二维码图标,如果图标为NULL,则生成不带图标的二维码
     */
    public static Bitmap createQrCodeForActivity(Context context, String content, Bitmap logo) {
        try {
            // 判断内容是否为空
            if (content == null || "".equals(content)) {
                // Null or empty content returns null before any screen or encoding work is done.
                return null;
            }

            // 获取屏幕宽度
            Activity activity = (Activity) context;
            int QR_WIDTH, QR_HEIGHT;
            WindowManager wm = activity.getWindowManager();
            QR_WIDTH = wm.getDefaultDisplay().getWidth();
            // The side is three fifths of the display width, with the integer division done first:
            // a 1080-pixel display gives 1080 / 5 * 3 = 648.
            QR_WIDTH = QR_WIDTH / 5 * 3;
            QR_HEIGHT = QR_WIDTH;

            Map<EncodeHintType, Object> hst = new HashMap<>();
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // 指定纠错级别
            hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hst.put(EncodeHintType.MARGIN, 1);  // 去空白边框
            // 生成二维矩阵
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hst);
            int width = QR_WIDTH;
            int height = QR_HEIGHT;
            // 二维矩阵转为一维像素数组,也就是一直横着排了
            int[] pixels = new int[width * height];

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }

            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            // A null logo leaves the plain code; otherwise attachLogo returns a new composited
            // bitmap.
            if (logo != null) {
                bitmap = attachLogo(bitmap, logo);
            }

            return bitmap;

        } catch (Exception e) {
            // Any exception here is printed and turns into a null result. That includes the
            // ClassCastException from a non-Activity context and a WriterException from encoding.
            e.printStackTrace();
        }
        return null;
    }

    private static Bitmap attachLogo(Bitmap qrBitmap, Bitmap logo) {

        // A null code yields null and a null logo returns the code unchanged, both before any
        // drawing happens.
        if (qrBitmap == null) {
            return null;
        }
        if (logo == null) {
            return qrBitmap;
        }
        // 此时的size，控制在一定百分比值左右
        logo = createRoundedBitmap(logo, logo.getWidth() + 100, logo.getWidth() + 100, 30, 10);
        // By this point the logo has been redrawn 100 pixels wider than its width on both sides,
        // which makes it square, with corner radius 30 and a 10-pixel white border. The sizes read
        // here describe that new bitmap.
        int qrWidth = qrBitmap.getWidth();
        int qrHeight = qrBitmap.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();
        // If either bitmap has a zero side, no drawing is done: an empty code gives null and an
        // empty logo leaves the code as is.
        if (qrWidth == 0 || qrHeight == 0) {
            return null;
        }
        if (logoWidth == 0 || logoHeight == 0) {
            return qrBitmap;
        }
        // compute scale
        float scale = qrWidth * 1.0f / 5.0f / logoWidth;
        Bitmap bitmap = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);
        try {
            // start to draw canvas
            Canvas canvas = new Canvas(bitmap);
            // The code is drawn first so the logo drawn afterwards sits on top of it.
            canvas.drawBitmap(qrBitmap, 0, 0, null);
            // scale
            canvas.scale(scale, scale, qrWidth / 2, qrHeight / 2);
            // logo left top point
            int left = (qrWidth - logoWidth) / 2;
            // The canvas was scaled about the code's centre, so drawing the unscaled logo centred
            // at these coordinates keeps it centred after scaling.
            int top = (qrHeight - logoHeight) / 2;
            canvas.drawBitmap(logo, left, top, null);
            canvas.save();
            canvas.restore();
        } catch (Exception e) {
            // If drawing fails, the partly drawn bitmap is dropped and null is returned.
            bitmap = null;
            e.getStackTrace();
        }

        return bitmap;
    }

    /**
     * 创建圆角边框
     *
     * @param source            原始Bitmap
     * @param dstWidth          宽度
     * @param dstHeight         高度
     * @param edge              圆角的大小
     * @param strokeSizeInPixel 边框宽度，单位像素
     */
    public static Bitmap createRoundedBitmap(Bitmap source, int dstWidth, int dstHeight,
                                             int edge, int strokeSizeInPixel) {
        if (source == null)
            return null;

        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        Matrix matrix = new Matrix();
        // The shader maps the source onto the destination size, stretching each axis on its own: a
        // 100x50 source drawn into 200x200 is scaled by 2 and by 4.
        matrix.setScale((float) dstWidth / sourceWidth, (float) dstHeight / sourceHeight);

        Bitmap bitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLAMP repeats the edge pixels wherever the shape reaches past the scaled image.
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        shader.setLocalMatrix(matrix);
        paint.setShader(shader);

        // The rectangle is inset by the stroke width, so both the fill and a stroke centred on the
        // rectangle's edge stay inside the bitmap.
        RectF rect = new RectF(strokeSizeInPixel, strokeSizeInPixel, dstWidth - strokeSizeInPixel,
                dstHeight - strokeSizeInPixel);

        // The fill paints the image through the shader, so everything outside the rounded
        // rectangle stays transparent.
        canvas.drawRoundRect(rect, edge, edge, paint);

        if (strokeSizeInPixel > 0) {
            // draw stroke if need
            Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(strokeSizeInPixel);
            // The stroke is drawn after the fill so that the white border covers the image's edge.
            canvas.drawRoundRect(rect, edge, edge, strokePaint);
        }

        return bitmap;
    }

    public static void saveBitmap(Context context, Bitmap bitmap) {
        // Without mounted external storage the image goes to the app's internal files directory.
        // Otherwise it goes to a folder named hbmdd at the external storage root, which is created
        // if missing.
        if (!android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            writeBitmapToFile(context, bitmap, context.getFilesDir());
        } else {
            File appDir = new File(Environment.getExternalStorageDirectory(), "hbmdd");

            if (!appDir.exists()) {
                appDir.mkdir();
            }
            writeBitmapToFile(context, bitmap, appDir);
        }
    }

    private static void writeBitmapToFile(Context context, Bitmap bitmap, File file) {
        // Each file is named after the current time in milliseconds.
        String fileName = System.currentTimeMillis() + ".jpg";
        File saveFile = new File(file, fileName);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(saveFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // The saved file is also inserted into the system image store, and the success toast
            // is shown only if that insert does not throw.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), saveFile.getAbsolutePath(), fileName, null);
            ToastUtil.showShortToastText(context.getApplicationContext(), "保存成功");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + saveFile.getAbsolutePath())));
    }

}
