/*
 * Stand-in for the image library's blur helper: a two-pass box blur on the CPU.
 */
package image.util.bitmap.tools;

import android.graphics.Bitmap;

public class BlurHelper {
    /** Returns a new bitmap, each pixel the mean of the (2 * radius + 1) square around it. */
    public static Bitmap blur(Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        int[] rowsBlurred = new int[pixels.length];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        blurRowsTransposed(pixels, rowsBlurred, width, height, radius);
        blurRowsTransposed(rowsBlurred, pixels, height, width, radius);
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /** Blurs each row of in (width x height) and writes it as a column of out (height x width). */
    private static void blurRowsTransposed(int[] in, int[] out, int width, int height, int radius) {
        int window = radius * 2 + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int[] sums = new int[4];
            for (int i = -radius; i <= radius; i++) {
                add(sums, in[row + clamp(i, width)], 1);
            }
            for (int x = 0; x < width; x++) {
                out[x * height + y] = (sums[0] / window) << 24 | (sums[1] / window) << 16
                        | (sums[2] / window) << 8 | (sums[3] / window);
                add(sums, in[row + clamp(x + radius + 1, width)], 1);
                add(sums, in[row + clamp(x - radius, width)], -1);
            }
        }
    }

    private static void add(int[] sums, int color, int sign) {
        sums[0] += sign * (color >>> 24);
        sums[1] += sign * ((color >> 16) & 0xFF);
        sums[2] += sign * ((color >> 8) & 0xFF);
        sums[3] += sign * (color & 0xFF);
    }

    private static int clamp(int index, int length) {
        return Math.max(0, Math.min(length - 1, index));
    }
}
