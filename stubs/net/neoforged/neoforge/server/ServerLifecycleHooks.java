package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

/** Stand-in for NeoForge's handle on the running server. */
public final class ServerLifecycleHooks {
    /**
     * Changes only through setCurrentServer here, whereas NeoForge sets it itself as a server
     * starts.
     */
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
