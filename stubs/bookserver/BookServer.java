/*
 * Stand-in for the book server, which can't be had: a small static file server on the JDK's
 * com.sun.net.httpserver.HttpServer. It serves the files of one folder by path (GET), answers
 * "Range: bytes=N-" (and "bytes=N-M") with 206 and Content-Range, and answers 200 with the whole
 * file otherwise. With rangeSupported false it ignores Range and always sends the whole file, as a
 * server without Range support does. DownloadTask and the tests download book files from it.
 *
 * Start it by hand: java -cp target/classes bookserver.BookServer <folder> [port] [--no-range]
 * (port 0 or none = any free port); it listens on the loopback address and prints its URL.
 */
package bookserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookServer {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File root;
    private final boolean rangeSupported;
    private HttpServer server;
    private ExecutorService executor;

    public BookServer(File root) {
        this(root, true);
    }

    public BookServer(File root, boolean rangeSupported) {
        this.root = root;
        this.rangeSupported = rangeSupported;
    }

    /**
     * Starts listening on the loopback address; port 0 takes any free port (see getPort()).
     */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new FileHandler());
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * URL of the server's root, e.g. for the address of this machine's loopback: http://host:port/
     */
    public String getBaseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort() + "/";
    }

    /**
     * URL of a file in the served folder.
     */
    public String url(String fileName) throws IOException {
        return getBaseUrl() + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
    }

    private class FileHandler implements HttpHandler {

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                if (!"GET".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(405, -1);
                    return;
                }
                File base = root.getCanonicalFile();
                File file = new File(base, exchange.getRequestURI().getPath()).getCanonicalFile();
                if (!file.getPath().startsWith(base.getPath() + File.separator) || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                long length = file.length();
                long start = 0;
                long end = length - 1;
                int code = 200;
                String range = exchange.getRequestHeaders().getFirst("Range");
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                if (rangeSupported) {
                    exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
                    Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
                    if (matcher != null && matcher.matches()) {
                        start = Long.parseLong(matcher.group(1));
                        if (!matcher.group(2).isEmpty()) {
                            end = Math.min(end, Long.parseLong(matcher.group(2)));
                        }
                        if (start >= length || start > end) {
                            exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                            exchange.sendResponseHeaders(416, -1);
                            return;
                        }
                        code = 206;
                        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
                    }
                }
                long count = end - start + 1;
                // A length of 0 would mean a chunked body; -1 means no body.
                exchange.sendResponseHeaders(code, count > 0 ? count : -1);
                if (count > 0) {
                    RandomAccessFile in = new RandomAccessFile(file, "r");
                    OutputStream out = exchange.getResponseBody();
                    try {
                        in.seek(start);
                        byte[] buffer = new byte[8192];
                        while (count > 0) {
                            int len = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                            if (len == -1) {
                                break;
                            }
                            out.write(buffer, 0, len);
                            count -= len;
                        }
                    } finally {
                        in.close();
                        out.close();
                    }
                }
            } catch (IOException e) {
                // The client went away (e.g. a paused download); nothing more to send.
            } finally {
                exchange.close();
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: BookServer <folder> [port] [--no-range]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        boolean rangeSupported = !(args.length > 2 && "--no-range".equals(args[2]));
        final BookServer bookServer = new BookServer(new File(args[0]), rangeSupported);
        bookServer.start(port);
        System.out.println("Serving " + new File(args[0]).getAbsolutePath() + " at " + bookServer.getBaseUrl());
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                bookServer.stop();
            }
        });
    }
}
