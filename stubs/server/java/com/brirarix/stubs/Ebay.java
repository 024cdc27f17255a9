// Stand-in for eBay's Trading, Finding and Shopping APIs and its picture host, for local runs and tests; not eBay's
// code. Answers are computed from the requests and from /stubs/ebay/*.json.
package com.brirarix.stubs;

import static com.brirarix.stubs.Json.list;
import static com.brirarix.stubs.Json.map;
import static java.time.temporal.ChronoUnit.DAYS;

import com.brirarix.stubs.Stubs.Reply;
import com.brirarix.stubs.Stubs.Req;
import java.io.*;
import java.math.BigInteger;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.*;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/** eBay stand-in. State lives in memory, seeded from the data files; {@link Stubs#reset()} puts it back. */
public final class Ebay {
    private static final List<String> CALLS = List.of("GetSessionID", "FetchToken", "ConfirmIdentity", // no token needed
            "GetUser", "GetCategories", "GetCategoryFeatures", "GetCategorySpecifics", "GeteBayDetails",
            "UploadSiteHostedPictures", "AddItem", "GetItem", "ReviseItem", "GetOrders");
    private static final SecureRandom RNG = new SecureRandom();
    private static Map<String, Object> user, conditionNames;
    private static final Map<Long, Map<String, Object>> cats = new LinkedHashMap<>();
    private static List<Object> shipping;
    // state changed by requests and hooks
    private static final Map<Long, Listing> listings = new LinkedHashMap<>();
    private static final Map<String, String> sessions = new HashMap<>(); // session id -> token, "" until FetchToken
    /**
     * Tokens here stay valid until reset(), whereas eBay's user tokens expire after a set time.
     */
    private static final Map<String, String> tokens = new HashMap<>(); // token -> user id
    private static final Map<String, Pic> pics = new HashMap<>();
    private static final Map<String, Deque<String>> refusals = new HashMap<>();
    private static long nextItem, nextTx, nextPic;

    static { reset(); }

    private Ebay() {}

    /** Test hook: the next request of that Trading call (any case) fails with this ShortMessage; refusals queue up. */
    public static synchronized void refuse(String callName, String shortMessage) {
        refusals.computeIfAbsent(callName.toLowerCase(Locale.ROOT), k -> new ArrayDeque<>()).add(shortMessage);
    }

    /** Test hook: marks a listing sold now, so GetOrders and findCompletedItems see it. */
    public static synchronized void sell(long itemId) {
        Listing l = Objects.requireNonNull(listings.get(itemId), "no listing " + itemId);
        if (l.sold == null) {
            l.sold = l.end = Instant.now();
            l.tx = nextTx++;
        }
    }

    /** Test hook: the stored listing's Item element as XML text, or null. */
    public static synchronized String item(long itemId) {
        return listings.containsKey(itemId) ? xml(listings.get(itemId).item) : null;
    }

    /** Test hook: the ids of all listings, seed ones first. */
    public static synchronized List<Long> items() { return new ArrayList<>(listings.keySet()); }

    static synchronized void reset() {
        user = map(Stubs.json("/stubs/ebay/user.json"));
        Map<String, Object> c = map(Stubs.json("/stubs/ebay/categories.json"));
        conditionNames = map(c.get("conditions"));
        cats.clear();
        for (Object o : list(c.get("categories"))) cats.put(lng(map(o).get("id")), map(o));
        shipping = list(Stubs.json("/stubs/ebay/shipping.json"));
        for (Map<?, ?> m : List.of(listings, sessions, tokens, pics, refusals)) m.clear();
        nextItem = 130000000001L;
        nextTx = 2000000001L;
        nextPic = 1;
        tokens.put((String) user.get("token"), userId());
        Instant now = Instant.now();
        for (Object o : list(Stubs.json("/stubs/ebay/listings.json"))) {
            Map<String, Object> m = map(o);
            X x = new X().o("Item").t("Title", m.get("title")).o("PrimaryCategory").t("CategoryID", m.get("category")).c()
                    .t("ListingType", m.get("type")).t("StartPrice", m.get("price")).t("BuyItNowPrice", m.get("bin"))
                    .t("ConditionID", m.get("condition")).t("ConditionDescription", m.get("note")).t("SKU", m.get("sku"))
                    .t("PostalCode", m.get("postal")).o("PictureDetails").t("PictureURL", thumb(lng(m.get("id")))).c().c();
            Instant at = now.minus(lng(m.get("days")), DAYS);
            boolean active = m.get("status").equals("active");
            Listing l = store(parse(x.b.toString()).getDocumentElement(), lng(m.get("id")), (String) m.get("seller"),
                    active ? at : at.minus(7, DAYS), active ? at.plus(30, DAYS) : at);
            if (m.get("status").equals("sold")) {
                l.sold = at;
                l.tx = nextTx++;
            }
        }
    }

