package de.keksuccino.fancymenu.customization.placeholder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/** Stand-in for FancyMenu's placeholder registry, by id. */
public final class PlaceholderRegistry {
    private static final Map<String, Placeholder> PLACEHOLDERS = new ConcurrentSkipListMap<>();

    private PlaceholderRegistry() {
    }

    public static void register(Placeholder placeholder) {
        PLACEHOLDERS.put(placeholder.getIdentifier(), placeholder);
    }

    public static Placeholder getPlaceholder(String id) {
        return PLACEHOLDERS.get(id);
    }

    public static List<Placeholder> getPlaceholders() {
        return List.copyOf(PLACEHOLDERS.values());
    }
}
