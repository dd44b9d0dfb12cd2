package com.mojang.brigadier.context;

import java.util.Map;

/** Stand-in de Brigadier : la source d'une commande et ses arguments lus. */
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

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("Argument absent : " + name);
        // Unlike Brigadier, a primitive class such as int.class throws ClassCastException here,
        // because Brigadier maps primitives to their wrappers.
        return type.cast(value);
    }
}
