package com.welterex.unclaimedchunkregen.integration;

import com.welterex.unclaimedchunkregen.config.RegenConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Intégration de FTB Chunks par réflexion.
 * Empêche tout crash si la classe `dev.ftb.mods.ftbchunks.api.FTBChunksAPI` est absente.
 */
public class FTBChunksHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger("UnclaimedChunkRegen-FTBChunks");
    private static boolean ftbChunksDetected = false;
    private static boolean reflectionChecked = false;

    private static Class<?> apiClass = null;
    private static Class<?> chunkDimPosClass = null;
    private static boolean missingWarningLogged = false;

    /**
     * Initialise la détection par réflexion une seule fois.
     */
    private static void initReflection() {
        if (reflectionChecked) return;
        // The flag is set before the lookup and never cleared, so class detection runs once per
        // run. A failed lookup is never retried, even if the class becomes loadable later.
        reflectionChecked = true;

        try {
            apiClass = Class.forName("dev.ftb.mods.ftbchunks.api.FTBChunksAPI");
            ftbChunksDetected = true;
            LOGGER.info("Classe FTBChunksAPI d\u00e9tect\u00e9e avec succ\u00e8s !");

            // Recherche de ChunkDimPos sous ses deux noms possibles
            try {
                chunkDimPosClass = Class.forName("dev.ftb.mods.ftblibrary.math.ChunkDimPos");
            } catch (ClassNotFoundException e1) {
                try {
                    chunkDimPosClass = Class.forName("dev.ftb.mods.ftbchunks.api.ChunkDimPos");
                } catch (ClassNotFoundException e2) {
                    LOGGER.debug("Classe ChunkDimPos introuvable par nom exact, recherche alternative utilis\u00e9e par it\u00e9ration.");
                }
            }
        } catch (ClassNotFoundException e) {
            // From here on every call takes the missing-mod branch and answers from
            // protectIfFTBChunksMissing.
            ftbChunksDetected = false;
        }
    }

    /**
     * Vérifie si le chunk cible ou un chunk à la marge de sécurité est claim.
     * @return true si un claim est trouvé, si la vérification échoue (ou si FTB Chunks est absent et protectIfFTBChunksMissing=true), false sinon.
     */
    public static boolean isChunkOrMarginClaimed(ServerLevel level, ChunkPos centerPos) {
        initReflection();

        if (!ftbChunksDetected) {
            // The warning is logged once, but the config value is still read on every call.
            if (!missingWarningLogged) {
                missingWarningLogged = true;
                if (RegenConfig.get().isProtectIfFTBChunksMissing()) {
                    LOGGER.warn("FTB Chunks est NON D\u00c9TECT\u00c9, mais protectIfFTBChunksMissing=true. Tous les chunks sont trait\u00e9s comme prot\u00e9g\u00e9s (claim).");
                } else {
                    LOGGER.warn("FTB Chunks est NON D\u00c9TECT\u00c9, et protectIfFTBChunksMissing=false. Les chunks seront r\u00e9g\u00e9n\u00e9r\u00e9s uniquement selon leurs horodatages !");
                }
            }
            return RegenConfig.get().isProtectIfFTBChunksMissing();
        }

        // The scan covers a square of (2*margin+1)^2 chunks. For example, a margin of 2 gives 25
        // lookups, each repeating the reflective API lookup. A margin of 0 checks only the center
        // chunk.
        int margin = RegenConfig.get().getSafeMarginAroundClaims();

        // Vérifier le rayon de sécurité de chunks autour
        for (int dx = -margin; dx <= margin; dx++) {
            for (int dz = -margin; dz <= margin; dz++) {
                ChunkPos testPos = new ChunkPos(centerPos.x + dx, centerPos.z + dz);
                // The scan stops at the first claimed chunk, so the cost is highest for unclaimed
                // areas.
                if (isExactChunkClaimed(level, testPos)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Interroge précisément l'état de claim d'un chunk via la réflexion FTB Chunks.
     */
    private static boolean isExactChunkClaimed(ServerLevel level, ChunkPos pos) {
        try {
            // Récupérer l'instance de l'API via la méthode statique "api"
            Object apiInstance = apiClass.getMethod("api").invoke(null);
            // A null from "api" falls back to "getInstance". If "api" does not exist, the call
            // throws and the outer catch answers true.
            if (apiInstance == null) {
                // Repli si "api" renvoie null
                apiInstance = apiClass.getMethod("getInstance").invoke(null);
            }
            // A missing API instance or manager counts as unclaimed, not protected.
            if (apiInstance == null) return false;

            // Récupérer le gestionnaire (Manager) de chunks
            Method getManagerMethod = apiInstance.getClass().getMethod("getManager");
            Object manager = getManagerMethod.invoke(apiInstance);
            if (manager == null) return false;

            ResourceKey<Level> dimKey = level.dimension();
            ResourceLocation dimLoc = dimKey.location();

            // Méthode 1 : Tenter de construire ChunkDimPos si la classe est trouvée
            if (chunkDimPosClass != null) {
                try {
                    Object chunkDimPos = null;
                    // Chercher un constructeur compatible : (ResourceKey<Level>, int, int) ou similaire
                    for (Constructor<?> ctor : chunkDimPosClass.getConstructors()) {
                        Class<?>[] paramTypes = ctor.getParameterTypes();
                        if (paramTypes.length == 3 && paramTypes[0].isAssignableFrom(ResourceKey.class) && paramTypes[1] == int.class && paramTypes[2] == int.class) {
                            chunkDimPos = ctor.newInstance(dimKey, pos.x, pos.z);
                            break;
                        }
                        if (paramTypes.length == 3 && paramTypes[0].isAssignableFrom(ResourceLocation.class) && paramTypes[1] == int.class && paramTypes[2] == int.class) {
                            chunkDimPos = ctor.newInstance(dimLoc, pos.x, pos.z);
                            break;
                        }
                        // Variante (ResourceKey, ChunkPos)
                        if (paramTypes.length == 2 && paramTypes[0].isAssignableFrom(ResourceKey.class) && paramTypes[1].isAssignableFrom(ChunkPos.class)) {
                            chunkDimPos = ctor.newInstance(dimKey, pos);
                            break;
                        }
                    }

                    if (chunkDimPos != null) {
                        // Chercher la méthode getChunk(ChunkDimPos) ou equivalent
                        Method getChunkMethod = null;
                        for (Method m : manager.getClass().getMethods()) {
                            // The first single-argument method named getChunk or getClaimedChunk
                            // is taken without checking its parameter type. A type mismatch throws
                            // and falls through to the collection scan.
                            if ((m.getName().equals("getChunk") || m.getName().equals("getClaimedChunk")) && m.getParameterCount() == 1) {
                                getChunkMethod = m;
                                break;
                            }
                        }

                        if (getChunkMethod != null) {
                            Object claimedChunk = getChunkMethod.invoke(manager, chunkDimPos);
                            // Any non-null result means the chunk is claimed. Once this lookup
                            // succeeds, the collection scan is never reached.
                            return claimedChunk != null;
                        }
                    }
                } catch (Exception ex) {
                    // Any failure in the direct lookup is logged only at debug level, and the
                    // collection scan below is used instead.
                    LOGGER.debug("Recherche directe ChunkDimPos \u00e9chou\u00e9e, scan de collection en cours...", ex);
                }
            }

            // Méthode 2 : Itération de sécurité sur la collection de tous les claims (si getAllChunks existe)
            Method getAllMethod = null;
            for (Method m : manager.getClass().getMethods()) {
                if ((m.getName().equals("getAllClaimedChunks") || m.getName().equals("getAllChunks")) && m.getParameterCount() == 0) {
                    getAllMethod = m;
                    break;
                }
            }

            if (getAllMethod != null) {
                Object colObj = getAllMethod.invoke(manager);
                // A result that is not a Collection skips the scan and ends in the final true.
                if (colObj instanceof Collection<?> collection) {
                    for (Object claimedChunk : collection) {
                        if (claimedChunk == null) continue;

                        // Vérifier par réflexion la coordonnée et la dimension du claim
                        Object posObj = null;
                        try {
                            Method getPosMethod = claimedChunk.getClass().getMethod("getPos");
                            posObj = getPosMethod.invoke(claimedChunk);
                        } catch (Exception e) {
                            // Repli : première méthode sans paramètre dont le nom contient "pos"
                            for (Method m : claimedChunk.getClass().getMethods()) {
                                // The fallback takes the first public no-argument method whose
                                // name contains "pos", in whatever order getMethods returns.
                                if (m.getName().toLowerCase().contains("pos") && m.getParameterCount() == 0) {
                                    posObj = m.invoke(claimedChunk);
                                    break;
                                }
                            }
                        }

                        if (posObj != null) {
                            int x = Integer.MIN_VALUE;
                            int z = Integer.MIN_VALUE;
                            String dimString = "";

                            // Extraire X, Z et Dimension par réflexion de posObj
                            for (Method m : posObj.getClass().getMethods()) {
                                if (m.getParameterCount() == 0) {
                                    String name = m.getName();
                                    // A non-Number return here throws ClassCastException. That
                                    // ends the whole check as claimed through the outer catch.
                                    if (name.equals("x") || name.equals("getX")) x = ((Number) m.invoke(posObj)).intValue();
                                    else if (name.equals("z") || name.equals("getZ")) z = ((Number) m.invoke(posObj)).intValue();
                                    else if (name.equals("dimension") || name.equals("getDimension") || name.equals("dim")) {
                                        Object d = m.invoke(posObj);
                                        if (d != null) dimString = d.toString();
                                    }
                                }
                            }

                            // A claim matches only when both coordinates equal the target. The
                            // sentinel stays in place when no x or z accessor is found, so such an
                            // entry is skipped for any target other than Integer.MIN_VALUE.
                            if (x == pos.x && z == pos.z) {
                                // Either the full dimension id or just its path appearing in the
                                // claim's dimension text counts as the same dimension.
                                if (dimString.contains(dimLoc.toString()) || dimString.contains(dimLoc.getPath())) {
                                    return true;
                                }
                            }
                        }
                    }
                    // Having scanned every claim without a match means the chunk is unclaimed.
                    return false;
                }
            }

        } catch (Exception e) {
            // Reflection errors make the chunk count as claimed, so a failing integration never
            // leaves chunks eligible for regeneration.
            LOGGER.error("Erreur lors de la v\u00e9rification du statut FTB Chunks pour {}", pos, e);
            return true;
        }

        // No lookup could answer, for example after an API method rename: the chunk stays protected.
        return true;
    }
}
