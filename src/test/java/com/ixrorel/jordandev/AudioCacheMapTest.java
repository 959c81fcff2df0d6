/*
 * Robolectric tests of AudioCacheMap: merging one map into another, dropping the least recently
 * used entry when over capacity, and a save and load through app files that must keep every field
 * of an entry and reject a file holding no cache. The Robolectric application supplies the context
 * used for file storage.
 */
package com.ixrorel.jordandev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void mergeTakesMissingAndNewlyCachedEntriesOnly() {
        // Capacity 8 leaves room for every entry here, so no eviction can change the result.
        AudioCacheMap own = new AudioCacheMap(8, null);
        own.setPath("both", "/own/both");
        own.setPath("ownCached", "/own/cached");
        own.setReady("ownCached", true);
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setPath("both", "/other/both");
        other.setReady("both", true);
        other.setPath("ownCached", "/other/cached");
        other.setPath("otherOnly", "/other/only");

        // Expected: "both" takes other's path because other marked it ready, "ownCached" keeps its
        // own path because own already had it ready, and "otherOnly" is added.
        own.mergeFrom(other);
        assertEquals("/other/both", own.getPath("both"));
        assertEquals("/own/cached", own.getPath("ownCached"));
        assertEquals("/other/only", own.getPath("otherOnly"));
    }

    @Test
    public void overCapacityDropsLeastRecentlyUsedEntry() {
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setStatus("a", CacheItem.Status.READY);
        map.setStatus("b", CacheItem.Status.READY);
        // Reading "a" makes it more recent than "b", so adding "c" to a map of capacity 2 evicts
        // "b".
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.READY);
        assertTrue(map.hasItem("a") && map.hasItem("c"));
        assertFalse(map.hasItem("b"));
    }

    @Test
    public void fileRoundTripKeepsEntriesAndRejectsOtherContent() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        AudioCacheMap map = new AudioCacheMap(8, null);
        // setStatusAt stores index 2 together with the status; the asserts below check that index,
        // status, path and ready all survive the file.
        map.setStatusAt("http://host/a.mp3", 2, CacheItem.Status.DOWNLOADED);
        map.setPath("http://host/a.mp3", "/cache/a.mp3");
        map.setReady("http://host/a.mp3", true);
        map.save(app, "roundtrip");
        CacheItem item = AudioCacheMap.load(app, "roundtrip").getItem("http://host/a.mp3");
        assertEquals("/cache/a.mp3", item.path);
        assertEquals(2, item.index);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.ready);

        // A file whose text is no cache entry must make load throw IOException instead of
        // returning an empty map.
        try (OutputStream out = app.openFileOutput("garbage", Context.MODE_PRIVATE)) {
            out.write("no entry here\n".getBytes());
        }
        try {
            AudioCacheMap.load(app, "garbage");
            fail("loaded a file holding no cache");
        } catch (IOException expected) {
        }
    }
}
