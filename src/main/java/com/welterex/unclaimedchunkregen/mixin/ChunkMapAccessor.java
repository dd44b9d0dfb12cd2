package com.welterex.unclaimedchunkregen.mixin;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;

import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accesseur mixin sur ChunkMap : expose le cache du type des chunks, que
 * {@code ChunkDiskWiper} vide pour un chunk avant de l'effacer du disque.
 */
@Mixin(ChunkMap.class)
public interface ChunkMapAccessor {

    @Accessor("chunkTypeCache")
    Long2ByteMap unclaimedchunkregen$getChunkTypeCache();
}