    private static String userId() { return (String) user.get("UserID"); }

    /** The user a token belongs to (issued by FetchToken, or the seed user's fixed one), else null. */
    static synchronized String userOf(String token) { return token == null ? null : tokens.get(token); }

    /** The id of the seller's listing with that SKU, active ones first, then the newest; or null. */
    static synchronized Long bySku(String seller, String sku) {
        return listings.values().stream().filter(l -> l.seller.equals(seller) && sku.equals(l.get("SKU")))
                .max(Comparator.comparing(Listing::active).thenComparing(l -> l.start)).map(l -> l.id).orElse(null);
    }

    static Reply handle(Req r) throws IOException {
        return switch (r.host) {
            case "api.ebay.com" -> trading(r);
            case "svcs.ebay.com" -> finding(r);
            case "open.api.ebay.com" -> shopping(r);
            case "i.ebayimg.com" -> picture(r);
            default -> Reply.of(404, "text/plain", "Not served by the stand-in\n");
        };
    }

    // ---- Trading API ----

    private static Reply trading(Req r) {
        String asked = String.valueOf(r.header("X-EBAY-API-CALL-NAME"));
        String call = CALLS.stream().filter(asked::equalsIgnoreCase).findFirst().orElse(asked);
        X out = new X();
        try {
            if (!CALLS.contains(call)) throw new Fail("Unsupported API call.", "The call " + asked + " is not supported.");
            synchronized (Ebay.class) {
                String refused = refusals.getOrDefault(call.toLowerCase(Locale.ROOT), new ArrayDeque<>()).poll();
                if (refused != null) throw new Fail(refused, refused);
                Map<String, byte[]> parts = call.equals("UploadSiteHostedPictures") ? multipart(r) : Map.of("XML Payload", r.body);
                Element root = parse(new String(parts.getOrDefault("XML Payload", new byte[0]), StandardCharsets.UTF_8)).getDocumentElement();
                String seller = tokens.get(String.valueOf(first(root, "eBayAuthToken")));
                if (seller == null && CALLS.indexOf(call) > 2) throw new Fail("Invalid token", "Invalid IAF token supplied.");
                switch (call) {
                    case "GetSessionID" -> {
                        if (first(root, "RuName") == null || first(root, "RuName").isEmpty())
                            throw new Fail("Invalid RuName.", "The RuName is missing or empty.");
                        String sid = new BigInteger(160, RNG).toString(36);
                        sessions.put(sid, "");
                        out.t("SessionID", sid);
                    }
                    case "FetchToken" -> {
                        String sid = session(root);
                        // eBay's FetchToken fails until the user has signed in and agreed in the
                        // browser. Here the first FetchToken for a known session issues a token at
                        // once, and later calls for that session return the same token.
                        if (sessions.get(sid).isEmpty()) {
                            sessions.put(sid, "v1-" + new BigInteger(256, RNG).toString(36));
                            tokens.put(sessions.get(sid), userId());
                        }
                        out.t("eBayAuthToken", sessions.get(sid));
                    }
                    case "ConfirmIdentity" -> {
                        session(root);
                        out.t("UserID", userId());
                    }
                    case "GetUser" -> {
                        String want = first(root, "UserID");
                        // eBay's GetUser can return some details of other users. Here any UserID
                        // other than the caller's own fails.
                        if (want != null && !want.isEmpty() && !want.equals(seller))
                            throw new Fail("Invalid UserID.", "No user " + want + " is known.");
                        out.o("User").t("Email", user.get("Email")).t("RegistrationDate", user.get("RegistrationDate"))
                                .t("Site", "US").t("Status", "Confirmed").t("UserID", seller).o("RegistrationAddress");
                        map(user.get("address")).forEach(out::t);
                        out.c().c();
                    }
                    case "GetCategories" -> getCategories(root, out);
                    case "GetCategoryFeatures" -> {
                        long id = catId(first(root, "CategoryID"));
                        out.o("Category").t("CategoryID", id).t("ConditionEnabled", conditions(id).isEmpty() ? "Disabled" : "Required")
                                .o("ConditionValues");
                        for (String c : conditions(id)) out.o("Condition").t("ID", c).t("DisplayName", conditionNames.get(c)).c();
                        out.c().c();
                    }
                    case "GetCategorySpecifics" -> getCategorySpecifics(root, out);
                    case "GeteBayDetails" -> {
                        // DetailName is ignored, so this always answers with
                        // ShippingServiceDetails only, numbered 1, 2 and so on in shipping.json
                        // order. eBay returns the detail types asked for, or all of them when none
                        // is named.
                        for (int i = 0; i < shipping.size(); i++) {
                            Map<String, Object> s = map(shipping.get(i));
                            out.o("ShippingServiceDetails").t("Description", s.get("description")).t("InternationalService", s.get("intl"))
                                    .t("ShippingService", s.get("service")).t("ShippingServiceID", i + 1)
                                    .t("ShippingCarrier", s.get("carrier")).t("ValidForSellingFlow", s.get("valid")).c();
                        }
                    }
                    case "UploadSiteHostedPictures" -> upload(root, parts.get("image"), out);
                    case "AddItem" -> addItem(root, seller, out);
                    case "GetItem" -> getItem(listing(first(root, "ItemID")), out);
                    case "ReviseItem" -> reviseItem(root, seller, out);
                    default -> getOrders(root, seller, out);
                }
            }
        } catch (Fail f) {
            return response(call, null, f);
        } catch (IllegalArgumentException e) {
            return response(call, null, new Fail("Invalid value.", "A value in the request is invalid: " + e.getMessage()));
        }
        return response(call, out, null);
    }

