package net.minecraft.world.level.entity;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in de Minecraft 1.21.1 : les entités (non joueurs) d'un monde. Celles d'un chunk déchargé
 * sont écrites dans {@code permanentStorage} et retirées du monde ; elles reviennent à son chargement.
 */
public class PersistentEntitySectionManager<T extends Entity> {

    private final EntityStorage permanentStorage;
    private final BiFunction<UUID, Vec3, T> factory;
    private final List<T> entities = new ArrayList<>();

    public PersistentEntitySectionManager(BiFunction<UUID, Vec3, T> factory, Path folder) {
        this.factory = factory;
        this.permanentStorage = new EntityStorage(folder);
    }

    public void add(T entity) {
        entities.add(entity);
    }

    /** Les entités présentes, sans celles qui ont été retirées. */
    public List<T> getAll() {
        entities.removeIf(Entity::isRemoved);
        return entities;
    }

    /** Hôte : écrit les entités du chunk (« uuid=x y z ») et les retire du monde. */
    public void save(ChunkPos pos) {
        CompoundTag data = new CompoundTag();
        Iterator<T> it = getAll().iterator();
        while (it.hasNext()) {
            T entity = it.next();
            if (entity.chunkPosition().equals(pos)) {
                data.putString(entity.getUUID().toString(), entity.getX() + " " + entity.getY() + " " + entity.getZ());
                it.remove();
            }
        }
        // Blocks until written; Minecraft stores entity chunks asynchronously.
        permanentStorage.write(pos, data.isEmpty() ? null : data).join();
    }

    /** Hôte : ramène les entités enregistrées pour ce chunk. */
    public void load(ChunkPos pos) {
        CompoundTag data = permanentStorage.read(pos);
        if (data == null) return;
        for (String id : data.getAllKeys()) {
            String[] xyz = data.getString(id).split(" ");
            // Restores only UUID and position; Minecraft saves and restores each entity's full
            // data.
            entities.add(factory.apply(UUID.fromString(id), new Vec3(Double.parseDouble(xyz[0]),
                    Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]))));
        }
    }
}
