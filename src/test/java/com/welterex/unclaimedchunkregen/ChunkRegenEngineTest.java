/*
 * Follows a chunk through the regeneration cycle over server ticks. A loaded chunk gets a
 * timestamp, an expired one is queued, and a queued chunk has its region, poi and entities files
 * deleted a few per tick once no player is close. When reloaded, it returns without its old data
 * or entities. A timestamp of 1L is the way each test makes a chunk expired.
 */
package com.welterex.unclaimedchunkregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welterex.unclaimedchunkregen.engine.RegenQueue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChunkRegenEngineTest {

    /**
     * The entity stands 4 blocks into the chunk on both axes at y 64, so it is counted for that
     * chunk.
     */
    private static Entity summon(RunningServer s, int chunkX, int chunkZ) {
        Entity entity = new Entity(UUID.randomUUID(), new Vec3(chunkX * 16 + 4, 64, chunkZ * 16 + 4));
        s.overworld.addFreshEntity(entity);
        return entity;
    }

    /**
     * The box spans the chunk's 16 by 16 columns from y -64 to 320, and players are excluded so
     * only summoned entities count.
     */
    private static int nonPlayerEntities(RunningServer s, int chunkX, int chunkZ) {
        return s.overworld.getEntitiesOfClass(Entity.class, new AABB(chunkX * 16, -64, chunkZ * 16,
                chunkX * 16 + 16, 320, chunkZ * 16 + 16), e -> !(e instanceof Player)).size();
    }

    @Test
    void loadedChunkGetsATimestampAndAnExpiredOneIsQueued(@TempDir Path dir) {
        try (RunningServer s = RunningServer.withFtbChunks(dir)) {
            // This is set before anyone joins. When alice's view of 2 chunks loads 102,100, the
            // stale value is already expired and the chunk is queued. 100,100, with no earlier
            // timestamp, just gets a fresh one.
            s.timestamps().setTimestamp(new ChunkPos(102, 100), 1L);
            s.join("alice", 100, 100, 0);
            s.tick(1);
            assertTrue(s.timestamps().getTimestamp(new ChunkPos(100, 100)) > 1L);
            assertFalse(RegenQueue.isQueued(s.overworld, new ChunkPos(100, 100)));
            assertTrue(RegenQueue.isQueued(s.overworld, new ChunkPos(102, 100)));
        }
    }

    @Test
    void expiredChunkIsWipedFromDiskWithinBudgetThenRegenerated(@TempDir Path dir) {
        try (RunningServer s = RunningServer.withFtbChunks(dir)) {
            ServerPlayer alice = s.join("alice", 100, 100, 0);
            s.tick(1);
            s.overworld.getChunkSource().getChunkNow(100, 100).getData().putString("maison", "alice");
            // Block 1604 lies in chunk 100 (1604 / 16 = 100.25), so the point of interest and the
            // summoned entity give this chunk its poi and entities files.
            s.overworld.getPoiManager().add(new BlockPos(1604, 70, 1604), "lit");
            summon(s, 100, 100);
            for (int x = 98; x <= 102; x++) s.timestamps().setTimestamp(new ChunkPos(x, 100), 1L);
            // Moving alice away lets all five chunks unload; the loop below checks that 100,100
            // has all three files before any wipe.
            s.moveTo(alice, 1000, 1000);
            s.tick(1);
            for (String folder : new String[] {"region", "poi", "entities"}) {
                assertTrue(Files.exists(s.chunkFile(folder, 100, 100)), folder);
            }

            // Five chunks, x 98 to 102 on z 100, have an expired timestamp, and all five are
            // queued.
            assertTrue(s.console("chunkregen checknow").contains("5 expirés examinés, 5 mis en file"));
            s.tick(1);
            int wiped = 0;
            for (int x = 98; x <= 102; x++) if (!Files.exists(s.chunkFile("region", x, 100))) wiped++;
            // The first tick wipes only 2 of the 5, the default per-tick budget.
            assertEquals(2, wiped, "maxChunksPerTick = 2");
            // Two more ticks finish the remaining 3 (2 then 1), so 100,100 is surely wiped by now.
            s.tick(2);
            for (String folder : new String[] {"region", "poi", "entities"}) {
                assertFalse(Files.exists(s.chunkFile(folder, 100, 100)), folder);
            }
            assertTrue(RegenQueue.isWiped(s.overworld, new ChunkPos(100, 100)));
            // 100,101 never got an old timestamp, so its file is kept.
            assertTrue(Files.exists(s.chunkFile("region", 100, 101)), "non expiré");

            // Une entité apparue pendant la génération est retirée au chargement.
            NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ChunkEvent.Load.class, event -> {
                if (event.getLevel() == s.overworld && event.getChunk().getPos().equals(new ChunkPos(100, 100))) {
                    summon(s, 100, 100);
                }
            });
            // Returning alice reloads 100,100. The marker is gone, the chunk leaves the queue, and
            // a new timestamp replaces 1L.
            s.moveTo(alice, 100, 100);
            s.tick(1);
            assertFalse(s.overworld.getChunkSource().getChunkNow(100, 100).getData().contains("maison"));
            assertFalse(RegenQueue.isQueued(s.overworld, new ChunkPos(100, 100)));
            assertTrue(s.timestamps().getTimestamp(new ChunkPos(100, 100)) > 1L);
            assertEquals(0, nonPlayerEntities(s, 100, 100));
            // ... et de nouveau deux ticks plus tard.
            summon(s, 100, 100);
            // This entity is added without any chunk load, and it is removed as well within two
            // ticks.
            s.tick(2);
            assertEquals(0, nonPlayerEntities(s, 100, 100));
        }
    }

    @Test
    void playerWithinSafeRadiusHoldsTheWipeBack(@TempDir Path dir) {
        try (RunningServer s = RunningServer.withFtbChunks(dir)) {
            ServerPlayer alice = s.join("alice", 203, 200, 0);
            s.tick(1);
            s.overworld.getChunkSource().getChunkNow(203, 200).getData().putString("maison", "alice");
            summon(s, 203, 200);
            s.timestamps().setTimestamp(new ChunkPos(203, 200), 1L);
            // À 3 chunks : hors de la vue (2), dans le rayon de sécurité (3).
            s.moveTo(alice, 200, 200);
            s.tick(1);
            s.console("chunkregen checknow");
            // Three ticks would cover the per-tick budget for one chunk, yet the file stays and
            // the wiped flag stays false while alice is within the safe radius.
            s.tick(3);
            assertTrue(Files.exists(s.chunkFile("region", 203, 200)));
            assertFalse(RegenQueue.isWiped(s.overworld, new ChunkPos(203, 200)));

            // Rechargé avant d'être effacé : il reste en file, avec ses données et son entité.
            s.moveTo(alice, 201, 200);
            // At 2 chunks the chunk is back in view, so after three ticks it is still queued and
            // keeps both its marker and its entity.
            s.tick(3);
            assertTrue(RegenQueue.isQueued(s.overworld, new ChunkPos(203, 200)));
            assertTrue(s.overworld.getChunkSource().getChunkNow(203, 200).getData().contains("maison"));
            assertEquals(1, nonPlayerEntities(s, 203, 200));

            // At x 190, chunk 203 is 13 chunks away, beyond the safe radius, and a single tick
            // wipes it.
            s.moveTo(alice, 190, 200);
            s.tick(1);
            assertFalse(Files.exists(s.chunkFile("region", 203, 200)));
        }
    }
}
