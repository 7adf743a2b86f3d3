/*
 * Launches a game main class in a separate JVM with the test classpath, writes commands to its
 * standard input and collects its merged output lines on a background thread. Waiting methods
 * search those lines from a shared mark that moves past each match, so successive waits read the
 * output in order and the same line cannot satisfy two waits. The menu reader builds on that wait
 * to parse the printed placeholders. Callers create one through server or client and close it in
 * try-with-resources, which kills the process if it is still running.
 */
package net.brivofen.agesofwar.bridge;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** One stand-in launcher run as its own process, in its own game folder, driven through its console. */
public final class GameProcess implements AutoCloseable {
    /**
     * A fixed player id, used both as the client's id and as the key of its line in the accounts
     * file.
     */
    public static final UUID ALEX = UUID.fromString("8667ba71-b85a-4004-af54-457a9734eed7");
    private final Process process;
    private final Writer console;
    /**
     * Filled by the reader thread and read by waiting callers; every access to it goes through its
     * monitor, which is also what notifyAll wakes.
     */
    private final List<String> lines = new ArrayList<>();
    /**
     * Index of the first line the next wait will look at; it only ever moves forward.
     */
    private int mark;

    /**
     * Reuses the running JVM's java binary and classpath. Standard error is merged into standard
     * output so a single reader sees everything.
     */
    private GameProcess(String mainClass, Path gameDir, Map<String, String> environment, List<String> args) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), mainClass, "--gameDir", gameDir.toString()));
        command.addAll(args);
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // Removes the CURSEFORGE_ variables inherited from the test run, so the child sees only
        // those passed in environment.
        builder.environment().keySet().removeIf(name -> name.startsWith("CURSEFORGE_"));
        builder.environment().putAll(environment);
        process = builder.start();
        console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        // Adds each output line and wakes any waiter; the loop ends when the process closes its
        // output.
        Thread reader = new Thread(() -> {
            try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = output.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // The process ended.
            }
        });
        // A daemon thread, so a process that never closes its output cannot keep the test JVM
        // alive.
        reader.setDaemon(true);
        reader.start();
    }

    public static void writeAccounts(Path gameDir, String accounts) throws IOException {
        Files.createDirectories(gameDir.resolve("config"));
        // Writes a bank status line and then one line that maps the fixed player id to the given
        // accounts.
        Files.writeString(gameDir.resolve("config/ubs-accounts.properties"), "bank_status=OPEN\n" + ALEX + "=" + accounts + "\n");
    }

    public static GameProcess server(Path gameDir, Map<String, String> environment) throws IOException {
        return new GameProcess("net.minecraft.server.Main", gameDir, environment, List.of());
    }

    public static GameProcess client(Path gameDir, Map<String, String> environment, String name, UUID id) throws IOException {
        return new GameProcess("net.minecraft.client.main.Main", gameDir, environment,
                List.of("--username", name, "--uuid", id.toString()));
    }

    /**
     * Flushes at once so the process sees the command without waiting for a full buffer.
     */
    public void send(String line) throws IOException {
        console.write(line + "\n");
        console.flush();
    }

    /** Waits for an output line after the last one matched that contains the text, and returns it. */
    public String await(String text) throws InterruptedException {
        return lines.get(awaitIndex(text, Duration.ofSeconds(30)));
    }

    /**
     * Rescans from mark each time it wakes and moves mark past the first matching line. The wait
     * has a floor of one millisecond because wait(0) waits forever: with 500,000 ns left, the
     * division gives 0 ms, raised to 1.
     */
    private int awaitIndex(String text, Duration timeout) throws InterruptedException {
        long deadline = System.nanoTime() + timeout.toNanos();
        synchronized (lines) {
            while (true) {
                for (int index = mark; index < lines.size(); index++) {
                    if (lines.get(index).contains(text)) {
                        mark = index + 1;
                        return index;
                    }
                }
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    // fail throws, which ends the loop once the deadline passes.
                    fail("No line with '" + text + "' in:\n" + String.join("\n", lines));
                }
                lines.wait(Math.max(1, left / 1_000_000));
            }
        }
    }

    /** Types "menu" and returns each placeholder with its value; the changelog's value spans lines. */
    public Map<String, String> menu() throws Exception {
        // Records the mark before sending, so parsing covers the lines from there up to, but not
        // including, the end marker.
        int start = mark;
        send("menu");
        int end = awaitIndex("(end of menu)", Duration.ofSeconds(30));
        Map<String, String> values = new LinkedHashMap<>();
        String current = null;
        synchronized (lines) {
            for (String line : lines.subList(start, end)) {
                int colon = line.indexOf(": ");
                // A line that starts with aow_ and has ": " opens a new placeholder. A later line
                // that does not start with "[" is added to the current value after a newline,
                // which is how the multi-line changelog is collected.
                if (line.startsWith("aow_") && colon > 0) {
                    current = line.substring(0, colon);
                    values.put(current, line.substring(colon + 2));
                } else if (current != null && !line.startsWith("[")) {
                    values.put(current, values.get(current) + "\n" + line);
                }
            }
        }
        return values;
    }

    /** Looks at the menu again and again until it shows what is asked for, for at most the given seconds. */
    public Map<String, String> awaitMenu(Predicate<Map<String, String>> shows, int seconds) throws Exception {
        // The menu is read once before the deadline is checked, so one reading always happens.
        // Readings are 250 ms apart, and each one can itself wait up to 30 seconds for the end
        // marker.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        Map<String, String> menu = menu();
        while (!shows.test(menu)) {
            if (System.nanoTime() > deadline) {
                fail("The menu never showed what was expected: " + menu);
            }
            Thread.sleep(250);
            menu = menu();
        }
        return menu;
    }

    public int waitForExit() throws InterruptedException {
        // Fails if the process is still running after 30 seconds; otherwise returns its exit code.
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            fail("The game did not exit");
        }
        return process.exitValue();
    }

    @Override
    public void close() {
        // Kills the process even when it already exited, which also covers a test that failed
        // before stopping it.
        process.destroyForcibly();
    }
}
