// Stand-in for BlurUtils (com.imaging.blur): no artifact of it is served. Own code: a box blur, one pass
// along the rows and one along the columns, on a mutable ARGB copy of the bitmap.
package com.imaging.blur;

import android.graphics.Bitmap;

public class BlurUtils {

    public static Bitmap blur(Bitmap src, int radius) {
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        int w = out.getWidth(), h = out.getHeight();
        if (radius < 1 || w == 0 || h == 0) return out;
        int[] pixels = new int[w * h], tmp = new int[w * h];
        out.getPixels(pixels, 0, w, 0, 0, w, h);
        box(pixels, tmp, w, h, 1, w, radius);
        box(tmp, pixels, h, w, w, 1, radius);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /** Averages each pixel of each line with its radius neighbours (edge pixels repeated). */
    private static void box(int[] in, int[] out, int len, int lines, int step, int lineStep, int r) {
        int div = 2 * r + 1;
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep, a = 0, red = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                int c = in[base + Math.max(0, Math.min(len - 1, i)) * step];
                a += c >>> 24; red += (c >> 16) & 255; g += (c >> 8) & 255; b += c & 255;
            }
            for (int i = 0; i < len; i++) {
                out[base + i * step] = (a / div) << 24 | (red / div) << 16 | (g / div) << 8 | b / div;
                int add = in[base + Math.min(len - 1, i + r + 1) * step], sub = in[base + Math.max(0, i - r) * step];
                a += (add >>> 24) - (sub >>> 24);
                red += ((add >> 16) & 255) - ((sub >> 16) & 255);
                g += ((add >> 8) & 255) - ((sub >> 8) & 255);
                b += (add & 255) - (sub & 255);
            }
        }
    }
}
