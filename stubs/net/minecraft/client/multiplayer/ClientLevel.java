package net.minecraft.client.multiplayer;

/** Stand-in for the client's loaded world; present only while a world is open. */
public class ClientLevel {
}
