package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Stand-in de Brigadier : l'arbre des commandes. Une ligne est découpée en mots, et chaque mot doit
 * correspondre à un nœud enfant que la source a le droit d'utiliser.
 */
public class CommandDispatcher<S> {

    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        List<? extends ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        // Words are split on runs of spaces, and the first permitted child that matches wins with
        // no backtracking, unlike Brigadier, which reads with a string reader and weighs candidate
        // branches.
        for (String word : input.trim().split(" +")) {
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException error = null;
            for (ArgumentBuilder<S, ?> child : children) {
                if (!child.getRequirement().test(source)) continue;
                try {
                    Object value = child.match(word);
                    if (value == null) continue;
                    if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                        arguments.put(argument.getName(), value);
                    }
                    next = child;
                    break;
                } catch (CommandSyntaxException e) {
                    error = e;
                }
            }
            if (next == null) {
                throw error != null ? error : new CommandSyntaxException("Commande inconnue : " + input);
            }
            node = next;
            children = node.getArguments();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Commande incomplète : " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
