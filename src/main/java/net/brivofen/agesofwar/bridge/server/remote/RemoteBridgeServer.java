/*
 * Runs a TLS-secured WebSocket endpoint that lets remote client devices authenticate as Minecraft
 * players and receive that player's account summary and a chunked changelog. Netty I/O threads
 * accept connections, send each one a random challenge, and verify a signed "auth" reply. Devices
 * already in the registry are authenticated at once; unknown devices get a pairing code that an
 * administrator approves or denies through the public methods. The server thread's periodic tick()
 * and pushInitial() (run through MinecraftServer.execute) push data only to authenticated
 * sessions, and they skip a resend when the content signature or hash is unchanged. Sessions and
 * pending pairings live in concurrent maps that both thread groups read and write.
 */
package net.brivofen.agesofwar.bridge.server.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelId;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;

import net.brivofen.agesofwar.bridge.AgesOfWarBridge;
import net.brivofen.agesofwar.bridge.network.ChangelogChunkPayload;
import net.brivofen.agesofwar.bridge.network.PlayerSummaryPayload;
import net.brivofen.agesofwar.bridge.remote.BridgeCrypto;
import net.brivofen.agesofwar.bridge.server.BridgeServerConfig;
import net.brivofen.agesofwar.bridge.server.CurseForgeChangelogService;
import net.brivofen.agesofwar.bridge.server.PlayerSummaryService;
import net.minecraft.server.MinecraftServer;

/** Secure Netty WebSocket bridge for remote clients. */
public final class RemoteBridgeServer {
	/**
	 * Upper bound for the HttpObjectAggregator, which must hold the whole upgrade request before
	 * the WebSocket handshake can run.
	 */
	private static final int MAX_HTTP_BYTES = 32 * 1024;
	/**
	 * Largest WebSocket frame payload the protocol handler accepts, 65,536 bytes.
	 */
	private static final int MAX_FRAME_BYTES = 64 * 1024;
	/**
	 * Character limit checked in handleText; an oversized message closes the connection.
	 */
	private static final int MAX_INCOMING_TEXT = 16 * 1024;
	private static final int MAX_CHANGELOG_CHUNKS = 512;
	private static final String PAIRING_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final ApprovedDeviceRegistry deviceRegistry = new ApprovedDeviceRegistry();
	private final ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
	/**
	 * Keyed by Netty channel id. An entry is added on a completed handshake and removed when the
	 * channel goes inactive.
	 */
	private final Map<ChannelId, RemoteSession> sessions = new ConcurrentHashMap<>();
	/**
	 * Keyed by the normalized eight-character pairing code that administrators type.
	 */
	private final Map<String, PendingPairing> pendingPairings = new ConcurrentHashMap<>();

	private volatile MinecraftServer minecraftServer;
	private volatile PlayerSummaryService playerSummaries;
	private volatile CurseForgeChangelogService changelogs;
	private volatile BridgeServerConfig config;
	private volatile ServerTlsIdentity.Identity tlsIdentity;
	private volatile NioEventLoopGroup bossGroup;
	private volatile NioEventLoopGroup workerGroup;
	private volatile Channel serverChannel;
	private volatile boolean running;
	private volatile String startupError = "";

	/**
	 * Counts tick() calls since the last poll. Only tick(), stop() and start() touch it, and it is
	 * not volatile.
	 */
	private int pollTicks;
	/**
	 * Last non-blank changelog text seen, paired with its hash below. Both are also written by
	 * pushInitial().
	 */
	private String observedChangelog = "";
	private String observedChangelogHash = "";

