package com.app.rtt.viewer;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

/**
 * Test code only: every account of the stand-in server starts unpaid (tariff 4 Free, no money, trackers
 * unpaid); a test whose job needs a paid tariff, paid trackers or a balance sets them through its
 * /_admin/pay hook, as no payment can.
 */
public final class Paid {
    private Paid() {}

    /** The account on tarid with balance (hundredths) and its trackers paid (a test drive stays one). */
    public static void account(Context context, String login, int tarid, long balance) {
        assertEquals("ok", HttpTools.HttpsGetRequest(WebApi.getHttpsApiDomainPath(context) + "/_admin/pay?login=" + login
                + "&tarid=" + tarid + "&balance=" + balance + "&trackers=1", ""));
    }

    /** demo@example.com on tariff 2 Standard (300.00 a month) with 1500.00 RUB and its trackers paid. */
    public static void demo(Context context) {
        account(context, "demo@example.com", 2, 150000);
    }
}
