/*
 * Loads the server bridge settings from a properties file in the config directory. When the file
 * is absent it is created with defaults; when present, any missing keys are added to it. Each
 * value is read with a fallback, and each integer is clamped to a range whose bounds contain its
 * fallback, so every number in the returned record stays in range even if the file is unreadable.
 * A non-blank CURSEFORGE_API_KEY environment variable overrides the key stored in the file. load
 * is synchronized so two calls cannot read and rewrite the file at once.
 */
package net.brivofen.agesofwar.bridge.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.brivofen.agesofwar.bridge.AgesOfWarBridge;
import net.neoforged.fml.loading.FMLPaths;

public record BridgeServerConfig(
        String curseForgeApiKey,
        int refreshMinutes,
        boolean webSocketEnabled,
        String webSocketBindAddress,
        int webSocketPort,
        String webSocketPath,
        String webSocketPublicHost,
        int webSocketMaxConnections,
        int webSocketPairingMinutes,
        int webSocketUbsPollTicks
) {
    public static final Path CONFIG_FILE = FMLPaths.CONFIGDIR.get().resolve("agesofwar_bridge-server.properties");

    public static synchronized BridgeServerConfig load() {
        Properties properties = new Properties();
        try {
            // Existing user values are kept, and the file is rewritten only when a key was added.
            // Properties.store does not keep hand-written comments, so a rewrite drops them.
            if (Files.isRegularFile(CONFIG_FILE)) {
                try (BufferedReader reader = Files.newBufferedReader(CONFIG_FILE, StandardCharsets.UTF_8)) {
                    properties.load(reader);
                }
                if (putMissingDefaults(properties)) {
                    save(properties);
                }
            } else {
                Files.createDirectories(CONFIG_FILE.getParent());
                putDefaults(properties);
                save(properties);
            }
        } catch (IOException exception) {
            // An I/O failure is only logged, and loading continues with whatever was read; every
            // absent value then takes its fallback below.
            AgesOfWarBridge.LOGGER.error("Unable to load {}", CONFIG_FILE, exception);
        }
        String environmentKey = System.getenv("CURSEFORGE_API_KEY");
        // A blank environment variable counts as unset. The environment value is trimmed and never
        // written back to the file.
        String apiKey = environmentKey == null || environmentKey.isBlank()
                ? value(properties, "curseforge_api_key", "")
                : environmentKey.trim();
        String path = value(properties, "websocket_path", "/bridge/v1");
        // Adds a leading slash, so "bridge/v1" becomes "/bridge/v1"; a blank entry has already
        // fallen back to "/bridge/v1".
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return new BridgeServerConfig(
                apiKey,
                integer(properties, "refresh_minutes", 30, 5, Integer.MAX_VALUE),
                bool(properties, "websocket_enabled", false),
                value(properties, "websocket_bind_address", "0.0.0.0"),
                integer(properties, "websocket_port", 0, 0, 65535),
                path,
                value(properties, "websocket_public_host", ""),
                integer(properties, "websocket_max_connections", 128, 1, 10000),
                integer(properties, "websocket_pairing_minutes", 10, 1, 120),
                integer(properties, "websocket_ubs_poll_ticks", 20, 10, 1200)
        );
    }

    private static void putDefaults(Properties properties) {
        properties.setProperty("curseforge_api_key", "");
        properties.setProperty("refresh_minutes", "30");
        properties.setProperty("websocket_enabled", "false");
        properties.setProperty("websocket_bind_address", "0.0.0.0");
        properties.setProperty("websocket_port", "0");
        properties.setProperty("websocket_path", "/bridge/v1");
        properties.setProperty("websocket_public_host", "");
        properties.setProperty("websocket_max_connections", "128");
        properties.setProperty("websocket_pairing_minutes", "10");
        properties.setProperty("websocket_ubs_poll_ticks", "20");
    }

    private static boolean putMissingDefaults(Properties properties) {
        Properties defaults = new Properties();
        putDefaults(defaults);
        boolean changed = false;
        for (String key : defaults.stringPropertyNames()) {
            // containsKey checks only presence, so a key set to an empty value is left alone and
            // later falls back inside value().
            if (!properties.containsKey(key)) {
                properties.setProperty(key, defaults.getProperty(key));
                changed = true;
            }
        }
        return changed;
    }

    private static void save(Properties properties) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(CONFIG_FILE, StandardCharsets.UTF_8)) {
            // store escapes special characters and writes a timestamp comment line after this
            // header.
            properties.store(writer, "Server-only Ages of War bridge settings. Never distribute this file with an API key.");
        }
    }

    private static String value(Properties properties, String key, String fallback) {
        String value = properties.getProperty(key);
        // A blank value counts as missing; any other value is returned with surrounding whitespace
        // removed.
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    private static boolean bool(Properties properties, String key, boolean fallback) {
        String value = properties.getProperty(key);
        // Boolean.parseBoolean accepts only "true" in any letter case. Any other present text,
        // such as "yes", yields false rather than the fallback.
        return value == null ? fallback : Boolean.parseBoolean(value.trim());
    }

    private static int integer(Properties properties, String key, int fallback, int minimum, int maximum) {
        try {
            // A missing key parses the fallback's own text. Blank, non-numeric or beyond-int
            // values such as "abc" or "99999999999" throw here and return the fallback unclamped.
            int value = Integer.parseInt(properties.getProperty(key, Integer.toString(fallback)).trim());
            return Math.max(minimum, Math.min(maximum, value));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }
}