	public synchronized void start(MinecraftServer server, PlayerSummaryService summaries,
			CurseForgeChangelogService changelogService) {
		// A second start while running is ignored, so a running listener is never rebound.
		if (running) {
			return;
		}
		this.minecraftServer = server;
		this.playerSummaries = summaries;
		this.changelogs = changelogService;
		// Config is reloaded on every start, so edits take effect after stop() and start().
		this.config = BridgeServerConfig.load();
		this.startupError = "";
		if (!config.webSocketEnabled()) {
			AgesOfWarBridge.LOGGER.info("Ages of War remote bridge is disabled in {}",
					BridgeServerConfig.CONFIG_FILE);
			return;
		}
		if (config.webSocketPort() < 1 || config.webSocketPublicHost().isBlank()) {
			startupError = "websocket_port and websocket_public_host must be configured";
			AgesOfWarBridge.LOGGER.error("Unable to start Ages of War remote bridge: {}", startupError);
			return;
		}
		try {
			tlsIdentity = ServerTlsIdentity.loadOrCreate(config.webSocketPublicHost());
			// One acceptor thread and two I/O threads. Daemon threads keep these pools from
			// holding the JVM open at shutdown.
			bossGroup = new NioEventLoopGroup(1, (ThreadFactory) runnable -> daemonThread(runnable, "aow-remote-accept"));
			workerGroup = new NioEventLoopGroup(2, (ThreadFactory) runnable -> daemonThread(runnable, "aow-remote-io"));
			ServerBootstrap bootstrap = new ServerBootstrap();
			bootstrap.group(bossGroup, workerGroup)
					.channel(NioServerSocketChannel.class)
					.childOption(ChannelOption.TCP_NODELAY, true)
					.childOption(ChannelOption.SO_KEEPALIVE, true)
					.childHandler(new ChannelInitializer<SocketChannel>() {
						@Override
						protected void initChannel(SocketChannel channel) {
							// The TLS handler goes first, so every later handler sees decrypted
							// bytes.
							channel.pipeline().addLast(tlsIdentity.sslContext().newHandler(channel.alloc()));
							channel.pipeline().addLast(new HttpServerCodec());
							channel.pipeline().addLast(new HttpObjectAggregator(MAX_HTTP_BYTES));
							// 90 seconds with no inbound data closes the channel. 30 seconds with
							// no outbound write sends a ping, and the client's pong counts as
							// inbound data.
							channel.pipeline().addLast(new IdleStateHandler(90, 30, 0));
							// Arguments: configured path, no subprotocols, extensions allowed, 64
							// KiB max frame, strict masking, and the path matched as a prefix.
							// Requests that do not match pass on to HttpFallbackHandler.
							channel.pipeline().addLast(new WebSocketServerProtocolHandler(
									config.webSocketPath(), null, true, MAX_FRAME_BYTES, false, true));
							channel.pipeline().addLast(new BridgeWebSocketHandler(RemoteBridgeServer.this));
							channel.pipeline().addLast(new HttpFallbackHandler());
						}
					});
			// syncUninterruptibly rethrows a bind failure, such as a port in use, into the catch
			// below.
			serverChannel = bootstrap.bind(config.webSocketBindAddress(), config.webSocketPort())
					.syncUninterruptibly()
					.channel();
			running = true;
			InetSocketAddress bound = (InetSocketAddress) serverChannel.localAddress();
			AgesOfWarBridge.LOGGER.info("Ages of War remote bridge listening securely on {}:{}{}",
					bound.getHostString(), bound.getPort(), config.webSocketPath());
			AgesOfWarBridge.LOGGER.info("Ages of War remote bridge server pin: {}", tlsIdentity.pin());
			AgesOfWarBridge.LOGGER.info("Copy the pin from {} into every client's server_public_key_sha256 setting",
					tlsIdentity.pinFile());
		} catch (Exception error) {
			// Exceptions without a message still leave a non-empty error for status().
			startupError = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
			AgesOfWarBridge.LOGGER.error("Unable to start the Ages of War remote bridge", error);
			// stop() tears down whatever was built before the failure; its null checks cover pools
			// that were never created.
			stop();
		}
	}

	/**
	 * Client channels close before the listener and pools shut down, so close frames can still be
	 * written. Tick state is reset so a later start begins with no remembered changelog. config
	 * and tlsIdentity are kept, so status() still reports the last pin.
	 */
	public synchronized void stop() {
		running = false;
		channels.close().awaitUninterruptibly();
		sessions.clear();
		pendingPairings.clear();
		if (serverChannel != null) {
			serverChannel.close().awaitUninterruptibly();
			serverChannel = null;
		}
		if (workerGroup != null) {
			workerGroup.shutdownGracefully().awaitUninterruptibly();
			workerGroup = null;
		}
		if (bossGroup != null) {
			bossGroup.shutdownGracefully().awaitUninterruptibly();
			bossGroup = null;
		}
		minecraftServer = null;
		playerSummaries = null;
		changelogs = null;
		pollTicks = 0;
		observedChangelog = "";
		observedChangelogHash = "";
	}

