// Stand-in for the servers the app's network tracks come from (settings.xml: stream_url,
// remote_track_url): a Shoutcast v1 radio server and a web server, on the JDK's HttpServer.
//   /stream         loops stubs/media/stream.ogg to each listener, at the pace it plays
//   /files/<name>   the file <name> of stubs/media/
//   /7.html         the Shoutcast v1 status page, with the figures of this server's own state
// Run from the repository root: java stubs/StreamServer.java [port] [bad]
// (port 8765 by default; with "bad", /7.html answers with a page that is no status reply).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StreamServer {
    private static final int DEFAULT_PORT = 8765;
    private static final int MAX_LISTENERS = 32;
    private static final Path MEDIA = Paths.get("stubs", "media");
    private static final int CHUNK = 1024;

    private final HttpServer server;
    private final ExecutorService executor;
    private final boolean badStatus;
    private final byte[] stream;
    private final long streamMillis;
    private final String songTitle;
    private final Set<String> listenerAddresses = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    /** Starts serving on localhost; port 0 takes a free port. */
    public StreamServer(int port, boolean badStatus) throws IOException {
        this.badStatus = badStatus;
        this.stream = Files.readAllBytes(MEDIA.resolve("stream.ogg"));
        this.streamMillis = oggMillis(this.stream);
        this.songTitle = vorbisComment(this.stream, "TITLE");
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/stream", this::stream);
        this.server.createContext("/files/", this::file);
        this.server.createContext("/7.html", this::status);
        // Each listener holds a thread for as long as it listens.
        this.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });
        this.server.setExecutor(this.executor);
        this.server.start();
    }

    public int getPort() {
        return this.server.getAddress().getPort();
    }

    public void stop() {
        this.server.stop(0);
        this.executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StreamServer server = new StreamServer(port, args.length > 1 && args[1].equals("bad"));
        System.out.println("Serving http://localhost:" + server.getPort() + "/stream, /files/ and /7.html");
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (this.currentListeners >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            this.currentListeners++;
            this.peakListeners = Math.max(this.peakListeners, this.currentListeners);
            this.listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            long start = System.currentTimeMillis();
            for (long loop = 0; ; loop++) {
                for (int offset = 0; offset < this.stream.length; offset += CHUNK) {
                    out.write(this.stream, offset, Math.min(CHUNK, this.stream.length - offset));
                    out.flush();
                    // Sent at the pace the file plays: each chunk waits for its time in the file.
                    long due = start + loop * this.streamMillis
                            + offset * this.streamMillis / this.stream.length;
                    Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away, or the server stops.
        } finally {
            synchronized (this) {
                this.currentListeners--;
            }
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        Path file = MEDIA.resolve(name).normalize();
        if (!MEDIA.equals(file.getParent()) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
        send(exchange, Files.readAllBytes(file));
    }

    private void status(HttpExchange exchange) throws IOException {
        String body;
        if (this.badStatus) {
            body = "No status is kept here.";
        } else {
            synchronized (this) {
                // The looped file is the stream's source, so the stream is always on the air (1).
                long kbitPerSecond = Math.round(this.stream.length * 8.0 / this.streamMillis);
                body = this.currentListeners + ",1," + this.peakListeners + "," + MAX_LISTENERS + ","
                        + this.listenerAddresses.size() + "," + kbitPerSecond + "," + this.songTitle;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        send(exchange, ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** How long an Ogg Vorbis file plays: its last page's granule position over its sample rate. */
    private static long oggMillis(byte[] ogg) {
        String text = new String(ogg, StandardCharsets.ISO_8859_1);
        ByteBuffer bytes = ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN);
        long samples = bytes.getLong(text.lastIndexOf("OggS") + 6);
        int sampleRate = bytes.getInt(text.indexOf("\u0001vorbis") + 12);
        return samples * 1000 / sampleRate;
    }

    /** The value of a Vorbis comment (tag) of an Ogg Vorbis file, "" when it has none. */
    private static String vorbisComment(byte[] ogg, String name) {
        ByteBuffer bytes = ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN);
        bytes.position(new String(ogg, StandardCharsets.ISO_8859_1).indexOf("\u0003vorbis") + 7);
        int vendorLength = bytes.getInt();
        bytes.position(bytes.position() + vendorLength);
        for (int count = bytes.getInt(); count > 0; count--) {
            byte[] comment = new byte[bytes.getInt()];
            bytes.get(comment);
            String text = new String(comment, StandardCharsets.UTF_8);
            if (text.regionMatches(true, 0, name + "=", 0, name.length() + 1)) {
                return text.substring(name.length() + 1);
            }
        }
        return "";
    }
}
