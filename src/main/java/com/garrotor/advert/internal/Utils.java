package com.garrotor.advert.internal;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.WindowManager;

import com.garrotor.advert.internal.mraidtypes.Size;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the ad SDK: the app's resources by name, device facts, files and MRAID geometry.
 */
public final class Utils {
    private Utils() {
    }

    /**
     * The app's string resource of that name, or null when it has none.
     */
    public static String getResString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    public static boolean getResBoolean(Context context, String name, boolean defaultValue) {
        int id = context.getResources().getIdentifier(name, "bool", context.getPackageName());
        return id == 0 ? defaultValue : context.getResources().getBoolean(id);
    }

    public static int pixFromDip(Context context, int dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isHardwareAccelerationEnabled(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0;
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600
                || (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String makeFilePath(String directory, String name) {
        return new File(directory, name).getPath();
    }

    public static void deleteFileOrFolder(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileOrFolder(child);
            }
        }
        file.delete();
    }

    /**
     * The files in the directory and its subdirectories.
     */
    public static List<File> getFilesInsideDirectory(File directory) throws FileNotFoundException {
        File[] children = directory.listFiles();
        if (children == null) {
            throw new FileNotFoundException(directory.getPath());
        }
        List<File> files = new ArrayList<File>();
        for (File child : children) {
            if (child.isDirectory()) {
                files.addAll(getFilesInsideDirectory(child));
            } else {
                files.add(child);
            }
        }
        return files;
    }

    /**
     * Moves pos (x, y) so that a box of size fits inside max; a box larger than max is put at 0.
     */
    public static void setPositionToFitArea(int[] pos, Size size, Size max) {
        pos[0] = Math.max(0, Math.min(pos[0], max.getWidth() - size.getWidth()));
        pos[1] = Math.max(0, Math.min(pos[1], max.getHeight() - size.getHeight()));
    }

    /**
     * Whether the child box (cx, cy, cw, ch), placed relative to (x, y), lies inside 0..maxW x
     * 0..maxH.
     */
    public static boolean isAreaEntirelyVisible(int maxW, int maxH, int x, int y, int cx, int cy, int cw, int ch) {
        int left = x + cx;
        int top = y + cy;
        return left >= 0 && top >= 0 && left + cw <= maxW && top + ch <= maxH;
    }
}
