// Local stand-in servers for the app's outside services (eBay's APIs, the app's backend, listing server and media
// hosts), for local runs and tests; not any of those services' code. Run main() or call start() from a test.
package com.brirarix.stubs;

import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

/** HTTPS on 127.0.0.1:443 and HTTP on 127.0.0.1:80; each request goes to the stand-in named by its Host header. */
public final class Stubs {
    private static boolean started;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private Stubs() {}

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-in servers listening on 127.0.0.1:80 and 127.0.0.1:443");
        Thread.currentThread().join();
    }

    /** Starts both servers (keystore from -Dstubs.keystore, password -Dstubs.password); later calls do nothing. */
    public static synchronized void start() {
        if (started) return;
        List<HttpServer> servers = new ArrayList<>();
        try {
            char[] pw = System.getProperty("stubs.password", "changeit").toCharArray();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(KeyStore.getInstance(new File(System.getProperty("stubs.keystore", "target/stubs.jks")), pw), pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            InetAddress lo = InetAddress.getByName("127.0.0.1");
            HttpsServer s = HttpsServer.create(new InetSocketAddress(lo, 443), 64);
            servers.add(s);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            servers.add(HttpServer.create(new InetSocketAddress(lo, 80), 64));
        } catch (IOException | GeneralSecurityException e) {
            servers.forEach(x -> x.stop(0));
            throw new IllegalStateException("Stand-in servers failed to start (keystore missing, or ports 80/443 taken"
                    + " by another run or class loader?): " + e, e);
        }
        var pool = Executors.newFixedThreadPool(16, r -> {
            Thread t = new Thread(r, "stubs");
            t.setDaemon(true);
            return t;
        });
        for (HttpServer x : servers) {
            x.createContext("/", Stubs::handle);
            x.setExecutor(pool);
            x.start();
        }
        started = true;
    }

    /** Puts every stand-in back to the state its data files describe. */
    public static void reset() {
        Ebay.reset();
        Backend.reset();
        Billing.reset();
    }

    private static void handle(HttpExchange ex) {
        try (ex) {
            Req r = new Req(ex);
            Reply reply;
            try {
                reply = switch (r.host) {
                    case "api.ebay.com", "svcs.ebay.com", "open.api.ebay.com", "signin.ebay.com", "www.ebay.com",
                            "i.ebayimg.com" -> Ebay.handle(r);
                    case "www.partsbackend.example", "www.listing-server.example", "www.parts-media.example" -> Backend.handle(r);
                    case "localhost", "127.0.0.1" -> Reply.of(200, "text/plain", "Stand-in servers are running.\n");
                    default -> Reply.of(404, "text/plain", "Unknown host " + r.host + "\n");
                };
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                reply = Reply.of(500, "text/plain", e + "\n");
            }
            reply.headers.forEach(ex.getResponseHeaders()::set);
            ex.getResponseHeaders().set("Content-Type", reply.type);
            boolean none = reply.body.length == 0 || reply.status == 304 || r.method.equals("HEAD");
            ex.sendResponseHeaders(reply.status, none ? -1 : reply.body.length);
            if (!none) ex.getResponseBody().write(reply.body);
        } catch (IOException e) {
            // the client went away
        }
    }

    /** One request: host without port, decoded path and query parameters, the whole body. */
    static final class Req {
        final HttpExchange ex;
        final String host, method, path;
        final Map<String, String> query = new HashMap<>();
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            String raw = ex.getRequestURI().getRawQuery();
            for (String kv : raw == null ? new String[0] : raw.split("&")) {
                String[] p = kv.split("=", 2);
                query.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
            body = ex.getRequestBody().readAllBytes();
        }

        String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        String q(String name) { return query.get(name); }
    }

    /** One answer. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply of(int status, String type, String body) {
            return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A classpath resource's bytes, or null. */
    static byte[] bytes(String resource) {
        try (InputStream in = Stubs.class.getResourceAsStream(resource)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Object json(String resource) {
        byte[] b = bytes(resource);
        if (b == null) throw new IllegalStateException("Missing data file " + resource);
        return Json.parse(new String(b, StandardCharsets.UTF_8));
    }

    static String sha(byte[] b) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String time(Instant t) { return TIME.format(t); }

    static String esc(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A solid-colour PNG whose colour comes from the name. */
    static byte[] png(String name, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[w * h];
        Arrays.fill(px, (name.hashCode() & 0xFFFFFF) | 0x303030);
        img.setRGB(0, 0, w, h, px, 0, w);
        return encode(img, "png");
    }

    private static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
