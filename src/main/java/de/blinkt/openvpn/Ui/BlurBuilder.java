/*
 * Shrinks the image to 40 percent and blurs it with two one-dimensional box passes, first along
 * rows and then along columns. It returns the small mutable copy, so the result is smaller than
 * the input.
 */
package de.blinkt.openvpn.Ui;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a bitmap with a box blur on a smaller copy, in plain Java so that it runs on every device.
 */
public class BlurBuilder {
    private static final float BITMAP_SCALE = 0.4f;
    private static final int BLUR_RADIUS = 8;

    public static Bitmap blur(Context context, Bitmap image) {
        // Each side is rounded and kept at least one pixel, since createScaledBitmap rejects zero
        // sizes: a 1x1 image gives round(0.4) = 0, raised to 1, and 250x125 gives 100x50.
        int width = Math.max(1, Math.round(image.getWidth() * BITMAP_SCALE));
        int height = Math.max(1, Math.round(image.getHeight() * BITMAP_SCALE));
        // copy makes a mutable ARGB_8888 bitmap, which setPixels needs.
        Bitmap output = Bitmap.createScaledBitmap(image, width, height, false).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[width * height];
        output.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] rows = boxBlur(pixels, width, height, 1, width);
        // The second pass swaps the roles: each line is a column, and its pixels lie width apart.
        int[] blurred = boxBlur(rows, height, width, width, 1);
        output.setPixels(blurred, 0, width, 0, 0, width, height);
        return output;
    }

    /**
     * Averages each pixel with its neighbours along one direction: count lines of length pixels,
     * step apart inside a line and lineStep apart between lines.
     */
    private static int[] boxBlur(int[] in, int length, int count, int step, int lineStep) {
        int[] out = new int[in.length];
        for (int line = 0; line < count; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at both ends, so n counts only real pixels: with radius 8,
                // i = 0 averages 9 pixels and a middle pixel averages 17.
                for (int k = Math.max(0, i - BLUR_RADIUS); k <= Math.min(length - 1, i + BLUR_RADIUS); k++) {
                    int color = in[line * lineStep + k * step];
                    // The unsigned shift keeps alpha in 0..255 instead of sign-extending it.
                    a += color >>> 24;
                    r += (color >> 16) & 0xFF;
                    g += (color >> 8) & 0xFF;
                    b += color & 0xFF;
                    n++;
                }
                out[line * lineStep + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return out;
    }
}
