/*
 * Tests PlaylistManager's load, save, expand, error and cancel paths by calling its intent handler
 * directly on the test thread. Each call's local broadcasts are captured by a receiver and turned
 * into short lines for comparison. The manager's current playlist, AudioService's playlist and the
 * manager's status and loading flags are read back through static accessors. Sample playlists come
 * from Playlist.PlaylistExpander, and files are written to and read from the application's private
 * storage through Playlist.PlaylistStore.
 */
package com.ixrorel.jordandev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static com.ixrorel.jordandev.PlaylistManager.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Handles intents on the manager as its worker thread would, and reads the local broadcasts as
 * "NAME STATUS PLAYLIST_ID" lines, leaving out extras a broadcast lacks.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Actions and broadcast names share the MANAGER prefix, with "action." and "broadcast."
     * appended, while extras use the separate EXTRA prefix.
     */
    private static final String MANAGER = "com.ixrorel.jordandev.Audioplayer_1605873062_b8fc85a495.PlaylistManager.";
    private static final String EXTRA = "com.ixrorel.jordandev.PlaylistManager.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in delivery order and emptied at the start of every handle call.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            received.add(intent);
        }
    };
    private PlaylistManager manager;

    @Before
    public void setUp()
    {
        // The current playlist and AudioService's playlist are static, so they are reset to null
        // to keep one test's playlist from leaking into the next.
        setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast names are recorded; any other broadcast the manager sends is
        // not seen by the tests.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(MANAGER+"broadcast."+name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Only onCreate runs here; the tests then call onHandleIntent themselves instead of going
        // through the service's worker thread.
        manager = Robolectric.buildService(PlaylistManager.class).create().get();
    }

    @After
    public void tearDown()
    {
        // The LocalBroadcastManager instance outlives the test, so the receiver is removed to stop
        // it collecting later tests' broadcasts.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Test
    public void savesAndLoadsPlaylist()
    {
        Playlist saved = sample();
        setCurrentPlaylist(saved);
        assertEquals(asList("PLAYLIST_SAVED"), handle(intent("SAVE", "saved.pl")));
        assertEquals(PlaylistStatus.SAVED, readStatus(manager));

        setCurrentPlaylist(null);
        // Without a max age the one-day default applies, which the saved time must pass
        assertEquals(asList("PLAYLIST_LOADED pl-1"), handle(intent("LOAD", "saved.pl")));
        Playlist loaded = getCurrentPlaylist();
        // The loaded playlist is handed to AudioService as the very same object, not a copy.
        assertSame(loaded, AudioService.getPlaylist());
        assertEquals(PlaylistStatus.FRESH, readStatus(manager));
        assertFalse(isLoading(manager));
        // Tabs, newlines and backslashes come back as saved
        assertEquals("name\t1", loaded.name);
        assertEquals("a\\tb\tc\nd\re", loaded.title);
        // Two tracks built with no descriptions, so the description field is empty between the
        // second and third bars.
        assertEquals(asList("one.mp3|One||audio", "two\t.mp3|Two||audio"), tracks(saved));
        assertEquals(tracks(saved), tracks(loaded));
    }

    @Test
    public void expandsAndSavesPlaylist() throws Exception
    {
        Playlist loaded = sample();
        setCurrentPlaylist(loaded);
        // SAVE_AFTER_EXPANDING makes the expansion broadcast come first, followed by a save
        // broadcast.
        assertEquals(asList("PLAYLIST_EXPANDED pl-1", "PLAYLIST_SAVED"), handle(expandIntent()));
        Playlist expanded = getCurrentPlaylist();
        // Expanding replaces the current playlist with a new object but carries the title over.
        assertNotSame(loaded, expanded);
        assertSame(expanded, AudioService.getPlaylist());
        assertEquals(loaded.title, expanded.title);
        assertEquals(PlaylistStatus.SAVED, readStatus(manager));

        // Reads the saved file back independently to prove the save wrote the three tracks taken
        // from the resource arrays.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(context, "expanded.pl");
        assertEquals(asList("track1.mp3|Track one|The first track|audio",
                            "track2.mp3|Track two|The second track|audio",
                            "track3.mp3|Track three|The third track|audio"), tracks(new Playlist(store, context)));
    }

    @Test
    public void reportsErrors() throws Exception
    {
        // Uses the manager's own factory, which also checks that createLoadIntent builds an intent
        // the handler accepts.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(createLoadIntent(context, "missing.pl")));

        new Playlist.PlaylistStore(sample()).save(context, "old.pl");
        // With MAX_AGE_MILLISECS set to 1, a file saved at least 5 ms earlier is older than the
        // limit, so the load reports STALE.
        Thread.sleep(5);
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), handle(intent("LOAD", "old.pl").putExtra(EXTRA+"MAX_AGE_MILLISECS", 1L)));
        assertNull(AudioService.getPlaylist());

        // An empty file name is reported as an ERROR broadcast, not as PLAYLIST_NOT_LOADED.
        assertEquals(asList("ERROR ERROR_LOADING"), handle(intent("LOAD", "")));
        // No playlist is current at this point, so there is nothing to expand.
        assertEquals(asList("ERROR ERROR_EXPANDING"), handle(expandIntent()));
        setCurrentPlaylist(sample());
        assertEquals(asList("ERROR ERROR_SAVING"), handle(intent("SAVE", "")));
        assertEquals(PlaylistStatus.ERROR_SAVING, readStatus(manager));
    }

    @Test
    public void fileHoldingNoPlaylistFailsTheLoad() throws Exception
    {
        try (OutputStream out = context.openFileOutput("bad.pl", Context.MODE_PRIVATE)) {
            out.write("no playlist\n".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(context, "bad.pl");
        // The store reports FAILED on its own, before the manager is involved.
        assertEquals(Playlist.PlaylistStore.LoadState.FAILED, store.state);

        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle(createLoadIntent(context, "bad.pl")));
        // A failed load must leave all three busy flags cleared so that later requests are not
        // blocked.
        assertFalse(isLoading(manager));
        assertFalse(isExpanding(manager));
        assertFalse(isSavingOrExpanding(manager));
    }

    @Test
    public void cancelStopsLoadAndExpansion() throws Exception
    {
        // CANCEL is sent through onStartCommand rather than the intent handler, and its effect
        // persists to fail both the load and the expansion that follow.
        manager.onStartCommand(new Intent(MANAGER+"action.CANCEL"), 0, 1);
        assertEquals(asList("ERROR CANCELLED_LOADING"), handle(createLoadIntent(context, "any.pl")));
        setCurrentPlaylist(sample());
        assertEquals(asList("ERROR CANCELLED_EXPANDING pl-1"), handle(expandIntent()));
        // A cancelled expansion does not pass any playlist to AudioService.
        assertNull(AudioService.getPlaylist());

        // A store cancelled from another thread does not load
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        // Setting the state before calling load stands in for a cancel from another thread that
        // arrives first.
        store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        store.load(context, "any.pl");
        assertTrue(store.isCancelled());
    }

    /**
     * Runs one intent and returns every broadcast it caused as "NAME [STATUS] [PLAYLIST_ID]". For
     * example, an action ending in broadcast.PLAYLIST_LOADED with PLAYLIST_ID "pl-1" and no STATUS
     * becomes "PLAYLIST_LOADED pl-1".
     */
    private List<String> handle(Intent intent)
    {
        received.clear();
        manager.onHandleIntent(intent);
        // LocalBroadcastManager delivers on the main looper, so broadcasts arrive in received only
        // after it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> broadcasts = new ArrayList<String>();
        for (Intent broadcast : received) {
            String line = broadcast.getAction().substring((MANAGER+"broadcast.").length());
            for (String extra : new String[] {"STATUS", "PLAYLIST_ID"}) {
                if (broadcast.hasExtra(EXTRA+extra)) {
                    line += " "+broadcast.getStringExtra(EXTRA+extra);
                }
            }
            broadcasts.add(line);
        }
        return broadcasts;
    }

    private static Intent intent(String action, String filename)
    {
        return new Intent(MANAGER+"action."+action).putExtra(EXTRA+"FILENAME", filename);
    }

    private static Intent expandIntent()
    {
        // Points the expander at the app's resource arrays; the flag makes the handler save to
        // expanded.pl afterwards.
        return intent("EXPAND", "expanded.pl")
                .putExtra(EXTRA+"FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA+"TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA+"DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA+"TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA+"SAVE_AFTER_EXPANDING", true);
    }

    // Characters the file format escapes, and no descriptions, which the expander makes ""
    private static Playlist sample()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pl-1", "name\t1");
        // Set after construction and before expand, so the built playlist carries this title.
        expander.title = "a\\tb\tc\nd\re";
        return expander.expand(new String[] {"one.mp3", "two\t.mp3"}, new String[] {"One", "Two"},
                               new String[0], new String[] {"audio", "audio"}).build();
    }

    /**
     * Joins each track's fields with "|" so that a whole track list can be compared in a single
     * assertEquals.
     */
    private static List<String> tracks(Playlist playlist)
    {
        List<String> tracks = new ArrayList<String>();
        for (Playlist.Track track : playlist.tracks) {
            tracks.add(track.file+"|"+track.title+"|"+track.description+"|"+track.type);
        }
        return tracks;
    }
}
