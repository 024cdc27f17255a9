/*
 * Binds PriceFragment's views and its search button once the layout exists, using the
 * AndroidAnnotations OnViewChangedNotifier. onCreate registers this fragment on its own notifier,
 * onCreateView keeps the root for findViewById, and onViewCreated fires the notifier.
 * onViewChanged assigns the list, seek bar and edit fields, attaches the click handler and then
 * calls init(). Because init() runs search(), each new view issues fresh requests. onDestroyView
 * clears the root and the bound fields.
 */
package com.brirarix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PriceFragment_
    extends PriceFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The listener registration in init_ lands on the notifier that is current, so this
        // fragment's notifier is installed first and the previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Without a stored root, every lookup returns null, so binding before the view exists
        // assigns nulls.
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
        // Clearing the bound fields lets search replies that arrive later see null list views and
        // skip attaching their adapters.
        contentView_ = null;
        sold = null;
        active = null;
        seekBar = null;
        price = null;
        keywords = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fired after the root is stored, so the id lookups in onViewChanged can find the new
        // widgets.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        sold = ((ListView) hasViews.findViewById(R.id.sold));
        active = ((ListView) hasViews.findViewById(R.id.active));
        seekBar = ((SeekBar) hasViews.findViewById(R.id.seekBar));
        price = ((EditText) hasViews.findViewById(R.id.price));
        keywords = ((EditText) hasViews.findViewById(R.id.keywords));
        // The search button is optional; if the layout lacks that id, no click handler is
        // attached.
        View view_search = hasViews.findViewById(R.id.search);
        if (view_search!= null) {
            view_search.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PriceFragment_.this.search();
                }

            }
            );
        }
        // init() needs every field above, so it runs after all assignments and the click wiring.
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, PriceFragment>
    {


        @Override
        public PriceFragment build() {
            // Building the subclass ensures the binding above happens, and the fragment carries
            // the arguments that init() and search() read.
            PriceFragment_ fragment_ = new PriceFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
