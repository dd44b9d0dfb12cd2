package xaero.pac.common.server.api;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/** Stand-in de l'API serveur d'Open Parties and Claims : un gestionnaire de claims par serveur. */
public final class OpenPACServerAPI {

    private static final Map<MinecraftServer, OpenPACServerAPI> APIS = new WeakHashMap<>();
    private final ClaimsManager claimsManager = new ClaimsManager();

    public static synchronized OpenPACServerAPI get(MinecraftServer server) {
        return APIS.computeIfAbsent(server, s -> new OpenPACServerAPI());
    }

    public ClaimsManager getServerClaimsManager() {
        return claimsManager;
    }

    /** Les chunks claim, par dimension. */
    public static final class ClaimsManager {

        private final Set<String> claims = ConcurrentHashMap.newKeySet();

        /** @return le claim de ce chunk, ou null s'il est libre. */
        public String get(ResourceLocation dimension, int x, int z) {
            String claim = dimension + " " + x + " " + z;
            return claims.contains(claim) ? claim : null;
        }

        public void claim(ResourceLocation dimension, int x, int z) {
            claims.add(dimension + " " + x + " " + z);
        }

        public void unclaim(ResourceLocation dimension, int x, int z) {
            claims.remove(dimension + " " + x + " " + z);
        }
    }
}
