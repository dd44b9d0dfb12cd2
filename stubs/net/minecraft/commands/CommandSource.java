package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Stand-in de Minecraft 1.21.1 : ce qui reçoit les retours d'une commande (console ou joueur). */
public interface CommandSource {

    void sendSystemMessage(Component message);
}
