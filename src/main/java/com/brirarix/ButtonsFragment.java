/*
 * Builds a grid of text buttons from a list of titles passed in the fragment arguments, adds
 * optional icons, and forwards each tap to the hosting activity. onAttach requires the activity to
 * implement ButtonListener and keeps it until onDetach. init runs once the table view is bound; it
 * creates one TextView per title and then packs them row by row into the table. The column count
 * comes from the square root of the button count, adjusted for orientation and for whether icons
 * exist, and the last row is padded so all rows split their width the same way.
 */
package com.brirarix;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class ButtonsFragment extends Fragment {

    /**
     * Argument keys: TITLES holds the button labels, ICONS optional drawable ids read in step with
     * the titles, DATA a string array passed unchanged with every click.
     */
    public static final String TITLES = "titles";
    public static final String ICONS = "icons";
    public static final String DATA = "data";
    private ButtonListener mListener;

    @ViewById(R.id.table)
    protected TableLayout _table;
    /**
     * Row currently being filled; addrow replaces it, so buttons always go into the most recently
     * added row.
     */
    private TableRow _row;
    /**
     * Width 0 with weight 1 gives every cell in a row an equal share of the row width, whatever
     * its text length.
     */
    TableRow.LayoutParams _params = new TableRow.LayoutParams(0,
            TableRow.LayoutParams.MATCH_PARENT, 1f);

    interface ButtonListener {
        void buttonClicked(String[] data, String title);
    }

    @AfterViews
    protected void init()
    {
        // Buttons are collected first so the column count can be computed from the total before
        // any is placed.
        List<TextView> cells = new ArrayList<TextView>();

        ArrayList<String> titles = getArguments().getStringArrayList(TITLES);
        ArrayList<Integer> icons = getArguments().getIntegerArrayList(ICONS);

        int i = 0;
        for(String title: titles)
        {

            final TextView button = addbtn(getContext(), title);
            cells.add(button);

            // When icons are given, the list is read once per title through the counter i.
            if(icons != null)
            {
                Resources res = getResources();
                Drawable icon = res.getDrawable(icons.get(i++));
                // Icon height is one twentieth of the screen height, and width is scaled to keep
                // the drawable's aspect ratio: a 48x24 icon on a 1920-pixel-high screen gets size
                // 96 and bounds 192x96.
                int size = Resources.getSystem().getDisplayMetrics().heightPixels/20;
                icon.setBounds(0, 0, icon.getIntrinsicWidth()*size/icon.getIntrinsicHeight(), size);
                // Landscape puts the icon left of the text and pads the left edge; portrait puts
                // it above and pads the top, each by half the icon size.
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    button.setCompoundDrawables(icon, null, null, null);
                    button.setPadding(size/2, 0, 0, 0);
                }
                else
                {
                    button.setCompoundDrawables(null, icon, null, null);
                    button.setPadding(0, size/2, 0, 0);
                }
            }

            // The anonymous listener stores its own label through value(), which returns the
            // listener so it can be built inline; each button thus reports its own title.
            button.setOnClickListener(new View.OnClickListener() {
                String label;
                View.OnClickListener value(String val) {
                    label = val;
                    return this;
                }

                @Override
                public void onClick(View view) {
                   mListener.buttonClicked(getArguments().getStringArray(DATA), label);
                }
            }.value(title));
        }
        // The first row is added only after all buttons exist, so the table gets rows only in the
        // layout pass below.
        addrow();

        // An empty titles list still shows one placeholder cell, which has no click listener.
        if(cells.isEmpty())
            cells.add(addbtn(getContext(), "No matches"));

        // Example: 9 buttons give 3 columns; landscape widens that to 3.75, so rows hold 4;
        // portrait without icons halves it to 1.5, so rows hold 2. Comparing child counts with a
        // double makes the effective column count the ceiling.
        double columns = Math.sqrt(cells.size());
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            columns = columns*5/4;
        else
        if(icons == null)
            columns /= 2;

        for (TextView button: cells)
        {
            button.setBackgroundResource(R.drawable.btnbg);
            // A new row starts once the current one has reached the column count.
            if(_row.getChildCount() >= columns)
                addrow();

            _row.addView(button, _params);
        }

        // pad the last row with empty cells
        while(_row.getChildCount() < columns)
        {
            TextView dummy = new TextView(getContext());
            dummy.setBackgroundResource(R.drawable.btnbg);
            _row.addView(dummy, _params);
        }
    }

    /**
     * Each row has height 0 and weight 1 so all rows share the table height evenly; measuring with
     * the largest child keeps cells in a row the same size.
     */
    private void addrow()
    {
        _row = new TableRow(getContext());
        _row.setMeasureWithLargestChildEnabled(true);
        _table.addView(_row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                0, 1f));
    }

    /**
     * Creates a centered, single-line white label; callers add the background and click handling.
     */
    private TextView addbtn(Context context, String title)
    {
        TextView button = new TextView(context);
        button.setGravity(Gravity.CENTER);
        button.setText(title);
        button.setTextColor(Color.WHITE);
        button.setTextSize(20);
        button.setSingleLine();
        return button;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_buttons, container, false);
    }

    /**
     * Throws a RuntimeException when the host activity does not implement ButtonListener, so a
     * listener is always available while the fragment is attached.
     */
    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);
        if(!(activity instanceof ButtonListener))
            throw new RuntimeException(activity.toString() + " must implement PriceListener");
        mListener = (ButtonListener)activity;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared on detach so the fragment keeps no reference to the old activity.
        mListener = null;
    }
}
