/*
 * Robolectric tests of the audio cache. Each test sends AudioCacheService the intents the app
 * sends: download, delete, save and load the cache, with a cancel through FileDownloader. It then
 * checks the files on disk, the saved cache file and the local broadcasts it recorded. An
 * in-process HTTP server on a free localhost port answers every path with the same random body,
 * and two latches let a test hold a download halfway. startProcess acts as a fresh process start,
 * so a test can save, start again and read back; host.deliver() runs after each command, before
 * the checks.
 */
package com.dorvarel.radioscatolicas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache's jobs, driven through AudioCacheService with the intents the app sends; the
 * host hands the services it starts to their instances. A local server answers the downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The cache file every test selects; AudioCacheMap.read on it shows what the service saved.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * Action, broadcast and extra names are written out here as plain strings, so they must match
     * the names the app uses.
     */
    private static final String ACTION = "com.dorvarel.radioscatolicas.AudioCache.action.";
    private static final String BROADCAST = "com.dorvarel.radioscatolicas.AudioCache.broadcast.";
    private static final String EXTRA = "com.dorvarel.radioscatolicas.extra.";
    /**
     * Every response body; random bytes make it unlikely that a cut or shuffled copy passes
     * assertArrayEquals.
     */
    private static final byte[] AUDIO = new byte[100000];

    static {
        // A fixed seed serves the same bytes on each run.
        new Random(1).nextBytes(AUDIO);
    }

    /**
     * The server counts this down once half of a /slow body has gone out, so the test knows the
     * download is under way.
     */
    private final CountDownLatch firstHalfSent = new CountDownLatch(1);
    /**
     * Holds the /slow handler until the test or tearDown counts it down; the handler gives up
     * after 10 seconds in any case.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every broadcast the recorder hears, in order; startProcess clears it, so a test sees only
     * what its own commands caused.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private Application app;
    private AppHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Pages ending in .html answer text/html; /slow pauses after half the body until released.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // One context at "/" handles every path.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only the path picks the content type: .html gives text/html, which
            // htmlAnswerIsRefused relies on, and any other path gives audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Declares the full 100000-byte length before any of the body is written.
            exchange.sendResponseHeaders(200, AUDIO.length);
            OutputStream body = exchange.getResponseBody();
            // The first 50000 bytes are written and flushed before any pause, so the client
            // already has data while /slow waits.
            body.write(AUDIO, 0, AUDIO.length / 2);
            body.flush();
            if (path.startsWith("/slow")) {
                firstHalfSent.countDown();
                try {
                    // Waits at most 10 seconds, so a test that never releases still lets the
                    // handler finish.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Writes the rest from the midpoint; AUDIO.length - AUDIO.length / 2 also covers an
            // odd length.
            body.write(AUDIO, AUDIO.length / 2, AUDIO.length - AUDIO.length / 2);
            exchange.close();
        });
        server.start();

        app = RuntimeEnvironment.getApplication();
        // FileDeleter's work runs at once; its result still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The registry is static, so a map of an earlier test must not be found.
        AudioCacheService.putCache("other.dat", null);
        startProcess();
    }

    /**
     * A new process: no map registered, and the service selects the cache file as the screen's
     * connection does.
     */
    private void startProcess() {
        // Puts null for CACHE in the static registry, so the new service finds no map made before
        // this call.
        AudioCacheService.putCache(CACHE, null);
        // A fresh host for each simulated process.
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        // Every broadcast name the tests look for; a name not listed here is never recorded.
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "CANCELLED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + name);
        }
        // Lets broadcasts that carry CATEGORY_DEFAULT match, since an intent with a category the
        // filter lacks would not.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        service = host.service(AudioCacheService.class);
        // Broadcasts caused by selecting the cache are delivered and then cleared, so each test
        // starts with an empty record.
        service.selectCache(CACHE, true);
        host.deliver();
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Frees a /slow handler that may still be waiting before the server is stopped.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadLandsInCacheFolderAndSavedCache() throws Exception {
        String uri = url("/track.mp3");
        service.onStartCommand(download(uri), 0, 1);
        host.deliver();

        // getPath gives where the cache keeps this uri, and its parent must be the cache folder.
        File file = new File(service.getPath(uri));
        assertEquals(new File(AudioCacheMap.getDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // The STATUS extras of this uri's status broadcasts, in the order they arrived.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(uri).toString());
        assertNotNull(received("DOWNLOADED"));
        // The finished download saved the cache.
        assertTrue(AudioCacheMap.read(app, CACHE).isDownloaded(uri));

        // A second download of a cached uri is not fetched again.
        service.onStartCommand(download(uri), 0, 2);
        host.deliver();
        // The ALREADY_IN_CACHE broadcast gives the same path the first download wrote.
        assertEquals(file.getPath(), received("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // The service has also left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        String uri = url("/track.html");
        service.onStartCommand(download(uri), 0, 1);
        host.deliver();

        // The server sent a full body with status 200, yet an HTML answer ends as ERROR with no
        // file kept.
        assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
        assertNotNull(received("ERROR"));
        assertFalse(service.isDownloaded(uri));
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        service.onStartCommand(download(uri), 0, 1);
        // FileDownloader is started by hand from the next started-service intent, so the cancel
        // below reaches this same instance.
        FileDownloader downloader = host.service(FileDownloader.class);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Waits until the server has paused halfway, so the cancel lands in the middle of the
        // download.
        assertTrue(firstHalfSent.await(10, TimeUnit.SECONDS));

        // As the screen's "Cancel download" sends it.
        Intent cancel = new Intent("com.dorvarel.radioscatolicas.FileDownloader.action.CANCEL", null, app,
                FileDownloader.class);
        cancel.putExtra(EXTRA + "FROM_URI", uri);
        cancel.putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        downloader.onStartCommand(cancel, 0, 2);
        // The rest of the body is sent only after the cancel command has been given.
        release.countDown();
        host.deliver();

        // A cancelled download leaves neither a file nor a downloaded mark.
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
        assertFalse(service.isDownloaded(uri));
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void deleteRemovesDownloadedFile() throws Exception {
        String uri = url("/track.mp3");
        service.onStartCommand(download(uri), 0, 1);
        host.deliver();
        File file = new File(service.getPath(uri));
        assertTrue(file.exists());

        // A delete names the track by its uri alone.
        Intent delete = new Intent(ACTION + "DELETE", null, app, AudioCacheService.class);
        delete.putExtra(EXTRA + "FROM_URI", uri);
        service.onStartCommand(delete, 0, 2);
        host.deliver();

        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
        // The DELETED broadcast names the path that was removed.
        assertEquals(file.getPath(), received("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void saveAndLoadRoundTripTheMap() throws Exception {
        String uri = url("/kept.mp3");
        // These two calls change the map in memory only; SAVE_CACHE writes them to the file.
        service.setAvailable(uri, true);
        service.setStatus(uri, CacheItem.Status.STOPPED);
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class), 0, 1);
        host.deliver();
        // The SAVED broadcast names the file that was written.
        assertEquals(CACHE, received("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // The new process reads the saved file, so both the mark and the status must come back.
        startProcess();
        assertTrue(service.isDownloaded(uri));
        assertEquals(CacheItem.Status.STOPPED, service.getItem(uri).status);

        broadcasts.clear();
        Intent load = new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class);
        // A cache file that was never written makes LOAD_CACHE broadcast ERROR.
        load.putExtra(EXTRA + "FILENAME", "missing.dat");
        service.onStartCommand(load, 0, 2);
        host.deliver();
        assertNotNull(received("ERROR"));
    }

    @Test
    public void downloadForAnotherCacheFileGoesToThatFile() throws Exception {
        String uri = url("/track.mp3");
        service.onStartCommand(download(uri), 0, 1);
        // The service moves to another cache file before the download runs.
        service.selectCache("other.dat", false);
        host.deliver();

        // The finished download is recorded in CACHE, the file selected when it was sent, not in
        // the file selected now.
        AudioCacheMap saved = AudioCacheMap.read(app, CACHE);
        assertTrue(saved.isDownloaded(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(saved.getPath(uri)).toPath()));
        assertNotNull(received("DOWNLOADED"));
        // The map now selected has no entry for the track.
        assertFalse(service.contains(uri));
    }

    @Test
    public void screenStartMergesOldCacheFileOnce() throws Exception {
        // The screen's own cache file of earlier versions, holding one downloaded track.
        String uri = url("/old.mp3");
        // Built with a null argument and written under the old name, as an earlier version of the
        // screen left it.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setAvailable(uri, true);
        old.write(app, "Radio38335_cache.dat");
        // Starting the screen merges the old file into the service's map.
        host.start();

        assertTrue(service.isDownloaded(uri));
        // The old file is removed once its track is merged.
        assertFalse(app.getFileStreamPath("Radio38335_cache.dat").exists());
        // A stop and a second start of the same screen; the idle lets that start's posted work
        // run.
        host.controller.stop().start();
        shadowOf(Looper.getMainLooper()).idle();
        // No service intent still waiting to be taken is for AudioCacheLoader, so the second start
        // does not merge again.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            assertFalse(intent.getComponent().getClassName().equals(AudioCacheLoader.class.getName()));
        }
    }

    /**
     * The test server's free port, taken after it started.
     */
    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /**
     * The screen's "File download" intent.
     */
    private Intent download(String uri) {
        // Sent to AudioCacheService itself, which starts the FileDownloader that does the
        // transfer, as cancelStopsRunningDownload shows.
        Intent intent = new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "AUTOPLAY", false);
        return intent;
    }

    /**
     * The first recorded broadcast with that name, or null, which assertNotNull then reports.
     */
    private Intent received(String name) {
        for (Intent intent : broadcasts) {
            if ((BROADCAST + name).equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Keeps only STATUS_CHANGE broadcasts whose FILE extra is this uri, so other entries' changes
     * are left out.
     */
    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((BROADCAST + "STATUS_CHANGE").equals(intent.getAction())
                    && uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }
}
