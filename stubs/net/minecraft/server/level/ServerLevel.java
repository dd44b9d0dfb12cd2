package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.phys.AABB;

/**
 * Stand-in d'un monde serveur Minecraft 1.21.1 : ses chunks (dossier region), ses points
 * d'intérêt (poi), ses entités (entities), ses chunks forcés et son spawn. À chaque tick il garde
 * chargés exactement les chunks à portée de vue de ses joueurs et les chunks forcés.
 */
public class ServerLevel extends Level {

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final PoiManager poiManager;
    private final PersistentEntitySectionManager<Entity> entityManager;
    private final LongSet forcedChunks = new LongOpenHashSet();
    private BlockPos spawnPos = new BlockPos(0, 64, 0);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path folder) {
        super(dimension);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, new ChunkMap(folder.resolve("region")));
        this.poiManager = new PoiManager(folder.resolve("poi"));
        this.entityManager = new PersistentEntitySectionManager<>(Entity::new, folder.resolve("entities"));
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public LongSet getForcedChunks() {
        return forcedChunks;
    }

    /** Hôte : force (ou libère) le chargement d'un chunk. */
    public void setChunkForced(int x, int z, boolean forced) {
        if (forced) {
            forcedChunks.add(ChunkPos.asLong(x, z));
        } else {
            forcedChunks.remove(ChunkPos.asLong(x, z));
        }
    }

    public BlockPos getSharedSpawnPos() {
        return spawnPos;
    }

    public void setDefaultSpawnPos(BlockPos pos) {
        this.spawnPos = pos;
    }

    public PoiManager getPoiManager() {
        return poiManager;
    }

    PersistentEntitySectionManager<Entity> entities() {
        return entityManager;
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.serverLevel() == this) out.add(player);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<Entity> all = new ArrayList<>(entityManager.getAll());
        all.addAll(players());
        List<T> out = new ArrayList<>();
        for (Entity entity : all) {
            if (type.isInstance(entity) && box.contains(entity.position()) && filter.test(type.cast(entity))) {
                out.add(type.cast(entity));
            }
        }
        return out;
    }

    /**
     * The same for every dimension here, while in Minecraft only the overworld spans -64 to 320
     * and the Nether and End span 0 to 256.
     */
    public int getMinBuildHeight() {
        return -64;
    }

    public int getMaxBuildHeight() {
        return 320;
    }

    public int getMinSection() {
        return getMinBuildHeight() >> 4;
    }

    public int getMaxSection() {
        return getMaxBuildHeight() >> 4;
    }

    /** Hôte : ajoute une entité (non joueur) au monde. */
    public void addFreshEntity(Entity entity) {
        entityManager.add(entity);
    }

    /** Hôte : charge ce qui manque autour des joueurs et des chunks forcés, décharge le reste. */
    public void tick() {
        int view = server.getPlayerList().getViewDistance();
        // Loads exactly a (2·view+1)² square per player plus each forced chunk on its own, so view
        // 10 gives 441 chunks per player, while Minecraft's ticket system also loads border chunks
        // around these at lower stages.
        LongSet wanted = new LongOpenHashSet(forcedChunks);
        for (ServerPlayer player : players()) {
            ChunkPos center = player.chunkPosition();
            for (int dx = -view; dx <= view; dx++) {
                for (int dz = -view; dz <= view; dz++) {
                    wanted.add(ChunkPos.asLong(center.x + dx, center.z + dz));
                }
            }
        }
        chunkSource.keepLoaded(wanted);
    }
}
