package net.neoforged.fml;

import java.util.Collection;
import java.util.Set;

/** Stand-in de NeoForge 21.1 : la liste des mods chargés, que l'hôte donne. */
public final class ModList {

    private static final ModList INSTANCE = new ModList();
    private volatile Set<String> loaded = Set.of();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Hôte : les identifiants des mods chargés. */
    public static void setLoaded(Collection<String> modIds) {
        INSTANCE.loaded = Set.copyOf(modIds);
    }
}
