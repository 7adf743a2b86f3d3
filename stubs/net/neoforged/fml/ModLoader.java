package net.neoforged.fml;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Stand-in for FML's mod loading, used by the two launchers: sets the game folder (--gameDir,
 * default the working folder), finds each mod by its META-INF/neoforge.mods.toml, constructs its
 * {@code @Mod} class with the mod bus, registers its {@code @EventBusSubscriber} classes for this
 * side on their bus, and posts RegisterPayloadHandlersEvent on the mod bus.
 */
public final class ModLoader {
    /**
     * One bus is shared by every mod here, while FML gives each mod its own mod bus.
     */
    public static final IEventBus MOD_BUS = BusBuilder.builder().build();
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");

    private ModLoader() {
    }

    public static void load(Dist dist, String[] args) throws Exception {
        FMLPaths.setGameDir(Path.of(option(args, "--gameDir", ".")));
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        ClassLoader loader = ModLoader.class.getClassLoader();
        for (URL metadata : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            String toml = new String(metadata.openStream().readAllBytes(), StandardCharsets.UTF_8);
            List<Class<?>> classes = classesBeside(metadata, loader);
            for (Matcher modId = MOD_ID.matcher(toml); modId.find(); ) {
                for (Class<?> type : classes) {
                    Mod mod = type.getAnnotation(Mod.class);
                    if (mod != null && mod.value().equals(modId.group(1))) {
                        // Only a (IEventBus, ModContainer) constructor is looked up here, while
                        // FML also accepts one taking any of these and Dist, in any order.
                        type.getConstructor(IEventBus.class, ModContainer.class).newInstance(MOD_BUS, new ModContainer());
                    }
                }
                for (Class<?> type : classes) {
                    EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                    if (subscriber != null && subscriber.modid().equals(modId.group(1))
                            && Arrays.asList(subscriber.value()).contains(dist)) {
                        (subscriber.bus() == EventBusSubscriber.Bus.MOD ? MOD_BUS : NeoForge.EVENT_BUS).register(type);
                    }
                }
            }
        }
        MOD_BUS.post(new RegisterPayloadHandlersEvent());
    }

    public static String option(String[] args, String name, String fallback) {
        int index = Arrays.asList(args).indexOf(name);
        return index >= 0 && index + 1 < args.length ? args[index + 1] : fallback;
    }

    /** The classes of the folder that holds the metadata file, loaded but not initialized. */
    private static List<Class<?>> classesBeside(URL metadata, ClassLoader loader) throws Exception {
        Path root = Path.of(metadata.toURI()).getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            return files.map(root::relativize).map(Path::toString)
                    .filter(name -> name.endsWith(".class") && !name.endsWith("module-info.class"))
                    .<Class<?>>map(name -> loadQuietly(name.substring(0, name.length() - 6).replace('/', '.'), loader))
                    .filter(type -> type != null)
                    .toList();
        }
    }

    private static Class<?> loadQuietly(String name, ClassLoader loader) {
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException | LinkageError unloadable) {
            return null;
        }
    }
}
