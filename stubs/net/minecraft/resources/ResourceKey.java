package net.minecraft.resources;

/** Stand-in de Minecraft 1.21.1 : clé typée d'un registre (ici, les dimensions). */
public record ResourceKey<T>(ResourceLocation location) {
}