    private static Reply response(String call, X body, Fail f) {
        X x = new X().t("Timestamp", Stubs.time(Instant.now())).t("Ack", f == null ? "Success" : "Failure");
        // Errors here carry no ErrorCode or ErrorClassification, which eBay's Errors elements
        // include, so a caller can tell failures apart only by the ShortMessage and LongMessage
        // texts.
        if (f != null) x.o("Errors").t("ShortMessage", f.shortMessage).t("LongMessage", f.getMessage()).t("SeverityCode", "Error").c();
        return Reply.of(200, "text/xml;charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + call + "Response xmlns=\""
                + "urn:ebay:apis:eBLBaseComponents\">" + x.t("Version", 887).b + (body == null ? "" : body.b) + "</" + call + "Response>");
    }

    private static String session(Element root) {
        String sid = first(root, "SessionID");
        if (sid == null || !sessions.containsKey(sid)) throw new Fail("Invalid SessionID.", "Session " + sid + " is unknown.");
        return sid;
    }

    private static long catId(String s) {
        if (s != null && s.matches("\\d{1,15}") && cats.containsKey(Long.parseLong(s))) return Long.parseLong(s);
        throw new Fail("Invalid category ID.", "Category " + s + " does not exist.");
    }

    private static long parentOf(long id) {
        Object p = cats.get(id).get("parent");
        return p == null ? id : lng(p);
    }

    /** The category's path from its top-level category down to itself. */
    private static List<Long> path(long id) {
        LinkedList<Long> p = new LinkedList<>(List.of(id));
        while (parentOf(p.getFirst()) != p.getFirst()) p.addFirst(parentOf(p.getFirst()));
        return p;
    }

    private static boolean leaf(long id) { return cats.keySet().stream().noneMatch(c -> c != id && parentOf(c) == id); }

    /** Condition IDs of the category, from the nearest category on its path that lists them. */
    private static List<String> conditions(long id) {
        List<String> found = List.of();
        for (long c : path(id))
            if (cats.get(c).containsKey("conditions")) found = list(cats.get(c).get("conditions")).stream().map(String::valueOf).toList();
        return found;
    }

    /** The CategoryParents and every category under them, down to LevelLimit. */
    private static void getCategories(Element root, X out) {
        // DetailLevel is not read here. eBay returns the category list only when DetailLevel is
        // ReturnAll, while this always writes the matching categories.
        List<Long> parents = all(root, "CategoryParent").stream().map(Ebay::catId).toList();
        int limit = Integer.parseInt(Objects.requireNonNullElse(first(root, "LevelLimit"), "99"));
        List<Long> hits = cats.keySet().stream().filter(id -> path(id).size() <= limit
                && (parents.isEmpty() || path(id).stream().anyMatch(parents::contains))).toList();
        out.o("CategoryArray");
        for (long id : hits)
            out.o("Category").t("CategoryID", id).t("CategoryLevel", path(id).size()).t("CategoryName", cats.get(id).get("name"))
                    .t("CategoryParentID", parentOf(id)).t("LeafCategory", leaf(id)).c();
        out.c().t("CategoryCount", hits.size());
    }

