/*
 * Checks MainActivity through the shared bridge setup. Every expected plugin must be registered
 * and the server URL loaded. A notification_path extra opens only allowed paths on that server and
 * is removed from the intent afterwards. UPI links are caught by the WebViewClient without another
 * app being started.
 */
package com.gartelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebViewClient;

import org.junit.Test;

public class MainActivityTest extends BridgeTestCase {
    @Test
    public void launchBuildsTheBridgeWithEveryPluginAndLoadsTheServer() {
        for (String plugin : new String[] { "BackgroundLocation", "AppUpdate", "PdfDownload", "NativeNavigation", "UpiPayment" }) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
        assertEquals("https://app.example", shadowOf(webView).getLastLoadedUrl());
    }

    private void open(String path) {
        // newIntent delivers the extra to the running activity; idling lets the resulting load
        // happen.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("notification_path", path));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationPathOpensOnlyAllowedDestinations() {
        open("/dashboard/orders?id=7");
        assertEquals("https://app.example/dashboard/orders?id=7", shadowOf(webView).getLastLoadedUrl());
        // The extra is cleared once used.
        assertFalse(activity.getIntent().hasExtra("notification_path"));
        open("/approve/" + "a".repeat(20));
        assertEquals("https://app.example/approve/" + "a".repeat(20), shadowOf(webView).getLastLoadedUrl());
        // Each refused path must leave the previously loaded approve URL in place, so a refusal
        // shows up as no new load.
        for (String refused : new String[] { "//evil.example", "/settings", "/approve/short", "/dashboard/x:y", "/dashboard\\evil" }) {
            open(refused);
            assertEquals(refused, "https://app.example/approve/" + "a".repeat(20), shadowOf(webView).getLastLoadedUrl());
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    public void upiLinksStayOutOfTheWebView() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Both a upi URL and an intent URL naming scheme=upi return true, which keeps them out of
        // the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "upi://pay?pa=shop@bank&am=1.00&cu=INR"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://pay?pa=shop@bank#Intent;scheme=upi;package=x;end"));
        // Refused by NativeNavigation itself: Capacitor would otherwise hand them to another app.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An ordinary page on the server returns false and loads normally.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app.example/dashboard"));
    }
}
