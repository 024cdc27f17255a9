/*
 * Extends VehicleFragment to fill in its view fields and click handlers once the layout exists.
 * onCreate registers this object with its own notifier while init_ runs, then puts back the
 * previous notifier. onViewCreated fires that notifier, which calls onViewChanged: it looks up the
 * table and mpn views, attaches the search and scan listeners, and runs init(). onDestroyView
 * clears those references so the fragment holds no destroyed view. FragmentBuilder_ creates the
 * fragment with the builder's arguments.
 */
package com.brirarix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Builds VehicleFragment and binds its table, the MPN field and the search and scan clicks.
 */
public final class VehicleFragment_
    extends VehicleFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this fragment's notifier makes init_'s registration land on it; the old
        // notifier is restored afterwards so whatever was using it keeps it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Before onCreateView or after onDestroyView there is no content view, so lookups return
        // null instead of throwing.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeping the inflated view lets findViewById, which onViewChanged reaches through
        // HasViews, search it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view and bound widgets here means a fragment kept after its view is gone
        // does not hold on to the old hierarchy.
        contentView_ = null;
        _table = null;
        mpn = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super so the hierarchy is in place; this is what triggers onViewChanged.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static VehicleFragment_.FragmentBuilder_ builder() {
        return new VehicleFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        _table = ((TableLayout) hasViews.findViewById(R.id.table));
        mpn = ((EditText) hasViews.findViewById(R.id.mpn));
        View view_search = hasViews.findViewById(R.id.search);
        // A layout without a search button simply gets no listener, rather than failing.
        if (view_search!= null) {
            view_search.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    VehicleFragment_.this.search();
                }
            }
            );
        }
        View view_scan = hasViews.findViewById(R.id.scan);
        if (view_scan!= null) {
            view_scan.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    VehicleFragment_.this.scan();
                }
            }
            );
        }
        // Runs last, so _table and mpn are already assigned when init() starts.
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<VehicleFragment_.FragmentBuilder_, VehicleFragment>
    {


        @Override
        public VehicleFragment build() {
            VehicleFragment_ fragment_ = new VehicleFragment_();
            // args is the builder's Bundle, so values put on the builder come back from
            // getArguments().
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
