package net.neoforged.fml.loading;

import java.nio.file.Path;

/** Stand-in for FML's paths: the config/ folder of the game folder the launcher was given. */
public enum FMLPaths {
    CONFIGDIR;

    private static volatile Path gameDir = Path.of("").toAbsolutePath();

    public static void setGameDir(Path directory) {
        gameDir = directory.toAbsolutePath().normalize();
    }

    public Path get() {
        return gameDir.resolve("config");
    }
}
