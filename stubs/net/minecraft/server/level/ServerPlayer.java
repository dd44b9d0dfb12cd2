package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Stand-in de Minecraft 1.21.1 : un joueur connecté, son monde, sa permission et ses messages reçus. */
public class ServerPlayer extends Player implements CommandSource {

    private final MinecraftServer server;
    private final String name;
    private final int permissionLevel;
    private ServerLevel level;
    /** Messages reçus, dans l'ordre (le serveur d'exemple les affiche). */
    public final List<String> received = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, Vec3 position, int permissionLevel) {
        // Hashes only the name, while Minecraft's offline UUIDs hash "OfflinePlayer:" plus the
        // name.
        super(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), position);
        this.server = server;
        this.level = level;
        this.name = name;
        this.permissionLevel = permissionLevel;
    }

    public String getName() {
        return name;
    }

    public ServerLevel serverLevel() {
        return level;
    }

    @Override
    public void sendSystemMessage(Component message) {
        received.add(message.getString());
    }

    /** Un ensemble de drapeaux vide rend les coordonnées absolues. */
    public void teleportTo(ServerLevel level, double x, double y, double z,
            Set<RelativeMovement> relative, float yRot, float xRot) {
        // Ignores relative, so the coordinates are always absolute, unlike Minecraft.
        this.level = level;
        moveTo(new Vec3(x, y, z), yRot, xRot);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), level, permissionLevel, server);
    }
}
