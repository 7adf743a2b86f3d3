/*
 * Reads a player's bank summary from the banking API through placeholder tokens and sends it as a
 * payload when it has changed since the last send. A text signature built from the payload fields
 * is stored per player UUID, and a new payload is compared against it. syncAll runs send for every
 * online player and drops signatures of players who have left, so a returning player gets a fresh
 * send. When the API is absent or fails, snapshot returns a summary with fixed fallback values and
 * a status text.
 */
package net.brivofen.agesofwar.bridge.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.brivofen.agesofwar.bridge.AgesOfWarBridge;
import net.brivofen.agesofwar.bridge.network.PlayerSummaryPayload;
import net.brivofen.ultimatebankingsystem.api.UltimateBankingApi;
import net.brivofen.ultimatebankingsystem.api.UltimateBankingApiProvider;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Resolves UBS placeholders on the server and pushes a player summary
 * when it changes or when a send is forced.
 */
public final class PlayerSummaryService {
    /**
     * The signature each player last got a send for, keyed by UUID.
     */
    private final Map<UUID, String> lastSignatures = new HashMap<>();

    public void send(ServerPlayer player, boolean force) {
        if (player == null) return;
        PlayerSummaryPayload payload = snapshot(player.getUUID(), player.getGameProfile().getName());
        // Joining with the U+001F control character keeps two different sets of fields from
        // producing the same signature. The timestamp is left out, so a new snapshot time alone
        // does not trigger a send.
        String signature = String.join("\u001f",
                payload.playerName(), payload.primaryBalance(), payload.totalBalance(),
                payload.accountCount(), payload.accountType(), payload.bankName(),
                payload.bankStatus(), payload.syncStatus());
        // The signature is stored even when force is set, so the next unforced call compares
        // against what was just sent.
        String previous = lastSignatures.put(player.getUUID(), signature);
        if (force || !signature.equals(previous)) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    public void syncAll(MinecraftServer server) {
        if (server == null || server.getPlayerList() == null) return;
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            online.add(player.getUUID());
            send(player, false);
        }
        // Removing signatures of players who are offline keeps the map from growing and makes a
        // rejoining player's first sync send.
        lastSignatures.keySet().removeIf(id -> !online.contains(id));
    }

    /**
     * After this, the next send to each player goes out whatever its content.
     */
    public void clear() { lastSignatures.clear(); }

    /**
     * Catching Throwable also turns errors, not only exceptions, into a SYNC ERROR summary, so
     * callers never see a throw from the API.
     */
    public PlayerSummaryPayload snapshot(UUID playerId, String playerName) {
        String safeName = playerName == null || playerName.isBlank()
                ? "PLAYER" : playerName.trim();
        try {
            UltimateBankingApi api = UltimateBankingApiProvider.get();
            if (api == null || !api.isServerAvailable()) {
                return unavailable(safeName, "UBS OFFLINE");
            }
            String accountCount = resolve(api, playerId, "%ubs_player_account_count%", "0");
            String primaryBalance = resolve(api, playerId, "%ubs_player_primary_balance%", "—");
            String totalBalance = resolve(api, playerId, "%ubs_player_total_balance%", "—");
            String accountType = resolve(api, playerId, "%ubs_player_primary_account_type%", "NO ACCOUNT");
            String bankName = resolve(api, playerId, "%ubs_player_primary_bank_name%", "NO BANK");
            String bankStatus = resolve(api, playerId, "%ubs_bank_status%", "UNKNOWN");
            // The status comes from the resolved account count. An unresolved count falls back to
            // "0", so it also reads NO ACCOUNT.
            String syncStatus = "0".equals(accountCount) ? "NO ACCOUNT" : "LIVE";
            return new PlayerSummaryPayload(safeName, primaryBalance, totalBalance, accountCount,
                    accountType, bankName, bankStatus, syncStatus, System.currentTimeMillis());
        } catch (Throwable error) {
            AgesOfWarBridge.LOGGER.warn("Unable to read UBS summary for {}: {}",
                    safeName, error.toString());
            return unavailable(safeName, "SYNC ERROR");
        }
    }

    private static String resolve(UltimateBankingApi api, UUID playerId,
                                  String token, String fallback) {
        String value = api.resolvePlaceholder(playerId, token);
        // A token handed back unchanged, or a text still holding a token prefix, counts as
        // unresolved and gives the fallback.
        if (value == null || value.isBlank() || value.equals(token) || value.contains("%ubs_")) {
            return fallback;
        }
        return value.trim();
    }

    private static PlayerSummaryPayload unavailable(String playerName, String status) {
        return new PlayerSummaryPayload(playerName, "—", "—", "0", "NO ACCOUNT",
                "NO BANK", "UNKNOWN", status, System.currentTimeMillis());
    }
}
