/*
 * Loads or creates a per-player Ed25519 device key pair and stores it as pretty-printed JSON, one
 * file per player UUID, under the config directory's agesofwar_bridge/devices folder. loadOrCreate
 * reuses a stored file when its recorded player UUID matches the caller's. Otherwise it generates
 * new keys and a random device id, writes them with a temp-file move, and narrows the file to
 * owner read/write where the filesystem allows it. The returned Identity exposes the encoded
 * public key and signs authentication challenges through BridgeCrypto.
 */
package net.brivofen.agesofwar.bridge.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.UUID;

import net.brivofen.agesofwar.bridge.remote.BridgeCrypto;
import net.neoforged.fml.loading.FMLPaths;

final class ClientDeviceIdentity {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path DEVICE_DIR = FMLPaths.CONFIGDIR.get().resolve("agesofwar_bridge").resolve("devices");

    private ClientDeviceIdentity() {
    }

    /**
     * Synchronized, so two callers cannot both generate and write a file for the same player at
     * once. A missing file, an empty one (Gson yields null), or one recorded for another player
     * falls through and is replaced by a fresh identity with a new device id. JSON that cannot be
     * parsed, keys that cannot be decoded, or an I/O error is wrapped in IllegalStateException
     * rather than regenerated.
     */
    static synchronized Identity loadOrCreate(UUID playerId) {
        try {
            Files.createDirectories(DEVICE_DIR);
            Path file = DEVICE_DIR.resolve(playerId + ".json");
            if (Files.isRegularFile(file)) {
                StoredIdentity stored = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), StoredIdentity.class);
                if (stored != null && playerId.toString().equals(stored.playerUuid)) {
                    PublicKey publicKey = BridgeCrypto.decodePublicKey(stored.publicKey);
                    PrivateKey privateKey = BridgeCrypto.decodePrivateKey(stored.privateKey);
                    return new Identity(UUID.fromString(stored.deviceId), playerId, publicKey, privateKey, file);
                }
            }

            KeyPairGenerator generator = KeyPairGenerator.getInstance("Ed25519");
            KeyPair pair = generator.generateKeyPair();
            UUID deviceId = UUID.randomUUID();
            StoredIdentity stored = new StoredIdentity(
                    deviceId.toString(),
                    playerId.toString(),
                    BridgeCrypto.encodeKey(pair.getPublic()),
                    BridgeCrypto.encodeKey(pair.getPrivate()));
            writeAtomic(file, GSON.toJson(stored));
            restrictPermissions(file);
            return new Identity(deviceId, playerId, pair.getPublic(), pair.getPrivate(), file);
        } catch (Exception error) {
            throw new IllegalStateException("Unable to load or create the Ages of War device identity", error);
        }
    }

    private static void writeAtomic(Path target, String contents) throws IOException {
        // Writing to "<name>.tmp" and then moving it over the target means a reader sees either
        // the old file or the complete new one. If the atomic move throws an IOException, the code
        // falls back to a plain replacing move.
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        Files.writeString(temporary, contents, StandardCharsets.UTF_8);
        try {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException unsupportedAtomicMove) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void restrictPermissions(Path file) {
        try {
            // "rw-------" grants read and write to the owning user only.
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException | IOException ignored) {
            // Minecraft also runs on non-POSIX filesystems.
        }
    }

    /**
     * The field names are the JSON keys in the device file, and the keys are held in
     * BridgeCrypto's string encoding.
     */
    private static final class StoredIdentity {
        String deviceId;
        String playerUuid;
        String publicKey;
        String privateKey;

        StoredIdentity(String deviceId, String playerUuid, String publicKey, String privateKey) {
            this.deviceId = deviceId;
            this.playerUuid = playerUuid;
            this.publicKey = publicKey;
            this.privateKey = privateKey;
        }
    }

    /**
     * file is the path the identity was read from or newly written to.
     */
    record Identity(UUID deviceId, UUID playerId, PublicKey publicKey, PrivateKey privateKey, Path file) {
        String encodedPublicKey() {
            return BridgeCrypto.encodeKey(publicKey);
        }

        /**
         * The signature covers the server's nonce together with this device id, the player UUID
         * and the player name, combined by BridgeCrypto.authenticationBytes.
         */
        String sign(String nonce, String playerName) {
            return BridgeCrypto.sign(privateKey, BridgeCrypto.authenticationBytes(
                    nonce, deviceId, playerId, playerName));
        }
    }
}
