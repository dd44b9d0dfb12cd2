package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

/** Stand-in de Minecraft 1.21.1 : position entière d'un bloc. */
public record BlockPos(int x, int y, int z) {

    /** Arrondit vers le bas, y compris pour les coordonnées négatives. */
    public static BlockPos containing(Vec3 pos) {
        return new BlockPos((int) Math.floor(pos.x), (int) Math.floor(pos.y), (int) Math.floor(pos.z));
    }
}
