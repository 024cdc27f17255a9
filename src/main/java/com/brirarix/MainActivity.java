/*
 * Runs a listing workflow. The user starts from a vehicle (type, year, make, model, submodel),
 * from a vehicle-less type, or from a scanned part number, picks a part, then sets price,
 * condition, specifics and photos, previews, and finally the item goes out through eBay.list.
 * onCreate starts background downloads of reference data: vehicles through the static
 * DownloadVehiclesTask, and MPN, part and tag tables through motoauthrequest, which sends stored
 * ETags so unchanged data is skipped. Each step replaces the fragment in R.id.main, and the
 * fragment calls back through a listener method that stores its result in the shared _item,
 * _partid and _vehicle_id fields and opens the next step. _item must exist before partselected
 * runs, and onSaveInstanceState and onCreate carry these fields across recreation.
 */
package com.brirarix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Joiner;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;
import com.google.common.io.CharStreams;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.utils.URIBuilder;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.api.view.HasViews;
import org.greenrobot.greendao.query.WhereCondition;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@EActivity
public class MainActivity extends MotoActivity
        implements HasViews, NavigationView.OnNavigationItemSelectedListener,
        PartsFragment.PartSelectedListener, PriceFragment.PriceListener, PreviewFragment.PreviewListener,
        PhotosFragment.PhotosListener, ConditionsFragment.ConditionListener, SpecificsFragment.SpecificListener, VehicleFragment.SearchMPNListener,
        ButtonsFragment.ButtonListener, InventoryFragment.OnFragmentInteractionListener {

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; the photo list is
     * saved under the literal key "photos" instead of a constant.
     */
    private static final String VEHICLE_ID = "vehicle id";
    private static final String PART_ID = "part id";
    private static final String START_PRICE = "start price";
    private static final String TITLE = "title";
    private static final String DESCRIPTION = "description";
    private static final String COMMENT = "comment";
    private static final String CONDITION = "condition";
    private static final String SPECIFIC_KEYS = "specific keys";
    private static final String SPECIFIC_VALUES = "specific values";

    /**
     * Static so the vehicle download outlives a recreated activity. onCreate starts it only while
     * the field is null, so it runs at most once per process until it is cleared, or until
     * selectyear finds it ended with no vehicles stored.
     */
    private static DownloadVehiclesTask __dlvehiclestask;

    /**
     * Display name mapped to a pair of (type letter, icon resource), filled in onCreate. Being a
     * TreeMap, it hands selectvehicle its names in alphabetical order, so titles and icons line up
     * by index. The letter is what selectyear, selectmake, selectmodel and selectsubmodel match
     * with LIKE against a vehicle's types string.
     */
    private Map<String, Pair<String, Integer>> _vehicle_types;
    /**
     * Shipping service code mapped to its description, filled by the eBay.shippingservices
     * callback on the HTTP client's thread and read by js2shipping. Being sorted by code, it makes
     * js2shipping's "first match wins" rule deterministic.
     */
    private Map<String, String> _shippingservices = new TreeMap<>();

    /**
     * _vehicle_id is 0 while no vehicle is chosen; priceitright and selectspecifics pass a vehicle
     * only when it is non-zero, and selectvehicle resets it. _partid is the Part row id stored by
     * partselected and read by every later step.
     */
    private long _vehicle_id = 0, _partid;
    /**
     * The listing being built. searchmpn and buttonClicked create a fresh one at each starting
     * point, and each later callback fills in more of its fields before list sends it.
     */
    private eBay.Item _item = null;
    /**
     * Set just before the inventory scan starts, so onActivityResult routes that scan to inventory
     * instead of searchmpn; onActivityResult clears it after every scanner result.
     */
    private boolean _inventory = false;
    /**
     * Category id to name, assigned when the eBay.categories callback fires; preview looks up the
     * chosen part's category name here.
     */
    private Map<Long, String> _categories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the first activity in a process, or one created after the task was cleared, gets
        // here. If querying the MPN or part table throws SQLException, every table is dropped and
        // created again before any download writes into them.
        if (__dlvehiclestask == null) {
            try {
                db().getMPNDao().queryBuilder().build().list();
                db().getPartDao().queryBuilder().build().list();
            }
            catch (SQLException e) {
                DaoMaster.dropAllTables(db().getDatabase(), true);
                DaoMaster.createAllTables(db().getDatabase(), true);
            }
            // The download starts before the login check below, so vehicles are fetched even when
            // the login screen is shown next.
            __dlvehiclestask = new DownloadVehiclesTask();
            __dlvehiclestask.execute(this);
        }

        // Without a stored template or token the user must log in first; the return keeps every
        // request and the layout setup below from running.
        if (getstr("template").isEmpty() || getstr("token").isEmpty()) {
            startActivity(new Intent(this, LoginActivity_.class));
            finish();
            return;
        }

        // Fetches the list of MPN years. The reload flag forces a full download while the MPN
        // table is empty; otherwise the stored ETag lets the server answer "not modified", and
        // then the consumer is never called and the stored rows stay.
        motoauthrequest("/mpn.json", db().getMPNDao().count() == 0, new Consumer<HttpURLConnection>() {
            @Override
            public void accept(HttpURLConnection connection) {
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream()));
                    reader.beginObject();
                    while (reader.hasNext()) {
                        final String name = reader.nextName();
                        if (name.contentEquals("years")) {
                            reader.beginArray();
                            // Reads year numbers until the array holds something that is not a
                            // number. Each year gets its own request on its own AsyncTask; setYear
                            // copies the year into the consumer before it is handed over, so each
                            // loadmpn call parses and replaces the rows of its own year.
                            while (reader.peek() == JsonToken.NUMBER) {
                                final int year = reader.nextInt();
                                motoauthrequest("/media/mpn-" + Integer.toString(year) + ".json",
                                        db().getMPNDao().count() == 0, new Consumer<HttpURLConnection>() {
                                            private int year;

                                            Consumer<HttpURLConnection> setYear(int year) {
                                                this.year = year;
                                                return this;
                                            }

                                            @Override
                                            public void accept(HttpURLConnection connection) {
                                                loadmpn(year, connection);
                                            }
                                        }.setYear(year));
                            }
                            reader.endArray();
                        }
                    }
                    reader.endObject();
                } catch (IOException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        });

        // A full download is forced when no stored part has a variations value greater than the
        // empty string, which also covers an empty table; otherwise the ETag may let the server
        // skip it.
        motoauthrequest("/parts.json", db().getPartDao().queryBuilder().where(PartDao.Properties.Variations.gt("")).count() == 0,
                new Consumer<HttpURLConnection>() {
                    @Override
                    public void accept(HttpURLConnection connection) {
                        try {
                            JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream()));
                            reader.beginArray();
                            // Each object in the array becomes one Part. Fields whose value is
                            // JSON null, or whose name is not recognised, are skipped, so they
                            // keep the Part's defaults.
                            List<Part> parts = new ArrayList<>();
                            while (reader.hasNext()) {
                                Part part = new Part();
                                JSONObject shipping = null;
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    String name = reader.nextName();
                                    if (name.equals("title") && reader.peek() != JsonToken.NULL) {
                                        part.setTitle(reader.nextString());
                                    } else if (name.equals("group") && reader.peek() != JsonToken.NULL) {
                                        part.setGroup(reader.nextString());
                                    } else if (name.equals("groups") && reader.peek() != JsonToken.NULL) {
                                        part.setGroups(reader.nextString());
                                    } else if (name.equals("image") && reader.peek() != JsonToken.NULL) {
                                        part.setImage(reader.nextString());
                                    } else if (name.equals("keywords") && reader.peek() != JsonToken.NULL) {
                                        part.setKeywords(reader.nextString());
                                    } else if (name.equals("variations") && reader.peek() != JsonToken.NULL) {
                                        part.setVariations(reader.nextString());
                                    } else if (name.equals("category") && reader.peek() != JsonToken.NULL) {
                                        part.setCategory(reader.nextLong());
                                    } else if (name.equals("depth") && reader.peek() != JsonToken.NULL) {
                                        part.setDepth(reader.nextInt());
                                    } else if (name.equals("length") && reader.peek() != JsonToken.NULL) {
                                        part.setLength(reader.nextInt());
                                    } else if (name.equals("width") && reader.peek() != JsonToken.NULL) {
                                        part.setWidth(reader.nextInt());
                                    } else if (name.equals("weight_major") && reader.peek() != JsonToken.NULL) {
                                        part.setWeight_major(reader.nextInt());
                                    } else if (name.equals("weight_minor") && reader.peek() != JsonToken.NULL) {
                                        part.setWeight_minor(reader.nextInt());
                                    } else if (name.equals("listing_title") && reader.peek() != JsonToken.NULL) {
                                        part.setListingTitle(reader.nextString());
                                    } else if (name.equals("domestic_flat") && reader.peek() != JsonToken.NULL) {
                                        part.setDomesticFlat(reader.nextBoolean());
                                    } else if (name.equals("intl_flat") && reader.peek() != JsonToken.NULL) {
                                        part.setIntlFlat(reader.nextBoolean());
                                    } else if (name.startsWith("shipping") && reader.peek() != JsonToken.NULL) {
                                        shipping = readjsobject(reader);
                                    } else {
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                                if (shipping != null) {
                                    part.setShipping(shipping);
                                }
                                parts.add(part);
                            }
                            reader.endArray();
                            // The table is emptied only after the whole array has parsed, so a
                            // malformed response leaves the earlier parts in place.
                            db().getPartDao().deleteAll();
                            db().getPartDao().insertInTx(parts);
                        } catch (final IOException | JSONException e) {
                            e.printStackTrace();
                            // With older parts still stored the app keeps working on them. With
                            // none it cannot go on. This runs on the worker thread, so the message
                            // is shown on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (db().getPartDao().count() > 0) {
                                        Toast.makeText(MainActivity.this, "Failed to download parts: " + e.toString(), Toast.LENGTH_LONG).show();
                                    } else {
                                        fatal("Failed to download parts: " + e.toString());
                                    }
                                }
                            });
                        }
                    }
                });

        // Each TagsResponseHandler stamps its type number on the tags it reads and replaces only
        // rows of that type. Conditions and damages are force-reloaded while the tag table is
        // empty, tags.json while no tag has order 1.
        motoauthrequest("/conditions.json", db().getTagDao().count() == 0, new TagsResponseHandler(1));
        motoauthrequest("/tags.json", db().getTagDao().queryBuilder().where(TagDao.Properties.Order.eq(1)).count() == 0, new TagsResponseHandler(3));
        motoauthrequest("/damages.json", db().getTagDao().count() == 0, new TagsResponseHandler(2));

        // Reports the user's stored details. A non-empty body is treated as a link to open when
        // the user answers Yes; when the status is anything other than 200, the activity closes
        // after either answer.
        motoauthrequest(new URIBuilder()
                        .setPath("/status")
                        .addParameter("username", getstr("username"))
                        .addParameter("email", getstr("paypal email"))
                        .addParameter("postal_code", getstr("zip code"))
                        .addParameter("last_name", getstr("name"))
                        .addParameter("phone", getstr("phone")),
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(final int statusCode, Header[] headers, final byte[] responseBody) {
                        // isDestroyed exists only from API 17, so older devices rely on the
                        // isFinishing check alone. Showing a dialog on a destroyed or finishing
                        // activity would fail.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) return;
                        if (responseBody.length > 0 && !isFinishing()) {
                            new AlertDialog.Builder(MainActivity.this).setMessage("Invoice due. Pay now?")
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(new String(responseBody))));
                                            if (statusCode != 200) finish();
                                        }
                                    })
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (statusCode != 200) finish();
                                        }
                                    }).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    }
                });

        // Collects each ShippingServiceDetails element whose ValidForSellingFlow text is "true",
        // keyed by its ShippingService code with its Description as value, for js2shipping to
        // match against part shipping data.
        eBay.shippingservices(getstr("token"), new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {

            }

            @Override
            public void onResponse(Response response) throws IOException {
                NodeList elements = Util.parsexml(response.body().byteStream()).getElementsByTagName("ShippingServiceDetails");
                for (int i = 0; i < elements.getLength(); i++) {
                    Element el = (Element) elements.item(i);
                    if (el.getElementsByTagName("ValidForSellingFlow").item(0).getTextContent().equals("true")) {
                        String svc = el.getElementsByTagName("ShippingService").item(0).getTextContent();
                        String desc = el.getElementsByTagName("Description").item(0).getTextContent();
                        _shippingservices.put(svc, desc);
                    }
                }
            }
        });

        // The result simply replaces _categories; until the callback fires, the field stays null.
        eBay.categories(getstr("token"), 6028L, null, new Consumer<Map<Long, String>>() {
            @Override
            public void accept(Map<Long, String> categories) {
                _categories = categories;
            }
        });

        // Crash reports are tagged with the stored user name and PayPal email.
        Fabric.with(this, new Crashlytics());
        Crashlytics.setUserName(getstr("user"));
        Crashlytics.setUserEmail(getstr("paypal email"));

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        // Tapping the toolbar restarts the flow at the vehicle picker, which also clears
        // _vehicle_id.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectvehicle();
            }
        });
        toolbar.setLogo(R.mipmap.logo);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Rebuilt on every creation because it is not saved. vehicletypes maps the same letters
        // back to upper-cased names, and types whose letter is "-" share that one letter.
        _vehicle_types = new TreeMap<>();
        _vehicle_types.put("Aircraft", new Pair<>("-", R.mipmap.aircraft));
        _vehicle_types.put("Apparel", new Pair<>("L", R.mipmap.apparel));
        _vehicle_types.put("ATV", new Pair<>("A", R.mipmap.atv));
        _vehicle_types.put("Boat", new Pair<>("-", R.mipmap.boat));
        _vehicle_types.put("Car", new Pair<>("-", R.mipmap.car));
        _vehicle_types.put("Chopper", new Pair<>("R", R.mipmap.chopper));
        _vehicle_types.put("Cruiser", new Pair<>("C", R.mipmap.cruiser));
        _vehicle_types.put("Dirtbike", new Pair<>("D", R.mipmap.dirtbike));
        _vehicle_types.put("Golf Cart", new Pair<>("G", R.mipmap.golfcart));
        _vehicle_types.put("PWC", new Pair<>("P", R.mipmap.pwc));
        _vehicle_types.put("Scooter", new Pair<>("O", R.mipmap.scooter));
        _vehicle_types.put("Snowmobile", new Pair<>("N", R.mipmap.snowmobile));
        _vehicle_types.put("Sportbike", new Pair<>("S", R.mipmap.sportbike));
        _vehicle_types.put("Tires & Accessories", new Pair<>("T", R.mipmap.tire));
        _vehicle_types.put("Truck", new Pair<>("-", R.mipmap.truck));
        _vehicle_types.put("UTV", new Pair<>("U", R.mipmap.utv));

        // On a fresh start the vehicle picker is shown. On recreation the fragment manager
        // restores the visible fragment, so only the fields are rebuilt here.
        if (savedInstanceState == null) selectvehicle();
        else {
            _vehicle_id = savedInstanceState.getLong(VEHICLE_ID);
            _partid = savedInstanceState.getLong(PART_ID);
            // START_PRICE is saved only when _item was non-null, so its presence tells whether an
            // item must be rebuilt.
            if (savedInstanceState.containsKey(START_PRICE)) {
                _item = new eBay.Item();
                _item.startprice = savedInstanceState.getDouble(START_PRICE);
                _item.title = savedInstanceState.getString(TITLE);
                _item.description = savedInstanceState.getString(DESCRIPTION);
                _item.condition = savedInstanceState.getString(CONDITION);
                _item.comment = savedInstanceState.getString(COMMENT);
                _item.photos = savedInstanceState.getStringArrayList("photos");
                ArrayList<String> keys = savedInstanceState.getStringArrayList(SPECIFIC_KEYS);
                ArrayList<String> values = savedInstanceState.getStringArrayList(SPECIFIC_VALUES);
                int i = 0;
                // Keys and values are parallel lists, paired by index into the multimap. Example:
                // keys [Brand, MPN, MPN] and values [X, a, b] restore Brand→{X} and MPN→{a, b}.
                if (keys != null) for (String key : keys) _item.specifics.put(key, values.get(i++));
            }
        }

        // Sets memory and disk caching as the default for every image the loader displays.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build())
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Parses one year's MPN file, nested as part, then make, then model, then submodel, then
     * fields, into MPN rows. The four names are lower-cased, which dolist relies on when it merges
     * rows into compatibility keyed by lower-cased names. Runs on motoauthrequest's worker thread.
     */
    private void loadmpn(int year, HttpURLConnection connection) {
        try {
            JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream()));
            ArrayList<MPN> list = new ArrayList<>();
            reader.beginObject();
            while (reader.hasNext()) {
                String part = reader.nextName();
                reader.beginObject();
                while (reader.hasNext()) {
                    String make = reader.nextName();
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String model = reader.nextName();
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String submodel = reader.nextName();
                            reader.beginObject();
                            // The row is added to the list before its fields are read; the loop
                            // below fills the same object in place.
                            MPN mpn = new MPN();
                            mpn.setPart(part.toLowerCase());
                            mpn.setMake(make.toLowerCase());
                            mpn.setModel(model.toLowerCase());
                            mpn.setSubmodel(submodel.toLowerCase());
                            mpn.setYear(year);
                            list.add(mpn);
                            while (reader.hasNext()) {
                                String name = reader.nextName();
                                // Variations and specifics are stored as JSON array text for later
                                // LIKE searches and parsing. Of the image object only its "url"
                                // string is kept.
                                if (name.equals("variations") && reader.peek() != JsonToken.NULL) mpn.setVariations(readjsarray(reader).toString());
                                else if (name.equals("specifics") && reader.peek() != JsonToken.NULL) mpn.setSpecifics(readjsarray(reader).toString());
                                else if (name.equals("image") && reader.peek() != JsonToken.NULL) {
                                    mpn.setImage(readjsobject(reader).getString("url"));
                                } else if (name.equals("assembly") && reader.peek() != JsonToken.NULL) {
                                    mpn.setAssembly(reader.nextBoolean());
                                }
                                else reader.skipValue();
                            }
                            reader.endObject();
                        }
                        reader.endObject();
                    }
                    reader.endObject();
                }
                reader.endObject();
            }
            reader.endObject();

            // A parsed file is discarded if the activity has gone. Otherwise that year's rows are
            // deleted and the new ones inserted, leaving every other year untouched.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) return;
            if (isFinishing()) return;
            MPNDao m = db().getMPNDao();
            m.queryBuilder().where(MPNDao.Properties.Year.eq(year)).buildDelete().executeDeleteWithoutDetachingEntities();
            m.insertInTx(list);
        } catch (final IOException | JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "Failed to load MPN database: " + e.toString(), Toast.LENGTH_LONG).show();
                }
            });
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key toggles the navigation drawer and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                drawer.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Converts one streamed JSON object, recursively, into an org.json object. Every number is
     * read as a double, and a null drops its name. Example: {"a":1,"b":null,"c":[true]} becomes
     * {"a":1.0,"c":[true]}.
     */
    private JSONObject readjsobject(JsonReader reader) throws IOException, JSONException {
        JSONObject object = new JSONObject();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (reader.peek()) {
                case STRING:
                    object.put(name, reader.nextString());
                    break;
                case NUMBER:
                    object.put(name, reader.nextDouble());
                    break;
                case BEGIN_OBJECT:
                    object.put(name, readjsobject(reader));
                    break;
                case BEGIN_ARRAY:
                    object.put(name, readjsarray(reader));
                    break;
                case BOOLEAN:
                    object.put(name, reader.nextBoolean());
                    break;
                // A null leaves the name out.
                case NULL:
                    reader.nextNull();
                    break;
            }
        }
        reader.endObject();
        return object;
    }

    /**
     * Array counterpart of readjsobject. Nulls are kept as JSONObject.NULL so positions are
     * preserved. Example: [1,null,"x"] becomes [1.0,null,"x"].
     */
    private JSONArray readjsarray(JsonReader reader) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        reader.beginArray();
        while (reader.hasNext()) {
            switch (reader.peek()) {
                case STRING:
                    array.put(reader.nextString());
                    break;
                case NUMBER:
                    array.put(reader.nextDouble());
                    break;
                case BEGIN_OBJECT:
                    array.put(readjsobject(reader));
                    break;
                case BEGIN_ARRAY:
                    array.put(readjsarray(reader));
                    break;
                case BOOLEAN:
                    array.put(reader.nextBoolean());
                    break;
                case NULL:
                    reader.nextNull();
                    array.put(JSONObject.NULL);
                    break;
            }
        }
        reader.endArray();
        return array;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the barcode scanner's request code is handled here. An empty or missing scan is
        // ignored, and _inventory is cleared after every scanner result, even a cancelled one, so
        // the next plain scan goes to searchmpn.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(
                    requestCode, resultCode, intent);
            if (scanResult != null) {
                String mpn = scanResult.getContents();
                if (mpn != null && mpn.length() > 0)
                    if (_inventory) inventory(mpn);
                    else searchmpn(mpn);
            }
            _inventory = false;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Looks up the scanned number at the backend's /inventory path to get an item id, then fetches
     * that item's XML with eBay.getitem. The XML and the id open an InventoryFragment on the back
     * stack. Failures come through publishProgress so their toast runs on the UI thread.
     */
    private void inventory(String number) {
        new AsyncTask<String, String, String>() {
            ProgressDialog _progress;
            long _id;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                _progress = new ProgressDialog(MainActivity.this);
                _progress.setMessage("Looking up item...");
                _progress.show();
            }

            @Override
            protected void onPostExecute(String xml) {
                super.onPostExecute(xml);
                // The dialog is hidden before the null check, so it closes on failure as well.
                _progress.hide();

                if (xml == null) return;
                InventoryFragment f = InventoryFragment_.builder().arg("xml", xml).arg("id", _id).build();
                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                t.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                t.replace(R.id.main, f);
                t.addToBackStack(null);
                t.commit();
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
                Toast.makeText(MainActivity.this, "Failed to get item: " + values[0], Toast.LENGTH_SHORT).show();
            }

            @Override
            protected String doInBackground(String... params) {
                URIBuilder uri = new URIBuilder()
                        .setScheme("https")
                        .setHost("www.partsbackend.example")
                        .setPath("/inventory")
                        .setParameter("number", params[0])
                        .setParameter("token", getstr("token"));

                OkHttpClient client = new OkHttpClient();
                Response resp;
                try {
                    resp = client.newCall(new Request.Builder().url(uri.build().toURL()).build()).execute();
                    // Any non-2xx status counts as "not found"; the body is closed before
                    // returning because it is never read.
                    if (resp.code() / 100 != 2) {
                        resp.body().close();
                        publishProgress("Item not found.");
                        return null;
                    }
                    String body = resp.body().string();
                    // _id is written on the worker thread and read in onPostExecute; AsyncTask
                    // makes such writes visible to the UI thread.
                    _id = new JSONObject(body).getLong("id");
                    return eBay.getitem(getstr("token"), _id).body().string();
                } catch (URISyntaxException | IOException | JSONException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    publishProgress(e.toString());
                }

                return null;
            }
        }.execute(number);
    }

    private void selectvehicle() {
        // Clearing the vehicle means the next part list is not narrowed to a chosen vehicle unless
        // a new one is picked.
        _vehicle_id = 0;

        ArrayList<String> titles = new ArrayList<>();
        ArrayList<Integer> icons = new ArrayList<>();

        for (String key : _vehicle_types.keySet()) {
            titles.add(key);
            icons.add(_vehicle_types.get(key).second);
        }

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        // Not added to the back stack, so Back from the picker does not return to an earlier step.
        t.replace(R.id.main, VehicleFragment_.builder().stringArrayListArg("titles", titles).integerArrayListArg("icons", icons).build());
        t.commit();
    }

    /**
     * vehicle_type is a type letter from _vehicle_types. Until vehicles are stored, the type, a
     * progress dialog and this activity are parked on the download task, which calls back here when
     * it finishes.
     */
    private void selectyear(String vehicle_type) {
        if (db().getVehicleDao().count() == 0) {
            // A task that has ended calls back no one, so a new download is started.
            if (__dlvehiclestask == null || __dlvehiclestask.getStatus() == AsyncTask.Status.FINISHED)
                (__dlvehiclestask = new DownloadVehiclesTask()).execute(this);
            __dlvehiclestask._activity = this;
            __dlvehiclestask._vehicle_type = vehicle_type;
            __dlvehiclestask._progress = new ProgressDialog(this);
            __dlvehiclestask._progress.setMessage("Download vehicles database...");
            __dlvehiclestask._progress.show();
        }
        else {
            // Distinct years of vehicles whose types string contains the letter, newest first. The
            // data array [letter] tells buttonClicked that the next click chooses a make.
            Cursor cursor = db().getDatabase().rawQuery("select distinct(year) from vehicle where types like ? order by year desc", new String[]{"%" + vehicle_type + "%"});
            cursor2buttons(cursor, new String[]{vehicle_type});
            cursor.close();
        }
    }

    /**
     * Each level passes a data array one entry longer than the last. Example: letter "S" and year
     * "2010" give data ["S","2010"], and clicking "Honda" then calls
     * selectmodel("S","2010","Honda").
     */
    private void selectmake(String vehicle_type, String year) {
        Cursor cursor = db().getDatabase().rawQuery("select distinct(make) from vehicle where types like ? and year=? order by make",
                new String[]{"%"+vehicle_type+"%", year});
        cursor2buttons(cursor, new String[]{vehicle_type, year});
        cursor.close();
    }

    private void selectmodel(String vehicle_type, String year, String make) {
        Cursor cursor = db().getDatabase().rawQuery("select distinct(model) from vehicle where types like ? and year=? and make=? order by model",
                new String[]{"%"+vehicle_type+"%", year, make});
        cursor2buttons(cursor, new String[]{vehicle_type, year, make});
        cursor.close();
    }

    /**
     * With four entries in data, the next click is resolved to a single vehicle by buttonClicked.
     */
    private void selectsubmodel(String vehicle_type, String year, String make, String model) {
        Cursor cursor = db().getDatabase().rawQuery("select distinct(submodel) from vehicle where types like ? and year=? and make=? and model=?",
                new String[]{"%"+vehicle_type+"%", year, make, model});
        cursor2buttons(cursor, new String[]{vehicle_type, year, make, model});
        cursor.close();
    }

    /**
     * Maps each letter of the chosen vehicle's types string to an upper-cased type name in a
     * sorted set, so repeats collapse. Letters without a case are skipped. Example: "SDS" gives
     * {DIRTBIKE, SPORTBIKE}. _vehicle_id must be a stored vehicle row.
     */
    @NonNull
    private Set<String> vehicletypes() {
        String types = db().getVehicleDao().loadByRowId(_vehicle_id).getTypes();
        Set<String> set = new TreeSet<>();
        for (int i = 0; i < types.length(); i++) {
            switch (types.charAt(i)) {
                case 'A':
                    set.add("ATV".toUpperCase());
                    break;
                case 'C':
                    set.add("Cruiser".toUpperCase());
                    break;
                case 'D':
                    set.add("Dirtbike".toUpperCase());
                    break;
                case 'G':
                    set.add("Golf Cart".toUpperCase());
                    break;
                case 'N':
                    set.add("Snowmobile".toUpperCase());
                    break;
                case 'O':
                    set.add("Scooter".toUpperCase());
                    break;
                case 'P':
                    set.add("PWC".toUpperCase());
                    break;
                case 'R':
                    set.add("Chopper".toUpperCase());
                    break;
                case 'S':
                    set.add("Sportbike".toUpperCase());
                    break;
                case 'U':
                    set.add("UTV".toUpperCase());
                    break;
            }
        }
        return set;
    }

    /**
     * The types always go to PartsFragment; the parts filter is passed only when non-null. The
     * transaction goes on the back stack so Back returns to the previous step.
     */
    private void selectpart(Set<String> vehicle_types, Set<String> parts) {
        PartsFragment_.FragmentBuilder_ builder = PartsFragment_.builder().arg("types", vehicle_types.toArray(new String[0]));
        if (parts != null) builder.arg("parts", parts.toArray(new String[0]));
        PartsFragment parts_frag = builder.build();
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        t.replace(R.id.main, parts_frag);
        t.addToBackStack(null);
        t.commit();
    }

    void priceitright() {
        // When the item carries a Manufacturer Part Number, the first value in the collection's
        // order becomes the price search query.
        PriceFragment_.FragmentBuilder_ b = PriceFragment_.builder().arg("part id", _partid).arg("postal code", getstr("zip code"));
        if (_vehicle_id != 0) b = b.arg("vehicle id", _vehicle_id);
        PriceFragment f = (_item.specifics.containsKey("Manufacturer Part Number") ? b.arg("query", _item.specifics.get("Manufacturer Part Number").toArray(new String[0])[0]) : b).build();

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        t.replace(R.id.main, f);
        t.addToBackStack(null);
        t.commit();
    }

    /**
     * Opens the condition step for the chosen part; ConditionsFragment answers through
     * conditionSelected.
     */
    void selectcondition() {
        ConditionsFragment f = ConditionsFragment_.builder().arg("part id", _partid).build();

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        t.replace(R.id.main, f);
        t.addToBackStack(null);
        t.commit();
    }

    void selectspecifics() {
        // The vehicle is passed only when one was chosen, and only the first stored part number is
        // forwarded.
        SpecificsFragment_.FragmentBuilder_ b = SpecificsFragment_.builder().arg("_part id", _partid).arg("token", getstr("token"));
        if (_vehicle_id != 0) b = b.arg("vehicle id", _vehicle_id);
        SpecificsFragment f = (_item.specifics.containsKey("Manufacturer Part Number") ?
                b.arg("Manufacturer Part Number", _item.specifics.get("Manufacturer Part Number").iterator().next()) : b).build();
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        t.replace(R.id.main, f);
        t.addToBackStack(null);
        t.commit();
    }

    void selectphotos() {
        // Without storage permission it only requests it, with request code 1, and returns; the
        // photo step opens only on a later call made after permission has been granted.
        int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return;
        }
        PhotosFragment_ f = new PhotosFragment_();
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        t.replace(R.id.main, f);
        t.addToBackStack(null);
        t.commit();
    }

    void preview() {
        // The preview's description is the condition comment, not the templated _item.description.
        // Brand is the first Brand value, or "" when there is none, and the category name comes
        // from _categories by the part's category id.
        PreviewFragment f = PreviewFragment_.builder()
                .arg("title", _item.title)
                .arg("price", _item.startprice)
                .arg("condition", _item.condition)
                .arg("description", _item.comment)
                .arg("quantity", 1)
                .arg("brand", _item.specifics.containsKey("Brand") ? _item.specifics.get("Brand").toArray(new String[0])[0] : "")
                .arg("category", _categories.get(db().getPartDao().loadByRowId(_partid).getCategory()))
                .arg("photos", _item.photos)
                .build();

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        t.replace(R.id.main, f);
        t.addToBackStack(null);
        t.commit();
    }

    /**
     * Takes column 0 of every row as a button title; an empty cursor gives an empty list. The data
     * array is passed on unchanged so buttonClicked knows which level was clicked. The step goes
     * on the back stack, so Back returns one level.
     */
    private void cursor2buttons(Cursor cursor, String[] data) {
        ArrayList<String> titles = new ArrayList<>();
        if (cursor.moveToFirst()) do {
            titles.add(cursor.getString(0));
        } while (cursor.moveToNext());

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        t.replace(R.id.main, ButtonsFragment_.builder().arg("data", data).arg("titles", titles).build());
        t.addToBackStack(null);
        t.commit();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only otherwise performs normal back navigation.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Settings is consumed with no action. Inventory sets _inventory before starting the scan.
        // Logout clears the token, so the next onCreate sends the user to login. Pick list and
        // logout still fall through to the superclass.
        if (id == R.id.action_settings) {
            return true;
        } else if (id == R.id.action_inventory) {
            IntentIntegrator scanIntegrator = new IntentIntegrator(this);
            _inventory = true;
            scanIntegrator.initiateScan();
            return true;
        } else if (id == R.id.action_pick_list) {
            picklist();
        } else if (id == R.id.action_logout) {
            put("token", "");
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private void picklist() {
        PickListFragment f = PickListFragment_.builder().build();

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        t.replace(R.id.main, f);
        t.addToBackStack(null);
        t.commit();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Every drawer item only closes the drawer.
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    @Override
    public void partselected(Long part_id) {
        Part part = db().getPartDao().loadByRowId(part_id);
        // A part with variations is a group: its comma-separated variation names become the filter
        // for a narrower part list, which keeps the vehicle's types when a vehicle is chosen.
        // Example: "front,rear" gives {front, rear}. Any other part is stored as the chosen part,
        // and pricing starts.
        if (part.getVariations() != null) {
            Set<String> types = new TreeSet<>();
            Collections.addAll(types, part.getVariations().split(","));
            selectpart(_vehicle_id == 0 ? new TreeSet<String>() : vehicletypes(), types);
        } else {
            _partid = part_id;
            eBay.specifics(getstr("token"), part.getCategory(), new Consumer<ListMultimap<String, String>>() {
                @Override
                public void accept(ListMultimap<String, String> stringStringListMultimap) {

                }
            });
            priceitright();
        }
    }

    @Override
    public void priceSet(float price) {
        // The float price widens into the item's double start price, and the flow moves on to
        // condition.
        _item.startprice = price;
        selectcondition();
    }

    /**
     * Converts part shipping entries of the form {service, rate} into (service code, rate) pairs.
     * The first known service, in code order, whose description appears inside the entry's service
     * text is used; an entry matching none is dropped. Example: description "Ground" under code
     * "G1" and service "Ground 2-5 days" with rate "12.50" give ("G1", 12.5).
     */
    private List<Pair<String, Float>> js2shipping(JSONArray arr) throws JSONException {
        List<Pair<String, Float>> shipping = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            String svc = obj.getString("service");
            for (Map.Entry<String, String> entry : _shippingservices.entrySet()) {
                if (svc.contains(entry.getValue())) {
                    shipping.add(new Pair<>(entry.getKey(), Float.parseFloat(obj.getString("rate"))));
                    break;
                }
            }
        }
        return shipping;
    }

    @Override
    public void list() {
        // Copies the stored part's category, flat-rate flags, dimensions and weights, plus the
        // seller's postal code and PayPal email, onto the item before listing.
        Part part = db().getPartDao().loadByRowId(_partid);
        _item.category = part.getCategory();
        _item.domesticFlat = part.getDomesticFlat();
        _item.intlFlat = part.getIntlFlat();
        _item.depth = part.getDepth();
        _item.width = part.getWidth();
        _item.length = part.getLength();
        _item.weight_major = part.getWeight_major();
        _item.weight_minor = part.getWeight_minor();
        _item.postalcode = getstr("zip code");
        _item.paypal = getstr("paypal email");

        // With part numbers, the backend's fitment lookup is asked first, with all numbers joined
        // by ';'; for example {A1, B2} gives "/lookup-mpn/A1;B2/". Its JSON array then feeds
        // dolist. Without part numbers, dolist runs at once with no fitment data.
        if (_item.specifics.containsKey("Manufacturer Part Number")) motoauthrequest(
                "/lookup-mpn/" + Joiner.on(';').join(_item.specifics.get("Manufacturer Part Number")) + "/",
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            dolist(new JSONArray(new String(responseBody)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(MainActivity.this, "Failed to list item: " + e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }
                }
        );
        else try {
            dolist(null);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(MainActivity.this, "Failed to list item: " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills shipping and compatibility, then lists. A bad shipping value is only logged, leaving
     * domestic and intl as they were.
     */
    void dolist(JSONArray mpns) throws JSONException {
        Part part = db().getPartDao().loadByRowId(_partid);
        try {
            JSONObject shipping = new JSONObject(part.getShipping());
            _item.domestic = js2shipping(shipping.getJSONArray("domestic"));
            if (shipping.has("intl")) _item.intl = js2shipping(shipping.getJSONArray("intl"));
            else _item.intl = new ArrayList<>();
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        // Compatibility is make → model → multimap of submodel to year, all sorted. TreeMultimap
        // stores a repeated (submodel, year) pair only once, so the server list and the local rows
        // can overlap without duplicates.
        _item.compatibility = new TreeMap<>();
        if (mpns != null) for (int k = 0; k < mpns.length(); k++) {
            JSONObject jsobj = mpns.getJSONObject(k);
            String mk = jsobj.getString("make").toLowerCase();
            String mdl = jsobj.getString("model").toLowerCase();
            String sub = jsobj.getString("submodel").toLowerCase();
            int yr = jsobj.getInt("year");
            if (!_item.compatibility.containsKey(mk)) _item.compatibility.put(mk, new TreeMap<String, Multimap<String, Integer>>());
            Map<String, Multimap<String, Integer>> models = _item.compatibility.get(mk);
            if (!models.containsKey(mdl)) models.put(mdl, TreeMultimap.<String, Integer>create());
            models.get(mdl).put(sub, yr);
        }
        if (_item.specifics.containsKey("Manufacturer Part Number")) {
            List<WhereCondition> ors = new ArrayList<>();
            Collection<String> mpn = _item.specifics.get("Manufacturer Part Number");
            // The LIKE patterns only narrow the candidates by substring; the exact check against
            // each variation's "mpn" or "old mpn" follows below.
            for (String _mpn : _item.specifics.get("Manufacturer Part Number")) ors.add(MPNDao.Properties.Variations.like("%" + _mpn + "%"));
            // A row matches when its variations hold any of the MPNs; no _id is below 0.
            for (MPN aux : db().getMPNDao().queryBuilder().whereOr(MPNDao.Properties._id.lt(0), ors.get(0), ors.toArray(new WhereCondition[0])).build().list()) {
                JSONArray variations = new JSONArray(aux.getVariations());
                for (int k = 0; k < variations.length(); k++) {
                    JSONObject vv = variations.getJSONObject(k);
                    if (mpn.contains(vv.getString("mpn")) || mpn.contains(vv.getString("old mpn"))) {
                        String mk = aux.getMake();
                        String mdl = aux.getModel();
                        String sub = aux.getSubmodel();
                        int yr = aux.getYear();
                        if (!_item.compatibility.containsKey(mk)) _item.compatibility.put(mk, new TreeMap<String, Multimap<String, Integer>>());
                        Map<String, Multimap<String, Integer>> models = _item.compatibility.get(mk);
                        if (!models.containsKey(mdl)) models.put(mdl, TreeMultimap.<String, Integer>create());
                        models.get(mdl).put(sub, yr);
                        // Stops at the first matching variation, so each MPN row adds at most one
                        // fitment entry.
                        break;
                    }
                }
            }
        }

        // After listing, the flow returns to the vehicle picker, which clears _vehicle_id; _item
        // stays until the next starting point replaces it.
        eBay.list(MainActivity.this, getstr("token"), _item);

        selectvehicle();
    }

    @Override
    public void photosTaken(ArrayList<Uri> photos) {
        // Photos are replaced, not appended, as URI strings, and the preview is shown next.
        _item.photos = new ArrayList<>();
        for (Uri photo : photos) _item.photos.add(photo.toString());
        preview();
    }

    @Override
    public void conditionSelected(long tag_id, String comment) {
        _item.comment = comment;
        // The condition value sent with the listing comes from the chosen tag row's condition
        // field; the free-text comment is kept alongside it.
        _item.condition = db().getTagDao().loadByRowId(tag_id).getCondition();
        selectspecifics();
    }

    @Override
    public void specificSelected(String title, Multimap<String, String> specifics) {
        _item.title = title;
        _item.photos = new ArrayList<>();

        Vehicle v = db().getVehicleDao().loadByRowId(_vehicle_id);
        Part p = db().getPartDao().loadByRowId(_partid);
        // Order matters: the comment's $ITEMTITLE becomes the part title first, then the
        // template's $DESCRIPTION takes that comment, while the template's own $ITEMTITLE gets the
        // listing title. Example: comment "Used $ITEMTITLE", part "Mirror", title "Left mirror",
        // template "$TITLE: $DESCRIPTION" give "Left mirror: Used Mirror".
        _item.comment = _item.comment.replace("$ITEMTITLE", p.getTitle());
        _item.description = getstr("template")
                .replace("$TITLE", _item.title).replace("$DESCRIPTION", _item.comment)
                .replace("$ITEMTITLE", _item.title);
        // Vehicle placeholders are filled only when a vehicle row is found; otherwise they stay in
        // the text as written.
        if (v != null) _item.description =
                _item.description.replace("$MAKE", v.getMake()).replace("$MODEL", v.getModel())
                        .replace("$YEAR", Integer.toString(v.getYear()));
        // The fragment's specifics replace the item's entirely, so a scanned part number stays
        // only if the fragment returns it. Photos were reset above, so they come only from
        // photosTaken.
        _item.specifics = specifics;

        selectphotos();
    }

    /**
     * Builds an https URL with the stored token and fetches it on an AsyncTask. params hands over
     * the reload flag and consumer, since execute takes only the URL. The consumer runs on the
     * worker thread and is called only for a 2xx answer; an IOException becomes a toast in
     * onPostExecute. A malformed URI is only logged.
     */
    void motoauthrequest(final String path, boolean reload, Consumer<HttpURLConnection> consumer) {
        URIBuilder uri = new URIBuilder()
                .setScheme("https")
                .setHost("www.partsbackend.example")
                .setPath(path)
                .setParameter("token", getstr("token"));
        try {
            new AsyncTask<String, Integer, Pair<String, Exception>>() {
                private boolean reload;
                private Consumer<HttpURLConnection> consumer;

                AsyncTask<String, Integer, Pair<String, Exception>> params(boolean reload, Consumer<HttpURLConnection> consumer) {
                    this.reload = reload;
                    this.consumer = consumer;
                    return this;
                }

                @Override
                protected void onPostExecute(Pair<String, Exception> error) {
                    super.onPostExecute(error);
                    if (error != null) Toast.makeText(MainActivity.this,
                            "Failed to download " + error.first + ": " + error.second.toString(), Toast.LENGTH_LONG).show();
                }

                @Override
                protected Pair<String, Exception> doInBackground(String... params) {
                    String path = params[0];
                    URL url;
                    try {
                        url = new URL(path);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        // Every request carries this fixed version header.
                        conn.setRequestProperty("X-BriraRix-Version", "2017-05-21");
                        // The ETag of the last download is stored under the URL; unless a reload is forced, the server may answer "not modified"
                        String etag = getstr(path);
                        if (!reload && !etag.isEmpty()) conn.setRequestProperty("if-none-match", etag);
                        // A 304 "not modified" or any other non-2xx status leaves both the stored
                        // data and the stored ETag as they are.
                        if (conn.getResponseCode() / 100 == 2) {
                            etag = conn.getHeaderField("etag");
                            put(path, etag);
                            consumer.accept(conn);
                        }
                        conn.disconnect();
                        return null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return new Pair<>(path, e);
                    }
                }
            }.params(reload, consumer).execute(uri.build().toString());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void searchmpn(String mpn) {
        // Starts a new item whose only specific is the scanned part number; reload is forced, so
        // the lookup is always fetched fresh.
        _item = new eBay.Item();
        _item.specifics.put("Manufacturer Part Number", mpn);
        motoauthrequest("/mpn2part/" + mpn + "/", true, new Consumer<HttpURLConnection>() {
            @Override
            public void accept(HttpURLConnection connection) {
                try {
                    String s = CharStreams.toString(new InputStreamReader(connection.getInputStream()));
                    JSONArray array = new JSONArray(s);
                    // Collects part names and upper-cased vehicle type names from the server, then
                    // adds local part titles matched through MPN rows. The pattern wraps the
                    // number in double quotes, so it matches only when the number appears as a
                    // whole JSON string inside specifics.
                    Set<String> parts = new TreeSet<>(), types = new TreeSet<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        parts.add(obj.getString("part"));
                        types.add(obj.getString("vehicle").toUpperCase());
                    }
                    Cursor cur = db().getDatabase().rawQuery("select part,make,model,year from mpn where specifics like ?", new String[]{"%\"" + mpn + "\"%"});
                    // MPN rows hold part names lower-cased, so each is matched to its part's title
                    // with LIKE, which ignores case.
                    if (cur.moveToFirst()) do {
                        for (Part part : db().getPartDao().queryBuilder().where(PartDao.Properties.Title.like(cur.getString(0))).list())
                            parts.add(part.getTitle());
                    } while (cur.moveToNext());
                    cur.close();
                    // Runs on the worker thread; the part list is not opened once the activity has
                    // been destroyed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) return;
                    selectpart(types, parts);
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void buttonClicked(String data[], String title) {
        // A null data array means a vehicle-type button was clicked. These four types have no
        // vehicle steps and go straight to parts narrowed to that one type; any other type looks
        // up its letter and starts the year step.
        if (data == null) {
            switch (title) {
                case "Apparel":
                case "Aircraft":
                case "Tires & Accessories":
                case "Boat":
                    _item = new eBay.Item();
                    Set<String> types = new TreeSet<>();
                    types.add(title.toUpperCase());
                    selectpart(types, null);
                    break;
                default:
                    selectyear(_vehicle_types.get(title).first);
            }
            return;
        }
        // The data length shows how far the drill-down has gone, and the clicked title fills the
        // next field. Example: data ["S","2010"] with title "Honda" opens the model step.
        switch (data.length) {
            case 1:
                selectmake(data[0], title);
                break;
            case 2:
                selectmodel(data[0], data[1], title);
                break;
            case 3:
                selectsubmodel(data[0], data[1], data[2], title);
                break;
            case 4:
                // The type letter in data[0] is not part of this query. The first row found
                // becomes the chosen vehicle, and a fresh item starts with parts narrowed to that
                // vehicle's types.
                List<Vehicle> vehicles = db().getVehicleDao().queryBuilder().where(VehicleDao.Properties.Year.eq(data[1]),
                        VehicleDao.Properties.Make.eq(data[2]), VehicleDao.Properties.Model.eq(data[3]),
                        VehicleDao.Properties.Submodel.eq(title)).list();
                _vehicle_id = vehicles.get(0).get_id();
                _item = new eBay.Item();
                selectpart(vehicletypes(), null);
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Zero ids are left out; on restore, Bundle.getLong returns 0 for a missing key, so they
        // come back as 0.
        if (_vehicle_id != 0) outState.putLong(VEHICLE_ID, _vehicle_id);
        if (_partid != 0) outState.putLong(PART_ID, _partid);
        if (_item != null) {
            outState.putDouble(START_PRICE, _item.startprice);
            outState.putString(TITLE, _item.title);
            outState.putString(DESCRIPTION, _item.description);
            outState.putString(CONDITION, _item.condition);
            outState.putString(COMMENT, _item.comment);
            outState.putStringArrayList("photos", _item.photos);

            // Specifics are flattened into parallel key and value lists in entries() order, one
            // pair per value, which onCreate pairs back together by index.
            ArrayList<String> keys = new ArrayList<>(), values = new ArrayList<>();
            for (Map.Entry<String, String> pair : _item.specifics.entries()) {
                keys.add(pair.getKey());
                values.add(pair.getValue());
            }
            outState.putStringArrayList(SPECIFIC_KEYS, keys);
            outState.putStringArrayList(SPECIFIC_VALUES, values);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onFragmentInteraction(InventoryFragment fragment) {
        // Pops the top back-stack entry, which removes the inventory fragment pushed by inventory.
        getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    /**
     * Static nested, so it holds no hidden reference to the activity; the activity arrives as the
     * execute argument and comes back as the result. selectyear may later attach a waiting
     * activity, dialog and type letter.
     */
    private static class DownloadVehiclesTask extends AsyncTask<MainActivity, Integer, MainActivity> {
        /**
         * These three fields are written by selectyear on the UI thread and read in onPostExecute,
         * also on the UI thread.
         */
        MainActivity _activity;
        ProgressDialog _progress;
        String _vehicle_type = null;
        /**
         * Set when the download fails; onPostExecute then shows it instead of continuing to the
         * year step.
         */
        private Exception _error;

        @Override
        protected void onPostExecute(MainActivity activity) {
            super.onPostExecute(activity);
            // A user waiting on it is called back in the activity they wait in.
            if (_activity != null) activity = _activity;
            // The activity that started it is gone, often before the download began, so the next
            // one starts its own.
            if (activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
                __dlvehiclestask = null;
                return;
            }

            // After an error the task stays in the static field, so onCreate starts no new
            // download in this process; selectyear starts one when vehicles are asked for.
            if (_error != null) {
                Toast.makeText(activity, _error.toString(), Toast.LENGTH_LONG).show();
                // The dialog exists only if selectyear attached one while the download ran.
                if (_progress != null) _progress.hide();
            }
            else if (_vehicle_type != null) {
                activity.selectyear(_vehicle_type);
                _progress.hide();
                __dlvehiclestask = null;
            }
        }

        @Override
        protected MainActivity doInBackground(MainActivity... args) {
            try {
                URL url = new URL("https://www.partsbackend.example/media/vehicles.json");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                String etag = args[0].getstr("vehicles-etag");

                VehicleDao dao = args[0].db().getVehicleDao();
                // The ETag is sent only when one is stored and more than 40000 vehicles are
                // stored; otherwise the full file is requested.
                if (!etag.isEmpty() && dao.count() > 40000) conn.setRequestProperty("if-none-match", etag);
                // These checks run before getResponseCode, which is what sends the request, so no
                // download starts for an activity that is already leaving.
                if (args[0].isFinishing()) return args[0];
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && args[0].isDestroyed()) return args[0];
                // On a 2xx answer the table is emptied and the new ETag stored before parsing
                // begins; any other status leaves the stored vehicles as they are.
                if (conn.getResponseCode() / 100 == 2) try {
                    dao.deleteAll();
                    etag = conn.getHeaderField("etag");
                    args[0].put("vehicles-etag", etag);
                    JsonReader reader = new JsonReader(new InputStreamReader(new BufferedInputStream(conn.getInputStream())));
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String type = reader.nextName();
                        // One batch per top-level type, nested below it as year, then make, then
                        // model, then submodel, then fields. The year name is parsed as an
                        // integer.
                        List<Vehicle> list = new ArrayList<>();
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String year = reader.nextName();
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String make = reader.nextName();
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    String model = reader.nextName();
                                    reader.beginObject();
                                    while (reader.hasNext()) {
                                        String submodel = reader.nextName();
                                        long id = 0;
                                        String types = null, keywords = null, title = null;
                                        reader.beginObject();
                                        while (reader.hasNext()) {
                                            String field = reader.nextName();
                                            if (field.equals("id") && reader.peek() != JsonToken.NULL) id = reader.nextLong();
                                            else if (field.equals("title") && reader.peek() != JsonToken.NULL) title = reader.nextString();
                                            else if (field.equals("keywords") && reader.peek() != JsonToken.NULL) keywords = reader.nextString();
                                            else if (field.equals("type") && reader.peek() != JsonToken.NULL) types = reader.nextString();
                                            else reader.skipValue();
                                        }
                                        reader.endObject();
                                        // A missing id stays 0. insertOrReplace keys rows by id,
                                        // so a vehicle listed under two types ends up with the
                                        // values of the type inserted later.
                                        list.add(new Vehicle(id, type, Integer.parseInt(year), make, model, submodel, title, keywords, types));
                                    }
                                    reader.endObject();
                                }
                                reader.endObject();
                            }
                            reader.endObject();
                        }
                        reader.endObject();
                        // Stops between types once the activity is finishing. Types already
                        // inserted stay. A recreated activity (rotation) starts no download of its
                        // own, so this one goes on.
                        if (args[0].isFinishing()) return args[0];
                        args[0].db().getVehicleDao().insertOrReplaceInTx(list);
                    }
                    reader.endObject();
                } finally {
                    conn.disconnect();
                }
            } catch (IOException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                _error = e;
            }
            return args[0];
        }
    }

    /**
     * Reads a JSON array of tags and stamps each one with this handler's type number. Only rows of
     * that type are replaced, and only after the whole array has parsed. An IOException, which
     * includes malformed JSON, ends in fatal on the UI thread.
     */
    private class TagsResponseHandler implements Consumer<HttpURLConnection> {
        private final Integer type;

        TagsResponseHandler(Integer type) {
            this.type = type;
        }

        @Override
        public void accept(HttpURLConnection connection) {
            try {
                JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream()));
                reader.beginArray();
                List<Tag> tags = new ArrayList<>();
                while (reader.hasNext()) {
                    Tag tag = new Tag();
                    tag.setType(type);
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        if (name.equals("title") && reader.peek() != JsonToken.NULL) {
                            tag.setTitle(reader.nextString());
                        } else if (name.equals("group") && reader.peek() != JsonToken.NULL) {
                            tag.setGroup(reader.nextString());
                        } else if (name.equals("description") && reader.peek() != JsonToken.NULL) {
                            tag.setDescription(reader.nextString());
                        } else if (name.equals("condition") && reader.peek() != JsonToken.NULL) {
                            tag.setCondition(reader.nextString());
                        } else if (name.equals("order") && reader.peek() != JsonToken.NULL) {
                            tag.setOrder(reader.nextInt());
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    tags.add(tag);
                }
                reader.endArray();
                db().getTagDao().queryBuilder().where(TagDao.Properties.Type.eq(type)).buildDelete().executeDeleteWithoutDetachingEntities();
                db().getTagDao().insertInTx(tags);
            } catch (final IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fatal("Failed to load parts: " + e.toString());
                    }
                });
            }
        }
    }
}
