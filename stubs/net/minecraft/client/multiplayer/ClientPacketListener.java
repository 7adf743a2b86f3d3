package net.minecraft.client.multiplayer;

/** Stand-in for the client's connection to a server; present only while a world is open. */
public class ClientPacketListener {
}
