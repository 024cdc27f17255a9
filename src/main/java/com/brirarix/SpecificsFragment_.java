/*
 * Binds the views for SpecificsFragment. During onCreate it registers itself with a notifier.
 * After onViewCreated that notifier calls onViewChanged, which looks up list and title by id and
 * then runs init, so init sees bound views. The builder creates this subclass and gives it its
 * arguments.
 */
package com.brirarix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SpecificsFragment_
    extends SpecificsFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The registration made in init_ goes to this instance's notifier, and the previous
        // notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Views are resolved against the inflated root; before onCreateView or after onDestroyView
        // the result is null.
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
        // The bound views are cleared along with the root so that no references outlive the view.
        list = null;
        title = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SpecificsFragment_.FragmentBuilder_ builder() {
        return new SpecificsFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        list = ((ExpandableListView) hasViews.findViewById(R.id.list));
        title = ((EditText) hasViews.findViewById(R.id.title));
        // Runs after both fields are assigned, since init uses list and title.
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<SpecificsFragment_.FragmentBuilder_, SpecificsFragment>
    {


        @Override
        public SpecificsFragment build() {
            // The subclass is built so that view binding takes place; args holds whatever was set
            // on the builder.
            SpecificsFragment_ fragment_ = new SpecificsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
