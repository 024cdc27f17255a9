package com.brirarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirarix.stubs.Ebay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test
    public void signInFillsTheProfileAndGoesToTheTemplate() {
        Host host = new Host().launch();
        // The session id is stored in preferences, and that same id goes into the sign-in URL.
        String sessid = Flow.pref(host, "sessid");
        assertFalse(sessid.isEmpty());
        assertTrue(host.screen().contains("handed to another app: android.intent.action.VIEW https://signin.eBay.com/ws/eBayISAPI.dll?SignIn&RuName=YOUR_EBAY_RUNAME&SessID=" + sessid));

        // Opening the app's login link takes the place of returning from the browser; the token
        // and user name are stored by the time the profile shows.
        Flow.run(host, "open brirarix://login");
        String screen = host.screen();
        assertTrue(screen, screen.contains("== LoginActivity_\n[name] Sam Rider\n[phone] 408 555 0134\n[zipcode] 95128\n[paypal] seller@brirarix.example\n"));
        assertFalse(Flow.pref(host, "token").isEmpty());
        assertEquals("brirarix_seller", Flow.pref(host, "username"));
        assertEquals("brirarix_seller", Flow.pref(host, "user"));

        // The zip code is changed before Next, which shows that Next saves the edited fields and
        // not the fetched ones.
        Flow.run(host, "type zipcode 95112", "tap Next");
        assertTrue(host.screen().startsWith("== TemplateActivity"));
        assertEquals("Sam Rider", Flow.pref(host, "name"));
        assertEquals("408 555 0134", Flow.pref(host, "phone"));
        assertEquals("95112", Flow.pref(host, "zip code"));
        assertEquals("seller@brirarix.example", Flow.pref(host, "paypal email"));
    }

    @Test
    public void aSessionIdRefusalShowsEbaysMessage() {
        Host host = new Host();
        Ebay.refuse("GetSessionID", "Application is not allowed to use this call.");
        String screen = host.launch().screen();
        assertTrue(screen, screen.contains("[message] Failed to get session ID: Application is not allowed to use this call."));
        // Without a session id, no sign-in page is handed to another app.
        assertFalse(screen.contains("handed to another app"));
    }

    @Test
    public void aTokenRefusalEndsTheSignInWithAMessage() {
        Host host = new Host().launch();
        Ebay.refuse("FetchToken", "Invalid session.");
        String screen = Flow.run(host, "open brirarix://login").screen();
        // The message names the failed call instead of eBay's text.
        assertTrue(screen, screen.contains("[message] FetchToken() failed."));
    }

    @Test
    public void theTemplateIsSavedAndTheVehiclePickerOpens() {
        // Save with an empty template field is refused.
        Host host = Flow.run(new Host().launch(), "open brirarix://login", "tap Next", "tap Save");
        assertTrue(host.screen().contains("toast: Template not set"));

        // No answers the question asked after saving; the template is stored anyway and the
        // vehicle picker opens.
        Flow.run(host, "type template <p>$DESCRIPTION</p>", "tap Save", "tap No");
        assertEquals("<p>$DESCRIPTION</p>", Flow.pref(host, "template"));
        String screen = host.screen();
        assertTrue(screen, screen.startsWith("== MainActivity\n"));
        assertTrue(screen, screen.contains("\nSportbike\n"));
    }
}
