/*
 * Checks the mod as a whole at startup and across a restart. Status answers on the console, the
 * default config is written at start and reload applies edits, and an unreadable config is left as
 * is while defaults apply. Timestamps, queue flags and the sweep schedule survive a second server
 * started on the same folder.
 */
package com.welterex.unclaimedchunkregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welterex.unclaimedchunkregen.config.RegenConfig;
import com.welterex.unclaimedchunkregen.engine.DimensionRegenScheduler;
import com.welterex.unclaimedchunkregen.engine.RegenQueue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnclaimedChunkRegenModTest {

    @Test
    void startedModAnswersStatusOnTheConsole(@TempDir Path dir) {
        try (RunningServer s = RunningServer.withFtbChunks(dir)) {
            String out = s.console("chunkregen status");
            assertTrue(out.contains("Actif : §atrue"), out);
            assertTrue(out.contains("FTB Chunks : §adétecté"), out);
            assertTrue(out.contains("Dimensions en whitelist"), out);
            for (String dim : new String[] {"minecraft:overworld", "minecraft:the_nether",
                    "minecraft:the_end", "allthemodium:mining"}) {
                assertTrue(out.contains("- " + dim), out);
            }
        }
    }

    @Test
    void startWritesDefaultConfigAndReloadReadsTheEditedFile(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("config/unclaimed_chunk_regen.json");
        try (RunningServer s = RunningServer.withFtbChunks(dir)) {
            String written = Files.readString(file);
            assertTrue(written.contains("\"maxChunksPerTick\": 2"), written);
            assertTrue(written.contains("allthemodium:mining"), written);

            // maxChunksPerTick goes from 2 to 5 in the file, and only reload makes RegenConfig
            // pick it up.
            Files.writeString(file, written.replace("\"maxChunksPerTick\": 2", "\"maxChunksPerTick\": 5"));
            assertTrue(s.console("chunkregen reload").contains("Configuration rechargée"));
            assertEquals(5, RegenConfig.get().getMaxChunksPerTick());
        }
    }

    @Test
    void unreadableConfigStaysOnDiskAndDefaultsApply(@TempDir Path dir) throws Exception {
        RunningServer.writeConfig(dir, "{ \"maxChunksPerTick\": 9, pas du json");
        try (RunningServer s = RunningServer.withFtbChunks(dir)) {
            // The malformed file is kept byte for byte, while the defaults (2 per tick, four
            // dimensions) are used.
            assertEquals("{ \"maxChunksPerTick\": 9, pas du json",
                    Files.readString(dir.resolve("config/unclaimed_chunk_regen.json")));
            assertEquals(2, RegenConfig.get().getMaxChunksPerTick());
            assertEquals(4, RegenConfig.get().getDimensions().size());
        }
    }

    @Test
    void timestampsQueueAndScheduleSurviveARestart(@TempDir Path dir) {
        ChunkPos wiped = new ChunkPos(100, 100);
        ChunkPos forced = new ChunkPos(300, 300);
        ChunkPos expiredLater = new ChunkPos(101, 101);
        long timestamp;
        long nextSweep;
        try (RunningServer s = RunningServer.withFtbChunks(dir)) {
            // Permission 4 lets both players run the force and schedule commands.
            ServerPlayer alice = s.join("alice", 100, 100, 4);
            ServerPlayer bob = s.join("bob", 300, 300, 4);
            s.tick(1);
            // 99,99 is one chunk diagonally from alice, inside her view, so the first tick gave it
            // a timestamp.
            timestamp = s.timestamps().getTimestamp(new ChunkPos(99, 99));
            assertTrue(timestamp > 0);

            // Un chunk wipé qui attend encore son retour, et un chunk forcé encore chargé.
            s.timestamps().setTimestamp(wiped, 1L);
            s.console("chunkregen checknow");
            // Alice leaving lets the expired 100,100 be wiped on the next tick.
            s.moveTo(alice, 1000, 1000);
            s.tick(1);
            assertTrue(RegenQueue.isWiped(s.overworld, wiped));
            // The forced testhere moves bob out of view, and moving him back keeps 300,300 loaded,
            // so it is flagged as forced but not wiped.
            s.as(bob, "chunkregen testhere true");
            s.moveTo(bob, 300, 300);
            // testauto 30 moves the overworld sweep 30 minutes ahead, and that due time is
            // recorded for comparison after the restart.
            s.as(bob, "chunkregen testauto 30");
            nextSweep = DimensionRegenScheduler.getOrInitEntry("minecraft:overworld", 0).nextSweepMillis;
            // Expiré après le dernier balayage : seul le balayage de démarrage le verra.
            s.timestamps().setTimestamp(expiredLater, 1L);
        }
        // The second server opens the same folder and must read back every value recorded above.
        try (RunningServer s = RunningServer.withFtbChunks(dir)) {
            assertEquals(timestamp, s.timestamps().getTimestamp(new ChunkPos(99, 99)));
            assertTrue(RegenQueue.isWiped(s.overworld, wiped));
            assertTrue(RegenQueue.isForce(s.overworld, forced));
            assertFalse(RegenQueue.isWiped(s.overworld, forced));
            assertTrue(RegenQueue.isQueued(s.overworld, expiredLater));
            assertEquals(nextSweep, DimensionRegenScheduler.getOrInitEntry("minecraft:overworld", 0).nextSweepMillis);
        }
    }
}
