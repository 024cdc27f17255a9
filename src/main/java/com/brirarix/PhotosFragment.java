/*
 * Collects the listing's photos one camera shot at a time. take() makes a new file Uri, keeps it
 * in _photo and starts the camera with that Uri as its output. onActivityResult adds it to _photos
 * only for request TAKE_PHOTO with RESULT_OK. The adapter shares that same list, so notifying it
 * refreshes the ListView. onAttach requires the host activity to be a PhotosListener, and the Next
 * item hands it the list.
 */
package com.brirarix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * The photo step. Each photo is taken by the camera app into its own file in external storage
 * and listed as it comes. Next hands the files' Uris to the PhotosListener.
 */
@EFragment
public class PhotosFragment extends Fragment {
    /**
     * Request code that lets onActivityResult tell the camera's answer apart from any other result
     * sent to this fragment.
     */
    private static final int TAKE_PHOTO = 1;

    interface PhotosListener {
        void photosTaken(ArrayList<Uri> photos);
    }

    @ViewById
    ListView photos;

    /**
     * The adapter's backing list: adding here and then notifying the adapter is how rows appear,
     * each showing the Uri's toString.
     */
    private final ArrayList<Uri> _photos = new ArrayList<>();
    /**
     * The file the camera app is writing now. It joins the list only when the camera app reports
     * success.
     */
    private Uri _photo;
    private ArrayAdapter<Uri> _adapter;
    private PhotosListener mListener;

    @AfterViews
    void init() {
        // ArrayAdapter keeps a reference to _photos rather than a copy, so later adds show up
        // after notifyDataSetChanged.
        _adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, _photos);
        photos.setAdapter(_adapter);
    }

    @Click
    void take() {
        // mkdirs returns false when the folder already exists, which is the usual case after the
        // first photo.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "brirarix");
        dir.mkdirs();
        // The millisecond timestamp gives each shot its own file name, so later shots don't
        // overwrite earlier ones.
        _photo = Uri.fromFile(new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg"));
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, _photo), TAKE_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled shot leaves _photo pointing at a file that is never listed, and the next
        // take() replaces it.
        if (requestCode == TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            _photos.add(_photo);
            _adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem next = menu.add("Next");
        next.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        next.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // An empty list is refused with a toast, so photosTaken only ever receives at
                // least one photo.
                if (_photos.isEmpty())
                    Toast.makeText(getContext(), "No photos taken", Toast.LENGTH_SHORT).show();
                else
                    mListener.photosTaken(_photos);
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photos, container, false);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Failing at attach time shows a host that can't receive photosTaken before any Next click
        // could reach mListener.
        if (!(activity instanceof PhotosListener))
            throw new RuntimeException(activity.toString() + " must implement PhotosListener");
        mListener = (PhotosListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to an activity it has left.
        mListener = null;
    }
}
