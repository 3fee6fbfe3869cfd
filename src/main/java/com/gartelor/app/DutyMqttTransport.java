/*
 * Sends a batch of location JSON over MQTT and reports whether the broker confirmed every point,
 * returning false so the caller can keep the batch for HTTPS. send fetches broker credentials from
 * the API with the bearer token, connects over TLS, subscribes to an acknowledgement topic,
 * publishes the batch and waits up to 6 s for a reply naming its batch id. A failure or disabled
 * config starts a 5-minute pause in which send returns false at once.
 */
package com.gartelor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

final class DutyMqttTransport {
    private final String apiBase;
    private final SharedPreferences prefs;
    private final String clientId;
    /**
     * Filled by the Paho callback thread and drained by send; offer drops replies once 8 are
     * waiting.
     */
    private final ArrayBlockingQueue<JSONObject> acknowledgements = new ArrayBlockingQueue<>(8);
    private JSONObject config;
    private String sessionToken;
    private MqttClient client;
    private long retryAfter;

    DutyMqttTransport(Context context, String apiBase) {
        this.apiBase = apiBase;
        prefs = context.getSharedPreferences("duty_mqtt", Context.MODE_PRIVATE);
        String storedClientId = prefs.getString("client_id", null);
        // Saved on first use so the broker and the config endpoint see the same client id across
        // restarts.
        clientId = storedClientId != null ? storedClientId : "orderplus-" + UUID.randomUUID();
        prefs.edit().putString("client_id", clientId).apply();
    }

    boolean send(JSONArray locations, String token, String companyId) {
        if (System.currentTimeMillis() < retryAfter) return false;
        try {
            // Refetch when config is absent, the token changed, or expires_at (epoch milliseconds)
            // is under 60 s away. A missing expires_at reads as 0 and forces a refetch on every
            // call. The old connection is closed first because its credentials came from the old
            // config. A disabled config is refetched too, once its backoff has passed.
            if (
                config == null ||
                !config.optBoolean("enabled") ||
                !token.equals(sessionToken) ||
                config.optLong("expires_at") < System.currentTimeMillis() + 60_000
            ) {
                close();
                config = fetchConfig(token, companyId);
                sessionToken = token;
                if (!config.optBoolean("enabled")) {
                    retryAfter = System.currentTimeMillis() + 5 * 60 * 1000;
                    return false;
                }
            }
            if (client == null || !client.isConnected()) {
                close();
                String brokerUrl = config.getString("broker_url");
                // A non-TLS URL throws here and ends in the same 5-minute backoff as any other
                // failure.
                if (!brokerUrl.startsWith("ssl://")) throw new IllegalArgumentException("TLS broker required");
                client = new MqttClient(brokerUrl, clientId, new MemoryPersistence());
                client.setCallback(new MqttCallback() {
                    @Override public void connectionLost(Throwable cause) {}
                    @Override public void messageArrived(String topic, MqttMessage message) {
                        try {
                            // Runs on the client's thread; payloads that are not JSON are dropped.
                            acknowledgements.offer(new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8)));
                        } catch (Exception ignored) {}
                    }
                    @Override public void deliveryComplete(IMqttDeliveryToken token) {}
                });
                MqttConnectOptions options = new MqttConnectOptions();
                options.setUserName(config.getString("username"));
                options.setPassword(config.getString("password").toCharArray());
                // Clean session with no automatic reconnect: a lost link shows up as isConnected
                // false on the next send, which rebuilds the client and subscribes again.
                options.setCleanSession(true);
                options.setAutomaticReconnect(false);
                options.setConnectionTimeout(5);
                options.setKeepAliveInterval(120);
                options.setHttpsHostnameVerificationEnabled(true);
                client.setTimeToWait(6_000);
                client.connect(options);
                // Subscribed with QoS 1 before the first publish, so the reply to that batch can
                // be received.
                client.subscribe(config.getString("ack_topic"), 1);
            }
            String batchId = UUID.randomUUID().toString();
            JSONObject payload = new JSONObject();
            payload.put("batch_id", batchId);
            payload.put("auth_token", token);
            payload.put("locations", locations);
            // Empties replies left from earlier batches, freeing the 8 slots for this batch's
            // reply.
            acknowledgements.clear();
            client.publish(
                config.getString("publish_topic"),
                payload.toString().getBytes(StandardCharsets.UTF_8),
                1,
                false
            );
            // Replies for other batches, or with an acknowledged count other than the number of
            // locations, are skipped; only an exact match, such as acknowledged 25 for 25
            // locations, returns true, and a poll that times out ends the wait.
            long deadline = System.currentTimeMillis() + 6_000;
            while (System.currentTimeMillis() < deadline) {
                JSONObject ack = acknowledgements.poll(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                if (ack == null) break;
                if (batchId.equals(ack.optString("batch_id")) && ack.optInt("acknowledged") == locations.length()) {
                    // Success keeps the connection open for the next batch.
                    return true;
                }
            }
        } catch (Exception ignored) {
            Log.w("DutyMqtt", "MQTT unavailable; retaining batch for HTTPS");
        }
        // Reached on timeout and on any exception, so a partial or missing acknowledgement counts
        // as not sent.
        retryAfter = System.currentTimeMillis() + 5 * 60 * 1000;
        close();
        return false;
    }

    /**
     * GETs the broker settings for this client id; any status other than 200 throws, and connect
     * and read each time out after 5 s.
     */
    private JSONObject fetchConfig(String token, String companyId) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
            apiBase + "/api/v1/duty/mqtt-config?client_id=" + clientId
        ).openConnection();
        try {
            connection.setRequestProperty("Authorization", "Bearer " + token);
            if (!companyId.isEmpty()) connection.setRequestProperty("x-company-id", companyId);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IllegalStateException("Config unavailable");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    // Checked after each chunk of up to 4096 bytes, so a body over 16384 bytes
                    // fails before it is parsed.
                    if (output.size() > 16384) throw new IllegalStateException("Config too large");
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Drops the connection at once without a DISCONNECT packet, then releases the client; errors
     * are ignored because the client is discarded either way.
     */
    void close() {
        if (client == null) return;
        try { client.disconnectForcibly(0, 1000, false); } catch (Exception ignored) {}
        try { client.close(true); } catch (Exception ignored) {}
        client = null;
    }
}
