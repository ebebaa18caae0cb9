/*
 * Robolectric tests for AudioCacheService, using a local HttpServer and real temp files. The test
 * sends intents straight to the service's onStartCommand. runStarted then does the host's part by
 * running each intent service that was started. log turns the broadcasts into a compact string
 * such as "STATUS_CHANGE:QUEUED DOWNLOADING". The slow endpoint and the two latches let one test
 * cancel a download halfway through. Every cache file a test creates is listed in made and deleted
 * in tearDown.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.elsadex.suarakutilangpikat2018.offline.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The package prefix of all action, extra and broadcast names.
     */
    private static final String X = "com.elsadex.suarakutilangpikat2018.offline.";
    /**
     * Filled in setUp with i * 7, so a truncated or shifted copy fails the byte comparison.
     */
    private static final byte[] SONG = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> accepts = new ArrayList<>();
    private final List<String> made = new ArrayList<>();
    /**
     * Counted down once the slow handler has sent its first half.
     */
    private final CountDownLatch sent = new CountDownLatch(1);
    /**
     * Lets the slow handler send the rest. tearDown also counts it down, so a handler never stays
     * blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) (i * 7);
        }
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", ex -> answer(ex, "audio/mpeg", SONG, false));
        server.createContext("/page.mp3", ex -> answer(ex, "text/html; charset=utf-8", SONG, false));
        server.createContext("/slow.mp3", ex -> answer(ex, "audio/mpeg", SONG, true));
        server.start();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Releases any blocked handler before stop, so stop does not wait on it.
        release.countDown();
        server.stop(0);
        for (String path : made) {
            new File(path).delete();
        }
    }

    /** Answers with the body; a slow answer sends half, then waits for the test. */
    private void answer(HttpExchange ex, String type, byte[] body, boolean slow) throws IOException {
        // Records each request's Accept header, so the tests can check how many requests reached
        // the server and what they asked for.
        accepts.add(ex.getRequestHeaders().getFirst("Accept"));
        ex.getResponseHeaders().set("Content-Type", type);
        // Declares the full length up front, so a client that stops after the first half has read
        // a short body.
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        // The first half is flushed before a slow pause, so the client is visibly mid-download
        // when sent fires.
        out.write(body, 0, body.length / 2);
        out.flush();
        if (slow) {
            sent.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        out.write(body, body.length / 2, body.length - body.length / 2);
        out.close();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void send(AudioCacheService target, String action, String extra, String value) {
        // Calls onStartCommand directly with startId 1, as the system would deliver a started
        // intent.
        target.onStartCommand(new Intent(X + "AudioCache.action." + action).putExtra(X + "extra." + extra, value), 0, 1);
    }

    /** Does the host's part: runs each intent service that was started, then delivers broadcasts. */
    private void runStarted() throws ClassNotFoundException {
        Intent next;
        // Loops because running one service may start another.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends IntentService> cls =
                    Class.forName(next.getComponent().getClassName()).asSubclass(IntentService.class);
            // handleIntent runs the intent on this thread, so the download finishes before the
            // loop continues.
            Robolectric.buildIntentService(cls, next).create().handleIntent();
            // Delivers what the service posted to the main looper, such as broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The cache service's broadcasts since the last call, STATUS_CHANGE with its status. */
    private String log() {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder log = new StringBuilder();
        // Only cache broadcasts count. The tail of the action after its last dot is kept, plus ":"
        // and the STATUS extra when there is one, so "...broadcast.STATUS_CHANGE" with status
        // QUEUED becomes "STATUS_CHANGE:QUEUED".
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String action = intent.getAction();
            if (action.startsWith(X + "AudioCache.broadcast.")) {
                String status = intent.getStringExtra(X + "extra.STATUS");
                log.append(log.length() > 0 ? " " : "").append(action.substring(action.lastIndexOf('.') + 1))
                        .append(status != null ? ":" + status : "");
            }
        }
        // Clears the list, so the next call sees only newer broadcasts.
        shadowOf(app).clearBroadcastIntents();
        return log.toString();
    }

    /**
     * The full sequence of a successful download, in the order it is expected.
     */
    private static final String DOWNLOAD_LOG =
            "STATUS_CHANGE:QUEUED STATUS_CHANGE:DOWNLOADING DOWNLOADING STATUS_CHANGE:DOWNLOADED DOWNLOADED";

    @Test
    public void downloadCopiesLocalFileAndUrlThenAnswersAlreadyInCache() throws Exception {
        File local = File.createTempFile("track", ".mp3");
        made.add(local.getPath());
        try (FileOutputStream out = new FileOutputStream(local)) {
            out.write(SONG);
        }
        // The same steps must work for a plain local path and for an HTTP URL.
        for (String uri : new String[] {local.getPath(), url("song.mp3")}) {
            send(service, "DOWNLOAD", "FROM_URI", uri);
            runStarted();
            assertEquals(DOWNLOAD_LOG, log());
            String path = service.getPath(uri);
            made.add(path);
            assertTrue(path.startsWith(service.getCacheDirPath()));
            assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
            assertTrue(service.isCached(uri));

            // A second download of a cached item must start no service and must answer at once.
            send(service, "DOWNLOAD", "FROM_URI", uri);
            assertNull(shadowOf(app).getNextStartedService());
            assertEquals("STATUS_CHANGE:READY ALREADY_IN_CACHE", log());
        }
        // Holds one entry: the local copy made no request, and the repeated download made none
        // either.
        assertEquals("[audio/*]", accepts.toString());
    }

    @Test
    public void htmlAnswerOrMissingFileEndsInError() throws Exception {
        // One case is an HTML content type where audio was expected, the other a local file that
        // does not exist. Both must leave no file behind.
        for (String uri : new String[] {url("page.mp3"), new File(app.getCacheDir(), "missing.mp3").getPath()}) {
            send(service, "DOWNLOAD", "FROM_URI", uri);
            runStarted();
            // Listed for cleanup in case a partial file exists.
            made.add(service.getPath(uri));
            assertEquals("STATUS_CHANGE:QUEUED STATUS_CHANGE:DOWNLOADING DOWNLOADING STATUS_CHANGE:ERROR ERROR", log());
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getPath(uri)).exists());
        }
    }

    @Test
    public void deleteRemovesFileAndClearsCached() throws Exception {
        String uri = url("song.mp3");
        send(service, "DOWNLOAD", "FROM_URI", uri);
        runStarted();
        log();
        String path = service.getPath(uri);
        made.add(path);
        // Background tasks started after this line run on the calling thread, so the delete is
        // done before log reads the broadcasts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        send(service, "DELETE", "FROM_URI", uri);
        assertEquals("STATUS_CHANGE:READY DELETED", log());
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void cancelWhileDownloadingEndsCancelled() throws Exception {
        String uri = url("slow.mp3");
        send(service, "DOWNLOAD", "FROM_URI", uri);
        made.add(service.getPath(uri));
        Intent download = shadowOf(app).getNextStartedService();
        // The downloader is built but not run by runStarted. Its onHandleIntent runs on a separate
        // thread, so the test can act while the transfer is blocked.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        // Waits until half the body has gone out, so the cancel arrives in the middle of the
        // download.
        assertTrue(sent.await(5, TimeUnit.SECONDS));
        assertEquals("STATUS_CHANGE:QUEUED STATUS_CHANGE:DOWNLOADING DOWNLOADING", log());

        // The cancel is sent as a started intent. It is passed to the running downloader's
        // onStartCommand with startId 2 while onHandleIntent is still blocked.
        service.cancelDownload(uri);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Only now can the transfer go on, so the downloader meets the cancel before it finishes.
        release.countDown();
        worker.join(5000);
        // Only CANCELLED follows, with no DOWNLOADED and no ERROR.
        assertEquals("STATUS_CHANGE:CANCELLED", log());
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void saveThenLoadInNewServiceBringsEntriesBack() throws Exception {
        String uri = url("song.mp3");
        send(service, "DOWNLOAD", "FROM_URI", uri);
        runStarted();
        made.add(service.getPath(uri));
        // Sets a per-item status at index 1, which must survive the save and load. It is read back
        // as [NONE, PAUSED].
        service.setItemStatusAt(uri, 1, CacheState.PAUSED);
        log();
        send(service, "SAVE_CACHE", "FILENAME", "test_cache.dat");
        runStarted();
        assertEquals("SAVED", log());

        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        // A name with no saved file still answers LOADED and adds nothing.
        send(other, "LOAD_CACHE", "FILENAME", "none_yet.dat");
        runStarted();
        assertEquals("LOADED", log());
        assertFalse(other.contains(uri));

        send(other, "LOAD_CACHE", "FILENAME", "test_cache.dat");
        runStarted();
        assertEquals("LOADED", log());
        assertTrue(other.isCached(uri));
        // The loaded entry points at the same file the first service wrote.
        assertEquals(service.getPath(uri), other.getPath(uri));
        assertEquals(CacheState.DOWNLOADED, other.getStatus(uri));
        assertEquals("[NONE, PAUSED]", java.util.Arrays.toString(other.getItem(uri).statuses));
        // A loaded entry still broadcasts when its status changes.
        other.setStatus(uri, CacheState.READY);
        assertEquals("STATUS_CHANGE:READY", log());
    }
}
