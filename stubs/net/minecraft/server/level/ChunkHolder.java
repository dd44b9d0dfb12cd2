package net.minecraft.server.level;

/** Stand-in de Minecraft 1.21.1 : le porteur d'un chunk chargé, à n'importe quel stade. */
public class ChunkHolder {
}