	/**
	 * Pushes summaries and changelog updates once every interval calls. With an interval of 20,
	 * calls 1 to 19 return early and call 20 does the work and resets the counter.
	 */
	public void tick() {
		if (!running || minecraftServer == null) {
			return;
		}
		int interval = config == null ? 20 : config.webSocketUbsPollTicks();
		if (++pollTicks < interval) {
			return;
		}
		pollTicks = 0;
		removeExpiredPairings();

		// Per-poll cache, so several devices of the same player share one snapshot.
		Map<UUID, PlayerSummaryPayload> snapshots = new HashMap<>();
		for (RemoteSession session : sessions.values()) {
			if (!session.authenticated() || !session.channel().isActive()) {
				continue;
			}
			UUID playerId = session.device().playerId();
			PlayerSummaryPayload payload = snapshots.computeIfAbsent(
					playerId, ignored -> playerSummaries.snapshot(playerId, session.playerName()));
			// Not forced: sendSummary skips a session whose last summary signature is unchanged.
			sendSummary(session, payload, false);
		}

		String markdown = changelogs.cachedMarkdown();
		// A blank changelog leaves the previous text and hash in place. The hash is recomputed
		// only when the text differs.
		if (!markdown.isBlank() && !markdown.equals(observedChangelog)) {
			observedChangelog = markdown;
			observedChangelogHash = textHash(markdown);
		}
		if (!observedChangelogHash.isBlank()) {
			for (RemoteSession session : sessions.values()) {
				// A session gets the whole changelog again only when its last delivered hash
				// differs from the current one.
				if (session.authenticated() && session.channel().isActive()
						&& !observedChangelogHash.equals(session.lastChangelogHash())) {
					sendChangelog(session, observedChangelog, observedChangelogHash);
				}
			}
		}
	}

	public Status status() {
		// Before the first start, settings are read from disk so status() can still report them.
		BridgeServerConfig current = config == null ? BridgeServerConfig.load() : config;
		long authenticated = sessions.values().stream().filter(RemoteSession::authenticated).count();
		return new Status(current.webSocketEnabled(), running, current.webSocketBindAddress(),
				current.webSocketPort(), current.webSocketPath(), current.webSocketPublicHost(),
				tlsIdentity == null ? "" : tlsIdentity.pin(), channels.size(), (int) authenticated,
				pendingPairings.size(), deviceRegistry.all().size(), startupError);
	}

	public List<PendingInfo> pendingPairings() {
		// Expired requests are purged first, so the list shows only live codes, oldest first.
		removeExpiredPairings();
		return pendingPairings.values().stream()
				.sorted(Comparator.comparing(PendingPairing::createdAt))
				.map(pending -> new PendingInfo(pending.code(), pending.candidate().playerName(),
						pending.candidate().playerId(), pending.candidate().deviceId(), pending.expiresAt()))
				.toList();
	}

	public OperationResult approve(String rawCode) {
		String code = normalizeCode(rawCode);
		// The code is removed before the expiry check, so a code is consumed even when it turns
		// out to be expired.
		PendingPairing pending = pendingPairings.remove(code);
		if (pending == null || pending.expired()) {
			return new OperationResult(false, "No active pairing request exists for code " + code + ".");
		}
		ApprovedDeviceRegistry.ApprovedDevice device = deviceRegistry.approve(pending.candidate());
		// Authenticates every live session whose signed candidate carries this device id, not only
		// the channel recorded on the pairing.
		for (RemoteSession session : sessions.values()) {
			if (session.candidate() != null
					&& session.candidate().deviceId().equals(device.deviceId())
					&& session.channel().isActive()) {
				authenticate(session, device);
			}
		}
		return new OperationResult(true, "Approved " + device.playerName() + " ("
				+ device.playerId() + ") on device " + device.deviceId() + ".");
	}

	public OperationResult deny(String rawCode) {
		String code = normalizeCode(rawCode);
		// Unlike approve(), this does not check expiry; any code still in the map can be denied.
		PendingPairing pending = pendingPairings.remove(code);
		if (pending == null) {
			return new OperationResult(false, "No active pairing request exists for code " + code + ".");
		}
		// The channel recorded by the latest auth attempt gets PAIRING_DENIED and is closed.
		RemoteSession session = sessions.get(pending.channelId());
		if (session != null && session.channel().isActive()) {
			sendError(session.channel(), "PAIRING_DENIED", "The server administrator denied this device.", true);
		}
		return new OperationResult(true, "Denied pairing code " + code + ".");
	}

