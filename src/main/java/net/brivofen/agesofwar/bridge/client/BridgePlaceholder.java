/*
 * FancyMenu placeholder whose text comes from a supplier evaluated on every replacement, so it
 * always shows the current value. It takes no parameters, and its default placeholder string is
 * just its identifier with an empty value map.
 */
package net.brivofen.agesofwar.bridge.client;

import de.keksuccino.fancymenu.customization.placeholder.DeserializedPlaceholderString;
import de.keksuccino.fancymenu.customization.placeholder.Placeholder;

import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;

final class BridgePlaceholder extends Placeholder {
    private final String displayName;
    private final Supplier<String> value;

    BridgePlaceholder(String id, String displayName, Supplier<String> value) {
        super(id);
        this.displayName = displayName;
        this.value = value;
    }

    @Override
    public String getReplacementFor(DeserializedPlaceholderString ignored) {
        String replacement = value.get();
        // A null from the supplier becomes an empty string, so menus never render the word "null".
        return replacement == null ? "" : replacement;
    }

    @Override
    public List<String> getValueNames() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public List<String> getDescription() {
        return List.of("Last server-confirmed Ultimate Banking System value for the current player.");
    }

    @Override
    public String getCategory() {
        return "Ages of War / UBS";
    }

    @Override
    public DeserializedPlaceholderString getDefaultPlaceholderString() {
        return new DeserializedPlaceholderString(getIdentifier(), new HashMap<>(), "");
    }
}
