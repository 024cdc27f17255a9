/*
 * Turns a listing into an add-item request and sends it from a background worker. startUpload runs
 * on the caller's thread: it renders the item's XML fragment and hands it, the title and the photo
 * URIs to this service in an intent. onHandleIntent passes upload intents to upload(), which wraps
 * the fragment in the request envelope with the stored token. It then uploads each photo with
 * retries, appends the largest returned picture URL and fills that photo's placeholder, and
 * finally sends the request. Progress and the result go to one notification keyed by the intent's
 * hash code.
 */
package com.brirarix;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.common.collect.Multimap;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MotoService extends IntentService {
  /**
   * Only intents carrying this action are handled; any other action is ignored.
   */
  private static final String ACTION_UPLOAD = "com.brirarix.action.UPLOAD";
  /**
   * Extra keys shared by startUpload and upload: the plain title for notifications, the Item XML
   * fragment, and the photo URI list.
   */
  private static final String TITLE = "title";
  private static final String ITEM = "item";
  private static final String PHOTOS = "photos";

  /**
   * Combined into the ShippingType value; see the shipping type step below.
   */
  private static final String FLAT = "Flat";
  private static final String CALCULATED = "Calculated";

  /**
   * Builds only the inner Item XML and passes it through the intent. The auth token, the picture
   * URLs and the enclosing request are added later in upload(). The description, the condition
   * comment and the specifics are wrapped in CDATA; the text the seller or the vehicle data gives
   * elsewhere is escaped.
   */
  public static void startUpload(Context context, eBay.Item item, int condition) {
    Intent i = new Intent(context, MotoService.class);
    i.setAction(ACTION_UPLOAD);
    i.putExtra(TITLE, item.title);
    String xml = "<Title>"+ TextUtils.htmlEncode(item.title) +"</Title>" +
    "    <Description>"+ cdata(item.description) +"</Description>"+
    "    <PrimaryCategory>"+
    "      <CategoryID>"+item.category +"</CategoryID>"+
    "    </PrimaryCategory>";
    // A positive start price makes an auction, and a buy-it-now price is added only when it is
    // positive; otherwise the listing is fixed-price and its StartPrice is the buy price.
    if (item.startprice > 0) {
      xml +=
      "    <ListingType>Chinese</ListingType>"+
      "    <StartPrice>"+ item.startprice +"</StartPrice>";
      if (item.buyprice > 0)
        xml += "    <BuyItNowPrice>"+ item.buyprice +"</BuyItNowPrice>";
    }
    else xml += "    <ListingType>FixedPriceItem</ListingType>"+
      "    <StartPrice>"+ item.buyprice +"</StartPrice>";
    if (item.bestoffer) xml += "<BestOfferDetails><BestOfferEnabled>true</BestOfferEnabled></BestOfferDetails>";
    // Immediate payment is only requested when a buy price exists.
    if (item.buyprice > 0 && item.autopay) xml += "<AutoPay>true</AutoPay>";
    // The condition comment is only sent for condition IDs outside 1000 to 1499. For example 1000
    // or 1499 drop it, while 999 or 3000 keep it when the comment is not empty.
    if ((condition < 1000 || condition> 1499) && !item.comment.isEmpty())
      xml += "    <ConditionDescription>" + cdata(item.comment) + "\t</ConditionDescription>";
    xml += "    <ConditionID>"+ condition +"</ConditionID>"+
    "    <CategoryMappingAllowed>true</CategoryMappingAllowed>"+
    "    <Country>US</Country>"+
    "    <Currency>USD</Currency>"+
    "    <DispatchTimeMax>"+ item.dispatchtime +"</DispatchTimeMax>"+
    "    <PaymentMethods>PayPal</PaymentMethods>";
    // A second PaymentMethods element adds card payment next to the first one.
    if (item.acceptcc) xml += "<PaymentMethods>IntegratedMerchantCreditCard</PaymentMethods>";
    xml += "    <PayPalEmailAddress>"+ TextUtils.htmlEncode(item.paypal) +"</PayPalEmailAddress>"+
    "    <PostalCode>"+ TextUtils.htmlEncode(item.postalcode) +"</PostalCode>"+
    "    <Quantity>1</Quantity>"+
    "    <ListingDuration>Days_7</ListingDuration>"+
    "    <ShippingDetails>";
    if (item.globalshipping) xml += "<GlobalShipping>true</GlobalShipping>";
    xml += "<ShippingType>";
    // Equal flags give a single word, such as Flat when both are flat. Different flags combine
    // both, so flat domestic with calculated international gives
    // FlatDomesticCalculatedInternational.
    if (item.domesticFlat == item.intlFlat)
      xml += item.domesticFlat ?  FLAT : CALCULATED;
    else xml += (item.domesticFlat ? FLAT : CALCULATED) + "Domestic" + (item.intlFlat ? FLAT : CALCULATED) + "International";
    xml += "</ShippingType>";
    // The rate block is opened here and closed below under the same condition (either side
    // calculated), so the package and handling elements between only ever appear inside it.
    if (!item.domesticFlat || !item.intlFlat)
      xml += "<CalculatedShippingRate>"+
                " <OriginatingPostalCode>"+ TextUtils.htmlEncode(item.postalcode) +"</OriginatingPostalCode>"+
                " <PackageDepth>"+ item.depth +"</PackageDepth>"+
                " <PackageLength>"+ item.length +"</PackageLength>"+
                " <PackageWidth>"+ item.width +"</PackageWidth>"+
                " <WeightMajor>"+ item.weight_major +"</WeightMajor>"+
                " <WeightMinor>"+ item.weight_minor +"</WeightMinor>";
    // Handling costs are sent only inside the rate block and only when positive. The international
    // copy uses the same amount and is added only when international shipping is calculated.
    if ((!item.domesticFlat || !item.intlFlat) && item.pnh_costs > 0){
      xml += " <PackagingHandlingCosts>"+ item.pnh_costs +"</PackagingHandlingCosts>";
      if (!item.intlFlat)
        xml += " <InternationalPackagingHandlingCosts>"+ item.pnh_costs +"</InternationalPackagingHandlingCosts>";
    }
    if (!item.domesticFlat || !item.intlFlat) xml += "</CalculatedShippingRate>";
    // The local pickup option comes before the service list, and only when domestic shipping is
    // flat.
    if (item.localpickup && item.domesticFlat)
      xml += "  <ShippingServiceOptions>"+
        "    <ShippingService>LocalDelivery</ShippingService>"+
        "    <FreeShipping>true</FreeShipping>"+
        "  </ShippingServiceOptions>";
    // The priority is the list index, so an entry skipped for an empty service name leaves a gap;
    // with entries A, "", C the priorities are 0 and 2.
    for (int n=0; n < item.domestic.size(); n++){
      Pair<String, Float> p = item.domestic.get(n);
      if (!p.first.isEmpty()){
        xml += "<ShippingServiceOptions>"+
        "      <ShippingServicePriority>"+ n +"</ShippingServicePriority>"+
        "      <ShippingService>"+ p.first +"</ShippingService>";
        // Flat shipping sends each entry's cost. For calculated shipping, only the entry at index
        // 2 with a zero cost is marked free, and the other entries carry no cost.
        if (item.domesticFlat)
          xml += "<ShippingServiceCost>"+ p.second +"</ShippingServiceCost>";
        else if (p.second == 0 && n==2)
          xml += "<FreeShipping>true</FreeShipping>";
        xml += "</ShippingServiceOptions>";
      }
    }
    // International options always ship worldwide and carry a cost only when international
    // shipping is flat.
    for (int n=0; n < item.intl.size(); n++){
      Pair<String, Float> p = item.intl.get(n);
      if (!p.first.isEmpty()){
        xml += " <InternationalShippingServiceOption>"+
        "   <ShipToLocation>Worldwide</ShipToLocation>"+
        "   <ShippingServicePriority>"+ n +"</ShippingServicePriority>"+
        "   <ShippingService>"+ p.first +"</ShippingService>";
        if (item.intlFlat) {
          xml += "<ShippingServiceCost>" + p.second + "</ShippingServiceCost>";
        }
        xml += " </InternationalShippingServiceOption>";
      }
    }
    xml += "</ShippingDetails>";
    if (!item.compatibility.isEmpty()) {
      xml += "<ItemCompatibilityList>";
      // Each year in a make's model multimap becomes one Compatibility entry; the multimap key is
      // the submodel, and an empty key omits the Submodel pair. For example, make M and model X
      // with entries ("", 2010) and ("S", 2011) yield two entries, and only the second has
      // Submodel S.
      for (Map.Entry<String, Map<String, Multimap<String, Integer>>> make : item.compatibility.entrySet())
        for (Map.Entry<String, Multimap<String, Integer>> model : make.getValue().entrySet())
          for (Map.Entry<String, Integer> year : model.getValue().entries()) {
            xml += "<Compatibility><NameValueList><Name>Year</Name><Value>"+ year.getValue() +"</Value></NameValueList>"+
            "<NameValueList><Name>Make</Name><Value>"+ TextUtils.htmlEncode(make.getKey()) +"</Value></NameValueList>"+
            "<NameValueList><Name>Model</Name><Value>"+ TextUtils.htmlEncode(model.getKey()) +"</Value></NameValueList>";
            if (!year.getKey().isEmpty())
              xml += "<NameValueList><Name>Submodel</Name><Value>"+ TextUtils.htmlEncode(year.getKey()) +"</Value></NameValueList>";
            xml += "</Compatibility>";
          }
      xml += "</ItemCompatibilityList>";
    }
    if (!item.specifics.isEmpty()) {
      xml += "<ItemSpecifics>";
      for (String k : item.specifics.keySet()) {
        // Names and values go in CDATA rather than being escaped; each key writes one
        // NameValueList holding all of its values.
        xml += "<NameValueList><Name>" + cdata(k) + "</Name>";
        for (String v : item.specifics.get(k))
          xml += "<Value>" + cdata(v) + "</Value>";
        xml += "</NameValueList>";
      }
      xml += "</ItemSpecifics>";
    }
    // A fresh random UUID with the dashes removed leaves 32 hex digits, new on each call to
    // startUpload.
    xml += "<Site>US</Site>"+
    "<UUID>"+ UUID.randomUUID().toString().replace("-", "") +"</UUID>"+
    "<ReturnPolicy>\n"+
    "  <ReturnsAcceptedOption>ReturnsAccepted</ReturnsAcceptedOption>\n"+
    "  <RefundOption>MoneyBack</RefundOption>\n"+
    "  <ReturnsWithinOption>Days_30</ReturnsWithinOption>\n"+
    "  <ShippingCostPaidByOption>Buyer</ShippingCostPaidByOption>\n"+
    "</ReturnPolicy>\n";
    // The fragment ends without the closing Item tag; upload() adds the pictures and closes the
    // document.
    i.putExtra(ITEM, xml);
    i.putExtra(PHOTOS, item.photos);
    context.startService(i);
  }
  private static String cdata(String s){
    return "<![CDATA["+s+"]]>";
  }

  /**
   * The name given to super labels the worker thread.
   */
  public MotoService() {
    super("MotoService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent is ignored.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_UPLOAD.equals(action)) {
        upload(intent);
      }
    }
  }

  private void upload(Intent intent) {
    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    final Notification.Builder builder = new Notification.Builder(this);
    builder.setSmallIcon(R.mipmap.ic_launcher);
    final String title = intent.getStringExtra(TITLE);
    builder.setContentText("Uploading " + title);
    // Android O and later need a notification channel before the builder can post to it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel = new NotificationChannel("brirarix", "brirarix", NotificationManager.IMPORTANCE_LOW);
      notificationChannel.enableLights(true);
      notificationChannel.setLightColor(Color.RED);
      notificationManager.createNotificationChannel(notificationChannel);
      builder.setChannelId("brirarix");
    }
    // The intent's hash code is the notification ID for every update of this upload, so later
    // notify calls replace this notification instead of adding new ones.
    notificationManager.notify(intent.hashCode(), builder.getNotification());
    String token = Util.getstr(this, MotoActivity.TOKEN);
    // The Item element and PictureDetails are left open here and closed after the picture loop.
    String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
    "<AddItemRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">" +
    "  <ErrorLanguage>en_US</ErrorLanguage>" +
    "  <WarningLevel>High</WarningLevel>" +
    "  <RequesterCredentials>" +
    "    <eBayAuthToken>"+ token +"</eBayAuthToken>"+
    "  </RequesterCredentials>"+
    "<Item>" + intent.getStringExtra(ITEM) +
    "    <PictureDetails>";
    final ArrayList<String> photos = intent.getStringArrayListExtra(PHOTOS);
    try {
      int i=1;
      for (String p : photos) {
        // Before Jelly Bean the progress replaces the content text, because the sub text is only
        // set on newer versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          builder.setSubText("Uploading picture " + i + " of " + photos.size());
        } else {
          builder.setContentText("Uploading picture " + i + " of " + photos.size());
        }
        notificationManager.notify(intent.hashCode(), builder.getNotification());
        int retry = 0;
        Document doc = null;
        // Only an Ack of Failure leads to a retry. The first try plus three retries means at most
        // four calls per photo before giving up.
        while (true) {
          doc = eBay.uploadpic(token, getContentResolver().openInputStream(Uri.parse(p)));
          if (doc.getElementsByTagName("Ack").item(0).getTextContent().equals("Failure"))
            if (retry < 3) {
              retry++;
              continue;
            } else break;
          else break;
        }
        // A picture that still fails aborts the whole upload. The notification then opens an alert
        // with the joined ShortMessage texts, and the method returns before the final notify and
        // before any listing is created.
        if (doc.getElementsByTagName("Ack").item(0).getTextContent().equals("Failure")) {
          NodeList errs = doc.getElementsByTagName("ShortMessage");
          Intent error = new Intent(this, AlertActivity.class);
          String message = "";
          for (int n = 0; n < errs.getLength(); n++) {
            message += errs.item(n).getTextContent();
          }
          Crashlytics.log("Failed to upload picture: " + message);
          error.putExtra("title", "Failed to upload picture #" + i + " for " + title);
          error.putExtra("message", message);
          builder.setContentIntent(PendingIntent.getActivity(this, intent.hashCode(), error, 0));
          builder.setContentText("Failed to upload picture #" + i + " for " + title);
          notificationManager.notify(intent.hashCode(), builder.getNotification());
          return;
        }
        // Picks the member with the largest pixel area. For example, 400x300 (120000) loses to
        // 800x600 (480000), and a tie keeps the earlier member because the comparison is strict.
        NodeList pics = doc.getElementsByTagName("PictureSetMember");
        int large = 0;
        String url = null;
        for (int n = 0; n < pics.getLength(); n++) {
          Element e = (Element) pics.item(n);
          int width = Integer.parseInt(e.getElementsByTagName("PictureWidth").item(0).getTextContent());
          int height = Integer.parseInt(e.getElementsByTagName("PictureHeight").item(0).getTextContent());
          if (width * height > large) {
            url = e.getElementsByTagName("MemberURL").item(0).getTextContent();
            large = width * height;
          }
        }
        xml += "      <PictureURL>" + url + "</PictureURL>";
        //replace the placeholder for this picture with its largest uploaded version; $IMAGE1 leaves $IMAGE10 alone
        xml = xml.replaceAll("\\$IMAGE" + i + "(?!\\d)", Matcher.quoteReplacement(url));
        i++;
      }
      // Closes the elements left open by the envelope and completes the request.
      xml += "    </PictureDetails>" +
        "</Item>" +
        "</AddItemRequest>";
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        builder.setSubText("Creating listing...");
      } else {
        builder.setContentText("Uploading " + title);
      }
      notificationManager.notify(intent.hashCode(), builder.getNotification());
      // The response is read fully into a string before disconnecting, then parsed to check its
      // Ack.
      HttpURLConnection conn = eBay.trading("AddItem", xml);
      String response = CharStreams.toString(new InputStreamReader(conn.getInputStream()));
      conn.disconnect();
      Document doc = Util.parsexml(response.getBytes());
      // On failure the notification opens an alert with all messages joined and shows the first
      // message inline; the request and response are also logged.
      if (doc.getElementsByTagName("Ack").item(0).getTextContent().equals("Failure")) {
        NodeList errs = doc.getElementsByTagName("ShortMessage");
        Intent error = new Intent(this, AlertActivity.class);
        String message = "";
        for (int n = 0; n < errs.getLength(); n++) {
          message += errs.item(n).getTextContent();
        }
        error.putExtra("title", "Failed to upload " + title);
        error.putExtra("message", message);
        builder.setContentIntent(PendingIntent.getActivity(this, intent.hashCode(), error, 0));
        builder.setContentText("Failed to upload " + title +": " + errs.item(0).getTextContent());
        //keep the auth token out of the crash log
        Crashlytics.log(token.isEmpty() ? xml : xml.replace(token, "***"));
        Crashlytics.log(response);
        Crashlytics.logException(new RuntimeException("Failed to upload item: "+message));
      }
      else {
        // On success the item ID is turned into a view URL that opens when the notification is
        // tapped. The sub text is cleared so no old progress text remains.
        String url = eBay.getitemurl(token, doc.getElementsByTagName("ItemID").item(0).getTextContent());
        builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 0));
        builder.setContentText("Uploaded " + title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          builder.setSubText(null);
        }
      }
    } catch (IOException e){
      e.printStackTrace();
      builder.setContentText("Failed to upload " + title +": "+e.toString());
      Crashlytics.logException(e);
    }
    // Shows the final result for the listing success, listing failure and IOException paths.
    notificationManager.notify(intent.hashCode(), builder.getNotification());
  }
}