	public List<DeviceInfo> approvedDevices() {
		return deviceRegistry.all().stream()
				.map(device -> new DeviceInfo(device.deviceId(), device.playerId(), device.playerName(),
						device.publicKeyPin(), device.approvedAt()))
				.toList();
	}

	public OperationResult revoke(String rawDeviceId) {
		UUID deviceId;
		try {
			// A null argument throws NullPointerException, which the RuntimeException catch also
			// turns into "Invalid device UUID."
			deviceId = UUID.fromString(rawDeviceId.trim());
		} catch (RuntimeException invalid) {
			return new OperationResult(false, "Invalid device UUID.");
		}
		if (!deviceRegistry.revoke(deviceId)) {
			return new OperationResult(false, "No approved device exists with ID " + deviceId + ".");
		}
		// Every session authenticated as the revoked device is told why and then closed.
		for (RemoteSession session : sessions.values()) {
			if (session.device() != null && deviceId.equals(session.device().deviceId())) {
				sendError(session.channel(), "DEVICE_REVOKED", "This bridge device has been revoked.", true);
			}
		}
		return new OperationResult(true, "Revoked bridge device " + deviceId + ".");
	}

	private void register(Channel channel) {
		// The limit is checked before the channel joins the group, so a full server rejects and
		// closes the newcomer.
		if (!running || channels.size() >= config.webSocketMaxConnections()) {
			sendError(channel, "SERVER_BUSY", "The remote bridge connection limit has been reached.", true);
			return;
		}
		channels.add(channel);
		// 32 random bytes become a 44-character Base64 challenge. The client must sign it, so a
		// signature captured on another connection fails here.
		byte[] nonceBytes = new byte[32];
		RANDOM.nextBytes(nonceBytes);
		String nonce = Base64.getEncoder().encodeToString(nonceBytes);
		RemoteSession session = new RemoteSession(channel, nonce);
		sessions.put(channel.id(), session);
		JsonObject challenge = message("challenge");
		challenge.addProperty("protocol", BridgeCrypto.PROTOCOL_VERSION);
		challenge.addProperty("nonce", nonce);
		challenge.addProperty("serverTime", System.currentTimeMillis());
		// The pin is sent so a client can compare it with its configured server_public_key_sha256.
		challenge.addProperty("serverPublicKeyPin", tlsIdentity.pin());
		send(channel, challenge);
	}

	private void unregister(Channel channel) {
		channels.remove(channel);
		sessions.remove(channel.id());
		// Drops any pairing request tied to this channel, so a disconnected client's code stops
		// being approvable.
		pendingPairings.values().removeIf(pending -> channel.id().equals(pending.channelId()));
	}

	private void handleText(Channel channel, String text) {
		// Blank input only gets an error. Input over 16,384 characters also closes the connection.
		if (text == null || text.isBlank() || text.length() > MAX_INCOMING_TEXT) {
			sendError(channel, "INVALID_MESSAGE", "Invalid remote bridge message.", text != null
					&& text.length() > MAX_INCOMING_TEXT);
			return;
		}
		RemoteSession session = sessions.get(channel.id());
		if (session == null) {
			sendError(channel, "NO_SESSION", "Remote bridge session was not initialized.", true);
			return;
		}
		try {
			// A body that is not a JSON object throws here and is reported as malformed without
			// closing.
			JsonObject object = JsonParser.parseString(text).getAsJsonObject();
			String type = string(object, "type", "");
			switch (type) {
				case "auth" -> authenticateRequest(session, object);
				case "ping" -> {
					JsonObject pong = message("pong");
					pong.addProperty("serverTime", System.currentTimeMillis());
					send(channel, pong);
				}
				case "resync" -> {
					if (!session.authenticated()) {
						sendError(channel, "AUTH_REQUIRED", "Authenticate before requesting a resync.", false);
					} else {
						// Runs on the Minecraft server thread, which also runs pushInitial after
						// authentication.
						minecraftServer.execute(() -> pushInitial(session));
					}
				}
				default -> sendError(channel, "UNKNOWN_MESSAGE", "Unknown remote bridge message type.", false);
			}
		} catch (Exception invalid) {
			sendError(channel, "INVALID_MESSAGE", "Malformed remote bridge message.", false);
		}
	}

