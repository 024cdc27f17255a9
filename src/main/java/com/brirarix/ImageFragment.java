/*
 * Loads one picture into the ImageView of fragment_image. Once the views are bound, init reads the
 * PHOTO argument string and gives it, with the view, to the shared ImageLoader, which fetches and
 * displays it.
 */
package com.brirarix;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * Shows the one photo whose Uri is the PHOTO argument.
 */
@EFragment
public class ImageFragment extends Fragment {
    public static final String PHOTO = "photo";

    @ViewById
    ImageView image;

    @AfterViews
    void init() {
        // getArguments() must hold PHOTO. PreviewFragment sets it for each page through
        // ImageFragment_.builder().
        ImageLoader.getInstance().displayImage(getArguments().getString(PHOTO), image);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image, container, false);
    }
}
