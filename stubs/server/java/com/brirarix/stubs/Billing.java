// Stand-in for the listing server's billing check (/status and the /pay page), for local runs and tests; not the app
// maker's code. Unpaid by default; tests switch it with setPaid and setOverdue.
package com.brirarix.stubs;

import com.brirarix.stubs.Stubs.Reply;
import com.brirarix.stubs.Stubs.Req;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** While unpaid, /status answers a payment link (status 202 once overdue); once paid, 200 with an empty body. */
public final class Billing {
    private static volatile boolean paid, overdue;

    private Billing() {}

    public static void setPaid(boolean value) { paid = value; }

    public static void setOverdue(boolean value) { overdue = value; }

    static void reset() {
        paid = false;
        overdue = false;
    }

    static Reply status(Req r) {
        if (paid) return new Reply(200, "text/plain", new byte[0]);
        String user = r.q("username") == null ? "" : r.q("username");
        return Reply.of(overdue ? 202 : 200, "text/plain",
                "https://www.listing-server.example/pay?username=" + URLEncoder.encode(user, StandardCharsets.UTF_8));
    }

    static Reply pay(Req r) {
        String user = Stubs.esc(r.q("username") == null ? "" : r.q("username"));
        String state = paid ? "Paid, thank you." : overdue ? "Overdue: listing is blocked until paid." : "Invoice due.";
        return Reply.of(200, "text/html;charset=utf-8", "<!DOCTYPE html><html><head><title>Invoice</title></head><body>"
                + "<h1>Invoice for " + user + "</h1><p>" + state + "</p></body></html>\n");
    }
}
