/*
 * Helps the user choose a price for a part by showing prices from two eBay searches: one fills the
 * sold list and the other fills the active list. init() runs once the views are bound. It links
 * the seek bar to the price field, seeds the price and the keywords from the part in the
 * arguments, and calls search(). Each search reply is parsed from XML into a list sorted by price.
 * Tapping a row copies its price into the seek bar and the field. The "Next" menu item parses the
 * field and passes the value to the host activity's PriceListener.
 */
package com.brirarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link PriceListener} interface
 * to handle interaction events.
 */
@EFragment
public class PriceFragment extends Fragment {
    /**
     * Keys into the arguments bundle; PART_ID and POSTAL_CODE are read on every run, while QUERY,
     * if present, wins over VEHICLE_ID when seeding the keywords.
     */
    public static final String VEHICLE_ID = "vehicle id";
    public static final String PART_ID = "part id";
    public static final String QUERY = "query";
    public static final String POSTAL_CODE = "postal code";

    @ViewById
    ListView sold;
    @ViewById
    ListView active;
    @ViewById
    SeekBar seekBar;
    @ViewById
    EditText price;
    @ViewById
    EditText keywords;

    /**
     * Set in onAttach and cleared in onDetach; only the Next menu handler calls it.
     */
    private PriceListener mListener;

    public PriceFragment() {
        // Required empty public constructor
    }

    @Click
    void search() {
        // The current text of the keywords field is read on each call, so edits the user makes
        // change the next query.
        String keywords = this.keywords.getText().toString();
        String zip = getArguments().getString(POSTAL_CODE);
        // Both requests go out at once and each handler writes only its own list, so the order in
        // which the replies arrive does not matter.
        eBay.search(getContext(), keywords, false, false, zip, 9, 999,
                new SearchResponseHandler(false));
        eBay.search(getContext(), keywords, true, true, zip, 9, 999,
                new SearchResponseHandler(true));
    }

