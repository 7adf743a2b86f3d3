package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's event posted as the game exits. */
public class GameShuttingDownEvent extends Event {
}
