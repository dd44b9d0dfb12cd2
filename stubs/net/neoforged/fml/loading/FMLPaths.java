package net.neoforged.fml.loading;

import java.nio.file.Path;

/** Stand-in de NeoForge 21.1 : les dossiers du jeu, sous un dossier de jeu que l'hôte fixe. */
public enum FMLPaths {
    CONFIGDIR("config");

    private static Path gameDir = Path.of(".");
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return gameDir.resolve(relative);
    }

    /** Hôte : fixe le dossier du jeu. */
    public static void setGameDir(Path dir) {
        gameDir = dir;
    }
}
