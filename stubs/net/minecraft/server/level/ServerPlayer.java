package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.concurrent.Executor;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

/** Stand-in for the server's player; connection is the client end, where its packets are handled. */
public class ServerPlayer extends Player {
    public final Executor connection;
    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, GameProfile profile, Executor connection) {
        super(profile);
        this.server = server;
        this.connection = connection;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
