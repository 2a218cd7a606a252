/*
 * Tests FileCache, which holds a byte limit and evicts the oldest entries first, including when it
 * meets an entry it cannot delete. It also tests ImageFileCache, which decodes a stored PNG into
 * Drawables scaled to a requested bound. Entries are filled from zeroed streams of a chosen
 * length, so only their sizes matter.
 */
package com.garrotor.droid.sideline.data;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.garrotor.droid.sideline.v2.VerveApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static ByteArrayInputStream bytes(int n) {
        return new ByteArrayInputStream(new byte[n]);
    }

    @Test
    public void fileCachePutGetRemoveAndEvictsOldest() throws Exception {
        File dir = new File(folder.getRoot(), "cache");
        // A 250-byte limit: two 100-byte entries fit, but a third would not.
        FileCache cache = new FileCache(dir, 250);
        File a = cache.put("a", bytes(100));
        cache.put("b", bytes(100));
        assertEquals(100, cache.getFile("a").length());
        // remove returns true because the entry existed, and its file is deleted.
        assertTrue(cache.remove("b"));
        assertFalse(cache.getFile("b").exists());

        cache.put("b", bytes(100));
        // a, b and c now total 300 bytes, over 250, so a, the oldest entry, is deleted while b and
        // c stay.
        cache.put("c", bytes(100));
        assertFalse("oldest evicted past the size", a.exists());
        assertTrue(cache.getFile("b").exists());
        assertTrue(cache.getFile("c").exists());

    }

    @Test
    public void fileCacheEvictionPassesOverAFileItCannotDelete() throws Exception {
        File dir = new File(folder.getRoot(), "cache");
        assertTrue(new File(dir, "old/kept").mkdirs()); // a directory that is not empty cannot be deleted
        // A 50-byte limit with a 100-byte put makes eviction reach the undeletable directory
        // "old".
        FileCache cache = new FileCache(dir, 50);
        // The put runs on a daemon thread with a 10 s timeout, so an eviction that never finishes
        // fails the test instead of hanging the run.
        FutureTask<File> put = new FutureTask<>(() -> cache.put("a", bytes(100)));
        Thread thread = new Thread(put);
        thread.setDaemon(true);
        thread.start();
        assertNotNull(put.get(10, TimeUnit.SECONDS));
        // The directory survives, and the put still returns its file.
        assertTrue(new File(dir, "old").exists());
    }

    @Test
    public void imageCacheStoresAndReadsBackWithinBound() throws Exception {
        // A 400x200 image, which has a width-to-height ratio of 2:1.
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);

        ImageFileCache cache = new ImageFileCache(new FileCache(folder.getRoot()),
                VerveApplication.getInstance().getResources(), 2);
        String url = "http://127.0.0.1/images/a.png?w=400";
        assertNotNull(cache.put(url, 100, 100, new ByteArrayInputStream(png.toByteArray())));

        Drawable full = cache.get(url);
        // Without a bound, the full 400-pixel width comes back.
        assertEquals(400, ((BitmapDrawable) full).getBitmap().getWidth());
        Bitmap bounded = ((BitmapDrawable) cache.get(url, 100, 50)).getBitmap();
        // A 100x50 bound matches the 2:1 ratio, so the result is exactly 100x50.
        assertEquals(100, bounded.getWidth());
        assertEquals(50, bounded.getHeight());
        // a zero bound is unbounded too: the width follows the image's ratio
        assertEquals(100, ((BitmapDrawable) cache.get(url, 0, 50)).getBitmap().getWidth());
        // Reading scaled copies leaves the stored image readable.
        assertNotNull(cache.get(url));
    }
}
