/*
 * Stand-in for zxingscanner 2.x (com.mylhyl.zxing.scanner, not served here): QR code pictures,
 * encoded by zxing core.
 */
package com.mylhyl.zxing.scanner.encode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * A QR code of some text: {@code new QREncode.Builder(context).setContents(text).build().encodeAsBitmap()}.
 */
public final class QREncode {

    private final String contents;
    private final int size;

    private QREncode(Builder builder) {
        contents = builder.contents;
        DisplayMetrics metrics = builder.context.getResources().getDisplayMetrics();
        size = Math.min(metrics.widthPixels, metrics.heightPixels) * 7 / 8;
    }

    /**
     * A square black-on-white picture, 7/8 of the screen's shorter side, text in UTF-8; null if
     * the text does not fit in a QR code.
     */
    public Bitmap encodeAsBitmap() {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, size, size, hints);
        } catch (WriterException e) {
            return null;
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    public static class Builder {
        private final Context context;
        private String contents;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContents(String contents) {
            this.contents = contents;
            return this;
        }

        public QREncode build() {
            return new QREncode(this);
        }
    }
}