    /** Item specifics of each CategoryID: its own and its parents', nearer ones overriding. */
    private static void getCategorySpecifics(Element root, X out) {
        int max = Integer.parseInt(Objects.requireNonNullElse(first(root, "MaxValuesPerName"), "1000"));
        for (String s : all(root, "CategoryID")) {
            Map<String, Object> specifics = new LinkedHashMap<>();
            for (long c : path(catId(s))) if (cats.get(c).containsKey("specifics")) specifics.putAll(map(cats.get(c).get("specifics")));
            out.o("Recommendations").t("CategoryID", s);
            specifics.forEach((name, values) -> {
                out.o("NameRecommendation").t("Name", name);
                list(values).stream().limit(max).forEach(v -> out.o("ValueRecommendation").t("Value", v).c());
                out.c();
            });
            out.c();
        }
    }

    /** Keeps a readable image; its picture set is the original size plus 400 and 800 px on the long side when smaller. */
    private static void upload(Element root, byte[] image, X out) {
        Pic p;
        try {
            var img = ImageIO.read(new ByteArrayInputStream(image));
            p = new Pic(image, img.getWidth(), img.getHeight());
        } catch (Exception e) {
            throw new Fail("Picture is not a valid image", "The image part is missing or is not a readable picture.");
        }
        String id = Stubs.sha(image).substring(0, 12) + nextPic++;
        pics.put(id, p);
        out.o("SiteHostedPictureDetails").t("PictureSet", Objects.requireNonNullElse(first(root, "PictureSet"), "Standard"))
                .t("FullURL", p.url(id, p.longSide()));
        for (int side : p.sides)
            out.o("PictureSetMember").t("MemberURL", p.url(id, side)).t("PictureHeight", p.h * side / p.longSide())
                    .t("PictureWidth", p.w * side / p.longSide()).c();
        out.c();
    }

    /** The uploaded picture a member URL names, or null. */
    private static Pic uploaded(String url) {
        Matcher m = Pattern.compile("https://i\\.ebayimg\\.com/images/g/(\\w+)/s-l(\\d{1,5})\\.jpg").matcher(url);
        Pic p = m.matches() ? pics.get(m.group(1)) : null;
        return p != null && p.sides.contains(Integer.parseInt(m.group(2))) ? p : null;
    }

    private static void addItem(Element root, String seller, X out) {
        Element item = child(root, "Item");
        if (item == null) throw new Fail("Item is missing.", "The request has no Item.");
        // Only the title, category, listing type, prices, condition, shipping services and picture
        // URLs are checked. Fields that eBay also requires, such as Country and Currency, may be
        // missing here.
        checkTitle(ct(item, "Title"));
        long cat = catId(ct(item, "PrimaryCategory/CategoryID"));
        if (!leaf(cat)) throw new Fail("Category is not a leaf category.", "Category " + cat + " has subcategories.");
        if (!List.of("FixedPriceItem", "Chinese").contains(String.valueOf(ct(item, "ListingType"))))
            throw new Fail("Invalid listing type.", "ListingType " + ct(item, "ListingType") + " is not supported.");
        price(ct(item, "StartPrice"), "StartPrice");
        if (ct(item, "BuyItNowPrice") != null) price(ct(item, "BuyItNowPrice"), "BuyItNowPrice");
        if (!conditions(cat).contains(String.valueOf(ct(item, "ConditionID"))))
            throw new Fail("Invalid condition.", "Condition ID " + ct(item, "ConditionID") + " is not valid for category " + cat + ".");
        int domestic = 0;
        for (Element e : children(child(item, "ShippingDetails"))) {
            boolean intl = e.getTagName().equals("InternationalShippingServiceOption");
            if (!intl && !e.getTagName().equals("ShippingServiceOptions")) continue;
            String code = ct(e, "ShippingService");
            Map<String, Object> s = shipping.stream().map(Json::map).filter(m -> m.get("service").equals(code)).findFirst().orElse(null);
            if (s == null || s.get("valid") != Boolean.TRUE || intl != (s.get("intl") == Boolean.TRUE))
                throw new Fail("Invalid shipping service.", "Shipping service " + code + " is not available for "
                        + (intl ? "international" : "domestic") + " shipping.");
            if (!intl) domestic++;
        }
        if (domestic == 0) throw new Fail("No shipping service.", "At least one domestic shipping service is required.");
        for (String url : all(item, "PictureURL"))
            if (uploaded(url) == null) throw new Fail("Invalid picture URL.", "Picture " + url + " was not uploaded to this site.");
        String d = String.valueOf(ct(item, "ListingDuration"));
        Instant now = Instant.now();
        listed(store(item, nextItem++, seller, now, now.plus(d.matches("Days_\\d{1,3}") ? Long.parseLong(d.substring(5)) : 30, DAYS)), out);
    }

