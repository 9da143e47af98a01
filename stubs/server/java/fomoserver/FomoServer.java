// Stand-in web API server for the FOMO app (the real service can't be had): a small HTTP/1.1 server on
// the loopback address answering the app's web API (Api), the images it hands out, S3 GetObject for the
// attachment bucket, a Twitter OAuth/status stand-in (Twitter) and the Twitter and Facebook account pictures
// (picture). State lives in memory (Store).
//
// It speaks HTTP itself on a ServerSocket rather than using com.sun.net.httpserver, because that server
// rewrites response header names ("fomo-batchcount" goes out as "Fomo-batchcount") and the app compares
// the batch header names case-sensitively.
package fomoserver;

import com.google.gson.JsonElement;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class FomoServer {

    /** The S3 bucket the app reads attachments from (S3ImageViewActivity.kKHLink4ControllerBucketName). */
    static final String S3_BUCKET = "khlink4.p";

    private static volatile FomoServer current;

    private final ServerSocket socket;
    private final ExecutorService pool;
    private final Store store;
    private final Api api;
    private final Twitter twitter;

    /** One request and the answer being built for it. */
    static final class Exchange {
        String method, path, query = "";
        final Map<String, String> headers = new HashMap<String, String>();
        byte[] body = new byte[0];
        int status = 500;
        final Map<String, String> responseHeaders = new LinkedHashMap<String, String>();
        byte[] responseBody = new byte[0];

        /** Request header by name, case-insensitively. */
        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        /** Query parameter, decoded. */
        String param(String name) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq), true);
                if (key.equals(name)) return eq < 0 ? "" : decode(pair.substring(eq + 1), true);
            }
            return null;
        }

        void send(int status, String contentType, byte[] body) {
            this.status = status;
            if (contentType != null) responseHeaders.put("Content-Type", contentType);
            this.responseBody = body;
        }

        void json(int status, JsonElement e) {
            send(status, "application/json; charset=utf-8", Json.text(e).getBytes(StandardCharsets.UTF_8));
        }

        /** A refusal the app shows: non-2xx status and the message in a fomo-error header. */
        void error(int status, String message) {
            responseHeaders.put("fomo-error", message);
            json(status, Json.obj("error", message));
        }
    }

    private FomoServer(int port) throws IOException {
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        store = new Store(url());
        api = new Api(store);
        twitter = new Twitter();
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "fomoserver");
                t.setDaemon(true);
                return t;
            }
        });
        pool.execute(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        });
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port); the static accessors then read it. */
    public static FomoServer start(int port) throws IOException {
        FomoServer s = new FomoServer(port);
        current = s;
        return s;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        FomoServer s = start(port);
        System.out.println("fomoserver: listening on " + s.url() + Api.PREFIX);
        Thread.currentThread().join(); // the server's threads are daemons; keep running until killed
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** http://127.0.0.1:port, no trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** Recorded events, oldest first, e.g. "asmi:101", "viewContent:1003", "tap:5", "beaconEnter:beacon3", "status:1001". */
    public static List<String> events() {
        FomoServer s = current;
        if (s == null) return new ArrayList<String>();
        synchronized (s.store) {
            return new ArrayList<String>(s.store.events);
        }
    }

    /** Password-reset links "sent" by e-mail, oldest first; each carries t=<reset token> and i=<user id>. */
    public static List<String> resetLinks() {
        FomoServer s = current;
        if (s == null) return new ArrayList<String>();
        synchronized (s.store) {
            return new ArrayList<String>(s.store.resetLinks);
        }
    }

    /** Statuses posted to the Twitter stand-in, as "screen_name: text", oldest first. */
    public static List<String> tweets() {
        FomoServer s = current;
        return s == null ? new ArrayList<String>() : s.twitter.tweets();
    }

    // ------------------------------------------------------------------ dispatch

    private void dispatch(Exchange x) {
        String host = x.header("host");
        if (host != null && host.toLowerCase(Locale.ROOT).startsWith(S3_BUCKET + ".")) {
            s3(x, x.path.substring(1)); // virtual-hosted style
        } else if (x.path.startsWith(Api.PREFIX) || x.path.startsWith(Api.STATUS_PREFIX)) {
            api.handle(x);
        } else if (x.path.equals(Twitter.PREFIX + "1/users/profile_image") && x.method.equals("GET")) {
            picture(x, "Twitter", x.param("screen_name"));
        } else if (x.path.startsWith(Twitter.PREFIX)) {
            twitter.handle(x);
        } else if (x.path.matches("/facebook/[^/]+/picture") && x.method.equals("GET")) {
            picture(x, "Facebook", x.path.split("/")[2]);
        } else if (x.path.startsWith("/images/") && x.method.equals("GET")) {
            image(x, x.path.substring("/images/".length()));
        } else if (x.path.startsWith("/" + S3_BUCKET + "/") && x.method.equals("GET")) {
            s3(x, x.path.substring(S3_BUCKET.length() + 2)); // path style
        } else {
            x.error(404, "Not found.");
        }
    }

    /**
     * Stand-in for Facebook's Graph picture (/facebook/<name>/picture) and Twitter's profile image
     * (/twitter/1/users/profile_image?screen_name=<name>), sign-in services that can't be had: the
     * picture of the user whose account of that type has the name. An unknown name is refused.
     */
    private void picture(Exchange x, String type, String name) {
        String image;
        synchronized (store) {
            image = store.pictureOf(type, name);
        }
        if (image == null) {
            x.error(404, "Not found.");
        } else {
            image(x, image);
        }
    }

    /** Seed images from the data files and pictures uploaded through applyImage. */
    private void image(Exchange x, String name) {
        byte[] b;
        synchronized (store) {
            b = store.uploadedImages.get(name);
        }
        if (b == null && name.matches("[A-Za-z0-9._-]+") && !name.startsWith(".")) b = Store.resource("images/" + name);
        if (b == null) {
            x.error(404, "Not found.");
        } else {
            x.send(200, name.endsWith(".jpg") ? "image/jpeg" : "image/png", b);
        }
    }

    /** S3 GetObject for the attachment bucket; signatures are not checked. */
    private void s3(Exchange x, String key) {
        byte[] b = key.matches("[A-Za-z0-9._-]+") && !key.startsWith(".") ? Store.resource("s3/" + S3_BUCKET + "/" + key) : null;
        x.responseHeaders.put("x-amz-request-id", Store.random("0123456789ABCDEF", 16));
        if (b == null) {
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>NoSuchKey</Code>"
                    + "<Message>The specified key does not exist.</Message><Key>" + key.replace("&", "&amp;").replace("<", "&lt;")
                    + "</Key><BucketName>" + S3_BUCKET + "</BucketName></Error>";
            x.send(404, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            x.responseHeaders.put("ETag", "\"" + Store.hex(MessageDigest.getInstance("MD5").digest(b)) + "\"");
        } catch (Exception ignored) {
        }
        x.responseHeaders.put("Last-Modified", httpDate(new Date(0)));
        x.send(200, key.endsWith(".jpg") ? "image/jpeg" : "image/png", b);
    }

    // ------------------------------------------------------------------ HTTP

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                });
            } catch (SocketException e) {
                return; // closed by stop()
            } catch (IOException e) {
                System.err.println("fomoserver: " + e);
            } catch (RuntimeException e) {
                return; // pool shut down
            }
        }
    }

    /** One request per connection; answers carry "Connection: close". */
    private void serve(Socket client) {
        try {
            client.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            Exchange x = read(in, out);
            if (x != null) {
                try {
                    dispatch(x);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    x.responseHeaders.clear();
                    x.error(500, "Something went wrong on the server.");
                }
                write(out, x);
            }
        } catch (IOException e) {
            // client went away
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static Exchange read(InputStream in, OutputStream out) throws IOException {
        String requestLine = line(in);
        if (requestLine == null || requestLine.isEmpty()) return null;
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) return null;
        Exchange x = new Exchange();
        x.method = parts[0].toUpperCase(Locale.ROOT);
        String target = parts[1];
        if (target.startsWith("http://") || target.startsWith("https://")) {
            int slash = target.indexOf('/', target.indexOf("//") + 2);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        int q = target.indexOf('?');
        if (q >= 0) {
            x.query = target.substring(q + 1);
            target = target.substring(0, q);
        }
        x.path = decode(target, false);
        for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
            int colon = h.indexOf(':');
            if (colon <= 0) continue;
            String name = h.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            if (!x.headers.containsKey(name)) x.headers.put(name, h.substring(colon + 1).trim());
        }
        if ("100-continue".equalsIgnoreCase(x.header("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        String te = x.header("transfer-encoding");
        if (te != null && te.toLowerCase(Locale.ROOT).contains("chunked")) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int size = chunkSize(line(in)); size > 0; size = chunkSize(line(in))) {
                body.write(exactly(in, size));
                line(in);
            }
            for (String t = line(in); t != null && !t.isEmpty(); t = line(in)) {
                // trailers are ignored
            }
            x.body = body.toByteArray();
        } else if (x.header("content-length") != null) {
            x.body = exactly(in, Integer.parseInt(x.header("content-length").trim()));
        }
        return x;
    }

    private static int chunkSize(String line) {
        if (line == null) return 0;
        int semi = line.indexOf(';');
        return Integer.parseInt((semi < 0 ? line : line.substring(0, semi)).trim(), 16);
    }

    private static byte[] exactly(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(b, off, n - off);
            if (r < 0) throw new IOException("body cut short");
            off += r;
        }
        return b;
    }

    /** A CRLF-terminated line in ISO-8859-1, or null at end of stream. */
    private static String line(InputStream in) throws IOException {
        StringBuilder s = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                int len = s.length();
                if (len > 0 && s.charAt(len - 1) == '\r') s.setLength(len - 1);
                return s.toString();
            }
            s.append((char) c);
        }
        return s.length() == 0 ? null : s.toString();
    }

    private static void write(OutputStream out, Exchange x) throws IOException {
        StringBuilder h = new StringBuilder();
        h.append("HTTP/1.1 ").append(x.status).append(' ').append(reason(x.status)).append("\r\n");
        h.append("Date: ").append(httpDate(new Date())).append("\r\n");
        for (Map.Entry<String, String> e : x.responseHeaders.entrySet()) {
            h.append(e.getKey()).append(": ").append(e.getValue().replace('\r', ' ').replace('\n', ' ')).append("\r\n");
        }
        h.append("Content-Length: ").append(x.responseBody.length).append("\r\n");
        h.append("Connection: close\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.UTF_8));
        if (!x.method.equals("HEAD")) out.write(x.responseBody);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 302: return "Found";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 409: return "Conflict";
            case 415: return "Unsupported Media Type";
            default: return status < 400 ? "OK" : "Error";
        }
    }

    static String httpDate(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(d);
    }

    /** Percent-decoding of request-line text as UTF-8; '+' becomes a space only in form/query text. */
    static String decode(String s, boolean plusIsSpace) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                try {
                    b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException ignored) {
                }
            }
            if (c == '+' && plusIsSpace) {
                b.write(' ');
            } else {
                b.write(c); // the request line was read byte for byte as ISO-8859-1
            }
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }
}
