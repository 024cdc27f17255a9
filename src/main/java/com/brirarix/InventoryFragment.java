/*
 * Shows an inventory item's fields from an XML string passed in the arguments, lets the user edit
 * them, and sends the edits back through eBay.reviseitem. After the views are bound, init parses
 * the "xml" argument and fills the title, condition description, start price, SKU label and
 * buy-it-now price fields. Tapping revise reads the five fields on the UI thread and runs the
 * request and the parsing of its XML reply on a background thread. That task returns null for
 * success or an error text. The progress dialog field is shared between the task's callbacks and
 * onDetach.
 */
package com.brirarix;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.io.StringReader;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link InventoryFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
@EFragment
public class InventoryFragment extends Fragment {
    /**
     * Host activities must implement this, since onAttach rejects any context that does not. The
     * only call shown passes null, after a successful revise.
     */
    interface OnFragmentInteractionListener {
        void onFragmentInteraction(InventoryFragment t);
    }

    /**
     * Set in onAttach and cleared in onDetach. onPostExecute uses it only while the progress
     * dialog is still open, and onDetach closes that dialog too.
     */
    private OnFragmentInteractionListener mListener;
    // Shown while a revise runs; closed with the activity if that goes first.
    private ProgressDialog _progress;

    /**
     * Bound by view id in the view-binding subclass and set back to null when the view is
     * destroyed, so they can only be used between view creation and destruction.
     */
    @ViewById EditText title;
    @ViewById EditText description;
    @ViewById EditText startprice;
    @ViewById EditText binprice;
    @ViewById EditText label;
    /**
     * Caption for the buy-it-now field, hidden together with it when that price is not positive.
     */
    @ViewById TextView _binprice;

    /**
     * Runs once the views are bound, so the fields it writes exist. Each handled START_TAG calls
     * next() to step onto the element's text and reads it with getText, which assumes the text
     * event comes right after the start tag. Unlisted tags are ignored, and a repeated tag
     * overwrites the earlier value.
     */
    @AfterViews void init() {
        XmlPullParser parser = Xml.newPullParser();
        try {
            // Namespace processing is off, so getName returns the tag as written and the case
            // labels must match that exact text.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            // The "xml" argument must be set when the fragment is built.
            String xml = getArguments().getString("xml");
            parser.setInput(new StringReader(xml));

            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next())
            {
                if (e == XmlPullParser.START_TAG)
                {
                    String name = parser.getName();
                    switch (name) {
                        case "Title":
                            parser.next();
                            title.setText(parser.getText());
                            break;
                        case "ConditionDescription":
                            parser.next();
                            description.setText(parser.getText());
                            break;
                        case "StartPrice":
                            parser.next();
                            startprice.setText(parser.getText());
                            break;
                        case "SKU":
                            parser.next();
                            label.setText(parser.getText());
                            break;
                        case "BuyItNowPrice":
                            parser.next();
                            // Example: text "0.0" hides both the field and its caption, while
                            // "19.99" is shown in the field. The parsed number is used only for
                            // this comparison, and the field gets the original string.
                            if (Float.parseFloat(parser.getText()) > 0) {
                                binprice.setText(parser.getText());
                            } else {
                                binprice.setVisibility(View.GONE);
                                _binprice.setVisibility(View.GONE);
                            }
                            break;
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inventory, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing at attach time finds a host without the listener at once, rather than at the
        // first successful revise.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dismissed here so the dialog does not outlive the activity. The null left behind is what
        // tells onPostExecute the fragment has gone.
        mListener = null;
        if (_progress != null) {
            _progress.dismiss(); _progress = null;
        }
    }

    /**
     * The field values are read on the UI thread in execute's argument list. They reach
     * doInBackground as args[0] to args[4] in the order title, description, start price,
     * buy-it-now price, label, which is also the order passed to reviseitem.
     */
    @Click void revise() {
        new AsyncTask<String, Integer, String>() {
            @Override protected String doInBackground(String... args) {
                try {
                    // The token comes from stored settings and the item id from the "id" argument.
                    // The whole reply body is read as a string before parsing.
                    String xml = eBay.reviseitem(
                            Util.getstr(getActivity(), "token"),
                            getArguments().getLong("id"),
                            args[0], args[1], args[2], args[3], args[4]).body().string();

                    XmlPullParser parser = Xml.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(new StringReader(xml));

                    // Hold the message and severity of the current Errors element; both must be
                    // set before an end tag can end the scan.
                    String error = null, severity = null;

                    for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next())
                    {
                        if (e == XmlPullParser.START_TAG)
                        {
                            String name = parser.getName();
                            switch (name) {
                                default: continue;
                                case "Ack":
                                    parser.next();
                                    // An Ack of Success ends the task with null at once. Any other
                                    // Ack value falls through into the Errors case, which clears
                                    // the pending pair, and the scan goes on.
                                    if (parser.getText().equalsIgnoreCase("Success")) {
                                        return null;
                                    }
                                case "Errors":
                                    // A new Errors element starts empty, so values from an earlier
                                    // one are not mixed in.
                                    error = severity = null;
                                    break;
                                case "LongMessage":
                                    parser.next();
                                    error = parser.getText();
                                    break;
                                case "SeverityCode":
                                    parser.next();
                                    severity = parser.getText();
                                    break;
                            }
                        } else if (e == XmlPullParser.END_TAG && error != null && severity != null) {
                            // Checked at every end tag once both values are known. Only severity
                            // "Error", in any letter case, returns the message, so a warning is
                            // passed over until the next Errors element clears it.
                            if (severity.equalsIgnoreCase("Error")) {
                                return error;
                            }
                        }
                    }
                }
                catch (IOException | XmlPullParserException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                    // Network and parse failures become the error text, built from the exception's
                    // toString.
                    return e.toString();
                }

                // Reached when the reply ends with neither a Success Ack nor an Error-severity
                // message, which is also reported as success.
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // The dialog was created in onPreExecute. Both callbacks run on the UI thread. With
                // the fragment detached meanwhile, the dialog is closed and the result has no one
                // to go to.
                if (_progress == null) return;
                _progress.dismiss(); _progress = null;

                // A non-null result is shown as a short toast. Null notifies the host activity.
                if (result != null) {
                    Toast.makeText(
                            getActivity(),
                            "Failed to revise item: " + result,
                            Toast.LENGTH_SHORT).show();
                } else {
                    mListener.onFragmentInteraction(null);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Created on the UI thread before doInBackground starts, so onDetach and
                // onPostExecute can both find it.
                _progress = new ProgressDialog(getActivity());
                _progress.setMessage("Revising item...");
                _progress.show();
            }

        }.execute(
                title.getText().toString(),
                description.getText().toString(),
                startprice.getText().toString(),
                binprice.getText().toString(),
                label.getText().toString()
        );
    }
}
