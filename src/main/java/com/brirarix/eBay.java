/*
 * Wraps eBay's Trading, Shopping and Finding XML web services for the app. Most methods build an
 * XML request body by string concatenation, add the call name and application identity as headers,
 * and post it. Three HTTP stacks are used: AsyncHttpClient for callback calls (sign-in, session
 * ID, search, condition lookup), HttpURLConnection for blocking calls that parse their own reply
 * (picture upload, item URL), and OkHttp for queued or blocking calls. login chains three Trading
 * calls, storing the token and user name in the activity between steps. Two static maps cache
 * per-category condition IDs and item specifics, so repeat lookups for a category skip the
 * network.
 */
package com.brirarix;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class eBay {
    /**
     * Shared OkHttp client for specifics, categories, getitem, getorders, reviseitem and getitems;
     * shippingservices builds its own client instead.
     */
    private static OkHttpClient client = new OkHttpClient();

    /**
     * Runs FetchToken, then ConfirmIdentity, then GetUser, each started from the previous step's
     * success callback, so they run strictly in sequence. The caller's handler gets only the raw
     * GetUser response. Any failure before that ends in ctx.fatal, and the handler is not called
     * at all.
     */
    static void login(final MotoActivity ctx, final String sessid, final AsyncHttpResponseHandler handler) {
                trading(ctx, "FetchToken","<?xml version=\"1.0\" encoding=\"utf-8\"?><FetchTokenRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">  <SessionID>" + sessid + "</SessionID></FetchTokenRequest>", new AsyncHttpResponseHandler() {
                    public void onSuccess(final int statusCode, final Header[] headers, final byte[] response) {
                        final Document xml = Util.parsexml(response);
                        // A reply that cannot be parsed and a reply without an eBayAuthToken
                        // element are both reported as a FetchToken failure.
                        if (xml != null) {
                            final NodeList token = xml.getElementsByTagName("eBayAuthToken");
                            if (token.getLength() > 0) {
                                final String t = token.item(0).getTextContent();
                                // The token is stored before ConfirmIdentity runs, so it stays
                                // stored even if a later step fails.
                                ctx.put("token", t);
                                // The same session ID is sent again to learn which user it belongs
                                // to; t is captured here for the GetUser request below.
                                trading(ctx, "ConfirmIdentity","<?xml version=\"1.0\" encoding=\"utf-8\"?><ConfirmIdentityRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">	<SessionID>" + sessid + "</SessionID></ConfirmIdentityRequest>", new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                        Document xml = Util.parsexml(response);
                                        if (xml != null) {
                                            NodeList token = xml.getElementsByTagName("UserID");
                                            if (token.getLength() > 0) {
                                                String u = token.item(0).getTextContent();
                                                ctx.put("username", u);
                                                // GetUser is the first call in the chain that
                                                // authenticates with the token in
                                                // RequesterCredentials. It hands its response
                                                // straight to the caller's handler without parsing
                                                // it here.
                                                trading(ctx, "GetUser", "<?xml version=\"1.0\" encoding=\"utf-8\"?><GetUserRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\"><RequesterCredentials><eBayAuthToken>" + t + "</eBayAuthToken></RequesterCredentials><UserID>" + u + "</UserID><DetailLevel>ReturnAll</DetailLevel></GetUserRequest>", handler);
                                            } else {
                                                ctx.fatal("ConfirmIdentity() failed.");
                                            }
                                        } else {
                                            ctx.fatal("ConfirmIdentity() failed.");
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                        ctx.fatal("ConfirmIdentity() failed.");
                                    }
                                });
                            } else {
                                ctx.fatal("FetchToken() failed.");
                            }
                        } else {
                            ctx.fatal("FetchToken() failed.");
                        }

                    }

                    // Covers HTTP error statuses and network errors from the first request.
                    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                        ctx.fatal("FetchToken() failed.");
                    }
                });
    }

    /**
     * Sends GetSessionID with the value from ru_name(). The raw reply goes to the handler, and
     * reading the session ID out of it is left to the caller.
     */
    static void getsessionid(final Context context, AsyncHttpResponseHandler handler) {
                trading(context, "GetSessionID","<?xml version=\"1.0\" encoding=\"utf-8\"?><GetSessionIDRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">  <RuName>" + ru_name() + "</RuName></GetSessionIDRequest>", handler);
    }

    /**
     * Returns the constant sent as RuName in GetSessionID.
     */
    static String ru_name() {
        return "YOUR_EBAY_RUNAME";
    }

    /**
     * Opens a connection to the production Trading endpoint with the identification headers, but
     * does not connect. Callers must set the method and any other headers before the first call to
     * getOutputStream or getInputStream.
     */
    private static HttpURLConnection trading(final String callname) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.ebay.com/ws/api.dll").openConnection();
        c.setRequestProperty("X-EBAY-API-SITEID", "100");
        c.setRequestProperty("X-EBAY-API-COMPATIBILITY-LEVEL", "887");
        c.setRequestProperty("X-EBAY-API-CALL-NAME", callname);
        c.setRequestProperty("X-EBAY-API-DEV-NAME", "YOUR_EBAY_DEV_ID");
        c.setRequestProperty("X-EBAY-API-APP-NAME", "YOUR_EBAY_APP_ID");
        c.setRequestProperty("X-EBAY-API-CERT-NAME", "YOUR_EBAY_CERT_ID");
        // Every Trading call posts a request body.
        c.setDoOutput(true);
        return c;
    }

    /**
     * Blocking. Writes the body immediately, encoded with the platform default charset. The caller
     * reads getInputStream to receive the reply and then disconnects, as getitemurl does.
     */
    static HttpURLConnection trading(final String callname, final String xml) throws IOException {
        HttpURLConnection c = trading(callname);
        // The method must be set before getOutputStream, because once the connection is open
        // HttpURLConnection rejects a method change.
        c.setRequestMethod("POST");
        c.setDoInput(true);
        c.getOutputStream().write(xml.getBytes());
        return c;
    }

    /**
     * Shorthand for the production endpoint.
     */
    private static Request.Builder oktrading(final String callname) {
        return oktrading(callname, false);
    }

    /**
     * Returns a builder with a URL and headers but no method or body, so each caller adds
     * .post(...). The sandbox flag switches the URL and the app and cert IDs. The dev ID header is
     * the same for both.
     */
    private static Request.Builder oktrading(final String callname, boolean sandbox) {
        String url;
        if (sandbox)
            url = "https://api.sandbox.ebay.com/ws/api.dll";
        else
            url = "https://api.ebay.com/ws/api.dll";
        return new Request.Builder().
                header("X-EBAY-API-SITEID", "100").
                header("X-EBAY-API-COMPATIBILITY-LEVEL", "887").
                header("X-EBAY-API-CALL-NAME", callname).
                header("X-EBAY-API-DEV-NAME", "YOUR_EBAY_DEV_ID").
                header("X-EBAY-API-APP-NAME", sandbox ? "YOUR_EBAY_SANDBOX_APP_ID" : "YOUR_EBAY_APP_ID").
                header("X-EBAY-API-CERT-NAME", sandbox ? "YOUR_EBAY_SANDBOX_CERT_ID" : "YOUR_EBAY_CERT_ID").
                url(url);
    }

    /**
     * Shorthand for the non-sandbox app ID.
     */
    private static Request.Builder shopping(final String callname) {
        return shopping(callname, false);
    }

    /**
     * Shopping calls use X-EBAY-API-VERSION and X-EBAY-API-APP-ID in place of the Trading
     * compatibility and app-name headers, and send no cert header. The sandbox flag here changes
     * only which app ID is sent.
     */
    private static Request.Builder shopping(final String callname, boolean sandbox) {
        return new Request.Builder().
                header("X-EBAY-API-SITEID", "100").
                header("X-EBAY-API-VERSION", "887").
                header("X-EBAY-API-CALL-NAME", callname).
                header("X-EBAY-API-REQUEST-ENCODING", "XML").
                header("X-EBAY-API-DEV-NAME", "YOUR_EBAY_DEV_ID").
                header("X-EBAY-API-APP-ID", sandbox ? "YOUR_EBAY_SANDBOX_APP_ID" : "YOUR_EBAY_APP_ID").
                url("https://open.api.ebay.com/shopping");
    }

    /**
     * Blocking multipart upload. The first part carries the XML request with the token, and the
     * second part carries the raw image bytes copied from input. The random UUID boundary is
     * unlikely to occur inside the image by chance. The input stream is not closed here. Returns
     * whatever Util.parsexml makes of the reply.
     */
    static Document uploadpic(final String token, final InputStream input) throws IOException {
        HttpURLConnection c = eBay.trading("UploadSiteHostedPictures");
        final String boundary = UUID.randomUUID().toString();
        // Content-Type must be set before getOutputStream opens the connection.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        c.setRequestMethod("POST");
        c.setDoInput(true);
        OutputStream os = c.getOutputStream();
        // Text parts go through the writer and image bytes go straight to os. Both streams share
        // one connection, so the order in which they are flushed decides the byte order on the
        // wire.
        OutputStreamWriter w = new OutputStreamWriter(os);
        w.write("--" + boundary + "\r\n");
        w.write("Content-Disposition: form-data; name=\"XML Payload\"\r\n");
        w.write("\r\n");
        w.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<UploadSiteHostedPicturesRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">" +
                "  <RequesterCredentials>" +
                "    <eBayAuthToken>" + token + "</eBayAuthToken>" +
                "  </RequesterCredentials>" +
                "<PictureSet>Supersize</PictureSet>" +
                "</UploadSiteHostedPicturesRequest>");
        w.write("\r\n");

        w.write("--" + boundary + "\r\n");
        w.write("Content-Disposition: form-data; name=\"image\"; filename=\"image\"\r\n");
        w.write("\r\n");
        // Without this flush, the part headers still buffered in the writer would be sent after
        // the image bytes and corrupt the body.
        w.flush();
        ByteStreams.copy(input, os);
        w.write("\r\n");
        // The final delimiter carries a trailing "--", which marks the end of the multipart body.
        w.write("--" + boundary + "--\r\n");
        // Closing the writer flushes the final delimiter and closes the underlying stream as well.
        w.close();
        os.close();
        // Reading the input stream completes the request. The reply is decoded with the default
        // charset and re-encoded to bytes before parsing.
        Document d = Util.parsexml(CharStreams.toString(new InputStreamReader(c.getInputStream())).getBytes());
        c.disconnect();
        return d;
    }

    /**
     * Asynchronous Trading call used by login, getsessionid and conditions. A new AsyncHttpClient
     * is created per call, so headers such as the call name never pile up on a shared client. If
     * building the StringEntity throws, nothing is sent and the handler is never called.
     */
    private static void trading(final Context context, final String callname, final String xml, AsyncHttpResponseHandler handler) {
        AsyncHttpClient c = new AsyncHttpClient();
        c.addHeader("X-EBAY-API-SITEID", "100");
        c.addHeader("X-EBAY-API-COMPATIBILITY-LEVEL", "887");
        c.addHeader("X-EBAY-API-CALL-NAME", callname);
        c.addHeader("X-EBAY-API-DEV-NAME", "YOUR_EBAY_DEV_ID");
        c.addHeader("X-EBAY-API-APP-NAME", "YOUR_EBAY_APP_ID");
        c.addHeader("X-EBAY-API-CERT-NAME", "YOUR_EBAY_CERT_ID");
        try {
            c.post(context, "https://api.ebay.com/ws/api.dll", new StringEntity(xml), "text/xml", handler);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finding API search. The completed flag chooses both the operation header and the matching
     * root element, and the fixed-price filter is sent on every request. Prices are whole numbers,
     * and a value of zero or below leaves that bound out. For example, minPrice 0 with maxPrice
     * 500 adds only a MaxPrice filter of 500 in USD. The postal code and keywords are escaped with
     * htmlEncode.
     */
    static void search(Context context, String q, boolean completed, boolean used, String postalcode, int minPrice,int maxPrice, AsyncHttpResponseHandler handler) {
        AsyncHttpClient c = new AsyncHttpClient();
        c.addHeader("X-EBAY-SOA-SERVICE-NAME", "FindingService");
        c.addHeader("X-EBAY-SOA-OPERATION-NAME", completed ? "findCompletedItems" : "findItemsByKeywords");
        c.addHeader("X-EBAY-SOA-SERVICE-VERSION", "1.11.0");
        c.addHeader("X-EBAY-SOA-GLOBAL-ID", "EBAY-US");
        c.addHeader("X-EBAY-SOA-REQUEST-DATA-FORMAT", "XML");
        c.addHeader("X-EBAY-SOA-SECURITY-APPNAME", "YOUR_EBAY_APP_ID");
        // The root element name must match the operation named in the header above.
        String callname = (completed ? "findCompletedItemsRequest" : "findItemsByKeywordsRequest");
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<" + callname + " xmlns=\"http://www.ebay.com/marketplace/search/v1/services\">" +
                "  <itemFilter><name>ListingType</name><value>FixedPrice</value></itemFilter>";
        if (used)
            xml += "  <itemFilter><name>Tag</name><value>Used</value></itemFilter>";
        if (completed)
            xml += "  <itemFilter><name>SoldItemsOnly</name><value>true</value></itemFilter>";
        if (maxPrice>0)
            xml+="<itemFilter><name>MaxPrice</name><value>"+Integer.toString(maxPrice)+"</value><paramName>Currency</paramName><paramValue>USD</paramValue></itemFilter>";
        if (minPrice>0)
            xml+="<itemFilter><name>MinPrice</name><value>"+Integer.toString(minPrice)+"</value><paramName>Currency</paramName><paramValue>USD</paramValue></itemFilter>";
        xml += "<outputSelector>SellerInfo</outputSelector>";
        xml += "<buyerPostalCode>"+TextUtils.htmlEncode(postalcode)+"</buyerPostalCode>";
        // The keywords are padded with a space on each side inside the element.
        xml += "  <keywords> " + TextUtils.htmlEncode(q) + " </keywords>";
        xml += "</" + callname + ">";
        try {
            c.post(context, "https://svcs.ebay.com/services/search/FindingService/v1?", new StringEntity(xml), "text/xml", handler);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cache mapping category ID to a map of condition display name to condition ID. It is a plain
     * TreeMap, written from the AsyncHttpResponseHandler callback.
     */
    private static Map<Long, Map<String,Integer>> _conditions = new TreeMap<Long, Map<String,Integer>>();
    /**
     * On a cache hit the handler runs at once on the caller's thread. On a miss it runs later from
     * the response callback, and only if the reply parses.
     */
    private static void conditions(Context context, String token, long category, Consumer<Map<String,Integer>> handler) {
        if (_conditions.containsKey(category)) {
            handler.accept(_conditions.get(category));

        } else {
            trading(context, "getCategoryFeatures", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                            "<GetCategoryFeaturesRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">" +
                            "<RequesterCredentials><eBayAuthToken>" + token + "</eBayAuthToken></RequesterCredentials>" +
                            "<CategoryID>" + Long.toString(category) + "</CategoryID>" +
                            "<DetailLevel>ReturnAll</DetailLevel>" +
                            "<FeatureID>ConditionEnabled</FeatureID><FeatureID>ConditionValues</FeatureID>" +
                            "</GetCategoryFeaturesRequest>",
                    new AsyncHttpResponseHandler() {
                        // The anonymous handler keeps its own copies of category and consumer,
                        // filled by setParams, which is chained onto the instance creation.
                        Consumer<Map<String,Integer>> handler;
                        long category;
                        AsyncHttpResponseHandler setParams(long category, Consumer<Map<String,Integer>> handler) {
                            this.handler = handler; this.category = category;
                            return this;
                        }
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] xml) {
                            final Document d = Util.parsexml(xml);
                            if (d!=null) {
                                final Map<String,Integer> _c = new TreeMap<>();
                                final NodeList c = d.getElementsByTagName("Condition");
                                for (int i = 0; i < c.getLength(); ++i) {
                                    final Element e = (Element) c.item(i);
                                    // Each Condition element needs both a DisplayName and an ID
                                    // child. If one is missing, item(0) returns null and the loop
                                    // throws; an ID that is not numeric throws
                                    // NumberFormatException.
                                    final String name = e.getElementsByTagName("DisplayName").item(0).getTextContent();
                                    final int value = Integer.parseInt(e.getElementsByTagName("ID").item(0).getTextContent());
                                    // If two conditions share a display name, the later one
                                    // replaces the earlier.
                                    _c.put(name, value);
                                }
                                // The map is cached before the handler runs, so the handler may
                                // already see it as cached.
                                _conditions.put(category,_c);
                                handler.accept(_c);
                            }
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            // On failure the user sees a toast, nothing is cached, and the handler
                            // is not called, so list never starts an upload.
                            Toast.makeText(context, "Failed to get the category's conditions: " + error, Toast.LENGTH_LONG).show();
                        }
                    }.setParams(category, handler));
        }
    }

    /**
     * Mutable listing data passed to MotoService.startUpload. Defaults: a dispatch time of 3,
     * autopay on, other flags off and pnh_costs zero. List, map and photo fields stay null until
     * set, except specifics, a TreeMultimap that keeps keys and values sorted and drops duplicate
     * pairs.
     */
    static class Item {
        String title, description, condition, postalcode, comment;
        double buyprice,startprice;
        String paypal;
        int dispatchtime = 3;
        List<Pair<String,Float>> intl, domestic;
        int length,width,depth,weight_major,weight_minor;
        boolean domesticFlat, intlFlat;
        public long category;
        ArrayList<String> photos;
        boolean globalshipping = false;
        float pnh_costs = 0.0f;
        boolean localpickup = false, bestoffer = false, acceptcc=false, autopay=true;
        Map<String, Map<String,Multimap<String,Integer>>> compatibility;
        Multimap<String,String> specifics = TreeMultimap.create();
    }

    /**
     * Looks up the category's condition IDs, maps item.condition to its ID and starts the upload.
     * For example, with the map {"Used"=7}, an item whose condition is "Used" uploads with 7. Any
     * other condition, including null, keeps the default. The upload starts synchronously on a
     * cache hit, or later from the response callback.
     */
    static void list(final Context context, final String token, final Item item) {
        conditions(context, token, item.category, new Consumer<Map<String, Integer>>() {
            private Item item;
            @Override
            public void accept(Map<String, Integer> m) {
                // 1000 is used when the category has no matching condition
                int c = 1000;
                if (m.containsKey(item.condition)){
                    c = m.get(item.condition);
                }
                MotoService.startUpload(context, item, c);
            }
            // Anonymous classes cannot declare constructors, so the item is passed in through this
            // chained setter.
            public Consumer<Map<String,Integer>> setItem(Item item) {
                this.item = item;
                return this;
            }
        }.setItem(item));
    }

    /**
     * Blocking GetItem call that returns the first ViewItemURLForNaturalSearch text. If the reply
     * does not parse or lacks that element, this throws a NullPointerException. On Android,
     * blocking network calls must run off the main thread.
     */
    static String getitemurl(final String token, final String itemid) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<GetItemRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">\n" +
                "  <RequesterCredentials>\n" +
                "    <eBayAuthToken>" + token + "</eBayAuthToken>\n" +
                "  </RequesterCredentials>\n" +
                "  <WarningLevel>High</WarningLevel>\n" +
                "  <ItemID>" + itemid + "</ItemID>\n" +
                "</GetItemRequest>";
        HttpURLConnection c = eBay.trading("GetItem", xml);
        Document d = Util.parsexml(CharStreams.toString(new InputStreamReader(c.getInputStream())).getBytes());
        c.disconnect();
        return d.getElementsByTagName("ViewItemURLForNaturalSearch").item(0).getTextContent();
    }

    /**
     * One GeteBayDetails request fetches carrier, service and product details together. The
     * callback runs on an OkHttp worker thread. The body is created with a null media type, so no
     * Content-Type is declared.
     */
    static void shippingservices(final String token, final com.squareup.okhttp.Callback callback) {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<GeteBayDetailsRequest xmlns='urn:ebay:apis:eBLBaseComponents'>" +
                "<DetailName>ShippingCarrierDetails</DetailName>" +
                "<DetailName>ShippingServiceDetails</DetailName>" +
                "<DetailName>ProductDetails</DetailName>" +
                "<RequesterCredentials>" +
                "<eBayAuthToken>" + token + "</eBayAuthToken>" +
                "</RequesterCredentials>" +
                "</GeteBayDetailsRequest>";
        new OkHttpClient().newCall(oktrading("GeteBayDetails").post(RequestBody.create(null, xml)).build()).enqueue(callback);
    }

    // Filled on OkHttp's thread and read on the UI thread.
    private static Map<Long, ListMultimap<String,String>> _specifics = Collections.synchronizedMap(new TreeMap<Long, ListMultimap<String, String>>());

    /**
     * On a cache hit the consumer runs at once on the caller's thread. On a miss it runs later on
     * an OkHttp worker thread. Two misses for the same category at the same time both fetch, and
     * the later put wins. MaxValuesPerName 9999 asks for every recommended value.
     */
    static void specifics(final String token, final long category, final Consumer<ListMultimap<String,String>> consumer) {
        if (_specifics.containsKey(category))
            consumer.accept(_specifics.get(category));
        else {
            final String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<GetCategorySpecificsRequest  xmlns=\"urn:ebay:apis:eBLBaseComponents\"> " +
                    "<RequesterCredentials>" +
                    "   <eBayAuthToken>" + token + "</eBayAuthToken> " +
                    "</RequesterCredentials> " +
                    "<CategorySpecific>" +
                    "   <CategoryID>" + category + "</CategoryID> " +
                    "</CategorySpecific> " +
                    "<MaxValuesPerName>9999</MaxValuesPerName>" +
                    "</GetCategorySpecificsRequest>";
            // category is passed to the callback through setConsumer; onResponse reads that field,
            // not the method parameter.
            client.newCall(oktrading("GetCategorySpecifics").post(RequestBody.create(null, xml)).build()).enqueue(new com.squareup.okhttp.Callback() {
                private Consumer<ListMultimap<String, String>> consumer;
                long category;

                @Override
                public void onFailure(Request request, IOException e) {
                    // Nothing is cached, so the next call asks again.
                    consumer.accept(ArrayListMultimap.<String, String>create());
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    final Document doc = Util.parsexml(response.body().byteStream());
                    final ListMultimap<String, String> m = ArrayListMultimap.create();
                    final NodeList nodes = doc.getElementsByTagName("NameRecommendation");
                    // Each NameRecommendation's first Name child becomes the key for every Value
                    // element beneath it, kept in document order. ArrayListMultimap keeps
                    // duplicate values.
                    for (int i = 0; i < nodes.getLength(); ++i) {
                        final Element name = (Element) nodes.item(i);
                        final String key = name.getElementsByTagName("Name").item(0).getTextContent();
                        final NodeList values = name.getElementsByTagName("Value");
                        for (int j = 0; j < values.getLength(); j++) {
                            m.put(key, values.item(j).getTextContent());
                        }
                    }
                    // An empty result from a successful reply is still cached, so that category is
                    // not asked for again.
                    _specifics.put(category, m);
                    consumer.accept(m);
                }

                private com.squareup.okhttp.Callback setConsumer(long category, Consumer<ListMultimap<String, String>> consumer) {
                    this.category = category;
                    this.consumer = consumer;
                    return this;
                }
            }.setConsumer(category, consumer));
        }
    }

    /**
     * parent is always sent as a CategoryParent, and a non-null _parent adds a second one.
     * LevelLimit 99 with ReturnAll asks for all levels below them. The result maps category ID to
     * name, sorted by ID. Results are not cached, and the consumer runs on an OkHttp worker
     * thread.
     */
    static void categories(final String token, long parent, final @Nullable Long _parent, final Consumer<Map<Long,String>> consumer) {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<GetCategoriesRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">" +
                "  <RequesterCredentials>" +
                "    <eBayAuthToken>" + token + "</eBayAuthToken>" +
                "  </RequesterCredentials>" +
                "<CategoryParent>" + parent + "</CategoryParent>";
        if (_parent != null)
            xml += "<CategoryParent>" + _parent + "</CategoryParent>";
        xml += "<CategorySiteID>100</CategorySiteID>" + "<LevelLimit>99</LevelLimit><DetailLevel>ReturnAll</DetailLevel></GetCategoriesRequest>";
        client.newCall(oktrading("getCategories").post(RequestBody.create(null, xml)).build()).enqueue(new com.squareup.okhttp.Callback() {
            private Consumer<Map<Long, String>> handler;

            @Override
            public void onFailure(Request request, IOException e) {
                // Failure delivers an empty map rather than skipping the consumer.
                handler.accept(new TreeMap<Long, String>());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                final Document d = Util.parsexml(response.body().byteStream());
                final Map<Long, String> map = new TreeMap<Long, String>();
                final NodeList nodeList = d.getElementsByTagName("Category");
                for (int i = 0; i < nodeList.getLength(); ++i) {
                    final Element e = (Element) nodeList.item(i);
                    // A category ID that appears twice keeps the name of its last occurrence.
                    map.put(Long.parseLong(e.getElementsByTagName("CategoryID").item(0).getTextContent()), e.getElementsByTagName("CategoryName").item(0).getTextContent());
                }
                handler.accept(map);
            }

            com.squareup.okhttp.Callback setHandler(Consumer<Map<Long, String>> handler) {
                this.handler = handler;
                return this;
            }
        }.setHandler(consumer));
    }

        /**
         * Blocking GetItem that returns the raw OkHttp Response. The caller reads and closes its
         * body.
         */
        static Response getitem(final String token, final long itemid) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<GetItemRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">\n" +
                "  <RequesterCredentials>\n" +
                "    <eBayAuthToken>" + token + "</eBayAuthToken>\n" +
                "  </RequesterCredentials>\n" +
                "  <ItemID>" + Long.toString(itemid) + "</ItemID>\n" +
                "</GetItemRequest>";
        return client.newCall(oktrading("getItem").post(RequestBody.create(null,xml)).build()).execute();
    }

    /**
     * Blocking request for completed orders from the last 30 days in which the user is the seller.
     * The raw Response is returned for the caller to parse and close.
     */
    static Response getorders(final String token) throws IOException {
        final String xml =  "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<GetOrdersRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">\n" +
                "  <RequesterCredentials>\n" +
                "    <eBayAuthToken>" + token + "</eBayAuthToken>\n" +
                "  </RequesterCredentials>\n" +
                "  <NumberOfDays>30</NumberOfDays>\n" +
                "  <OrderRole>Seller</OrderRole>\n" +
                "  <OrderStatus>Completed</OrderStatus>\n" +
                "</GetOrdersRequest>";
        return client.newCall(oktrading("getOrders",false).post(RequestBody.create(null,xml)).build()).execute();
    }

    /**
     * Blocking ReviseItem. The title and condition description are sent on every call, escaped.
     * Each of the other fields is sent only when its string is non-empty; the prices are inserted
     * as given and the SKU is escaped. For example, startingprice "", buyitnow "19.99" and sku ""
     * send only Title, ConditionDescription and BuyItNowPrice. A null argument throws. VerifyOnly
     * false applies the change rather than validating it.
     */
    static Response reviseitem(final String token, final long itemid, final String title, final String _description, final String startingprice, final String buyitnow, final String sku) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<ReviseItemRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">\n" +
                "	<RequesterCredentials>\n" +
                "		<eBayAuthToken>" + token + "</eBayAuthToken>\n" +
                "	</RequesterCredentials>\n" +
                "	<Item>\n" +
                "		<ItemID>" + Long.toString(itemid) + "</ItemID>\n";
                xml+="<Title>" + TextUtils.htmlEncode(title)+"</Title>\n";
                xml+="<ConditionDescription>"+TextUtils.htmlEncode(_description)+"</ConditionDescription>";
        if (!startingprice.isEmpty()) {
            xml+=" <StartPrice>"+startingprice+"</StartPrice>\n";
        }
        if (!buyitnow.isEmpty()) {
            xml+=" <BuyItNowPrice>"+buyitnow+"</BuyItNowPrice>\n";
        }
        if (!sku.isEmpty()) {
            xml+=" <SKU>"+TextUtils.htmlEncode(sku)+"</SKU>\n";
        }
        xml += "	</Item>\n" +
                "	<VerifyOnly>false</VerifyOnly>\n" +
                "</ReviseItemRequest>";
        return client.newCall(oktrading("reviseItem").post(RequestBody.create(null,xml)).build()).execute();
    }


    /**
     * Blocking Shopping GetMultipleItems call with one ItemID element per list entry, in list
     * order, not escaped. An empty list sends a request with no item IDs.
     */
    static Response getitems(String token, List<String> itemids) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<GetMultipleItemsRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">\n" +
                "  <RequesterCredentials>\n" +
                "<eBayAuthToken>" + token + "</eBayAuthToken>\n" +
                "</RequesterCredentials>\n" +
                "<IncludeSelector>Details</IncludeSelector>\n";
        for(final String itemid: itemids) {
            xml += "<ItemID>" + itemid + "</ItemID>\n";
        }
        xml += "</GetMultipleItemsRequest>";
        return client.newCall(shopping("getMultipleItems", false).post(RequestBody.create(null, xml)).build()).execute();
    }
}
