/*
 * Loads a blurred bitmap off the main thread. The drawable is drawn into a 90×160 bitmap, two
 * passes of blur soften it horizontally and then vertically, and the pixels are written back. A
 * resource id of 0, or one that gives no drawable, yields null.
 */
package com.garrotor.droid.sideline.v2.wdt.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContextCompat;

/**
 * Loads a background drawable as a blurred bitmap: drawn small, box-blurred, and left for the
 * ImageView to scale up.
 */
public class BlurBuilder extends AsyncTaskLoader<Bitmap> {

    private static final int WIDTH = 90;
    private static final int HEIGHT = 160;
    private static final int RADIUS = 3;

    private final int drawableRes;

    public BlurBuilder(Context context, int drawableRes) {
        super(context);
        this.drawableRes = drawableRes;
    }

    @Override
    public Bitmap loadInBackground() {
        Drawable drawable = drawableRes == 0 ? null : ContextCompat.getDrawable(getContext(), drawableRes);
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, WIDTH, HEIGHT);
        drawable.draw(new Canvas(bitmap));
        int[] pixels = new int[WIDTH * HEIGHT];
        bitmap.getPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        // The first pass reads 90-wide rows and writes a transposed 160-wide image. The second
        // pass blurs those rows, which are the original columns, and transposes back. For example,
        // pixel (x, y) ends at index y*90+x again.
        pixels = blur(blur(pixels, WIDTH, HEIGHT), HEIGHT, WIDTH);
        bitmap.setPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        return bitmap;
    }

    /**
     * Averages each pixel with its RADIUS neighbours along a row, writing the result transposed,
     * so that two passes blur both ways.
     */
    private static int[] blur(int[] in, int width, int height) {
        int[] out = new int[in.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clamped at the edges, and n counts only the pixels taken. An inner
                // pixel averages 7, while x=0 averages 4 (indices 0 to 3).
                for (int i = Math.max(0, x - RADIUS); i <= Math.min(width - 1, x + RADIUS); i++, n++) {
                    int p = in[y * width + i];
                    // The unsigned shift keeps alpha from 0 to 255. With >> an alpha of 128 or
                    // more would sign-extend and turn negative.
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                }
                // Integer division truncates, so the averages round down.
                out[x * height + y] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return out;
    }
}
