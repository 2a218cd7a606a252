/*
 * Streams each listed file through a 4 KB buffer into its own entry of one new archive, creating
 * the archive's parent directories first; every input stream and the archive are closed on success
 * and failure alike.
 */
package com.garrotor.advert.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips files, each under its own name, into one archive.
 */
public final class ZipManager {
    private ZipManager() {
    }

    /**
     * Returns false, leaving no archive, when a file cannot be read or the archive written.
     */
    public static boolean zip(String[] files, String zipFile) {
        File target = new File(zipFile);
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        byte[] buf = new byte[4096];
        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target));
            try {
                for (String path : files) {
                    InputStream in = new FileInputStream(path);
                    try {
                        // Entries carry only the file's base name, so two paths ending in the same
                        // name give a duplicate entry, which ZipOutputStream rejects, failing the
                        // whole archive.
                        out.putNextEntry(new ZipEntry(new File(path).getName()));
                        for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                            out.write(buf, 0, n);
                        }
                        out.closeEntry();
                    } finally {
                        in.close();
                    }
                }
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            Logger.logDebug("zip failed", e);
            // Any IOException, a missing input file included, deletes the partial archive.
            target.delete();
            return false;
        }
    }
}
