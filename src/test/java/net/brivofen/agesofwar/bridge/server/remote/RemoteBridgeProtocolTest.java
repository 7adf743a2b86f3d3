package net.brivofen.agesofwar.bridge.server.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.brivofen.agesofwar.bridge.remote.BridgeCrypto;
import net.brivofen.agesofwar.bridge.server.BridgeServerConfig;
import net.brivofen.agesofwar.bridge.server.CurseForgeChangelogService;
import net.brivofen.agesofwar.bridge.server.PlayerSummaryService;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The bridge's answers to what a remote client sends, over a real TLS WebSocket. */
class RemoteBridgeProtocolTest {
    /**
     * One instance for the class, started in start and stopped in stop.
     */
    static final RemoteBridgeServer BRIDGE = new RemoteBridgeServer();
    static int port;

    @BeforeAll
    static void start() throws Exception {
        // Binding port 0 makes the OS choose a free port, and the socket is closed again so the
        // bridge can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The settings must be on disk before BRIDGE.start, because the bridge takes its bind
        // address and port from this file.
        Files.createDirectories(BridgeServerConfig.CONFIG_FILE.getParent());
        Files.writeString(BridgeServerConfig.CONFIG_FILE, "websocket_enabled=true\nwebsocket_bind_address=127.0.0.1\n"
                + "websocket_port=" + port + "\nwebsocket_public_host=127.0.0.1\n");
        BRIDGE.start(new MinecraftServer(), new PlayerSummaryService(), new CurseForgeChangelogService());
        // If the bridge did not start, its startup error becomes the assertion message.
        assertTrue(BRIDGE.status().running(), BRIDGE.status().startupError());
    }

    @AfterAll
    static void stop() {
        BRIDGE.stop();
    }

