/*
 * Fills the preview from its argument Bundle once the views are bound. The text views take the
 * Bundle's strings and numbers, the header ImageView takes the first photo, and a ViewPager builds
 * an ImageFragment page per photo as needed. The List menu item calls the attached
 * PreviewListener, which onAttach requires the host activity to implement.
 */
package com.brirarix;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * Shows the listing as MainActivity.preview() passes it, with one page per photo. Its List action
 * hands over to the PreviewListener.
 */
@EFragment
public class PreviewFragment extends Fragment {

    interface PreviewListener {
        void list();
    }

    @ViewById
    TextView title;
    @ViewById
    TextView price;
    @ViewById
    TextView condition;
    @ViewById
    TextView description;
    @ViewById
    TextView quantity;
    @ViewById
    TextView brand;
    @ViewById
    TextView type;
    @ViewById
    TextView category;
    @ViewById
    ImageView image;
    @ViewById
    ViewPager pager;

    private PreviewListener mListener;

    @AfterViews
    void init() {
        Bundle args = getArguments();
        // getDouble gives 0.0 when price is missing, which shows as $0.00 and Fixed price.
        double startprice = args.getDouble("price");
        title.setText(args.getString("title"));
        // Locale.US keeps a dot as the decimal separator whatever the device locale, and %.2f
        // rounds to cents, so 12.5 shows as $12.50.
        price.setText(String.format(Locale.US, "$%.2f", startprice));
        condition.setText(args.getString("condition"));
        description.setText(args.getString("description"));
        // getInt gives 0 when quantity is absent.
        quantity.setText("Quantity: " + args.getInt("quantity"));
        brand.setText("Brand: " + args.getString("brand"));
        // MotoService.startUpload lists an auction for a positive start price, else a fixed price.
        type.setText(startprice > 0 ? "Auction" : "Fixed price");
        category.setText("Category: " + args.getString("category"));

        // Final so the pager adapter below can read it. Its strings are image Uris, which
        // ImageLoader loads directly.
        final ArrayList<String> photos = args.getStringArrayList("photos");
        // The first photo is the gallery picture.
        ImageLoader.getInstance().displayImage(photos.get(0), image);
        // The child fragment manager owns the pages. FragmentStatePagerAdapter asks getItem for a
        // fragment when a position is needed and may drop off-screen pages while keeping their
        // saved state.
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // A new ImageFragment per position, with that photo's string under PHOTO for
                // ImageFragment.init to read.
                return ImageFragment_.builder().arg(ImageFragment.PHOTO, photos.get(position)).build();
            }

            @Override
            public int getCount() {
                // One page per photo, from the same list as the header image, so the first page
                // repeats it.
                return photos.size();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem list = menu.add("List");
        list.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        list.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning true marks the click as handled.
                mListener.list();
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_preview, container, false);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Failing at attach time shows a host that can't take list() before the menu item is ever
        // clicked.
        if (!(activity instanceof PreviewListener))
            throw new RuntimeException(activity.toString() + " must implement PreviewListener");
        mListener = (PreviewListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to an activity it has left.
        mListener = null;
    }
}
