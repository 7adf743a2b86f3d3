/*
 * Runs a client process with a prepared accounts file and checks, through the console menu, that
 * its placeholders follow the game state: a short HUD balance on the main menu, the world summary
 * after joining, and new values after each change to the accounts file.
 */
package net.brivofen.agesofwar.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientTest {
    @Test
    void menuShowsTheHudBalanceThenTheWorldSummaryAsTheAccountsFileChanges(@TempDir Path game) throws Exception {
        GameProcess.writeAccounts(game, "Royal Bank|CHECKING|1234567.89;Town Bank|SAVINGS|500");
        try (GameProcess client = GameProcess.client(game, Map.of(), "Alex", GameProcess.ALEX)) {
            // The menu must expose exactly these placeholder names, no more and no fewer.
            assertEquals(Set.of("aow_ubs_player_name", "aow_ubs_primary_balance", "aow_ubs_total_balance",
                    "aow_ubs_account_count", "aow_ubs_account_type", "aow_ubs_bank_name", "aow_ubs_bank_status",
                    "aow_ubs_sync_status", "aow_bridge_connection_status", "aow_bridge_pairing_code",
                    "aow_bridge_last_sync", "aow_changelog"), client.menu().keySet());
            // Before joining a world, the primary balance 1234567.89 is expected in short form as
            // $1.23M.
            client.awaitMenu(menu -> "$1.23M".equals(menu.get("aow_ubs_primary_balance")), 5);

            client.send("join");
            client.await("Alex joined the game");
            // After joining, the total adds both accounts: 1234567.89 + 500 = 1,235,067.89.
            Map<String, String> menu = client.awaitMenu(shown -> "$1,235,067.89".equals(shown.get("aow_ubs_total_balance")), 5);
            assertEquals("2", menu.get("aow_ubs_account_count"));
            assertEquals("CHECKING", menu.get("aow_ubs_account_type"));
            assertEquals("Royal Bank", menu.get("aow_ubs_bank_name"));
            assertEquals("OPEN", menu.get("aow_ubs_bank_status"));
            assertEquals("LIVE", menu.get("aow_ubs_sync_status"));

            GameProcess.writeAccounts(game, "Royal Bank|CHECKING|1000;Town Bank|SAVINGS|500");
            // The file now holds 1000 and 500, so the total is expected to fall to $1,500.00
            // within seven seconds.
            client.awaitMenu(shown -> "$1,500.00".equals(shown.get("aow_ubs_total_balance")), 7);
            // A file with a bank status but no line for the player is expected to show NO ACCOUNT,
            // and removing the file altogether UBS OFFLINE.
            Files.writeString(game.resolve("config/ubs-accounts.properties"), "bank_status=OPEN\n");
            client.awaitMenu(shown -> "NO ACCOUNT".equals(shown.get("aow_ubs_sync_status")), 7);
            Files.delete(game.resolve("config/ubs-accounts.properties"));
            client.awaitMenu(shown -> "UBS OFFLINE".equals(shown.get("aow_ubs_sync_status")), 7);

            client.send("leave");
            client.await("Back on the main menu.");
            client.send("quit");
            assertEquals(0, client.waitForExit());
        }
    }
}
