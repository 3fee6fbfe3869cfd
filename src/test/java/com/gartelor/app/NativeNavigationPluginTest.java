/*
 * Tests the NativeNavigation plugin's back handling once setState enables it. A back press first
 * asks the page's window.__orderPlusBack, then falls back to WebView history, and finishes the
 * activity only when neither handles it. With preview on, a predictive back gesture scales and
 * turns the WebView, and a cancel animates it back to rest.
 */
package com.gartelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.activity.BackEventCompat;
import androidx.activity.OnBackPressedDispatcher;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class NativeNavigationPluginTest extends BridgeTestCase {
    private void back(String pageAnswer) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowWebView web = shadowOf(webView);
        assertEquals("Boolean(window.__orderPlusBack && window.__orderPlusBack())", web.getLastEvaluatedJavascript());
        // The test answers the evaluateJavascript callback itself, since the shadow WebView runs
        // no script; "true" means the page handled the press.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backAsksThePageThenTheHistoryThenLeaves() throws Exception {
        answer(call("NativeNavigation", "setState", new JSONObject().put("enabled", true)));
        ShadowWebView web = shadowOf(webView);
        web.setCanGoBack(true);
        // History exists, but the page claims the press, so goBack must not be called.
        back("true");
        assertEquals(0, web.getGoBackInvocations());
        back("false");
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        // With no history and the page declining, the press leaves the activity.
        back("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void previewFollowsTheGestureAndSettlesBackToRest() throws Exception {
        answer(call("NativeNavigation", "setState", new JSONObject().put("enabled", true).put("preview", true)));
        OnBackPressedDispatcher dispatcher = activity.getOnBackPressedDispatcher();
        dispatcher.dispatchOnBackStarted(new BackEventCompat(0f, 0f, 0f, BackEventCompat.EDGE_LEFT));
        dispatcher.dispatchOnBackProgressed(new BackEventCompat(10f, 0f, 0.5f, BackEventCompat.EDGE_LEFT));
        // At progress 0.5 from the left edge, the plugin sets scale to about 0.9606 and rotationY
        // to about -1.75.
        assertEquals(0.9606f, webView.getScaleX(), 0.001f);
        assertEquals(-1.75f, webView.getRotationY(), 0.001f);

        dispatcher.dispatchOnBackCancelled();
        // 300 ms of looper time lets the settle animation finish before the rest values are
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1f, webView.getScaleX(), 0f);
        assertEquals(0f, webView.getRotationY(), 0f);
        assertFalse(activity.isFinishing());
    }
}
