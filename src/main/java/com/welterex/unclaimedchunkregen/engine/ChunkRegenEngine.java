package com.welterex.unclaimedchunkregen.engine;

import com.welterex.unclaimedchunkregen.claim.ClaimGuard;
import com.welterex.unclaimedchunkregen.claim.ProtectionReason;
import com.welterex.unclaimedchunkregen.config.DimensionRegenRule;
import com.welterex.unclaimedchunkregen.config.RegenConfig;
import com.welterex.unclaimedchunkregen.data.ChunkTimestampManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrates the whole reset cycle: sweeps expired chunks into the queue,
 * wipes queued chunks through {@link ChunkDiskWiper} a few per tick, and runs
 * the test evacuation sessions.
 */
public final class ChunkRegenEngine {

    private static final Logger LOGGER = LoggerFactory.getLogger("UnclaimedChunkRegen");

    private static long lastScanMillis = 0L;

    /** True once the periodic scan is ready to run; set in onServerStarted. */
    private static boolean started = false;

    /** Chunks already wiped this session (used only for the status command). */
    private static int wipedThisSession = 0;

    /** Packed chunk keys processed ahead of the rest of the queue. */
    private static final Set<Long> highPriority = new HashSet<>();

    /** Active evacuation sessions. */
    private static final List<PlayerEvacSession> evacSessions = new ArrayList<>();

    /** Regenerated chunks whose non-player entities are discarded again a few ticks later. */
    private static final Set<PendingEntityScrub> entityScrubs = new HashSet<>();

    private ChunkRegenEngine() {
    }

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------

    /**
     * Run the initial sweep once the world is live. Anything already past the
     * threshold is enqueued; the tick loop processes it a few chunks at a time
     * so the player safe radius still applies.
     */
    public static void onServerStarted(MinecraftServer server) {
        started = true;
        lastScanMillis = System.currentTimeMillis();
        int queued = 0;
        for (ServerLevel level : server.getAllLevels()) {
            queued += runSweepForDimension(level).queued();
        }
        LOGGER.info("Balayage de démarrage : {} nouveau(x) chunk(s) en file, {} déjà en attente.",
                queued, RegenQueue.totalSize());
        // persist any restored/added entries right away.
        RegenQueue.save();
    }

    public static void onServerStopping() {
        // Flush state so it survives a restart.
        RegenQueue.save();
        ChunkTimestampManager.saveAll();
        DimensionRegenScheduler.save();
        ChunkDiskWiper.clearCache();

        // Drop in-flight evacuations, scrubs and priorities.
        evacSessions.clear();
        entityScrubs.clear();
        highPriority.clear();
        started = false;
        ClaimGuard.resetSession();

        // The periodic scan stays stopped until the next ServerStarted.
    }

    // ------------------------------------------------------------------
    // Tick loop
    // ------------------------------------------------------------------

    public static void tick(MinecraftServer server) {
        if (!RegenConfig.get().isEnabled()) {
            return;
        }
        ClaimGuard.beginTick();

        tickEvacSessions(server);
        tickEntityScrubs(server);

        int budget = RegenConfig.get().getMaxChunksPerTick();
        for (ServerLevel level : server.getAllLevels()) {
            if (budget <= 0) break;
            // The shared budget is spent across dimensions in iteration order, so a busy first
            // dimension can use the whole tick allowance before later ones are reached.
            budget -= processDimensionQueue(level, budget);
        }

        maybeScan(server);
        ChunkTimestampManager.maybeAutosave(RegenConfig.get().getTimestampAutosaveIntervalMinutes());

        // Saved every tick while enabled, in addition to the saves after each sweep.
        RegenQueue.save();
    }

    // ------------------------------------------------------------------
    // Periodic scan + area checks
    // ------------------------------------------------------------------

    private static void maybeScan(MinecraftServer server) {
        long now = System.currentTimeMillis();
        long interval = RegenConfig.get().getCheckIntervalMinutes() * 60_000L;
        // The interval is computed before the started check but only used after it, so no scan
        // runs between server stop and the next start.
        if (!started) return;
        // Scans when the interval has elapsed since the last one, or whenever lastScanMillis is 0.
        // For example, a 30-minute interval gives 1,800,000 ms.
        if (lastScanMillis > 0L && now - lastScanMillis < interval) return;

        lastScanMillis = now;
        LOGGER.info("Balayage périodique des chunks expirés...");
        for (ServerLevel level : server.getAllLevels()) {
            runSweepForDimension(level);
        }
        RegenQueue.save();
        ChunkTimestampManager.saveAll();
    }

