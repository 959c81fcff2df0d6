/*
 * Records a finished download in a cache file on the worker thread, in the foreground. It prefers
 * the live registered map, falls back to the saved file, and then to an empty map. A map read from
 * the file is not registered, so the change then lives only in the saved file.
 */
package com.ixrorel.jordandev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Finishes a download whose cache is no longer current: SET_DOWNLOADED puts KEY into the cache
 * AUDIO_CACHE_FILENAME (the map registered under that name, else the one in its file) as ready and
 * DOWNLOADED at PATH, saves that file and broadcasts SAVED, or ERROR, with the extras it got.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * This differs from AudioCacheSaver's id, so the two workers' notifications stay apart.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored, with no broadcast and no foreground
        // notification.
        if (intent == null ||
                !"com.ixrorel.jordandev.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        String filename = intent.getStringExtra("com.ixrorel.jordandev.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixrorel.jordandev.extra.KEY");
        // SAVED is the default. Any IOException below, including a malformed cache file, switches
        // it to ERROR.
        String action = "com.ixrorel.jordandev.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheByName(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // That cache was never saved: its file starts with this item
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            // setPath may create the entry and, when the map is full, evict its eldest entry.
            // Status is set last, so a listener told DOWNLOADED already sees the path and ready
            // flag.
            cacheMap.setPath(key, intent.getStringExtra("com.ixrorel.jordandev.extra.PATH"));
            cacheMap.setReady(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The whole map is written back, so a new map created on FileNotFoundException becomes
            // a file holding just this entry.
            cacheMap.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.ixrorel.jordandev.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get KEY, PATH and AUDIO_CACHE_FILENAME back exactly as they were sent.
        resultIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        stopForeground(true);
    }
}
