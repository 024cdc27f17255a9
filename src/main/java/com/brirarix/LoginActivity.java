/*
 * Runs a two-step sign-in. Opened without intent data, it asks for a session ID, stores it under
 * "sessid", opens the sign-in page in a browser with that ID, and closes. Opened with intent data,
 * it logs in with the stored session ID, fills the name, phone, zip code and PayPal fields from
 * the reply, stores the user ID and shows the form. next saves the edited fields and moves on to
 * TemplateActivity.
 */
package com.brirarix;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.api.view.HasViews;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

@EActivity(R.layout.activity_login)
public class LoginActivity extends MotoActivity implements HasViews {
    @ViewById(R.id.name) TextView _name;
    @ViewById(R.id.phone) TextView _phone;
    @ViewById(R.id.zipcode) TextView _zipcode;
    @ViewById(R.id.paypal) TextView _paypal;

    /**
     * These keys, including the spaces in "zip code" and "paypal email", must match the ones used
     * wherever the values are read back.
     */
    @Click void next() {
        put("name", _name.getText().toString());
        put("phone", _phone.getText().toString());
        put("zip code", _zipcode.getText().toString());
        put("paypal email", _paypal.getText().toString());

        startActivity(new Intent(LoginActivity.this, TemplateActivity.class));
        finish();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Intent intent = this.getIntent();
        // With intent data the second step runs, and it relies on the "sessid" stored by the
        // first.
        if (intent.getData() != null) {
            eBay.login(this, getstr("sessid"), new AsyncHttpResponseHandler() {
                @Override public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    Document doc = Util.parsexml(response);
                    // Only the presence of a User element is checked. The first Name, Phone,
                    // PostalCode, Email and UserID elements are then read as given.
                    if (doc != null && doc.getElementsByTagName("User").getLength() > 0) {
                        _name.setText(doc.getElementsByTagName("Name").item(0).getTextContent());
                        _phone.setText(doc.getElementsByTagName("Phone").item(0).getTextContent());
                        _zipcode.setText(doc.getElementsByTagName("PostalCode").item(0).getTextContent());
                        _paypal.setText(doc.getElementsByTagName("Email").item(0).getTextContent());

                        put("user", doc.getElementsByTagName("UserID").item(0).getTextContent());

                        // The form stays hidden behind the progress bar until the details arrive,
                        // so the user edits filled-in values.
                        findViewById(R.id.progressBar).setVisibility(View.GONE);
                        findViewById(R.id.form).setVisibility(View.VISIBLE);
                    } else {
                        fatal("Login failed: to get user details.");
                    }
                }

                @Override public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    fatal("Login failed: " + e.toString());
                }
            });
        } else {
            eBay.getsessionid(this, new AsyncHttpResponseHandler() {
                @Override public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    Document doc = Util.parsexml(response);
                    if (doc != null) {
                        NodeList nids = doc.getElementsByTagName("SessionID");
                        // With no SessionID, the first ShortMessage, when there is one, is shown
                        // as the reason.
                        if (nids.getLength() == 0) {
                            NodeList nodes = doc.getElementsByTagName("ShortMessage");
                            if (nodes.getLength() > 0) {
                                fatal("Failed to get session ID: " + nodes.item(0).getTextContent());
                            } else {
                                fatal("Failed to get session ID.");
                            }
                        } else {
                            String sid = nids.item(0).getTextContent();
                            put("sessid", sid);
                            // The sign-in URL carries the RuName from eBay.ru_name() and the new
                            // session ID as query values.
                            String url = "https://signin.eBay.com/ws/eBayISAPI.dll?SignIn&RuName=" + eBay.ru_name() + "&SessID=" + sid;
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            finish();
                        }
                    } else {
                        fatal("Failed to get session ID.");
                    }
                }

                @Override public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    fatal("Failed to get session ID. Please try again later. Error: " + e.toString());
                }
            });
        }
    }

    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }
}
