/*
 * Keeps a bounded, least-recently-used table of downloads keyed by source URI, and stores it as a
 * tab-separated file. Every write goes through itemFor, which creates a default entry on first
 * use. That entry then goes through put, which evicts from the oldest end and deletes each evicted
 * entry's file. Because the backing map is access-ordered, a read that hits an entry also
 * refreshes it. setStatus is the one setter that notifies statusListener: it does so after leaving
 * the lock, and only on a real change.
 */
package com.ixrorel.jordandev;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps each FROM_URI to its CacheItem. The map holds at most capacity entries; adding one more
 * drops the least recently used entry and deletes its file, and the outcome of that delete is
 * reported through deleteCallback. The map is used from the service's main thread and from the
 * saver, loader and updater worker threads, so every access is synchronized.
 * <p/>
 * On disk a map is a text file in the app's private files directory with one line per entry,
 * least recently used first: key, path, index, status and ready, separated by tabs.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDelete(String fromUri, String pathname, boolean success);
    }

    /**
     * With capacity 0, every entry put in is evicted at once, so setters change nothing that can
     * be read back and getItem always gives CacheItem.empty().
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public volatile DeleteCallback deleteCallback;
    public volatile AudioCacheApi.StatusListener statusListener;

    private final int capacity;
    // Access order: every get moves an entry to the end, so the first entry is the eldest.
    private final LinkedHashMap<String, CacheItem> items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        // items.get counts as an access, so looking up an entry makes it the most recently used
        // and delays its eviction.
        CacheItem item = key != null ? items.get(key) : null;
        // Never returns null. An unknown or null key gets a fresh empty item, so changing that
        // item does not touch the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).ready;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        itemFor(key).path = path;
    }

    /**
     * Scans entries from eldest to newest and returns the first key whose path matches, or "" if
     * none does. Iterating values does not change the access order.
     */
    public synchronized String getKey(String path) {
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) {
                return item.key;
            }
        }
        return "";
    }

    public synchronized void setIndex(String key, int index) {
        itemFor(key).index = index;
    }

    /**
     * The compare and the update happen under the lock. The listener runs outside it and only when
     * the status differed, so setting the same status twice reports it once.
     */
    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(key);
            changed = item.status != status;
            item.status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * These are two separate locked steps, so another thread can see the new index before the new
     * status.
     */
    public void setStatusAt(String key, int index, CacheItem.Status status) {
        setIndex(key, index);
        setStatus(key, status);
    }

    public synchronized void setReady(String key, boolean ready) {
        itemFor(key).ready = ready;
    }

    /**
     * Audio files go to the app's cache directory, which Android gives as java.io.tmpdir.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * A file in getDirectory() named after the key's last segment, behind the key's hash so that
     * different keys with the same last segment keep apart.
     */
    public String getTempPath(String key) {
        // Everything after the last '/' is kept, and disallowed characters become '_'. For
        // example, ".../My Song.mp3" gives "My_Song.mp3". A key with no '/' is used whole, because
        // lastIndexOf returns -1.
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // toHexString prints a negative hash as eight unsigned hex digits, so the prefix never has
        // a minus sign.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /**
     * Entries of other that this map lacks, or that other has cached and this one hasn't, come in.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's entries are copied under its own lock, then added one by one under this
        // map's lock, so the two locks are never held together.
        for (CacheItem item : other.snapshot()) {
            synchronized (this) {
                CacheItem own = items.get(item.key);
                if (own == null || (item.ready && !own.ready)) {
                    // Copies go in rather than the other map's objects, so the two maps share no
                    // mutable items. Each put can evict this map's eldest entry and delete its
                    // file.
                    put(new CacheItem(item.key, item.path, item.index, item.status, item.ready));
                }
            }
        }
    }

    public synchronized void save(Context context, String filename) throws IOException {
        Writer writer = new OutputStreamWriter(
                context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8);
        try {
            // Entries are written in access order, eldest first, so putting them back one by one
            // in load rebuilds the same eviction order.
            for (CacheItem item : items.values()) {
                writer.write(item.key + "\t" + item.path + "\t" + item.index + "\t" +
                        item.status.name() + "\t" + item.ready + "\n");
            }
        } finally {
            writer.close();
        }
    }

    /**
     * Throws FileNotFoundException when there is no such file, and IOException when a line holds
     * no entry.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        // The loaded map has no deleteCallback. If the file holds more entries than the default
        // capacity, the eldest are evicted and their files deleted without any report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.openFileInput(filename), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit of -1 keeps trailing empty fields, so an entry with an empty path
                // still splits into five fields.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Not an audio cache entry: " + line);
                }
                try {
                    // A bad index or an unknown status name throws an IllegalArgumentException,
                    // since NumberFormatException is one. parseBoolean never throws: anything but
                    // "true", in any case, reads as false.
                    map.put(new CacheItem(fields[0], fields[1], Integer.parseInt(fields[2]),
                            CacheItem.Status.valueOf(fields[3]), Boolean.parseBoolean(fields[4])));
                } catch (IllegalArgumentException e) {
                    throw new IOException("Not an audio cache entry: " + line, e);
                }
            }
        } finally {
            reader.close();
        }
        return map;
    }

    private synchronized List<CacheItem> snapshot() {
        return new ArrayList<CacheItem>(items.values());
    }

    /**
     * Callers must hold the lock. A missing key gets a default entry (no path, index -1, READY,
     * not ready), and adding it can evict the eldest entry.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key, "", -1, CacheItem.Status.READY, false);
            put(item);
        }
        return item;
    }

    /**
     * Replacing an existing key does not grow the map. It does move that key to the newest end.
     */
    private void put(CacheItem item) {
        items.put(item.key, item);
        Iterator<CacheItem> eldest = items.values().iterator();
        // The new entry is now the newest, so only older entries are removed. For example, with
        // capacity 2 holding a and b, putting c removes a and deletes a's file.
        while (items.size() > capacity && eldest.hasNext()) {
            CacheItem dropped = eldest.next();
            eldest.remove();
            deleteFile(dropped);
        }
    }

    /**
     * This runs inside put and so under the map's lock, which means the callback is called with
     * that lock held.
     */
    private void deleteFile(CacheItem item) {
        File file = new File(item.path);
        // An entry with no path, or whose file is already gone, is dropped with no delete and no
        // callback.
        if (item.path.length() > 0 && file.exists()) {
            boolean success = file.delete();
            DeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onDelete(item.key, item.path, success);
            }
        }
    }
}
