/*
 * Keeps a wall-clock deadline for each dimension's next regeneration sweep, along with the warning
 * minutes already announced in the current cycle, and stores both as JSON under the world
 * directory. init must run first: it sets the file path and loads the stored entries, and until
 * then save does nothing. tick is called every server tick but acts once every 20 calls. For each
 * level with an enabled rule, it creates the entry if needed and sends countdown warnings while
 * the deadline is ahead. Once the deadline passes, it runs ChunkRegenEngine.runSweepForDimension,
 * tells the level's players, and reschedules. Each method that changes an entry calls save
 * afterwards.
 */
package com.welterex.unclaimedchunkregen.engine;

import com.welterex.unclaimedchunkregen.config.DimensionRegenRule;
import com.welterex.unclaimedchunkregen.config.RegenConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gère le calendrier de rotation des dimensions à l'échelle du serveur.
 */
public class DimensionRegenScheduler {

    private static final Logger LOGGER = LoggerFactory.getLogger("UnclaimedChunkRegen");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Keyed by the dimension id string, for example the one built by ResourceLocation.toString in
     * tick. Writes go through save, which is synchronized so that two saves never interleave on
     * the file.
     */
    private static final Map<String, ScheduleEntry> SCHEDULE_MAP = new ConcurrentHashMap<>();
    private static Path scheduleFile;
    /**
     * Reset by init and advanced only while regeneration is enabled, because tick returns before
     * the increment when it is disabled.
     */
    private static int tickCounter;

    public static void init(Path worldDir) {
        scheduleFile = worldDir.resolve("unclaimed_chunk_regen_data").resolve("dimension_schedule.json");
        // Cleared before loading so that entries from a previously loaded world do not carry over.
        SCHEDULE_MAP.clear();
        tickCounter = 0;
        if (Files.exists(scheduleFile)) {
            try (Reader reader = Files.newBufferedReader(scheduleFile, StandardCharsets.UTF_8)) {
                Type type = new TypeToken<Map<String, ScheduleEntry>>() {}.getType();
                Map<String, ScheduleEntry> loaded = GSON.fromJson(reader, type);
                if (loaded != null) {
                    for (ScheduleEntry entry : loaded.values()) {
                        // A set loaded as null is replaced with an empty one, because tick and
                        // maybeWarn call clear, contains and add on it.
                        if (entry.sentWarnings == null) entry.sentWarnings = new HashSet<>();
                    }
                    SCHEDULE_MAP.putAll(loaded);
                }
            } catch (Exception e) {
                // On a read or parse failure the map stays empty, so each dimension gets a fresh
                // deadline on its next tick.
                LOGGER.error("Impossible de charger le calendrier depuis {}", scheduleFile, e);
            }
        }
    }

    public static synchronized void save() {
        // Called before init, there is no path yet, so nothing is written.
        if (scheduleFile == null) return;
        try {
            if (scheduleFile.getParent() != null) Files.createDirectories(scheduleFile.getParent());
            try (Writer writer = Files.newBufferedWriter(scheduleFile, StandardCharsets.UTF_8)) {
                GSON.toJson(SCHEDULE_MAP, writer);
            }
        } catch (Exception e) {
            LOGGER.error("Impossible de sauvegarder le calendrier dans {}", scheduleFile, e);
        }
    }

    public static ScheduleEntry getOrInitEntry(String dimKey, long durationMillis) {
        // The new entry counts from the moment it is first requested. With a 24 h rule it fires
        // 86,400,000 ms later.
        boolean created = !SCHEDULE_MAP.containsKey(dimKey);
        ScheduleEntry result = SCHEDULE_MAP.computeIfAbsent(dimKey, k -> {
            ScheduleEntry entry = new ScheduleEntry();
            entry.nextSweepMillis = System.currentTimeMillis() + durationMillis;
            return entry;
        });
        // Saved once the new entry is in the map, so the file keeps its deadline across a restart.
        if (created) save();
        return result;
    }

