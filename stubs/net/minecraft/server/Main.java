package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

/**
 * Stand-in for the dedicated server's start (--gameDir DIR): loads the mods as NeoForge does,
 * starts the server, and runs each console line as a command of the console (permission 4),
 * printing its feedback; "stop" stops the server and exits.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        ModLoader.load(Dist.DEDICATED_SERVER, args);
        MinecraftServer server = new MinecraftServer();
        CommandSourceStack console = new CommandSourceStack(server, 4, System.out::println);
        Thread input = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    String command = line.trim();
                    if (command.equals("stop") || command.equals("/stop")) {
                        server.execute(server::halt);
                    } else if (!command.isEmpty()) {
                        server.execute(() -> Commands.performCommand(console, command));
                    }
                }
            } catch (Exception ignored) {
                // The console closed; the server runs on until stopped.
            }
        }, "Server console handler");
        input.setDaemon(true);
        input.start();
        System.out.println("Done! Type a command, or stop.");
        server.run();
        System.out.println("Server stopped.");
        System.exit(0);
    }
}
