package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in de Brigadier : argument true ou false. */
public final class BoolArgumentType implements ArgumentType<Boolean> {

    private BoolArgumentType() {
    }

    public static BoolArgumentType bool() {
        return new BoolArgumentType();
    }

    public static boolean getBool(CommandContext<?> context, String name) {
        return context.getArgument(name, Boolean.class);
    }

    @Override
    public Boolean parse(String word) throws CommandSyntaxException {
        if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
        throw new CommandSyntaxException("Booléen invalide, true ou false attendu : " + word);
    }
}
