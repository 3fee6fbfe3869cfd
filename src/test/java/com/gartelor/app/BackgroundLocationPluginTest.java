/*
 * Drives BackgroundLocationPlugin through the bridge against OrderPlusApiStub. One simulated GPS
 * fix must reach the stub over MQTT, or over HTTPS when MQTT is off, and must leave the queue
 * empty. The remaining cases call DutyMqttTransport and DutyLocationQueue directly. They cover a
 * disabled config that is fetched again once retryAfter is cleared, a legacy queue that migrates
 * once and merges newest first, and broker acknowledgements with the wrong batch id or count that
 * do not count as success.
 */
package com.gartelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.gartelor.server.OrderPlusApiStub;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.util.ReflectionHelpers;

public class BackgroundLocationPluginTest extends BridgeTestCase {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Starts tracking from the page, then sends one fix as the GPS would. */
    private void track(OrderPlusApiStub server) throws Exception {
        // Granting both permissions first makes start subscribe at once instead of waiting on a
        // dialog the test cannot answer.
        shadowOf(activity.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        JSONObject started = answer(call("BackgroundLocation", "start", new JSONObject()
            .put("apiBase", "https://app.example").put("token", server.token).put("salesmanId", "s1").put("companyId", "c1")));
        assertTrue(started.toString(), started.getBoolean("success"));
        // Fixed coordinates and time let the assertions below match the point the stub stored.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.97);
        fix.setLongitude(77.59);
        fix.setAccuracy(8f);
        fix.setTime(1_700_000_000_000L);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        // The listener was registered on the main looper, so idling it delivers the fix, which
        // then queues the send on the plugin's sender thread.
        shadowOf(Looper.getMainLooper()).idle();

        // A separate queue over the same activity lets the test watch the points the plugin
        // stored.
        DutyLocationQueue queue = new DutyLocationQueue(activity);
        long deadline = System.currentTimeMillis() + 20_000;
        // The send runs on another thread, so this polls every 50 ms for up to 20 seconds until
        // the stub has a point and the queue is empty; after the deadline the assertions report
        // what is missing.
        while ((server.locations.isEmpty() || !queue.batch("s1", "c1").isEmpty()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue("acknowledged points leave the queue", queue.batch("s1", "c1").isEmpty());
        JSONObject point = server.locations.get(0);
        // Exactly one stored point shows the fix was delivered once, not over both transports.
        assertEquals(1, server.locations.size());
        assertEquals(12.97, point.getDouble("latitude"), 0);
        // The plugin's point holds only latitude, longitude, accuracy and time, so salesman_id and
        // company_id here were added on the way from the queue.
        assertEquals("s1", point.getString("salesman_id"));
        assertEquals("c1", point.getString("company_id"));
        // Stopping inside the stub's scope closes the transport before the stub shuts down.
        answer(call("BackgroundLocation", "stop", new JSONObject()));
    }

    @Test
    public void fixesReachTheServerOverMqtt() throws Exception {
        try (OrderPlusApiStub server = new OrderPlusApiStub(folder.getRoot())) {
            track(server);
        }
    }

    @Test
    public void withMqttDisabledTheBatchGoesOverHttps() throws Exception {
        try (OrderPlusApiStub server = new OrderPlusApiStub(folder.getRoot())) {
            // With MQTT off in the stub, the same track assertions must pass through
            // postLocations.
            server.mqttEnabled = false;
            track(server);
        }
    }

    @Test
    public void aDisabledConfigIsFetchedAgainAfterTheWait() throws Exception {
        try (OrderPlusApiStub server = new OrderPlusApiStub(folder.getRoot())) {
            server.mqttEnabled = false;
            JSONArray locations = new JSONArray().put(new JSONObject().put("latitude", 1));
            DutyMqttTransport transport = new DutyMqttTransport(activity, "https://app.example");
            // The first send fetches the config, finds MQTT off and returns false.
            assertFalse(transport.send(locations, server.token, "c1"));
            ReflectionHelpers.setField(transport, "retryAfter", 0L); // the five minutes have passed
            // With retryAfter cleared, this send asks for the config again and still finds MQTT
            // off.
            assertFalse(transport.send(locations, server.token, "c1"));
            assertTrue("nothing is published while MQTT is off", server.locations.isEmpty());
        }
    }

    @Test
    public void startWithoutSalesmanRejects() throws Exception {
        JSONObject answer = answer(call("BackgroundLocation", "start", new JSONObject().put("apiBase", "https://app.example").put("token", "t")));
        assertEquals("apiBase, token and salesmanId are required.", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void legacyQueueMigratesOnceAndBatchesPutTheNewestFirst() throws Exception {
        SharedPreferences prefs = activity.getSharedPreferences("legacy", Context.MODE_PRIVATE);
        // Only the first legacy point carries its own salesman_id, s9; the other two fall back to
        // the user and company keys, s1 and c1.
        String legacy = "[{\"latitude\":1,\"salesman_id\":\"s9\"},{\"latitude\":2},{\"latitude\":3}]";
        prefs.edit().putString("queue", legacy).putString("user", "s1").putString("company", "c1").commit();
        DutyLocationQueue queue = new DutyLocationQueue(activity);
        queue.migrateLegacy(prefs, "queue", "user", "company");
        // Migration removes the legacy key from the preferences.
        assertFalse(prefs.contains("queue"));
        prefs.edit().putString("queue", legacy).commit();
        // Writing the same legacy queue back and migrating again adds nothing: s9 still has
        // exactly one point.
        queue.migrateLegacy(prefs, "queue", "user", "company");
        assertEquals(1, queue.batch("s9", "c1").size());

        queue.add(new JSONObject().put("latitude", 4), "s1", "c1");
        queue.add(new JSONObject().put("latitude", 5), "s1", "c2");
        // Point 5 is under company c2 and stays out of this batch; the newest point 4 comes first,
        // then the migrated 2 and 3 in their old order.
        List<DutyLocationQueue.Entry> batch = queue.batch("s1", "c1");
        int[] order = new int[batch.size()];
        for (int i = 0; i < order.length; i += 1) order[i] = batch.get(i).body.getInt("latitude");
        assertEquals("[4, 2, 3]", java.util.Arrays.toString(order));
        // A migrated point gains the company_id of its scope.
        assertEquals("c1", batch.get(1).body.getString("company_id"));
    }

    @Test
    public void anAcknowledgementForAnotherBatchOrCountKeepsTheBatch() throws Exception {
        // A one-element array lets the anonymous stub read a flag that the test flips: first the
        // acknowledgement names another batch, then the right batch with one point fewer than were
        // stored.
        boolean[] wrongId = { true };
        try (OrderPlusApiStub server = new OrderPlusApiStub(folder.getRoot()) {
            @Override protected JSONObject acknowledgement(String batchId, int stored) throws JSONException {
                return wrongId[0] ? super.acknowledgement("another-batch", stored) : super.acknowledgement(batchId, stored - 1);
            }
        }) {
            JSONArray locations = new JSONArray().put(new JSONObject().put("latitude", 1)).put(new JSONObject().put("latitude", 2));
            assertFalse(new DutyMqttTransport(activity, "https://app.example").send(locations, server.token, "c1"));
            wrongId[0] = false;
            assertFalse(new DutyMqttTransport(activity, "https://app.example").send(locations, server.token, "c1"));
            // Four points show that both two-point batches reached the broker, so each false came
            // from the acknowledgement check and not from a failed publish.
            assertEquals("both batches reached the broker", 4, server.locations.size());
        }
    }
}
