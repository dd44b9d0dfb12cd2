package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

/** Stand-in de Minecraft 1.21.1 : le stockage disque des chunks d'un monde (dossier region). */
public class ChunkMap {

    private final SimpleRegionStorage storage;

    public ChunkMap(Path regionFolder) {
        this.storage = new SimpleRegionStorage(regionFolder);
    }

    /** Une donnée null efface le chunk du disque. */
    public CompletableFuture<Void> write(ChunkPos pos, CompoundTag data) {
        return storage.write(pos, data);
    }

    public CompoundTag read(ChunkPos pos) {
        // Synchronous here; Minecraft reads through a future.
        return storage.read(pos);
    }
}
