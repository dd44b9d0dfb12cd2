package net.minecraft.world.level.chunk.storage;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/** Stand-in de Minecraft 1.21.1 : le stockage disque des entités d'un monde (dossier entities). */
public class EntityStorage {

    private final SimpleRegionStorage simpleRegionStorage;

    public EntityStorage(Path folder) {
        this.simpleRegionStorage = new SimpleRegionStorage(folder);
    }

    /**
     * This reads synchronously, while Minecraft's EntityStorage loads entities asynchronously
     * through loadEntities.
     */
    public CompoundTag read(ChunkPos pos) {
        return simpleRegionStorage.read(pos);
    }

    public CompletableFuture<Void> write(ChunkPos pos, CompoundTag data) {
        return simpleRegionStorage.write(pos, data);
    }
}
