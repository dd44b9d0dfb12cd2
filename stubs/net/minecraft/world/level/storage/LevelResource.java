package net.minecraft.world.level.storage;

/** Stand-in de Minecraft 1.21.1 : un emplacement relatif au dossier du monde. */
public final class LevelResource {

    /** Le dossier du monde lui-même. */
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
