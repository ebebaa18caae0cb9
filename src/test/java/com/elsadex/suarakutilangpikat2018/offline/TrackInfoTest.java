/*
 * Checks TrackInfoLoader against a local StreamServer and a plain HTTP server, and
 * RemoteTrackInfoTask against a metadata read that fails. The listener records everything it hears
 * in heard, ShoutcastInfo objects and error codes alike, so each test can assert the whole
 * sequence in order. Background work runs inline at execute(), and idling the main looper delivers
 * the result. tuneIn and hangUp shape the server's listener counts before a fetch.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elsadex.suarakutilangpikat2018.offline.stubs.StreamServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * ShoutcastInfo results and error codes, in the order the listener received them.
     */
    private final List<Object> heard = new ArrayList<>();
    private final TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
        @Override
        public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
            heard.add(shoutcastInfo);
        }

        @Override
        public void onError(String htmlFormattedErrorMessage, int errorCode) {
            // Only the code is kept; tests compare codes, not messages.
            heard.add(errorCode);
        }
    };

    /**
     * Tasks run their background part at execute(); the result waits for the main looper.
     */
    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void liveStreamGivesStationNameAndListenersCountedFromConnections() throws Exception {
        StreamServer server = new StreamServer("Radio Kutilang", 128, 50);
        server.start();
        try {
            tuneIn(server, "127.0.0.1");
            tuneIn(server, "127.0.0.1");
            Socket second = tuneIn(server, "127.0.0.2");
            Socket third = tuneIn(server, "127.0.0.3");
            hangUp(second);
            hangUp(third);
            // The loader fetches the figures from the server's URL.
            new TrackInfoLoader(listener).execute(server.url());
            shadowOf(Looper.getMainLooper()).idle();
            ShoutcastInfo info = (ShoutcastInfo) heard.get(0);
            assertEquals(1, heard.size());
            assertEquals("Radio Kutilang", info.stationName());
            // online, current, peak, unique, max, bitrate
            assertEquals(Arrays.asList(1, 2, 4, 3, 50, 128), Arrays.asList(info.online, info.currentListeners,
                    info.peakListeners, info.uniqueListeners, info.maxListeners, info.bitrate));
        } finally {
            server.stop();
        }
    }

    @Test
    public void failuresReportTheirCodeThenTheEmptyInfo() throws Exception {
        StreamServer down = new StreamServer("Down", 128, 50);
        down.start();
        // Stopping the server right after start leaves a URL with no listener on it. Fetching it
        // yields code -1 and then the empty info.
        down.stop();
        new TrackInfoLoader(listener).execute(down.url());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(-1, ShoutcastInfo.empty()), heard);

        heard.clear();
        // A server on any free port that answers every path with an ordinary HTML page instead of
        // statistics. The loader reports -3 and then the empty info.
        HttpServer notStatistics = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        notStatistics.createContext("/", exchange -> {
            byte[] page = "<html><body>Server Full</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        notStatistics.start();
        try {
            new TrackInfoLoader(listener).execute("http://127.0.0.1:" + notStatistics.getAddress().getPort() + "/");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList(-3, ShoutcastInfo.empty()), heard);
        } finally {
            notStatistics.stop(0);
        }
    }

    @Test
    public void anUnreadableFileGivesNull() {
        String url = "http://127.0.0.1:9/gone.mp3";
        // The shadow retriever fails when given this URL's data source, so the task hands its
        // callback a single null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
        List<TrackMetadata> read = new ArrayList<>();
        new RemoteTrackInfoTask(read::add).execute(url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList((TrackMetadata) null), read);
    }

    /**
     * Opens a stream connection from the given loopback address and waits for the first byte.
     */
    private static Socket tuneIn(StreamServer server, String from) throws IOException {
        // Binding the local end to the given loopback address makes the server see a distinct
        // client per address; local port 0 picks any free port.
        Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), server.port(), InetAddress.getByName(from), 0);
        socket.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes("UTF-8"));
        // Waiting for the first byte ensures the server has counted the connection before the next
        // step.
        socket.getInputStream().read();
        return socket;
    }

    /**
     * Leaves the stream and reads to its end, which the server sends once it no longer counts us.
     */
    private static void hangUp(Socket socket) throws IOException {
        // Shutting down output signals the leave. Reading until -1 then waits for the server to
        // close its side, after which the counts are already updated.
        socket.shutdownOutput();
        InputStream in = socket.getInputStream();
        while (in.read(new byte[8192]) != -1) {
        }
        socket.close();
    }
}
