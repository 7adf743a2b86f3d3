/*
 * Starts a real game server process through GameProcess in a temporary folder with the remote
 * bridge on a free loopback port. It drives separate game client processes against that server
 * through console commands and the values their menus show. The server, its folder and the pin it
 * writes at startup are shared by all tests. Those tests run in @Order: pairing Alex, revoking and
 * denying Bob, a wrong pin, a server restart, and finally a plain Netty WebSocket server on the
 * same port that speaks protocol 2. Each test gets its own client folder from @TempDir.
 */
package net.brivofen.agesofwar.bridge.server.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import net.brivofen.agesofwar.bridge.GameProcess;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The order matters because test 4 replaces the server and test 5 stops it for good. The earlier
 * tests need the bridge that was started first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RemoteBridgeTest {
    /**
     * This is static, so the folder stays the same across tests and the restarted server finds the
     * same config, key and pairings.
     */
    @TempDir
    static Path serverGame;
    static GameProcess server;
    static int port;
    /**
     * Read from the file the server writes at startup. Every client except the one in the
     * wrong-pin test is given this pin to check the server against.
     */
    static String pin;

    @BeforeAll
    static void startServer() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Files.createDirectories(serverGame.resolve("config/agesofwar_bridge"));
        Files.writeString(serverGame.resolve("config/agesofwar_bridge-server.properties"), "websocket_enabled=true\n"
                + "websocket_bind_address=127.0.0.1\nwebsocket_port=" + port + "\nwebsocket_public_host=127.0.0.1\n");
        // Account lines take the form name|type|balance. The first test expects this account shown
        // as Royal Bank with a balance of $1,234,567.89.
        GameProcess.writeAccounts(serverGame, "Royal Bank|CHECKING|1234567.89");
        // A changelog cache placed before startup. The first test expects the client to show this
        // text without the trailing newline.
        Files.writeString(serverGame.resolve("config/agesofwar_bridge/changelog-cache.md"), "# Release Changelogs\n\nCached notes\n");
        server = startedServer();
        pin = Files.readString(serverGame.resolve("config/agesofwar_bridge/server-public-key-pin.txt")).trim();
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    static GameProcess startedServer() throws Exception {
        // await blocks until the server logs the listening line with this port, so no test talks
        // to a bridge that is still starting.
        GameProcess started = GameProcess.server(serverGame, Map.of());
        started.await("remote bridge listening securely on 127.0.0.1:" + port + "/bridge/v1");
        return started;
    }

    static GameProcess client(Path game, String name, UUID id, String serverPin) throws Exception {
        Files.createDirectories(game.resolve("config"));
        // The client is given the bridge URL and the pin it must expect. The third test passes a
        // pin that does not match.
        Files.writeString(game.resolve("config/agesofwar_bridge-client.properties"), "websocket_enabled=true\n"
                + "websocket_url=wss://127.0.0.1:" + port + "/bridge/v1\nserver_public_key_sha256=" + serverPin + "\n");
        return GameProcess.client(game, Map.of(), name, id);
    }

    static String pairingCode(GameProcess client) throws Exception {
        // Waits for the PAIRING REQUIRED status, then strips the "PAIR " prefix from the shown
        // code: "PAIR ABCD" becomes "ABCD".
        return client.awaitMenu(menu -> "PAIRING REQUIRED".equals(menu.get("aow_bridge_connection_status")), 15)
                .get("aow_bridge_pairing_code").substring("PAIR ".length());
    }

    static String status() throws Exception {
        // Returns the first server output line that contains "Remote bridge:", which is the reply
        // to the status command.
        server.send("aowbridge remote status");
        return server.await("Remote bridge:");
    }

    @Test
    @Order(1)
    void anApprovedClientGoesLiveAndStaysPairedAcrossRestarts(@TempDir Path game) throws Exception {
        String code;
        try (GameProcess client = client(game, "Alex", GameProcess.ALEX, pin)) {
            code = pairingCode(client);
            server.send("aowbridge pair list");
            // The pending request is listed as code | name | player UUID | device=....
            assertTrue(server.await(code + " | ").startsWith(code + " | Alex | " + GameProcess.ALEX + " | device="));
            server.send("aowbridge pair approve " + code);
            server.await("Approved Alex");
            // Seeing LIVE is not enough on its own. The bank name is awaited as well, so the
            // bridged account data has arrived before the balance is checked.
            Map<String, String> menu = client.awaitMenu(shown -> "LIVE".equals(shown.get("aow_bridge_connection_status"))
                    && "Royal Bank".equals(shown.get("aow_ubs_bank_name")), 10);
            assertEquals("", menu.get("aow_bridge_pairing_code"));
            assertEquals("$1,234,567.89", menu.get("aow_ubs_primary_balance"));
            client.awaitMenu(shown -> "# Release Changelogs\n\nCached notes".equals(shown.get("aow_changelog")), 5);
            server.send("aowbridge device list");
            server.await(" | Alex | " + GameProcess.ALEX + " | sha256/");

            // A changed accounts file must reach the connected client, which shows 42 as $42.00.
            GameProcess.writeAccounts(serverGame, "Royal Bank|CHECKING|42");
            client.awaitMenu(shown -> "$42.00".equals(shown.get("aow_ubs_primary_balance")), 5);

            // Joining pauses the bridge, and leaving brings it back to LIVE.
            client.send("join");
            client.awaitMenu(shown -> "PAUSED".equals(shown.get("aow_bridge_connection_status")), 5);
            client.send("leave");
            client.awaitMenu(shown -> "LIVE".equals(shown.get("aow_bridge_connection_status")), 10);
            assertTrue(status().contains("connections=1 | authenticated=1"));
            client.send("quit");
            assertEquals(0, client.waitForExit());
        }
        // The server may count the closed connection for a while, so status is polled up to 20
        // times at 250 ms, about five seconds in total.
        for (int tries = 0; !status().contains("connections=0 | authenticated=0"); tries++) {
            assertTrue(tries < 20, "The server still counts the connection after quit");
            Thread.sleep(250);
        }
        // The same folder and player reach LIVE with no new pairing, so the approval survives the
        // client restart.
        try (GameProcess client = client(game, "Alex", GameProcess.ALEX, pin)) {
            client.awaitMenu(shown -> "LIVE".equals(shown.get("aow_bridge_connection_status")), 10);
            client.send("quit");
        }
    }

    @Test
    @Order(2)
    void revokingTheDeviceSendsItBackToPairingAndDenyingEndsTheRequest(@TempDir Path game) throws Exception {
        UUID bob = UUID.randomUUID();
        try (GameProcess client = client(game, "Bob", bob, pin)) {
            server.send("aowbridge pair approve " + pairingCode(client));
            String approved = server.await("Approved Bob");
            client.awaitMenu(shown -> "LIVE".equals(shown.get("aow_bridge_connection_status")), 10);
            // The device id lies between "on device " (10 characters) and the last character of
            // the line: "Approved Bob on device X." gives X.
            String device = approved.substring(approved.indexOf("on device ") + 10, approved.length() - 1);
            server.send("aowbridge device revoke " + device);
            server.await("Revoked bridge device " + device);
            // After the revoke, the client is back at pairing and shows a new code.
            String code = pairingCode(client);
            server.send("aowbridge pair deny " + code);
            server.await("Denied pairing code " + code);
            // After the deny, the client must show PAIRING REQUIRED with a code other than the
            // denied one.
            client.awaitMenu(shown -> "PAIRING REQUIRED".equals(shown.get("aow_bridge_connection_status"))
                    && !("PAIR " + code).equals(shown.get("aow_bridge_pairing_code")), 15);
            server.send("aowbridge pair approve " + code);
            server.await("No active pairing request exists for code " + code + ".");
            client.send("quit");
        }
    }

    @Test
    @Order(3)
    void aWrongPinIsATlsPinError(@TempDir Path game) throws Exception {
        // The pin is well formed but belongs to no real key: "sha256/" is followed by 43 A's and
        // "=", which is the 44-character base64 length of a 32-byte SHA-256 digest.
        try (GameProcess client = client(game, "Alex", GameProcess.ALEX, "sha256/" + "A".repeat(43) + "=")) {
            client.awaitMenu(shown -> "TLS/PIN ERROR".equals(shown.get("aow_bridge_connection_status")), 15);
            client.send("quit");
        }
    }

    @Test
    @Order(4)
    void thePinStaysTheSameAfterAServerRestart() throws Exception {
        // Waiting for the exit lets the old server release the port before a new one starts in the
        // same folder.
        server.send("stop");
        server.waitForExit();
        server = startedServer();
        // An unchanged pin file after the restart shows that the TLS key was reused.
        assertEquals(pin, Files.readString(serverGame.resolve("config/agesofwar_bridge/server-public-key-pin.txt")).trim());
        assertTrue(status().startsWith("Remote bridge: RUNNING"));
        server.await("Server public-key pin: " + pin);
    }

    @Test
    @Order(5)
    void aServerOfAnotherProtocolIsNotRetriedBeforeTheReconnectDelay(@TempDir Path game) throws Exception {
        // The real server stops here for good, and stopServer still closes its handle afterwards.
        server.send("stop");
        server.waitForExit();
        // The client is given this identity's pin, so the pin check passes and only the protocol
        // differs.
        ServerTlsIdentity.Identity identity = ServerTlsIdentity.loadOrCreate("127.0.0.1");
        AtomicInteger upgrades = new AtomicInteger();
        NioEventLoopGroup group = new NioEventLoopGroup(1);
        try {
            new ServerBootstrap().group(group).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel channel) {
                    // Pipeline order: TLS, the HTTP codec, aggregation of requests up to 65,536
                    // bytes, and the WebSocket upgrade on /bridge/v1. After these comes a handler
                    // that counts completed upgrades and sends a challenge claiming protocol 2.
                    channel.pipeline().addLast(identity.sslContext().newHandler(channel.alloc()), new HttpServerCodec(),
                            new HttpObjectAggregator(65_536), new WebSocketServerProtocolHandler("/bridge/v1"),
                            new ChannelInboundHandlerAdapter() {
                                @Override
                                public void userEventTriggered(ChannelHandlerContext context, Object event) {
                                    if (event instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
                                        upgrades.incrementAndGet();
                                        context.writeAndFlush(new TextWebSocketFrame("{\"type\":\"challenge\",\"protocol\":2}"));
                                    }
                                }
                            });
                }
            }).bind("127.0.0.1", port).sync();
            try (GameProcess client = client(game, "Alex", GameProcess.ALEX, identity.pin())) {
                client.awaitMenu(shown -> "PROTOCOL MISMATCH".equals(shown.get("aow_bridge_connection_status")), 10);
                // After two more seconds the status must be unchanged and only one upgrade must
                // have been seen, so the client did not reconnect within that time.
                Thread.sleep(2_000);
                assertEquals("PROTOCOL MISMATCH", client.menu().get("aow_bridge_connection_status"));
                assertEquals(1, upgrades.get());
            }
        } finally {
            // Frees the event loop and the bound port even when an assertion failed.
            group.shutdownGracefully();
        }
    }
}
