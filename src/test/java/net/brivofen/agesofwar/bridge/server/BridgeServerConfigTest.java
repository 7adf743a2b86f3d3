/*
 * Loads a server config file with out-of-range, unparsable, blank and missing values, and checks
 * what each becomes and which keys are written back to the file.
 */
package net.brivofen.agesofwar.bridge.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class BridgeServerConfigTest {
    @Test
    void valuesAreClampedDefaultedAndMissingKeysWrittenBack() throws Exception {
        Files.createDirectories(BridgeServerConfig.CONFIG_FILE.getParent());
        Files.writeString(BridgeServerConfig.CONFIG_FILE, "websocket_enabled=TRUE\nwebsocket_port=70000\n"
                + "websocket_path=bridge/v1\nrefresh_minutes=1\nwebsocket_max_connections=many\nwebsocket_bind_address= \n");
        BridgeServerConfig config = BridgeServerConfig.load();
        assertTrue(config.webSocketEnabled());
        // Port 70000 is above the largest TCP port, so it is expected to be read as 65535.
        assertEquals(65535, config.webSocketPort());
        // The path is expected to gain a leading slash.
        assertEquals("/bridge/v1", config.webSocketPath());
        // One minute is expected to be raised to five.
        assertEquals(5, config.refreshMinutes());
        // "many" is not a number, so the default of 128 is expected.
        assertEquals(128, config.webSocketMaxConnections());
        // A blank bind address is expected to mean every interface.
        assertEquals("0.0.0.0", config.webSocketBindAddress());
        assertEquals(20, config.webSocketUbsPollTicks());
        String written = Files.readString(BridgeServerConfig.CONFIG_FILE);
        // The missing poll key is added to the file, while the port written as 70000 stays as the
        // user wrote it.
        assertTrue(written.contains("websocket_ubs_poll_ticks=20") && written.contains("websocket_port=70000"), written);
    }
}
