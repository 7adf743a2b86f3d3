package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

/**
 * Stand-in for the game client: the signed-in user, the world and connection while one is open,
 * and the tasks queued for the client thread.
 */
public class Minecraft implements Executor {
    private static volatile Minecraft instance;

    public volatile ClientLevel level;
    private volatile ClientPacketListener connection;
    private final User user;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft(User user) {
        this.user = user;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public User getUser() {
        return user;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    @Override
    public void execute(Runnable task) {
        // Always queues. The game's client runs a task given on its own thread at once when it is
        // not already inside a task.
        tasks.add(task);
    }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }
}
