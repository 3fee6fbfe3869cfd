/*
 * Stand-in for the Order Plus API server, which can't be had here; the tests start it. It does the
 * server's part for real, on this machine:
 *  - GET /api/v1/duty/mqtt-config: the MQTT config for its Bearer token, 401 for any other;
 *  - a TLS MQTT broker (Moquette, embedded) that stores each batch published to the publish topic
 *    and publishes {"batch_id", "acknowledged": count stored} to the sending client's ack topic;
 *  - POST /api/v1/duty/locations: stores the posted locations, 401 without its token;
 *  - GET of any other path: the file at that path under its folder (uploaded media, update APKs).
 * HTTPS listens on port 443 of the loopback address (the tests map app.example there), and both
 * use the test certificate that the build makes in target/test-tls.
 */
package com.gartelor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderPlusApiStub implements AutoCloseable {
    private static final String KEYSTORE = "target/test-tls/server.p12";
    private static final String PUBLISH_TOPIC = "duty/locations";
    private static final String ACK_TOPIC = "duty/acks/";

    public final String token = UUID.randomUUID().toString();
    /** Every location stored, over MQTT or HTTPS, in arrival order. */
    public final List<JSONObject> locations = Collections.synchronizedList(new ArrayList<>());
    /** The config's "enabled": false sends the app's batches over HTTPS. */
    public volatile boolean mqttEnabled = true;
    private final String username = "duty-" + UUID.randomUUID();
    private final String password = UUID.randomUUID().toString();
    private final File folder;
    private final Server broker = new Server();
    private final HttpsServer http;
    private final int mqttPort;

    public OrderPlusApiStub(File folder) throws Exception {
        this.folder = folder.getCanonicalFile();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(KEYSTORE)) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        try (ServerSocket free = new ServerSocket(0)) {
            mqttPort = free.getLocalPort();
        }
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", "disabled");
        config.setProperty("ssl_port", Integer.toString(mqttPort));
        config.setProperty("jks_path", new File(KEYSTORE).getAbsolutePath());
        config.setProperty("key_store_type", "pkcs12");
        config.setProperty("key_store_password", "changeit");
        config.setProperty("key_manager_password", "changeit");
        config.setProperty("allow_anonymous", "false");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("netty.mqtt.message_size", "1048576");
        broker.startServer(new MemoryConfig(config), List.of(new AbstractInterceptHandler() {
            @Override public String getID() { return "duty-batches"; }
            @Override public void onSessionLoopError(Throwable error) {}
            @Override public void onPublish(InterceptPublishMessage message) { receiveBatch(message); }
        }), null, (clientId, user, secret) ->
            username.equals(user) && secret != null && password.equals(new String(secret, StandardCharsets.UTF_8)), null);

        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.createContext("/", this::handle);
        http.start();
    }

    /** The acknowledgement published for a stored batch. */
    protected JSONObject acknowledgement(String batchId, int stored) throws JSONException {
        return new JSONObject().put("batch_id", batchId).put("acknowledged", stored);
    }

    private void receiveBatch(InterceptPublishMessage message) {
        if (!PUBLISH_TOPIC.equals(message.getTopicName())) return;
        try {
            JSONObject batch = new JSONObject(message.getPayload().toString(StandardCharsets.UTF_8));
            if (!token.equals(batch.optString("auth_token"))) return;
            byte[] ack = acknowledgement(batch.getString("batch_id"), store(batch)).toString().getBytes(StandardCharsets.UTF_8);
            broker.internalPublish(MqttMessageBuilders.publish()
                .topicName(ACK_TOPIC + message.getClientID())
                .qos(MqttQoS.AT_LEAST_ONCE)
                .retained(false)
                .payload(Unpooled.wrappedBuffer(ack))
                .build(), "order-plus-api");
        } catch (JSONException ignored) {
            // A malformed batch is neither stored nor acknowledged.
        }
    }

    private int store(JSONObject batch) throws JSONException {
        JSONArray points = batch.getJSONArray("locations");
        for (int i = 0; i < points.length(); i += 1) locations.add(points.getJSONObject(i));
        return points.length();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean authorized = ("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"));
            if (path.startsWith("/api/v1/duty/") && !authorized) {
                answer(exchange, 401, "text/plain", new byte[0]);
            } else if (path.equals("/api/v1/duty/mqtt-config")) {
                String query = exchange.getRequestURI().getQuery();
                String clientId = query != null && query.startsWith("client_id=") ? query.substring(10) : "";
                JSONObject config = new JSONObject()
                    .put("enabled", mqttEnabled)
                    .put("broker_url", "ssl://localhost:" + mqttPort)
                    .put("username", username)
                    .put("password", password)
                    .put("publish_topic", PUBLISH_TOPIC)
                    .put("ack_topic", ACK_TOPIC + clientId)
                    .put("expires_at", System.currentTimeMillis() + 3_600_000L);
                answer(exchange, 200, "application/json", config.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/v1/duty/locations") && "POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String stored = new JSONObject().put("stored", store(new JSONObject(body))).toString();
                answer(exchange, 201, "application/json", stored.getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(folder, path).getCanonicalFile();
                if (!file.toPath().startsWith(folder.toPath()) || !file.isFile()) {
                    answer(exchange, 404, "text/plain", new byte[0]);
                    return;
                }
                String type = URLConnection.guessContentTypeFromName(file.getName());
                answer(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
            }
        } catch (JSONException error) {
            answer(exchange, 400, "text/plain", new byte[0]);
        }
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    @Override
    public void close() {
        http.stop(0);
        broker.stopServer();
    }
}
