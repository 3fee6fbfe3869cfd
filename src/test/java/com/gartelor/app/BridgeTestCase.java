/*
 * Launches MainActivity before each test under a fake WebView package and tears it down after.
 * Subclasses call plugins exactly as the page does: call posts a JSON message to androidBridge and
 * returns its callback id, idle drains the plugin thread and then the main looper, and answer
 * polls the WebView's last evaluated script for that id. launchIntent can be overridden to start
 * the activity with extras.
 */
package com.gartelor.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity under Robolectric and calls its plugins as the web page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestCase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected Bridge bridge;
    protected WebView webView;
    /**
     * Counts up from 0, so the first call in a test uses id "1".
     */
    private int callbacks;

    @Before
    public void launch() {
        // Capacitor checks the WebView's version; Robolectric has none by default.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup drives the activity through create, start and resume, so the bridge and its
        // plugins exist before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        webView = bridge.getWebView();
        // Runs work posted during startup, such as the initial page load.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Intent launchIntent() {
        // Returning null lets Robolectric build its default launch intent; OrderPlusStart
        // overrides this to add notification_path.
        return null;
    }

    @After
    public void finish() {
        controller.pause().stop().destroy();
    }

    /** Posts the call to androidBridge, as the page's Capacitor runtime does, and returns its id. */
    protected String call(String plugin, String method, JSONObject options) throws Exception {
        String id = Integer.toString(++callbacks);
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", options).toString());
        idle();
        return id;
    }

    /** Lets the plugin thread, then the main looper, run what was posted to them. */
    protected void idle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The plugin thread runs tasks in order, so when this queued countdown fires, everything
        // posted before it has finished; 10 seconds bounds a stuck plugin.
        bridge.execute(done::countDown);
        assertTrue("plugin thread idle", done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The answer that the WebView evaluated for the call, as window.Capacitor.fromNative's argument. */
    protected JSONObject answer(String id) throws Exception {
        // Plugins such as AppUpdate resolve from their own threads, so the poll waits up to 30
        // seconds.
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // Matching the callbackId keeps an earlier call's answer from being taken for this
            // one.
            if (js != null && js.startsWith("window.Capacitor.fromNative(") && js.contains("\"callbackId\":\"" + id + "\"")) {
                // Cuts the prefix and the final parenthesis, so window.Capacitor.fromNative({...})
                // becomes {...}.
                return new JSONObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to call " + id);
    }
}
