package net.minecraft.world.entity.ai.village.poi;

import java.nio.file.Path;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

/**
 * Stand-in de Minecraft 1.21.1 : les points d'intérêt (lits, postes de travail...) d'un monde, par
 * section en mémoire, et sur disque par chunk (dossier poi) quand le chunk est déchargé.
 */
public class PoiManager {

    private final SimpleRegionStorage storage;
    private final Long2ObjectMap<String> sections = new Long2ObjectOpenHashMap<>();

    public PoiManager(Path folder) {
        this.storage = new SimpleRegionStorage(folder);
    }

    /** Oublie une section en mémoire. */
    public void remove(long sectionKey) {
        sections.remove(sectionKey);
    }

    /** Hôte : pose un point d'intérêt dans la section du bloc. */
    public void add(BlockPos pos, String type) {
        // Keeps one type per section, so a second point overwrites; Minecraft keeps every point.
        sections.put(SectionPos.asLong(pos.x() >> 4, pos.y() >> 4, pos.z() >> 4), type);
    }

    /** Hôte : écrit les sections du chunk et les retire de la mémoire. */
    public void save(ChunkPos pos, int minSection, int maxSection) {
        CompoundTag data = new CompoundTag();
        for (int sy = minSection; sy < maxSection; sy++) {
            String type = sections.remove(SectionPos.asLong(pos.x, sy, pos.z));
            if (type != null) data.putString(Integer.toString(sy), type);
        }
        storage.write(pos, data.isEmpty() ? null : data).join();
    }

    /** Hôte : relit les sections enregistrées du chunk. */
    public void load(ChunkPos pos, int minSection, int maxSection) {
        CompoundTag data = storage.read(pos);
        if (data == null) return;
        for (int sy = minSection; sy < maxSection; sy++) {
            if (data.contains(Integer.toString(sy))) {
                sections.put(SectionPos.asLong(pos.x, sy, pos.z), data.getString(Integer.toString(sy)));
            }
        }
    }
}
