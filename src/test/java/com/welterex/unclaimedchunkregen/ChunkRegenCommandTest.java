/*
 * Drives the chunkregen commands end to end through RunningServer. Each test joins players at
 * chosen chunk coordinates with a permission level, ticks once, then runs commands as a player and
 * checks the text that player received. Queue state is read back through RegenQueue, and effects
 * on disk through the chunk files that RunningServer locates.
 */
package com.welterex.unclaimedchunkregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welterex.unclaimedchunkregen.engine.RegenQueue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChunkRegenCommandTest {

    @Test
    void infoHereScheduleAndWarningCommands(@TempDir Path dir) {
        try (RunningServer s = RunningServer.withFtbChunks(dir)) {
            // Permission 3 is enough for every chunkregen subcommand used here; chunk 100,100 lies
            // far from the spawn area, so it starts unprotected.
            ServerPlayer op = s.join("op", 100, 100, 3);
            s.tick(1);
            String info = s.as(op, "chunkregen infohere");
            assertTrue(info.contains("Chunk : §e[100, 100]§r dans §bminecraft:overworld"), info);
            assertTrue(info.contains("Protection : §aaucune"), info);
            assertTrue(info.contains("En file de régénération : §7non"), info);
            // The age reads 0 h because the chunk was first tracked on the single tick just run.
            assertTrue(info.contains("Âge depuis 1er suivi / dernière regen : §e0 h"), info);

            // With no argument, testauto schedules the sweep one minute ahead.
            assertTrue(s.as(op, "chunkregen testauto").contains("Balayage programmé dans §e1 minute(s)"));
            // Trigger 90 moves the overworld sweep 90 minutes ahead, which status renders as "1h "
            // plus minutes. The nether keeps its own entry, and the mining dimension must not
            // appear in the listing.
            s.as(op, "chunkregen schedule trigger 90");
            String schedule = s.as(op, "chunkregen schedule status");
            assertTrue(schedule.contains("- minecraft:overworld§r | dans §e1h "), schedule);
            assertTrue(schedule.contains("- minecraft:the_nether§r | dans §e"), schedule);
            assertFalse(schedule.contains("allthemodium:mining"), schedule);

            // A timestamp of 1 ms after the epoch is far past any expiry. Chunk 500,500 is never
            // loaded, so the immediate sweep queues exactly this one chunk.
            s.timestamps().setTimestamp(new ChunkPos(500, 500), 1L);
            assertTrue(s.as(op, "chunkregen schedule trigger 0")
                    .contains("Balayage immédiat pour §bminecraft:overworld§a : 1 mis en file."));

            String warnings = s.as(op, "chunkregen testwarnings");
            // The five warnings arrive in decreasing order: index 1 carries 30 minutes and index 4
            // carries 1 minute.
            assertEquals(5, op.received.size(), warnings);
            assertTrue(op.received.get(1).contains("§c§l30 minute(s)"), warnings);
            assertTrue(op.received.get(4).contains("§c§l1 minute(s)"), warnings);
        }
    }

    @Test
    void testHereRefusesAProtectedChunkUnlessForcedThenRegeneratesIt(@TempDir Path dir) {
        try (RunningServer s = RunningServer.withFtbChunks(dir)) {
            ServerPlayer op = s.join("op", 0, 0, 3);
            s.tick(1);
            // The marker lives only in the old chunk data, so its absence later proves the chunk
            // was generated again.
            s.overworld.getChunkSource().getChunkNow(0, 0).getData().putString("maison", "op");
            assertTrue(s.as(op, "chunkregen testhere").contains("protégé (zone de spawn)"));
            assertFalse(RegenQueue.isQueued(s.overworld, new ChunkPos(0, 0)));

            assertTrue(s.as(op, "chunkregen testhere true").contains("(FORCÉ)"));
            // With view distance 2, chunk 0,0 is out of view only once the player's chunk x
            // exceeds 2.
            assertTrue(op.chunkPosition().x > 2, "déplacé hors de vue");
            s.tick(1);
            assertFalse(Files.exists(s.chunkFile("region", 0, 0)));
            // After the wipe, the moved player is put back at chunk 0,0, and the next tick reloads
            // that chunk fresh.
            assertEquals(new ChunkPos(0, 0), op.chunkPosition());
            s.tick(1);
            assertFalse(s.overworld.getChunkSource().getChunkNow(0, 0).getData().contains("maison"));
            assertFalse(RegenQueue.isQueued(s.overworld, new ChunkPos(0, 0)));
        }
    }

    @Test
    void testRadiusSkipsProtectedChunksAndCommandsNeedPermissionAndBounds(@TempDir Path dir) {
        try (RunningServer s = RunningServer.withFtbChunks(dir)) {
            ServerPlayer guest = s.join("guest", 100, 100, 2);
            ServerPlayer op = s.join("op", 100, 100, 3);
            s.tick(1);
            // A guest at permission 2 is not allowed the status node, so the dispatcher finds no
            // matching child and answers as for an unknown command.
            assertTrue(s.as(guest, "chunkregen status").contains("Commande inconnue"));
            // 11 is outside the 0 to 10 bounds, so the command fails before queueing anything.
            assertTrue(s.as(op, "chunkregen testradius 11").contains("entre 0 et 10"));
            assertEquals(0, RegenQueue.size(s.overworld));

            // Radius 1 around 100,100 covers x 99 to 101 and z 99 to 101, which is 9 chunks. The
            // one-chunk margin of the claim at 102,100 covers the x 101 column, so 3 are skipped
            // and 6 are queued.
            s.claimWithFtbChunks(102, 100);
            String out = s.as(op, "chunkregen testradius 1");
            assertTrue(out.contains("6 chunk(s) en file autour de [100, 100] (3 protégés ignorés)"), out);
            assertEquals(6, RegenQueue.size(s.overworld));

            // Hors de la zone, mais sa vue en atteint le bord : déplacé lui aussi.
            ServerPlayer bob = s.join("bob", 204, 200, 0);
            s.moveTo(op, 200, 200);
            s.as(op, "chunkregen testradius 2");
            // Radius 2 around 200,200 spans x 198 to 202. Bob at x 204 with view 2 sees x 202 to
            // 206, so he too must end up past x 210.
            assertTrue(bob.chunkPosition().x > 210, "déplacé hors de vue");
        }
    }
}
