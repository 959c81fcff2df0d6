/*
 * Holds one cache entry as plain mutable fields. AudioCacheMap reads and writes them under its own
 * lock, and saves and loads all five in order.
 */
package com.ixrorel.jordandev;

/**
 * One entry of an AudioCacheMap: the audio file downloaded from key (the FROM_URI) to path.
 * A new entry is READY and not yet ready to play, meaning it has no file.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String key;
    public String path;
    /**
     * This is -1 in new and empty entries.
     */
    public int index;
    public Status status;
    public boolean ready;

    public CacheItem(String key, String path, int index, Status status, boolean ready) {
        this.key = key;
        this.path = path;
        this.index = index;
        this.status = status;
        this.ready = ready;
    }

    /**
     * Each call makes a new instance, so a caller that changes the returned item affects no other
     * caller.
     */
    public static CacheItem empty() {
        return new CacheItem("", "", -1, Status.READY, false);
    }
}
