package com.welterex.unclaimedchunkregen;

import com.welterex.unclaimedchunkregen.command.ChunkRegenCommand;
import com.welterex.unclaimedchunkregen.config.RegenConfig;
import com.welterex.unclaimedchunkregen.data.ChunkTimestampManager;
import com.welterex.unclaimedchunkregen.engine.ChunkRegenEngine;
import com.welterex.unclaimedchunkregen.engine.DimensionRegenScheduler;
import com.welterex.unclaimedchunkregen.engine.RegenQueue;

import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Point d'entree du mod Unclaimed Chunks Regenerator.
 *
 * <h2>Architecture serveur uniquement</h2>
 * Le mod n'utilise que les evenements serveur : il n'enregistre aucun
 * handler client-only.
 *
 * <h2>Flux operationnel</h2>
 * <ol>
 *   <li>{@link ServerAboutToStartEvent} : chargement config + tous les stockages
 *       persistants ({@link ChunkTimestampManager}, {@link DimensionRegenScheduler},
 *       {@link RegenQueue}).</li>
 *   <li>{@link ServerStartedEvent} : demarrage du moteur
 *       ({@link ChunkRegenEngine#onServerStarted}).</li>
 *   <li>Chaque {@link ServerTickEvent.Post} : {@link ChunkRegenEngine#tick}
 *       puis {@link DimensionRegenScheduler#tick}.</li>
 *   <li>{@link ChunkEvent.Load} / {@link ChunkEvent.Unload} : suivi des chunks
 *       charges.</li>
 *   <li>{@link ServerStoppingEvent} : arret propre, sauvegarde explicite.</li>
 * </ol>
 */
@Mod("unclaimedchunkregen")
public class UnclaimedChunkRegenMod {

    private static final Logger LOGGER = LoggerFactory.getLogger("UnclaimedChunkRegen");

    public UnclaimedChunkRegenMod(IEventBus modEventBus) {
        LOGGER.info("Initialisation de Unclaimed Chunks Regenerator 1.1.0 "
                + "(serveur uniquement, moteur wipe + worldgen vanilla).");

        // Charge la configuration le plus tot possible.
        RegenConfig.load(FMLPaths.CONFIGDIR.get());

        // Registers this instance on the game bus, so every @SubscribeEvent method below runs for
        // server lifecycle, tick, chunk and command events; the mod event bus passed in is not
        // used for these handlers.
        NeoForge.EVENT_BUS.register(this);
    }

    // ------------------------------------------------------------------
    // Cycle de vie serveur
    // ------------------------------------------------------------------

    /** Avant demarrage : charge la configuration et les donnees persistantes. */
    @SubscribeEvent
    public void onServerAboutToStart(ServerAboutToStartEvent event) {
        // Every persistent store is rooted in the world folder, so each world keeps its own
        // timestamps, schedule and queue.
        Path worldDir = event.getServer().getWorldPath(LevelResource.ROOT);

        // All three stores are initialised before the server starts, so the engine started in
        // onServerStarted always finds them loaded.
        ChunkTimestampManager.init(worldDir);
        DimensionRegenScheduler.init(worldDir);
        RegenQueue.init(worldDir);

        // Relit la config au cas ou elle aurait ete modifiee entre-temps.
        RegenConfig.load(FMLPaths.CONFIGDIR.get());
        // The queue size is read after RegenQueue.init, so it reports what was restored from disk.
        LOGGER.info("Données chargées depuis {} (file persistante : {} chunk(s)).",
                worldDir, RegenQueue.totalSize());
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // The engine starts only once the server is fully started, after the stores were loaded in
        // onServerAboutToStart.
        ChunkRegenEngine.onServerStarted(event.getServer());
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        LOGGER.info("Arrêt : sauvegarde des horodatages, du calendrier et de la file...");
        // Saving happens while the server is stopping, before the levels are closed.
        ChunkRegenEngine.onServerStopping();
    }

    // ------------------------------------------------------------------
    // Boucle de tick serveur : execution du moteur de regeneration
    // ------------------------------------------------------------------

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // Execute d'abord le moteur, puis le scheduler des wipes planifies.
        ChunkRegenEngine.tick(event.getServer());
        // The scheduler runs after the engine within the same tick, so wipes it triggers are
        // processed by the engine on a later tick.
        DimensionRegenScheduler.tick(event.getServer());
    }

    // ------------------------------------------------------------------
    // Suivi des chunks : chargement / dechargement
    // ------------------------------------------------------------------

    @SubscribeEvent
    public void onChunkLoad(ChunkEvent.Load event) {
        // Only server levels are tracked; client-side and non-ServerLevel loads are ignored.
        if (event.getLevel().isClientSide()
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Un LevelChunk est considere comme un chunk pleinement charge.
        boolean full = event.getChunk() instanceof LevelChunk;
        // Proto-chunks that are still being generated also fire Load; they are passed with
        // full=false so the engine can tell them apart.
        ChunkRegenEngine.onChunkLoaded(level, event.getChunk().getPos(), full);
    }

    @SubscribeEvent
    public void onChunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel().isClientSide()
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Unload carries no full flag: every server-side unload is reported.
        ChunkRegenEngine.onChunkUnloaded(level, event.getChunk().getPos());
    }

    // ------------------------------------------------------------------
    // Commandes
    // ------------------------------------------------------------------

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // Called on each command registration event, so commands are re-registered when the
        // dispatcher is rebuilt.
        ChunkRegenCommand.register(event.getDispatcher());
    }
}
