/*
 * Robolectric tests for the UpiPayment plugin's launch call, which takes a upi pay link. The first
 * test registers an activity that handles VIEW intents for the upi scheme. It then checks that
 * launch starts a chooser wrapping a VIEW intent for the exact link, and that a cancelled return
 * still yields returned true. It ends by sending a link with a badly formatted amount. The second
 * test registers no such activity and expects the no-app error.
 */
package com.gartelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

public class UpiPaymentPluginTest extends BridgeTestCase {
    /**
     * A pay link whose amount has two decimals; the first test reuses it with 100.00 replaced by
     * 100 to get a validation error.
     */
    private static final String LINK = "upi://pay?pa=shop@bank&pn=Shop&am=100.00&cu=INR";

    private String launch(String uri) throws Exception {
        return call("UpiPayment", "launch", new JSONObject().put("uri", uri));
    }

    @Test
    public void validLinkOpensAChooserForAUpiAppAndReportsTheReturn() throws Exception {
        ComponentName upiApp = new ComponentName("com.example.upi", "com.example.upi.Pay");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("upi");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(upiApp);
        // Registering both the activity and a VIEW filter with the default category and the upi
        // scheme lets the link resolve to an app; the second test leaves this out and gets the
        // no-app error instead.
        packages.addIntentFilterForActivity(upiApp, filter);

        String id = launch(LINK);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent target = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, target.getAction());
        assertEquals(Uri.parse(LINK), target.getData());
        // The result is RESULT_CANCELED yet returned must be true, so the reply does not depend on
        // a successful result code.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertTrue(answer(id).getJSONObject("data").getBoolean("returned"));

        // The same link with amount 100 instead of 100.00 is expected to be rejected before any
        // chooser opens.
        id = launch(LINK.replace("100.00", "100"));
        assertEquals("Invalid UPI payment details.", answer(id).getJSONObject("error").getString("message"));
    }

    @Test
    public void noUpiAppRejects() throws Exception {
        assertEquals("No UPI payment app is installed. Use the QR code or copy the UPI ID.",
            answer(launch(LINK)).getJSONObject("error").getString("message"));
    }
}
