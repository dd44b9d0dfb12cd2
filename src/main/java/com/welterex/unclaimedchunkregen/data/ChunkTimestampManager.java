/*
 * Keeps per-dimension chunk timestamps in memory and saves them as one JSON file per dimension.
 * init sets the storage folder and must run before getForDimension, because each dimension's file
 * is loaded on its first request, resolved against that folder. setTimestamp and removeTimestamp
 * mark a dimension dirty. saveAll, called directly or through maybeAutosave once the interval has
 * passed, writes only the dirty dimensions. findExpiredChunks turns stored times into a list of
 * chunks to regenerate.
 */
package com.welterex.unclaimedchunkregen.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gestion des horodatages des chunks par dimension.
 *
 * Un horodatage = timestamp epoch ms associé au chunk. 0 = aucun horodatage.
 *
 * Structure des fichiers: <monde>/unclaimed_chunk_regen_data/<dimension>_timestamps.json
 * La clé de dimension est "namespace_path" (ex: minecraft_overworld).
 */
public class ChunkTimestampManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("UnclaimedChunkRegen");
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * Keyed by the dimension key built in getForDimension; computeIfAbsent on a ConcurrentHashMap
     * loads each key's file at most once while the entry stays cached.
     */
    private static final Map<String, DimensionTimestamps> DIM_MAP = new ConcurrentHashMap<>();
    private static Path storageDir;
    private static long lastAutosaveMillis;

    public static void init(Path worldDir) {
        storageDir = worldDir.resolve("unclaimed_chunk_regen_data");
        try {
            Files.createDirectories(storageDir);
        } catch (IOException e) {
            LOGGER.error("Impossible de créer le dossier de données {}", storageDir, e);
        }
        // Drops dimensions cached for a previous world so they reload from the new folder; any
        // unsaved changes in them are discarded here, not written.
        DIM_MAP.clear();
        lastAutosaveMillis = System.currentTimeMillis();
    }

    public static DimensionTimestamps getForDimension(ServerLevel level) {
        ResourceLocation dimLoc = level.dimension().location();
        // For example, minecraft:the_nether gives the key minecraft_the_nether and the file
        // minecraft_the_nether_timestamps.json.
        String key = dimLoc.getNamespace() + "_" + dimLoc.getPath();
        return DIM_MAP.computeIfAbsent(key, dimKey -> DimensionTimestamps.load(storageDir, dimKey));
    }

    /** Sauvegarde tous les fichiers modifiés. */
    public static void saveAll() {
        for (DimensionTimestamps dt : DIM_MAP.values()) {
            if (dt.isDirty()) {
                dt.save();
            }
        }
        // The clock is reset even when nothing was dirty, so maybeAutosave waits a full interval
        // again.
        lastAutosaveMillis = System.currentTimeMillis();
    }

    public static void maybeAutosave(int intervalMinutes) {
        // Values of 0 or less clamp to 1 minute (60,000 ms); 5 gives 300,000 ms. The long
        // multiplier keeps the product out of int range.
        long interval = Math.max(1, intervalMinutes) * 60_000L;
        if (System.currentTimeMillis() - lastAutosaveMillis >= interval) {
            saveAll();
        }
    }

    /**
     * Horodatages des chunks d'une dimension.
     * Clé = ChunkPos.toLong(). Valeur = timestamp epoch ms, 0 = aucun horodatage.
     */
    public static class DimensionTimestamps {
        private final Path filePath;
        private final Map<Long, Long> chunkTimestamps = new HashMap<>();
        private boolean dirty;

        private DimensionTimestamps(Path filePath) {
            this.filePath = filePath;
        }

        public static DimensionTimestamps load(Path baseDir, String dimKey) {
            Path file = baseDir.resolve(dimKey + "_timestamps.json");
            DimensionTimestamps dt = new DimensionTimestamps(file);
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    // The TypeToken keeps the generic Map<Long, Long> type for Gson, which turns
                    // the JSON object's string keys back into Long keys.
                    Type type = new TypeToken<Map<Long, Long>>() {}.getType();
                    Map<Long, Long> loaded = GSON.fromJson(reader, type);
                    if (loaded != null) {
                        // If reading fails, the dimension starts empty and clean, so the existing
                        // file is left as is until a change makes it dirty and it is saved.
                        dt.chunkTimestamps.putAll(loaded);
                    }
                } catch (Exception e) {
                    LOGGER.error("Impossible de charger les horodatages depuis {}", file, e);
                }
            }
            return dt;
        }

        public synchronized void save() {
            if (filePath == null) {
                return;
            }
            try {
                if (filePath.getParent() != null) {
                    Files.createDirectories(filePath.getParent());
                }
                try (Writer writer = Files.newBufferedWriter(filePath, StandardCharsets.UTF_8)) {
                    GSON.toJson(chunkTimestamps, writer);
                }
                // Dirty is cleared only after a successful write, so a failed save is tried again
                // on the next saveAll.
                dirty = false;
            } catch (Exception e) {
                LOGGER.error("Impossible de sauvegarder les horodatages dans {}", filePath, e);
            }
        }

        public synchronized long getTimestamp(ChunkPos pos) {
            return chunkTimestamps.getOrDefault(pos.toLong(), 0L);
        }

        public synchronized void setTimestamp(ChunkPos pos, long timestampMillis) {
            long key = pos.toLong();
            Long prev = chunkTimestamps.get(key);
            // A write that repeats the stored value does not mark the dimension dirty; prev is
            // unboxed, so values are compared, not references.
            if (prev == null || prev != timestampMillis) {
                chunkTimestamps.put(key, timestampMillis);
                dirty = true;
            }
        }

        public synchronized void removeTimestamp(ChunkPos pos) {
            // remove returns null for an untracked chunk, so removing one leaves the dirty flag
            // alone.
            if (chunkTimestamps.remove(pos.toLong()) != null) {
                dirty = true;
            }
        }

        public synchronized boolean isDirty() {
            return dirty;
        }

        public synchronized int getTrackedCount() {
            return chunkTimestamps.size();
        }

        /**
         * Retourne la liste des chunks dont l'horodatage est positif et
         * inférieur ou égal au seuil donné (candidats à la régénération).
         */
        public synchronized List<ChunkPos> findExpiredChunks(long thresholdMillis) {
            List<ChunkPos> expired = new ArrayList<>();
            for (Map.Entry<Long, Long> entry : chunkTimestamps.entrySet()) {
                // Zero means no timestamp and is skipped. With a threshold of 1,000, a chunk
                // stamped 1,000 is included and one stamped 1,001 is not.
                if (entry.getValue() > 0 && entry.getValue() <= thresholdMillis) {
                    // The key is the packed value from ChunkPos.toLong, and this constructor
                    // rebuilds the position from it.
                    expired.add(new ChunkPos(entry.getKey()));
                }
            }
            return expired;
        }
    }
}