    /** Force a sweep of every dimension right now. */
    public static SweepResult checkAllDimensions(MinecraftServer server) {
        if (!RegenConfig.get().isEnabled()) {
            return SweepResult.EMPTY;
        }
        int examined = 0, queued = 0, already = 0, skipped = 0;
        for (ServerLevel level : server.getAllLevels()) {
            SweepResult r = runSweepForDimension(level);
            examined += r.examined();
            queued += r.queued();
            already += r.alreadyQueued();
            skipped += r.skippedProtected();
        }
        lastScanMillis = System.currentTimeMillis();
        RegenQueue.save();
        ChunkTimestampManager.saveAll();
        return new SweepResult(examined, queued, already, skipped);
    }

    /**
     * Walk the expired chunks of one dimension and enqueue them. Protected
     * chunks are skipped and only counted.
     */
    public static SweepResult runSweepForDimension(ServerLevel level) {
        DimensionRegenRule rule = RegenConfig.get().getRuleForDimension(level.dimension().location());
        if (rule == null || !rule.isEnabled()) {
            return SweepResult.EMPTY;
        }

        ChunkTimestampManager.DimensionTimestamps timestamps = ChunkTimestampManager.getForDimension(level);
        long threshold = System.currentTimeMillis() - rule.getDurationMillis();
        List<ChunkPos> expired = timestamps.findExpiredChunks(threshold);

        int queued = 0, already = 0, skipped = 0;
        for (ChunkPos pos : expired) {
            ProtectionReason reason = ClaimGuard.inspect(level, pos);
            if (reason.isProtected()) {
                skipped++;
                continue;
            }
            if (RegenQueue.enqueue(level, pos, false)) {
                queued++;
            } else {
                already++;
            }
        }

        if (queued > 0 || skipped > 0) {
            LOGGER.info("Balayage {} : {} examinés, {} en file, {} déjà en file, {} protégés.",
                    level.dimension().location(), expired.size(), queued, already, skipped);
        }
        return new SweepResult(expired.size(), queued, already, skipped);
    }

    // ------------------------------------------------------------------
    // Test pipeline
    // ------------------------------------------------------------------

    /**
     * Enqueue a chunk with high priority. Unless {@code force} is set, a
     * protected chunk is refused.
     */
    public static boolean enqueueForTest(ServerLevel level, ChunkPos pos, boolean force) {
        if (!force) {
            ProtectionReason reason = ClaimGuard.inspect(level, pos);
            if (reason.isProtected()) {
                return false;
            }
        }
        RegenQueue.enqueue(level, pos, force);
        highPriority.add(pack(level, pos));
        return true;
    }

    /**
     * Start a test evac session on a group of chunks. Every player who can see
     * any of the given chunks is saved and teleported away; the targets are
     * marked high priority and the players return once the session ends.
     */
    public static PlayerEvacSession startTestEvac(ServerLevel level, List<ChunkPos> targets, int timeoutTicks) {
        if (targets.isEmpty()) return null;
        ChunkPos center = targets.get(0);
        int radius = 0;
        for (ChunkPos t : targets) {
            // The radius is the largest Chebyshev distance from the first target. For example,
            // targets (0,0) and (3,-5) give a radius of 5.
            radius = Math.max(radius, ClaimGuard.chebyshev(center, t));
        }
        List<ServerPlayer> viewers = PlayerEvacSession.playersWhoSee(level, center, radius);
        List<PlayerEvacSession.SavedPlayer> saved = new ArrayList<>();
        for (ServerPlayer p : viewers) {
            saved.add(new PlayerEvacSession.SavedPlayer(p));
            PlayerEvacSession.teleportAway(p, level, center, radius);
        }
        for (ChunkPos pos : targets) {
            highPriority.add(pack(level, pos));
        }
        PlayerEvacSession s = new PlayerEvacSession(level, targets, saved, timeoutTicks);
        evacSessions.add(s);
        return s;
    }



    // ------------------------------------------------------------------
    // Status accessors (for the commands)
    // ------------------------------------------------------------------

    public static int queueSize(ServerLevel level) {
        return RegenQueue.size(level);
    }

    public static int totalQueueSize() {
        return RegenQueue.totalSize();
    }

    public static int wipedThisSession() {
        return wipedThisSession;
    }

