/*
 * Checks the ProtectionReason that ClaimGuard.inspect gives single chunks. The cases are FTB
 * Chunks claims and their one-chunk margin, the spawn area, force-loaded chunks, and a stopped FTB
 * claim manager. Without FTB Chunks, the config option decides, and Open Parties and Claims claims
 * still protect. A last test shows that a queued chunk claimed before its wipe leaves the queue
 * with its region file intact.
 */
package com.welterex.unclaimedchunkregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welterex.unclaimedchunkregen.claim.ClaimGuard;
import com.welterex.unclaimedchunkregen.claim.ProtectionReason;
import com.welterex.unclaimedchunkregen.engine.RegenQueue;

import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xaero.pac.common.server.api.OpenPACServerAPI;

class ClaimGuardTest {

    /**
     * ClaimGuard.beginTick is called before every inspect, so no two assertions share one tick's
     * sequence of calls.
     */
    private static ProtectionReason inspect(RunningServer s, int chunkX, int chunkZ) {
        ClaimGuard.beginTick();
        return ClaimGuard.inspect(s.overworld, new ChunkPos(chunkX, chunkZ));
    }

    @Test
    void claimsMarginSpawnAndForceloadProtect(@TempDir Path dir) {
        try (RunningServer s = RunningServer.withFtbChunks(dir)) {
            s.claimWithFtbChunks(50, 50);
            assertEquals(ProtectionReason.CLAIMED, inspect(s, 50, 50));
            // The diagonal neighbour 51,49 falls in the margin, while 52,50, two chunks away, is
            // unprotected.
            assertEquals(ProtectionReason.MARGIN, inspect(s, 51, 49));
            assertEquals(ProtectionReason.NONE, inspect(s, 52, 50));
            // Un claim voisin passe avant le claim exact.
            s.claimWithFtbChunks(50, 51);
            assertEquals(ProtectionReason.MARGIN, inspect(s, 50, 50));

            // Here 8,-8 is inside the spawn area and 9,0 is outside it.
            assertEquals(ProtectionReason.SPAWN, inspect(s, 8, -8));
            assertEquals(ProtectionReason.NONE, inspect(s, 9, 0));
            s.overworld.setChunkForced(60, 60, true);
            assertEquals(ProtectionReason.FORCE_LOADED, inspect(s, 60, 60));

            FTBChunksAPI.api().stopManager();
            // With the FTB manager stopped, an unclaimed chunk reports CLAIM_API_FAILURE rather
            // than NONE.
            assertEquals(ProtectionReason.CLAIM_API_FAILURE, inspect(s, 70, 70));
        }
    }

    @Test
    void withoutFtbChunksTheOptionDecidesAndOpenPacClaimsStillProtect(@TempDir Path dir) {
        try (RunningServer s = new RunningServer(dir, "openpartiesandclaims")) {
            // The server is started without ftbchunks, so the default config protects every chunk
            // with FTB_MISSING.
            assertEquals(ProtectionReason.FTB_MISSING, inspect(s, 40, 40));
        }
        RunningServer.writeConfig(dir, "{\"protectIfFTBChunksMissing\": false}");
        try (RunningServer s = new RunningServer(dir, "openpartiesandclaims")) {
            OpenPACServerAPI.get(s.server).getServerClaimsManager().claim(Level.OVERWORLD.location(), 40, 40);
            // Both the claimed chunk and its diagonal neighbour 41,41 report OPAC_CLAIMED, while
            // 42,40, two away, reports NONE.
            assertEquals(ProtectionReason.OPAC_CLAIMED, inspect(s, 40, 40));
            assertEquals(ProtectionReason.OPAC_CLAIMED, inspect(s, 41, 41));
            assertEquals(ProtectionReason.NONE, inspect(s, 42, 40));
        }
    }

    @Test
    void queuedChunkThatBecameProtectedLeavesTheQueueUnwiped(@TempDir Path dir) {
        try (RunningServer s = RunningServer.withFtbChunks(dir)) {
            ServerPlayer alice = s.join("alice", 100, 100, 0);
            s.tick(1);
            s.timestamps().setTimestamp(new ChunkPos(100, 100), 1L);
            s.console("chunkregen checknow");
            assertTrue(RegenQueue.isQueued(s.overworld, new ChunkPos(100, 100)));

            // The claim comes after queueing. Once alice leaves and a tick runs, the chunk is
            // dropped from the queue instead of being wiped.
            s.claimWithFtbChunks(100, 100);
            s.moveTo(alice, 1000, 1000);
            s.tick(1);
            assertFalse(RegenQueue.isQueued(s.overworld, new ChunkPos(100, 100)));
            assertTrue(Files.exists(s.chunkFile("region", 100, 100)));
        }
    }
}