	private void authenticateRequest(RemoteSession session, JsonObject object) {
		// Repeated auth messages on an authenticated session are ignored.
		if (session.authenticated()) {
			return;
		}
		try {
			int protocol = integer(object, "protocol", -1);
			if (protocol != BridgeCrypto.PROTOCOL_VERSION) {
				sendError(session.channel(), "PROTOCOL_MISMATCH",
						"Client protocol " + protocol + " is incompatible with server protocol 1.", true);
				return;
			}
			// A missing or malformed UUID throws and ends in the AUTH_FAILED catch, which closes
			// the channel.
			UUID deviceId = UUID.fromString(string(object, "deviceId", ""));
			UUID playerId = UUID.fromString(string(object, "playerUuid", ""));
			String playerName = cleanPlayerName(string(object, "playerName", ""));
			String encodedPublicKey = limited(string(object, "publicKey", ""), 512, "public key");
			String encodedSignature = limited(string(object, "signature", ""), 512, "signature");
			PublicKey publicKey = BridgeCrypto.decodePublicKey(encodedPublicKey);
			// The bytes the client signed combine this session's challenge with the claimed
			// device, player id and player name.
			byte[] signed = BridgeCrypto.authenticationBytes(
					session.challenge(), deviceId, playerId, playerName);
			if (!BridgeCrypto.verify(publicKey, signed, encodedSignature)) {
				sendError(session.channel(), "AUTH_FAILED", "Device challenge signature was invalid.", true);
				return;
			}
			ApprovedDeviceRegistry.Candidate candidate = new ApprovedDeviceRegistry.Candidate(
					deviceId, playerId, playerName, publicKey, encodedPublicKey);
			// Stored before the registry lookup so a later approve() can find this session by
			// device id.
			session.candidate(candidate);
			Optional<ApprovedDeviceRegistry.ApprovedDevice> approved = deviceRegistry.find(deviceId);
			if (approved.isPresent()) {
				ApprovedDeviceRegistry.ApprovedDevice device = approved.get();
				// A registered device must present the same player and the same encoded key.
				// MessageDigest.isEqual compares the key bytes in constant time.
				if (!device.playerId().equals(playerId) || !MessageDigest.isEqual(
						device.encodedPublicKey().getBytes(StandardCharsets.US_ASCII),
						encodedPublicKey.getBytes(StandardCharsets.US_ASCII))) {
					sendError(session.channel(), "DEVICE_MISMATCH",
							"This device is registered to a different identity.", true);
					return;
				}
				authenticate(session, device);
				return;
			}
			// A device that retries while its request is pending reuses the same code, and the
			// code is re-pointed at this newest channel.
			PendingPairing pending = pendingFor(candidate);
			pending.channelId(session.channel().id());
			JsonObject required = message("pairing_required");
			required.addProperty("code", pending.code());
			required.addProperty("expiresAt", pending.expiresAt());
			required.addProperty("playerName", candidate.playerName());
			required.addProperty("playerUuid", candidate.playerId().toString());
			send(session.channel(), required);
			AgesOfWarBridge.LOGGER.warn("Remote bridge pairing requested by {} ({}) device {}. Approve with /aowbridge pair approve {}",
					candidate.playerName(), candidate.playerId(), candidate.deviceId(), pending.code());
		} catch (Exception invalid) {
			sendError(session.channel(), "AUTH_FAILED", "Invalid bridge authentication payload.", true);
		}
	}

	private PendingPairing pendingFor(ApprovedDeviceRegistry.Candidate candidate) {
		// Purged first so an expired request for the same device is never handed back.
		removeExpiredPairings();
		for (PendingPairing pending : pendingPairings.values()) {
			if (pending.candidate().deviceId().equals(candidate.deviceId())) {
				return pending;
			}
		}
		String code;
		// Redraws until the code is not already a key, so two live requests never share a code.
		do {
			code = randomPairingCode();
		} while (pendingPairings.containsKey(code));
		long now = System.currentTimeMillis();
		PendingPairing pending = new PendingPairing(code, candidate, now,
				now + config.webSocketPairingMinutes() * 60_000L, null);
		pendingPairings.put(code, pending);
		return pending;
	}

	private void authenticate(RemoteSession session, ApprovedDeviceRegistry.ApprovedDevice device) {
		// Setting the device is what makes authenticated() true for tick() and resync.
		session.authenticate(device);
		JsonObject accepted = message("auth_ok");
		accepted.addProperty("playerUuid", device.playerId().toString());
		accepted.addProperty("playerName", session.playerName());
		accepted.addProperty("deviceId", device.deviceId().toString());
		accepted.addProperty("serverTime", System.currentTimeMillis());
		send(session.channel(), accepted);
		// Read once into a local, because stop() may null the field concurrently.
		MinecraftServer server = minecraftServer;
		if (server != null) {
			server.execute(() -> pushInitial(session));
		}
	}

