package com.welterex.unclaimedchunkregen.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/**
 * État d'une demande d'évacuation joueurs de N chunks : positions sauvegardées
 * des joueurs déplacés, chunks cibles et délai maximal.
 */
public final class PlayerEvacSession {

    /** Position sauvegardée d'un joueur (UUID + monde portés par la session). */
    public static final class SavedPlayer {
        public final UUID id;
        public final Vec3 position;
        public final float yRot;
        public final float xRot;

        /**
         * Captures position and rotation at construction time; later movement of the player is not
         * reflected.
         */
        public SavedPlayer(ServerPlayer player) {
            this.id = player.getUUID();
            this.position = player.position();
            this.yRot = player.getYRot();
            this.xRot = player.getXRot();
        }
    }

    public final ServerLevel level;
    public final List<ChunkPos> targets;
    public final List<SavedPlayer> players;
    public final int timeoutTicks;

    /** Âge de la session en ticks et indicateur de phase de retour. */
    public int age;
    public boolean returning;

    public PlayerEvacSession(ServerLevel level, List<ChunkPos> targets,
            List<SavedPlayer> players, int timeoutTicks) {
        this.level = level;
        // Targets are copied to an immutable list, while players stays the caller's list and may
        // still be changed.
        this.targets = List.copyOf(targets);
        this.players = players;
        this.timeoutTicks = timeoutTicks;
    }

    /** Toutes les cibles sont déchargées ? */
    public boolean allUnloaded() {
        for (ChunkPos pos : targets) {
            // getChunkNow only inspects chunks already loaded and never triggers a load, so
            // polling this has no side effects.
            if (level.getChunkSource().getChunkNow(pos.x, pos.z) != null) return false;
        }
        return true;
    }

    /** Joueurs actuellement connectés dont la vue chevauche la zone des cibles. */
    public static List<ServerPlayer> playersWhoSee(ServerLevel level,
            ChunkPos center, int radiusChunks) {
        List<ServerPlayer> out = new ArrayList<>();
        // Chebyshev radius of the area plus view distance + 2, so every player whose view reaches
        // any chunk of the area is included.
        int reach = radiusChunks + level.getServer().getPlayerList().getViewDistance() + 2;
        for (ServerPlayer player : level.players()) {
            if (Math.max(Math.abs(player.chunkPosition().x - center.x),
                    Math.abs(player.chunkPosition().z - center.z)) <= reach) {
                out.add(player);
            }
        }
        return out;
    }

    /** Téléporte un joueur dans une zone sûre, loin de la zone de la session. */
    public static void teleportAway(ServerPlayer player, ServerLevel level,
            ChunkPos avoidCenter, int avoidRadius) {
        int view = level.getServer().getPlayerList().getViewDistance() + 5;
        // Each coordinate is shifted by this many blocks. With view 10 and radius 3: (15+3+2)*16 =
        // 320 blocks.
        int offset = (view + avoidRadius + 2) * 16;
        double x = player.getX() + offset;
        double z = player.getZ() + offset;
        double y = player.getY();
        // >> 4 converts a block coordinate to a chunk coordinate, flooring correctly for negative
        // values.
        ChunkPos dest = new ChunkPos((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
        if (Math.max(Math.abs(dest.x - avoidCenter.x), Math.abs(dest.z - avoidCenter.z)) <= avoidRadius + view) {
            // Repli opposé si le décalage est tombé trop près.
            x = player.getX() - offset;
            z = player.getZ() - offset;
        }
        // An empty relative-flag set makes the coordinates absolute, and the current facing is
        // kept.
        player.teleportTo(level, x, y, z, Set.of(), player.getYRot(), player.getXRot());
    }

    /** Retour à la position sauvegardée (téléportation classique). */
    public static void teleportBack(ServerPlayer player, SavedPlayer saved, ServerLevel level) {
        player.teleportTo(level, saved.position.x, saved.position.y, saved.position.z,
                Set.of(), saved.yRot, saved.xRot);
    }
}
