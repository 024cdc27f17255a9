/*
 * Binds PickListFragment's list and offers a builder that creates this subclass, so that the
 * binding hooks run. onCreate registers the fragment with its own OnViewChangedNotifier, and
 * onCreateView keeps the root for findViewById. onViewCreated notifies, and onViewChanged binds
 * list and then calls init, which starts the sold-items request. Each newly created view therefore
 * starts a new request.
 */
package com.brirarix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Builds PickListFragment and binds its list.
 */
public final class PickListFragment_
    extends PickListFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static register call in init_ binds to the current notifier, so this fragment's
        // notifier is current only for init_ and super.onCreate, and the old one is then restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        if (contentView_ == null) {
            // No root exists before onCreateView or after onDestroyView, so every lookup gives
            // null.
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
        // Nulling list is how a still-running task's onPostExecute learns that its view is gone.
        list = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Callers build the fragment here rather than with new PickListFragment(), because only this
     * subclass binds views and calls init.
     */
    public static PickListFragment_.FragmentBuilder_ builder() {
        return new PickListFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // list is bound before init because onPostExecute sets its adapter.
        list = ((ListView) hasViews.findViewById(R.id.list));
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<PickListFragment_.FragmentBuilder_, PickListFragment>
    {


        @Override
        public PickListFragment build() {
            PickListFragment_ fragment_ = new PickListFragment_();
            // args is the builder's Bundle, set before the fragment is attached so getArguments()
            // sees it.
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
