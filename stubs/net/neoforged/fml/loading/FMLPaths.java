package net.neoforged.fml.loading;

import java.nio.file.Path;

/** Stand-in for FML's paths: the game folder the launcher was given, and its config/ folder. */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static volatile Path gameDir = Path.of("").toAbsolutePath();
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static void setGameDir(Path directory) {
        gameDir = directory.toAbsolutePath().normalize();
    }

    public Path get() {
        return gameDir.resolve(relative);
    }
}
