// Stand-in for the app's own backend (www.partsbackend.example), its listing server (www.listing-server.example) and
// its media host (www.parts-media.example), for local runs and tests; not the app maker's code. Data: /stubs/backend/.
package com.brirarix.stubs;

import static com.brirarix.stubs.Json.list;
import static com.brirarix.stubs.Json.map;

import com.brirarix.stubs.Stubs.Reply;
import com.brirarix.stubs.Stubs.Req;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/** Catalogue files with ETags, MPN look-ups computed from the MPN files, inventory labels, part images. */
public final class Backend {
    private static final String MEDIA = "http://www.parts-media.example/media/";
    private static final Set<String> broken = ConcurrentHashMap.newKeySet();
    private static List<String[]> rows, vehicles; // see load()
    private static Set<String> images;

    private Backend() {}

    /** Test hook: the next answer for this path (e.g. "/parts.json") is cut in half, like a broken download. */
    public static void breakNext(String path) { broken.add(path); }

    static void reset() { broken.clear(); }

    static Reply handle(Req r) {
        if (!r.method.equals("GET") && !r.method.equals("HEAD")) return Reply.of(405, "text/plain", "GET only\n");
        if (r.host.equals("www.parts-media.example")) return media(r);
        boolean listing = r.host.equals("www.listing-server.example");
        if (listing && r.path.equals("/pay")) return Billing.pay(r);
        String user = Ebay.userOf(r.q("token"));
        if (user == null && !r.path.startsWith("/media/")) return Reply.of(401, "text/plain", "Invalid token\n");
        if (listing && r.path.equals("/status")) return Billing.status(r);
        if (listing && r.path.startsWith("/lookup-mpn/")) return json(lookup(segment(r.path).split(";")));
        if (listing) return Reply.of(404, "text/plain", "Not found\n");
        if (r.path.startsWith("/mpn2part/")) return json(mpn2part(segment(r.path)));
        if (r.path.equals("/inventory")) {
            Long id = r.q("number") == null ? null : Ebay.bySku(user, r.q("number"));
            return id == null ? Reply.of(404, "application/json", "{\"error\":\"No item with that label\"}") : json(Map.of("id", id));
        }
        byte[] b = r.path.matches("(/media)?/[\\w.-]+\\.json") ? Stubs.bytes("/stubs/backend" + r.path) : null;
        return b == null ? Reply.of(404, "text/plain", "Not found\n") : tagged(r, new Reply(200, "application/json", b));
    }

    /** Adds an ETag (hash of the served bytes) and answers 304 when If-None-Match has it; applies breakNext. */
    private static Reply tagged(Req r, Reply reply) {
        byte[] b = broken.remove(r.path) ? Arrays.copyOf(reply.body, reply.body.length / 2) : reply.body;
        String etag = "\"" + Stubs.sha(b).substring(0, 32) + "\"";
        boolean same = Arrays.stream(String.valueOf(r.header("If-None-Match")).split(","))
                .map(t -> t.trim().replaceFirst("^W/", "")).anyMatch(t -> t.equals(etag) || t.equals("*"));
        Reply out = new Reply(same ? 304 : 200, reply.type, same ? new byte[0] : b);
        out.headers.put("ETag", etag);
        return out;
    }

    private static Reply json(Object o) {
        return new Reply(200, "application/json", Json.write(o).getBytes(StandardCharsets.UTF_8));
    }

    /** "/mpn2part/ABC-1/" gives "ABC-1". */
    private static String segment(String path) {
        String[] p = path.split("/");
        return p.length > 2 ? p[2] : "";
    }

    /** MPN rows, one per variation: part, make, model, submodel, year, mpn, old mpn; vehicles: type, year, make, model, submodel. */
    private static synchronized void load() {
        if (rows != null) return;
        List<String[]> rs = new ArrayList<>(), vs = new ArrayList<>();
        Set<String> img = new HashSet<>();
        for (Object y : list(map(Stubs.json("/stubs/backend/mpn.json")).get("years"))) {
            walk(map(Stubs.json("/stubs/backend/media/mpn-" + y + ".json")), new String[0], 4, (k, v) -> {
                Object url = v.get("image") == null ? "" : map(v.get("image")).get("url");
                if (String.valueOf(url).startsWith(MEDIA)) img.add(url.toString().substring(MEDIA.length()));
                for (Object o : list(v.get("variations")))
                    rs.add(new String[]{k[0], k[1], k[2], k[3], y.toString(), (String) map(o).get("mpn"), (String) map(o).get("old mpn")});
            });
        }
        walk(map(Stubs.json("/stubs/backend/media/vehicles.json")), new String[0], 5, (k, v) -> vs.add(k));
        for (Object p : list(Stubs.json("/stubs/backend/parts.json"))) img.add((String) map(p).get("image"));
        vehicles = vs;
        images = img;
        rows = rs;
    }

    private interface Leaf {
        void accept(String[] keys, Map<String, Object> value);
    }

    /** Calls leaf with the keys above each object found depth levels down (4 in MPN files, 5 in vehicles.json). */
    private static void walk(Map<String, Object> m, String[] keys, int depth, Leaf leaf) {
        m.forEach((key, value) -> {
            String[] k = Arrays.copyOf(keys, keys.length + 1);
            k[keys.length] = key;
            if (k.length == depth) leaf.accept(k, map(value));
            else walk(map(value), k, depth, leaf);
        });
    }

    /** Whether the row's "mpn" or "old mpn" is that MPN. */
    private static boolean lists(String[] row, String mpn) {
        return !mpn.isBlank() && (mpn.trim().equalsIgnoreCase(row[5]) || mpn.trim().equalsIgnoreCase(row[6]));
    }

    /** [{"part", "vehicle"}]: parts whose MPN rows list the MPN, with the type (vehicles.json key) of each matching vehicle. */
    private static Set<Map<String, Object>> mpn2part(String mpn) {
        load();
        Set<Map<String, Object>> out = new LinkedHashSet<>();
        for (String[] row : rows) {
            for (String[] v : lists(row, mpn) ? vehicles : List.<String[]>of()) {
                if (v[1].equals(row[4]) && v[2].equalsIgnoreCase(row[1]) && v[3].equalsIgnoreCase(row[2]) && v[4].equalsIgnoreCase(row[3])) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("part", row[0]);
                    m.put("vehicle", v[0]);
                    out.add(m);
                }
            }
        }
        return out;
    }

    /** [{"make", "model", "submodel", "year"}] of the MPN rows listing any of the MPNs. */
    private static Set<Map<String, Object>> lookup(String[] mpns) {
        load();
        Set<Map<String, Object>> out = new LinkedHashSet<>();
        for (String[] row : rows) {
            if (Arrays.stream(mpns).noneMatch(m -> lists(row, m))) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("make", row[1]);
            m.put("model", row[2]);
            m.put("submodel", row[3]);
            m.put("year", Long.parseLong(row[4]));
            out.add(m);
        }
        return out;
    }

    /** Part and MPN images named in the data files, drawn as solid-colour PNGs. */
    private static Reply media(Req r) {
        load();
        String name = r.path.startsWith("/media/") ? r.path.substring(7) : "";
        if (!images.contains(name)) return Reply.of(404, "text/plain", "No image " + name + "\n");
        return tagged(r, new Reply(200, "image/png", Stubs.png(name, 200, 150)));
    }
}
