// Stand-in for the stations' stream server, which can't be had here.
package com.dorvarel.radioscatolicas.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the stations' stream server (a SHOUTCAST v1 style radio server), which can't be
 * had here. It streams one audio file, looped and paced at its bitrate, over HTTP to any number of
 * listeners at once (up to the configured maximum), on any path but /7.html. /7.html is the
 * status page the app's StreamInfoTask reads, computed from what this server is doing:
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,title", where
 * status is 1 while it has a file to stream and unique counts distinct client addresses.
 * It binds to the host name "localhost" and uses only the JDK.
 *
 * Alone: java RadioServer.java PORT FILE [MAX_LISTENERS [BITRATE_KBPS]]
 * (PORT 0 takes any free port; the title is the file's name.)
 * In tests: new RadioServer(bytes, "audio/mpeg", "Title", 32, 128).start(port), then stop().
 */
public final class RadioServer {

    private final byte[] audio;
    private final String contentType;
    private final String title;
    private final int maxListeners;
    private final int bitrate;

    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;

    // Guarded by this.
    private int currentListeners;
    private int peakListeners;
    private final Set<String> clients = new HashSet<>();

    public RadioServer(byte[] audio, String contentType, String title, int maxListeners, int bitrate) {
        this.audio = audio;
        this.contentType = contentType;
        this.title = title;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /**
     * Returns the port it listens on.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // One thread per listener; daemon, so a forgotten server never keeps a JVM alive.
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "RadioServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            if ("/7.html".equals(exchange.getRequestURI().getPath())) {
                sendStatus(exchange);
            } else {
                stream(exchange);
            }
        });
        running = true;
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        running = false;
        server.stop(0);
        // Wakes the listeners' threads from their pacing sleep, so they end now.
        executor.shutdownNow();
    }

    private void sendStatus(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            line = currentListeners + "," + (audio.length > 0 ? 1 : 0) + "," + peakListeners + "," + maxListeners
                    + "," + clients.size() + "," + bitrate + "," + title;
        }
        byte[] page = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (audio.length == 0 || currentListeners >= maxListeners) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, 0);
            // A quarter second of audio every quarter second, as a live station sends it.
            int slice = Math.max(1, bitrate * 1000 / 8 / 4);
            int position = 0;
            while (running) {
                int count = Math.min(slice, audio.length - position);
                out.write(audio, position, count);
                out.flush();
                position = (position + count) % audio.length;
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left, or the server stopped.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java RadioServer.java PORT FILE [MAX_LISTENERS [BITRATE_KBPS]]");
            System.exit(2);
        }
        File file = new File(args[1]);
        String name = file.getName().toLowerCase();
        String contentType = name.endsWith(".wav") ? "audio/wav" : name.endsWith(".ogg") ? "audio/ogg" : "audio/mpeg";
        int maxListeners = args.length > 2 ? Integer.parseInt(args[2]) : 32;
        int bitrate = args.length > 3 ? Integer.parseInt(args[3]) : 128;
        RadioServer radio = new RadioServer(Files.readAllBytes(file.toPath()), contentType, file.getName(),
                maxListeners, bitrate);
        int port = radio.start(Integer.parseInt(args[0]));
        System.out.println("Streaming " + file.getName() + " on http://localhost:" + port
                + "/ (any path; status page /7.html). Ctrl-C stops.");
        // The server's threads are daemons; this keeps the JVM alive until it is killed.
        Thread.currentThread().join();
    }
}
