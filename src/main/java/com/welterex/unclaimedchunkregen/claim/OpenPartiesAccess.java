/*
 * Reports whether a chunk is claimed under Open Parties and Claims, using reflection only, so the
 * mod stays optional. resolve() binds the static API getter and the claims-manager getter once.
 * bindGetClaim() later scans the live manager's runtime class for the lookup method, because that
 * type is only known once a manager exists. isClaimed chains server, API, manager and lookup, and
 * turns any missing piece, null return or runtime error into a ClaimCheckException, which
 * ClaimGuard treats as a protected chunk.
 */
package com.welterex.unclaimedchunkregen.claim;

import java.lang.reflect.Method;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lecture optionnelle des claims poses par Open Parties and Claims (OPAC).
 *
 * <p>Les methodes sont resolues via reflexion ; la methode de lecture d'un claim
 * est recherchee par nom ({@code get} ou {@code getClaim}) et signature.
 * En cas de rupture d'API, une {@link FTBChunksAccess.ClaimCheckException} est
 * levee et le chunk est traite comme protege (fail-closed).</p>
 */
public final class OpenPartiesAccess {
    private static final Logger LOGGER = LoggerFactory.getLogger("UnclaimedChunkRegen");
    private static final String MOD_ID = "openpartiesandclaims";

    /**
     * resolved is set before the lookup runs, so a failed resolve is not retried; available then
     * stays false and every later isClaimed call throws.
     */
    private static volatile boolean resolved;
    private static volatile boolean available;

    private static Method getApi;
    private static Method getClaimsManager;
    private static Method getClaim;

    private OpenPartiesAccess() {
    }

    public static boolean isModLoaded() {
        return ModList.get().isLoaded(MOD_ID);
    }

    /**
     * Returns false without any lookup when the mod is absent; otherwise returns true only when
     * the manager returns a non-null claim for this dimension and chunk coordinates.
     */
    public static boolean isClaimed(ServerLevel level, ChunkPos pos) throws FTBChunksAccess.ClaimCheckException {
        if (!isModLoaded()) {
            return false;
        }
        try {
            resolve();
            if (!available) {
                throw new FTBChunksAccess.ClaimCheckException("API Open Parties and Claims introuvable alors que le mod est chargé");
            }
            MinecraftServer server = level.getServer();
            Object api = getApi.invoke(null, server);
            if (api == null) {
                throw new FTBChunksAccess.ClaimCheckException("OpenPACServerAPI.get(server) a renvoyé null");
            }
            Object manager = getClaimsManager.invoke(api);
            if (manager == null) {
                throw new FTBChunksAccess.ClaimCheckException("getServerClaimsManager() a renvoyé null");
            }
            // Bound here rather than in resolve because the manager's concrete class is needed;
            // once found, the method is reused for every later call.
            bindGetClaim(manager);
            if (getClaim == null) {
                throw new FTBChunksAccess.ClaimCheckException("Méthode get(dimension, x, z) absente du claims manager OPAC");
            }
            ResourceLocation dim = level.dimension().location();
            Object claim = getClaim.invoke(manager, dim, pos.x, pos.z);
            return claim != null;
        } catch (FTBChunksAccess.ClaimCheckException e) {
            throw e;
        } catch (ReflectiveOperationException e) {
            throw new FTBChunksAccess.ClaimCheckException("Réflexion Open Parties and Claims en échec", e);
        } catch (RuntimeException e) {
            throw new FTBChunksAccess.ClaimCheckException("Exception Open Parties and Claims", e);
        }
    }

    private static synchronized void resolve() {
        if (resolved) {
            return;
        }
        resolved = true;
        try {
            Class<?> apiClass = Class.forName("xaero.pac.common.server.api.OpenPACServerAPI");
            getApi = apiClass.getMethod("get", MinecraftServer.class);
            getClaimsManager = apiClass.getMethod("getServerClaimsManager");
            available = true;
            LOGGER.info("Classe OpenPACServerAPI détectée.");
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            available = false;
            LOGGER.error("Open Parties and Claims est chargé mais l'API attendue est absente", e);
        }
    }

    private static synchronized void bindGetClaim(Object manager) {
        // If no method matched earlier, getClaim is still null, so the scan runs again on each
        // call.
        if (getClaim != null || manager == null) {
            return;
        }
        for (Method method : manager.getClass().getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            // getMethods returns methods in no fixed order, so when several candidates fit,
            // whichever comes first is kept.
            if (params.length != 3 || (!method.getName().equals("get") && !method.getName().equals("getClaim"))) {
                continue;
            }
            // Only the two trailing int parameters are checked; the first receives the dimension
            // ResourceLocation at invoke time.
            if (params[1] == int.class && params[2] == int.class) {
                getClaim = method;
                return;
            }
        }
    }
}
