package com.gartelor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Android launches MainActivity (here Robolectric does), with the notification_path
 * given as -Dnotification_path=..., if any. Prints what the WebView loaded and the bridge's plugins.
 */
public class OrderPlusStart extends BridgeTestCase {
    @Override
    protected Intent launchIntent() {
        String path = System.getProperty("notification_path");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        return path == null ? intent : intent.putExtra("notification_path", path);
    }

    @Test
    public void start() throws Exception {
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Plugins: " + new TreeSet<>(((Map<?, ?>) plugins.get(bridge)).keySet()));
    }
}
