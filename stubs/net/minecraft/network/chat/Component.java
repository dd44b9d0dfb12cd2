package net.minecraft.network.chat;

/** Stand-in de Minecraft 1.21.1 : texte de chat (les codes § restent dans la chaîne). */
public interface Component {

    String getString();

    static Component literal(String text) {
        return () -> text;
    }
}
