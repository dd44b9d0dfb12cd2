/*
 * Builds the mod and a server inside a temporary folder, first recording the given mods plus this
 * one as loaded. It starts or stops the FTB Chunks manager to match. Helpers tick the server,
 * place and move players by chunk, run commands as console or player and return their output, read
 * overworld timestamps, locate chunk files and claim with FTB Chunks. Close stops the server and
 * unregisters the mod from the global NeoForge bus.
 */
package com.welterex.unclaimedchunkregen;

import com.welterex.unclaimedchunkregen.data.ChunkTimestampManager;

import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Le mod construit comme NeoForge le fait, sur le serveur stand-in démarré dans un dossier
 * (distance de vue 2 : 25 chunks chargés par joueur).
 */
final class RunningServer implements AutoCloseable {

    final Path dir;
    final UnclaimedChunkRegenMod mod;
    final MinecraftServer server;
    final ServerLevel overworld;

    /**
     * The game directory and mod list are set before the mod is built, and the FTB manager state
     * before start, so both are in place when the mod and server start up.
     */
    RunningServer(Path dir, String... otherMods) {
        this.dir = dir;
        // List.of gives an immutable list, so it is copied before this mod's id is appended.
        List<String> mods = new ArrayList<>(List.of(otherMods));
        mods.add("unclaimedchunkregen");
        FMLPaths.setGameDir(dir);
        ModList.setLoaded(mods);
        mod = new UnclaimedChunkRegenMod(BusBuilder.builder().build());
        server = new MinecraftServer(dir.resolve("world"));
        overworld = server.overworld();
        server.getPlayerList().setViewDistance(2);
        if (mods.contains("ftbchunks")) {
            FTBChunksAPI.api().startManager();
        } else {
            FTBChunksAPI.api().stopManager();
        }
        server.start();
    }

    /** Le cas ordinaire : FTB Chunks chargé, sans claim. */
    static RunningServer withFtbChunks(Path dir) {
        return new RunningServer(dir, "ftbchunks");
    }

    /**
     * Tests call this before constructing a server, so the mod finds the JSON when it starts. The
     * text is written verbatim, even when it is not valid JSON.
     */
    static void writeConfig(Path dir, String json) {
        try {
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/unclaimed_chunk_regen.json"), json);
        } catch (IOException e) {
            // This is wrapped unchecked so test code need not declare IOException.
            throw new UncheckedIOException(e);
        }
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer();
    }

    ServerPlayer join(String name, int chunkX, int chunkZ, int permission) {
        // The player is placed at the centre of the chunk, block +8 on x and z; for example, chunk
        // 100 becomes block 1608.
        ServerPlayer player = new ServerPlayer(server, overworld, name,
                new Vec3(chunkX * 16 + 8, 64, chunkZ * 16 + 8), permission);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    void moveTo(ServerPlayer player, int chunkX, int chunkZ) {
        player.teleportTo(player.serverLevel(), chunkX * 16 + 8, 64, chunkZ * 16 + 8, Set.of(), 0, 0);
    }

    /** Exécute une commande en console et rend ce qu'elle a affiché. */
    String console(String command) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
        } finally {
            System.setOut(stdout);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** Exécute une commande en tant que joueur et rend les messages qu'il a reçus. */
    String as(ServerPlayer player, String command) {
        // Earlier messages are cleared first, so the result holds only this command's output.
        player.received.clear();
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
        return String.join("\n", player.received);
    }

    ChunkTimestampManager.DimensionTimestamps timestamps() {
        return ChunkTimestampManager.getForDimension(overworld);
    }

    /** Fichier de l'overworld pour ce chunk, dans region, poi ou entities. */
    Path chunkFile(String folder, int chunkX, int chunkZ) {
        // For example, region chunk 100,100 resolves to world/region/c.100.100.txt.
        return dir.resolve("world").resolve(folder).resolve("c." + chunkX + "." + chunkZ + ".txt");
    }

    void claimWithFtbChunks(int chunkX, int chunkZ) {
        FTBChunksAPI.api().getManager().claim(new ChunkDimPos(Level.OVERWORLD, chunkX, chunkZ));
    }

    @Override
    public void close() {
        server.stop();
        NeoForge.EVENT_BUS.unregister(mod);
    }
}
