package com.garrotor.droid.sideline.data;

import com.garrotor.droid.sideline.common.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;

/**
 * Tracks the total bytes in cacheDir. Eviction order is write order, because getFile never touches
 * lruNames.
 */
public class FileCache {
    private final File cacheDir;
    private final long maxSize;
    private long currentSize = 0;
    private LinkedHashSet<String> lruNames;

    /**
     * Constructs the file cache with the specified limit. If put later exceeds the maximum size
     * constraint, removal will be made using Least Recently Used algorithm.
     *
     * @param cacheDir The directory holding the cached files.
     * @param maxSize The maximum size of the cache this filecache instance can hold; 0 or less means no limit.
     */
    public FileCache(File cacheDir, long maxSize) {
        this.cacheDir = cacheDir;
        this.maxSize = maxSize;
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new IllegalStateException("Cannot create directory for cache. Directory: " + cacheDir);
        }
        File[] files = cacheDir.listFiles();

        // Construct the LRU set if max size is specified
        if (maxSize > 0) {
            lruNames = new LinkedHashSet<String>();

            // sort the files ascending based on lastModified time so that oldest files
            // are added to the LRU set first
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    long time1 = lhs.lastModified();
                    long time2 = rhs.lastModified();
                    return time1 < time2 ? -1 : time1 == time2 ? 0 : 1;
                }
            });
        }

        for (File f : files) {

            currentSize += f.length();

            if (lruNames != null) {
                lruNames.add(f.getName());
            }
        }
    }

    /**
     * Constructs a simple file cache with no size constraints
     *
     * @param cacheDir The directory holding the cached files.
     */
    public FileCache(File cacheDir) {
        this(cacheDir, 0);
    }

    /**
     * A file that does not exist counts as removed and has length 0. The method returns false only
     * when an existing file cannot be deleted.
     */
    public synchronized boolean remove(String name) {
        File f = new File(cacheDir, name);
        long len = f.length();
        boolean success;
        if (f.exists() && !f.delete()) {
            Logger.logWarning("FileCache - Could not delete " + f);
            success = false;
        } else {
            // Update the current size of the cache to reflect the removed file
            currentSize -= len;
            if (lruNames != null) {
                lruNames.remove(name);
            }
            success = true;
        }
        return success;
    }

    /**
     * Deletes subdirectories as well and resets the byte count to zero.
     */
    public synchronized void clear() {
        for (File f : cacheDir.listFiles()) {
            FileUtil.purge(f);
        }
        currentSize = 0;
    }

    /**
     * Not synchronized, and does not check that the file exists.
     */
    public File getFile(String name) {
        return new File(cacheDir, name);
    }

    /**
     * Returns null without closing inputStream when the old entry cannot be removed or the
     * directory cannot be created. Otherwise the stream is always closed.
     */
    public synchronized File put(String name, InputStream inputStream) throws IOException {
        File f = null;
        // Removing first takes the old bytes out of currentSize and lets the name be re-added as
        // the newest entry.
        if (!remove(name)) {
            Logger.logWarning("FileCache - " + name + " was not cached because we could not remove " + name);
        } else if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            Logger.logWarning("FileCache - " + name + " was not cached because the directory does not exist and can not be created");
        } else {
            f = new File(cacheDir, name);

            try {
                boolean success = false;
                byte[] buf = new byte[4096];
                FileOutputStream fos = new FileOutputStream(f);
                try {
                    for (int read = inputStream.read(buf); read >= 0; read = inputStream.read(buf)) {
                        fos.write(buf, 0, read);
                    }
                    success = true;
                } finally {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        // Pass through to finally block
                    } finally {
                        if (!success) {
                            // A partial file is deleted when copying throws, and the exception
                            // still propagates.
                            f.delete();
                        }
                    }
                }
            } finally {
                inputStream.close();
            }

            // Update the current size of the cache and if max size is specified purge
            // files using LRU algorithm so that cache size does not exceed max size constraint
            currentSize += f.length();
            if (lruNames != null) {
                // Continue purging LRU entries until max size is not exceeded
                while (currentSize > maxSize && !lruNames.isEmpty()) {
                    String lruName = lruNames.iterator().next();
                    Logger.logDebug("FileCache - Cache limit exceeded " + currentSize + " > " + maxSize + ", delete lru -> " + lruName);
                    // A file that cannot be deleted leaves the LRU order, so the next oldest is tried.
                    if (!remove(lruName)) {
                        lruNames.remove(lruName);
                    }
                }
                // Added after eviction so it sits at the tail as the most recent entry.
                lruNames.add(name);
            }
        }
        return f;
    }
}
