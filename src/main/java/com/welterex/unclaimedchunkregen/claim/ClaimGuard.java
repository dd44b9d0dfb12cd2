package com.welterex.unclaimedchunkregen.claim;

import com.welterex.unclaimedchunkregen.config.RegenConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filet de securite central : toute autorisation de regeneration passe d'abord
 * par ici (fail-closed total).
 *
 * <p>Un chunk n'est eligible que s'il n'est ni claim par un joueur, ni proche
 * d'un claim, ni dans la zone de spawn, ni force-charge, et si l'API de claims
 * repond normalement.</p>
 *
 * <p>Le cache de verification est invalide a chaque tick de maintenance (via
 * {@link #beginTick()}) afin qu'un claim pose en cours de session soit detecte
 * rapidement tout en evitant d'interroger l'API plusieurs fois par tick pour le
 * meme chunk.</p>
 */
public final class ClaimGuard {

    private static final Logger LOGGER = LoggerFactory.getLogger("UnclaimedChunkRegen");

    /** Cache court (un seul tick) : dimension+chunk -> raison de protection. */
    private static final Map<CacheKey, ProtectionReason> TICK_CACHE = new ConcurrentHashMap<>();

    /** Indique si l'absence de mod de claims a deja ete signalee. */
    private static boolean ftbMissingLogged = false;
    /** Indique si un echec de l'API a deja ete signale. */
    private static boolean claimFailureLogged = false;

    private ClaimGuard() {}

    /** Doit etre appele au debut de chaque tick de maintenance. */
    public static void beginTick() {
        // Clearing the cache at each maintenance tick means a claim placed mid-session is seen
        // within one tick, while repeated checks of the same chunk in a tick hit the API only
        // once.
        TICK_CACHE.clear();
    }

    /** Reinitialise les memoires de session (logs uniques). */
    public static void resetSession() {
        // Clearing the flags lets the "FTB missing" and "API failure" errors be logged again in a
        // new session.
        TICK_CACHE.clear();
        ftbMissingLogged = false;
        claimFailureLogged = false;
    }

    /** Raccourci booleen : vrai si et seulement si le chunk est interdit au wipe. */
    public static boolean isProtected(ServerLevel level, ChunkPos pos) {
        return inspect(level, pos).isProtected();
    }

    /**
     * Determine la raison de protection pour un chunk. Resultat mis en cache
     * sur la duree du tick courant.
     */
    public static ProtectionReason inspect(ServerLevel level, ChunkPos pos) {
        // The key combines the dimension and the packed chunk position, because the same
        // coordinates in two dimensions are different chunks.
        CacheKey key = new CacheKey(level.dimension().location(), pos.toLong());
        ProtectionReason cached = TICK_CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        // Every result is cached, protected or not, including CLAIM_API_FAILURE, so a failing API
        // is not retried until the next beginTick.
        ProtectionReason reason = compute(level, pos);
        TICK_CACHE.put(key, reason);
        return reason;
    }

    private static ProtectionReason compute(ServerLevel level, ChunkPos pos) {
        RegenConfig config = RegenConfig.get();

        // 1) chunks force-charges
        if (config.isProtectForceloadedChunks()
                && level.getForcedChunks().contains(pos.toLong())) {
            // Force-loaded chunks are checked first and need no claim API call.
            return ProtectionReason.FORCE_LOADED;
        }

        // 2) zone de spawn (rayon en chunks autour du spawn partage)
        if (config.isProtectSpawnChunks()) {
            BlockPos spawn = level.getSharedSpawnPos();
            ChunkPos spawnChunk = new ChunkPos(spawn);
            // Square radius: with radius 2, the chunk at (spawn.x+2, spawn.z-2) is protected and
            // the one at (spawn.x+3, spawn.z) is not. A negative radius protects nothing.
            if (chebyshev(pos, spawnChunk) <= config.getSpawnProtectRadiusChunks()) {
                return ProtectionReason.SPAWN;
            }
        }

        // 3) claims FTB Chunks (chunk exact + voisinage via la marge)
        int margin = config.getSafeMarginAroundClaims();
        // An exact claim is only reported once the whole square is scanned, so a claimed neighbour
        // found later still returns MARGIN first; the order of checks decides the reason shown.
        boolean sawExactClaim = false;
        try {
            if (!FTBChunksAccess.isModLoaded()) {
                if (config.isProtectIfFTBChunksMissing()) {
                    if (!ftbMissingLogged) {
                        ftbMissingLogged = true;
                        LOGGER.warn("FTB Chunks est absent et protectIfFTBChunksMissing=true "
                                + ": tous les chunks sont protégés.");
                    }
                    // With the option on, a missing FTB Chunks protects every chunk, even
                    // OPAC-free ones.
                    return ProtectionReason.FTB_MISSING;
                }
                // FTB Chunks absent : seuls les claims OPAC restent verifies ci-dessous.
            } else {
                // Parcours le carre [pos - margin, pos + margin].
                for (int dx = -margin; dx <= margin; dx++) {
                    // With margin m the scan makes (2m+1)^2 API calls, for example 25 for m=2; a
                    // negative margin makes the loop empty and skips the check.
                    for (int dz = -margin; dz <= margin; dz++) {
                        ChunkPos candidate = new ChunkPos(pos.x + dx, pos.z + dz);
                        if (FTBChunksAccess.isClaimed(level, candidate)) {
                            if (dx == 0 && dz == 0) {
                                sawExactClaim = true;
                            } else {
                                return ProtectionReason.MARGIN;
                            }
                        }
                    }
                }
                // Reached only when no neighbour in the margin was claimed.
                if (sawExactClaim) {
                    return ProtectionReason.CLAIMED;
                }
            }

            // 4) claims Open Parties and Claims (compatibilite optionnelle),
            // verifies meme lorsque FTB Chunks n'est pas charge.
            if (isClaimedByOpac(level, pos, margin)) {
                // OPAC claims are checked on the same margin square, and any hit in it, exact or
                // neighbour, is reported as OPAC_CLAIMED.
                return ProtectionReason.OPAC_CLAIMED;
            }
        } catch (FTBChunksAccess.ClaimCheckException e) {
            // 5) fail-closed : l'API a echoue. On logue une seule fois une erreur
            // detaillee ; aucun chunk n'est autorise a etre wipe tant que l'API
            // repond en erreur.
            if (!claimFailureLogged) {
                claimFailureLogged = true;
                LOGGER.error("Échec de la vérification des claims — fail-closed, aucun chunk ne sera régénéré "
                        + "tant que l'API ne répond pas.", e);
            }
            // Any API failure protects the chunk; the error is logged only once per session, later
            // failures are silent.
            return ProtectionReason.CLAIM_API_FAILURE;
        }
        return ProtectionReason.NONE;
    }

    /** Distance de Chebyshev (max des deltas) entre deux chunks. */
    public static int chebyshev(ChunkPos a, ChunkPos b) {
        // Example: (0,0) to (3,-5) gives 5.
        return Math.max(Math.abs(a.x - b.x), Math.abs(a.z - b.z));
    }

    /**
     * Reuses the FTB exception type so that both APIs end in the same fail-closed branch of
     * compute.
     */
    private static boolean isClaimedByOpac(ServerLevel level, ChunkPos pos, int margin) throws FTBChunksAccess.ClaimCheckException {
        if (!OpenPartiesAccess.isModLoaded()) {
            return false;
        }
        for (int dx = -margin; dx <= margin; dx++) {
            for (int dz = -margin; dz <= margin; dz++) {
                ChunkPos candidate = new ChunkPos(pos.x + dx, pos.z + dz);
                if (OpenPartiesAccess.isClaimed(level, candidate)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Cle de cache : dimension + position du chunk. */
    private record CacheKey(ResourceLocation dimension, long chunk) {}
}
