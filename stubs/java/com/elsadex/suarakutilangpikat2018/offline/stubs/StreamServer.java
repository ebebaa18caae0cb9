// A stand-in for a live stream server (a SHOUTcast v1-style radio server), which cannot be had
// here. Plain JDK, loopback only.
package com.elsadex.suarakutilangpikat2018.offline.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Serves "/" and "/stream" as an endless stream of silent MP3 frames at the configured bitrate,
 * with the station name in an icy-name header, and the statistics page "/7.html", whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * The figures count the stream connections really served: current = open now, peak = most open
 * at once, unique = distinct client addresses. A HEAD request gets the stream's headers without
 * tuning in. Once maxListeners listen, further listeners are refused.
 */
public class StreamServer {

    /**
     * The MPEG-1 Layer III bitrates in kbit/s, in the order of the frame header's bitrate index
     * 1-14.
     */
    private static final int[] BITRATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    private final String stationName;
    private final int bitrate;
    private final int maxListeners;
    private final List<Socket> listeners = new ArrayList<>();
    private final Set<InetAddress> addresses = new HashSet<>();
    private int peakListeners;
    private ServerSocket serverSocket;

    /**
     * bitrate is in kbit/s and one of the MPEG-1 Layer III bitrates (32-320).
     */
    public StreamServer(String stationName, int bitrate, int maxListeners) {
        this.stationName = stationName;
        this.bitrate = bitrate;
        this.maxListeners = maxListeners;
    }

    /**
     * Listens on 127.0.0.1 on any free port.
     */
    public void start() throws IOException {
        start(0);
    }

    private void start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        run(this::accept);
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/stream";
    }

    /**
     * Stops listening and hangs up on every listener.
     */
    public void stop() throws IOException {
        serverSocket.close();
        List<Socket> open;
        synchronized (this) {
            open = new ArrayList<>(listeners);
        }
        for (Socket socket : open) {
            hangUp(socket);
        }
    }

    /**
     * Runs a server on the port given as the first argument until the process is ended.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        StreamServer server = new StreamServer("Stand-in Radio", 128, 32);
        server.start(Integer.parseInt(args[0]));
        System.out.println("Streaming at " + server.url() + ", statistics at http://127.0.0.1:" + server.port() + "/7.html");
        Thread.sleep(Long.MAX_VALUE);
    }

    private static void run(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                run(() -> serve(socket));
            } catch (IOException e) {
                // Closed by stop().
            }
        }
    }

    /**
     * Answers one request. A listener's connection stays open until the client closes it.
     */
    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            // Request headers are read and dropped, so a client's Icy-MetaData request is ignored
            // and no metadata is mixed into the stream. SHOUTcast instead answers that request
            // with an icy-metaint header and in-stream titles.
            String[] request = String.valueOf(in.readLine()).split(" ");
            String line;
            do {
                line = in.readLine();
            } while (line != null && !line.isEmpty());
            String path = request.length > 1 ? request[1].split("\\?")[0] : "";
            OutputStream out = socket.getOutputStream();
            if (path.equals("/7.html")) {
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n"
                        + "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                        + statistics() + "</body></html>").getBytes(StandardCharsets.ISO_8859_1));
            } else if (!path.equals("/") && !path.equals("/stream")) {
                out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else if (request[0].equals("HEAD")) {
                out.write(streamHeaders());
            } else if (!tuneIn(socket)) {
                out.write("HTTP/1.0 503 Server Full\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else {
                out.write(streamHeaders());
                run(() -> play(socket));
                // The client sends nothing more: the end of its input is its hanging up.
                while (in.read() != -1) {
                }
            }
        } catch (IOException e) {
            // The client went away.
        }
        hangUp(socket);
    }

    private synchronized String statistics() {
        // Here streamstatus is always 1 and songtitle is always "Silence". SHOUTcast reports 0
        // when no source is connected and gives the title the source sent.
        return listeners.size() + ",1," + peakListeners + "," + maxListeners + "," + addresses.size() + ","
                + bitrate + ",Silence";
    }

    private byte[] streamHeaders() {
        // This stub replies with an HTTP/1.0 status line, whereas a SHOUTcast v1 server answers a
        // listener with "ICY 200 OK".
        return ("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + stationName + "\r\nicy-br: " + bitrate
                + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Counts a new listener, unless the server is full.
     */
    private synchronized boolean tuneIn(Socket socket) {
        if (listeners.size() >= maxListeners) {
            return false;
        }
        listeners.add(socket);
        peakListeners = Math.max(peakListeners, listeners.size());
        addresses.add(socket.getInetAddress());
        return true;
    }

    /**
     * Stops counting the socket, then closes it, so a client that reads to the end of the stream
     * is no longer counted once it sees that end.
     */
    private void hangUp(Socket socket) {
        synchronized (this) {
            listeners.remove(socket);
        }
        try {
            socket.close();
        } catch (IOException e) {
            // Already closed.
        }
    }

    /**
     * Sends silent frames at the bitrate until the connection closes.
     */
    private void play(Socket socket) {
        byte[] frame = silentFrame();
        try {
            OutputStream out = socket.getOutputStream();
            while (true) {
                out.write(frame);
                // One frame holds 1152 samples: 26 ms at 44.1 kHz.
                Thread.sleep(26);
            }
        } catch (IOException | InterruptedException e) {
            hangUp(socket);
        }
    }

    /**
     * An MPEG-1 Layer III frame, 44.1 kHz, mono, whose side information is all zero: it decodes
     * to 1152 samples of silence.
     */
    private byte[] silentFrame() {
        int index = 0;
        while (BITRATES[index] != bitrate) {
            index++;
        }
        byte[] frame = new byte[144000 * bitrate / 44100];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) ((index + 1) << 4);
        frame[3] = (byte) 0xC0;
        return frame;
    }
}
