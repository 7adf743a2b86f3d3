/*
 * Approves two devices, revokes one, adds a malformed entry straight into the saved JSON and
 * reloads the registry, checking that only the kept device survives with the pin of its key.
 */
package net.brivofen.agesofwar.bridge.server.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.UUID;

import net.brivofen.agesofwar.bridge.remote.BridgeCrypto;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

class ApprovedDeviceRegistryTest {
    @Test
    void approvalsAndRevocationsAreKeptAndABadEntryIsSkipped() throws Exception {
        // The registry reads and writes this file under the config directory, so it is deleted
        // first for a clean start.
        Path file = FMLPaths.CONFIGDIR.get().resolve("agesofwar_bridge/approved-devices.json");
        Files.deleteIfExists(file);
        // One Ed25519 key serves both devices.
        KeyPair key = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        UUID kept = UUID.randomUUID();
        UUID revoked = UUID.randomUUID();
        ApprovedDeviceRegistry registry = new ApprovedDeviceRegistry();
        for (UUID device : new UUID[]{kept, revoked}) {
            registry.approve(new ApprovedDeviceRegistry.Candidate(device, UUID.randomUUID(), "Alex",
                    key.getPublic(), BridgeCrypto.encodeKey(key.getPublic())));
        }
        // Revoking an approved device reports true.
        assertTrue(registry.revoke(revoked));
        // Adds, at the front of the device list, an entry whose device id is not a UUID and whose
        // key is not a valid encoding.
        Files.writeString(file, Files.readString(file).replace("\"devices\": [",
                "\"devices\": [{\"deviceId\": \"broken\", \"playerUuid\": \"" + UUID.randomUUID() + "\", \"publicKey\": \"x\"},"));

        ApprovedDeviceRegistry reloaded = new ApprovedDeviceRegistry();
        // The revoked device is gone and the broken entry is skipped, so one device remains.
        assertEquals(1, reloaded.all().size());
        assertEquals(BridgeCrypto.publicKeyPin(key.getPublic()), reloaded.find(kept).orElseThrow().publicKeyPin());
        assertFalse(reloaded.find(revoked).isPresent());
    }
}
