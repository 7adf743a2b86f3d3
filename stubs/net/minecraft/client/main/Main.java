package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;

import de.keksuccino.fancymenu.customization.placeholder.Placeholder;
import de.keksuccino.fancymenu.customization.placeholder.PlaceholderRegistry;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Stand-in for the game client's start (--gameDir DIR --username NAME --uuid UUID): loads the mods
 * as NeoForge does and ticks 20 times a second on the main menu. Console words: "menu" prints each
 * FancyMenu placeholder with its value; "join" opens a single-player world (an integrated server
 * in this process, the player logged in); "/..." runs a command there as the player (permission
 * 4); "leave" stops that server and returns to the menu; "quit" shuts the game down.
 */
public final class Main {
    private static Minecraft minecraft;
    private static MinecraftServer integrated;
    private static Thread integratedThread;
    private static volatile boolean running = true;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        String name = ModLoader.option(args, "--username", "Player");
        String uuid = ModLoader.option(args, "--uuid", null);
        minecraft = new Minecraft(new User(name, uuid == null
                ? UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)) : UUID.fromString(uuid)));
        ModLoader.load(Dist.CLIENT, args);
        ModLoader.MOD_BUS.post(new FMLClientSetupEvent(minecraft));
        Thread input = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    String command = line.trim();
                    minecraft.execute(() -> handle(command));
                }
            } catch (Exception ignored) {
                // The console closed; the game runs on until it quits.
            }
        }, "Client console handler");
        input.setDaemon(true);
        input.start();
        System.out.println("Main menu. Words: menu, join, /command, leave, quit.");
        long nextTick = System.nanoTime();
        while (running) {
            minecraft.runTasks();
            // Only ClientTickEvent.Post is posted here, while the game also posts
            // ClientTickEvent.Pre at the start of each tick.
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            nextTick += 50_000_000L;
            LockSupport.parkNanos(nextTick - System.nanoTime());
        }
        System.exit(0);
    }

    private static void handle(String command) {
        if (command.equals("menu")) {
            for (Placeholder placeholder : PlaceholderRegistry.getPlaceholders()) {
                System.out.println(placeholder.getIdentifier() + ": "
                        + placeholder.getReplacementFor(placeholder.getDefaultPlaceholderString()));
            }
            System.out.println("(end of menu)");
        } else if (command.equals("join") && integrated == null) {
            integrated = new MinecraftServer();
            integratedThread = new Thread(integrated::run, "Server thread");
            integratedThread.start();
            minecraft.level = new ClientLevel();
            minecraft.setConnection(new ClientPacketListener());
            ServerPlayer player = new ServerPlayer(integrated,
                    new GameProfile(minecraft.getUser().getProfileId(), minecraft.getUser().getName()), minecraft);
            integrated.execute(() -> {
                integrated.getPlayerList().getPlayers().add(player);
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
                System.out.println(player.getGameProfile().getName() + " joined the game");
            });
        } else if (command.startsWith("/") && integrated != null) {
            MinecraftServer server = integrated;
            // This source has no player entity, while the game runs a player's commands from that
            // player's own source, with the player as its entity.
            server.execute(() -> Commands.performCommand(new CommandSourceStack(server, 4, System.out::println), command));
        } else if (command.equals("leave") && integrated != null) {
            leaveWorld();
            System.out.println("Back on the main menu.");
        } else if (command.equals("quit")) {
            if (integrated != null) {
                leaveWorld();
            }
            NeoForge.EVENT_BUS.post(new GameShuttingDownEvent());
            running = false;
        } else if (!command.isEmpty()) {
            System.out.println("Unknown word here: " + command);
        }
    }

    private static void leaveWorld() {
        // No PlayerLoggedOutEvent is posted and the player stays in the list, while stopping the
        // game's integrated server logs each player out first.
        integrated.halt();
        try {
            integratedThread.join();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        integrated = null;
        minecraft.level = null;
        minecraft.setConnection(null);
    }
}
