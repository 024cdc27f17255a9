/*
 * Subclass that binds InventoryFragment's views and click handler and then calls its init.
 * onCreate registers this fragment with its own change notifier. onViewCreated fires that
 * notifier, so onViewChanged looks up each field through findViewById, which searches the view
 * kept from onCreateView. onDestroyView drops that view and every field reference.
 */
package com.brirarix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class InventoryFragment_ extends InventoryFragment
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only around init_, so registration goes to this fragment's
        // notifier. The previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Null before onCreateView and after onDestroyView, so lookups at those times yield null
        // fields.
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
        this.title = null;
        this.description = null;
        this.startprice = null;
        this.binprice = null;
        this.label = null;
        this._binprice = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static InventoryFragment_.FragmentBuilder_ builder() {
        return new InventoryFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id missing from the layout leaves the matching field null.
        this.title = (EditText) hasViews.findViewById(R.id.title);
        this.description = (EditText) hasViews.findViewById(R.id.description);
        this.startprice = (EditText) hasViews.findViewById(R.id.startprice);
        this.binprice = (EditText) hasViews.findViewById(R.id.binprice);
        this.label = (EditText) hasViews.findViewById(R.id.label);
        this._binprice = (TextView) hasViews.findViewById(R.id._binprice);
        View view_revise = hasViews.findViewById(R.id.revise);
        // The click handler is wired only when the layout has a revise view.
        if (view_revise!= null) {
            view_revise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InventoryFragment_.this.revise();
                }
            });
        }
        // Called last, after every field is bound, because init writes into them.
        init();
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<InventoryFragment_.FragmentBuilder_, InventoryFragment> {


        @Override
        public InventoryFragment build() {
            InventoryFragment_ fragment_ = new InventoryFragment_();
            // args carries whatever the builder's caller put in, such as the "xml" and "id" values
            // the fragment reads.
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