    /** One connection: what the server sent, in order. */
    record Connection(WebSocket socket, BlockingQueue<JsonObject> received) {
        /**
         * buildAsync(...).join() waits for the WebSocket handshake, and the listener adds every
         * later message to received.
         */
        static Connection open() throws Exception {
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String type) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String type) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();
            WebSocket socket = HttpClient.newBuilder().sslContext(tls).build().newWebSocketBuilder()
                    .buildAsync(URI.create("wss://127.0.0.1:" + port + "/bridge/v1"), new WebSocket.Listener() {
                        // Each text frame is parsed as one whole JSON object. request(1) is needed
                        // because a java.net.http WebSocket delivers only as many messages as were
                        // requested, so without it the queue would stop after the first message.
                        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                            received.add(JsonParser.parseString(data.toString()).getAsJsonObject());
                            webSocket.request(1);
                            return null;
                        }
                    }).join();
            return new Connection(socket, received);
        }

        JsonObject next() throws InterruptedException {
            // The five-second limit makes a missing reply fail the test instead of hanging it.
            JsonObject message = received.poll(5, TimeUnit.SECONDS);
            assertTrue(message != null, "The server sent nothing");
            return message;
        }

        JsonObject send(String text) throws InterruptedException {
            // join waits until the frame has been written. The message returned is just the next
            // one in the queue, so it is the reply only when no other message was waiting.
            socket.sendText(text, true).join();
            return next();
        }

        JsonObject auth(int protocol, UUID device, KeyPair key, KeyPair signer) throws InterruptedException {
            // On a new connection this must be the first read, because the challenge carrying the
            // nonce is the first message queued.
            String nonce = next().get("nonce").getAsString();
            // A name-based UUID is deterministic, so the same device always claims the same
            // player.
            UUID player = UUID.nameUUIDFromBytes(device.toString().getBytes());
            JsonObject auth = new JsonObject();
            auth.addProperty("type", "auth");
            auth.addProperty("protocol", protocol);
            auth.addProperty("deviceId", device.toString());
            auth.addProperty("playerUuid", player.toString());
            auth.addProperty("playerName", "Alex");
            auth.addProperty("publicKey", BridgeCrypto.encodeKey(key.getPublic()));
            // Signing with signer instead of key lets a test send one public key with a signature
            // from a different private key.
            auth.addProperty("signature", BridgeCrypto.sign(signer.getPrivate(),
                    BridgeCrypto.authenticationBytes(nonce, device, player, "Alex")));
            return send(auth.toString());
        }
    }

    static KeyPair key() throws Exception {
        return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    }

    static void assertError(String code, JsonObject message) {
        assertEquals("error", message.get("type").getAsString());
        assertEquals(code, message.get("code").getAsString());
    }

    @Test
    void beforeAuthenticationOnlyPingIsAnswered() throws Exception {
        Connection connection = Connection.open();
        JsonObject challenge = connection.next();
        assertEquals(1, challenge.get("protocol").getAsInt());
        assertEquals(BRIDGE.status().serverPublicKeyPin(), challenge.get("serverPublicKeyPin").getAsString());
        // Before authentication only ping gets a normal reply. resync gets AUTH_REQUIRED, an
        // unknown type gets UNKNOWN_MESSAGE, and both a JSON array and a text of 16 * 1024 + 1 =
        // 16385 characters get INVALID_MESSAGE.
        assertEquals("pong", connection.send("{\"type\":\"ping\"}").get("type").getAsString());
        assertError("AUTH_REQUIRED", connection.send("{\"type\":\"resync\"}"));
        assertError("UNKNOWN_MESSAGE", connection.send("{\"type\":\"steal\"}"));
        assertError("INVALID_MESSAGE", connection.send("[1]"));
        assertError("INVALID_MESSAGE", connection.send("x".repeat(16 * 1024 + 1)));
    }

    @Test
    void aBadSignatureOrProtocolIsRefused() throws Exception {
        KeyPair key = key();
        // With a signature from a second key pair, auth fails. With a valid signature and protocol
        // 2, the server reports a protocol mismatch.
        assertError("AUTH_FAILED", Connection.open().auth(1, UUID.randomUUID(), key, key()));
        assertError("PROTOCOL_MISMATCH", Connection.open().auth(2, UUID.randomUUID(), key, key));
    }

    @Test
    void aPairingCodeIsApprovedOnceAndBindsTheDeviceToItsKey() throws Exception {
        UUID device = UUID.randomUUID();
        KeyPair key = key();
        Connection connection = Connection.open();
        JsonObject required = connection.auth(1, device, key, key);
        assertEquals("pairing_required", required.get("type").getAsString());
        String code = required.get("code").getAsString();
        // Approval still succeeds when the first four characters are lowercased and a dash is
        // inserted: for a code ABCDEFGH the test passes abcd-EFGH. The waiting connection then
        // gets auth_ok without sending anything again, and a second approval of the same code
        // fails.
        assertTrue(BRIDGE.approve(code.substring(0, 4).toLowerCase() + "-" + code.substring(4)).success());
        assertEquals("auth_ok", connection.next().get("type").getAsString());
        assertFalse(BRIDGE.approve(code).success());

        KeyPair otherKey = key();
        // The device is now bound to key. Another key gets DEVICE_MISMATCH, while the original key
        // authenticates at once without a new pairing.
        assertError("DEVICE_MISMATCH", Connection.open().auth(1, device, otherKey, otherKey));
        assertEquals("auth_ok", Connection.open().auth(1, device, key, key).get("type").getAsString());

        // A device id that is not a UUID is rejected with a message. The second revoke fails, and
        // the first connection, which is still open, is sent DEVICE_REVOKED.
        assertEquals("Invalid device UUID.", BRIDGE.revoke("not-a-uuid").message());
        assertTrue(BRIDGE.revoke(device.toString()).success());
        assertFalse(BRIDGE.revoke(device.toString()).success());
        assertError("DEVICE_REVOKED", connection.next());
    }
}
