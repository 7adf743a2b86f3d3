package net.neoforged.fml;

/** Stand-in for FML's loaded-mod record, handed to the mod's constructor. */
public class ModContainer {
}
