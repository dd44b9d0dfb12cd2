package net.minecraft.world.level.chunk;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/** Stand-in de Minecraft 1.21.1 : un chunk pleinement chargé ; ses données tiennent lieu de blocs. */
public class LevelChunk extends ChunkAccess {

    private final CompoundTag data;

    public LevelChunk(ChunkPos pos, CompoundTag data) {
        super(pos);
        this.data = data;
    }

    public CompoundTag getData() {
        return data;
    }
}
