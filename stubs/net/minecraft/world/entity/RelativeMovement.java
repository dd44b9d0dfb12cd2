package net.minecraft.world.entity;

/** Stand-in de Minecraft 1.21.1 : axes d'une téléportation relative. */
public enum RelativeMovement {
    X, Y, Z, Y_ROT, X_ROT
}
