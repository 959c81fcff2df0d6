/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, recording each
 * outcome as a PlaylistStatus in preferences and announcing it with a local broadcast. A load
 * reads a Playlist.PlaylistStore from a file and drops stores that are failed, cancelled or older
 * than the tolerance. A good store becomes a Playlist, which is handed to AudioService and stored
 * in the static currentPlaylist. An expansion starts from currentPlaylist, feeds four string-array
 * resources named in the intent through a Playlist.PlaylistExpander, and replaces currentPlaylist
 * with the result, which it can then save. A save writes currentPlaylist through a new store. A
 * cancel request marks the live store and expander from the main thread and stops the service.
 */
package com.ixrorel.jordandev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs queued intents one at a time on its worker thread, while onStartCommand and
 * onDestroy run on the main thread. That split is why the fields shared by both are volatile.
 * Results go out as local broadcasts, and the status is kept in shared preferences so other
 * components can query it.
 */
public class PlaylistManager extends IntentService
{
    // Context and service management
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, so it is null until the service is created; every broadcast in this
     * class goes through it and stays inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    // PlaylistLoading and expansion management
    private volatile Playlist.PlaylistStore store;
    /**
     * Replaced by each ACTION_EXPAND on the worker thread; onStartCommand and onDestroy read it on
     * the main thread to cancel a queued or running expansion.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Broadcasts
    private static final String BROADCAST_PREFIX ="com.ixrorel.jordandev.Audioplayer_1605873062_b8fc85a495.PlaylistManager.broadcast";
    /**
     * Every broadcast adds CATEGORY_DEFAULT, so a receiver's IntentFilter must list that category
     * as well as the action, or the broadcast will not match.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+".PLAYLIST_LOADED";
    /**
     * Sent for a load that ends without a playlist and is not cancelled; EXTRA_STATUS then holds
     * STALE, NOT_FOUND or ERROR_LOADING.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX+".ERROR";
    /**
     * Carries only EXTRA_PLAYLIST_ID; the expanded playlist itself is read through
     * getCurrentPlaylist.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+".PLAYLIST_EXPANDED";
    /**
     * Sent only by savePlaylist after store.save returns without an IOException.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+".PLAYLIST_SAVED";

    // Actions
    private static final String ACTION_PREFIX="com.ixrorel.jordandev.Audioplayer_1605873062_b8fc85a495.PlaylistManager.action";
    /**
     * LOAD, EXPAND and SAVE are dispatched in onHandleIntent; CANCEL takes effect in
     * onStartCommand before the intent is queued.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX+".LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX+".EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX+".SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX+".CANCEL";

    // Extras
    private static final String EXTRA_PREFIX="com.ixrorel.jordandev.PlaylistManager.extra";

    /**
     * Returns an intent for loading a playlist without an age limit.
     *
     * @param context the intent context
     * @param filename name of the playlist file to load
     * @return the intent used to start the service
     */
    static Intent createLoadIntent(Context context,String filename)
    {
        // The explicit component targets this service, and the action chooses the branch taken in
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME,filename);
        // Zero disables the age check in loadPlaylist. Without this extra, onHandleIntent falls
        // back to the one-day default.
        intent.putExtra(EXTRA_PLAYLIST_MAX_AGE,0L);
        return intent;
    }

    /**
     * Loads a playlist from a file
     *
     * @param filename the playlist file to load
     * @param maxAgeToleranceMillis maximum age in milliseconds of the loaded playlist, no limit if not positive
     * @return the loaded playlist or null if it was not found, too old, or there was an error loading it
     */
    private Playlist loadPlaylist(String filename, long maxAgeToleranceMillis)
    {
        Playlist loadedPlaylist = null;
        // The store is put in the field before load runs, so a cancel arriving on the main thread
        // can mark this store while the load is still going.
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // Load from file (and wait)
                long nowMillis = System.currentTimeMillis();
                store.load(this,filename);

                // Exclude cancelled or failed loads
                boolean stopAndExclude = store.isCancelled() ||
                                         store.state == Playlist.PlaylistStore.LoadState.FAILED;
                if (store.state == Playlist.PlaylistStore.LoadState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // Exclude loads older than the tolerance
                if (!stopAndExclude) {
                    // For example, with a one-day tolerance of 86,400,000 ms, a store loaded two
                    // hours earlier gives 7,200,000 and is kept. A negative age, meaning
                    // loadedAtMillis is in the future, also counts as stale.
                    long millisSinceLastLoaded = nowMillis-store.loadedAtMillis;
                    if (maxAgeToleranceMillis>0) {
                        if (millisSinceLastLoaded<0 || millisSinceLastLoaded>maxAgeToleranceMillis) {
                            // Last load is too old
                            stopAndExclude = true;
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }

                // Create playlist from loaded store
                if (!stopAndExclude) {
                    // FRESH is set only after the Playlist has been built from the store, so the
                    // stored status never claims a playlist that does not exist.
                    loadedPlaylist = new Playlist(store,this);
                    setStatus(PlaylistStatus.FRESH);

                    // Hand the loaded playlist to the audio service
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            } catch (FileNotFoundException exc) {
                // FileNotFoundException is a subclass of IOException and must be caught first; a
                // missing file therefore gets NOT_FOUND and not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null for cancelled, failed, stale, missing or unreadable playlists. Cancelled loads leave
        // the status unchanged, which is normally LOADING.
        return loadedPlaylist;
    }

    /**
     * Reads status from shared preferences
     *
     * @param context the context used to access preferences
     * @return the service status or UNKNOWN if no status has been stored
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Uses the same preference file and mode as storeStatus, so any component of the app reads
        // the value the service last wrote.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // If nothing was stored yet, UNKNOWN is returned; the getString default only matters if
        // the key is removed between the two calls.
        if (prefs!=null && prefs.contains(PREF_NAME_STATUS)) {
            // The stored string must be the name of an existing PlaylistStatus constant, or
            // valueOf throws IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_NAME_STATUS,PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Preferences used to communicate status
    private static final String PREFS_NAME = "com.ixrorel.jordandev.Audioplayer_1605873062_b8fc85a495.PlaylistManager";
    /**
     * The single key under which storeStatus writes the enum constant's name and readStatus reads
     * it back.
     */
    private static final String PREF_NAME_STATUS ="STATUS";

    // Current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Extras for intent
    private static final String EXTRA_PLAYLIST_FILENAME = EXTRA_PREFIX+".FILENAME";
    /**
     * Holds Playlist.id in the LOADED and EXPANDED broadcasts, and in ERROR broadcasts when an id
     * is known.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+".PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MAX_AGE = EXTRA_PREFIX+".MAX_AGE_MILLISECS";
    /**
     * ACTION_EXPAND reads these resource-id extras with getIntExtra; an absent extra gives 0.
     */
    private static final String EXTRA_FILES = EXTRA_PREFIX+".FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES = EXTRA_PREFIX+".TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES = EXTRA_PREFIX+".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS = EXTRA_PREFIX+".DESCRIPTIONS_RES_ID";
    /**
     * Ignored when EXTRA_PLAYLIST_FILENAME is the empty string, because saveAfterExpanding is then
     * forced to false.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+".SAVE_AFTER_EXPANDING";
    /**
     * Holds PlaylistStatus.name() in ERROR and PLAYLIST_NOT_LOADED broadcasts.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX+".STATUS";

    // Default max age of a loaded playlist (one day)
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 1000L*60L*60L*24L;

    // Playlist last loaded or expanded
    private static Playlist currentPlaylist;

    // Constructor uses base name "PlaylistManager"
    public PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("PlaylistManager");
    }

    /**
     * Saves the playlist for future loads
     *
     * @param playlist the playlist to save
     * @param filename the filename to save it as
     */
    private void savePlaylist(Playlist playlist,String filename)
    {
        // An empty or missing filename or playlist is reported as ERROR_SAVING, with no playlist
        // id in the broadcast.
        if (playlist==null || filename==null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Only reached with a non-null playlist and a non-empty filename.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load store. onDestroy skips cancelling the store while the status is
            // SAVING, so a save in progress is not marked cancelled.
            store = new Playlist.PlaylistStore(playlist);
            if (store!=null) {
                try {
                    // SAVED and the SAVED broadcast follow only when save returns without an
                    // IOException; on failure the status becomes ERROR_SAVING and an ERROR
                    // broadcast carries the filename.
                    store.save(this,filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                } catch (IOException exc) {
                    exc.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets and stores current status for status query
     *
     * @param status the status to set/store
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is updated first because the broadcasts built afterwards copy it into
        // EXTRA_STATUS.
        this.status = status;

        // Store in shared preferences for status queries
        storeStatus(PREF_NAME_STATUS,status);
    }

    /**
     * Broadcasts BROADCAST_PLAYLIST_SAVED
     *
     * @param filename the filename of the saved playlist
     */
    private void broadcastPlaylistSaved(String filename)
    {
        // Unlike the ERROR broadcast, this carries neither EXTRA_STATUS nor a playlist id, only
        // the filename.
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra(EXTRA_PLAYLIST_FILENAME,filename);
        broadcastManager.sendBroadcast(broadCastIntent);
    }

    /**
     * Stores a status to SharedPreferences
     *
     * @param prefName name of the preference
     * @param value value of the preference
     */
    private void storeStatus(String prefName, PlaylistStatus value)
    {
        // Uses the same file and mode as readStatus, which is what lets the static is* checks see
        // this service's status.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                // Stored as the constant's name, which readStatus turns back into the enum with
                // valueOf.
                editor.putString(prefName,value.name());
                // commit writes synchronously, so readStatus called from elsewhere sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error
     *
     * @param filename the filename of the playlist
     * @param playlistId the id of the playlist
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Filename and id are added only when non-null, so receivers must treat both extras as
        // optional; EXTRA_STATUS is always present.
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction(BROADCAST_ERROR);
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the current status field, so callers set the status before broadcasting.
        broadCastIntent.putExtra(EXTRA_STATUS,status.name());
        if (filename!=null) {
            broadCastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistId!=null) {
            broadCastIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }
        broadcastManager.sendBroadcast(broadCastIntent);
    }

    // Accessors

    static void setCurrentPlaylist(Playlist playlist)
    {
        // Lets other code provide the playlist that ACTION_EXPAND and ACTION_SAVE use without a
        // prior load; the field is static, so every instance of the service shares it.
        PlaylistManager.currentPlaylist = playlist;
    }

    public static String getPrefix()
    {
        // Appending "broadcast" or "action" gives BROADCAST_PREFIX or ACTION_PREFIX. The extras
        // use a different prefix.
        return "com.ixrorel.jordandev.Audioplayer_1605873062_b8fc85a495.PlaylistManager.";
    }

    /**
     * Returns null until a load succeeds, an expansion succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks read the last stored status, which persists in preferences until the next
     * setStatus.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // An expansion also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        // Loading is not included, so this is false while a plain load runs.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Override for initialization after creation
    @Override
    public void onCreate()
    {
        // IntentService.onCreate starts the worker thread and its handler, so it must run before
        // anything else here.
        super.onCreate();
        // Created before any intent is handled. Every broadcast below depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Override for cleanup before destruction
    @Override
    public void onDestroy()
    {
        // Cleanup possibly lingering loads or expansions
        if (status != PlaylistStatus.SAVING) {
            if (store!=null) {
                // Only queued or running stores are marked; stores that are finished, failed or
                // already cancelled keep their state.
                if (store.state == Playlist.PlaylistStore.LoadState.QUEUED || store.state == Playlist.PlaylistStore.LoadState.RUNNING) {
                    store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
            }
        }
        // Unlike the store, the expander is cancelled even while the status is SAVING, but only if
        // it is queued or running.
        if (expander!=null) {
            if (expander.state == Playlist.PlaylistExpander.ExpandState.QUEUED || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING) {
                expander.cancel();
            }
        }
        // IntentService.onDestroy quits the worker looper, so any intents still waiting in the
        // queue are never handled.
        super.onDestroy();
    }

    /**
     * Handle an action passed with the intent
     * <p/>
     * Delivers the local broadcasts:
     * <ul>
     *     <li>BROADCAST_PLAYLIST_LOADED</li>
     *     <li>BROADCAST_PLAYLIST_NOT_LOADED</li>
     *     <li>BROADCAST_PLAYLIST_EXPANDED</li>
     *     <li>BROADCAST_PLAYLIST_SAVED</li>
     *     <li>BROADCAST_ERROR</li>
     * </ul>
     *
     * The ERROR broadcast returns EXTRA_STATUS containing a status string.
     * For ERROR broadcasts EXTRA_PLAYLIST_FILENAME and EXTRA_PLAYLIST_ID are added where known.
     *
     * ACTION_EXPAND requires a previously loaded playlist.
     *
     * @param intent intent
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading is true from the
                // moment the worker picks up the intent.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // The one-day default applies only when the extra is absent. createLoadIntent
                // always sends 0, meaning no limit.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE,DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                // A missing or empty filename never creates a store; it ends in ERROR_LOADING and
                // an ERROR broadcast.
                if (filename==null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // If cancelled while loading or expanding
                    if (cancelled || (store!=null && store.isCancelled()) || (expander!=null && expander.isCancelled())) {
                        // Cancellation outranks the outcome of loadPlaylist, so a playlist that
                        // has already been passed to AudioService is still reported as
                        // CANCELLED_LOADING and is not made current.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist==null) {
                        // Carries the status left by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadCastIntent = new Intent();
                        broadCastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadCastIntent.putExtra(EXTRA_STATUS,status.name());
                        broadCastIntent.putExtra(EXTRA_PLAYLIST_FILENAME,filename);
                        broadcastManager.sendBroadcast(broadCastIntent);
                    } else {
                        // Broadcast playlistId over local broadcaster
                        if (loadedPlaylist !=null) {
                            Intent broadCastIntent = new Intent();
                            broadCastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast is sent, so receivers calling
                            // getCurrentPlaylist get this playlist.
                            PlaylistManager.currentPlaylist = loadedPlaylist;
                            broadCastIntent.putExtra(EXTRA_PLAYLIST_FILENAME,filename);
                            // Receivers get the id, not the object; the playlist itself is reached
                            // through getCurrentPlaylist, which is already set by this point.
                            broadCastIntent.putExtra(EXTRA_PLAYLIST_ID,loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadCastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored before currentPlaylist is checked, so isExpanding, isLoading
                // and isSavingOrExpanding are all true during the expansion.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                // Read once into a local, so a setCurrentPlaylist call during the expansion cannot
                // change which playlist is expanded.
                Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist!=null) {
                    // Kept for the error broadcasts below, which send the id of the source
                    // playlist and not of the expanded one.
                    String playlistId = loadedPlaylist.id;
                    // All four ids must name string-array resources, because getStringArray is
                    // called on each one without a check.
                    int filesResId = intent.getIntExtra(EXTRA_FILES, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES, 0);
                    String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                    // An empty filename turns saving off. A null filename still reaches
                    // savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Check immediate cancellation
                    if (cancelled) {
                        // An early cancel returns before any resource is read, and the expander
                        // field keeps whatever it held before.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander goes into the field before expand runs, so a cancel
                            // from onStartCommand during the expansion reaches this expander.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                                                                     loadedPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copy the playlist's attributes onto the expander
                                expander.title = loadedPlaylist.title;
                                expander.annotation = loadedPlaylist.annotation;
                                expander.creator = loadedPlaylist.creator;
                                expander.info = loadedPlaylist.info;

                                // Expand
                                expandedPlaylist = expander.expand(files,titles,descriptions,trackTypes).build();
                            }
                        }
                    }

                    // If cancelled while expanding
                    if (expander!=null && expander.isCancelled()) {
                        // Checked before the null result, so a cancelled expansion reports
                        // CANCELLED_EXPANDING even when build returned nothing.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // Broadcast completion
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the broadcast goes out
                        // and before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadCastIntent = new Intent();
                            broadCastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced by the expanded playlist, so a later ACTION_SAVE or
                            // ACTION_EXPAND works on the expanded version.
                            PlaylistManager.currentPlaylist = expandedPlaylist;
                            // No filename is sent, even when a save follows; a later SAVED or
                            // ERROR broadcast carries the filename.
                            broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadCastIntent);
                        }

                        // Save
                        if (saveAfterExpanding) {
                            // Saving overwrites the EXPANDED status with SAVING, then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    // Expansion requires an earlier load or setCurrentPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Neither filename nor id is known here, so the ERROR broadcast carries only
                    // EXTRA_STATUS.
                    broadcastError(null,null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on its normal path, or replaces it with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, because nothing was loaded or set, savePlaylist ends
                // in ERROR_SAVING and an ERROR broadcast.
                String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);

                // Save to storage
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    // Override to do cancellation of ongoing operations
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Intents with any other action go straight to IntentService, which queues them for
        // onHandleIntent in arrival order.
        if (intent!=null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread as soon as the intent arrives, so running
                // work sees the cancel without waiting in the intent queue.
                cancelled = true;
                // The store may belong to a load or to a save; either way it is marked CANCELLED
                // here, regardless of the status.
                if (store!=null) {
                    store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (expander!=null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any load or expander still queued or
                // running.
                stopSelf();
            }
        }
        // Still passed on, so the CANCEL intent also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
