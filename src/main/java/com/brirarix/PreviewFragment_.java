/*
 * Binds the views of PreviewFragment once its layout exists, using the AndroidAnnotations
 * OnViewChangedNotifier. onCreate registers this fragment as a listener on its own notifier.
 * onCreateView keeps the inflated root so findViewById can search it. onViewCreated fires the
 * notifier, so onViewChanged looks up each widget by id, stores it in the inherited fields and
 * then calls init(). onDestroyView clears the root and those fields, and builder() creates
 * instances carrying an arguments bundle.
 */
package com.brirarix;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PreviewFragment_
    extends PreviewFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static registration in init_ goes to whichever notifier is current, so this
        // fragment's notifier is swapped in first and the previous one is restored afterwards for
        // other components.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Before onCreateView or after onDestroyView there is no root, so every lookup yields null
        // rather than searching a stale view tree.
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
        // Dropping the root and every bound widget stops the fragment from holding views after
        // they are destroyed; the next onViewChanged binds them again.
        contentView_ = null;
        title = null;
        price = null;
        condition = null;
        description = null;
        quantity = null;
        brand = null;
        type = null;
        category = null;
        image = null;
        pager = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after onCreateView has stored contentView_, so the lookups triggered in
        // onViewChanged can resolve ids against the new layout.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each cast assumes the id names a widget of that type; an id missing from the layout
        // leaves its field null. init() runs only after all ten fields are assigned.
        title = ((TextView) hasViews.findViewById(R.id.title));
        price = ((TextView) hasViews.findViewById(R.id.price));
        condition = ((TextView) hasViews.findViewById(R.id.condition));
        description = ((TextView) hasViews.findViewById(R.id.description));
        quantity = ((TextView) hasViews.findViewById(R.id.quantity));
        brand = ((TextView) hasViews.findViewById(R.id.brand));
        type = ((TextView) hasViews.findViewById(R.id.type));
        category = ((TextView) hasViews.findViewById(R.id.category));
        image = ((ImageView) hasViews.findViewById(R.id.image));
        pager = ((ViewPager) hasViews.findViewById(R.id.pager));
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, PreviewFragment>
    {


        @Override
        public PreviewFragment build() {
            // The subclass is built so the lifecycle wiring above applies, and it receives the
            // arguments the builder gathered.
            PreviewFragment_ fragment_ = new PreviewFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
