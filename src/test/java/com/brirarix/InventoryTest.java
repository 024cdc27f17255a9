/*
 * Checks the inventory screens from start to finish. Each test starts with a signed-in seller from
 * Flow and drives the app with the same text actions the start command reads. It then checks the
 * printed screen or the item XML that Ebay holds. A scanned label opens one listed item whose
 * fields can be revised. Failures from the listing calls show up as toasts, and the pick list and
 * log out are reached from the menu.
 */
package com.brirarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirarix.stubs.Ebay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InventoryTest {
    @Test
    public void aScannedLabelOpensTheItemAndReviseChangesIt() {
        // The label A-0101 belongs to item 110000000101, which the test reads back below through
        // Ebay.item after the revision.
        Host host = Flow.run(Flow.signedIn(), "menu Inventory", "scan A-0101");
        String screen = host.screen();
        assertTrue(screen, screen.contains("[title] 2008 Honda CBR600RR OEM Muffler Exhaust Silver\n[description] Light scratches on the heat shield.\n"
                + "[startprice] 89.0\n[_binprice] Buy it now price\n[binprice] 129.0\n[label] A-0101\n[revise] Revise\n"));
        // Title, start price and label are each changed before Revise, so one ReviseItem call must
        // carry all three; the screen then returns to Scan.
        Flow.run(host, "type title 2008 Honda CBR600RR OEM Muffler & Heat Shield", "type startprice 99.5", "type label A-0201", "tap Revise");
        assertTrue(host.screen().contains("[scan] Scan\n"));
        String item = Ebay.item(110000000101L);
        // The ampersand typed into the title comes back escaped as &amp; in the item XML.
        assertTrue(item, item.contains("<Title>2008 Honda CBR600RR OEM Muffler &amp; Heat Shield</Title>"));
        assertTrue(item, item.contains("<StartPrice>99.5</StartPrice>"));
        assertTrue(item, item.contains("<SKU>A-0201</SKU>"));
    }

    @Test
    public void unknownLabelsAndRefusedRevisionsAreReported() {
        Host host = Flow.run(Flow.signedIn(), "menu Inventory", "scan NOPE-1");
        assertTrue(host.screen().contains("toast: Failed to get item: Item not found."));

        Flow.run(host, "menu Inventory", "scan A-0101");
        // The refusal is set after the scan, so it is in place when Revise sends ReviseItem; the
        // screen keeps the Revise button instead of going back to Scan.
        Ebay.refuse("ReviseItem", "Auction ended.");
        Flow.run(host, "tap Revise");
        String screen = host.screen();
        assertTrue(screen, screen.contains("toast: Failed to revise item: Auction ended."));
        assertTrue(screen, screen.contains("[revise] Revise\n"));
    }

    @Test
    public void turningTheScreenWhileARevisionRunsLeavesNoDialog() {
        Host host = Flow.run(Flow.signedIn(), "menu Inventory", "scan A-0101", "type label A-0301");
        // Tapped directly, with no check on the result, so the recreate below comes while the
        // revision is still under way.
        host.tap("Revise");
        String screen = Flow.run(host, "recreate").screen();
        assertFalse(screen, screen.contains("Revising item..."));
        assertTrue(screen, screen.contains("[revise] Revise\n"));
        // The revision reaches the item even though the activity was rebuilt in the middle of it.
        assertTrue(Ebay.item(110000000101L).contains("<SKU>A-0301</SKU>"));
    }

    @Test
    public void thePickListShowsWhatSoldInThirtyDays() {
        Host host = Flow.signedIn();
        // Selling item 110000000101 adds A-0101 to the pick list next to the rows already shown;
        // each row is the label, two spaces, then the title.
        Ebay.sell(110000000101L);
        String screen = Flow.run(host, "menu Pick list").screen();
        assertTrue(screen, screen.contains("[text1] A-0101  2008 Honda CBR600RR OEM Muffler Exhaust Silver\n"
                + "[text1] A-0102  2007 Yamaha YZF-R6 OEM Seat Black\n[text1] A-0103  2007 Honda CRF450R Front Fender White\n"));
        // B-0104 is absent, which matches the thirty-day window the test name gives.
        assertFalse(screen, screen.contains("B-0104"));
    }

    @Test
    public void logOutSendsTheNextStartToSignIn() {
        Host host = Flow.run(Flow.signedIn(), "menu Log out");
        // After log out the screen shows no activity, so the app has closed.
        assertTrue(host.screen().startsWith("== (no activity)"));
        assertEquals("", Flow.pref(host, "token"));
        // Launching again with the emptied token goes straight to the eBay sign-in page in another
        // app.
        String screen = host.launch().screen();
        assertTrue(screen, screen.contains("handed to another app: android.intent.action.VIEW https://signin.eBay.com/"));
    }
}
