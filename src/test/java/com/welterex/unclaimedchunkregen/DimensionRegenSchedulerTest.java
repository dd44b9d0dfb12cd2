/*
 * Exercises the per-dimension sweep schedule. A due dimension is swept, players are told before
 * and after, the next sweep moves about a day ahead, and the schedule file is written as soon as
 * entries exist. Warnings fire once per threshold and go only to players in a dimension whose
 * warnings are on.
 */
package com.welterex.unclaimedchunkregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welterex.unclaimedchunkregen.engine.DimensionRegenScheduler;
import com.welterex.unclaimedchunkregen.engine.RegenQueue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DimensionRegenSchedulerTest {

    @Test
    void dueDimensionIsSweptAnnouncedAndRescheduled(@TempDir Path dir) throws Exception {
        try (RunningServer s = RunningServer.withFtbChunks(dir)) {
            ServerPlayer alice = s.join("alice", 100, 100, 0);
            s.timestamps().setTimestamp(new ChunkPos(500, 500), 1L);
            // A due time 0 minutes ahead makes the sweep due at once; 20 ticks give it time to run
            // and report.
            DimensionRegenScheduler.setNextSweepMinutes(s.overworld, 0);
            s.tick(20);

            assertTrue(RegenQueue.isQueued(s.overworld, new ChunkPos(500, 500)));
            // Alice gets exactly the announcement and the result, which counts the one expired
            // chunk, 500,500.
            assertEquals(2, alice.received.size(), String.join("\n", alice.received));
            assertTrue(alice.received.get(0).contains("Mise en file des chunks non claim expirés"));
            assertTrue(alice.received.get(1).contains("1 chunk(s) mis en file"));
            long next = DimensionRegenScheduler.getOrInitEntry("minecraft:overworld", 0).nextSweepMillis;
            // Here getOrInitEntry reads the existing entry. A bound of 23 hours leaves slack under
            // the 24-hour default frequency.
            assertTrue(next > System.currentTimeMillis() + 23 * 3_600_000L, "24 h plus tard");
            // Chaque échéance créée est déjà sur le disque, sans attendre l'arrêt du serveur.
            assertTrue(Files.readString(dir.resolve("world/unclaimed_chunk_regen_data/dimension_schedule.json"))
                    .contains("minecraft:the_end"));
        }
    }

    @Test
    void warningsGoOutOncePerThresholdWhereTheyAreOn(@TempDir Path dir) {
        // The overworld warns at 30 and 5 minutes, and the nether has warnings turned off.
        RunningServer.writeConfig(dir, "{\"dimensions\": ["
                + "{\"dimension\": \"minecraft:overworld\", \"frequency\": \"24 hours\", \"warningTimesMinutes\": [30, 5]},"
                + "{\"dimension\": \"minecraft:the_nether\", \"frequency\": \"3 days\", \"sendWarnings\": false}]}");
        try (RunningServer s = RunningServer.withFtbChunks(dir)) {
            ServerPlayer alice = s.join("alice", 100, 100, 0);
            ServerPlayer bob = s.join("bob", 100, 100, 0);
            // Bob goes to block 1608, the centre of nether chunk 100,100.
            bob.teleportTo(s.server.getLevel(Level.NETHER), 1608, 64, 1608, Set.of(), 0, 0);
            // 20 minutes is under the 30-minute threshold and over the 5-minute one, so only the
            // 30-minute warning is due.
            DimensionRegenScheduler.setNextSweepMinutes(s.overworld, 20);
            DimensionRegenScheduler.setNextSweepMinutes(bob.serverLevel(), 20);
            s.tick(40);

            assertEquals(1, alice.received.size(), String.join("\n", alice.received));
            assertTrue(alice.received.get(0).contains("30 minute(s)"));
            // Bob, standing in the nether, gets nothing, not even the overworld warning alice
            // received.
            assertEquals(List.of(), bob.received);
        }
    }
}
