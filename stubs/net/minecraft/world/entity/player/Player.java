package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Stand-in de Minecraft 1.21.1 : une entité joueur. */
public abstract class Player extends Entity {

    /**
     * Minecraft's constructor also needs a level and a profile.
     */
    protected Player(UUID id, Vec3 position) {
        super(id, position);
    }

    public abstract void sendSystemMessage(Component message);
}
