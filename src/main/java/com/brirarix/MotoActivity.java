/*
 * Base activity that lazily opens a database session, stores string preferences, and sends
 * authenticated GET requests through one shared asynchronous HTTP client. Subclasses call db()
 * whenever they need the session; onStop closes it and clears the field, so the next db() call
 * reopens it. motoauthrequest builds an https URL on a fixed host and attaches the stored token as
 * a request parameter. URI errors go to fatal(), which shows a dialog that ends the activity.
 */
package com.brirarix;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.client.utils.URIBuilder;

import java.net.URISyntaxException;

public class MotoActivity extends AppCompatActivity {
  public static final String SESSID = "sessid";
  public static final String USER = "user";
  public static final String TOKEN = "token";
  public static final String NAME = "name";
  public static final String ZIPCODE = "zip code";
  public static final String PHONE = "phone";
  public static final String USERNAME = "username";
  public static final String PAYPAL = "paypal email";
  public static final String TEMPLATE = "template";
  /**
   * Static, so every instance of this activity and its subclasses sends requests through the same
   * client.
   */
  private static AsyncHttpClient client = new AsyncHttpClient();

  private DaoSession _db;
  public DaoSession db(){
    if (_db==null) {
      _db = Util.db(this);
    }
    return _db;
  }

  @Override
  protected void onStop(){
    if (_db!=null){
      _db.getDatabase().close();
      _db = null;
    }
    super.onStop();
  }

  public String getstr(String key) {
    return Util.getstr(this, key);
  }

  /**
   * Saves with apply(), which returns before the write reaches disk.
   */
  void put(String key, String value) {
    SharedPreferences.Editor editor = getSharedPreferences("", MODE_PRIVATE).edit();
    editor.putString(key, value);
    editor.apply();
  }

  //Wrap AsyncHttpClient, providing auth token
  void motoauthrequest(String path, AsyncHttpResponseHandler handler) {
    motoauthrequest(new URIBuilder().setPath(path), handler);
  }

  /**
   * The builder's scheme and host are overwritten here, so callers only set the path and any
   * query; the token goes out as the "token" parameter.
   */
  void motoauthrequest (URIBuilder builder, AsyncHttpResponseHandler handler){
    try {
      String url = builder.setScheme("https").setHost("www.listing-server.example").build().toString();
      RequestParams p = new RequestParams();
      p.add(TOKEN, getstr(TOKEN));
      client.get(this, url, p, handler);
    } catch (URISyntaxException e){
      e.printStackTrace();
      fatal("Auth request failed: " + e.toString());
    }
  }

  /**
   * Both the button and any other way of closing the dialog finish the activity, so the user
   * cannot stay on this screen after the error.
   */
  protected void fatal(String message) {
    new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                finish();
              }
            })
            .setOnDismissListener(new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface dialog) {
                finish();
              }
            })
            .show();
  }



}
