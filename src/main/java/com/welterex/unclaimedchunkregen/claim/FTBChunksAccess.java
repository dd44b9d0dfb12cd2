package com.welterex.unclaimedchunkregen.claim;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acces reflexif a l'API FTB Chunks en LECTURE SEULE.
 *
 * <p>RIEN n'est importe statiquement : les classes FTB Chunks ne sont referencees
 * qu'a l'execution, une fois confirmee la presence du mod via {@link ModList}.
 * La possession d'un chunk (claim) est verifiee via {@code getChunk(ChunkDimPos)}
 * du manager de claims.</p>
 *
 * <p>Conformement a la politique fail-closed, toute erreur de reflexion ou
 * exception de l'API remonte sous forme de {@link ClaimCheckException} :
 * {@code ClaimGuard} traite cette exception en chunk protege.</p>
 */
public final class FTBChunksAccess {

    private static final Logger LOGGER = LoggerFactory.getLogger("UnclaimedChunkRegen");

    private static final String MOD_ID = "ftbchunks";

    private static final String API_CLASS = "dev.ftb.mods.ftbchunks.api.FTBChunksAPI";
    private static final String CHUNK_DIM_POS_CLASS =
            "dev.ftb.mods.ftblibrary.math.ChunkDimPos";

    /** Cause d'impossibilite de confirmer qu'un chunk est libre. */
    public static final class ClaimCheckException extends Exception {
        public ClaimCheckException(String message) {
            super(message);
        }

        public ClaimCheckException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * volatile so that the fast check in isClaimed sees the flags set inside the synchronized
     * resolve.
     */
    private static volatile boolean resolved;
    private static volatile boolean available;

    // Methodes reflexives liees aux classes FTB Chunks.
    private static Method apiMethod;            // FTBChunksAPI.api()
    private static Method getManagerMethod;     // api.getManager() -> manager
    private static Method getChunkMethod;       // manager.getChunk(ChunkDimPos)
    private static Constructor<?> chunkDimPosCtor; // ChunkDimPos(ResourceKey, int, int)

    private FTBChunksAccess() {
    }

    /** @return {@code true} si le mod FTB Chunks est charge dans cette instance. */
    public static boolean isModLoaded() {
        // Checked on every call instead of cached.
        return ModList.get().isLoaded(MOD_ID);
    }

    /**
     * Demande au manager de claims du serveur si le chunk donne appartient a un claim.
     *
     * @return {@code true} si le chunk est claim par une equipe.
     * @throws ClaimCheckException si le mod est charge mais que l'API est
     *                             inaccessible — ClaimGuard tranchera fail-closed.
     */
    public static boolean isClaimed(ServerLevel level, ChunkPos pos) throws ClaimCheckException {
        // Mod absent means no FTB claim, not a failure; ClaimGuard decides separately whether
        // absence itself protects.
        if (!isModLoaded()) {
            return false;
        }
        try {
            resolve();
            if (!available) {
                throw new ClaimCheckException("API FTB Chunks introuvable alors que le mod est chargé");
            }
            // The API and manager are fetched again on every call, not cached, so the current
            // instances are always used.
            Object api = apiMethod.invoke(null);
            if (api == null) {
                throw new ClaimCheckException("FTBChunksAPI.api() a renvoyé null");
            }
            Object manager = getManagerMethod.invoke(api);
            if (manager == null) {
                throw new ClaimCheckException("FTBChunksAPI.getManager() a renvoyé null");
            }
            ResourceKey<Level> dim = level.dimension();
            Object chunkDimPos = chunkDimPosCtor.newInstance(dim, pos.x, pos.z);
            Object claimed = getChunkMethod.invoke(manager, chunkDimPos);
            // Any non-null result from getChunk counts as claimed.
            return claimed != null;
        } catch (ClaimCheckException e) {
            // Rethrown as is so its message is not wrapped by the generic branches below.
            throw e;
        } catch (ReflectiveOperationException e) {
            throw new ClaimCheckException("Réflexion FTB Chunks en échec", e);
        } catch (RuntimeException e) {
            // Toute autre erreur de l'API est traitee comme une impossibilite de verifier
            throw new ClaimCheckException("Exception FTB Chunks", e);
        }
    }

    /** Resolution unique des methodes reflexives, reessayee si l'API n'est pas encore prete. */
    private static synchronized void resolve() {
        if (resolved) {
            return;
        }
        // Set before the attempt so a failed binding is not retried: after a class or method
        // error, available stays false and every later call throws ClaimCheckException.
        resolved = true;

        try {
            // Resolution STRICTE : si une API attendue est renommee ou supprimee,
            // l'echec est logue immediatement.
            Class<?> apiClass = Class.forName(API_CLASS);
            Class<?> chunkDimPosClass = Class.forName(CHUNK_DIM_POS_CLASS);

            apiMethod = apiClass.getMethod("api");

            // Probe a faire maintenant pour avoir un echec clair ici, plutot que
            // dans la boucle de regeneration, si l'API n'est pas encore prete.
            Object probe = apiMethod.invoke(null);
            if (probe == null) {
                LOGGER.warn("FTBChunksAPI.api() est null au probe initial — nouvel essai plus tard");
                // Only a null probe clears resolved, allowing a new resolution on the next call.
                resolved = false;  // autorise un refresh au prochain appel
                available = false;
                return;
            }

            // Resolved on the runtime class of the returned instance, not on a declared interface.
            getManagerMethod = probe.getClass().getMethod("getManager");
            Object manager = getManagerMethod.invoke(probe);
            if (manager == null) {
                LOGGER.warn("FTBChunksAPI.getManager() est null au probe initial — nouvel essai plus tard");
                resolved = false;
                available = false;
                return;
            }

            // The method is bound on this manager's runtime class; isClaimed later invokes it on a
            // fresh manager, assumed to be of the same class.
            getChunkMethod = manager.getClass().getMethod("getChunk", chunkDimPosClass);
            chunkDimPosCtor = chunkDimPosClass.getConstructor(
                    ResourceKey.class, int.class, int.class);

            available = true;
            LOGGER.info("API FTB Chunks liée (getChunk + ChunkDimPos).");
        } catch (ClassNotFoundException e) {
            available = false;
            LOGGER.error("Le mod FTB Chunks est chargé mais les classes API sont absentes", e);
        } catch (ReflectiveOperationException e) {
            available = false;
            LOGGER.error("Impossible de lier l'API FTB Chunks", e);
        }
    }
}
