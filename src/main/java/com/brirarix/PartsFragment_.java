/*
 * Wires up PartsFragment's views. It registers itself for view-change notification in onCreate,
 * and once onViewCreated fires it looks up the grid and search box and calls init. It also keeps
 * the inflated view for findViewById, clears the view fields on destroy, and offers a builder that
 * attaches arguments.
 */
package com.brirarix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PartsFragment_
    extends PartsFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The shared notifier is swapped for this fragment's own while init_ registers, then
        // restored, so the registration lands only on onViewChangedNotifier_.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // super runs first so that PartsFragment can close the grid's cursor while _grid is still
        // set. The fields are nulled only afterwards.
        super.onDestroyView();
        contentView_ = null;
        _grid = null;
        search = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static PartsFragment_.FragmentBuilder_ builder() {
        return new PartsFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The view fields get their values here, and init is called only after both lookups
        // because it uses them.
        _grid = ((GridView) hasViews.findViewById(R.id.grid));
        search = ((EditText) hasViews.findViewById(R.id.search));
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<PartsFragment_.FragmentBuilder_, PartsFragment>
    {


        @Override
        public PartsFragment build() {
            PartsFragment_ fragment_ = new PartsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
