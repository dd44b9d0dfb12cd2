package com.mojang.brigadier.builder;

/** Stand-in de Brigadier : un mot fixe de la commande. */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {

    private final String literal;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    /**
     * Brigadier builders have no match method; in Brigadier, the command nodes they build match
     * input.
     */
    @Override
    public Object match(String word) {
        return literal.equals(word) ? literal : null;
    }
}
