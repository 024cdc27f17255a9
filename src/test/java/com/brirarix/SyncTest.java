/*
 * Checks what the app downloads from the backend at start-up and stores in its database, plus the
 * invoice check that runs at launch. Tests open the database through Util.db on a launched app,
 * query its DAOs directly and close it at the end. Billing decides whether the invoice is paid or
 * overdue, and Backend can break the next download of a path.
 */
package com.brirarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirarix.stubs.Backend;
import com.brirarix.stubs.Billing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Test
    public void startUpStoresWhatTheBackendServes() {
        Host host = Flow.signedIn();
        DaoSession db = Util.db(host.app);
        // Two stored rows match Honda CBR600RR 2009.
        assertEquals(2, db.getVehicleDao().queryBuilder().where(VehicleDao.Properties.Make.eq("Honda"),
                VehicleDao.Properties.Model.eq("CBR600RR"), VehicleDao.Properties.Year.eq(2009)).count());
        assertEquals(9, db.getPartDao().count());
        // A group part keeps its variations as one comma-joined string, in the order Muffler then
        // Header Pipe.
        assertEquals("Muffler,Header Pipe", db.getPartDao().queryBuilder().where(PartDao.Properties.Title.eq("Exhaust")).unique().getVariations());
        // A true or false in the shipping data is kept, and what follows it is read.
        assertTrue(db.getPartDao().queryBuilder().where(PartDao.Properties.Title.eq("Seat")).unique().getShipping().contains("\"free\":true"));
        // Each year's MPN file lands in its own year: 17510-MFJ-A10 fits the 2007 CBR600RR only.
        assertEquals(1, db.getMPNDao().queryBuilder().where(MPNDao.Properties.Year.eq(2007), MPNDao.Properties.Variations.like("%17510-MFJ-A10%")).count());
        assertEquals(0, db.getMPNDao().queryBuilder().where(MPNDao.Properties.Year.eq(2008), MPNDao.Properties.Variations.like("%17510-MFJ-A10%")).count());
        // Tag types 1, 2 and 3 each have at least one stored tag.
        for (int type = 1; type <= 3; type++)
            assertTrue("tag type " + type, db.getTagDao().queryBuilder().where(TagDao.Properties.Type.eq(type)).count() > 0);
        // A condition tag carries the short condition the preview shows, here Used for Used -
        // Good.
        assertEquals("Used", db.getTagDao().queryBuilder().where(TagDao.Properties.Title.eq("Used - Good")).unique().getCondition());
        db.getDatabase().close();
    }

    @Test
    public void notModifiedKeepsTheStoredParts() {
        Host host = Flow.signedIn();
        DaoSession db = Util.db(host.app);
        // Changing a stored row with SQL shows whether the next sync writes over it.
        db.getDatabase().execSQL("update part set title='Seat (kept)' where title='Seat'");
        // The new activity asks again with the stored ETags; a 304 leaves the table as it is.
        Flow.run(host, "recreate");
        assertEquals(1, db.getPartDao().queryBuilder().where(PartDao.Properties.Title.eq("Seat (kept)")).count());
        db.getDatabase().close();
    }

    @Test
    public void aBrokenPartsDownloadWithNoneStoredIsFatal() {
        Host host = Flow.installed();
        // The parts download breaks on an install where no parts are stored yet, so there is
        // nothing to fall back on.
        Backend.breakNext("/parts.json");
        Billing.setPaid(true);
        String screen = host.launch().screen();
        assertTrue(screen, screen.contains("[message] Failed to download parts: "));
        Flow.run(host, "tap OK");
        // OK on the error closes the app.
        assertTrue(host.screen().startsWith("== (no activity)"));
    }

    @Test
    public void anInvoiceDueOffersThePaymentLink() {
        Host host = Flow.installed();
        // Billing is not set to paid, so the launch asks about the invoice.
        assertTrue(host.launch().screen().contains("[message] Invoice due. Pay now?"));
        Flow.run(host, "tap Yes");
        String screen = host.screen();
        assertTrue(screen, screen.contains("handed to another app: android.intent.action.VIEW https://www.listing-server.example/pay?username=brirarix_seller"));
        // Answered 200: the seller goes on working.
        assertTrue(screen, screen.startsWith("== MainActivity"));
    }

    @Test
    public void anOverdueInvoiceClosesTheAppAfterTheAnswer() {
        Host host = Flow.installed();
        Billing.setOverdue(true);
        assertTrue(host.launch().screen().contains("[message] Invoice due. Pay now?"));
        Flow.run(host, "tap No");
        // With the invoice overdue, No also closes the app.
        assertTrue(host.screen().startsWith("== (no activity)"));
    }
}
