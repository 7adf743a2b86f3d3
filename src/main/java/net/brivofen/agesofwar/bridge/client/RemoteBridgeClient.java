/*
 * Keeps a pinned-TLS WebSocket to the remote bridge server, and only while the client is outside a
 * world (no level and no server connection). tick() runs on each client tick: it re-reads the
 * config, closes the socket on entering a world, on a disabled or incomplete config, or when the
 * endpoint or pin changes, and otherwise connects once the backoff time has passed. After the
 * socket opens, the server sends a challenge, the client answers with a signature from
 * ClientDeviceIdentity, and the server replies auth_ok or pairing_required; balance snapshots and
 * chunked changelogs then flow into ClientBridgeState. Each connect and close bumps a generation
 * counter under the lock, and callbacks from superseded sockets are ignored or aborted by
 * comparing against it.
 */
package net.brivofen.agesofwar.bridge.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import net.brivofen.agesofwar.bridge.AgesOfWarBridge;
import net.brivofen.agesofwar.bridge.network.ChangelogChunkPayload;
import net.brivofen.agesofwar.bridge.network.PlayerSummaryPayload;
import net.brivofen.agesofwar.bridge.remote.BridgeCrypto;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

public final class RemoteBridgeClient {
    /**
     * 128 * 1024 = 131072 characters, the limit for one message summed over all its fragments in
     * onText; going past it aborts the socket.
     */
    private static final int MAX_MESSAGE_CHARS = 128 * 1024;
    /**
     * Upper bound on the total in changelog_begin, so a ChangelogAssembly array never has more
     * than 512 slots.
     */
    private static final int MAX_CHANGELOG_CHUNKS = 512;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * A single daemon thread serves as the HttpClient executor, so it does not keep the JVM alive
     * at exit.
     */
    private static final ExecutorService NETWORK_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "aow-remote-client");
        thread.setDaemon(true);
        return thread;
    });
    private static final RemoteBridgeClient INSTANCE = new RemoteBridgeClient();

    private final Object lock = new Object();
    /**
     * Keyed by batchId. beginChangelog clears the map first, so at most one batch is being
     * assembled at a time; close clears it as well.
     */
    private final Map<String, ChangelogAssembly> changelogs = new ConcurrentHashMap<>();
    private volatile WebSocket socket;
    private volatile boolean connecting;
    /**
     * Each SocketListener keeps the value from its own connect call, so once close or a newer
     * connect raises it, that listener's callbacks are stale.
     */
    private volatile long generation;
    /**
     * Epoch milliseconds before which tick will not start a connect. It starts at 0, so the first
     * eligible tick connects at once, and scheduleReconnect moves it forward.
     */
    private volatile long nextAttemptAt;
    private volatile int failedAttempts;
    private volatile BridgeClientConfig activeConfig;
    /**
     * Non-blank only while the server is asking for device approval. It is kept through connection
     * failures and closes so the code stays on screen; connect and auth_ok reset it.
     */
    private volatile String activePairingCode = "";
    /**
     * nextConfigReadAt and latestConfig are touched only by currentConfig, which runs from tick.
     */
    private long nextConfigReadAt;
    private BridgeClientConfig latestConfig;

    private RemoteBridgeClient() {
    }

    public static void tick() {
        INSTANCE.tickInternal();
    }

    public static void shutdown() {
        INSTANCE.close("CLIENT_STOPPING", "Client stopping");
    }

    private void tickInternal() {
        Minecraft minecraft = Minecraft.getInstance();
        boolean menuContext = minecraft.level == null && minecraft.getConnection() == null;
        BridgeClientConfig config = currentConfig();

        // Inside a world, any open or pending socket is closed and the method returns, so
        // reconnecting waits until the client is back outside a world.
        if (!menuContext) {
            if (socket != null || connecting) {
                close("PAUSED", "Remote bridge pauses while connected to a world");
            }
            return;
        }

        if (!config.enabled()) {
            close("REMOTE DISABLED", "Remote bridge disabled");
            ClientBridgeState.updateRemoteState(false, "REMOTE DISABLED", "");
            return;
        }

        if (!config.ready()) {
            close("NOT CONFIGURED", "Remote bridge configuration incomplete");
            ClientBridgeState.updateRemoteState(false, "NOT CONFIGURED", "");
            return;
        }

        // Only a change of URI or pin forces a reconnect. close leaves nextAttemptAt unchanged, so
        // if the backoff has already passed, the check below reconnects with the new config on the
        // same tick.
        if (activeConfig != null && socket != null
                && (!activeConfig.webSocketUri().equals(config.webSocketUri())
                || !activeConfig.serverPublicKeyPin().equals(config.serverPublicKeyPin()))) {
            close("RECONFIGURING", "Remote bridge configuration changed");
        }

        if (socket == null && !connecting && System.currentTimeMillis() >= nextAttemptAt) {
            connect(config, minecraft.getUser());
        }
    }

    private BridgeClientConfig currentConfig() {
        long now = System.currentTimeMillis();
        // Caches the loaded config for 2000 ms: a load at t=0 is reused until t=2000.
        if (latestConfig == null || now >= nextConfigReadAt) {
            latestConfig = BridgeClientConfig.load();
            nextConfigReadAt = now + 2_000L;
        }
        return latestConfig;
    }

    private void connect(BridgeClientConfig config, User user) {
        // The check under the lock stops repeated ticks from opening a second socket. The outcome
        // arrives asynchronously: success through SocketListener.onOpen, and failure through
        // whenComplete or a synchronous exception, both passed to connectionFailed with this
        // attempt's generation.
        synchronized (lock) {
            if (connecting || socket != null) {
                return;
            }
            connecting = true;
            activeConfig = config;
            activePairingCode = "";
            long attemptGeneration = ++generation;
            ClientBridgeState.updateRemoteState(false, "CONNECTING", "");
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // SSLContext.init uses only the trust managers it is given, so the server
                // certificate is judged by PinnedTrustManager built from the configured pin, not
                // by the default trust store.
                sslContext.init(null, new TrustManager[]{new PinnedTrustManager(config.serverPublicKeyPin())}, null);
                HttpClient client = HttpClient.newBuilder()
                        .executor(NETWORK_EXECUTOR)
                        .connectTimeout(Duration.ofSeconds(10))
                        .sslContext(sslContext)
                        .build();
                // The player UUID and name are fixed here, so the later challenge answer signs for
                // the account that started the connect.
                SocketListener listener = new SocketListener(attemptGeneration, user.getProfileId(), user.getName());
                client.newWebSocketBuilder()
                        .connectTimeout(Duration.ofSeconds(10))
                        .buildAsync(config.webSocketUri(), listener)
                        .whenComplete((webSocket, error) -> {
                            if (error != null) {
                                connectionFailed(attemptGeneration, error);
                            }
                        });
            } catch (Exception error) {
                connectionFailed(attemptGeneration, error);
            }
        }
    }

    private void connectionOpened(long attemptGeneration, WebSocket webSocket) {
        synchronized (lock) {
            // A stale generation means a close or a newer connect has happened since, so the late
            // socket is aborted rather than adopted.
            if (attemptGeneration != generation) {
                webSocket.abort();
                return;
            }
            socket = webSocket;
            connecting = false;
            // Resetting the count makes the next backoff start again from the base delay.
            failedAttempts = 0;
            ClientBridgeState.updateRemoteState(false, "AUTHENTICATING", "");
        }
    }

    private void connectionFailed(long attemptGeneration, Throwable error) {
        synchronized (lock) {
            if (attemptGeneration != generation) {
                return;
            }
            socket = null;
            connecting = false;
            // The status comes from failureStatus, and any pending pairing code stays visible.
            ClientBridgeState.updateRemoteState(false, failureStatus(error), activePairingCode);
            scheduleReconnect();
            AgesOfWarBridge.LOGGER.warn("Remote bridge connection failed: {}", rootMessage(error));
        }
    }

    private void connectionClosed(long attemptGeneration, String reason) {
        synchronized (lock) {
            if (attemptGeneration != generation) {
                return;
            }
            socket = null;
            connecting = false;
            // If the server asked for pairing before the socket dropped, the status stays PAIRING
            // REQUIRED along with its code.
            String status = activePairingCode.isBlank() ? "RECONNECTING" : "PAIRING REQUIRED";
            ClientBridgeState.updateRemoteState(false, status, activePairingCode);
            scheduleReconnect();
            if (reason != null && !reason.isBlank()) {
                AgesOfWarBridge.LOGGER.info("Remote bridge disconnected: {}", reason);
            }
        }
    }

    private void scheduleReconnect() {
        // Backoff doubles per consecutive failure: with a base of 5 s, failures 1 to 4 wait 5, 10,
        // 20 and 40 s, and the fifth would be 80 s but is capped at 60 s. The shift stops at 4, so
        // the multiplier never exceeds 16.
        failedAttempts = Math.min(8, failedAttempts + 1);
        int base = activeConfig == null ? 5 : activeConfig.reconnectSeconds();
        long delay = Math.min(60_000L, base * 1_000L * (1L << Math.min(4, failedAttempts - 1)));
        nextAttemptAt = System.currentTimeMillis() + delay;
    }

    private void close(String status, String reason) {
        synchronized (lock) {
            // Raising the generation first makes every later callback from the old socket stale.
            // close does not set a backoff; callers that want a delay call scheduleReconnect
            // themselves.
            generation++;
            connecting = false;
            WebSocket current = socket;
            socket = null;
            changelogs.clear();
            if (current != null) {
                try {
                    // If sendClose throws immediately, the socket is aborted instead.
                    current.sendClose(WebSocket.NORMAL_CLOSURE, reason == null ? "closing" : reason);
                } catch (RuntimeException ignored) {
                    current.abort();
                }
            }
            ClientBridgeState.updateRemoteState(false, status, "");
        }
    }

    /**
     * Called from SocketListener.onText. A field of the wrong JSON type makes the accessors below
     * throw, and onText catches that and logs it as a malformed response.
     */
    private void handleMessage(SocketListener listener, JsonObject object) {
        String type = string(object, "type", "");
        switch (type) {
            case "challenge" -> handleChallenge(listener, object);
            case "pairing_required" -> {
                // Stored so that later closes and server errors keep reporting the pairing code.
                activePairingCode = string(object, "code", "");
                ClientBridgeState.updateRemoteState(false, "PAIRING REQUIRED", activePairingCode);
                AgesOfWarBridge.LOGGER.warn("Remote bridge device requires approval. Pairing code: {}", activePairingCode);
            }
            case "auth_ok" -> {
                activePairingCode = "";
                ClientBridgeState.updateRemoteState(true, "LIVE", "");
                AgesOfWarBridge.LOGGER.info("Authenticated with the Ages of War remote bridge");
            }
            case "ubs_snapshot" -> acceptSummary(object);
            case "changelog_begin" -> beginChangelog(object);
            case "changelog_chunk" -> acceptChangelogChunk(object);
            case "changelog_end" -> finishChangelog(object);
            case "changelog_status", "pong" -> {
                // Accepted without any action.
            }
            case "error" -> handleServerError(object);
            default -> AgesOfWarBridge.LOGGER.debug("Ignoring unknown remote bridge message type '{}'", type);
        }
    }

    private void handleChallenge(SocketListener listener, JsonObject object) {
        int protocol = integer(object, "protocol", -1);
        if (protocol != BridgeCrypto.PROTOCOL_VERSION) {
            close("PROTOCOL MISMATCH", "protocol mismatch");
            // close leaves nextAttemptAt unchanged, so without this call the next tick would
            // reconnect at once.
            scheduleReconnect();
            return;
        }

        String nonce = string(object, "nonce", "");
        // The nonce must be 16 to 256 characters long; anything else ends the attempt as an
        // authentication error.
        if (nonce.length() < 16 || nonce.length() > 256) {
            close("AUTH ERROR", "invalid challenge");
            scheduleReconnect();
            return;
        }

        // Loads the stored key pair for this player, or creates and saves one on first use.
        ClientDeviceIdentity.Identity identity = ClientDeviceIdentity.loadOrCreate(listener.playerId);
        JsonObject auth = message("auth");
        auth.addProperty("protocol", BridgeCrypto.PROTOCOL_VERSION);
        auth.addProperty("deviceId", identity.deviceId().toString());
        auth.addProperty("playerUuid", listener.playerId.toString());
        auth.addProperty("playerName", listener.playerName);
        auth.addProperty("publicKey", identity.encodedPublicKey());
        // The server can check this signature against the publicKey sent in the same message.
        auth.addProperty("signature", identity.sign(nonce, listener.playerName));
        // The auth object is sent as a single text frame marked as the last one.
        listener.webSocket.sendText(GSON.toJson(auth), true);
        ClientBridgeState.updateRemoteState(false, "AUTHENTICATING", "");
    }

    private void acceptSummary(JsonObject object) {
        // Missing fields take display fallbacks, and a missing syncedAt becomes the current time.
        PlayerSummaryPayload payload = new PlayerSummaryPayload(
                string(object, "playerName", "PLAYER"),
                string(object, "primaryBalance", "—"),
                string(object, "totalBalance", "—"),
                string(object, "accountCount", "0"),
                string(object, "accountType", "NO ACCOUNT"),
                string(object, "bankName", "NO BANK"),
                string(object, "bankStatus", "UNKNOWN"),
                string(object, "syncStatus", "LIVE"),
                longValue(object, "syncedAt", System.currentTimeMillis()));
        ClientBridgeState.acceptPlayerSummary(payload);
    }

    private void beginChangelog(JsonObject object) {
        String batchId = string(object, "batchId", "");
        int total = integer(object, "total", 0);
        String hash = string(object, "sha256", "");
        // An invalid header is silently dropped, and any batch already in progress is kept. A
        // valid one discards the unfinished batch before it is stored.
        if (batchId.length() > 64 || total < 1 || total > MAX_CHANGELOG_CHUNKS || hash.length() > 128) {
            return;
        }
        changelogs.clear();
        changelogs.put(batchId, new ChangelogAssembly(total, hash));
    }

    private void acceptChangelogChunk(JsonObject object) {
        String batchId = string(object, "batchId", "");
        ChangelogAssembly assembly = changelogs.get(batchId);
        if (assembly == null) {
            return;
        }
        int index = integer(object, "index", -1);
        int total = integer(object, "total", -1);
        String text = string(object, "text", "");
        // A chunk whose total disagrees with the header, whose index falls outside 0..total-1, or
        // whose text is too long drops the whole batch. Later chunks and the end message for that
        // id then find nothing and are ignored.
        if (total != assembly.parts.length || index < 0 || index >= total || text.length() > ChangelogChunkPayload.MAX_CHUNK_CHARS) {
            changelogs.remove(batchId);
            return;
        }
        assembly.put(index, text);
    }

    private void finishChangelog(JsonObject object) {
        String batchId = string(object, "batchId", "");
        // The batch is removed whether or not it is accepted, so it cannot be finished twice.
        ChangelogAssembly assembly = changelogs.remove(batchId);
        if (assembly == null || !assembly.complete()) {
            return;
        }
        String markdown = assembly.join();
        String announcedHash = string(object, "sha256", "");
        String actualHash = textHash(markdown);
        // The markdown is accepted only if its Base64 SHA-256 matches both the hash from
        // changelog_begin and the one in changelog_end. MessageDigest.isEqual compares the byte
        // arrays.
        if (!MessageDigest.isEqual(
                assembly.hash.getBytes(StandardCharsets.US_ASCII),
                actualHash.getBytes(StandardCharsets.US_ASCII))
                || !MessageDigest.isEqual(
                announcedHash.getBytes(StandardCharsets.US_ASCII),
                actualHash.getBytes(StandardCharsets.US_ASCII))) {
            AgesOfWarBridge.LOGGER.warn("Rejected a remote changelog with a mismatched content hash");
            return;
        }
        ClientBridgeState.acceptRemoteChangelog(markdown);
    }

    private void handleServerError(JsonObject object) {
        String code = string(object, "code", "REMOTE_ERROR");
        String detail = string(object, "message", "Remote bridge error");
        // Underscores become spaces, so the fallback REMOTE_ERROR is shown as "REMOTE ERROR". The
        // socket is not closed here.
        ClientBridgeState.updateRemoteState(false, code.replace('_', ' '), activePairingCode);
        AgesOfWarBridge.LOGGER.warn("Remote bridge server error {}: {}", code, detail);
    }

    private static JsonObject message(String type) {
        JsonObject object = new JsonObject();
        object.addProperty("type", type);
        return object;
    }

    private static String string(JsonObject object, String key, String fallback) {
        JsonElement value = object.get(key);
        // getAsString throws for a JSON object or array, and getAsInt and getAsLong below throw
        // for non-numeric text.
        return value == null || value.isJsonNull() ? fallback : value.getAsString();
    }

    private static int integer(JsonObject object, String key, int fallback) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? fallback : value.getAsInt();
    }

    private static long longValue(JsonObject object, String key, long fallback) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? fallback : value.getAsLong();
    }

    private static String textHash(String value) {
        try {
            // Base64 of the SHA-256 over the UTF-8 bytes; the sha256 fields must use the same
            // format.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (Exception error) {
            throw new IllegalStateException("Unable to hash changelog", error);
        }
    }

    private static String failureStatus(Throwable error) {
        // Checks run in order on the lowercased root message. "Connection refused" contains
        // "connect" and gives SERVER OFFLINE, while a message mentioning "certificate" gives
        // TLS/PIN ERROR even if it also says "connect".
        String message = rootMessage(error).toLowerCase();
        if (message.contains("pin mismatch") || message.contains("certificate")) {
            return "TLS/PIN ERROR";
        }
        if (message.contains("connect") || message.contains("refused") || message.contains("timed out")) {
            return "SERVER OFFLINE";
        }
        return "RECONNECTING";
    }

    private static String rootMessage(Throwable error) {
        Throwable current = error;
        // Follows getCause down to the innermost throwable, and falls back to its class name when
        // it has no message.
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }

    /**
     * One listener per connect attempt, carrying that attempt's generation and player identity.
     */
    private final class SocketListener implements WebSocket.Listener {
        private final long attemptGeneration;
        private final UUID playerId;
        private final String playerName;
        /**
         * Gathers text fragments until the last one arrives, then is emptied for the next message.
         */
        private final StringBuilder incoming = new StringBuilder();
        /**
         * Set in onOpen so that handleChallenge can send the auth reply on this socket.
         */
        private volatile WebSocket webSocket;

        private SocketListener(long attemptGeneration, UUID playerId, String playerName) {
            this.attemptGeneration = attemptGeneration;
            this.playerId = playerId;
            this.playerName = playerName;
        }

        @Override
        public void onOpen(WebSocket webSocket) {
            this.webSocket = webSocket;
            connectionOpened(attemptGeneration, webSocket);
            // The WebSocket API delivers only as many messages as were requested. Every callback
            // asks for one more; otherwise receiving would stop.
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // A listener from a superseded attempt aborts its own socket and ignores the data.
            if (attemptGeneration != generation) {
                webSocket.abort();
                return CompletableFuture.completedFuture(null);
            }
            if (incoming.length() + data.length() > MAX_MESSAGE_CHARS) {
                webSocket.abort();
                // Goes through connectionClosed so that the status is updated and a reconnect is
                // scheduled.
                connectionClosed(attemptGeneration, "oversized message");
                return CompletableFuture.completedFuture(null);
            }
            incoming.append(data);
            if (last) {
                String text = incoming.toString();
                incoming.setLength(0);
                try {
                    handleMessage(this, JsonParser.parseString(text).getAsJsonObject());
                } catch (Exception error) {
                    AgesOfWarBridge.LOGGER.warn("Ignored malformed remote bridge response: {}", error.toString());
                }
            }
            webSocket.request(1);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletionStage<?> onPing(WebSocket webSocket, ByteBuffer message) {
            webSocket.request(1);
            // Answers with a pong that echoes the ping payload.
            return webSocket.sendPong(message);
        }

        @Override
        public CompletionStage<?> onPong(WebSocket webSocket, ByteBuffer message) {
            webSocket.request(1);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // The close code and reason are joined into one log text, for example "1000 bye".
            connectionClosed(attemptGeneration, statusCode + " " + reason);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            // Routed like a connect failure, so a current socket is cleared and a backoff is
            // scheduled.
            connectionFailed(attemptGeneration, error);
        }
    }

    /**
     * Holds one batch's chunks by index. received counts filled slots; the methods are
     * synchronized because chunks and the end message arrive on network callbacks.
     */
    private static final class ChangelogAssembly {
        private final String[] parts;
        private final String hash;
        private int received;

        private ChangelogAssembly(int total, String hash) {
            this.parts = new String[total];
            this.hash = hash;
        }

        synchronized void put(int index, String value) {
            // Only the first fill of a slot is counted, so duplicates cannot make complete() true
            // early: with total 3 and chunks 0, 0, 1, received is 2.
            if (parts[index] == null) {
                received++;
            }
            parts[index] = value;
        }

        synchronized boolean complete() {
            return received == parts.length;
        }

        synchronized String join() {
            // Called only after complete() has returned true, so no slot is null here.
            return String.join("", parts);
        }
    }
}
