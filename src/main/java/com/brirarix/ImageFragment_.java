/*
 * Subclass of ImageFragment that binds the image view and calls init once the fragment's view
 * exists. onCreate swaps in its own notifier while registering itself, then restores the previous
 * one. onCreateView keeps the inflated root so findViewById searches it, and onViewCreated fires
 * the notifier, which makes onViewChanged assign image and run init. onDestroyView clears the view
 * references, and FragmentBuilder_ produces instances carrying the argument bundle.
 */
package com.brirarix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ImageFragment_
    extends ImageFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in init_ goes to whichever notifier is current, so the swap ties this
        // fragment to its own notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null outside the span between onCreateView and onDestroyView.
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
        // Cleared with the view so the fragment keeps no reference to the destroyed layout.
        image = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ImageFragment_.FragmentBuilder_ builder() {
        return new ImageFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // image is assigned before init so init can use it.
        image = ((ImageView) hasViews.findViewById(R.id.image));
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ImageFragment_.FragmentBuilder_, ImageFragment>
    {


        @Override
        public ImageFragment build() {
            // Creates this subclass rather than ImageFragment, so the view binding above takes
            // effect.
            ImageFragment_ fragment_ = new ImageFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
