/*
 * Fetches sold items on a background AsyncTask once the list is bound, then fills the list on the
 * main thread. doInBackground makes two requests: orders first, to collect each ItemID, then those
 * items, for SKU and title. It builds one sorted text row per item. Errors reach onProgressUpdate
 * through publishProgress and show as a toast. A null result leaves the list untouched.
 */
package com.brirarix;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Lists the items sold in the last 30 days by label (the SKU that inventory revise sets) and
 * title, so that they can be picked from the shelves.
 */
@EFragment
public class PickListFragment extends Fragment {

    @ViewById
    ListView list;

    @AfterViews
    void init() {
        // The only parameter is the stored token, read with Util.getstr, and the task reads it as
        // token[0].
        new AsyncTask<String, String, List<String>>() {
            // Runs on the worker thread: GetOrders names the sold items, GetMultipleItems gives
            // their labels and titles. Failures go to the toast through publishProgress.
            @Override
            protected List<String> doInBackground(String... token) {
                try {
                    // Util.parsexml returns null for a body that doesn't parse, and failed()
                    // reports that as an unreadable answer.
                    Document orders = Util.parsexml(eBay.getorders(token[0]).body().byteStream());
                    if (failed(orders)) return null;
                    List<String> ids = new ArrayList<>();
                    NodeList nodes = orders.getElementsByTagName("ItemID");
                    // One id per ItemID element, in document order. An ItemID that appears twice
                    // is added twice.
                    for (int i = 0; i < nodes.getLength(); i++) ids.add(nodes.item(i).getTextContent());
                    List<String> rows = new ArrayList<>();
                    // With no sold items the second request is skipped, and the empty list still
                    // reaches onPostExecute, which sets an empty adapter.
                    if (ids.isEmpty()) return rows;

                    Document items = Util.parsexml(eBay.getitems(token[0], ids).body().byteStream());
                    if (failed(items)) return null;
                    nodes = items.getElementsByTagName("Item");
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Element item = (Element) nodes.item(i);
                        NodeList sku = item.getElementsByTagName("SKU");
                        // Each row is the label, two spaces and the title, for example A12 and
                        // Brake lever give "A12  Brake lever". An item with no SKU starts with the
                        // spaces, so it sorts ahead of labels that begin with a letter or digit.
                        rows.add((sku.getLength() > 0 ? sku.item(0).getTextContent() : "") + "  "
                                + item.getElementsByTagName("Title").item(0).getTextContent());
                    }
                    // Sorted by label, the order of the shelves.
                    Collections.sort(rows);
                    return rows;
                } catch (IOException e) {
                    e.printStackTrace();
                    // The error goes out as progress because only onProgressUpdate and
                    // onPostExecute run on the main thread. The null return then leaves the list
                    // as it was.
                    publishProgress(e.toString());
                    return null;
                }
            }

            // Returns true, after posting a message, for a null document or one whose first Ack
            // reads Failure. Any other Ack value, or no Ack at all, counts as success.
            private boolean failed(Document doc) {
                if (doc == null) {
                    publishProgress("unreadable answer");
                    return true;
                }
                NodeList ack = doc.getElementsByTagName("Ack");
                if (ack.getLength() > 0 && ack.item(0).getTextContent().equals("Failure")) {
                    publishProgress(doc.getElementsByTagName("ShortMessage").item(0).getTextContent());
                    return true;
                }
                return false;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                // The fragment may be detached by the time the message arrives, so the toast is
                // shown only while getContext() is non-null.
                if (getContext() != null)
                    Toast.makeText(getContext(), "Failed to get sold items: " + values[0], Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onPostExecute(List<String> rows) {
                // PickListFragment_.onDestroyView sets list to null, so a task that outlives its
                // view skips the update.
                if (rows != null && list != null)
                    list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, rows));
            }
        }.execute(Util.getstr(getContext(), "token"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pick_list, container, false);
    }
}
