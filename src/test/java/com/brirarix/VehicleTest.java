/*
 * Checks the vehicle picker. It covers the drill-down from vehicle type through year, make and
 * model to that type's parts, types that have no vehicles, the toolbar and drawer, and searches by
 * a typed or scanned part number. Each test starts on the picker with a signed-in seller.
 */
package com.brirarix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VehicleTest {
    /**
     * The first row of every parts list, used to anchor the rows expected after it.
     */
    private static final String PARTS = "[search] (Search)\n";

    @Test
    public void theDrillDownListsThePartsOfTheVehiclesTypes() {
        Host host = Flow.signedIn();
        // The picker opens with the part number field, Search and Scan above the vehicle types.
        assertTrue(host.screen().contains("[mpn] (Manufacturer part number)\n[search] Search\n[scan] Scan\nATV\nAircraft\nApparel\n"));
        Flow.run(host, "tap Sportbike");
        // Years are listed newest first.
        assertTrue(host.screen().contains("\n2009\n2008\n2007\n"));
        Flow.run(host, "tap 2008");
        assertTrue(host.screen().contains("\nHonda\nYamaha\n"));
        Flow.run(host, "tap Honda");
        assertTrue(host.screen().contains("\nCBR1000RR\nCBR600RR\n"));
        Flow.run(host, "tap CBR600RR", "tap \"\"");
        String screen = host.screen();
        // Sportbike parts only, and a group's variations stay behind the group.
        assertTrue(screen, screen.contains(PARTS + "[img] (image)\n[text] Exhaust\n[img] (image)\n[text] Front Fender\n"
                + "[img] (image)\n[text] Fuel Tank\n[img] (image)\n[text] Headlight\n[img] (image)\n[text] Seat\n"));
        assertFalse(screen, screen.contains("Muffler") || screen.contains("Riding Jacket"));

        // The toolbar goes back to the vehicle types; the menu key opens and closes the drawer.
        Flow.run(host, "tap toolbar");
        assertTrue(host.screen().contains("\nSportbike\n"));
        // The drawer is found on the current activity so its open state can be checked directly.
        DrawerLayout drawer = (DrawerLayout) host.top().findViewById(R.id.drawer_layout);
        Flow.run(host, "key menu");
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        Flow.run(host, "key menu");
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void typesWithoutVehiclesGoStraightToTheirParts() {
        Host host = Flow.run(Flow.signedIn(), "tap Apparel");
        String screen = host.screen();
        assertTrue(screen, screen.contains(PARTS + "[img] (image)\n[text] Riding Jacket\nmenu:"));
    }

    @Test
    public void aTypedOrScannedPartNumberListsJustItsParts() {
        Host host = Flow.run(Flow.signedIn(), "tap Search");
        // Search with an empty part number is refused.
        assertTrue(host.screen().contains("toast: MPN not set"));

        // Muffler comes from the backend; Header Pipe from the stored MPN specifics naming the number.
        Flow.run(host, "type mpn 18300-MFJ-D00", "tap Search");
        String screen = host.screen();
        assertTrue(screen, screen.contains(PARTS + "[img] (image)\n[text] Header Pipe\n[img] (image)\n[text] Muffler\nmenu:"));

        // Back returns to the picker; Scan then takes the label and lists only the parts with that
        // number.
        Flow.run(host, "back", "tap Scan", "scan 61100-HP1-000");
        screen = host.screen();
        assertTrue(screen, screen.contains(PARTS + "[img] (image)\n[text] Front Fender\nmenu:"));
    }
}