    private static void listed(Listing l, X out) {
        // Every AddItem and ReviseItem gets the same fixed 0.35 ListingFee, unlike eBay, which
        // works out fees from the listing.
        out.t("ItemID", l.id).t("StartTime", Stubs.time(l.start)).t("EndTime", Stubs.time(l.end))
                .o("Fees").o("Fee").t("Name", "ListingFee").money("Fee", 0.35).c().c();
    }

    private static void checkTitle(String title) {
        if (title == null || title.isEmpty() || title.length() > 80)
            throw new Fail("Invalid title.", "A title has 1 to 80 characters, not " + (title == null ? 0 : title.length()) + ".");
    }

    private static double price(String s, String name) {
        if (s != null && s.matches("\\d{1,9}(\\.\\d*)?") && Double.parseDouble(s) > 0) return Double.parseDouble(s);
        throw new Fail("Invalid " + name + ".", name + " must be a number greater than 0, not " + s + ".");
    }

    /** Keeps the whole Item element, with the ItemID, Seller and ListingDetails this site assigns. */
    private static Listing store(Element item, long id, String seller, Instant start, Instant end) {
        Document d = parse("<Item/>");
        Element e = (Element) d.importNode(item, true);
        d.replaceChild(e, d.getDocumentElement());
        for (Element c : children(e)) if (List.of("ItemID", "Seller", "ListingDetails").contains(c.getTagName())) e.removeChild(c);
        e.insertBefore(d.createElement("ItemID"), e.getFirstChild()).setTextContent(Long.toString(id));
        e.appendChild(d.createElement("Seller")).appendChild(d.createElement("UserID")).setTextContent(seller);
        Node ld = e.appendChild(d.createElement("ListingDetails"));
        ld.appendChild(d.createElement("StartTime")).setTextContent(Stubs.time(start));
        ld.appendChild(d.createElement("ViewItemURLForNaturalSearch")).setTextContent("https://www.ebay.com/itm/" + id);
        Listing l = new Listing(id, seller, e, start, end);
        listings.put(id, l);
        return l;
    }

    private static Listing listing(String id) {
        Listing l = id != null && id.matches("\\d{1,15}") ? listings.get(Long.parseLong(id)) : null;
        if (l == null) throw new Fail("Item not found.", "The item ID " + id + " could not be found.");
        return l;
    }

    /** GetItem's Item; text sits right inside each element, and BuyItNowPrice is always a number. */
    private static void getItem(Listing l, X out) {
        out.o("Item").t("ItemID", l.id).o("ListingDetails").t("StartTime", Stubs.time(l.start)).t("EndTime", Stubs.time(l.end))
                .t("ViewItemURL", l.url()).t("ViewItemURLForNaturalSearch", l.url()).c();
        for (String n : List.of("Title", "Description", "ListingType", "ConditionID", "ConditionDescription")) out.t(n, l.get(n));
        out.money("StartPrice", l.price()).money("BuyItNowPrice", Double.parseDouble(Objects.requireNonNullElse(l.get("BuyItNowPrice"), "0")))
                .t("SKU", l.get("SKU")).o("PrimaryCategory").t("CategoryID", l.category()).t("CategoryName", l.categoryName()).c()
                .o("Seller").t("UserID", l.seller).c().o("SellingStatus").money("CurrentPrice", l.price())
                .t("QuantitySold", l.sold == null ? 0 : 1).t("ListingStatus", l.status()).c().o("PictureDetails");
        for (String p : all(l.item, "PictureURL")) out.t("PictureURL", p);
        out.c().c();
    }

    /** Changes Title, ConditionDescription, StartPrice, BuyItNowPrice and SKU of the seller's active listing. */
    private static void reviseItem(Element root, String seller, X out) {
        Element it = child(root, "Item");
        Listing l = listing(it == null ? null : ct(it, "ItemID"));
        if (!l.seller.equals(seller)) throw new Fail("Not your item.", "You are not the seller of item " + l.id + ".");
        if (!l.active()) throw new Fail("Listing has ended.", "You are not allowed to revise ended listings.");
        if (ct(it, "Title") != null) checkTitle(ct(it, "Title"));
        for (String n : List.of("StartPrice", "BuyItNowPrice")) if (ct(it, n) != null) price(ct(it, n), n);
        // Fields other than these five are ignored without error, while eBay lets a revision
        // change many more.
        for (String n : List.of("Title", "ConditionDescription", "StartPrice", "BuyItNowPrice", "SKU")) {
            if (ct(it, n) == null) continue;
            for (Element c : children(l.item)) if (c.getTagName().equals(n)) l.item.removeChild(c);
            if (!ct(it, n).isEmpty()) l.item.appendChild(l.item.getOwnerDocument().createElement(n)).setTextContent(ct(it, n));
        }
        listed(l, out);
    }

