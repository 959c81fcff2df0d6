/*
 * Writes one registered cache map to disk as a foreground service and reports the result by local
 * broadcast. Each intent is handled on the worker thread. The notification is shown before the
 * write and removed after the broadcast.
 */
package com.ixrorel.jordandev;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app's private file of that name and
 * broadcasts SAVED, or ERROR, with FILENAME. AudioCacheService starts it as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * This differs from AudioCacheUpdater's id, so their notifications do not replace each other.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification a cache worker shows while it runs in the foreground, on the "audio_cache"
     * channel that AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        // The channel must exist before this notification is posted on Android versions that use
        // channels. The builder only names it.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Foreground comes first so the service is promoted before any slow file I/O.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        String filename = intent.getStringExtra("com.ixrorel.jordandev.extra.FILENAME");
        // This is null when nothing is registered under the name, and then the result stays ERROR
        // with no file written.
        AudioCacheMap cacheMap = AudioCacheService.getCacheByName(filename);
        String action = "com.ixrorel.jordandev.AudioCacheSaver.broadcast.ERROR";
        if (cacheMap != null) {
            try {
                // save holds the map's lock for the whole write, so no other thread can change the
                // map halfway through the file.
                cacheMap.save(this, filename);
                action = "com.ixrorel.jordandev.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.ixrorel.jordandev.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        // true also removes the notification, once the broadcast is out.
        stopForeground(true);
    }
}