    // ------------------------------------------------------------------
    // Chunk life-cycle hooks
    // ------------------------------------------------------------------

    public static void onChunkLoaded(ServerLevel level, ChunkPos pos, boolean fullChunk) {
        DimensionRegenRule rule = RegenConfig.get().getRuleForDimension(level.dimension().location());
        if (rule == null || !rule.isEnabled()) {
            return;
        }

        if (RegenQueue.isQueued(level, pos)) {
            // Only a wiped entry that loads again as full was regenerated; an entry not yet wiped
            // stays queued and untouched, and is wiped once it unloads.
            if (fullChunk && RegenQueue.isWiped(level, pos)) {
                // Chunk finished regenerating — restart its timer and drop it
                // from the queue. Non-player entities are discarded now and
                // once more a couple of ticks later.
                entityScrubs.add(new PendingEntityScrub(level.dimension().location().toString(), pos, 2));
                discardNonPlayerEntities(level, pos);
                RegenQueue.remove(level, pos);
                // The timer restarts from regeneration time, so a regenerated chunk must expire
                // again for the full duration.
                ChunkTimestampManager.getForDimension(level).setTimestamp(pos, System.currentTimeMillis());
                LOGGER.info("Chunk {} régénéré par le worldgen vanilla dans {}.", pos, level.dimension().location());
            }
            return;
        }
        if (ClaimGuard.isProtected(level, pos)) {
            return;
        }

        // A chunk without a timestamp starts its timer now; an expired one is queued.
        ChunkTimestampManager.DimensionTimestamps timestamps = ChunkTimestampManager.getForDimension(level);
        long last = timestamps.getTimestamp(pos);
        long now = System.currentTimeMillis();
        // A zero or negative value means no timestamp is recorded.
        if (last <= 0L) {
            timestamps.setTimestamp(pos, now);
        } else if (now - last >= rule.getDurationMillis()) {
            RegenQueue.enqueue(level, pos, false);
        }
    }

    public static void onChunkUnloaded(ServerLevel level, ChunkPos pos) {
        if (RegenQueue.isQueued(level, pos)) {
            // A queued chunk that just unloaded can now be wiped, so it moves ahead of the rest of
            // the queue.
            highPriority.add(pack(level, pos));
        }
    }

    // ------------------------------------------------------------------
    // Queue processing
    // ------------------------------------------------------------------

    private static int processDimensionQueue(ServerLevel level, int budget) {
        DimensionRegenRule rule = RegenConfig.get().getRuleForDimension(level.dimension().location());
        if (rule == null || !rule.isEnabled()) {
            return 0;
        }

        int used = 0;
        List<RegenQueue.QueueEntry> entries = new ArrayList<>(RegenQueue.snapshot(level));
        // Process high-priority chunks first, everyone else in queue order.
        entries.sort((a, b) -> Boolean.compare(isHighPriority(level, b.pos()), isHighPriority(level, a.pos())));

        for (RegenQueue.QueueEntry entry : entries) {
            if (used >= budget) break;
            ChunkPos pos = entry.pos();
            // Only successful wipes consume budget. Skipped entries cost nothing, so a long queue
            // of blocked chunks is scanned in full every tick.
            if (tryProcess(level, pos, entry.force)) {
                used++;
            }
        }
        return used;
    }

    /** @return true if the chunk was actually wiped right now. */
    private static boolean tryProcess(ServerLevel level, ChunkPos pos, boolean force) {
        if (!force) {
            ProtectionReason reason = ClaimGuard.inspect(level, pos);
            if (reason.isProtected()) {
                // Protected, non-forced chunks are removed from the queue for good rather than
                // retried.
                RegenQueue.remove(level, pos);
                LOGGER.info("Chunk {} retiré de la file ({}) dans {}.",
                        pos, reason.label(), level.dimension().location());
                return false;
            }
            if (isPlayerNearby(level, pos, RegenConfig.get().getPlayerSafeRadiusChunks())) {
                // waiting for its turn — leave it queued
                return false;
            }
        }

        // Only wipe chunks nobody holds in memory; vanilla regenerates them on
        // next access. Chunks already wiped are not wiped again.
        if (level.getChunkSource().getChunkNow(pos.x, pos.z) != null) {
            return false;
        }
        // A wiped entry stays in the queue until the chunk loads again as full, which is what
        // onChunkLoaded treats as regenerated.
        if (RegenQueue.isWiped(level, pos)) {
            highPriority.remove(pack(level, pos));
            return false;
        }
        if (ChunkDiskWiper.wipeUnloaded(level, pos)) {
            RegenQueue.markWiped(level, pos);
            wipedThisSession++;
            highPriority.remove(pack(level, pos));
            return true;
        }
        return false;
    }