    /** Orders for the seller's listings sold in the last NumberOfDays (1 to 30) days, oldest first. */
    private static void getOrders(Element root, String seller, X out) {
        int days = Integer.parseInt(Objects.requireNonNullElse(first(root, "NumberOfDays"), "30"));
        if (days < 1 || days > 30) throw new Fail("Invalid NumberOfDays.", "NumberOfDays must be between 1 and 30.");
        Instant from = Instant.now().minus(days, DAYS);
        // With OrderRole Buyer the list is always empty here, where eBay returns the buyer's
        // orders. All matching orders come in one answer with HasMoreOrders false, and any
        // Pagination in the request is ignored.
        boolean buyer = "Buyer".equals(first(root, "OrderRole"));
        List<Listing> sold = listings.values().stream().filter(l -> !buyer && l.seller.equals(seller) && l.sold != null
                && !l.sold.isBefore(from)).sorted(Comparator.comparing(l -> l.sold)).toList();
        out.o("OrderArray");
        for (Listing l : sold)
            out.o("Order").t("OrderID", l.id + "-" + l.tx).t("OrderStatus", "Completed").money("Total", l.price())
                    .t("CreatedTime", Stubs.time(l.sold)).o("TransactionArray").o("Transaction").o("Item").t("ItemID", l.id)
                    .t("Title", l.get("Title")).t("SKU", l.get("SKU")).c().t("QuantityPurchased", 1).t("TransactionID", l.tx).c().c().c();
        out.c().t("ReturnedOrderCountActual", sold.size()).t("HasMoreOrders", false);
    }

    // ---- Finding and Shopping APIs, pictures ----

    /** Listings whose title has every keyword as a word, filtered by price, listing type, condition and sold state. */
    private static Reply finding(Req r) {
        String op = String.valueOf(r.header("X-EBAY-SOA-OPERATION-NAME"));
        boolean completed = op.equals("findCompletedItems");
        X x = new X();
        try {
            if (!completed && !op.equals("findItemsByKeywords")) throw new IllegalArgumentException("Unsupported operation " + op);
            Element root = parse(new String(r.body, StandardCharsets.UTF_8)).getDocumentElement();
            String kw = Objects.requireNonNullElse(first(root, "keywords"), "").replace("\"", "");
            if (kw.isBlank()) throw new IllegalArgumentException("Keywords value required.");
            List<Pattern> words = Arrays.stream(kw.trim().split("\\s+")).map(w -> Pattern.compile(
                    "(?<!\\p{Alnum})" + Pattern.quote(w) + "(?!\\p{Alnum})", Pattern.CASE_INSENSITIVE)).toList();
            Map<String, List<String>> f = new HashMap<>();
            for (Element e : elements(root, "itemFilter")) f.put(ct(e, "name"), all(e, "value"));
            double min = Double.parseDouble(f.getOrDefault("MinPrice", List.of("0")).get(0));
            double max = Double.parseDouble(f.getOrDefault("MaxPrice", List.of("1e18")).get(0));
            List<String> types = f.get("ListingType"), conds = f.getOrDefault("Condition", f.get("Tag"));
            boolean soldOnly = f.getOrDefault("SoldItemsOnly", List.of()).contains("true");
            List<Listing> hits;
            synchronized (Ebay.class) {
                // Results stop at 100 and paginationInput is ignored, so totalEntries never
                // exceeds 100. On eBay, totalEntries counts all matches across pages.
                hits = listings.values().stream().filter(l -> completed ? !l.active() && (!soldOnly || l.sold != null) : l.active())
                        .filter(l -> words.stream().allMatch(w -> w.matcher(l.get("Title")).find()))
                        .filter(l -> l.price() >= min && l.price() <= max)
                        .filter(l -> types == null || types.contains("All") || types.contains(l.findingType()))
                        .filter(l -> conds == null || conds.stream().anyMatch(l::hasCondition)).limit(100).toList();
            }
            x.t("ack", "Success").t("timestamp", Stubs.time(Instant.now())).b.append("<searchResult count=\"" + hits.size() + "\">");
            for (Listing l : hits) {
                x.o("item").t("itemId", l.id).t("title", l.get("Title")).t("galleryURL", l.gallery()).t("viewItemURL", l.url())
                        .o("sellingStatus").b.append("<currentPrice currencyId=\"USD\">" + l.price() + "</currentPrice>"
                                + "<convertedCurrentPrice currencyId=\"USD\">" + l.price() + "</convertedCurrentPrice>");
                x.t("sellingState", l.active() ? "Active" : l.sold != null ? "EndedWithSales" : "EndedWithoutSales").c()
                        .o("listingInfo").t("listingType", l.findingType()).c().o("condition").t("conditionId", l.get("ConditionID"))
                        .t("conditionDisplayName", conditionNames.get(l.get("ConditionID"))).c().c();
            }
            x.b.append("</searchResult>");
            x.o("paginationOutput").t("totalEntries", hits.size()).c();
        } catch (IllegalArgumentException | Fail e) {
            x = new X().t("ack", "Failure").o("errorMessage").o("error").t("severity", "Error").t("message", e.getMessage()).c().c();
        }
        return Reply.of(200, "text/xml;charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + op + "Response xmlns=\""
                + "http://www.ebay.com/marketplace/search/v1/services\">" + x.b + "</" + op + "Response>");
    }

