package com.welterex.unclaimedchunkregen.mixin;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Accesseur mixin sur ChunkMap : expose le cache du type des chunks, que
 * {@code ChunkDiskWiper} vide pour un chunk avant de l'effacer du disque, et le porteur d'un
 * chunk chargé à n'importe quel stade, qui interdit cet effacement.
 */
@Mixin(ChunkMap.class)
public interface ChunkMapAccessor {

    /**
     * Mixin binds these by the ChunkMap field and method names, so a renamed target stops the
     * accessor from applying.
     */
    @Accessor("chunkTypeCache")
    Long2ByteMap unclaimedchunkregen$getChunkTypeCache();

    /**
     * The argument is a chunk position packed into a long, as ChunkPos.toLong gives it.
     */
    @Invoker("getVisibleChunkIfPresent")
    ChunkHolder unclaimedchunkregen$getVisibleChunkIfPresent(long pos);
}
