package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import it.unimi.dsi.fastutil.longs.LongSets;

/**
 * Stand-in du serveur Minecraft 1.21.1 : les trois mondes vanilla dans un dossier de monde, les
 * joueurs, les commandes, et le cycle démarrage / tick / arrêt qui publie les événements NeoForge.
 * Sa console écrit sur la sortie standard.
 */
public class MinecraftServer implements CommandSource {

    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, worldDir));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, worldDir.resolve("DIM-1")));
        levels.put(Level.END, new ServerLevel(this, Level.END, worldDir.resolve("DIM1")));
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    /** La console : au spawn de l'overworld, permission 4. */
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel overworld = overworld();
        BlockPos spawn = overworld.getSharedSpawnPos();
        return new CommandSourceStack(this, new Vec3(spawn.x(), spawn.y(), spawn.z()), overworld, 4, this);
    }

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println(message.getString());
    }

    /** Hôte : enregistrement des commandes, puis démarrage. */
    public void start() {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** Hôte : un tick, où chaque monde charge et décharge ses chunks avant ServerTickEvent.Post. */
    public void tickServer() {
        // Chunks load and unload synchronously, all before Post; Minecraft spreads this work over
        // ticks and threads.
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
        // No ServerTickEvent.Pre is posted, while NeoForge posts one before each tick.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Hôte : arrêt, puis déchargement (et sauvegarde) de tous les chunks. */
    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerLevel level : levels.values()) {
            level.getChunkSource().keepLoaded(LongSets.EMPTY_SET);
        }
    }
}
