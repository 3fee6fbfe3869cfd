/*
 * Downloads an APK from the URL that the page passes and saves it in the app cache. It then opens
 * the file in the system package installer through a FileProvider content URI. All of the work
 * runs on its own named thread. The call resolves only after the installer activity has started;
 * any failure along the way rejects it with a single message.
 */
package com.gartelor.app;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
    @PluginMethod
    public void install(PluginCall call) {
        // If url is absent, the URL constructor throws inside the thread and the catch below
        // rejects the call.
        String url = call.getString("url");
        // The download runs off the UI thread into the cache folder that update_file_paths shares.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(30_000);
                // Only 200 counts, so a missing file on the server rejects the call before any
                // file is created.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Update unavailable");
                File folder = new File(getContext().getCacheDir(), "updates");
                // mkdirs is tried only when the folder does not exist yet, so later downloads
                // reuse it.
                if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Update folder unavailable");
                // Every download writes the same file name, so FileOutputStream overwrites the
                // previous APK and only the latest one is kept.
                File apk = new File(folder, "update.apk");
                // The streams close before the URI is built, so the installer opens a fully
                // written file.
                try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(apk)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                }
                // getUriForFile throws IllegalArgumentException when no provider with this
                // authority covers the file, and that lands in the catch.
                Uri content = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", apk);
                Intent installer = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(content, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(installer);
                call.resolve();
            } catch (Exception error) {
                call.reject("Could not download the update.", error);
            } finally {
                // connection is still null only when new URL or openConnection threw.
                if (connection != null) connection.disconnect();
            }
        }, "app-update-download").start();
    }
}