    /**
     * @return true if any player is within {@code radius} chunks of this chunk
     * (Chebyshev distance).
     */
    public static boolean isPlayerNearby(ServerLevel level, ChunkPos pos, int radius) {
        for (Player player : level.players()) {
            if (ClaimGuard.chebyshev(player.chunkPosition(), pos) <= radius) {
                return true;
            }
        }
        return false;
    }

    //  Evacuation (save → teleport away → wipe → return)
    private static void tickEvacSessions(MinecraftServer server) {
        Iterator<PlayerEvacSession> it = evacSessions.iterator();
        while (it.hasNext()) {
            PlayerEvacSession s = it.next();
            if (server.getLevel(s.level.dimension()) == null) {
                it.remove();
                continue;
            }
            s.age++;

            // Sessions end when every target has unloaded or the timeout elapses, whichever comes
            // first. Targets still loaded at that point are not wiped by this session.
            if (!s.returning && (s.allUnloaded() || s.age >= s.timeoutTicks)) {
                // Wipe the targets that are unloaded by now. tryProcess re-checks
                // protection for entries that are not forced.
                for (ChunkPos pos : s.targets) {
                    if (s.level.getChunkSource().getChunkNow(pos.x, pos.z) == null) {
                        // The force flag stored in the queue is reused, so forced test entries
                        // bypass protection and the player-radius check here as well.
                        tryProcess(s.level, pos, RegenQueue.isForce(s.level, pos));
                    }
                }
                // Return everyone to their original spot.
                s.returning = true;
                for (PlayerEvacSession.SavedPlayer saved : s.players) {
                    ServerPlayer player = server.getPlayerList().getPlayer(saved.id);
                    // Players who logged out during the session are skipped and are not returned.
                    if (player != null) {
                        PlayerEvacSession.teleportBack(player, saved, s.level);
                    }
                }
                it.remove();
            }
        }
    }

    // Post-regen entity scrub

    private static void tickEntityScrubs(MinecraftServer server) {
        Iterator<PendingEntityScrub> it = entityScrubs.iterator();
        while (it.hasNext()) {
            PendingEntityScrub scrub = it.next();
            // A scrub created with 2 runs on the second tick after creation.
            scrub.ticksLeft--;
            if (scrub.ticksLeft > 0) continue;
            for (ServerLevel level : server.getAllLevels()) {
                if (level.dimension().location().toString().equals(scrub.dimension)) {
                    discardNonPlayerEntities(level, scrub.pos);
                }
            }
            it.remove();
        }
    }

    private static void discardNonPlayerEntities(ServerLevel level, ChunkPos pos) {
        AABB box = new AABB(pos.getMinBlockX(), level.getMinBuildHeight(), pos.getMinBlockZ(),
                pos.getMaxBlockX() + 1, level.getMaxBuildHeight(), pos.getMaxBlockZ() + 1);
        List<Entity> victims = new ArrayList<>();
        for (Entity e : level.getEntitiesOfClass(Entity.class,
                box, candidate -> !(candidate instanceof Player))) {
            // The box spans the chunk's full column with exclusive max corners (+1). The
            // chunkPosition check keeps only entities whose position is actually inside this
            // chunk.
            if (e.chunkPosition().equals(pos)) {
                victims.add(e);
            }
        }
        for (Entity e : victims) {
            e.discard();
        }
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private static boolean isHighPriority(ServerLevel level, ChunkPos pos) {
        return highPriority.contains(pack(level, pos));
    }


    private static long pack(ServerLevel level, ChunkPos pos) {
        // The dimension hash and the packed chunk key are added together, so keys from different
        // dimensions can collide and share a priority flag.
        return 31L * level.dimension().location().hashCode() + pos.toLong();
    }

    private static final class PendingEntityScrub {
        private final String dimension;
        private final ChunkPos pos;
        private int ticksLeft;

        private PendingEntityScrub(String dimension, ChunkPos pos, int ticksLeft) {
            this.dimension = dimension;
            this.pos = pos;
            this.ticksLeft = ticksLeft;
        }
    }
}
