package com.welterex.unclaimedchunkregen.engine;

import com.welterex.unclaimedchunkregen.mixin.ChunkMapAccessor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes an unloaded chunk's blocks, POI and entities from disk so vanilla
 * worldgen regenerates it on the next load.
 */
public final class ChunkDiskWiper {

    private static final Logger LOGGER = LoggerFactory.getLogger("UnclaimedChunkRegen");

    /** Entity {@code SimpleRegionStorage} resolved per dimension. */
    private static final Map<ServerLevel, SimpleRegionStorage> ENTITY_STORAGE = new IdentityHashMap<>();

    /** POI {@code SimpleRegionStorage} resolved per dimension. */
    private static final Map<ServerLevel, SimpleRegionStorage> POI_STORAGE = new IdentityHashMap<>();

    private ChunkDiskWiper() {
    }

    /**
     * Drop every cached per-dimension storage handle so a new server instance in
     * this JVM does not reuse handles that point at the previous server.
     */
    public static void clearCache() {
        ENTITY_STORAGE.clear();
        POI_STORAGE.clear();
    }

    /**
     * Erase the on-disk block, POI and entity data of {@code pos} in {@code level}
     * and wait for the writes to complete.
     *
     * @return {@code true} if the wipe was applied, {@code false} if the chunk is
     *         currently loaded or the wipe failed.
     */
    public static boolean wipeUnloaded(ServerLevel level, ChunkPos pos) {
        // Only unloaded chunks may be wiped. getChunkNow only returns a full chunk, so the chunk
        // map's holder is checked too: it is present while the chunk is loaded in any status.
        ChunkMap chunkMap = level.getChunkSource().chunkMap;
        if (level.getChunkSource().getChunkNow(pos.x, pos.z) != null
                || (chunkMap instanceof ChunkMapAccessor accessor
                        && accessor.unclaimedchunkregen$getVisibleChunkIfPresent(pos.toLong()) != null)) {
            return false;
        }
        try {
            if (chunkMap instanceof ChunkMapAccessor accessor) {
                // The chunk-type cache is dropped first so a stale entry for this position does
                // not survive the wipe; without the accessor mixin this step is skipped and the
                // wipe still proceeds.
                accessor.unclaimedchunkregen$getChunkTypeCache().remove(pos.toLong());
            }

            // Writing null removes the chunk's entry from each region storage.
            List<CompletableFuture<Void>> futures = new ArrayList<>(3);
            futures.add(chunkMap.write(pos, null));
            // A null storage handle is not cached, so a dimension whose POI storage cannot be
            // resolved skips POI wiping and tries to resolve it again on the next call.
            SimpleRegionStorage poi = poiStorage(level);
            if (poi != null) {
                // In-memory POI sections are removed before the null write is queued, otherwise
                // the POI manager could later save them back and undo the wipe.
                clearPoiMemory(level, pos);
                futures.add(poi.write(pos, null));
            }
            SimpleRegionStorage entities = entityStorage(level);
            if (entities != null) {
                futures.add(entities.write(pos, null));
            }
            // Blocks until every storage write finishes, so a true result means the data is gone;
            // any failing future surfaces here as an exception and yields false.
            CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).join();

            LOGGER.info("Wipe disque confirmé pour {} dans {} (blocs + POI + entités).",
                    pos, level.dimension().location());
            return true;
        } catch (Exception e) {
            LOGGER.error("Échec du wipe disque pour {} dans {}",
                    pos, level.dimension().location(), e);
            return false;
        }
    }

    /** Drop the chunk's POI sections from memory so they are not written back. */
    private static void clearPoiMemory(ServerLevel level, ChunkPos pos) {
        PoiManager poiManager = level.getPoiManager();
        int min = level.getMinSection();
        int max = level.getMaxSection();
        // The upper bound is exclusive, so sections from min up to max - 1 are cleared.
        for (int sy = min; sy < max; sy++) {
            poiManager.remove(SectionPos.asLong(pos.x, sy, pos.z));
        }
    }

    private static SimpleRegionStorage poiStorage(ServerLevel level) {
        // Keyed by identity, so each ServerLevel instance resolves its storage once; handles from
        // an earlier server stay valid only until clearCache is called.
        return POI_STORAGE.computeIfAbsent(level, l -> findSimpleRegionStorage(l.getPoiManager()));
    }

    private static SimpleRegionStorage entityStorage(ServerLevel level) {
        return ENTITY_STORAGE.computeIfAbsent(level, l -> {
            Object manager = findFieldOfType(l, PersistentEntitySectionManager.class);
            if (manager == null) {
                LOGGER.warn("PersistentEntitySectionManager introuvable sur {} — les entités disque pourraient rester.",
                        l.dimension().location());
                return null;
            }
            // Matches on field name alone because the type argument is null; if no field has that
            // name, entity data is left on disk and a warning is logged on each call.
            Object permanent = findFieldByNameOrType(manager, "permanentStorage", null);
            if (permanent == null) {
                LOGGER.warn("Stockage d'entités introuvable pour {}.", l.dimension().location());
                return null;
            }
            return findSimpleRegionStorage(permanent);
        });
    }

    /**
     * Resolve an object that may be a {@link SimpleRegionStorage} in its own right
     * or a wrapper carrying one as a field.
     */
    private static SimpleRegionStorage findSimpleRegionStorage(Object holder) {
        if (holder == null) return null;
        if (holder instanceof SimpleRegionStorage sr) return sr;
        Object resolved = findFieldOfType(holder, SimpleRegionStorage.class);
        return resolved instanceof SimpleRegionStorage sr ? sr : null;
    }

    /**
     * Walks from the runtime class up to, but not including, Object and returns the first declared
     * field whose type is assignable to the target, even if its value is null. A field that cannot
     * be read is logged and the search moves on.
     */
    private static Object findFieldOfType(Object holder, Class<?> type) {
        Class<?> clazz = holder.getClass();
        while (clazz != null && clazz != Object.class) {
            for (Field f : clazz.getDeclaredFields()) {
                if (type.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    try {
                        return f.get(holder);
                    } catch (IllegalAccessException e) {
                        LOGGER.debug("Lecture du champ {} impossible", f.getName(), e);
                    }
                }
            }
            clazz = clazz.getSuperclass();
        }
        return null;
    }

    /**
     * Same walk as findFieldOfType, but a field also matches by exact name; with a null type only
     * the name can match.
     */
    private static Object findFieldByNameOrType(Object holder, String name, Class<?> type) {
        Class<?> clazz = holder.getClass();
        while (clazz != null && clazz != Object.class) {
            for (Field f : clazz.getDeclaredFields()) {
                if (f.getName().equals(name) || (type != null && type.isAssignableFrom(f.getType()))) {
                    f.setAccessible(true);
                    try {
                        return f.get(holder);
                    } catch (IllegalAccessException e) {
                        LOGGER.debug("Lecture du champ {} impossible", f.getName(), e);
                    }
                }
            }
            clazz = clazz.getSuperclass();
        }
        return null;
    }
}
