package com.ixrorel.jordandev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives AudioCacheService as Android joins it: intents and the binder in, the worker services
 * it starts run from the intents it sent, AudioCache broadcasts out.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Actions are PREFIX plus "broadcast." or "action." plus a name; extras use the separate EXTRA
     * prefix.
     */
    private static final String PREFIX = "com.ixrorel.jordandev.AudioCache.";
    private static final String EXTRA = "com.ixrorel.jordandev.extra.";
    /**
     * Body served for every audio path and written into temp files, compared byte for byte after a
     * download.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5, 6, 7, 8};

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Filled by the receiver registered in setUp as the main looper delivers broadcasts; find
     * scans it in arrival order, so the first match wins.
     */
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "STATUS_CHANGE", "ERROR",
                "DELETED", "SAVED", "LOADED", "ALREADY_IN_CACHE"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // A receiver filter with CATEGORY_DEFAULT also matches broadcasts that carry that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // create runs only onCreate; the tests call onStartCommand themselves.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Clients get the service through the binder it returns from onBind
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // The broadcast manager is a process-wide singleton: drop this test's receivers
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Runs each worker service that was started, as Android would, until none is left. */
    private void runStartedServices() throws Exception {
        // Idling first delivers main-thread work queued by the last call, such as broadcasts and
        // service starts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // getNextStartedService removes each intent as it returns it, so the loop ends once a pass
        // starts no new worker.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            Class<?> cls = Class.forName(next.getComponent().getClassName());
            // The worker is built with its intent, and onHandleIntent then runs on the test
            // thread, not on a worker thread.
            Object worker = Robolectric.buildService((Class) cls, next).create().get();
            // getDeclaredMethod finds only methods declared on that exact class, so every worker
            // started here must override onHandleIntent itself; setAccessible is needed because it
            // is protected.
            Method onHandleIntent = cls.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(worker, next);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for a broadcast that follows work off the main thread. */
    private Intent await(String action) throws Exception {
        // 500 tries of 10 ms give about five seconds before the test fails with no broadcast.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = find(action);
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + action);
    }

    private Intent find(String action) {
        for (Intent intent : received) {
            if (intent.getAction().equals(PREFIX + "broadcast." + action)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Sends a single string extra under the EXTRA prefix with startId 1; tests that need more
     * extras build the intent themselves.
     */
    private void start(String action, String extra, String value) {
        Intent intent = new Intent(PREFIX + "action." + action);
        intent.putExtra(EXTRA + extra, value);
        service.onStartCommand(intent, 0, 1);
    }

    private String serve() throws Exception {
        // Port 0 lets the system choose a free port, which getAddress reads back for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in page.mp3 get HTML with an HTML content type, paths ending in
            // missing.mp3 get AUDIO with a 404 status, and any other path gets AUDIO as
            // audio/mpeg.
            byte[] body = path.endsWith("page.mp3") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private File cachedFile(String name) throws Exception {
        // Creates a temp file filled with AUDIO, which tests register as an item's cached path.
        File file = File.createTempFile(name + "_audio", ".mp3");
        Files.write(file.toPath(), AUDIO);
        return file;
    }

    @Test
    public void downloadFetchesItemIntoCurrentCacheAndSavesIt() throws Exception {
        String key = serve() + "song.mp3";
        service.selectCache("j1", false);
        Intent download = new Intent(PREFIX + "action.DOWNLOAD");
        download.putExtra(EXTRA + "FROM_URI", key);
        download.putExtra(EXTRA + "AUTOPLAY", true);
        download.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0,
                new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        // The download carries AUTOPLAY and a pending broadcast; line checks below expect that
        // broadcast to have been sent through the app once the worker has run.
        service.onStartCommand(download, 0, 1);
        runStartedServices();

        assertEquals(key, find("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(key, find("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(key).status);
        String path = find("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(path, service.getItemPath(key));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isItemCached(key));
        // The test.PLAY broadcast is the first one the app sent, which shows the autoplay pending
        // intent fired.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("j1", find("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.load(app, "j1").isCached(key));

        // A second download of the same key must report ALREADY_IN_CACHE with the same path as the
        // first download.
        start("DOWNLOAD", "FROM_URI", key);
        runStartedServices();
        assertEquals(path, find("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadErrorsMarkItemError() throws Exception {
        String base = serve();
        // Covers a 404 and an HTML body served under an .mp3 name; both must end in ERROR, with no
        // file left and no DOWNLOADED broadcast.
        for (String name : new String[] {"missing.mp3", "page.mp3"}) {
            // Cleared each round so find sees only broadcasts from the current URL.
            received.clear();
            start("DOWNLOAD", "FROM_URI", base + name);
            runStartedServices();
            assertTrue(find("ERROR").getStringExtra(EXTRA + "FILE").length() > 0);
            assertEquals(CacheItem.Status.ERROR, service.getItem(base + name).status);
            assertFalse(new File(service.getItemPath(base + name)).exists());
            assertNull(find("DOWNLOADED"));
        }
    }

    @Test
    public void deleteRemovesItemFile() throws Exception {
        File file = cachedFile("j2");
        service.cacheMap.setPath("k", file.getPath());
        service.setItemReady("k", true);
        // No worker is run after DELETE; once DELETED arrives the file must be gone and the item
        // no longer cached, while the item itself stays with status READY.
        start("DELETE", "FROM_URI", "k");
        assertEquals("k", await("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isItemCached("k"));
        assertEquals(CacheItem.Status.READY, service.getItem("k").status);
    }

    @Test
    public void saveCacheWritesMapOnlyIfChangedWhenAsked() throws Exception {
        service.setItemStatus("k", CacheItem.Status.QUEUED);
        start("SAVE_CACHE", "FILENAME", "j3");
        runStartedServices();
        assertEquals("j3", find("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.load(app, "j3").getItem("k").status);

        Intent again = new Intent(PREFIX + "action.SAVE_CACHE");
        again.putExtra(EXTRA + "FILENAME", "j3");
        again.putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // With ONLY_IF_CHANGED and nothing changed since the first save, no worker service may be
        // started.
        service.onStartCommand(again, 0, 2);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void selectCacheLoadsItsFileAndMissingFileIsError() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(4, null);
        saved.setStatus("k", CacheItem.Status.DOWNLOADED);
        // The same map is saved under two names: j4 for selectCache, and j4other for the later
        // loads of a cache that is not current.
        saved.save(app, "j4");
        saved.save(app, "j4other");
        service.selectCache("j4", false);
        runStartedServices();
        assertEquals("j4", find("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("k").status);

        start("LOAD_CACHE", "FILENAME", "j4missing");
        runStartedServices();
        // A missing cache file gives an ERROR broadcast whose FILE extra is empty.
        assertEquals("", find("ERROR").getStringExtra(EXTRA + "FILE"));

        // A load of a cache that is not current is dropped, and may be asked for again
        start("LOAD_CACHE", "FILENAME", "j4other");
        runStartedServices();
        start("LOAD_CACHE", "FILENAME", "j4other");
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheIn() throws Exception {
        service.selectCache("j5", false);
        runStartedServices();
        service.setItemStatus("own", CacheItem.Status.READY);
        AudioCacheMap other = new AudioCacheMap(4, null);
        other.setStatus("theirs", CacheItem.Status.DOWNLOADED);
        other.save(app, "j5other");

        // The merge is started by naming AudioCacheLoader directly, with MERGE_AND_DELETE set.
        Intent merge = new Intent(app, AudioCacheLoader.class);
        merge.putExtra(EXTRA + "FILENAME", "j5other");
        merge.putExtra(EXTRA + "MERGE_AND_DELETE", true);
        app.startService(merge);
        // Cleared after the start, so only broadcasts from the merge run are recorded.
        received.clear();
        runStartedServices();

        assertEquals("j5other", find("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.hasItem("own") && service.hasItem("theirs"));
        // After the merge the file name is marked not found in the service's preferences and is no
        // longer a registered cache.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_j5other", false));
        assertNull(AudioCacheService.getCacheByName("j5other"));
        // The merged file is deleted off the test thread, so the loop waits up to about five
        // seconds for it to vanish.
        for (int i = 0; i < 500 && app.getFileStreamPath("j5other").exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(app.getFileStreamPath("j5other").exists());
    }

    @Test
    public void downloadForCacheNoLongerCurrentIsWrittenIntoThatCache() throws Exception {
        String key = serve() + "song.mp3";
        service.selectCache("j6a", false);
        runStartedServices();
        // The download is queued while j6a is current, and j6b is selected before any worker runs;
        // the item must land in j6a's saved file and not in the current map.
        start("DOWNLOAD", "FROM_URI", key);
        service.selectCache("j6b", false);
        runStartedServices();

        assertEquals(key, find("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.hasItem(key));
        CacheItem item = AudioCacheMap.load(app, "j6a").getItem(key);
        assertTrue(item.ready);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void binderSetsAndQueriesItems() {
        service.setItemStatus("k", CacheItem.Status.QUEUED);
        assertTrue(service.hasItem("k"));
        assertFalse(service.isItemCached("k"));
        service.setItemStatusAt("k", 3, CacheItem.Status.ERROR);
        service.setItemIndex("k", 4);
        service.setItemReady("k", true);
        CacheItem item = service.getItem("k");
        assertEquals(4, item.index);
        assertEquals(CacheItem.Status.ERROR, item.status);
        assertTrue(service.isItemCached("k"));
        service.cacheMap.setPath("k", service.getCacheDirectory() + "/k.mp3");
        // getItemKey must map a path inside getCacheDirectory back to its key.
        assertEquals("k", service.getItemKey(service.getItemPath("k")));
        // The STATUS_CHANGE broadcast reaches the receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("k", find("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
        assertFalse(service.hasItem("none"));
    }

    @Test
    public void cacheOverCapacityDropsOldestItemAndItsFile() throws Exception {
        // Registering a map of capacity 2 under j8 before selectCache makes it the current map, so
        // a third item forces an eviction.
        AudioCacheService.registerCache("j8", new AudioCacheMap(2, null));
        service.selectCache("j8", false);
        File file = cachedFile("j8");
        // A non-empty directory cannot be removed by a plain file delete, so evicting the item
        // that points to it must give an ERROR.
        File undeletable = Files.createTempDirectory("j8").toFile();
        new File(undeletable, "inside").createNewFile();
        service.cacheMap.setPath("a", file.getPath());
        service.cacheMap.setPath("b", undeletable.getPath());
        service.setItemStatus("c", CacheItem.Status.QUEUED);
        // "a" is the oldest of three items in a capacity of 2, so it is evicted and its file
        // deleted.
        assertEquals("a", await("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists() || service.hasItem("a"));

        // Adding "d" evicts "b", now the oldest, whose path is the non-empty directory.
        service.setItemStatus("d", CacheItem.Status.QUEUED);
        assertEquals(app.getString(R.string.unable_to_delete_file, undeletable.getPath()),
                await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void stoppingServiceSavesChangedCache() throws Exception {
        service.selectCache("j9", false);
        runStartedServices();
        service.setItemStatus("k", CacheItem.Status.QUEUED);
        // destroy runs onDestroy, which must start a save of the changed map; running the started
        // workers then writes j9 with "k".
        controller.destroy();
        runStartedServices();
        assertTrue(AudioCacheMap.load(app, "j9").hasItem("k"));
    }
}
