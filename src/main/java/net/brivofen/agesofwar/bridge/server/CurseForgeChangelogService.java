/*
 * Builds one Markdown changelog from the release files of three fixed CurseForge projects, keeps
 * it in memory and in a cache file under the config directory, and streams it to players in
 * numbered chunks. A refresh runs on a background pool: fetchFiles pages through each project's
 * file list, fetchChangelog fetches every file's HTML changelog in parallel, and htmlToMarkdown
 * plus decodeEntities turn it into text. When a refresh succeeds, the text replaces the volatile
 * cache, is written to disk, and is sent to every online player on the server thread. The atomic
 * refreshing flag lets only one refresh run at a time. A cache file left from an earlier run is
 * loaded when the object is built, so players get the old text until a refresh succeeds.
 */
package net.brivofen.agesofwar.bridge.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brivofen.agesofwar.bridge.AgesOfWarBridge;
import net.brivofen.agesofwar.bridge.network.ChangelogChunkPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side owner of the embedded CurseForge changelog cache. */
public final class CurseForgeChangelogService {
    /**
     * The CURSEFORGE_API_URL environment variable, when set, replaces the built-in base URL for
     * every request.
     */
    private static final String API_BASE = System.getenv().getOrDefault("CURSEFORGE_API_URL", "https://api.curseforge.com/v1");
    private static final int PAGE_SIZE = 50;
    /**
     * The same file is read at construction and replaced after each successful refresh.
     */
    private static final Path CACHE_FILE = FMLPaths.CONFIGDIR.get().resolve("agesofwar_bridge/changelog-cache.md");
    private static final DateTimeFormatter DISPLAY_DATE = DateTimeFormatter.ofPattern("MMM d, uuuu", Locale.ENGLISH);
    /**
     * Captures the body of a numeric character reference, decimal or hex with a leading x.
     */
    private static final Pattern NUMERIC_ENTITY = Pattern.compile("&#(x?[0-9A-Fa-f]+);");

