/*
 * Lets the user pick conditions for a part from the tag table, shown as an expandable list grouped
 * by tag group, and builds a description text from the checked tags. init clears all checks, loads
 * the groups allowed for the part, and binds an adapter whose children come from a query per
 * group. Type 1 tags act as a single choice and type 2 as multiple choice. Each tap toggles the
 * tag's checked column in the database, rebuilds the text in the condition field, and refreshes
 * the list. The Next menu item hands the selected type 1 tag id and the edited text to the
 * activity.
 */
package com.brirarix;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.Toast;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.greendao.database.Database;

@EFragment
public class ConditionsFragment extends Fragment {

    /**
     * Row id of the chosen single-choice tag; -1 means none yet, which Next reports with a toast.
     */
    private long _selectedid = -1;

    interface ConditionListener {
        void conditionSelected(long tag, String conditions);
    }

    /**
     * View of the currently checked single-choice row, kept so it can be unchecked when another is
     * picked.
     */
    private CheckedTextView _selection = null;

    private DaoSession db;
    private ConditionListener mListener;
    private SimpleCursorTreeAdapter adapter;
    private TypedValue _single_mark, _multiple_mark;

    @ViewById
    ExpandableListView conditions;
    @ViewById
    EditText condition;

    public static final String GROUPS = "groups";
    /**
     * Argument key for the row id of the part whose conditions are edited.
     */
    public static final String PART_ID = "part id";

    @AfterViews
    void init()
    {
        db = Util.db(getContext());
        Database conn = db.getDatabase();
        // Each session starts with no checked tags, since check state is stored in the table
        // itself.
        conn.execSQL("update tag set checked=0");

        String groups = db.getPartDao().loadByRowId(getArguments().
                getLong(PART_ID)).getGroups();
        Set<String> filter = new HashSet<>();
        // Groups are a comma-separated list; a null value leaves the filter empty, which admits
        // every group.
        if(groups != null)
            Collections.addAll(filter, groups.split(","));

        MatrixCursor ga = new MatrixCursor(new String[]{"_id",
                "TITLE", "type"});

        // One row per group with its lowest tag type, ordered so groups holding type 1 tags come
        // first.
        Cursor c = conn.rawQuery("select distinct \"group\", min(type) as type from " +
                "tag where type in (1,2) group by \"group\""
                + " order by type", null);

        if(c.moveToFirst()) do {
            // The cursor position serves as the group _id; the type column later decides which
            // groups open expanded.
            if(filter.isEmpty() || filter.contains(c.getString(0)))
                ga.addRow(new Object[]{c.getPosition(),
                        c.getString(0), c.getInt(1)});
        } while (c.moveToNext());

        c.close();

        String[] gf = new String[]{"TITLE"};
        int[] gt = new int[]{android.R.id.text1};

        _single_mark = new TypedValue();
        _multiple_mark = new TypedValue();
        // Theme indicators for radio-style and checkbox-style marks, resolved once and reused for
        // every child row.
        getContext().getTheme().resolveAttribute(android.R.attr.listChoiceIndicatorSingle,
                _single_mark, true);
        getContext().getTheme().resolveAttribute(android.R.attr.listChoiceIndicatorMultiple,
                _multiple_mark, true);

        adapter = new SimpleCursorTreeAdapter(getContext(),
                ga, android.R.layout.simple_expandable_list_item_1, gf, gt,
                android.R.layout.simple_list_item_multiple_choice, gf, gt) {
            // Last mark drawable applied to each recycled row view.
            Map<CheckedTextView, Integer> marks = new HashMap<>();

            @Override
            protected void bindChildView(View view, Context context, Cursor cursor,
                                         boolean isLastChild) {
                CheckedTextView ctv = (CheckedTextView) view;
                // Child cursor columns are _id, title, type, checked; type 1 shows the radio mark,
                // any other type the checkbox, and the checked column sets the state.
                setmark(ctv, cursor.getInt(2) == 1 ? _single_mark.resourceId :
                        _multiple_mark.resourceId);
                ctv.setChecked(cursor.getInt(3) != 0);
                super.bindChildView(view, context, cursor, isLastChild);
            }

            // only reset the check mark drawable when it changes
            private void setmark(CheckedTextView ctv, int mark) {
                if(!marks.containsKey(ctv) || marks.get(ctv) != mark) {
                    ctv.setCheckMarkDrawable(mark);
                    marks.put(ctv, mark);
                }
            }

            @Override
            protected Cursor getChildrenCursor(Cursor cursor) {
                // Children of a group are its type 1 and 2 tags, matched by the group title in
                // column 1 of the group cursor.
                return db.getDatabase().rawQuery("select _id, title, type, checked from tag" +
                                " where \"group\"=? and type in (1,2)",
                        new String[]{cursor.getString(1)});
            }
        };

        conditions.setAdapter(adapter);

        // Groups whose lowest type is 1 start expanded so the single choice is visible at once.
        for(int i = 0; i < adapter.getGroupCount(); i++)
            if(adapter.getGroup(i).getInt(2) == 1)
                conditions.expandGroup(i);
        conditions.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view,
                                        int groupPosition, int childPosition, long l) {
                CheckedTextView ctv = (CheckedTextView)view;
                Tag value = db.getTagDao().loadByRowId(l);
                Database conn = db.getDatabase();
                // Once a choice exists, a type 1 tap clears every type 1 check before the toggle
                // below, so at most one stays checked and tapping the current choice again leaves
                // it checked.
                if(value.getType() == 1)
                {
                    if(_selection != null)
                    {
                        _selection.setChecked(false);
                        conn.execSQL("update tag set checked=0 where type=1");
                    }
                    _selection = ctv;
                    _selectedid = l;
                }
                // The toggle is done in SQL, so the table, not the view, holds the check state the
                // adapter rebinds from.
                conn.execSQL("update tag set checked=not checked where _id=?",
                        new Object[] {value.get_id()});
                String text = "";
                // Descriptions of all checked tags, joined by single spaces and ordered by type
                // and then by the order column.
                Cursor c = conn.rawQuery("select description from tag where checked order by " +
                        "type, \"order\"", null);
                if(c.moveToFirst())
                {
                    do {
                        if (!text.isEmpty())
                            text += " ";
                        text += c.getString(0);
                    } while(c.moveToNext());
                }
                c.close();

                // Any $ITEMTITLE placeholder in the descriptions is replaced with the part's
                // title.
                condition.setText(text.replace("$ITEMTITLE", db.getPartDao().loadByRowId(
                        getArguments().getLong(PART_ID)).getTitle()));
                // Invalidating makes the adapter rebind children from fresh queries so the marks
                // match the table.
                adapter.notifyDataSetInvalidated();
                // Returning false leaves the click unconsumed.
                return false;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called and add the Next item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem next = menu.add("Next");
        next.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        next.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(_selectedid < 0)
                    Toast.makeText(getContext(), "Condition not selected",
                        Toast.LENGTH_SHORT).show();
                else
                    mListener.conditionSelected(_selectedid,
                        condition.getText().toString());
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_conditions, container, false);
    }

    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);
        // Throws when the host activity does not implement ConditionListener.
        if(!(activity instanceof ConditionListener))
            throw new RuntimeException(activity.toString() + " must implement ConditionListener");
        mListener = (ConditionListener)activity;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
        // The session's database is closed on detach and the session dropped; init obtains a new
        // one through Util.db.
        db.getDatabase().close();
        db = null;
    }
}
