package com.garrotor.droid.sideline.v2.wdt.helpers;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import si.garratia.inuit.android.io.IOUtil;
import si.garratia.inuit.android.ui.Utils;

/**
 * File cache of WDT forecasts in the app's cache folder, one file per key (a forecast URL or a
 * fixed name); a file's write time is the entry's age.
 */
public class WDTCacheHandler {

    private static WDTCacheHandler instance;

    private final File folder;

    private WDTCacheHandler(Context context) {
        folder = new File(context.getCacheDir(), "wdt");
    }

    public static synchronized WDTCacheHandler getInstance(Context context) {
        if (instance == null) {
            instance = new WDTCacheHandler(context.getApplicationContext());
        }
        return instance;
    }

    private File file(String key) {
        return new File(folder, Utils.createHash(key));
    }

    /**
     * @return when the entry was written (epoch ms), 0 when there is none
     */
    public long getAge(String key) {
        return file(key).lastModified();
    }

    /**
     * @return the entry's text, or null when there is none
     */
    public String get(String key) {
        File f = file(key);
        if (!f.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            IOUtil.close(in);
        }
    }

    /**
     * Stores the stream's content under the key, replacing any entry.
     */
    public void put(String key, InputStream in) throws IOException {
        folder.mkdirs();
        File tmp = new File(folder, Utils.createHash(key) + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            byte[] buf = new byte[8192];
            for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
        } finally {
            IOUtil.close(out);
        }
        if (!tmp.renameTo(file(key))) {
            throw new IOException("Cannot store the WDT forecast " + key);
        }
    }

    public void remove(String key) {
        if (key != null) {
            file(key).delete();
        }
    }
}
