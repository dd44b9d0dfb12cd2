package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in de Brigadier : lit la valeur d'un argument dans un mot. */
public interface ArgumentType<T> {
    /**
     * Brigadier parses from a StringReader, not a single word.
     */
    T parse(String word) throws CommandSyntaxException;
}
