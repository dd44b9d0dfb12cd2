package dev.ftb.mods.ftblibrary.math;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Stand-in de FTB Library : un chunk dans une dimension. */
public record ChunkDimPos(ResourceKey<Level> dimension, int x, int z) {
}
