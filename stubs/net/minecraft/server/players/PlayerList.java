/*
 * Unlike Minecraft, this stub holds a plain player list and a view distance that starts at 10
 * rather than coming from server settings.
 */
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Stand-in de Minecraft 1.21.1 : les joueurs connectés et la distance de vue du serveur. */
public class PlayerList {

    private final List<ServerPlayer> players = new ArrayList<>();
    private int viewDistance = 10;

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) return player;
        }
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            // The name match is case-sensitive here, while Minecraft's getPlayerByName ignores
            // case.
            if (player.getName().equals(name)) return player;
        }
        return null;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    /** Hôte : connexion d'un joueur. */
    public void placeNewPlayer(ServerPlayer player) {
        // This only appends to the list, while Minecraft's placeNewPlayer also takes the
        // connection and runs login.
        players.add(player);
    }

    /** Hôte : déconnexion d'un joueur. */
    public void remove(ServerPlayer player) {
        players.remove(player);
    }

    public int getViewDistance() {
        return viewDistance;
    }

    public void setViewDistance(int viewDistance) {
        this.viewDistance = viewDistance;
    }
}
