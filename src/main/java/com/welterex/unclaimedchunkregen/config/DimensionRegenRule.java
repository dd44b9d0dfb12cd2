package com.welterex.unclaimedchunkregen.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Règle de régénération pour une dimension donnée.
 */
public class DimensionRegenRule {

    /**
     * Sent when the rule's warningMessage is null or empty; {minutes} is the only placeholder and
     * it is filled in by the caller.
     */
    public static final String DEFAULT_WARNING =
            "§c§l[⚠ Attention] §r§eLes chunks non claim de ce monde vont être régénérés dans §c§l{minutes} minute(s)§r§e ! Pensez à claim vos constructions avec §aFTB Chunks§e !";

    /** ID complet de la dimension, ex: minecraft:overworld (insensible à la casse). */
    private String dimension = "minecraft:overworld";
    /** Délai avant régénération (format libre: "7 days", "12h", "90 minutes"...). */
    private String frequency = "7 days";
    private boolean enabled = true;

    /** Active les messages d'attention pour cette dimension. */
    private boolean sendWarnings = true;
    /**
     * Paliers d'avertissement, en minutes avant la régénération.
     */
    private List<Integer> warningTimesMinutes = new ArrayList<>(Arrays.asList(30, 15, 5, 1));
    /**
     * Message d'avertissement. Placeholder: {minutes}.
     */
    private String warningMessage = DEFAULT_WARNING;

    /**
     * Cache for the parsed frequency, with -1 meaning not parsed yet. Being transient, Gson
     * neither writes nor reads it, so every loaded rule parses again on first use.
     */
    private transient long parsedDurationMillis = -1;

    public DimensionRegenRule() {
    }

    /**
     * The warning fields keep their defaults here: warnings on, thresholds 30/15/5/1 and the
     * default message.
     */
    public DimensionRegenRule(String dimension, String frequency, boolean enabled) {
        this.dimension = dimension;
        this.frequency = frequency;
        this.enabled = enabled;
    }

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
        // Clears the cache so the next getDurationMillis parses the new string; without this the
        // old duration would stay in effect.
        this.parsedDurationMillis = -1;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSendWarnings() {
        return sendWarnings;
    }

    public void setSendWarnings(boolean sendWarnings) {
        this.sendWarnings = sendWarnings;
    }

    /**
     * A null or empty list from JSON is replaced in place by 30/15/5/1, so callers never see an
     * empty list and warnings cannot be turned off through an empty array.
     */
    public List<Integer> getWarningTimesMinutes() {
        if (warningTimesMinutes == null || warningTimesMinutes.isEmpty()) {
            warningTimesMinutes = new ArrayList<>(Arrays.asList(30, 15, 5, 1));
        }
        return warningTimesMinutes;
    }

    public void setWarningTimesMinutes(List<Integer> warningTimesMinutes) {
        this.warningTimesMinutes = warningTimesMinutes;
    }

    public String getWarningMessage() {
        return warningMessage == null || warningMessage.isEmpty() ? DEFAULT_WARNING : warningMessage;
    }

    public void setWarningMessage(String warningMessage) {
        this.warningMessage = warningMessage;
    }

    /** Durée en millisecondes correspondant au champ frequency. */
    public long getDurationMillis() {
        // Any negative value means "not computed". A parse that yields zero is cached as is.
        if (parsedDurationMillis < 0) {
            parsedDurationMillis = parseDuration(frequency);
        }
        return parsedDurationMillis;
    }

    /**
     * Parse une durée libre en millisecondes.
     * Formats acceptés:
     * - "7 days" / "7d" / "7j"
     * - "12h" / "12 hours" / "12 heures"
     * - "90m" / "90 minutes" / "90min"
     * - "30s" / "30 seconds"
     * - Un nombre seul est interprété en jours.
     * Défaut: 7 jours.
     */
    public static long parseDuration(String input) {
        // Delegates entirely, so the real behaviour is DurationParser.parse, which also accepts
        // weeks, months and years.
        return DurationParser.parse(input);
    }
}
