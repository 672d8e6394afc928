/*
 * Renders a string as a square QR code bitmap with ZXing. The contents are encoded to a BitMatrix
 * at the configured pixel size, with low error correction and UTF-8. Each matrix cell is then
 * copied into an ARGB pixel array in the foreground or background color. Only the size is set from
 * outside; the colors and error level keep their field defaults.
 */
package com.privilia.android.chinadriving.pay;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * 生成二维码
 */

public class QrCodeBitmapFactory {

    // 生成的二维码图像的大小，以像素为单位
    private int size;

    // 二维码的纠错级别
    private ErrorCorrectionLevel errorLevel = ErrorCorrectionLevel.L;

    // 前景色和背景色
    private int foregroundColor = Color.BLACK;
    private int backgroundColor = Color.WHITE;

    // 构造函数，需要指定二维码的大小
    public QrCodeBitmapFactory(int size) {
        this.size = size;
    }

    // 根据字符串编码生成二维码图像，返回Bitmap类型
    public Bitmap encodeToBitmap(String contents) throws WriterException {
        // 创建二维码编码对象
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix matrix;
        try {
            // 设置二维码编码参数
            Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.ERROR_CORRECTION, errorLevel);
            // The charset hint decides how the text becomes bytes, so non-ASCII contents such as
            // Chinese characters are written as UTF-8.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // 将字符串编码为二维码位图矩阵
            matrix = writer.encode(contents, BarcodeFormat.QR_CODE, size, size, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            Log.e("ChinaDriving", "IllegalArgumentException:", iae);
            // An IllegalArgumentException is logged and turned into a null return, while a
            // WriterException still reaches the caller, so callers must handle both.
            return null;
        }
        int width = matrix.getWidth();    // 获取位图矩阵的宽度
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        // 遍历位图矩阵，将二维码的每个像素转移到pixels数组中
        for (int y = 0; y < height; y++) {
            // Pixels are stored row by row: with width 200, cell (3, 2) lands at index 2 * 200 + 3
            // = 403, which is the layout setPixels reads with stride width.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // 根据指定的前景色和背景色，将二维码图像转换为Bitmap类型
                pixels[offset + x] = matrix.get(x, y) ? foregroundColor : backgroundColor;
            }
        }
        // 创建一个位图对象，将像素数组转换为位图
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        // 返回生成的二维码位图对象
        return bitmap;
    }
}
