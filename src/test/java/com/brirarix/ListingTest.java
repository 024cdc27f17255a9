/*
 * Walks the listing flow from picking a vehicle to uploading, and checks each step's screen and
 * the item the app sends. The arrays hold one step's actions each, in order. walk replays any
 * prefix of them for a fresh signed-in seller, so each test begins where the earlier steps leave
 * off: vehicle, then part and price, condition, specifics with the camera permission, then photos
 * and the preview. Upload tests compare Ebay's stored item XML with the template that Flow saved.
 * Refused calls must leave Ebay's item list unchanged and end in an alert.
 */
package com.brirarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirarix.stubs.Ebay;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListingTest {
    /**
     * Sportbike, 2007, Honda, CBR600RR, then the row printed as two quotes, which leads to the
     * parts list; VehicleTest takes the same path.
     */
    private static final String[] VEHICLE = {"tap Sportbike", "tap 2007", "tap Honda", "tap CBR600RR", "tap \"\""};
    /**
     * Fuel Tank is not a group part, so tapping it goes straight to pricing, where 149.99 is one
     * of the listed prices.
     */
    private static final String[] PRICE = {"tap Fuel Tank", "tap 149.99", "menu Next"};
    private static final String[] CONDITION = {"tap Used - Good", "tap Damage", "tap Dent", "menu Next"};
    /**
     * The first Next after specifics raises the permission request that grant answers; the second
     * Next moves on to photos.
     */
    private static final String[] SPECIFICS = {"tap MPN - Black: 17510-MFJ-A00", "tap MPN - Red: 17510-MFJ-A10", "tap OEM", "menu Next", "grant", "menu Next"};
    /**
     * Each Take photo is followed by photo, which returns a picture from the camera app; two
     * photos are taken before Next opens the preview.
     */
    private static final String[] PHOTOS = {"tap Take photo", "photo", "tap Take photo", "photo", "menu Next"};

    /**
     * The steps must be given in the flow's order, because each one starts on the screen the
     * previous one left.
     */
    private static Host walk(String[]... steps) {
        Host host = Flow.signedIn();
        for (String[] step : steps) Flow.run(host, step);
        host.screen();
        return host;
    }

    @Test
    public void aGroupPartShowsItsVariationsAndAnotherPartStartsPricing() {
        // Exhaust is a group part, so tapping it lists its variations instead of opening pricing.
        Host host = Flow.run(walk(VEHICLE), "tap Exhaust");
        assertTrue(host.screen().contains("[search] (Search)\n[img] (image)\n[text] Header Pipe\n[img] (image)\n[text] Muffler\nmenu:"));
        Flow.run(host, "tap Muffler");
        // Picking a variation opens pricing, with keywords built from the vehicle's make and model
        // and the part.
        assertTrue(host.screen().contains("[keywords] Honda CBR600RR muffler"));
    }

    @Test
    public void pricingListsEbayPricesAndChecksTheNumber() {
        Host host = Flow.run(walk(VEHICLE), "tap Fuel Tank");
        String screen = host.screen();
        // Active fixed-price listings on the left, sold ones on the right.
        assertTrue(screen, screen.contains("[keywords] Honda CBR600RR gas tank\n[search] Search\n[price] 0\n[seekBar] (progress)\n[text1] 149.99\n[text1] 189.0\n"));
        // Tapping a listed price copies it into the price field.
        Flow.run(host, "tap 189.0");
        assertTrue(host.screen().contains("[price] 189.0\n"));
        // An empty field, a comma decimal and a whole number are tried in turn. Only 120 is
        // accepted, and it opens the condition step.
        Flow.run(host, "type price", "menu Next");
        assertTrue(host.screen().contains("toast: Price not set"));
        Flow.run(host, "type price 12,5", "menu Next");
        assertTrue(host.screen().contains("toast: Invalid price: java.lang.NumberFormatException"));
        Flow.run(host, "type price 120", "menu Next");
        assertTrue(host.screen().contains("[text1] Used - Good\n"));
    }

    @Test
    public void theConditionIsOneChoiceWithDamages() {
        // Next with no condition tapped is refused.
        Host host = Flow.run(walk(VEHICLE, PRICE), "menu Next");
        assertTrue(host.screen().contains("toast: Condition not selected"));
        // Used - Good and then Used - Fair leaves only Fair checked, so there is one condition.
        // The damage tags add their sentence to the condition text.
        Flow.run(host, "tap Used - Good", "tap Used - Fair", "tap Damage", "tap Dent");
        String screen = host.screen();
        assertTrue(screen, screen.contains("[condition] Used Fuel Tank with normal wear. One small dent, see photos.\n"));
        assertTrue(screen, screen.contains("[text1] Used - Good\n[text1] (checked) Used - Fair\n"));
        Flow.run(host, "menu Next");
        // Next moves on to specifics, whose title field is already built from the year, make,
        // model and the part's listing title.
        assertTrue(host.screen().contains("[title] 2007 Honda CBR600RR Gas Fuel Tank\n"));
    }

    @Test
    public void specificsSuggestPartNumbersAndTagsBuildTheTitle() {
        Host host = walk(VEHICLE, PRICE, CONDITION);
        String screen = host.screen();
        // The suggestions sit under a SUGGESTED header: the two part numbers that fit the vehicle
        // and the brand.
        assertTrue(screen, screen.contains("[title] 2007 Honda CBR600RR Gas Fuel Tank\n[text1]     SUGGESTED\n"
                + "[text1] MPN - Black: 17510-MFJ-A00\n[text1] MPN - Red: 17510-MFJ-A10\n[text1] Brand: Honda\n"));
        // Title tags go before (order -1) or after (order 1) the vehicle and the part's listing title.
        Flow.run(host, "tap OEM", "tap Black");
        // Starting from 2007 Honda CBR600RR Gas Fuel Tank, OEM lands first and Black lands last.
        assertTrue(host.screen().contains("[title] OEM 2007 Honda CBR600RR Gas Fuel Tank Black\n"));
        // A cleared title stops Next.
        Flow.run(host, "type title", "menu Next");
        assertTrue(host.screen().contains("toast: Listing title not set"));
    }

    @Test
    public void checkedRowsStayCheckedAndTheHeaderChecksThemAll() {
        // A suggested row is checked, then a new name and value are typed; the typing must not
        // uncheck that row.
        Host host = Flow.run(walk(VEHICLE, PRICE, CONDITION), "tap MPN - Black: 17510-MFJ-A00", "type name Color", "type value Black");
        assertTrue(host.screen().contains("[text1] (checked) MPN - Black: 17510-MFJ-A00\n"));
        // text1 is the SUGGESTED header.
        Flow.run(host, "tap text1", "menu Next", "grant", "menu Next");
        Flow.run(host, PHOTOS);
        String screen = host.screen();
        assertTrue(screen, screen.contains("[brand] Brand: Honda\n"));
    }

    @Test
    public void photosAreTakenWithTheCameraAppAndListed() {
        Host host = walk(VEHICLE, PRICE, CONDITION);
        Flow.run(host, "menu Next");
        // The camera permission request is printed as an intent handed to another app.
        assertTrue(host.screen().contains("handed to another app: android.content.pm.action.REQUEST_PERMISSIONS"));
        Flow.run(host, "grant", "menu Next", "menu Next");
        assertTrue(host.screen().contains("toast: No photos taken"));
        // A cancelled capture adds nothing, so three tries give two photos.
        Flow.run(host, "tap Take photo", "photo", "tap Take photo", "cancel", "tap Take photo", "photo");
        String screen = host.screen();
        // Splitting on the photo row pattern yields one more piece than there are matching rows,
        // hence the minus one.
        assertEquals(screen, 2, screen.split("\\[text1\\] file:///.*/Pictures/brirarix/IMG_\\d+\\.jpg\n").length - 1);
    }

    @Test
    public void thePreviewShowsTheListing() {
        // The full walk ends on the preview. Brand is empty because the brand suggestion was left
        // unchecked, and the menu now offers List.
        String screen = walk(VEHICLE, PRICE, CONDITION, SPECIFICS, PHOTOS).screen();
        assertTrue(screen, screen.contains("[image] (image)\n[title] OEM 2007 Honda CBR600RR Gas Fuel Tank\n[price] $149.99\n"
                + "[type] Auction\n[quantity] Quantity: 1\n[condition] Used\n"
                + "[description] Used Fuel Tank in good working condition. One small dent, see photos.\n"
                + "[brand] Brand: \n[category] Category: Gas Tanks\n[image] (image)\n[image] (image)\nmenu: [Settings] [Inventory] [Pick list] [Log out] [List]\n"));
    }

    @Test
    public void listingAddsTheItemToEbay() {
        List<Long> before = Ebay.items();
        Host host = Flow.run(walk(VEHICLE, PRICE, CONDITION, SPECIFICS, PHOTOS), "menu List");
        // The upload ends in a notification, and until waits for it before the screen is read.
        assertTrue(host.until("notification: Uploaded").screen().contains("notification: Uploaded OEM 2007 Honda CBR600RR Gas Fuel Tank\n"));
        List<Long> after = Ebay.items();
        // Removing the ids that existed before leaves only the new item's id at index 0.
        after.removeAll(before);
        String item = Ebay.item(after.get(0));
        assertTrue(item, item.contains("<Title>OEM 2007 Honda CBR600RR Gas Fuel Tank</Title>"));
        // The preview's Auction type is sent as listing type Chinese, with the chosen price as the
        // start price.
        assertTrue(item, item.contains("<ListingType>Chinese</ListingType>    <StartPrice>149.99"));
        assertTrue(item, item.contains("<CategoryID>35573</CategoryID>"));
        // "Used" is condition 3000 in the category; the condition text goes with it.
        assertTrue(item, item.contains("<ConditionDescription><![CDATA[Used Fuel Tank in good working condition. One small dent, see photos.]]>"));
        assertTrue(item, item.contains("<ConditionID>3000</ConditionID>"));
        // Fuel Tank ships flat: UPS Ground at 24.0 has priority 0, and a worldwide expedited
        // service at 95.0 follows.
        assertTrue(item, item.contains("<ShippingType>Flat</ShippingType>"));
        assertTrue(item, item.contains("<ShippingServicePriority>0</ShippingServicePriority>      <ShippingService>UPSGround</ShippingService><ShippingServiceCost>24.0</ShippingServiceCost>"));
        assertTrue(item, item.contains("<ShippingService>UPSWorldWideExpedited</ShippingService><ShippingServiceCost>95.0</ShippingServiceCost>"));
        // The numbers fit the 2007 and 2008 CBR600RR.
        assertTrue(item, item.contains("<Compatibility><NameValueList><Name>Year</Name><Value>2007</Value></NameValueList><NameValueList><Name>Make</Name><Value>honda</Value></NameValueList><NameValueList><Name>Model</Name><Value>cbr600rr</Value></NameValueList></Compatibility>"));
        assertTrue(item, item.contains("<Value>2008</Value></NameValueList><NameValueList><Name>Make</Name><Value>honda</Value>"));
        // The chosen numbers and the old one, joined; Red has no old number.
        assertTrue(item, item.contains("<Name><![CDATA[Manufacturer Part Number]]></Name><Value><![CDATA[17510-MEE-000;17510-MFJ-A00;17510-MFJ-A10]]></Value>"));
        // Splitting on the tag gives the text before the first URL plus one piece per picture, so
        // a length of 3 means the two photos.
        String[] pictures = item.split("<PictureURL>");
        assertEquals(item, 3, pictures.length);
        // The first URL runs up to the next tag.
        String first = pictures[1].substring(0, pictures[1].indexOf('<'));
        // The largest member of the uploaded 640x480 photo replaces $IMAGE1.
        assertTrue(item, first.endsWith("/s-l640.jpg"));
        // The template's $IMAGE1 is replaced by that same URL inside the description.
        assertTrue(item, item.contains("<img src=\"" + first + "\">"));
        assertFalse(item, item.contains("$IMAGE1"));

        // Tapping the notification opens the new item's eBay page in another app.
        Flow.run(host, "notification");
        assertTrue(host.screen().contains("handed to another app: android.intent.action.VIEW https://www.ebay.com/itm/" + after.get(0)));
    }

    @Test
    public void aPartFoundByNumberListsWithMixedShippingAndANewCondition() {
        List<Long> before = Ebay.items();
        // The part is found by typed number with no vehicle chosen, priced at 75, and given the
        // New old stock condition.
        Host host = Flow.run(Flow.signedIn(), "type mpn 18300-MFJ-D00", "tap Search", "tap Muffler", "type price 75", "menu Next",
                "tap New old stock", "menu Next");
        // With no vehicle, the title is just the part's listing title, and the searched number is
        // suggested as a specific.
        assertTrue(host.screen().contains("[title] Exhaust Muffler Silencer\n[text1]     SUGGESTED\n[name] Manufacturer Part Number\n[value] 18300-MFJ-D00\n"));
        Flow.run(host, "type title Exhaust Muffler & Silencer", "menu Next", "grant", "menu Next", "tap Take photo", "photo", "menu Next", "menu List");
        assertTrue(host.until("notification: Uploaded").screen().contains("notification: Uploaded Exhaust Muffler & Silencer"));
        List<Long> after = Ebay.items();
        after.removeAll(before);
        String item = Ebay.item(after.get(0));
        assertTrue(item, item.contains("<Title>Exhaust Muffler &amp; Silencer</Title>"));
        // No vehicle was chosen, so its placeholders stay; a new part (1000 to 1499) sends no condition text.
        assertTrue(item, item.contains("<p>New old stock Muffler, never installed.</p><p>$MAKE $MODEL $YEAR</p>"));
        assertFalse(item, item.contains("<ConditionDescription>"));
        assertTrue(item, item.contains("<ConditionID>1000</ConditionID>"));
        // This part's domestic shipping is calculated from the seller's stored zip code 95128 and
        // the package's size and weight, while international shipping is flat.
        assertTrue(item, item.contains("<ShippingType>CalculatedDomesticFlatInternational</ShippingType><CalculatedShippingRate> <OriginatingPostalCode>95128</OriginatingPostalCode>"
                + " <PackageDepth>10</PackageDepth> <PackageLength>26</PackageLength> <PackageWidth>10</PackageWidth> <WeightMajor>9</WeightMajor> <WeightMinor>8</WeightMinor></CalculatedShippingRate>"));
        assertTrue(item, item.contains("<ShippingService>USPSPriority</ShippingService></ShippingServiceOptions>"));
        assertTrue(item, item.contains("<ShippingService>USPSFirstClassMailInternational</ShippingService><ShippingServiceCost>38.0</ShippingServiceCost>"));
        // The number fits the 2008 CBR600RR, both on the listing server and in the stored MPN rows.
        assertTrue(item, item.contains("<Value>2008</Value></NameValueList><NameValueList><Name>Make</Name><Value>honda</Value></NameValueList><NameValueList><Name>Model</Name><Value>cbr600rr</Value>"));
        assertTrue(item, item.contains("<Value><![CDATA[18300-MFJ-D00]]></Value>"));
    }

    @Test
    public void aRefusedPictureEndsInAnAlertWithEbaysMessage() {
        Host host = walk(VEHICLE, PRICE, CONDITION, SPECIFICS, PHOTOS);
        List<Long> before = Ebay.items();
        // One attempt and three retries.
        for (int i = 0; i < 4; i++) Ebay.refuse("UploadSiteHostedPictures", "Picture is too small.");
        Flow.run(host, "menu List");
        // Picture #1 is refused on all four tries, so the upload stops and no item is added.
        assertTrue(host.until("notification: Failed").screen().contains("notification: Failed to upload picture #1 for OEM 2007 Honda CBR600RR Gas Fuel Tank"));
        assertEquals(before, Ebay.items());
        Flow.run(host, "notification");
        String screen = host.screen();
        // Tapping the failure notification opens an alert with the failure as its title and eBay's
        // error text as the message.
        assertTrue(screen, screen.contains("== AlertActivity\n"));
        assertTrue(screen, screen.contains("[alertTitle] Failed to upload picture #1 for OEM 2007 Honda CBR600RR Gas Fuel Tank\n  [message] Picture is too small.\n"));
        Flow.run(host, "tap OK");
        // OK closes the alert and brings back the main screen.
        assertTrue(host.screen().startsWith("== MainActivity"));
    }

    @Test
    public void aRefusedItemEndsInAnAlertWithEbaysMessage() {
        Host host = walk(VEHICLE, PRICE, CONDITION, SPECIFICS, PHOTOS);
        List<Long> before = Ebay.items();
        Ebay.refuse("AddItem", "Invalid title.");
        Flow.run(host, "menu List");
        // A refused AddItem adds the step it failed in, in parentheses, after eBay's message.
        assertTrue(host.until("notification: Failed").screen().contains("notification: Failed to upload OEM 2007 Honda CBR600RR Gas Fuel Tank: Invalid title. (Creating listing...)\n"));
        assertEquals(before, Ebay.items());
        Flow.run(host, "notification");
        String screen = host.screen();
        assertTrue(screen, screen.contains("[alertTitle] Failed to upload OEM 2007 Honda CBR600RR Gas Fuel Tank\n  [message] Invalid title.\n"));
    }

    @Test
    public void theListingSurvivesRecreation() {
        Host host = walk(VEHICLE, PRICE, CONDITION);
        // Recreation comes after the condition step; the specifics, photos and preview must still
        // see the price, condition and damage chosen before it.
        Flow.run(host, "recreate");
        Flow.run(host, SPECIFICS);
        Flow.run(host, PHOTOS);
        String screen = host.screen();
        assertTrue(screen, screen.contains("[price] $149.99\n[type] Auction\n[quantity] Quantity: 1\n[condition] Used\n"
                + "[description] Used Fuel Tank in good working condition. One small dent, see photos.\n"));
    }
}
