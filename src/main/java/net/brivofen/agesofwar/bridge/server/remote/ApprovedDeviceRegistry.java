/*
 * Keeps a file-backed set of approved bridge devices, keyed by device id, so approvals survive
 * restarts. The constructor loads the JSON file once. Each approve or revoke changes the in-memory
 * map and then rewrites the whole file through save. StoredRegistry and StoredDevice are the
 * on-disk Gson shapes that load and save convert to and from ApprovedDevice. Every public entry
 * point synchronizes on the instance.
 */
package net.brivofen.agesofwar.bridge.server.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.PublicKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.brivofen.agesofwar.bridge.AgesOfWarBridge;
import net.brivofen.agesofwar.bridge.remote.BridgeCrypto;
import net.neoforged.fml.loading.FMLPaths;

final class ApprovedDeviceRegistry {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path REGISTRY_FILE = FMLPaths.CONFIGDIR.get().resolve("agesofwar_bridge/approved-devices.json");

    /**
     * Insertion order is kept, so save writes entries in the order they were loaded or approved;
     * all() sorts its own copy instead.
     */
    private final Map<UUID, ApprovedDevice> devices = new LinkedHashMap<>();

    ApprovedDeviceRegistry() {
        load();
    }

    synchronized Optional<ApprovedDevice> find(UUID deviceId) {
        return Optional.ofNullable(devices.get(deviceId));
    }

    /**
     * Approving an id that is already present replaces that entry and its approval time. The pin
     * is derived from the decoded PublicKey, not from the encoded string.
     */
    synchronized ApprovedDevice approve(Candidate candidate) {
        ApprovedDevice device = new ApprovedDevice(
                candidate.deviceId(),
                candidate.playerId(),
                candidate.playerName(),
                candidate.encodedPublicKey(),
                BridgeCrypto.publicKeyPin(candidate.publicKey()),
                Instant.now().toString());
        devices.put(device.deviceId(), device);
        save();
        return device;
    }

    /**
     * Returns false without touching the file when the id is absent.
     */
    synchronized boolean revoke(UUID deviceId) {
        if (devices.remove(deviceId) == null) return false;
        save();
        return true;
    }

    /**
     * Sorts by player name, ignoring case, and breaks ties by the device id string, so two devices
     * of "Alex" and "alex" still have a fixed order.
     */
    synchronized List<ApprovedDevice> all() {
        return devices.values().stream().sorted(Comparator
                .comparing(ApprovedDevice::playerName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(device -> device.deviceId().toString())).toList();
    }

    private void load() {
        // A missing file leaves the registry empty and is not treated as an error.
        if (!Files.isRegularFile(REGISTRY_FILE)) return;
        try {
            StoredRegistry stored = GSON.fromJson(Files.readString(REGISTRY_FILE, StandardCharsets.UTF_8),
                    StoredRegistry.class);
            // Gson yields null for empty file content, and a file without a devices array gives a
            // null list.
            if (stored == null || stored.devices == null) return;
            for (StoredDevice entry : stored.devices) {
                try {
                    UUID deviceId = UUID.fromString(entry.deviceId);
                    UUID playerId = UUID.fromString(entry.playerUuid);
                    // Rejects entries whose stored key cannot be decoded
                    BridgeCrypto.decodePublicKey(entry.publicKey);
                    // A later entry with the same deviceId overwrites an earlier one.
                    devices.put(deviceId, new ApprovedDevice(
                            deviceId,
                            playerId,
                            clean(entry.playerName, "PLAYER"),
                            entry.publicKey,
                            clean(entry.publicKeyPin, BridgeCrypto.publicKeyPin(BridgeCrypto.decodePublicKey(entry.publicKey))),
                            clean(entry.approvedAt, "UNKNOWN")));
                } catch (RuntimeException invalidEntry) {
                    // Bad UUID strings, null fields and undecodable keys throw RuntimeExceptions,
                    // which drop only that one entry.
                    AgesOfWarBridge.LOGGER.warn("Ignoring an invalid approved bridge device: {}",
                            invalidEntry.toString());
                }
            }
        } catch (Exception error) {
            // Unreadable files and malformed JSON end the load here. Entries added before the
            // failure stay in the map.
            AgesOfWarBridge.LOGGER.error("Unable to read {}", REGISTRY_FILE, error);
        }
    }

    private void save() {
        try {
            Files.createDirectories(REGISTRY_FILE.getParent());
            StoredRegistry stored = new StoredRegistry();
            // The version number is written, but load never reads it.
            stored.version = 1;
            stored.devices = new ArrayList<>();
            for (ApprovedDevice device : devices.values()) {
                StoredDevice entry = new StoredDevice();
                entry.deviceId = device.deviceId().toString();
                entry.playerUuid = device.playerId().toString();
                entry.playerName = device.playerName();
                entry.publicKey = device.encodedPublicKey();
                entry.publicKeyPin = device.publicKeyPin();
                entry.approvedAt = device.approvedAt();
                stored.devices.add(entry);
            }
            // Writing to a sibling .tmp file and then moving it means an interrupted write cannot
            // leave a half-written registry file.
            Path temporary = REGISTRY_FILE.resolveSibling(REGISTRY_FILE.getFileName() + ".tmp");
            Files.writeString(temporary, GSON.toJson(stored), StandardCharsets.UTF_8);
            try {
                Files.move(temporary, REGISTRY_FILE,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException unsupportedAtomicMove) {
                // Falls back to a plain replace where the file system cannot move atomically.
                Files.move(temporary, REGISTRY_FILE,
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException error) {
            // Failures are only logged, so the in-memory map can differ from the file until a
            // later save succeeds.
            AgesOfWarBridge.LOGGER.error("Unable to save {}", REGISTRY_FILE, error);
        }
    }

    /**
     * Null or blank values become the fallback, and other values are trimmed, so " Alex " is
     * stored as "Alex".
     */
    private static String clean(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    record Candidate(
            UUID deviceId,
            UUID playerId,
            String playerName,
            PublicKey publicKey,
            String encodedPublicKey) {
    }

    record ApprovedDevice(
            UUID deviceId,
            UUID playerId,
            String playerName,
            String encodedPublicKey,
            String publicKeyPin,
            String approvedAt) {
    }

    /**
     * Field names become the JSON keys, so renaming a field breaks reading of existing files.
     */
    private static final class StoredRegistry {
        int version;
        List<StoredDevice> devices;
    }

    private static final class StoredDevice {
        String deviceId;
        String playerUuid;
        String playerName;
        String publicKey;
        String publicKeyPin;
        String approvedAt;
    }
}
