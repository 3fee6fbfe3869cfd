package com.gartelor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.gartelor.server.OrderPlusApiStub;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppUpdatePluginTest extends BridgeTestCase {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theServedApkOpensInTheSystemInstallerAndAMissingOneRejects() throws Exception {
        byte[] apk = "PK\u0003\u0004order-plus-2.apk".getBytes(StandardCharsets.ISO_8859_1);
        Path served = folder.getRoot().toPath().resolve("downloads/order-plus.apk");
        Files.createDirectories(served.getParent());
        Files.write(served, apk);
        try (OrderPlusApiStub server = new OrderPlusApiStub(folder.getRoot())) {
            JSONObject answer = answer(call("AppUpdate", "install", new JSONObject().put("url", "https://app.example/downloads/order-plus.apk")));
            assertTrue(answer.toString(), answer.getBoolean("success"));
            Intent installer = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            assertEquals("content", installer.getData().getScheme());
            assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            try (InputStream input = activity.getContentResolver().openInputStream(installer.getData())) {
                assertArrayEquals(apk, input.readAllBytes());
            }

            answer = answer(call("AppUpdate", "install", new JSONObject().put("url", "https://app.example/downloads/missing.apk")));
            assertEquals("Could not download the update.", answer.getJSONObject("error").getString("message"));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }
}