    public static void tick(MinecraftServer server) {
        if (!RegenConfig.get().isEnabled()) return;
        // At the usual 20 ticks per second, the body runs about once a second.
        if (++tickCounter % 20 != 0) return; // Exécution une fois par seconde

        long now = System.currentTimeMillis();
        for (ServerLevel level : server.getAllLevels()) {
            ResourceLocation dimLoc = level.dimension().location();
            DimensionRegenRule rule = RegenConfig.get().getRuleForDimension(dimLoc);
            if (rule == null || !rule.isEnabled()) continue;

            ScheduleEntry entry = getOrInitEntry(dimLoc.toString(), rule.getDurationMillis());
            // A deadline of zero or below, as in an entry stored without one, counts as
            // unscheduled and is pushed a full rule duration ahead.
            if (entry.nextSweepMillis <= 0) {
                entry.nextSweepMillis = now + rule.getDurationMillis();
                entry.sentWarnings.clear();
                save();
            }

            // With a deadline of 1,000,000 and now at 940,000, remainingMillis is 60,000, one
            // minute, so only warnings of 1 minute or more can fire.
            long remainingMillis = entry.nextSweepMillis - now;
            if (remainingMillis > 0) {
                maybeWarn(level, rule, entry, remainingMillis);
                continue;
            }

            // --- C'est l'heure du balayage ! ---
            Component startMsg = Component.literal(
                    "§6§l[♻ Régénération] §r§eMise en file des chunks non claim expirés dans §b"
                            + dimLoc + "§e...");
            for (Player player : level.players()) {
                player.sendSystemMessage(startMsg);
            }

            LOGGER.info("Balayage planifié pour {}", dimLoc);
            // On marque simplement les chunks ; le wipe et le worldgen vanilla
            // se feront au fil des rechargements de chaque chunk.
            SweepResult result = ChunkRegenEngine.runSweepForDimension(level);

            Component endMsg = Component.literal(
                    "§a§l[✔ Régénération] §r§a" + result.queued() + " chunk(s) mis en file, "
                            + result.skippedProtected() + " protégé(s). Le wipe se fera au déchargement,"
                            + " le worldgen vanilla au prochain passage.");
            for (Player player : level.players()) {
                player.sendSystemMessage(endMsg);
            }

            // Replanification.
            entry.nextSweepMillis = now + rule.getDurationMillis();
            // Clearing the announced minutes lets every warning fire again in the next cycle.
            entry.sentWarnings.clear();
            save();
        }
    }

    private static void maybeWarn(ServerLevel level, DimensionRegenRule rule, ScheduleEntry entry, long remainingMillis) {
        if (!rule.isSendWarnings()) return;

        List<Integer> times = new ArrayList<>(rule.getWarningTimesMinutes());
        // Descending order leaves mostRelevant at the smallest newly crossed threshold. With
        // warnings 60, 10 and 1 and 5 minutes left with nothing sent yet, 60 and 10 are both
        // marked but only the 10-minute message is broadcast.
        times.sort(Comparator.reverseOrder()); // Minutes décroissantes

        int mostRelevant = -1;
        boolean changed = false;
        for (int warning : times) {
            // Negative warning times are ignored; they could never match remainingMillis, which is
            // positive here.
            if (warning < 0) continue;
            // Multiplying by a long literal keeps large minute values from overflowing int
            // arithmetic.
            if (remainingMillis <= warning * 60000L && !entry.sentWarnings.contains(warning)) {
                entry.sentWarnings.add(warning);
                mostRelevant = warning;
                changed = true;
            }
        }
        if (changed) save();
        if (mostRelevant >= 0) broadcastWarning(level, rule, mostRelevant);
    }

    public static void broadcastWarning(ServerLevel level, DimensionRegenRule rule, int minutes) {
        // Fills the {minutes} and {dimension} placeholders in the rule's message template; other
        // text passes through unchanged.
        String msgText = rule.getWarningMessage()
                .replace("{minutes}", String.valueOf(minutes))
                .replace("{dimension}", level.dimension().location().toString());
        Component msg = Component.literal(msgText);
        for (Player player : level.players()) {
            player.sendSystemMessage(msg);
        }
        LOGGER.info("Avertissement {} minute(s) diffusé dans {}", minutes, level.dimension().location());
    }

    // ——————————————————————————————————————————————————————————————
    // Commandes d'administration
    // ——————————————————————————————————————————————————————————————

    public static void setNextSweepMinutes(ServerLevel level, int minutes) {
        ResourceLocation dimLoc = level.dimension().location();
        DimensionRegenRule rule = RegenConfig.get().getRuleForDimension(dimLoc);
        // The 24-hour fallback only sets the deadline of a newly created entry, which the next
        // lines overwrite anyway.
        long dur = rule != null ? rule.getDurationMillis() : 86400000L;
        ScheduleEntry entry = getOrInitEntry(dimLoc.toString(), dur);
        // Zero minutes sets the deadline to now, so the sweep runs on the next one-second check,
        // provided the dimension has an enabled rule.
        entry.nextSweepMillis = System.currentTimeMillis() + (minutes * 60000L);
        entry.sentWarnings.clear();
        save();
    }

    public static void testAllWarningsNow(ServerLevel level) {
        ResourceLocation dimLoc = level.dimension().location();
        DimensionRegenRule rule = RegenConfig.get().getRuleForDimension(dimLoc);
        if (rule == null) {
            // A temporary rule lasting "7d" is built only for this broadcast and is never stored.
            // broadcastWarning itself does not check isSendWarnings, so the messages go out
            // regardless.
            rule = new DimensionRegenRule(dimLoc.toString(), "7d", true);
        }
        for (int minutes : rule.getWarningTimesMinutes()) {
            broadcastWarning(level, rule, minutes);
        }
    }

    // ——————————————————————————————————————————————————————————————
    // Structure interne
    // ——————————————————————————————————————————————————————————————

    public static class ScheduleEntry {
        /**
         * Deadline as epoch milliseconds, compared against System.currentTimeMillis.
         */
        public long nextSweepMillis;
        /**
         * Warning minute values already announced for the current cycle.
         */
        public Set<Integer> sentWarnings = new HashSet<>();
    }
}