    /**
     * The list order sets the order of the sections in the Markdown.
     */
    private static final List<Project> PROJECTS = List.of(
            new Project(634412, "Ages of War"),
            new Project(1514050, "Ultimate Banking System (UBS)"),
            new Project(1569281, "Ultimate Auction System (UAS)"));

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * Runs both the whole-refresh task and the per-file changelog requests. Daemon threads do not
     * keep the JVM alive at shutdown.
     */
    private static final ExecutorService CHANGELOG_REQUESTS = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "aow-curseforge-changelog");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Set while a fetch is in flight, so overlapping refresh calls return false instead of
     * starting a second fetch.
     */
    private final AtomicBoolean refreshing = new AtomicBoolean();
    /**
     * Written on a pool thread and read on the server thread, hence volatile. A blank value means
     * there is nothing to send.
     */
    private volatile String cachedMarkdown = readCache();
    /**
     * Starts at the cache file's modification time, so a fresh cache from before a restart is not
     * fetched again at once. It starts at 0 when there is no file, which makes the cache count as
     * stale.
     */
    private volatile long refreshedAt = cacheModifiedAt();
    /**
     * Limits the missing-key warning to once per stretch of calls without a key.
     */
    private volatile boolean missingKeyLogged;

    /**
     * Reads the field once into a local, so a refresh that finishes midway cannot switch the text
     * between the check and the send.
     */
    public void sendTo(ServerPlayer player) {
        String markdown = cachedMarkdown;
        if (player == null || markdown == null || markdown.isBlank()) return;
        sendChunks(player, markdown);
    }

    public void sendToAll(MinecraftServer server) {
        if (server == null || server.getPlayerList() == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) sendTo(player);
    }

    /**
     * Only starts a refresh when the cache is empty or older than the configured number of
     * minutes. The config is loaded again on every call, so a change takes effect without a
     * restart.
     */
    public void refreshIfNeeded(MinecraftServer server) {
        BridgeServerConfig config = BridgeServerConfig.load();
        long maxAge = Duration.ofMinutes(config.refreshMinutes()).toMillis();
        if (cachedMarkdown == null || cachedMarkdown.isBlank() || System.currentTimeMillis() - refreshedAt >= maxAge) {
            refreshAsync(server, false);
        }
    }

    /**
     * Returns true only when a background fetch was started. It returns false when there is no
     * key, when the cache is still fresh and force is off, or when a refresh is already running.
     */
    public boolean refreshAsync(MinecraftServer server, boolean force) {
        BridgeServerConfig config = BridgeServerConfig.load();
        if (config.curseForgeApiKey().isBlank()) {
            if (!missingKeyLogged) {
                AgesOfWarBridge.LOGGER.warn(
                        "CurseForge changelog sync is waiting for CURSEFORGE_API_KEY or {}",
                        BridgeServerConfig.CONFIG_FILE);
                missingKeyLogged = true;
            }
            return false;
        }
        // Cleared once a key exists, so removing the key later logs the warning again.
        missingKeyLogged = false;
        long maxAge = Duration.ofMinutes(config.refreshMinutes()).toMillis();
        if (!force && cachedMarkdown != null && !cachedMarkdown.isBlank()
                && System.currentTimeMillis() - refreshedAt < maxAge) return false;
        // The compare-and-set makes this the one caller that starts the fetch. Every path of
        // whenComplete clears the flag again.
        if (!refreshing.compareAndSet(false, true)) return false;

        CompletableFuture.supplyAsync(() -> fetchAll(config.curseForgeApiKey()), CHANGELOG_REQUESTS)
                .whenComplete((markdown, error) -> {
                    // The flag is cleared before the result is checked, so a failed or empty fetch
                    // does not block later refreshes.
                    refreshing.set(false);
                    if (error != null) {
                        AgesOfWarBridge.LOGGER.error("CurseForge changelog refresh failed", error);
                        return;
                    }
                    // An empty result leaves the memory cache, the file and refreshedAt unchanged,
                    // so the staleness check will try again on its next call.
                    if (markdown == null || markdown.isBlank()) {
                        AgesOfWarBridge.LOGGER.warn("CurseForge returned an empty changelog feed; keeping the old cache");
                        return;
                    }
                    cachedMarkdown = markdown;
                    refreshedAt = System.currentTimeMillis();
                    writeCache(markdown);
                    AgesOfWarBridge.LOGGER.info(
                            "Refreshed {} CurseForge project changelogs ({} characters)",
                            PROJECTS.size(), markdown.length());
                    // Packets go out from the server thread through execute rather than from the
                    // pool thread.
                    if (server != null) server.execute(() -> sendToAll(server));
                });
        return true;
    }

    /**
     * Called on a pool thread. A failure of a file-list request propagates and fails the whole
     * refresh, while a failed changelog for one file only replaces that file's text.
     */
    private String fetchAll(String apiKey) {
        StringBuilder markdown = new StringBuilder(64_000)
                .append("# Release Changelogs\n\n")
                .append("Live from CurseForge · synced ")
                .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(
                        Instant.now().atZone(ZoneId.systemDefault()).toLocalDateTime()))
                .append("\n\n");

        for (Project project : PROJECTS) {
            markdown.append("## ").append(project.name()).append("\n\n");
            List<ModFile> files = fetchFiles(apiKey, project.id());
            if (files.isEmpty()) {
                markdown.append("No releases were returned by CurseForge.\n\n");
                continue;
            }
            // All changelog requests of a project are started before any is joined, so up to the
            // pool's size run at once. Joining by index keeps the files in the API's order.
            List<CompletableFuture<String>> changelogs = new ArrayList<>(files.size());
            for (ModFile file : files) {
                changelogs.add(CompletableFuture.supplyAsync(
                        () -> fetchChangelog(apiKey, project.id(), file.id()), CHANGELOG_REQUESTS));
            }
            for (int index = 0; index < files.size(); index++) {
                ModFile file = files.get(index);
                String changelog;
                // join wraps a request failure in a CompletionException, which is a
                // RuntimeException and is caught here.
                try {
                    changelog = changelogs.get(index).join();
                } catch (RuntimeException error) {
                    AgesOfWarBridge.LOGGER.warn("Unable to fetch CurseForge changelog for project {} file {}: {}",
                            project.id(), file.id(), error.toString());
                    changelog = "Changelog unavailable.";
                }
                markdown.append("### ").append(escapeHeading(file.displayName()))
                        .append(" · ").append(releaseType(file.releaseType()))
                        .append(" · ").append(formatDate(file.fileDate())).append("\n\n");
                if (!file.gameVersions().isEmpty()) {
                    markdown.append("**Minecraft:** ")
                            .append(String.join(", ", file.gameVersions())).append("\n\n");
                }
                // Each release ends with a horizontal rule. The final trim removes the trailing
                // separator whitespace.
                markdown.append(changelog.isBlank() ? "No changelog supplied." : changelog.trim()).append("\n\n---\n\n");
            }
        }
        return markdown.toString().trim() + "\n";
    }

    /**
     * Requests pages until index reaches totalCount. For example, with a totalCount of 120 the
     * index moves 0, 50, 100, 120, and the loop stops after three requests. An empty or missing
     * data array also ends the loop.
     */
    private List<ModFile> fetchFiles(String apiKey, int projectId) {
        List<ModFile> files = new ArrayList<>();
        int index = 0;
        int totalCount = Integer.MAX_VALUE;
        while (index < totalCount) {
            String url = API_BASE + "/mods/" + projectId + "/files?index=" + index + "&pageSize=" + PAGE_SIZE;
            JsonObject response = getJson(apiKey, url);
            JsonArray data = response.getAsJsonArray("data");
            if (data == null || data.isEmpty()) break;
            for (JsonElement element : data) {
                JsonObject file = element.getAsJsonObject();
                files.add(new ModFile(
                        file.get("id").getAsLong(),
                        string(file, "displayName", string(file, "fileName", "File " + file.get("id").getAsString())),
                        string(file, "fileDate", ""),
                        file.has("releaseType") ? file.get("releaseType").getAsInt() : 1,
                        strings(file.getAsJsonArray("gameVersions"))));
            }
            JsonObject pagination = response.getAsJsonObject("pagination");
            // Without pagination, totalCount becomes the number of files gathered so far, which
            // equals the new index, so the loop ends after this page.
            totalCount = pagination != null && pagination.has("totalCount")
                    ? pagination.get("totalCount").getAsInt() : files.size();
            index += data.size();
        }
        return files;
    }

    private String fetchChangelog(String apiKey, int projectId, long fileId) {
        JsonObject response = getJson(apiKey, API_BASE + "/mods/" + projectId + "/files/" + fileId + "/changelog");
        JsonElement data = response.get("data");
        // A JSON null or missing data gives an empty string, which fetchAll shows as "No changelog
        // supplied.".
        return data == null || data.isJsonNull() ? "" : htmlToMarkdown(data.getAsString());
    }

    /**
     * Turns every failure into an IllegalStateException, so callers only need to handle one
     * unchecked type. A non-2xx status counts as a failure before the body is parsed.
     */
    private JsonObject getJson(String apiKey, String url) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(30))
                    .header("Accept", "application/json")
                    .header("x-api-key", apiKey)
                    .GET()
                    .build();
            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new IllegalStateException("CurseForge HTTP " + response.statusCode() + " for " + url);
            }
            return JsonParser.parseString(response.body()).getAsJsonObject();
        } catch (IOException error) {
            throw new IllegalStateException("CurseForge request failed for " + url, error);
        } catch (InterruptedException error) {
            // Restores the interrupt flag that send cleared when it threw, so code further up the
            // thread can still see it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("CurseForge request interrupted for " + url, error);
        }
    }

    /**
     * Splits by characters into payloads that share one batch id, carrying index and total so the
     * client can put the text back together.
     */
    private static void sendChunks(ServerPlayer player, String markdown) {
        int chunkSize = ChangelogChunkPayload.MAX_CHUNK_CHARS;
        // Ceiling division. For example, 2500 characters with a chunk size of 1000 give (2500 +
        // 999) / 1000 = 3 chunks. Math.max keeps the count at 1 or more for empty text.
        int total = Math.max(1, (markdown.length() + chunkSize - 1) / chunkSize);
        // Text that needs more than 512 chunks is logged and not sent at all.
        if (total > 512) {
            AgesOfWarBridge.LOGGER.error("Changelog cache is too large to sync safely ({} chunks)", total);
            return;
        }
        String batchId = UUID.randomUUID().toString();
        for (int index = 0; index < total; index++) {
            int start = index * chunkSize;
            int end = Math.min(markdown.length(), start + chunkSize);
            PacketDistributor.sendToPlayer(
                    player,
                    new ChangelogChunkPayload(batchId, index, total, markdown.substring(start, end)));
        }
    }

    public String cachedMarkdown() { return cachedMarkdown == null ? "" : cachedMarkdown; }
    public long refreshedAt() { return refreshedAt; }

    /**
     * A missing file or a read error gives an empty string, which the refresh check treats as a
     * stale cache.
     */
    private static String readCache() {
        try {
            return Files.isRegularFile(CACHE_FILE) ? Files.readString(CACHE_FILE, StandardCharsets.UTF_8) : "";
        } catch (IOException error) {
            AgesOfWarBridge.LOGGER.warn("Unable to read changelog cache: {}", error.toString());
            return "";
        }
    }

    private static long cacheModifiedAt() {
        try {
            return Files.isRegularFile(CACHE_FILE) ? Files.getLastModifiedTime(CACHE_FILE).toMillis() : 0L;
        } catch (IOException ignored) {
            return 0L;
        }
    }

    /**
     * Writes to a sibling .tmp file and then moves it over the cache file, so a crash during the
     * write leaves the old file whole.
     */
    private static void writeCache(String markdown) {
        try {
            Files.createDirectories(CACHE_FILE.getParent());
            Path temporary = CACHE_FILE.resolveSibling(CACHE_FILE.getFileName() + ".tmp");
            Files.writeString(temporary, markdown, StandardCharsets.UTF_8);
            try {
                Files.move(temporary, CACHE_FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException unsupportedAtomicMove) {
                Files.move(temporary, CACHE_FILE, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException error) {
            AgesOfWarBridge.LOGGER.error("Unable to write changelog cache", error);
        }
    }

    /**
     * Regex-based conversion, in order: drop script and style blocks, turn line and block tags
     * into newlines or list and heading markers, strip the remaining tags, then decode entities
     * and squeeze blank lines. For example, "<ul><li>A</li></ul>" becomes "\n\n- A\n\n", and the
     * trim leaves "- A".
     */
    private static String htmlToMarkdown(String html) {
        if (html == null || html.isBlank()) return "";
        String text = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "")
                .replaceAll("(?i)<br\\s*/?>", "\n")
                .replaceAll("(?i)<li[^>]*>", "\n- ")
                .replaceAll("(?i)</li>", "\n")
                .replaceAll("(?i)<h[1-6][^>]*>", "\n### ")
                .replaceAll("(?i)</h[1-6]>", "\n")
                .replaceAll("(?i)</?(p|div|ul|ol|section|article|blockquote)[^>]*>", "\n")
                .replaceAll("(?is)<[^>]+>", "");
        text = decodeEntities(text)
                .replace('\u00a0', ' ')
                .replace("\r\n", "\n")
                .replace('\r', '\n')
                .replaceAll("[ \\t]+\n", "\n")
                .replaceAll("\n{3,}", "\n\n");
        return text.trim();
    }

    /**
     * Handles only the listed named entities and numeric references. For example, "&#x41;" and
     * "&#65;" both become "A".
     */
    private static String decodeEntities(String value) {
        String decoded = value.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'");
        Matcher matcher = NUMERIC_ENTITY.matcher(decoded);
        StringBuffer output = new StringBuffer();
        while (matcher.find()) {
            String raw = matcher.group(1);
            try {
                // A value too large for int, or one that is not a valid code point, throws. The
                // catch then writes the reference back unchanged.
                int codePoint = raw.startsWith("x") || raw.startsWith("X")
                        ? Integer.parseInt(raw.substring(1), 16)
                        : Integer.parseInt(raw, 10);
                matcher.appendReplacement(output, Matcher.quoteReplacement(new String(Character.toChars(codePoint))));
            } catch (RuntimeException invalidEntity) {
                matcher.appendReplacement(output, Matcher.quoteReplacement(matcher.group()));
            }
        }
        matcher.appendTail(output);
        // "&amp;" is decoded last, so an escaped entity such as "&amp;lt;" stays as text.
        return output.toString().replace("&amp;", "&");
    }

    /**
     * Parses an ISO offset timestamp and shows it as a short month, a day and a year. A non-blank
     * value that fails to parse is shown as it is. A null or blank value becomes "Unknown date".
     */
    private static String formatDate(String value) {
        try {
            return OffsetDateTime.parse(value).format(DISPLAY_DATE);
        } catch (RuntimeException ignored) {
            return value == null || value.isBlank() ? "Unknown date" : value;
        }
    }

    /**
     * Maps 3 to ALPHA and 2 to BETA. Any other number, including the default of 1 from fetchFiles,
     * shows as RELEASE.
     */
    private static String releaseType(int type) {
        return switch (type) {
            case 3 -> "ALPHA";
            case 2 -> "BETA";
            default -> "RELEASE";
        };
    }

    /**
     * Escaping '#' keeps a file name from changing the heading's level, and turning newlines into
     * spaces keeps the heading on one line.
     */
    private static String escapeHeading(String value) {
        return value.replace("#", "\\#").replace("\n", " ").trim();
    }

    /**
     * Gives the fallback when the key is absent or holds JSON null.
     */
    private static String string(JsonObject object, String key, String fallback) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? fallback : value.getAsString();
    }

    /**
     * A missing array gives an empty immutable list, and JSON null entries are skipped.
     */
    private static List<String> strings(JsonArray array) {
        if (array == null) return List.of();
        List<String> values = new ArrayList<>(array.size());
        for (JsonElement element : array) {
            if (!element.isJsonNull()) values.add(element.getAsString());
        }
        return values;
    }

    private record Project(int id, String name) {}
    private record ModFile(long id, String displayName, String fileDate, int releaseType, List<String> gameVersions) {}
}
