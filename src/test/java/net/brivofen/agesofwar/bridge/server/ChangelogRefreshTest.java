/*
 * Runs a local CurseForge API server over a JSON file and checks, through real server and client
 * processes, that a refresh writes each project's files as Markdown in order and without HTML. It
 * also checks that a wrong API key keeps the old cache and logs the HTTP status, and that a
 * single-player world receives a changelog longer than one chunk intact. The API server is shared
 * by every test and stopped after them all.
 */
package net.brivofen.agesofwar.bridge.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import curseforge.CurseForgeApiStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.UUID;

import net.brivofen.agesofwar.bridge.GameProcess;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChangelogRefreshTest {
    /** Makes two changelog chunks of 24,000 characters at most. */
    static final String LONG_NOTES = "Long notes ".repeat(2_500);
    /**
     * Started once for the class and shared by every test.
     */
    static HttpServer curseForge;
    static String apiUrl;

    @BeforeAll
    static void startCurseForge(@TempDir Path folder) throws Exception {
        Path data = folder.resolve("data.json");
        // Three projects. The first has three files: one missing displayName, one with an empty
        // date and one with the long notes in its changelog. The other two have one file each, one
        // of them with an empty changelog.
        Files.writeString(data, """
                {"projects": {
                  "634412": [
                    {"id": 3, "displayName": "AoW 1.3.0", "fileDate": "2026-12-01T10:00:00Z", "releaseType": 1,
                     "gameVersions": ["1.21.1"], "changelog": "<h2>New</h2><ul><li>Walls &amp; gates</li></ul><script>x()</script>"},
                    {"id": 2, "displayName": "AoW 1.2.0", "fileDate": "2026-11-02T09:30:00Z", "releaseType": 2,
                     "gameVersions": [], "changelog": "<p>Fixed &lt;null&gt; names&#x21;</p>"},
                    {"id": 1, "fileName": "aow-1.1.0.jar", "fileDate": "", "releaseType": 3, "changelog": "<p>%s</p>"}
                  ],
                  "1514050": [{"id": 4, "displayName": "UBS 2.0.0", "fileDate": "2026-11-20T12:00:00Z", "changelog": ""}],
                  "1569281": [{"id": 5, "displayName": "UAS 1.0.0", "fileDate": "2026-11-25T15:00:00Z", "changelog": "<div>Auctions</div>"}]
                }}""".formatted(LONG_NOTES));
        // Pages of two files at most, so the first project takes two pages.
        curseForge = CurseForgeApiStandIn.start(0, "right-key", data, 2);
        // The port is read back from the running server, so the URL points at whichever port it
        // bound.
        apiUrl = "http://127.0.0.1:" + curseForge.getAddress().getPort() + "/v1";
    }

    @AfterAll
    static void stopCurseForge() {
        curseForge.stop(0);
    }

    @Test
    void refreshCommandWritesEveryProjectsFilesInOrderAsMarkdown(@TempDir Path game) throws Exception {
        try (GameProcess server = GameProcess.server(game, Map.of("CURSEFORGE_API_KEY", "right-key", "CURSEFORGE_API_URL", apiUrl))) {
            // One refresh runs on start and the command starts a second; both must report all
            // three projects.
            server.await("Refreshed 3 CurseForge project changelogs");
            server.send("aowbridge refresh");
            server.await("Ages of War CurseForge refresh started.");
            server.await("Refreshed 3 CurseForge project changelogs");
            String cache = Files.readString(game.resolve("config/agesofwar_bridge/changelog-cache.md"));
            // Each fragment must appear after the previous one. Release types 1, 2 and 3 become
            // RELEASE, BETA and ALPHA. The heading falls back to the file name, an empty date
            // becomes Unknown date, an empty changelog becomes the no-changelog line, and entities
            // are decoded.
            String[] inOrder = {"## Ages of War\n", "### AoW 1.3.0 · RELEASE · Dec 1, 2026\n\n**Minecraft:** 1.21.1\n\n### New\n\n- Walls & gates\n\n---",
                    "### AoW 1.2.0 · BETA · Nov 2, 2026\n\nFixed <null> names!\n\n---", "### aow-1.1.0.jar · ALPHA · Unknown date\n\n" + LONG_NOTES.trim(),
                    "## Ultimate Banking System (UBS)", "### UBS 2.0.0 · RELEASE · Nov 20, 2026\n\nNo changelog supplied.",
                    "## Ultimate Auction System (UAS)", "Auctions"};
            int from = 0;
            for (String part : inOrder) {
                // Searching from the end of the previous match is what enforces the order.
                int at = cache.indexOf(part, from);
                assertTrue(at >= from, "Missing or out of order: " + part + "\n" + cache.substring(0, 600));
                from = at + part.length();
            }
            // Script text and the paragraph and list tags must all be gone from the cache.
            assertFalse(cache.contains("x()") || cache.contains("<p>") || cache.contains("<li>"), "HTML left in the cache");
            server.send("stop");
        }
    }

    @Test
    void aWrongKeyLeavesTheOldCacheAndLogsWhy(@TempDir Path game) throws Exception {
        Path cache = game.resolve("config/agesofwar_bridge/changelog-cache.md");
        Files.createDirectories(cache.getParent());
        Files.writeString(cache, "# Old changelog\n");
        // The old cache is dated to the epoch before the server starts.
        Files.setLastModifiedTime(cache, FileTime.fromMillis(0));
        try (GameProcess server = GameProcess.server(game, Map.of("CURSEFORGE_API_KEY", "wrong-key", "CURSEFORGE_API_URL", apiUrl))) {
            server.await("CurseForge changelog refresh failed");
            // The API answers the wrong key with 403, and the cache must keep its old text.
            server.await("CurseForge HTTP 403");
            assertEquals("# Old changelog\n", Files.readString(cache));
            server.send("stop");
        }
    }

    @Test
    void aSinglePlayerWorldReceivesTheChangelogInChunks(@TempDir Path game) throws Exception {
        // A random player id with no accounts file; only the changelog matters here.
        try (GameProcess client = GameProcess.client(game, Map.of("CURSEFORGE_API_KEY", "right-key", "CURSEFORGE_API_URL", apiUrl),
                "Alex", UUID.randomUUID())) {
            client.send("join");
            client.await("Updated FancyMenu changelog cache");
            String sent = Files.readString(game.resolve("config/agesofwar_bridge/changelog-cache.md"));
            // Over 24,000 characters, so the changelog has to travel in more than one chunk.
            assertTrue(sent.length() > 24_000);
            // The cache and the copy the client writes into the FancyMenu asset folder must match
            // exactly, and the menu shows the trimmed text.
            assertEquals(sent, Files.readString(game.resolve("config/fancymenu/assets/ages_of_war_live/changelog.md")));
            assertEquals(sent.trim(), client.menu().get("aow_changelog"));
            client.send("quit");
        }
    }
}
