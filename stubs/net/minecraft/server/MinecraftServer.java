package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Stand-in for the game's server (dedicated or integrated): run() registers the commands, posts
 * ServerStartedEvent, then ticks 20 times a second on the calling thread, running the tasks given
 * to execute and posting ServerTickEvent.Post, until halt(); then it posts ServerStoppingEvent.
 */
public class MinecraftServer implements Executor {
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    public PlayerList getPlayerList() {
        return playerList;
    }

    public CommandDispatcher<CommandSourceStack> getCommands() {
        return commands;
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void halt() {
        running = false;
    }

    public void run() {
        ServerLifecycleHooks.setCurrentServer(this);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
        // Of the lifecycle events, only this one and ServerStoppingEvent are posted, while the
        // game also posts ServerAboutToStartEvent, ServerStartingEvent and ServerStoppedEvent.
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
        long nextTick = System.nanoTime();
        while (running) {
            for (Runnable task; (task = tasks.poll()) != null; ) {
                task.run();
            }
            // Only the Post tick event is posted here, while the game also posts
            // ServerTickEvent.Pre before each tick.
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post());
            nextTick += 50_000_000L;
            LockSupport.parkNanos(nextTick - System.nanoTime());
        }
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
        ServerLifecycleHooks.setCurrentServer(null);
    }
}
