/*
 * Wires PhotosFragment's views through its own OnViewChangedNotifier. onCreate registers the
 * fragment as the listener while that notifier is current. onCreateView keeps the inflated root so
 * findViewById can search it. onViewCreated fires the notifier, and onViewChanged binds photos,
 * hooks the take button and then calls init. onDestroyView drops the root and the list.
 */
package com.brirarix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Binds PhotosFragment's list and the take click. MainActivity creates it directly, with no
 * arguments.
 */
public final class PhotosFragment_
    extends PhotosFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static register call in init_ attaches to whichever notifier is current, so this
        // fragment's own notifier is swapped in around init_ and super.onCreate, and the previous
        // one is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Before onCreateView and after onDestroyView there is no root, so every lookup gives
        // null.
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
        photos = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        photos = ((ListView) hasViews.findViewById(R.id.photos));
        View view_take = hasViews.findViewById(R.id.take);
        if (view_take!= null) {
            view_take.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    PhotosFragment_.this.take();
                }
            }
            );
        }
        // init runs last because it needs photos already bound before it can set the adapter.
        init();
    }

}