	private void pushInitial(RemoteSession session) {
		// The session may have closed or lost its device between scheduling and running.
		if (!session.authenticated() || !session.channel().isActive()) {
			return;
		}
		PlayerSummaryPayload payload = playerSummaries.snapshot(session.device().playerId(), session.playerName());
		sendSummary(session, payload, true);
		String markdown = changelogs.cachedMarkdown();
		if (markdown.isBlank()) {
			JsonObject status = message("changelog_status");
			status.addProperty("status", "NOT_SYNCED");
			send(session.channel(), status);
		} else {
			// Updates the shared observed text and hash so tick() sees this changelog as already
			// current.
			observedChangelog = markdown;
			observedChangelogHash = textHash(markdown);
			sendChangelog(session, markdown, observedChangelogHash);
		}
	}

	private void sendSummary(RemoteSession session, PlayerSummaryPayload payload, boolean force) {
		// Fields are joined with the U+001F unit separator into a change signature. syncedAt is
		// left out, so a change only in syncedAt sends nothing on an unforced pass.
		String signature = String.join("\u001F",
				payload.playerName(), payload.primaryBalance(), payload.totalBalance(),
				payload.accountCount(), payload.accountType(),
				payload.bankName(), payload.bankStatus(), payload.syncStatus());
		if (!force && signature.equals(session.lastSummarySignature())) {
			return;
		}
		session.lastSummarySignature(signature);
		JsonObject message = message("ubs_snapshot");
		message.addProperty("playerName", payload.playerName());
		message.addProperty("primaryBalance", payload.primaryBalance());
		message.addProperty("totalBalance", payload.totalBalance());
		message.addProperty("accountCount", payload.accountCount());
		message.addProperty("accountType", payload.accountType());
		message.addProperty("bankName", payload.bankName());
		message.addProperty("bankStatus", payload.bankStatus());
		message.addProperty("syncStatus", payload.syncStatus());
		message.addProperty("syncedAt", payload.syncedAt());
		send(session.channel(), message);
	}

	private void sendChangelog(RemoteSession session, String markdown, String hash) {
		int chunkSize = ChangelogChunkPayload.MAX_CHUNK_CHARS;
		// Ceiling division with a floor of 1, so empty text still sends one empty chunk. With a
		// 1,000-character chunk size, 2,500 characters give 3 chunks: [0,1000), [1000,2000),
		// [2000,2500).
		int total = Math.max(1, (markdown.length() + chunkSize - 1) / chunkSize);
		// The session's hash is left unchanged here, so the next poll tries again and reports the
		// error again.
		if (total > MAX_CHANGELOG_CHUNKS) {
			sendError(session.channel(), "CHANGELOG_TOO_LARGE",
					"The current changelog is too large to synchronize safely.", false);
			return;
		}
		// A fresh batch id ties begin, chunks and end together on the client.
		String batchId = UUID.randomUUID().toString();
		JsonObject begin = message("changelog_begin");
		begin.addProperty("batchId", batchId);
		begin.addProperty("total", total);
		begin.addProperty("sha256", hash);
		begin.addProperty("updatedAt", changelogs.refreshedAt());
		send(session.channel(), begin);
		for (int index = 0; index < total; index++) {
			int start = index * chunkSize;
			int end = Math.min(markdown.length(), start + chunkSize);
			JsonObject chunk = message("changelog_chunk");
			chunk.addProperty("batchId", batchId);
			chunk.addProperty("index", index);
			chunk.addProperty("total", total);
			chunk.addProperty("text", markdown.substring(start, end));
			send(session.channel(), chunk);
		}
		JsonObject end = message("changelog_end");
		end.addProperty("batchId", batchId);
		end.addProperty("sha256", hash);
		send(session.channel(), end);
		// Recorded only after every frame has been queued, so tick() stops resending this hash to
		// the session.
		session.lastChangelogHash(hash);
	}

	private void removeExpiredPairings() {
		long now = System.currentTimeMillis();
		// Uses the same expiresAt <= now rule as PendingPairing.expired().
		pendingPairings.values().removeIf(pending -> pending.expiresAt() <= now);
	}

