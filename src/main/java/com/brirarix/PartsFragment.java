/*
 * Shows parts from the PART table in a grid and reports a tapped part's _id to the host activity.
 * The rows are filtered by the group types and optional part titles in the fragment's arguments,
 * and by the text in the search box. init runs once the views are bound: it builds the list and
 * rebuilds it after every edit of the search text. updatelist assembles one SQL string and a
 * parallel parameter list, so placeholders and values must be appended in the same order. Each
 * rebuild swaps in a new cursor adapter and closes the old adapter's cursor, and onDestroyView
 * closes the last one.
 */
package com.brirarix;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.greendao.database.Database;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link PartsFragment.PartSelectedListener} interface
 * to handle interaction events.
 */
@EFragment
public class PartsFragment extends Fragment {

    /**
     * Argument keys. TYPES holds the group names to show, and PARTS is an optional list of allowed
     * titles; updatelist reads both from getArguments on every rebuild.
     */
    public static final String TYPES = "types";
    public static final String PARTS = "parts";

    /**
     * Both views are assigned in PartsFragment_ before init runs, and set back to null there when
     * the view is destroyed.
     */
    @ViewById(R.id.grid)
    GridView _grid;
    @ViewById
    EditText search;

    private PartSelectedListener mListener;

    public PartsFragment()
    {
    }

    /**
     * The first list is built before the watcher is attached. After that, every change to the
     * search text reruns the whole query.
     */
    @AfterViews
    void init()
    {
        updatelist();

        search.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable e) {
                updatelist();
            }
        });

        _grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // The id passed here is the row's _id column, which SimpleCursorAdapter uses as
                // the item id, so the listener receives the part's primary key.
                mListener.partselected(id);
            }
        });
    }

    void updatelist() {

        Set<String> types = new TreeSet<String>();
        Collections.addAll(types, getArguments().getStringArray(TYPES));

        List<String> parms = new ArrayList<String>();

        Database db = Util.db(getContext()).getDatabase();

        Cursor cur = db.rawQuery("select distinct \"group\" from part", null);
        if (cur.moveToFirst())
            do {
                String s = cur.getString(0);
                if (s != null) {
                    // A group value is a comma-separated list. When any piece of it is a requested
                    // type, the whole stored string becomes an IN parameter: for types {wheel} and
                    // group "wheel,tire", the value "wheel,tire" is added. Pieces are not trimmed,
                    // so " wheel" would not match.
                    for (String g : s.split(",")) {
                        if (types.contains(g)) {
                            parms.add(s);
                            break;
                        }
                    }
                }
            } while (cur.moveToNext());
        cur.close();
        // "*" keeps at least one placeholder in the IN list even when no group matched, and it
        // also matches rows whose group is exactly "*".
        parms.add("*");

        String qs = "";
        for (int i = 0; i < parms.size(); ++i) {
            if (!qs.isEmpty()) qs += ",";
            qs += "?";
        }

        // Rows with a NULL group are included whatever the requested types.
        String sql = "select _id, image, title, variations from part where (\"group\" in (" + qs + ") or \"group\" is null)";

        String[] parts = getArguments().getStringArray(PARTS);
        if (parts != null) {
            sql += " and title in (";
            boolean first = true;
            for (String part : parts) {
                if (first) first = false; else sql += ",";
                sql += "?";
                parms.add(part);
            }
            sql += ")";
        }

        // The search text is lower-cased and wrapped in % for a substring match. The same value is
        // added twice, once for each placeholder.
        if (!search.getText().toString().isEmpty()) {
            sql += " and (lower(title) like ? or listing_title like ?)";
            parms.add("%" + search.getText().toString().toLowerCase() + "%");
            parms.add("%" + search.getText().toString().toLowerCase() + "%");
        }

        // Without a title list, any title named in a matched row's variations list is hidden from
        // the grid. The pre-query runs with only the parameters gathered so far, before the NOT IN
        // placeholders exist, so the counts still match. For variations "A,B", the final query
        // gets title not in (?,?) bound to A and B.
        if(parts == null) {

            // get all the possible variations
            Cursor c = db.rawQuery(sql, parms.toArray(new String[0]));

            Set<String> variations = new TreeSet<String>();
            if (c.moveToFirst())
                do {
                    if (c.getString(3) != null) {
                        String[] vars = c.getString(3).split(",");
                        Collections.addAll(variations, vars);
                    }
                } while (c.moveToNext());
            c.close();

            sql += " and title not in (";
            boolean first = true;
            for (String var : variations) {
                if (first) first = false; else sql += ",";
                sql += "?";
                parms.add(var);
            }
            sql += ")";
        }

        sql += " order by lower(title)";

        Cursor cursor = db.rawQuery(sql, parms.toArray(new String[0]));

        // Title fills R.id.text and Image fills R.id.img. For the image slot the adapter calls
        // setViewImage with the stored image value, which is appended to a fixed base address and
        // loaded through ImageLoader.
        String col[] = new String[]{PartDao.Properties.Title.columnName, PartDao.Properties.Image.columnName};
        SimpleCursorAdapter sca;
        sca = new SimpleCursorAdapter(getContext(), R.layout.listitem, cursor, col, new int[]{R.id.text, R.id.img}) {
            @Override
            public void setViewImage(ImageView v, String s) {
                ImageLoader.getInstance().displayImage("http://www.parts-media.example/media/" + s, v);
            }
        };
        // The previous adapter's cursor goes with it.
        if (_grid.getAdapter() != null) ((SimpleCursorAdapter) _grid.getAdapter()).getCursor().close();
        _grid.setAdapter(sca);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // init() makes a new cursor when the view comes back.
        if (_grid.getAdapter() != null) ((SimpleCursorAdapter) _grid.getAdapter()).getCursor().close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_parts, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement PartSelectedListener; any other context fails here rather than
        // at the first tap.
        if (context instanceof PartSelectedListener) {
            mListener = (PartSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement PartSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface PartSelectedListener {
        void partselected(Long _id);
    }
}
