/*
 * start saves the salesman and company in the duty_location preferences and hands those
 * preferences to queue.migrateLegacy. It then installs a fresh DutyMqttTransport and asks for
 * location permission before subscribing to GPS fixes on the main looper. Each fix copies the
 * credentials current at that moment and goes to a single-thread executor, which also closes
 * replaced transports, so queue writes, sends and closes run in submission order. stop removes the
 * listener and closes the current transport on that same executor. A batch that no transport
 * accepts stays queued and is sent again together with the next fix.
 */
package com.gartelor.app;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queues each duty location fix per salesman and company, then sends the scope's batch over MQTT,
 * or over HTTPS when MQTT is unavailable. Acknowledged points leave the queue.
 */
@CapacitorPlugin(
    name = "BackgroundLocation",
    permissions = @Permission(
        alias = "location",
        strings = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }
    )
)
public class BackgroundLocationPlugin extends Plugin implements LocationListener {
    // Passed to migrateLegacy as the preference key of the saved legacy queue.
    static final String QUEUE_KEY = "queue";
    // SALESMAN_KEY and COMPANY_KEY hold the scope from the latest start in the duty_location
    // preferences.
    static final String SALESMAN_KEY = "salesman_id";
    static final String COMPANY_KEY = "company_id";

    /** One thread, so batches are sent one at a time and never on the UI thread. */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    // Created in load, so it exists before any plugin method runs or a fix arrives.
    private DutyLocationQueue queue;
    // Null until the first start; each start replaces it and closes the previous one on the sender
    // thread.
    private DutyMqttTransport transport;
    // These four are set together in start, only after the saved queue was read without error.
    private String apiBase;
    private String token;
    private String salesmanId;
    private String companyId;

    @Override
    public void load() {
        queue = new DutyLocationQueue(getContext());
    }

    @PluginMethod
    public void start(PluginCall call) {
        String base = call.getString("apiBase");
        String sessionToken = call.getString("token");
        String salesman = call.getString("salesmanId");
        // companyId is optional, but these three are required; a missing one rejects before
        // anything is stored.
        if (base == null || sessionToken == null || salesman == null) {
            call.reject("apiBase, token and salesmanId are required.");
            return;
        }
        // Without companyId the scope uses an empty string, and postLocations then sends no
        // x-company-id header.
        String company = call.getString("companyId", "");
        SharedPreferences prefs = getContext().getSharedPreferences("duty_location", Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once, so migrateLegacy below already sees
        // this salesman and company.
        prefs.edit().putString(SALESMAN_KEY, salesman).putString(COMPANY_KEY, company).apply();
        try {
            queue.migrateLegacy(prefs, QUEUE_KEY, SALESMAN_KEY, COMPANY_KEY);
        } catch (Exception error) {
            call.reject("Could not read the saved locations.", error);
            return;
        }
        // The old transport is closed as a task behind any send already queued on it, so a running
        // send is not cut off.
        DutyMqttTransport previous = transport;
        if (previous != null) sender.execute(previous::close);
        apiBase = base;
        token = sessionToken;
        salesmanId = salesman;
        companyId = company;
        transport = new DutyMqttTransport(getContext(), base);
        // With permission already granted, updates start at once; otherwise the call is kept and
        // answered in locationPermission.
        if (getPermissionState("location") == PermissionState.GRANTED) {
            requestUpdates(call);
        } else {
            requestPermissionForAlias("location", call, "locationPermission");
        }
    }

    @PermissionCallback
    private void locationPermission(PluginCall call) {
        if (getPermissionState("location") != PermissionState.GRANTED) {
            call.reject("Location permission denied.");
            return;
        }
        requestUpdates(call);
    }

    private void requestUpdates(PluginCall call) {
        LocationManager manager = getContext().getSystemService(LocationManager.class);
        try {
            // A 30,000 ms interval with 0 metres minimum distance asks for a fix about every 30
            // seconds even when the device is not moving; callbacks arrive on the main looper.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30_000L, 0f, this, Looper.getMainLooper());
        } catch (SecurityException error) {
            call.reject("Location permission denied.", error);
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Tasks already queued on sender still run with the credentials they captured.
        getContext().getSystemService(LocationManager.class).removeUpdates(this);
        DutyMqttTransport current = transport;
        if (current != null) sender.execute(current::close);
        call.resolve();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Copying the fields before queueing means a start that runs meanwhile cannot pair one
        // scope's salesman with another scope's token or transport.
        String base = apiBase, sessionToken = token, salesman = salesmanId, company = companyId;
        DutyMqttTransport mqtt = transport;
        sender.execute(() -> {
            try {
                JSONObject point = new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy())
                    .put("time", location.getTime());
                // The point is stored before any send, so it survives a failed send.
                queue.add(point, salesman, company);
                // Only the entries in this batch are acknowledged below, so points added later
                // stay queued.
                List<DutyLocationQueue.Entry> batch = queue.batch(salesman, company);
                JSONArray locations = new JSONArray();
                for (DutyLocationQueue.Entry entry : batch) locations.put(entry.body);
                // HTTPS is tried only when MQTT returns false, and one success acknowledges the
                // whole batch.
                if (mqtt.send(locations, sessionToken, company) || postLocations(base, sessionToken, company, locations)) {
                    queue.acknowledge(batch);
                }
            } catch (Exception error) {
                // Any exception, including a failed HTTPS request, skips acknowledge, so the batch
                // is sent again on the next fix.
                Log.w("DutyLocation", "Location batch kept for the next fix", error);
            }
        });
    }

    /** Sends the batch over HTTPS with fetchConfig's headers; only a 2xx answer acknowledges it. */
    private static boolean postLocations(String apiBase, String token, String companyId, JSONArray locations) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(apiBase + "/api/v1/duty/locations").openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            // An empty companyId leaves out the header rather than sending an empty value.
            if (!companyId.isEmpty()) connection.setRequestProperty("x-company-id", companyId);
            connection.setRequestProperty("Content-Type", "application/json");
            // Both waits hold the single sender thread, so a slow server delays every later fix by
            // up to 10 seconds.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (OutputStream output = connection.getOutputStream()) {
                // The batch is wrapped as {"locations":[{"latitude":12.97,"longitude":77.59,...}]}
                // and encoded as UTF-8.
                output.write(new JSONObject().put("locations", locations).toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // For example, 201 and 204 acknowledge the batch, while 302, 401 and 500 return false
            // and keep the points.
            return code >= 200 && code < 300;
        } finally {
            connection.disconnect();
        }
    }
}