    /** GetMultipleItems: the known listings among 1 to 20 ItemIDs. */
    private static Reply shopping(Req r) {
        X out = new X();
        try {
            if (!"GetMultipleItems".equalsIgnoreCase(r.header("X-EBAY-API-CALL-NAME")))
                throw new Fail("Unsupported API call.", "Only GetMultipleItems is supported.");
            List<String> ids = all(parse(new String(r.body, StandardCharsets.UTF_8)).getDocumentElement(), "ItemID");
            if (ids.isEmpty() || ids.size() > 20) throw new Fail("Invalid ItemID count.", "Give 1 to 20 ItemID values.");
            synchronized (Ebay.class) {
                for (Listing l : ids.stream().filter(id -> id.matches("\\d{1,15}")).map(id -> listings.get(Long.parseLong(id)))
                        .filter(Objects::nonNull).toList())
                    out.o("Item").t("ItemID", l.id).t("EndTime", Stubs.time(l.end)).t("ListingType", l.get("ListingType"))
                            .t("GalleryURL", l.gallery()).t("PrimaryCategoryID", l.category()).money("ConvertedCurrentPrice", l.price())
                            .t("ListingStatus", l.status()).t("QuantitySold", l.sold == null ? 0 : 1).t("Title", l.get("Title"))
                            .t("SKU", l.get("SKU")).c();
            }
            if (out.b.length() == 0) throw new Fail("Invalid item ID.", "None of the item IDs exist.");
        } catch (Fail f) {
            return response("GetMultipleItems", null, f);
        }
        return response("GetMultipleItems", out, null);
    }

