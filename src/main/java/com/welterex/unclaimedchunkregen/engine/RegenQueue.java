package com.welterex.unclaimedchunkregen.engine;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File de régénération par dimension.
 *
 * Chaque entrée retient la position du chunk, s'il a été mis en file avec
 * --force et si son contenu a déjà été wipé. Une entrée reste dans la file
 * jusqu'à son retrait explicite.
 *
 * Persistant : les mutations marquent la file comme modifiée ; elle est
 * écrite sur disque lors de {@link #save()}.
 */
public final class RegenQueue {

    private static final Logger LOGGER = LoggerFactory.getLogger("UnclaimedChunkRegen");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** dimension -> (pos long -> entrée). */
    private static final Map<String, Map<Long, QueueEntry>> QUEUES = new ConcurrentHashMap<>();

    private static Path queueFile;
    /**
     * The flag is not synchronized; a mutation racing with save() may clear it before that change
     * is written.
     */
    private static boolean dirty;

    private RegenQueue() {}

    public static void init(Path worldDir) {
        queueFile = worldDir.resolve("unclaimed_chunk_regen_data").resolve("pending_wipes.json");
        QUEUES.clear();
        dirty = false;
        if (Files.exists(queueFile)) {
            try (Reader reader = Files.newBufferedReader(queueFile, StandardCharsets.UTF_8)) {
                // The file stores lists rather than long keys; the map index is rebuilt from x/z
                // on load.
                Type type = new TypeToken<Map<String, List<QueueEntry>>>() {}.getType();
                Map<String, List<QueueEntry>> loaded = GSON.fromJson(reader, type);
                if (loaded != null) {
                    for (Map.Entry<String, List<QueueEntry>> e : loaded.entrySet()) {
                        // Null lists and null entries are skipped instead of failing the whole
                        // load.
                        if (e.getValue() == null) continue;
                        Map<Long, QueueEntry> dim = new ConcurrentHashMap<>();
                        for (QueueEntry entry : e.getValue()) {
                            // A duplicate x/z in the file keeps the last entry read.
                            if (entry != null) dim.put(ChunkPos.asLong(entry.x, entry.z), entry);
                        }
                        QUEUES.put(e.getKey(), dim);
                    }
                }
                int total = totalSize();
                if (total > 0) {
                    LOGGER.info("File persistante rechargée : {} chunk(s) en attente de régénération.", total);
                }
            } catch (Exception e) {
                LOGGER.error("Impossible de charger la file persistante {}", queueFile, e);
            }
        }
    }

    public static synchronized void save() {
        // Without pending changes nothing is written, so calling this often is cheap.
        if (queueFile == null || !dirty) return;
        try {
            if (queueFile.getParent() != null) Files.createDirectories(queueFile.getParent());
            // Sérialisation sous forme dimension -> liste d'entrées.
            Map<String, List<QueueEntry>> dump = new LinkedHashMap<>();
            for (Map.Entry<String, Map<Long, QueueEntry>> e : QUEUES.entrySet()) {
                dump.put(e.getKey(), new ArrayList<>(e.getValue().values()));
            }
            try (Writer writer = Files.newBufferedWriter(queueFile, StandardCharsets.UTF_8)) {
                GSON.toJson(dump, writer);
            }
            // dirty is cleared only after a successful write, so a failed save is retried next
            // time.
            dirty = false;
        } catch (Exception e) {
            LOGGER.error("Impossible de sauvegarder la file persistante {}", queueFile, e);
        }
    }

    /**
     * Met un chunk en file pour régénération. Si le chunk a déjà une entrée,
     * il n'est pas remis en file ; seule une mise en file --force peut
     * promouvoir l'entrée existante en --force.
     *
     * Retourne {@code true} si le chunk vient d'être mis en file.
     */
    public static boolean enqueue(ServerLevel level, ChunkPos pos, boolean force) {
        String dim = key(level);
        Map<Long, QueueEntry> dimQueue = QUEUES.computeIfAbsent(dim, k -> new ConcurrentHashMap<>());
        QueueEntry existing = dimQueue.get(pos.toLong());
        // The wiped flag of an existing entry is kept, so queuing it again never restarts the
        // wipe.
        if (existing != null) {
            // Une réinjection --force sur une entrée existante la promeut
            // quand même (marquée à sauvegarder) ; sinon rien ne change.
            if (force && !existing.force) {
                existing.force = true;
                dirty = true;
            }
            return false;
        }
        dimQueue.put(pos.toLong(), new QueueEntry(pos.x, pos.z, force));
        dirty = true;
        LOGGER.info("Chunk {} ({}) mis en file pour régénération vanilla{}.",
                pos, dim, force ? " [FORCE]" : "");
        return true;
    }

    /**
     * Marque un chunk mis en file comme WIPÉ. Sans effet s'il ne s'agit pas
     * d'une entrée existante et encore non wipée.
     *
     * @return {@code true} si l'entrée vient d'être marquée.
     */
    public static boolean markWiped(ServerLevel level, ChunkPos pos) {
        Map<Long, QueueEntry> dimQueue = QUEUES.get(key(level));
        if (dimQueue == null) return false;
        QueueEntry entry = dimQueue.get(pos.toLong());
        // Marking again returns false, which lets a caller act only on the first wipe.
        if (entry == null || entry.wiped) return false;
        entry.wiped = true;
        dirty = true;
        return true;
    }

    /** {@code true} si une entrée existe et que son contenu a déjà été wipé. */
    public static boolean isWiped(ServerLevel level, ChunkPos pos) {
        Map<Long, QueueEntry> dimQueue = QUEUES.get(key(level));
        if (dimQueue == null) return false;
        QueueEntry entry = dimQueue.get(pos.toLong());
        return entry != null && entry.wiped;
    }

    /** Le chunk est-il encore en attente de régénération ? (protection) */
    public static boolean isQueued(ServerLevel level, ChunkPos pos) {
        Map<Long, QueueEntry> dimQueue = QUEUES.get(key(level));
        return dimQueue != null && dimQueue.containsKey(pos.toLong());
    }

    /** Le chunk a-t-il été mis en file avec --force ? */
    public static boolean isForce(ServerLevel level, ChunkPos pos) {
        Map<Long, QueueEntry> dimQueue = QUEUES.get(key(level));
        if (dimQueue == null) return false;
        QueueEntry entry = dimQueue.get(pos.toLong());
        return entry != null && entry.force;
    }

    /**
     * Vrai si le chunk est une cible de régénération encore non finalisée —
     * autrement dit s'il est encore dans la file, qu'il soit wipé ou non.
     */
    public static boolean shouldTreatAsMissing(ServerLevel level, ChunkPos pos) {
        return isQueued(level, pos);
    }

    /**
     * Vrai si l'engine doit empêcher Minecraft d'écrire ce chunk à SON compte :
     * tout chunk encore en file, avant son premier wipe comme après.
     */
    public static boolean shouldSuppressSave(ServerLevel level, ChunkPos pos) {
        // Même ensemble que isQueued, nommé pour l'usage côté garde-fous.
        return isQueued(level, pos);
    }

    /** Retire un chunk de la file et renvoie son entrée (ou null). */
    public static QueueEntry remove(ServerLevel level, ChunkPos pos) {
        Map<Long, QueueEntry> dimQueue = QUEUES.get(key(level));
        if (dimQueue == null) return null;
        QueueEntry removed = dimQueue.remove(pos.toLong());
        if (removed != null) dirty = true;
        return removed;
    }

    /** Instantané immuable de la file d'une dimension. */
    public static Collection<QueueEntry> snapshot(ServerLevel level) {
        Map<Long, QueueEntry> dimQueue = QUEUES.get(key(level));
        // The copy is taken so callers can remove entries while iterating without touching the
        // live map.
        return dimQueue == null || dimQueue.isEmpty() ? List.of() : List.copyOf(dimQueue.values());
    }

    public static int size(ServerLevel level) {
        Map<Long, QueueEntry> dimQueue = QUEUES.get(key(level));
        return dimQueue == null ? 0 : dimQueue.size();
    }

    public static int totalSize() {
        int n = 0;
        for (Map<Long, QueueEntry> q : QUEUES.values()) n += q.size();
        return n;
    }

    /**
     * The dimension id string, for example "minecraft:overworld", is the key both in memory and in
     * the file.
     */
    public static String key(ServerLevel level) {
        return level.dimension().location().toString();
    }

    public static String key(ResourceLocation dimension) {
        return dimension.toString();
    }

    /** Entrée persistée (Gson sérialise les champs publics). */
    public static class QueueEntry {
        public int x;
        public int z;
        /** Mis en file via --force. */
        public boolean force;
        /**
         * Le contenu du chunk a été effacé au moins une fois. Persisté pour
         * survivre aux redémarrages au milieu d'un cycle.
         */
        public boolean wiped;

        /**
         * No-argument constructor used by Gson when reading the file.
         */
        public QueueEntry() {} // Gson

        public QueueEntry(int x, int z, boolean force) {
            this.x = x;
            this.z = z;
            this.force = force;
        }

        public ChunkPos pos() {
            return new ChunkPos(x, z);
        }
    }
}
