package com.mojang.brigadier.exceptions;

/** Stand-in de Brigadier : commande inconnue ou incomplète, argument invalide ou refusé. */
public class CommandSyntaxException extends Exception {

    public CommandSyntaxException(String message) {
        super(message);
    }
}
