package example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.welterex.unclaimedchunkregen.UnclaimedChunkRegenMod;

import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

import xaero.pac.common.server.api.OpenPACServerAPI;

/**
 * Serveur d'exemple (stand-in de NeoForge et du serveur dédié) : charge ce seul mod comme NeoForge
 * le ferait, démarre le serveur stand-in, le fait tourner à 20 ticks par seconde et lit les lignes
 * de la console sur l'entrée standard. Arguments : [dossier du serveur, run/ par défaut]
 * [--mods=ftbchunks,openpartiesandclaims : les autres mods chargés, ftbchunks par défaut].
 */
public final class ExampleServer {

    private ExampleServer() {
    }

    public static void main(String[] args) throws InterruptedException {
        // Les journaux du mod restent visibles même sous « mvn -q ».
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        Path dir = Path.of("run");
        List<String> mods = new ArrayList<>(List.of("unclaimedchunkregen", "ftbchunks"));
        for (String arg : args) {
            if (arg.startsWith("--mods=")) {
                mods = new ArrayList<>(List.of("unclaimedchunkregen"));
                for (String id : arg.substring("--mods=".length()).split(",")) {
                    if (!id.isBlank()) mods.add(id.trim());
                }
            } else {
                dir = Path.of(arg);
            }
        }
        FMLPaths.setGameDir(dir);
        ModList.setLoaded(mods);
        new UnclaimedChunkRegenMod(BusBuilder.builder().build());
        MinecraftServer server = new MinecraftServer(dir.resolve("world"));
        if (ModList.get().isLoaded("ftbchunks")) FTBChunksAPI.api().startManager();
        server.start();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line.trim());
            } catch (IOException e) {
                System.out.println("Lecture de la console impossible : " + e);
            }
            // Reaching the end of input stops the server here, while Minecraft's console reader
            // just ends at end of input and the server keeps running.
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();

        while (true) {
            long tickStart = System.nanoTime();
            // Une ligne par tick, comme tapée à la console.
            String line = lines.poll();
            // Only one queued line is taken per tick, while Minecraft's dedicated server runs
            // every queued console line in the same tick.
            if ("stop".equals(line)) {
                server.stop();
                printMessages(server);
                return;
            }
            if (line != null && !line.isEmpty()) runLine(server, line);
            server.tickServer();
            printMessages(server);
            long sleepMillis = 50 - (System.nanoTime() - tickStart) / 1_000_000L;
            if (sleepMillis > 0) Thread.sleep(sleepMillis);
        }
    }

    private static void runLine(MinecraftServer server, String line) {
        String[] w = line.split("\\s+");
        try {
            switch (w[0]) {
                // Every player who joins gets permission level 4, the level of an operator, while
                // Minecraft gives level 0 to players who are not operators.
                case "join" -> server.getPlayerList().placeNewPlayer(new ServerPlayer(server, level(server, w, 4),
                        w[1], new Vec3(Double.parseDouble(w[2]), 64, Double.parseDouble(w[3])), 4));
                case "tp" -> player(server, w[1]).teleportTo(level(server, w, 4),
                        Double.parseDouble(w[2]), 64, Double.parseDouble(w[3]), Set.of(), 0, 0);
                case "leave" -> server.getPlayerList().remove(player(server, w[1]));
                case "as" -> server.getCommands().performPrefixedCommand(
                        player(server, w[1]).createCommandSourceStack(), line.split("\\s+", 3)[2]);
                case "claim" -> {
                    ServerLevel level = level(server, w, 4);
                    int x = Integer.parseInt(w[2]);
                    int z = Integer.parseInt(w[3]);
                    if (w[1].equals("ftbchunks")) {
                        FTBChunksAPI.api().getManager().claim(new ChunkDimPos(level.dimension(), x, z));
                    } else if (w[1].equals("openpartiesandclaims")) {
                        OpenPACServerAPI.get(server).getServerClaimsManager().claim(level.dimension().location(), x, z);
                    } else {
                        throw new IllegalArgumentException("mod de claims inconnu : " + w[1]);
                    }
                }
                case "forceload" -> server.overworld().setChunkForced(Integer.parseInt(w[1]), Integer.parseInt(w[2]), true);
                case "summon" -> server.overworld().addFreshEntity(new Entity(UUID.randomUUID(),
                        new Vec3(Double.parseDouble(w[1]), 64, Double.parseDouble(w[2]))));
                default -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
            }
        } catch (RuntimeException e) {
            System.out.println("Ligne refusée (" + e + ") : " + line);
        }
    }

    /** La dimension donnée en position {@code index}, l'overworld par défaut. */
    private static ServerLevel level(MinecraftServer server, String[] w, int index) {
        if (w.length <= index) return server.overworld();
        ServerLevel level = server.getLevel(new ResourceKey<>(ResourceLocation.parse(w[index])));
        if (level == null) throw new IllegalArgumentException("dimension inconnue : " + w[index]);
        return level;
    }

    private static ServerPlayer player(MinecraftServer server, String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException("joueur inconnu : " + name);
        return player;
    }

    private static void printMessages(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            for (String message : player.received) System.out.println("[" + player.getName() + "] " + message);
            player.received.clear();
        }
    }
}
