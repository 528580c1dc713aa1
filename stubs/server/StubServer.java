// Stand-in for the app's back end and its web, media and download hosts: a proxy target that
// answers each URL from <dataDir>/<host>/<path> (port and query left out; a directory, e.g. a path
// ending in "/", answers with its "index" file), honours Range, sends the "Name: value" lines of a
// "<file>.headers" file beside it as response headers, and appends POSTs and the log hosts' requests
// to a log file. It also stands in for the StatsD metrics host: each UDP datagram to 127.0.0.1:8125
// is appended to the same log.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    public static final String INDEX = "index";
    private static final List<String> LOG_HOSTS = Arrays.asList("log-stats.example", "rec-stats.example");
    public static final int STATSD_PORT = 8125;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File dataDir;
    private final File logFile;
    private final HttpServer http;
    private final DatagramSocket statsd;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private StubServer(File dataDir, int port, File logFile) throws IOException {
        this.dataDir = dataDir;
        this.logFile = logFile;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        http.setExecutor(executor);
        http.start();
        statsd = new DatagramSocket(new InetSocketAddress("127.0.0.1", STATSD_PORT));
        executor.execute(this::receiveMetrics);
    }

    /** Log file: target/requests.log under the working directory. */
    public static StubServer start(File dataDir, int port) throws IOException {
        return start(dataDir, port, new File("target", "requests.log"));
    }

    public static StubServer start(File dataDir, int port, File logFile) throws IOException {
        return new StubServer(dataDir, port, logFile);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public File logFile() {
        return logFile;
    }

    public void stop() {
        http.stop(0);
        statsd.close();
        executor.shutdownNow();
    }

    /** Usage: StubServer <dataDir> <port> [logFile] */
    public static void main(String[] args) throws IOException {
        StubServer server = args.length > 2 ? start(new File(args[0]), Integer.parseInt(args[1]), new File(args[2]))
                : start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("StubServer on 127.0.0.1:" + server.port() + ", data " + server.dataDir.getAbsolutePath()
                + ", log " + server.logFile.getAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String method = exchange.getRequestMethod();
        String host = uri.getHost();
        if (host == null) {
            String header = exchange.getRequestHeaders().getFirst("Host");
            host = header == null ? "" : header.replaceFirst(":\\d+$", "");
        }
        host = host.toLowerCase();
        boolean logged = LOG_HOSTS.contains(host) || "POST".equals(method);
        if (logged) {
            log(method + " " + uri + "\n" + new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        }
        String path = uri.getPath() == null ? "" : uri.getPath();
        File file = new File(new File(dataDir, host), path);
        if (file.isDirectory()) {
            file = new File(file, INDEX);
        }
        if (host.isEmpty() || path.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(logged ? 200 : 404, -1);
            return;
        }
        long total = file.length();
        long start = 0;
        long end = total - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        // A suffix range such as bytes=-500, or a list of ranges, does not match here and gets the
        // whole file with 200, whereas RFC 7233 has a suffix range answered with the file's last
        // 500 bytes.
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches()) {
            start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(m.group(2)));
            }
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        long length = end - start + 1;
        exchange.getResponseHeaders().set("Content-Type", contentType(file));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        File headers = new File(file.getPath() + ".headers");
        for (String line : headers.isFile() ? Files.readAllLines(headers.toPath()) : Collections.<String>emptyList()) {
            exchange.getResponseHeaders().set(line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim());
        }
        if ("HEAD".equals(method)) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, length == 0 ? -1 : length);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            int n;
            while (length > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, length))) > 0) {
                out.write(buffer, 0, n);
                length -= n;
            }
        }
    }

    private void receiveMetrics() {
        byte[] buffer = new byte[65536];
        while (!statsd.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                statsd.receive(packet);
                // Each datagram is appended raw, one per entry; a real StatsD server parses the
                // metrics, aggregates them and flushes the totals instead of keeping the lines.
                log("UDP " + STATSD_PORT + " " + new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            } catch (IOException closed) {
                return;
            }
        }
    }

    private static String contentType(File file) throws IOException {
        String name = file.getName().toLowerCase();
        if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".mp4")) {
            return "video/mp4";
        } else if (name.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        try (InputStream in = new FileInputStream(file)) {
            int first = in.read();
            return first == '<' ? "text/html; charset=utf-8"
                    : first == '{' || first == '[' ? "application/json; charset=utf-8" : "application/octet-stream";
        }
    }

    private synchronized void log(String entry) throws IOException {
        File parent = logFile.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(logFile, true)) {
            out.write((entry + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
