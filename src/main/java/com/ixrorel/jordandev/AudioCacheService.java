/*
 * Keeps one AudioCacheMap as the current cache and drives other services to fill it and persist
 * it: FileDownloader fetches items, AudioCacheSaver and AudioCacheLoader write and read named
 * cache files, and AudioCacheUpdater updates cache files that are not current. Four inner
 * receivers listen on LocalBroadcastManager for those services' results, update item status in
 * cacheMap, and re-broadcast AudioCache.broadcast actions to in-process clients. The shared state
 * is currentFilename, the in-flight savingFilename and loaderFilename, the pendingDownloads key
 * set, foregroundCount and a static registry from file names to maps. Each queued download raises
 * foregroundCount; its final broadcast lowers it, and at zero the cache is saved if it changed and
 * the foreground notification is removed. onCreate must run before anything broadcasts, because it
 * sets broadcastManager and registers the receivers.
 */
package com.ixrorel.jordandev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by delegating item queries and updates to cacheMap; bound clients reach
 * this instance through ServiceBinder, and started-service commands in onStartCommand reach the
 * same methods.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Handles the outcome of a save started by startSaver. In each of the three outcomes it clears
     * savingFilename, so startSaver will again accept that name, and then starts a load held in
     * pendingFilename, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ixrorel.jordandev.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixrorel.jordandev.extra.FILENAME");
                if (filename != null) {
                    // Only the save this service last started is acted on; a broadcast for any
                    // other filename leaves all state untouched.
                    if (filename.equals(savingFilename)) {
                        // hasChangedSinceSave compares changeTime against this value, so a status
                        // change made after the save started makes the map dirty again.
                        lastSaveTime = saveStartTime;

                        // Forwards the saver's result to clients under this service's own SAVED
                        // action, keeping the file name.
                        Intent saveIntent = new Intent();
                        saveIntent.setAction("com.ixrorel.jordandev.AudioCache.broadcast.SAVED");
                        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        saveIntent.putExtra("com.ixrorel.jordandev.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(saveIntent);

                        savingFilename = "";
                        // The held load starts only after the save has ended. loadCache also
                        // clears pendingFilename when the names match; the assignment below also
                        // covers the case where loadCache skipped the name because it equals
                        // loaderFilename.
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            loadCache(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            } else if ("com.ixrorel.jordandev.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixrorel.jordandev.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastCancelled(filename);
                        savingFilename = "";
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            loadCache(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            } else if ("com.ixrorel.jordandev.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixrorel.jordandev.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastError();
                        savingFilename = "";
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            loadCache(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            }

            return;
        }
    }

    /**
     * Handles loader results. LOADED works in two modes: with MERGE_AND_DELETE the loaded map
     * absorbs the current one and replaces it, and its own file is deleted; otherwise a load of
     * the current file is selected. CANCELLED, ERROR and FILE_NOT_FOUND matter only for the load
     * named in loaderFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.ixrorel.jordandev.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixrorel.jordandev.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean doneTransfer = false;
                    // The merge needs a map already registered under filename; if getCacheByName
                    // finds none, doneTransfer stays false and no LOADED broadcast is sent.
                    if (intent.getBooleanExtra("com.ixrorel.jordandev.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one and delete its file
                        if (filename.length() > 0 &&
                                !filename.equals(AudioCacheService.this.currentFilename)) {
                            // The loaded map takes over, so it gets this service's delete and
                            // status listeners; without them its deletions and status changes
                            // would not be broadcast or mark the cache as changed.
                            AudioCacheMap newCache = getCacheByName(filename);
                            if (newCache != null) {
                                newCache.deleteCallback = mapDeleteListener;
                                newCache.statusListener = statusChangeListener;
                                // The current entries are merged into the loaded map, which is
                                // then registered under the current name. Example: current "a",
                                // loaded "b": b's map absorbs a's entries and becomes the map for
                                // "a", the file "b" is deleted, and "b" is dropped from the
                                // registry and marked not found.
                                if (newCache != cacheMap && cacheMap != null) {
                                    newCache.mergeFrom(cacheMap);
                                }
                                cacheMap = newCache;
                                registerCache(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory; the file is deleted asynchronously and the result is
                                // ignored.
                                final File currentCacheFile = getFileStreamPath(filename);
                                final String currentCachePath = currentCacheFile.getAbsolutePath();
                                if (currentCacheFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                            new FileDeleteTask.FileDeleteListener() {
                                                @Override
                                                public void onDeleted(boolean success) {
                                                }
                                            });
                                    deleteTask.execute(currentCachePath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                // Removing the registry entry makes later getCacheByName calls for
                                // the merged file return null.
                                if (filename.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                doneTransfer = true;
                            }
                        }
                    } else {
                        // A plain load of a file other than the current one only clears
                        // loaderFilename; its map stays in the registry, unused.
                        if (filename.equals(AudioCacheService.this.currentFilename)) {
                            // selectCache with mergeEmpty true folds the previous cacheMap into
                            // the loaded one. If no map is registered, selectCache creates an
                            // empty map and calls loadCache, which skips the call because
                            // loaderFilename still equals filename; it is cleared only below.
                            selectCache(filename, true);
                            if (filename.equals(AudioCacheService.this.pendingFilename)) {
                                AudioCacheService.this.pendingFilename = "";
                            }
                            // Stamping changeTime makes hasChangedSinceSave true, so the next
                            // saveCurrentCache writes the newly selected map.
                            changeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        if (filename.equals(AudioCacheService.this.loaderFilename)) {
                            AudioCacheService.this.loaderFilename = "";
                        }
                    }
                    if (doneTransfer) {
                        changeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
            } else if ("com.ixrorel.jordandev.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixrorel.jordandev.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loaderFilename)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.loaderFilename = "";
                }
            } else if ("com.ixrorel.jordandev.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixrorel.jordandev.extra.FILENAME");
                // A failed merge load is dropped silently; a failed plain load of the tracked file
                // gets the generic error broadcast.
                if (intent.getBooleanExtra("com.ixrorel.jordandev.extra.MERGE_AND_DELETE", false)) {
                    // Nothing to do for a merge
                } else if (filename != null && filename.equals(AudioCacheService.this.loaderFilename)) {
                    broadcastError();
                    AudioCacheService.this.loaderFilename = "";
                }
            } else if ("com.ixrorel.jordandev.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixrorel.jordandev.extra.FILENAME");
                if (intent.getBooleanExtra("com.ixrorel.jordandev.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loaderFilename)) {
                    broadcastError();
                    AudioCacheService.this.loaderFilename = "";
                }
            }

            return;
        }
    }

    /**
     * Handles FileDownloader progress for items that belong to this service. Each action is tested
     * with its own if rather than else-if, but an intent carries one action, so at most one block
     * runs. An item counts as this service's when the download was tagged with the current cache
     * name or cacheMap already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            String cacheName = intent.getStringExtra("com.ixrorel.jordandev.extra.AUDIO_CACHE_FILENAME");
            // download tags each request with currentFilename at the time it is queued, so a
            // download queued before a cache switch arrives with isCurrentCache false and is
            // matched by key alone.
            boolean isCurrentCache = (cacheName != null && cacheName.equals(currentFilename));

            if ("com.ixrorel.jordandev.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // A download has started
                String fromPath = intent.getStringExtra("com.ixrorel.jordandev.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0 &&
                        (isCurrentCache || cacheMap.hasItem(fromPath))) {
                    String toPath = intent.getStringExtra("com.ixrorel.jordandev.extra.TO_PATH");
                    // pendingDownloads is a set, so re-adding a key that download already added
                    // does not create a duplicate.
                    cacheMap.setStatus(fromPath, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromPath);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.ixrorel.jordandev.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.ixrorel.jordandev.extra.FROM_URI", fromPath);
                    downloadingIntent.putExtra("com.ixrorel.jordandev.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.ixrorel.jordandev.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromPath = intent.getStringExtra("com.ixrorel.jordandev.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    if (isCurrentCache || cacheMap.hasItem(fromPath)) {
                        String toPath = intent.getStringExtra("com.ixrorel.jordandev.extra.TO_PATH");

                        // The item is flagged ready before its status changes, so listeners told
                        // of DOWNLOADED see a ready item; setStatus triggers statusChangeListener,
                        // which marks the cache as changed.
                        cacheMap.setReady(fromPath, true);
                        cacheMap.setStatus(fromPath, CacheItem.Status.DOWNLOADED);
                        // The caller's PendingIntent is fired once the file exists; a cancelled
                        // PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.ixrorel.jordandev.extra.AUTOPLAY", false)) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra(
                                    "com.ixrorel.jordandev.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // A cancelled autoplay intent is ignored
                                }
                            }
                        }
                        // hasStarted must be read before the key is removed below, since
                        // isPendingDownload looks at pendingDownloads.
                        boolean hasStarted = isCurrentCache || isPendingDownload(fromPath);

                        // An emptied set is replaced by null; isPendingDownload and
                        // addPendingDownload both accept null.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromPath);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromPath, toPath);

                        // Only downloads this service started lower the count. The count is
                        // clamped at zero, and at zero the current cache is saved if it changed
                        // and stopForeground(true) removes the notification.
                        if (hasStarted) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // For a download that belongs to another cache file, AudioCacheUpdater is
                    // started with all the downloader's extras plus the cache name, key and saved
                    // path, so that file records the result. All three strings must be non-empty.
                    // This also runs when the key was handled above through cacheMap.hasItem.
                    if (!isCurrentCache) {
                        final String toPath = intent.getStringExtra("com.ixrorel.jordandev.extra.TO_PATH");
                        if (cacheName != null && !cacheName.isEmpty() &&
                                fromPath != null && !fromPath.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updateCacheIntent = new Intent(
                                    "com.ixrorel.jordandev.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                updateCacheIntent.putExtras(intent.getExtras());
                            }
                            updateCacheIntent.putExtra("com.ixrorel.jordandev.extra.AUDIO_CACHE_FILENAME",
                                    cacheName);
                            updateCacheIntent.putExtra("com.ixrorel.jordandev.extra.KEY", fromPath);
                            updateCacheIntent.putExtra("com.ixrorel.jordandev.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    updateCacheIntent);
                        }
                    }
                }
            }

            // Progress updates the foreground notification with the file name from the target
            // path: text after the last '/', or if none after the last '\\', otherwise the whole
            // path. Example: "/data/audio/song.mp3" shows "song.mp3". Byte counts are cast to int
            // for setProgress, and missing extras give 0.
            if ("com.ixrorel.jordandev.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromPath = intent.getStringExtra("com.ixrorel.jordandev.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    if (isCurrentCache || cacheMap.hasItem(fromPath)) {
                        long done = intent.getLongExtra("com.ixrorel.jordandev.extra.PROGRESS_BYTES", 0l);
                        long total = intent.getLongExtra("com.ixrorel.jordandev.extra.TOTAL_BYTES", 0l);
                        String toPath = intent.getStringExtra("com.ixrorel.jordandev.extra.TO_PATH");
                        String shortName = "";
                        if (toPath != null) {
                            int nameStart = toPath.lastIndexOf('/');
                            if (nameStart < 0) {
                                nameStart = toPath.lastIndexOf('\\');
                            }
                            if (nameStart >= 0) {
                                shortName = toPath.substring(nameStart + 1);
                            } else {
                                shortName = toPath;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(shortName)
                                .setProgress((int) total, (int) done, false)
                                .build();
                        // Uses the same notification id as startForeground, so each update
                        // replaces the foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // The cancelled item keeps its entry with CANCELLED status; pending tracking and the
            // foreground count are then settled as for a completed download.
            if ("com.ixrorel.jordandev.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromPath = intent.getStringExtra("com.ixrorel.jordandev.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    if (isCurrentCache || cacheMap.hasItem(fromPath)) {
                        cacheMap.setStatus(fromPath, CacheItem.Status.CANCELLED);
                        if (isCurrentCache || isPendingDownload(fromPath)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromPath);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // A downloader error message is forwarded under the FILE extra, and the key is not
            // sent; without a message, the generic error broadcast is sent. The count is then
            // settled as for a cancel.
            if ("com.ixrorel.jordandev.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromPath = intent.getStringExtra("com.ixrorel.jordandev.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    if (isCurrentCache || cacheMap.hasItem(fromPath)) {
                        cacheMap.setStatus(fromPath, CacheItem.Status.ERROR);

                        String errorText = intent.getStringExtra("com.ixrorel.jordandev.extra.ERROR_MESSAGE");
                        if (errorText != null && errorText.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.ixrorel.jordandev.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.ixrorel.jordandev.extra.FILE", errorText);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (isCurrentCache || isPendingDownload(fromPath)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromPath);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads for cache files that are not
     * current. Only keys still in pendingDownloads lower foregroundCount; SAVED always forwards a
     * DOWNLOADED broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.ixrorel.jordandev.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromPath = intent.getStringExtra("com.ixrorel.jordandev.extra.KEY");
                if (fromPath != null && fromPath.length() > 0) {
                    String toPath = intent.getStringExtra("com.ixrorel.jordandev.extra.PATH");
                    if (intent.getBooleanExtra("com.ixrorel.jordandev.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.ixrorel.jordandev.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // A cancelled autoplay intent is ignored
                            }
                        }
                    }
                    // Read before the key is removed; a key already removed by the downloader's
                    // own DOWNLOADED handling counts as not started, so the count is not lowered
                    // twice.
                    boolean hasStarted = isPendingDownload(fromPath);
                    if (hasStarted) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromPath);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromPath, toPath);

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromPath, toPath);
                    }
                }
            } else if ("com.ixrorel.jordandev.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromPath = intent.getStringExtra("com.ixrorel.jordandev.extra.KEY");
                if (fromPath != null && fromPath.length() > 0) {
                    boolean hasStarted = isPendingDownload(fromPath);
                    if (hasStarted) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromPath);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixrorel.jordandev.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromPath = intent.getStringExtra("com.ixrorel.jordandev.extra.KEY");
                if (fromPath != null && fromPath.length() > 0) {
                    boolean hasStarted = isPendingDownload(fromPath);
                    if (hasStarted) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromPath);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this same service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Set in onCreate; every broadcast and receiver registration goes through it, so nothing may
     * broadcast before onCreate runs.
     */
    LocalBroadcastManager broadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file being saved, or "" when none; startSaver refuses to start a second
     * save under the same name.
     */
    private String savingFilename;
    /**
     * The three times are milliseconds from System.currentTimeMillis. The map counts as changed
     * when changeTime > lastSaveTime. Example: a save starts at 1000, a status changes at 1500 and
     * SAVED arrives at 2000; lastSaveTime becomes 1000, which is below 1500, so the map is still
     * changed.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long changeTime;
    /**
     * Name of the file the loader is reading, or "" when none; loadCache skips a second request
     * for the same name.
     */
    private String loaderFilename;
    /**
     * Number of queued downloads holding the foreground state; receivers clamp it at zero.
     */
    private int foregroundCount;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Keys of downloads this service queued and has not yet settled; null when empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Forwards file deletions reported by the map as DELETED broadcasts, or as an error carrying a
     * readable message with the path.
     */
    private AudioCacheMap.DeleteCallback mapDeleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String fromUri, String pathname, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, pathname);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file,
                        pathname));
            }
        }
    };

    /**
     * Created with the instance; onCreate replaces it if it is null or AudioCacheMap.EMPTY_MAP and
     * attaches statusChangeListener. onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), mapDeleteListener);
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Every status change in the current map stamps changeTime, which makes the cache count as
     * changed, broadcasts STATUS_CHANGE with the status name and key, and then calls
     * statusListener if one is set.
     */
    private AudioCacheApi.StatusListener statusChangeListener =
            new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            AudioCacheService.this.changeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.ixrorel.jordandev.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.ixrorel.jordandev.extra.STATUS", status.name());
            statusIntent.putExtra("com.ixrorel.jordandev.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(statusIntent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };
    /**
     * Static, so it is shared by every instance and outlives onDestroy; it is created lazily as a
     * ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Name of the cache file backing cacheMap; while it is "", saveCurrentCache starts no save
     * because startSaver rejects empty names.
     */
    String currentFilename = "";
    private String pendingFilename = "";

    /**
     * Puts the map under filename, or removes the entry when map is null; a null or empty filename
     * is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheRegistry != null) {
            if (map != null) {
                cacheRegistry.put(filename, map);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Records a not-found flag under "notfound_" plus the file name in this service's private
     * preferences; apply writes it asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or when the name is not
     * registered.
     */
    public static AudioCacheMap getCacheByName(String filename) {
        if (filename == null || filename.length() <= 0) {
            return null;
        }
        return cacheRegistry != null ? cacheRegistry.get(filename) : null;
    }

    /**
     * Raises the count before entering the foreground; each call must be matched by exactly one
     * decrement in a receiver, or the notification stays up.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves only when something changed since the last completed save; startSaver further skips an
     * empty currentFilename or a save of that name already running.
     */
    private void saveCurrentCache() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String fromPath, String toPath) {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction("com.ixrorel.jordandev.AudioCache.broadcast.ALREADY_IN_CACHE");
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra("com.ixrorel.jordandev.extra.FROM_URI", fromPath);
        downloadIntent.putExtra("com.ixrorel.jordandev.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadIntent);
    }

    /**
     * Both times start at 0, so a new service reports no change until a status change or a
     * completed load stamps changeTime.
     */
    private boolean hasChangedSinceSave() {
        return changeTime > lastSaveTime;
    }

    /**
     * Built once and reused. Its channel id matches the channel onCreate creates on Android O and
     * later. Text and progress set by one caller stay on the builder until another caller
     * overwrites them.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Unlike saveCurrentCache, this saves the current map under any given name, whether or not it
     * has changed.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Registers the map under filename before starting the saver, so getCacheByName(filename)
     * returns it while the save runs. A save under a different name replaces savingFilename, and
     * the saver receiver then ignores the earlier save's results. saveStartTime becomes
     * lastSaveTime only when SAVED arrives.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 ||
                cacheMap == null ||
                filename.equals(savingFilename)) {
            return;
        }
        final Intent intent = new Intent(AudioCacheService.this,
                AudioCacheSaver.class);
        registerCache(filename, cacheMap);
        intent.putExtra("com.ixrorel.jordandev.extra.FILENAME", filename);
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    /**
     * Makes the map registered under filename current. If none is registered, a new empty map is
     * created, registered and loaded asynchronously. If one exists, it gets this service's
     * listeners and, when mergeEmpty is set, absorbs the previous map. currentFilename changes in
     * both cases.
     */
    final void selectCache(String filename, boolean mergeEmpty) {
        AudioCacheMap newCache = getCacheByName(filename);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), mapDeleteListener);
            cacheMap.statusListener = statusChangeListener;
            registerCache(filename, cacheMap);
            loadCache(filename);
        } else {
            newCache.deleteCallback = mapDeleteListener;
            newCache.statusListener = statusChangeListener;
            if (mergeEmpty && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        currentFilename = filename;
    }

    public final boolean downloadItem(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, is already cached with its file present, or
     * has just been queued. It returns false when there is no map, the key is null or empty, or
     * NetworkChecker reports no network.
     */
    public final boolean download(final String key, boolean force, boolean autoPlay, PendingIntent playIntent) {
        if (isPendingDownload(key)) {
            return true;
        }
        if (cacheMap == null || key == null || key.length() <= 0) {
            return false;
        }

        // A cached entry whose file is missing falls through and is downloaded again; force skips
        // this check entirely.
        if (!force && cacheMap.isCached(key)) {
            String filepath = cacheMap.getPath(key);
            File audioFile = new File(filepath);
            if (audioFile.exists()) {
                cacheMap.setStatus(key, CacheItem.Status.READY);
                broadcastAlreadyInCache(key, filepath);
                return true;
            }
        }
        if (NetworkChecker.isAvailable()) {
            // The foreground count is raised only for a download that is queued, since only the
            // downloader's final broadcast lowers it.
            showForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());
            // The item moves to QUEUED and points at a temporary path in the cache directory,
            // which is created if needed; the downloader writes to that path.
            cacheMap.setStatus(key, CacheItem.Status.QUEUED);
            new File(cacheMap.getDirectory()).mkdirs();
            String pathname = cacheMap.getTempPath(key);
            cacheMap.setPath(key, pathname);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.ixrorel.jordandev.extra.FROM_URI", key);
            intent.putExtra("com.ixrorel.jordandev.extra.TO_PATH", cacheMap.getPath(key));
            intent.putExtra("com.ixrorel.jordandev.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.ixrorel.jordandev.extra.AUTOPLAY", autoPlay);
            intent.putExtra("com.ixrorel.jordandev.extra.AUDIO_CACHE_FILENAME",
                    currentFilename);
            intent.putExtra("com.ixrorel.jordandev.extra.TIMESTAMP", System.currentTimeMillis());
            if (playIntent != null) {
                intent.putExtra("com.ixrorel.jordandev.extra.AUTOPLAY_INTENT", playIntent);
            }
            // force only bypasses the cached-file check above; the downloader is always told not
            // to overwrite.
            intent.putExtra("com.ixrorel.jordandev.extra.OVERWRITE", false);
            // Responses typed text/html are listed as unacceptable, so the downloader can refuse
            // them.
            ArrayList<String> unacceptableTypes = new ArrayList<String>();
            unacceptableTypes.add("text/html");
            intent.putStringArrayListExtra("com.ixrorel.jordandev.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableTypes);
            startService(intent);
            // The key is added after the downloader is started; the DOWNLOADING handler adds it
            // again without effect.
            addPendingDownload(key);
            return true;
        }

        return false;
    }

    /**
     * Returns the map's directory, or "" once cacheMap has been set to null by onDestroy.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Only one load is tracked. A request for the name already loading is ignored, and a different
     * name replaces loaderFilename, so the earlier load's CANCELLED and ERROR broadcasts are then
     * ignored; its LOADED is still handled if it names the current file.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loaderFilename)) {
            final Intent intent = new Intent(AudioCacheService.this,
                    AudioCacheLoader.class);
            intent.putExtra("com.ixrorel.jordandev.extra.FILENAME", filename);
            loaderFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * The item accessors below delegate to cacheMap and, once it is null after onDestroy, return
     * an empty item, false or "" instead.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    public final boolean isItemCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public final String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    public final String getItemKey(String path) {
        if (cacheMap != null) {
            return cacheMap.getKey(path);
        }
        return "";
    }

    /**
     * The setters below are silent no-ops once cacheMap is null.
     */
    public final void setItemIndex(String key, int index) {
        if (cacheMap != null) {
            cacheMap.setIndex(key, index);
        }
    }

    public final void setItemStatusAt(String key, int index, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatusAt(key, index, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemReady(String key, boolean isReady) {
        if (cacheMap != null) {
            cacheMap.setReady(key, isReady);
        }
    }

    /**
     * Returns true for any cached key, even when its path is empty or the file delete later fails.
     * An existing file is deleted asynchronously; on success the item becomes not ready with READY
     * status and DELETED is broadcast. A file already gone is reset at once without a broadcast.
     */
    public final boolean deleteItem(final String key) {
        if (cacheMap != null && key != null && key.length() > 0 &&
                cacheMap.isCached(key)) {
            final String path = cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                final File targetFile = new File(path);
                if (targetFile.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(
                            new FileDeleteTask.FileDeleteListener() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if (success) {
                                        cacheMap.setReady(key, false);
                                        cacheMap.setStatus(key, CacheItem.Status.READY);

                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                    deleteTask.execute(path);
                } else {
                    cacheMap.setReady(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Accepts a null key and a null set, returning false for either.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null &&
                pendingDownloads.contains(key);
    }

    /***************************************/
    /***************************************/
    /* Broadcast messages                  */
    /***************************************/
    /***************************************/
    final void broadcastCancelled(String filename) {
        // All broadcasts go through LocalBroadcastManager, so only receivers in this process get
        // them.
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.ixrorel.jordandev.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.ixrorel.jordandev.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.ixrorel.jordandev.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.ixrorel.jordandev.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.ixrorel.jordandev.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.ixrorel.jordandev.extra.FROM_URI", key);
        deletedIntent.putExtra("com.ixrorel.jordandev.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    final void broadcastDownloaded(String fromPath, String toPath) {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction("com.ixrorel.jordandev.AudioCache.broadcast.DOWNLOADED");
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra("com.ixrorel.jordandev.extra.FROM_URI", fromPath);
        downloadIntent.putExtra("com.ixrorel.jordandev.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadIntent);
    }

    /**
     * Carries no key or message, unlike broadcastErrorMessage, so clients learn only that
     * something failed.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ixrorel.jordandev.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.ixrorel.jordandev.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastErrorMessage(String key, String text) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ixrorel.jordandev.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.ixrorel.jordandev.extra.ERROR_MESSAGE", text);
        errorIntent.putExtra("com.ixrorel.jordandev.extra.FILE", key);
        broadcastManager.sendBroadcast(errorIntent);
    }

    // Service methods

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set first: the receivers registered below and every broadcast use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later; this one is low importance,
        // hidden on the lock screen and silent, and it must exist before startForeground posts to
        // "audio_cache".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared empty map before statusChangeListener is attached,
        // so status changes mark the cache as changed.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), mapDeleteListener);
        }
        cacheMap.statusListener = statusChangeListener;

        // Each receiver is created and registered only once; the null checks keep a repeat call
        // from registering a second copy. Their filters include CATEGORY_DEFAULT, which the other
        // services' broadcasts are expected to carry.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixrorel.jordandev.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixrorel.jordandev.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixrorel.jordandev.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixrorel.jordandev.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixrorel.jordandev.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.ixrorel.jordandev.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ixrorel.jordandev.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ixrorel.jordandev.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // savingFilename starts as "" only here, so startSaver's comparison sees no save
                // running.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.ixrorel.jordandev.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ixrorel.jordandev.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ixrorel.jordandev.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ixrorel.jordandev.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // loaderFilename starts as "" only here, so the first loadCache call is not
                // mistaken for a repeat.
                loaderFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.ixrorel.jordandev.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ixrorel.jordandev.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ixrorel.jordandev.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }

    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Dispatches started commands by action; an unknown action does nothing.
        final String action = intent.getAction();
        if (action.equals("com.ixrorel.jordandev.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.ixrorel.jordandev.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ixrorel.jordandev.extra.FILENAME");
            // A SAVE_CACHE or LOAD_CACHE without a file name falls back to the current cache name;
            // if both are empty, saveCache and loadCache ignore the call.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasChangedSinceSave is true;
            // otherwise it always runs.
            if (!intent.getBooleanExtra("com.ixrorel.jordandev.extra.ONLY_IF_CHANGED", false) ||
                    hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.ixrorel.jordandev.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixrorel.jordandev.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals("com.ixrorel.jordandev.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.ixrorel.jordandev.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.ixrorel.jordandev.extra.FROM_URI");
            // The OVERWRITE extra becomes download's force flag.
            boolean force = intent.getBooleanExtra("com.ixrorel.jordandev.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.ixrorel.jordandev.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.ixrorel.jordandev.extra.AUTOPLAY_INTENT");
            download(from, force, autoPlay, playIntent);
        } else if (action.equals("com.ixrorel.jordandev.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.ixrorel.jordandev.extra.FROM_URI");
            deleteItem(from);
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted until a new
        // start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        return;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        return;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so no further results reach this
        // instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename before saveCurrentCache stops startSaver from rejecting the
            // current name as a save already running.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves the current cache if it changed; the map also stays in the static registry after
        // this instance lets go of it.
        saveCurrentCache();
        if (cacheMap != null) {
            // The listeners are detached because they point back at this service, whose
            // broadcastManager and fields no longer apply once it is destroyed.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
        return;
    }
}
