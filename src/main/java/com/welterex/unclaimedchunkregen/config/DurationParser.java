package com.welterex.unclaimedchunkregen.config;

/**
 * Utilitaire de conversion de durées "libres" en millisecondes.
 */
public final class DurationParser {

    private DurationParser() {
    }

    /** 7 jours en millisecondes (valeur par défaut). */
    public static final long DEFAULT_MILLIS = 7L * 24L * 60L * 60L * 1000L;

    /**
     * Parse une durée libre en millisecondes.
     * Formats acceptés:
     * - "7 days" / "7d" / "7j"
     * - "12h" / "12 hours" / "12 heures"
     * - "90m" / "90 minutes" / "90min"
     * - "30s" / "30 seconds" / "30 secondes"
     * - "2w" / "2 weeks" / "2 semaines"
     * - "1mo" / "1 moi" (30 jours)
     * - "1y" / "1 an" (365 jours)
     * - Un nombre seul est interprété en jours.
     * En cas d'échec: retourne 7 jours.
     */
    public static long parse(String input) {
        if (input == null || input.trim().isEmpty()) {
            return DEFAULT_MILLIS;
        }
        String clean = input.trim().toLowerCase();
        try {
            // Bare digits are days, e.g. "3" gives 259,200,000. Digits too long for a long fall
            // back to 7 days like any other bad number.
            if (clean.matches("\\d+")) {
                long value = Long.parseLong(clean);
                return value * 86_400_000L;
            }
            String numberPart;
            String unit;
            // With two or more words, anything after the second one is ignored; "12 hours extra"
            // reads as 12 hours.
            String[] split = clean.split("\\s+");
            if (split.length >= 2) {
                numberPart = split[0];
                unit = split[1];
            } else {
                // Glued form: "90min" splits into 90 and "min". Digits are gathered from the whole
                // string, so "1h30" reads as 130 hours.
                numberPart = clean.replaceAll("[^0-9]", "");
                unit = clean.replaceAll("[0-9\\s]", "");
            }
            long value = Long.parseLong(numberPart);
            if (unit.isEmpty()) {
                unit = "d";
            }
            // The order of these tests matters. "mo" must come before the "m"/"min" test,
            // otherwise "1mo" would read as one minute.
            if (unit.startsWith("mo") || unit.startsWith("moi")) {
                return value * 2_592_000_000L;
            }
            if (unit.startsWith("sem") || unit.startsWith("w")) {
                return value * 604_800_000L;
            }
            if (unit.startsWith("sec") || unit.equals("s")) {
                return value * 1_000L;
            }
            if (unit.startsWith("min") || (unit.startsWith("m") && !unit.startsWith("mo"))) {
                return value * 60_000L;
            }
            if (unit.startsWith("h")) {
                return value * 3_600_000L;
            }
            if (unit.startsWith("d") || unit.startsWith("j")) {
                return value * 86_400_000L;
            }
            if (unit.startsWith("y") || unit.startsWith("an")) {
                return value * 31_536_000_000L;
            }
            // An unknown unit falls back to days and does not reach DEFAULT_MILLIS; only a bad
            // number part gives 7 days.
            return value * 86_400_000L;
        } catch (NumberFormatException e) {
            return DEFAULT_MILLIS;
        }
    }
}
