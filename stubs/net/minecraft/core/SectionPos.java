package net.minecraft.core;

/** Stand-in de Minecraft 1.21.1 : position d'une section de 16 x 16 x 16 blocs. */
public final class SectionPos {

    private SectionPos() {
    }

    /** x et z sur 22 bits, y sur 20 bits, dans un seul long. */
    public static long asLong(int x, int y, int z) {
        return ((x & 0x3FFFFFL) << 42) | ((z & 0x3FFFFFL) << 20) | (y & 0xFFFFFL);
    }
}
