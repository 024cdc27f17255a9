/*
 * Subclass of ButtonsFragment that binds the table view and then calls init once the fragment's
 * view exists. onCreate installs its own notifier while registering itself as listener, then
 * restores the previous one. onCreateView keeps the inflated root so findViewById can search it.
 * onViewCreated fires the notifier, which makes onViewChanged assign _table and run init, and
 * onDestroyView drops the view references. FragmentBuilder_ creates instances that carry the
 * argument bundle.
 */
package com.brirarix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ButtonsFragment_
    extends ButtonsFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap makes registerOnViewChangedListener in init_ attach this fragment to its own
        // notifier rather than to whichever notifier was active before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null before onCreateView or after onDestroyView.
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
        super.onDestroyView();
        contentView_ = null;
        _table = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ButtonsFragment_.FragmentBuilder_ builder() {
        return new ButtonsFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // _table must be set before init runs, because init adds rows to it.
        _table = ((TableLayout) hasViews.findViewById(R.id.table));
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ButtonsFragment_.FragmentBuilder_, ButtonsFragment>
    {


        @Override
        public ButtonsFragment build() {
            // Builds this subclass so the view binding above runs; args is the bundle filled
            // through the builder.
            ButtonsFragment_ fragment_ = new ButtonsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