    /** Uploaded pictures (the stored bytes) and generated gallery images of seed listings. */
    private static synchronized Reply picture(Req r) throws IOException {
        Pic p = uploaded("https://i.ebayimg.com" + r.path);
        Matcher t = Pattern.compile("/thumbs/(\\d{1,15})\\.png").matcher(r.path);
        Listing l = t.matches() ? listings.get(Long.parseLong(t.group(1))) : null;
        return p != null ? new Reply(200, URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(p.bytes)), p.bytes) : l != null ? new Reply(200, "image/png", Stubs.png(l.get("Title"), 140, 140))
                : Reply.of(404, "text/plain", "No picture at " + r.path + "\n");
    }

    private static String thumb(long id) { return "https://i.ebayimg.com/thumbs/" + id + ".png"; }

    // ---- helpers ----

    /** Parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(Req r) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(r.header("Content-Type")));
        String body = new String(r.body, StandardCharsets.ISO_8859_1); // one char per byte: offsets match the body's
        for (int at = m.find() ? body.indexOf("--" + m.group(1)) : -1; at >= 0; ) {
            int head = body.indexOf("\r\n\r\n", at), next = head < 0 ? -1 : body.indexOf("\r\n--" + m.group(1), head);
            if (next < 0) break;
            Matcher n = Pattern.compile("(?<!file)name=\"([^\"]*)\"").matcher(body.substring(at, head));
            if (n.find()) parts.put(n.group(1), Arrays.copyOfRange(r.body, head + 4, next));
            at = next + 2;
        }
        return parts;
    }

    private static Document parse(String text) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            var b = f.newDocumentBuilder();
            b.setErrorHandler(new org.xml.sax.helpers.DefaultHandler()); // throws instead of printing
            return b.parse(new org.xml.sax.InputSource(new StringReader(text)));
        } catch (Exception e) {
            throw new Fail("XML Parse error.", "The request is not well-formed XML: " + e.getMessage());
        }
    }

    private static String xml(Node n) {
        try {
            Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(n), new StreamResult(w));
            return w.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Element> elements(Element e, String name) {
        NodeList n = e.getElementsByTagName(name);
        List<Element> l = new ArrayList<>();
        for (int i = 0; i < n.getLength(); i++) l.add((Element) n.item(i));
        return l;
    }

    /** Trimmed texts of all descendants with that name; first() gives the first or null. */
    private static List<String> all(Element e, String name) {
        return elements(e, name).stream().map(x -> x.getTextContent().trim()).toList();
    }

    private static String first(Element e, String name) { return all(e, name).stream().findFirst().orElse(null); }

    private static List<Element> children(Element e) {
        List<Element> l = new ArrayList<>();
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element c) l.add(c);
        return l;
    }

    private static Element child(Element e, String name) {
        return children(e).stream().filter(c -> c.getTagName().equals(name)).findFirst().orElse(null);
    }

    /** Trimmed text at a path of direct children like "PrimaryCategory/CategoryID", or null. */
    private static String ct(Element e, String path) {
        for (String p : path.split("/")) e = child(e, p);
        return e == null ? null : e.getTextContent().trim();
    }

    private static long lng(Object o) { return ((Number) o).longValue(); }

    /** A small XML writer: o opens an element, c closes the last one, t adds one with text (nothing for null or ""). */
    private static final class X {
        final StringBuilder b = new StringBuilder();
        private final Deque<String> open = new ArrayDeque<>();

        X o(String name) {
            open.push(name);
            b.append('<').append(name).append('>');
            return this;
        }

        X c() {
            b.append("</").append(open.pop()).append('>');
            return this;
        }

        X t(String name, Object v) {
            if (v == null || v.toString().isEmpty()) return this;
            o(name).b.append(Stubs.esc(v));
            return c();
        }

        X money(String name, double v) {
            // Every amount is marked USD whatever the listing's Currency says, whereas eBay uses
            // the listing's currency.
            b.append('<').append(name).append(" currencyID=\"USD\">").append(v).append("</").append(name).append('>');
            return this;
        }
    }

    /** A Trading failure: ShortMessage, and LongMessage as the exception message. */
    private static final class Fail extends RuntimeException {
        final String shortMessage;

        Fail(String shortMessage, String longMessage) {
            super(longMessage);
            this.shortMessage = shortMessage;
        }
    }

    /** One listing: its stored Item element plus what eBay keeps beside it. */
    private static final class Listing {
        final long id;
        final String seller;
        final Element item;
        final Instant start;
        Instant end, sold;
        long tx;

        Listing(long id, String seller, Element item, Instant start, Instant end) {
            this.id = id;
            this.seller = seller;
            this.item = item;
            this.start = start;
            this.end = end;
        }

        String get(String path) { return ct(item, path); }

        double price() { return Double.parseDouble(get("StartPrice")); }

        long category() { return Long.parseLong(get("PrimaryCategory/CategoryID")); }

        Object categoryName() { return cats.containsKey(category()) ? cats.get(category()).get("name") : null; }

        String url() { return "https://www.ebay.com/itm/" + id; }

        boolean active() { return sold == null && Instant.now().isBefore(end); }

        String status() { return active() ? "Active" : sold != null ? "Completed" : "Ended"; }

        String gallery() { return Objects.requireNonNullElse(first(item, "PictureURL"), thumb(id)); }

        /** Finding's listing types: FixedPrice, Auction, AuctionWithBIN. */
        String findingType() {
            String t = get("ListingType");
            return "FixedPriceItem".equals(t) ? "FixedPrice" : !"Chinese".equals(t) ? t : get("BuyItNowPrice") != null ? "AuctionWithBIN" : "Auction";
        }

        /** Condition filter values: "New", "Used" (IDs 3000 to 6999) or a condition ID. */
        boolean hasCondition(String v) {
            int c = Integer.parseInt(get("ConditionID"));
            return v.equalsIgnoreCase("Used") ? c >= 3000 && c < 7000 : v.equalsIgnoreCase("New") ? c == 1000 : v.equals("" + c);
        }
    }

    /** One uploaded picture; sides are the long sides of its picture set members, smallest first. */
    private static final class Pic {
        final byte[] bytes;
        final int w, h;
        final List<Integer> sides = new ArrayList<>();

        Pic(byte[] bytes, int w, int h) {
            this.bytes = bytes;
            this.w = w;
            this.h = h;
            for (int s : new int[]{400, 800}) if (longSide() > s) sides.add(s);
            sides.add(longSide());
        }

        int longSide() { return Math.max(w, h); }

        String url(String id, int side) { return "https://i.ebayimg.com/images/g/" + id + "/s-l" + side + ".jpg"; }
    }
}
