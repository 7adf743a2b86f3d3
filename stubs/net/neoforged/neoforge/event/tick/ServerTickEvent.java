package net.neoforged.neoforge.event.tick;

import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's server tick events. */
public abstract class ServerTickEvent extends Event {
    public static class Post extends ServerTickEvent {
    }
}
