package de.keksuccino.fancymenu.customization.placeholder;

import java.util.List;

/** Stand-in for FancyMenu's placeholder: an id that a layout's text is replaced by. */
public abstract class Placeholder {
    private final String identifier;

    public Placeholder(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public abstract String getReplacementFor(DeserializedPlaceholderString placeholder);

    public abstract List<String> getValueNames();

    public abstract String getDisplayName();

    public abstract List<String> getDescription();

    public abstract String getCategory();

    public abstract DeserializedPlaceholderString getDefaultPlaceholderString();
}
