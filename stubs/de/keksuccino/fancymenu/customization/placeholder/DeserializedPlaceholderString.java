package de.keksuccino.fancymenu.customization.placeholder;

import java.util.HashMap;

/** Stand-in for FancyMenu's parsed placeholder text: its id, values and original text. */
public class DeserializedPlaceholderString {
    public DeserializedPlaceholderString(String placeholderIdentifier, HashMap<String, String> values, String originalString) {
    }
}
