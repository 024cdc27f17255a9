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

    /** A seller who signed in and saved a template earlier, with the invoice paid. */
    static Host signedIn() {
        Host host = new Host();
        Billing.setPaid(true);
        host.app.getSharedPreferences("", 0).edit().putString("token", TOKEN).putString("template", TEMPLATE)
                .putString("zip code", "95128").putString("paypal email", "seller@brirarix.example").commit();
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
