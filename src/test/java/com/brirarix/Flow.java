package com.brirarix;

import static org.junit.Assert.assertTrue;

import com.brirarix.stubs.Billing;

/**
 * Starts the app for a test on a new install, with the stand-ins fresh, and runs actions as the
 * start command takes them.
 */
final class Flow {
    static final String TOKEN = "SEED-TOKEN-brirarix-seller-0001";
    static final String TEMPLATE = "<h1>$TITLE</h1><p>$DESCRIPTION</p><p>$MAKE $MODEL $YEAR</p><img src=\"$IMAGE1\">";

    /** A seller who signed in and saved a template earlier; the app is not started yet. */
    static Host installed() {
        Host host = new Host();
        host.app.getSharedPreferences("", 0).edit().putString("token", TOKEN).putString("template", TEMPLATE)
                .putString("username", "brirarix_seller").putString("zip code", "95128")
                .putString("paypal email", "seller@brirarix.example").commit();
        return host;
    }

    /** The same seller, with the invoice paid, on the vehicle picker. */
    static Host signedIn() {
        Host host = installed();
        Billing.setPaid(true);
        return host.launch();
    }

    static Host run(Host host, String... actions) {
        for (String action : actions) assertTrue(action, host.act(action));
        return host;
    }

    static String pref(Host host, String key) {
        return Util.getstr(host.app, key);
    }
}
