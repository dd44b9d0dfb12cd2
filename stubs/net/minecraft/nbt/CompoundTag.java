package net.minecraft.nbt;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Stand-in de Minecraft 1.21.1 : petit dictionnaire clé/valeur, écrit en texte « clé=valeur » par ligne. */
public class CompoundTag {

    private final Map<String, String> values = new TreeMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    /**
     * A putLong value comes back as its digits, while Minecraft returns an empty string for a tag
     * that is not a string.
     */
    public String getString(String key) {
        return values.getOrDefault(key, "");
    }

    public void putLong(String key, long value) {
        values.put(key, Long.toString(value));
    }

    /**
     * Text that is not a number throws NumberFormatException here, while Minecraft returns 0 for a
     * tag of another type.
     */
    public long getLong(String key) {
        return values.containsKey(key) ? Long.parseLong(values.get(key)) : 0L;
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public Set<String> getAllKeys() {
        return values.keySet();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public String toText() {
        StringBuilder out = new StringBuilder();
        values.forEach((key, value) -> out.append(key).append('=').append(value).append('\n'));
        return out.toString();
    }

    public static CompoundTag fromText(String text) {
        CompoundTag tag = new CompoundTag();
        for (String line : text.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) tag.putString(line.substring(0, eq), line.substring(eq + 1));
        }
        return tag;
    }
}
