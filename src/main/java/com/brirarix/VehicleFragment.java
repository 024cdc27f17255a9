package com.brirarix;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * The vehicle-type screen: ButtonsFragment's grid of TITLES with ICONS, where a tap reports no
 * data and the type, plus a search by manufacturer part number, typed or scanned. The scanner
 * app's result reaches the activity's onActivityResult.
 */
@EFragment
public class VehicleFragment extends ButtonsFragment {

    interface SearchMPNListener {
        void searchmpn(String mpn);
    }

    @ViewById
    EditText mpn;

    private SearchMPNListener mSearchListener;

    @Click
    void search() {
        String number = mpn.getText().toString();
        if (number.isEmpty())
            Toast.makeText(getContext(), "MPN not set", Toast.LENGTH_SHORT).show();
        else
            mSearchListener.searchmpn(number);
    }

    @Click
    void scan() {
        new IntentIntegrator(getActivity()).initiateScan();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vehicle, container, false);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (!(activity instanceof SearchMPNListener))
            throw new RuntimeException(activity.toString() + " must implement SearchMPNListener");
        mSearchListener = (SearchMPNListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mSearchListener = null;
    }
}
