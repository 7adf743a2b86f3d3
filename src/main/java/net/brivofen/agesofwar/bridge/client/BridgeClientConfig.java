/*
 * Client-side remote bridge connection settings read from a properties file in the config
 * directory. load() creates that file with disabled defaults when it is missing, keeps the URL
 * only if it passes validation, and clamps the reconnect delay. ready() then decides whether a
 * connection should be attempted at all.
 */
package net.brivofen.agesofwar.bridge.client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.brivofen.agesofwar.bridge.AgesOfWarBridge;
import net.neoforged.fml.loading.FMLPaths;

public record BridgeClientConfig(boolean enabled, URI webSocketUri, String serverPublicKeyPin, int reconnectSeconds) {
    public static final Path CONFIG_FILE = FMLPaths.CONFIGDIR.get().resolve("agesofwar_bridge-client.properties");

    /**
     * Synchronized on the class, so two concurrent loads cannot both create and write the file at
     * the same time.
     */
    public static synchronized BridgeClientConfig load() {
        Properties properties = new Properties();
        try {
            if (Files.isRegularFile(CONFIG_FILE)) {
                try (BufferedReader reader = Files.newBufferedReader(CONFIG_FILE, StandardCharsets.UTF_8)) {
                    properties.load(reader);
                }
            } else {
                Files.createDirectories(CONFIG_FILE.getParent());
                properties.setProperty("websocket_enabled", "false");
                properties.setProperty("websocket_url", "wss://127.0.0.1:0/bridge/v1");
                properties.setProperty("server_public_key_sha256", "");
                properties.setProperty("reconnect_seconds", "5");
                try (BufferedWriter writer = Files.newBufferedWriter(CONFIG_FILE, StandardCharsets.UTF_8)) {
                    properties.store(writer, "Ages of War remote bridge client settings. The public-key pin is safe to distribute.");
                }
            }
        } catch (IOException error) {
            // On an I/O failure the properties may be empty or partial; the defaults below still
            // apply and a config is always returned.
            AgesOfWarBridge.LOGGER.error("Unable to load {}", CONFIG_FILE, error);
        }

        String rawUrl = properties.getProperty("websocket_url", "").trim();
        URI uri = null;
        try {
            if (!rawUrl.isBlank()) {
                URI candidate = URI.create(rawUrl);
                // Only wss URLs with a host and an explicit port from 1 to 65535 are kept; a URL
                // without a port reports -1 and is rejected. The written default has port 0, so a
                // fresh file yields a null URI and ready() is false.
                if ("wss".equalsIgnoreCase(candidate.getScheme()) && candidate.getHost() != null
                        && candidate.getPort() >= 1 && candidate.getPort() <= 65535) {
                    uri = candidate;
                }
            }
        } catch (RuntimeException ignored) {
            uri = null;
        }
        int reconnectSeconds = 5;
        try {
            // The delay is clamped to 2–120 seconds: "1" becomes 2, "300" becomes 120, and
            // non-numeric text keeps 5.
            reconnectSeconds = Math.max(2, Math.min(120, Integer.parseInt(properties.getProperty("reconnect_seconds", "5").trim())));
        } catch (NumberFormatException ignored) {
        }
        return new BridgeClientConfig(
                Boolean.parseBoolean(properties.getProperty("websocket_enabled", "false").trim()),
                uri,
                properties.getProperty("server_public_key_sha256", "").trim(),
                reconnectSeconds);
    }

    /**
     * All three are required: enabled, a validated URI and a non-blank pin.
     */
    public boolean ready() {
        return enabled && webSocketUri != null && !serverPublicKeyPin.isBlank();
    }
}