    @AfterViews
    void init() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The toast is kept so each progress change cancels the previous one instead of
            // queuing many toasts.
            Toast _toast = null;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                price.setText(Integer.toString(progress));
                if (_toast != null) _toast.cancel();
                _toast = Toast.makeText(PriceFragment.this.getContext(),
                        Integer.toString(progress), Toast.LENGTH_SHORT);
                _toast.show();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        DaoSession ds = Util.db(getContext());
        Part pt = ds.getPartDao().loadByRowId(getArguments().getLong(PART_ID));
        // Integer midpoint of the part's price range, for example min 10 and max 25 gives 35 / 2 =
        // 17.
        price.setText(Integer.toString((pt.getMinprice().intValue() + pt.getMaxprice().intValue()) / 2));
        // Precedence is QUERY, then vehicle keywords plus part keywords joined by a space (for
        // example "civic" and "alternator" give "civic alternator"), then the part keywords alone.
        if (getArguments().containsKey(QUERY))
            keywords.setText(getArguments().getString(QUERY));
        else if (getArguments().containsKey(VEHICLE_ID)) {
            Vehicle v = ds.getVehicleDao().loadByRowId(getArguments().getLong(VEHICLE_ID));
            keywords.setText(v.getKeywords() + ' ' + pt.getKeywords());
        } else
            keywords.setText(pt.getKeywords());
        // The search starts only after the keywords are seeded, so the first query uses that text.
        search();
        active.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The pair's first element is the price string. setProgress truncates it ("12.99"
                // gives 12) and its listener writes "12" into the field, so the next line then
                // restores the exact "12.99".
                String v = activeadapter.getItem(i).first;
                seekBar.setProgress((int)Float.parseFloat(v));
                price.setText(v);
            }
        });
        sold.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String v = soldadapter.getItem(i).first;
                seekBar.setProgress((int)Float.parseFloat(v));
                price.setText(v);
            }
        });
    }

    /**
     * Kept so the row click listeners can map a position back to its price; each search reply
     * replaces the matching adapter.
     */
    ArrayAdapter<Pair<String, String>> soldadapter;
    ArrayAdapter<Pair<String, String>> activeadapter;

    private class SearchResponseHandler extends AsyncHttpResponseHandler {
        /**
         * True means the reply fills the sold list and sorts it from highest to lowest price;
         * false fills the active list from lowest to highest.
         */
        private final boolean fillsold;

        SearchResponseHandler(boolean p_fillsold) {
            fillsold = p_fillsold;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Document doc = Util.parsexml(responseBody);
            // A null context means the fragment is no longer attached, and the adapter cannot be
            // built without one, so the reply is ignored.
            if (doc != null && getContext() != null) {
                List<Pair<String, String>> data = new ArrayList<>();
                // The adapter is backed by data, so a.add also appends to data, and sorting data
                // below reorders the rows.
                ArrayAdapter<Pair<String, String>> a = new ArrayAdapter<Pair<String, String>>(
                        PriceFragment.this.getContext(),
                        android.R.layout.simple_list_item_1,
                        data) {
                    @Override
                    @NonNull
                    public View getView(int position, @Nullable View convertView,
                                        @NonNull ViewGroup parent) {
                        // A null convertView gives every row a new view. The image callback below
                        // holds onto its TextView, so a reused row could otherwise receive a late
                        // image meant for another item.
                        View v = super.getView(position, null, parent);
                        TextView text = (TextView)v.findViewById(android.R.id.text1);
                        Pair<String, String> item = getItem(position);
                        text.setText(item.first);
                        text.setTextSize(11);
                        text.setGravity(Gravity.TOP | Gravity.LEFT);
                        // The height of 320 pixels, with the text placed top-left, leaves room for
                        // the thumbnail that is set later as the row's background.
                        text.setHeight(320);
                        text.setTextColor(Color.BLACK);
                        if (item.second != null) {
                            // An anonymous listener cannot take constructor arguments, so setView
                            // hands it the row's TextView and returns the listener inline. A
                            // failed or cancelled load leaves the row without a background.
                            ImageLoader.getInstance().loadImage(item.second, new ImageLoadingListener() {
                                private TextView view;

                                ImageLoadingListener setView(TextView view) {
                                    this.view = view;
                                    return this;
                                }

                                @Override
                                public void onLoadingStarted(
                                        String imageUri, View view) {}
                                @Override
                                public void onLoadingFailed(
                                        String imageUri, View view,
                                        FailReason failReason) {}
                                @Override
                                public void onLoadingComplete(
                                        String imageUri, View view, Bitmap loadedImage) {
                                    this.view.setBackgroundDrawable(new BitmapDrawable(loadedImage));
                                }
                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {}
                            }.setView(text));
                        }
                        return v;
                    }
                };
                // Each item contributes its first convertedCurrentPrice text and, when present,
                // its first galleryURL; a null URL means no image is loaded for that row.
                NodeList itemElems = doc.getElementsByTagName("item");
                for (int i = 0; i < itemElems.getLength(); i++) {
                    Element itemElem = (Element) itemElems.item(i);
                    String price = itemElem.getElementsByTagName("convertedCurrentPrice")
                            .item(0).getTextContent();
                    String url = null;
                    NodeList galleries = itemElem.getElementsByTagName("galleryURL");
                    if (galleries.getLength() > 0)
                        url = galleries.item(0).getTextContent();
                    a.add(new Pair<>(price, url));
                }
                // The difference of the parsed prices is reduced to -1, 0 or 1. For 5.5 and 12.0,
                // d is -6.5, so the active list puts 5.5 first and the sold list, by negating,
                // puts 12.0 first.
                Collections.sort(data, new Comparator<Pair<String, String>>() {
                    @Override
                    public int compare(Pair<String, String> p1, Pair<String, String> p2) {
                        float d = Float.parseFloat(p1.first) - Float.parseFloat(p2.first);
                        if (fillsold)
                            return (int)-Math.signum(d);
                        return (int)Math.signum(d);
                    }
                });
                // The adapter is always stored, but it is attached only if the list view still
                // exists, since the view may have been destroyed while the request was running.
                if (fillsold) {
                    soldadapter = a;
                    if (sold != null) sold.setAdapter(a);
                } else {
                    activeadapter = a;
                    if (active != null)
                        active.setAdapter(a);
                }
            }
        }

        @Override
        public void onFailure(
                int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // The toast is shown only while the fragment is attached, because Toast needs a
            // context.
            if (getContext() != null)
                Toast.makeText(
                        PriceFragment.this.getContext(), "Search failed: " + error.toString(),
                        Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu is not invoked, and the Next item
        // never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem next = menu.add("Next");
        next.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        next.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // An empty field returns false after a toast. Text such as "12.5" is passed on as
                // 12.5f and returns true. Text that does not parse raises NumberFormatException,
                // which is shown in a toast and also returns true.
                try {
                    String ps = price.getText().toString();
                    if (ps.isEmpty()) {
                        Toast.makeText(PriceFragment.this.getContext(), "Price not set",
                                Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    mListener.priceSet(Float.parseFloat(ps));
                    return true;
                } catch (NumberFormatException e) {
                    Toast.makeText(PriceFragment.this.getContext(), "Invalid price: " + e.toString(),
                            Toast.LENGTH_SHORT).show();
                    return true;
                }
            }
        });
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_price, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement PriceListener; any other host fails at attach time with a
        // RuntimeException.
        if (context instanceof PriceListener) {
            mListener = (PriceListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement PriceListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener stops a detached fragment from holding a reference to its former
        // activity.
        mListener = null;
    }

    /**
     * Receives the price the user confirmed with the Next item.
     */
    interface PriceListener {
        void priceSet(float price);
    }
}
