/*
 * Declares the callback an AudioCacheMap calls after setStatus really changes an entry's status,
 * once the map's lock is released.
 */
package com.ixrorel.jordandev;

/**
 * What AudioCacheService offers to its clients. Listeners hear about every status change of an
 * entry in the current cache.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
