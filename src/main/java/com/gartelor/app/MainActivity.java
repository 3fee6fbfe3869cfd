/*
 * Starts the Capacitor web app with its native plugins and, for a launch or new intent carrying a
 * notification_path extra, loads that path into the web view if it passes a fixed allow-list.
 */
package com.gartelor.app;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge that picks them
        // up.
        registerPlugin(BackgroundLocationPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(PdfDownloadPlugin.class);
        registerPlugin(NativeNavigationPlugin.class);
        registerPlugin(UpiPaymentPlugin.class);
        super.onCreate(savedInstanceState);
        openNotificationDestination(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openNotificationDestination(intent);
    }

    private void openNotificationDestination(Intent intent) {
        if (intent == null || getBridge() == null) return;
        String path = intent.getStringExtra("notification_path");
        if (path == null) return;
        boolean allowed = path.matches("^/dashboard(?:[/?].*)?$") || path.matches("^/(approve|approve-payment)/[A-Za-z0-9_-]{20,128}$");
        if (!allowed || path.startsWith("//") || path.contains(":") || path.contains("\\")) return;
        String serverUrl = getBridge().getServerUrl();
        if (serverUrl == null || (!serverUrl.startsWith("https://") && !serverUrl.startsWith("http://"))) return;
        String destination = serverUrl.replaceAll("/$", "") + path;
        // Removing the extra means the same intent object cannot trigger the load twice.
        intent.removeExtra("notification_path");
        runOnUiThread(() -> getBridge().getWebView().loadUrl(destination));
    }

}
