/*
 * Starts a dedicated server in an empty folder and checks that it writes its default settings,
 * reports the remote bridge as disabled and answers each bridge console command, including the
 * incomplete ones.
 */
package net.brivofen.agesofwar.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DedicatedServerTest {
    @Test
    void firstStartWritesTheDefaultsAndTheConsoleRunsTheBridgeCommands(@TempDir Path game) throws Exception {
        try (GameProcess server = GameProcess.server(game, Map.of())) {
            server.await("remote bridge is disabled");
            Properties settings = new Properties();
            try (Reader reader = Files.newBufferedReader(game.resolve("config/agesofwar_bridge-server.properties"))) {
                settings.load(reader);
            }
            // These are the defaults written on first start; an empty API key is stored as an
            // empty value.
            assertEquals("false", settings.getProperty("websocket_enabled"));
            assertEquals("0", settings.getProperty("websocket_port"));
            assertEquals("30", settings.getProperty("refresh_minutes"));
            assertEquals("", settings.getProperty("curseforge_api_key"));

            server.send("aowbridge remote status");
            // With the bridge off, the status line reports STOPPED on the wildcard address with
            // port 0 and no connections.
            assertTrue(server.await("Remote bridge:").startsWith(
                    "Remote bridge: STOPPED | configured=false | 0.0.0.0:0/bridge/v1 | connections=0"));
            server.send("aowbridge pair list");
            server.await("No pending remote bridge pairings.");
            server.send("aowbridge device list");
            server.await("No approved remote bridge devices.");
            server.send("aowbridge refresh");
            // No API key is configured here, and the process inherits no CURSEFORGE_ variables, so
            // a refresh is expected not to start.
            server.await("Refresh did not start");
            server.send("aowbridge remote stats");
            // Both commands lack a required part, so the command parser rejects them.
            server.await("Unknown or incomplete command");
            server.send("aowbridge pair approve");
            server.await("Unknown or incomplete command");
            server.send("stop");
            assertEquals(0, server.waitForExit());
        }
    }
}
