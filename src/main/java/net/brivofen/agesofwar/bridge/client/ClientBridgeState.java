/*
 * Client-session store for the UBS player summary, remote bridge status and release changelog. All
 * of it sits in static volatile fields seeded from disk caches when the class loads. Writers are
 * synchronized; they replace the summary object whole and persist it with an atomic file write.
 * Getters read without locking and substitute fallbacks for blank values. The changelog arrives as
 * numbered chunks grouped by batch id and is stored once every part is present. While the remote
 * connection is up, local HUD polling is skipped so server-sent values win.
 */
package net.brivofen.agesofwar.bridge.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import net.brivofen.agesofwar.bridge.AgesOfWarBridge;
import net.brivofen.agesofwar.bridge.network.ChangelogChunkPayload;
import net.brivofen.agesofwar.bridge.network.PlayerSummaryPayload;
import net.brivofen.ultimatebankingsystem.client.HudClientState;
import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLPaths;

/** Latest UBS and release-feed data for the current client session. */
public final class ClientBridgeState {
    /**
     * Pretty printing keeps the summary cache file readable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CACHE_DIR = FMLPaths.CONFIGDIR.get().resolve("agesofwar_bridge");
    private static final Path SUMMARY_CACHE = CACHE_DIR.resolve("player-summary.json");
    private static final Path CHANGELOG_CACHE = FMLPaths.CONFIGDIR.get()
            .resolve("fancymenu/assets/ages_of_war_live/changelog.md");
    /**
     * Formatted in the system default zone, so lastSync() shows local wall-clock time.
     */
    private static final DateTimeFormatter SYNC_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());
    /**
     * Partial changelog batches keyed by batch id. A plain HashMap is enough because it is only
     * touched inside synchronized methods.
     */
    private static final Map<String, ChunkAssembly> CHUNKS = new HashMap<>();

    /**
     * Loaded from disk at class initialisation, so placeholders show the last known values before
     * any sync. The field is volatile so unlocked getters see the newest Summary reference.
     */
    private static volatile Summary summary = loadSummary();
    private static volatile String changelog = loadChangelog();
    private static volatile boolean remoteConnected;
    private static volatile String remoteStatus = "REMOTE DISABLED";
    private static volatile String pairingCode = "";
    /**
     * Not volatile because it is only read and written inside the synchronized refreshFromUbsHud.
     */
    private static String lastHudBalance = "";

    private ClientBridgeState() {
    }

    public static synchronized void acceptPlayerSummary(PlayerSummaryPayload payload) {
        if (payload == null) return;
        // Each text field falls back independently when null or blank, while syncedAt is taken as
        // sent.
        summary = new Summary(clean(payload.playerName(), "PLAYER"), clean(payload.primaryBalance(), "—"),
                clean(payload.totalBalance(), "—"), clean(payload.accountCount(), "0"), clean(payload.accountType(), "NO ACCOUNT"),
                clean(payload.bankName(), "NO BANK"), clean(payload.bankStatus(), "UNKNOWN"),
                clean(payload.syncStatus(), "LIVE"), payload.syncedAt());
        saveSummary(summary);
    }

    public static synchronized void acceptChangelogChunk(ChangelogChunkPayload payload) {
        // Rejects batches over 512 parts and out-of-range indexes before they reach the array,
        // where a bad index would throw.
        if (payload == null || payload.total() < 1 || payload.total() > 512
                || payload.index() < 0 || payload.index() >= payload.total()) {
            return;
        }
        ChunkAssembly assembly = CHUNKS.computeIfAbsent(payload.batchId(), ignored -> new ChunkAssembly(payload.total()));
        // A chunk whose total disagrees with the existing batch discards that batch, including
        // parts already received; a later chunk with the same id starts a new assembly.
        if (assembly.parts.length != payload.total()) {
            CHUNKS.remove(payload.batchId());
            return;
        }
        assembly.put(payload.index(), payload.text());
        if (!assembly.complete()) return;

        String markdown = assembly.join();
        // Finishing one batch clears every pending batch, not only the one just completed.
        CHUNKS.clear();
        acceptRemoteChangelog(markdown);
    }

    public static synchronized void acceptRemoteChangelog(String markdown) {
        // Blank text is ignored, so an empty feed never overwrites the cached changelog.
        if (markdown == null || markdown.isBlank()) return;
        changelog = markdown;
        writeAtomic(CHANGELOG_CACHE, markdown);
        AgesOfWarBridge.LOGGER.info("Updated FancyMenu changelog cache ({} characters)", markdown.length());
    }

    /** Standalone UBS installs still work; in remote mode the authenticated server is authoritative. */
    public static synchronized void refreshFromUbsHud() {
        if (remoteConnected) return;
        String raw = HudClientState.getBalanceText();
        // Unchanged HUD text returns early, so repeated calls do not rewrite the cache file.
        if (raw == null || raw.isBlank() || raw.equals(lastHudBalance)) return;
        lastHudBalance = raw;
        Summary previous = summary;
        String playerName = Minecraft.getInstance().getUser().getName();
        // Only the name, primary balance, sync status and timestamp change; the other fields are
        // carried over from the previous summary.
        summary = new Summary(playerName, formatHudBalance(raw), previous.totalBalance, previous.accountCount,
                previous.accountType, previous.bankName, previous.bankStatus, "LIVE", System.currentTimeMillis());
        saveSummary(summary);
    }

    public static String playerName() {
        // The empty summary stores a blank name, so before any sync this falls back to the
        // logged-in user's name.
        return clean(summary.playerName, Minecraft.getInstance().getUser().getName());
    }

    public static String primaryBalance() {
        return clean(summary.primaryBalance, "—");
    }

    public static String totalBalance() {
        return clean(summary.totalBalance, "—");
    }

    public static String accountCount() {
        return clean(summary.accountCount, "0");
    }

    public static String accountType() {
        return clean(summary.accountType, "NO ACCOUNT");
    }

    public static String bankName() {
        return clean(summary.bankName, "UBS NOT SYNCED");
    }

    public static String bankStatus() {
        return clean(summary.bankStatus, "UNKNOWN");
    }

    public static String syncStatus() {
        String status = clean(summary.syncStatus, "NOT SYNCED");
        Minecraft minecraft = Minecraft.getInstance();
        // A "LIVE" status is shown as "LAST SYNC" when there is neither a game connection nor a
        // remote connection, because the value is then only cached.
        if ("LIVE".equalsIgnoreCase(status) && minecraft.getConnection() == null && !remoteConnected) return "LAST SYNC";
        return status;
    }

    public static String remoteStatus() {
        return clean(remoteStatus, "REMOTE DISABLED");
    }

    public static String pairingCode() {
        return pairingCode == null || pairingCode.isBlank() ? "" : "PAIR " + pairingCode;
    }

    public static String lastSync() {
        // A timestamp of zero or less, as in the empty summary, reads as "NEVER".
        return summary.syncedAt <= 0L ? "NEVER"
                : SYNC_TIME.format(Instant.ofEpochMilli(summary.syncedAt));
    }

    public static String changelog() {
        return clean(changelog, "# Release Changelogs\n\nThe live release feed has not synced yet.");
    }

    public static synchronized void updateRemoteState(boolean connected, String status, String code) {
        remoteConnected = connected;
        // A blank status defaults to "LIVE" or "RECONNECTING" depending on the connection flag.
        remoteStatus = clean(status, connected ? "LIVE" : "RECONNECTING");
        pairingCode = code == null ? "" : code.trim();
    }

    public static boolean remoteConnected() {
        return remoteConnected;
    }

    private static Summary loadSummary() {
        try {
            if (Files.isRegularFile(SUMMARY_CACHE)) {
                // Gson returns null for an empty file, and malformed JSON throws; both cases fall
                // through to the empty summary.
                Summary loaded = GSON.fromJson(Files.readString(SUMMARY_CACHE, StandardCharsets.UTF_8), Summary.class);
                if (loaded != null) return loaded;
            }
        } catch (Exception error) {
            AgesOfWarBridge.LOGGER.warn("Unable to read cached player summary: {}", error.toString());
        }
        return Summary.empty();
    }

    private static String loadChangelog() {
        try {
            if (Files.isRegularFile(CHANGELOG_CACHE)) return Files.readString(CHANGELOG_CACHE, StandardCharsets.UTF_8);
        } catch (IOException error) {
            AgesOfWarBridge.LOGGER.warn("Unable to read cached changelog: {}", error.toString());
        }
        return "";
    }

    private static void saveSummary(Summary value) {
        writeAtomic(SUMMARY_CACHE, GSON.toJson(value));
    }

    private static void writeAtomic(Path target, String contents) {
        try {
            Files.createDirectories(target.getParent());
            // The contents are written to a sibling ".tmp" file and then moved over the target, so
            // readers never see a half-written cache.
            Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
            Files.writeString(temporary, contents, StandardCharsets.UTF_8);
            try {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException unsupportedAtomicMove) {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException error) {
            AgesOfWarBridge.LOGGER.error("Unable to write {}", target, error);
        }
    }

    private static String clean(String value, String fallback) {
        // Non-blank values are returned trimmed.
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    private static String formatHudBalance(String value) {
        String trimmed = value.trim();
        try {
            // Commas and dollar signs are stripped before parsing, e.g. "$1,234,567" parses as
            // 1234567.
            BigDecimal amount = new BigDecimal(trimmed.replace(",", "").replace("$", ""));
            BigDecimal absolute = amount.abs();
            String suffix = "";
            BigDecimal divisor = BigDecimal.ONE;
            // The suffix is chosen from the absolute value, so negative balances scale the same
            // way as positive ones.
            if (absolute.compareTo(new BigDecimal("1000000000")) >= 0) {
                suffix = "B";
                divisor = new BigDecimal("1000000000");
            } else if (absolute.compareTo(new BigDecimal("1000000")) >= 0) {
                suffix = "M";
                divisor = new BigDecimal("1000000");
            } else if (absolute.compareTo(new BigDecimal("1000")) >= 0) {
                suffix = "K";
                divisor = new BigDecimal("1000");
            }
            // Two decimals with HALF_UP, then trailing zeros are stripped: 1234567 becomes
            // "$1.23M" and 1500 becomes "$1.5K". toPlainString keeps 100 as "100" instead of
            // "1E+2".
            BigDecimal displayed = amount.divide(divisor, 2, RoundingMode.HALF_UP).stripTrailingZeros();
            return "$" + displayed.toPlainString() + suffix;
        } catch (NumberFormatException ignored) {
            // Text that is not a number is shown unchanged.
            return trimmed;
        }
    }

    /**
     * Gson-serialised snapshot of the summary. Updates in this class build a new instance instead
     * of mutating fields.
     */
    private static final class Summary {
        String playerName;
        String primaryBalance;
        String totalBalance;
        String accountCount;
        String accountType;
        String bankName;
        String bankStatus;
        String syncStatus;
        long syncedAt;

        Summary(String playerName, String primaryBalance, String totalBalance, String accountCount,
                String accountType, String bankName, String bankStatus, String syncStatus, long syncedAt) {
            this.playerName = playerName;
            this.primaryBalance = primaryBalance;
            this.totalBalance = totalBalance;
            this.accountCount = accountCount;
            this.accountType = accountType;
            this.bankName = bankName;
            this.bankStatus = bankStatus;
            this.syncStatus = syncStatus;
            this.syncedAt = syncedAt;
        }

        static Summary empty() {
            return new Summary("", "—", "—", "0", "NO ACCOUNT", "UBS NOT SYNCED", "UNKNOWN", "NOT SYNCED", 0L);
        }
    }

    /**
     * Collects one changelog batch; received counts distinct filled slots, so a repeated index is
     * not counted twice.
     */
    private static final class ChunkAssembly {
        private final String[] parts;
        private int received;

        ChunkAssembly(int total) {
            this.parts = new String[total];
        }

        void put(int index, String value) {
            if (parts[index] == null) received++;
            // A null part is stored as an empty string, so join() never inserts the text "null".
            parts[index] = value == null ? "" : value;
        }

        boolean complete() {
            return received == parts.length;
        }

        String join() {
            // Parts are concatenated in index order with no separator.
            return String.join("", parts);
        }
    }
}