	private void send(Channel channel, JsonObject object) {
		// Writes to inactive or null channels are dropped without error.
		if (channel != null && channel.isActive()) {
			channel.writeAndFlush(new TextWebSocketFrame(gson.toJson(object)));
		}
	}

	private void sendError(Channel channel, String code, String detail, boolean close) {
		JsonObject error = message("error");
		error.addProperty("code", code);
		error.addProperty("message", detail);
		if (channel == null || !channel.isActive()) {
			return;
		}
		ChannelFuture future = channel.writeAndFlush(new TextWebSocketFrame(gson.toJson(error)));
		// When closing, the error frame is written first, then a close frame with status 1008 and
		// the error code as reason; the channel closes once that frame is written.
		if (close) {
			future.addListener(ignored -> channel.writeAndFlush(
					new CloseWebSocketFrame(1008, code)).addListener(ChannelFutureListener.CLOSE));
		}
	}

	private static JsonObject message(String type) {
		JsonObject object = new JsonObject();
		object.addProperty("type", type);
		return object;
	}

	private static String string(JsonObject object, String key, String fallback) {
		JsonElement value = object.get(key);
		// A non-primitive value makes getAsString throw; every caller catches the exception.
		return value == null || value.isJsonNull() ? fallback : value.getAsString();
	}

	private static int integer(JsonObject object, String key, int fallback) {
		JsonElement value = object.get(key);
		return value == null || value.isJsonNull() ? fallback : value.getAsInt();
	}

	private static String cleanPlayerName(String value) {
		// The trimmed name must be 1 to 64 characters of letters, digits or underscore; anything
		// else throws.
		String name = limited(value == null ? "" : value.trim(), 64, "player name");
		if (name.isBlank() || !name.matches("[A-Za-z0-9_]{1,64}")) {
			throw new IllegalArgumentException("Invalid player name");
		}
		return name;
	}

	private static String limited(String value, int maximum, String field) {
		// Null or over-length input throws, which the auth handler turns into AUTH_FAILED.
		if (value == null || value.length() > maximum) {
			throw new IllegalArgumentException("Invalid " + field);
		}
		return value;
	}

	private static String randomPairingCode() {
		StringBuilder code = new StringBuilder(8);
		for (int index = 0; index < 8; index++) {
			code.append(PAIRING_ALPHABET.charAt(RANDOM.nextInt(PAIRING_ALPHABET.length())));
		}
		return code.toString();
	}

	private static String normalizeCode(String value) {
		// Dashes are stripped and letters uppercased, so "abcd-efgh" and "ABCDEFGH" match the same
		// code.
		return value == null ? "" : value.replace("-", "").trim().toUpperCase(Locale.ROOT);
	}

