package com.welterex.unclaimedchunkregen.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration globale du système de régénération de chunks non-claim.
 * Sérialisée en JSON dans le dossier de configuration donné.
 */
public class RegenConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger("UnclaimedChunkRegen");

    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    /**
     * The constructor defaults are live from class load, so get() never returns null even before
     * load().
     */
    private static RegenConfig INSTANCE = new RegenConfig();

    private boolean enabled = true;
    /** Intervalle entre deux balayages complets (minutes). */
    private int checkIntervalMinutes = 15;
    /** Nombre maximum de chunks traités par tick (plafonné à 16). */
    private int maxChunksPerTick = 2;
    /** Rayon de protection autour des joueurs (en chunks). */
    private int playerSafeRadiusChunks = 3;
    /** Si true, protège les chunks lorsque FTB Chunks n'est pas présent. */
    private boolean protectIfFTBChunksMissing = true;
    /** Marge de sécurité ajoutée autour de chaque claim FTB Chunks. */
    private int safeMarginAroundClaims = 1;
    /** Protège les chunks du spawn. */
    private boolean protectSpawnChunks = true;
    private int spawnProtectRadiusChunks = 8;
    /** Protège les chunks forceloadés. */
    private boolean protectForceloadedChunks = true;
    /** Intervalle de sauvegarde automatique des horodatages (minutes). */
    private int timestampAutosaveIntervalMinutes = 5;

    private List<DimensionRegenRule> dimensions = new ArrayList<>();

    /**
     * Gson builds through this no-arg constructor, so these four rules stay in place only when the
     * JSON omits "dimensions". A "dimensions" key in the file replaces the whole list.
     */
    public RegenConfig() {
        DimensionRegenRule overworld = new DimensionRegenRule("minecraft:overworld", "24 hours", true);
        overworld.setSendWarnings(false);
        dimensions.add(overworld);

        DimensionRegenRule nether = new DimensionRegenRule("minecraft:the_nether", "3 days", true);
        nether.setSendWarnings(false);
        dimensions.add(nether);

        DimensionRegenRule end = new DimensionRegenRule("minecraft:the_end", "7 days", true);
        end.setSendWarnings(false);
        dimensions.add(end);

        DimensionRegenRule mining = new DimensionRegenRule("allthemodium:mining", "7 days", true);
        mining.setSendWarnings(false);
        dimensions.add(mining);
    }

    public static RegenConfig get() {
        return INSTANCE;
    }

    public static void load(Path configDir) {
        Path configFile = configDir.resolve("unclaimed_chunk_regen.json");
        // A file holding only "null" or nothing makes loaded null. That falls through to the
        // rewrite below, unlike a parse error.
        if (Files.exists(configFile)) {
            try (Reader reader = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
                RegenConfig loaded = GSON.fromJson(reader, RegenConfig.class);
                if (loaded != null) {
                    INSTANCE = loaded;
                    LOGGER.info("Configuration chargée depuis {}", configFile);
                    return;
                }
            } catch (Exception e) {
                // On ne réécrase PAS le fichier: un JSON corrompu doit rester
                // récupérable. On conserve les valeurs par défaut en mémoire.
                LOGGER.error("Impossible de lire {}, conservation des valeurs par défaut (fichier non écrasé)", configFile, e);
                // Defaults are kept in memory only, and the file on disk is left as it was.
                INSTANCE = new RegenConfig();
                return;
            }
        }
        // Reached when there is no file or the file deserialised to null; the defaults are then
        // written out.
        INSTANCE = new RegenConfig();
        save(configDir);
    }

    public static void save(Path configDir) {
        Path configFile = configDir.resolve("unclaimed_chunk_regen.json");
        try {
            Files.createDirectories(configDir);
            try (Writer writer = Files.newBufferedWriter(configFile, StandardCharsets.UTF_8)) {
                // Writes the current INSTANCE, so call this after load() if the loaded values
                // should be persisted.
                GSON.toJson(INSTANCE, writer);
            }
            LOGGER.info("Configuration sauvegardée dans {}", configFile);
        } catch (Exception e) {
            LOGGER.error("Impossible de sauvegarder {}", configFile, e);
        }
    }

    // ---- Accesseurs sûrs (valeurs désérialisées normalisées) ----

    public boolean isEnabled() {
        return enabled;
    }

    public int getCheckIntervalMinutes() {
        // Raw fields may hold any value from JSON, so the getters clamp them; here zero or
        // negative becomes 1 minute.
        return Math.max(1, checkIntervalMinutes);
    }

    public int getMaxChunksPerTick() {
        // Zero or negative falls back to 2 and is not raised to 1; larger values are capped at 16.
        return maxChunksPerTick <= 0 ? 2 : Math.min(16, maxChunksPerTick);
    }

    public int getPlayerSafeRadiusChunks() {
        return Math.max(0, playerSafeRadiusChunks);
    }

    public boolean isProtectIfFTBChunksMissing() {
        return protectIfFTBChunksMissing;
    }

    public int getSafeMarginAroundClaims() {
        return Math.max(0, safeMarginAroundClaims);
    }

    public boolean isProtectSpawnChunks() {
        return protectSpawnChunks;
    }

    public int getSpawnProtectRadiusChunks() {
        return Math.max(0, spawnProtectRadiusChunks);
    }

    public boolean isProtectForceloadedChunks() {
        return protectForceloadedChunks;
    }

    public int getTimestampAutosaveIntervalMinutes() {
        return Math.max(1, timestampAutosaveIntervalMinutes);
    }

    public List<DimensionRegenRule> getDimensions() {
        if (dimensions == null) {
            dimensions = new ArrayList<>();
        }
        return dimensions;
    }

    /** Retourne la règle active pour la dimension donnée, ou null si non couverte. */
    public DimensionRegenRule getRuleForDimension(ResourceLocation dimensionId) {
        // The global switch disables every dimension, whatever the per-rule flags say.
        if (!enabled || dimensionId == null) {
            return null;
        }
        String dimStr = dimensionId.toString();
        for (DimensionRegenRule rule : getDimensions()) {
            // The first enabled match wins, so a later duplicate rule for the same dimension is
            // ignored. Rule entries that are null, and rules with a null dimension, are skipped.
            if (rule != null && rule.isEnabled() && dimStr.equalsIgnoreCase(rule.getDimension())) {
                return rule;
            }
        }
        return null;
    }
}
