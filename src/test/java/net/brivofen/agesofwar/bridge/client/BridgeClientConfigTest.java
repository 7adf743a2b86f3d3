/*
 * Checks which client bridge settings count as ready and how reconnect_seconds is bounded, by
 * writing the shared config file and loading it again.
 */
package net.brivofen.agesofwar.bridge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class BridgeClientConfigTest {
    /**
     * Writes the settings over the real config file and loads them, so each call replaces what the
     * previous one wrote.
     */
    static BridgeClientConfig load(String settings) throws Exception {
        Files.createDirectories(BridgeClientConfig.CONFIG_FILE.getParent());
        Files.writeString(BridgeClientConfig.CONFIG_FILE, settings);
        return BridgeClientConfig.load();
    }

    @Test
    void onlyAnEnabledSecureUrlWithAPortAndAPinIsReady() throws Exception {
        // With no file, loading writes the defaults, and the bridge starts disabled.
        Files.deleteIfExists(BridgeClientConfig.CONFIG_FILE);
        assertFalse(BridgeClientConfig.load().ready());
        assertTrue(Files.readString(BridgeClientConfig.CONFIG_FILE).contains("websocket_enabled=false"));

        BridgeClientConfig ready = load("websocket_enabled=true\nwebsocket_url=wss://127.0.0.1:25580/bridge/v1\n"
                + "server_public_key_sha256=sha256/pin\nreconnect_seconds=1\n");
        assertTrue(ready.ready());
        // A reconnect delay of 1 is expected to be raised to 2.
        assertEquals(2, ready.reconnectSeconds());
        assertNull(load("websocket_enabled=true\nwebsocket_url=ws://127.0.0.1:25580/bridge/v1\n").webSocketUri());
        assertNull(load("websocket_url=wss://127.0.0.1/bridge/v1\n").webSocketUri());
        // An enabled secure URL without a pin is not ready.
        assertFalse(load("websocket_enabled=true\nwebsocket_url=wss://127.0.0.1:25580/bridge/v1\nreconnect_seconds=300\n").ready());
        // Loads the file the previous call left, with a delay of 300 that is expected to be
        // lowered to 120.
        assertEquals(120, BridgeClientConfig.load().reconnectSeconds());
    }
}
