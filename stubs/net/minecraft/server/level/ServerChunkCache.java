package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * Stand-in de Minecraft 1.21.1 : les chunks chargés d'un monde. Un chunk se lit depuis son
 * stockage, ou, s'il n'y en a pas, est généré à neuf (sa donnée « generated » date la génération).
 */
public class ServerChunkCache {

    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final Long2ObjectMap<LevelChunk> loaded = new Long2ObjectLinkedOpenHashMap<>();

    ServerChunkCache(ServerLevel level, ChunkMap chunkMap) {
        this.level = level;
        this.chunkMap = chunkMap;
    }

    public LevelChunk getChunkNow(int x, int z) {
        return loaded.get(ChunkPos.asLong(x, z));
    }

    /** Hôte : décharge les chunks hors de {@code wanted}, puis charge ceux qui y manquent. */
    public void keepLoaded(LongSet wanted) {
        for (long key : new LongArrayList(loaded.keySet())) {
            if (!wanted.contains(key)) unload(loaded.remove(key));
        }
        for (long key : wanted) {
            if (!loaded.containsKey(key)) load(new ChunkPos(key));
        }
    }

    private void load(ChunkPos pos) {
        CompoundTag data = chunkMap.read(pos);
        if (data == null) {
            data = new CompoundTag();
            // No world generation; a new chunk gets only this timestamp.
            data.putLong("generated", System.currentTimeMillis());
        }
        LevelChunk chunk = new LevelChunk(pos, data);
        loaded.put(pos.toLong(), chunk);
        level.entities().load(pos);
        level.getPoiManager().load(pos, level.getMinSection(), level.getMaxSection());
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level, chunk));
    }

    private void unload(LevelChunk chunk) {
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(level, chunk));
        // join() blocks until the write ends; Minecraft saves unloaded chunks asynchronously.
        chunkMap.write(chunk.getPos(), chunk.getData()).join();
        level.entities().save(chunk.getPos());
        level.getPoiManager().save(chunk.getPos(), level.getMinSection(), level.getMaxSection());
    }
}
