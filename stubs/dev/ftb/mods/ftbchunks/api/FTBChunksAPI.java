package dev.ftb.mods.ftbchunks.api;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

/**
 * Stand-in de l'API de FTB Chunks : le gestionnaire des claims du serveur lancé, null tant que
 * l'hôte n'en a démarré aucun.
 */
public final class FTBChunksAPI {

    private static final FTBChunksAPI API = new FTBChunksAPI();
    private volatile Manager manager;

    public static FTBChunksAPI api() {
        return API;
    }

    public Manager getManager() {
        return manager;
    }

    /** Hôte : démarre un gestionnaire de claims vide pour le serveur. */
    public void startManager() {
        manager = new Manager();
    }

    /** Hôte : arrête le gestionnaire (plus aucun serveur lancé). */
    public void stopManager() {
        manager = null;
    }

    /** Les chunks claim par les équipes. */
    public static final class Manager {

        private final Set<ChunkDimPos> claims = ConcurrentHashMap.newKeySet();

        /** @return le claim de ce chunk, ou null s'il est libre. */
        public ChunkDimPos getChunk(ChunkDimPos pos) {
            // The position itself stands for the claim, which carries no team.
            return claims.contains(pos) ? pos : null;
        }

        public void claim(ChunkDimPos pos) {
            claims.add(pos);
        }

        public void unclaim(ChunkDimPos pos) {
            claims.remove(pos);
        }
    }
}
