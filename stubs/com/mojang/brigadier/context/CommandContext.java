package com.mojang.brigadier.context;

import java.util.Map;

/** Stand-in for Brigadier's context: the source and the parsed words of one run. */
public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() {
        return source;
    }

    public Object getArgument(String name) {
        return arguments.get(name);
    }
}