	private static String textHash(String value) {
		try {
			// SHA-256 over UTF-8, Base64-encoded to 44 characters. The Java platform must provide
			// SHA-256, so the catch is not expected to run.
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest(value.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(digest);
		} catch (Exception error) {
			throw new IllegalStateException("Unable to hash changelog", error);
		}
	}

	private static Thread daemonThread(Runnable runnable, String name) {
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		return thread;
	}

	/**
	 * Snapshot of listener settings and live counts, for display by callers.
	 */
	public record Status(boolean enabled, boolean running, String bindAddress, int port, String path,
						 String publicHost, String serverPublicKeyPin, int connections, int authenticated,
						 int pendingPairings, int approvedDevices, String startupError) {}

	public record PendingInfo(String code, String playerName, UUID playerId, UUID deviceId, long expiresAt) {}

	public record DeviceInfo(UUID deviceId, UUID playerId, String playerName, String publicKeyPin,
							 String approvedAt) {}

	public record OperationResult(boolean success, String message) {}

	/**
	 * One outstanding approval request. channelId is mutable because a retrying device moves the
	 * request to its newest connection.
	 */
	private static final class PendingPairing {
		private final String code;
		private final ApprovedDeviceRegistry.Candidate candidate;
		private final long createdAt;
		private final long expiresAt;
		private volatile ChannelId channelId;

		private PendingPairing(String code, ApprovedDeviceRegistry.Candidate candidate, long createdAt,
							   long expiresAt, ChannelId channelId) {
			this.code = code;
			this.candidate = candidate;
			this.createdAt = createdAt;
			this.expiresAt = expiresAt;
			this.channelId = channelId;
		}

		String code() {return code;}
		ApprovedDeviceRegistry.Candidate candidate() {return candidate;}
		long createdAt() {return createdAt;}
		long expiresAt() {return expiresAt;}
		ChannelId channelId() {return channelId;}
		void channelId(ChannelId value) {channelId = value;}
		boolean expired() {return expiresAt <= System.currentTimeMillis();}
	}

	/**
	 * Per-connection state: candidate holds the last verified auth claim, and a non-null device
	 * means authenticated. The two "last" fields start empty so the first summary and changelog
	 * always send.
	 */
	private static final class RemoteSession {
		private final Channel channel;
		private final String challenge;
		private volatile ApprovedDeviceRegistry.Candidate candidate;
		private volatile ApprovedDeviceRegistry.ApprovedDevice device;
		private volatile String lastSummarySignature = "";
		private volatile String lastChangelogHash = "";

		private RemoteSession(Channel channel, String challenge) {
			this.channel = channel;
			this.challenge = challenge;
		}

		Channel channel() {return channel;}
		String challenge() {return challenge;}
		ApprovedDeviceRegistry.Candidate candidate() {return candidate;}
		void candidate(ApprovedDeviceRegistry.Candidate value) {candidate = value;}
		ApprovedDeviceRegistry.ApprovedDevice device() {return device;}
		void authenticate(ApprovedDeviceRegistry.ApprovedDevice value) {device = value;}
		boolean authenticated() {return device != null;}
		/**
		 * Prefers the name from this connection's verified auth message over the name stored at
		 * approval.
		 */
		String playerName() {return candidate == null ? device.playerName() : candidate.playerName();}
		String lastSummarySignature() {return lastSummarySignature;}
		void lastSummarySignature(String value) {lastSummarySignature = value;}
		String lastChangelogHash() {return lastChangelogHash;}
		void lastChangelogHash(String value) {lastChangelogHash = value;}
	}

	private static final class BridgeWebSocketHandler
			extends SimpleChannelInboundHandler<WebSocketFrame> {
		private final RemoteBridgeServer service;

		private BridgeWebSocketHandler(RemoteBridgeServer service) {
			this.service = service;
		}

		@Override
		public void userEventTriggered(ChannelHandlerContext context, Object event) throws Exception {
			if (event instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
				service.register(context.channel());
			} else if (event instanceof IdleStateEvent idle) {
				if (idle.state() == IdleState.WRITER_IDLE) {
					context.writeAndFlush(new PingWebSocketFrame());
				} else if (idle.state() == IdleState.READER_IDLE) {
					context.close();
				} else {
					super.userEventTriggered(context, event);
				}
			} else {
				super.userEventTriggered(context, event);
			}
		}

		@Override
		protected void channelRead0(ChannelHandlerContext context, WebSocketFrame frame) {
			if (frame instanceof PingWebSocketFrame) {
				// retain() keeps the payload alive for the pong, because
				// SimpleChannelInboundHandler releases the frame after this method returns.
				context.writeAndFlush(new PongWebSocketFrame(frame.content().retain()));
			} else if (frame instanceof PongWebSocketFrame) {
				// Nothing to do.
			} else if (frame instanceof TextWebSocketFrame text) {
				service.handleText(context.channel(), text.text());
			} else if (frame instanceof CloseWebSocketFrame) {
				context.close();
			}
		}

		@Override
		public void channelInactive(ChannelHandlerContext context) throws Exception {
			// Every closed connection, including those closed by errors or idle timeouts, passes
			// through here to drop its session and pairing requests.
			service.unregister(context.channel());
			super.channelInactive(context);
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
			AgesOfWarBridge.LOGGER.debug("Remote bridge WebSocket error: {}", cause.toString());
			// Closing triggers channelInactive, which performs the cleanup.
			context.close();
		}
	}

	/**
	 * Answers any HTTP request that was not upgraded to a WebSocket with an empty 404, keeping the
	 * connection open only when the client asked for keep-alive.
	 */
	private static final class HttpFallbackHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
		@Override
		protected void channelRead0(ChannelHandlerContext context, FullHttpRequest request) {
			DefaultFullHttpResponse response = new DefaultFullHttpResponse(
					HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND);
			response.headers().set(HttpHeaderNames.CONTENT_LENGTH, 0);
			boolean keepAlive = HttpUtil.isKeepAlive(request);
			if (keepAlive) {
				response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
				context.writeAndFlush(response);
			} else {
				context.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
			}
		}
	}
}
