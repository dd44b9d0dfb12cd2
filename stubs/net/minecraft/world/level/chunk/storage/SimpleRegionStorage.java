package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/** Stand-in de Minecraft 1.21.1 : un dossier de stockage, un fichier texte par chunk. */
public class SimpleRegionStorage {

    private final Path folder;

    public SimpleRegionStorage(Path folder) {
        this.folder = folder;
    }

    private Path file(ChunkPos pos) {
        return folder.resolve("c." + pos.x + "." + pos.z + ".txt");
    }

    /** Une donnée null efface le fichier du chunk. */
    public CompletableFuture<Void> write(ChunkPos pos, CompoundTag data) {
        // Writes before returning, so the future is already complete; Minecraft writes
        // asynchronously.
        try {
            if (data == null) {
                Files.deleteIfExists(file(pos));
            } else {
                Files.createDirectories(folder);
                Files.writeString(file(pos), data.toText());
            }
            return CompletableFuture.completedFuture(null);
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /** @return la donnée du chunk, ou null s'il n'y en a pas. */
    public CompoundTag read(ChunkPos pos) {
        try {
            return Files.exists(file(pos)) ? CompoundTag.fromText(Files.readString(file(pos))) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
