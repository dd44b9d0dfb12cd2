package com.welterex.unclaimedchunkregen.claim;

/**
 * Raison concrete qui nous fait refuser de wipe un chunk.
 * Centralise la maniere dont nous rendons lisible le diagnostic joueur / logs.
 */
public enum ProtectionReason {

    /** Chunk libre : aucune raison de le proteger. */
    NONE("non protégé"),

    /** Chunk claim par une equipe FTB Chunks. */
    CLAIMED("claim FTB Chunks"),

    /** Chunk libre exactement mais dans la marge autour d'un claim. */
    MARGIN("marge autour d'un claim"),

    /** Chunk situe dans la zone de spawn. */
    SPAWN("zone de spawn"),

    /** Chunk charge en permanence (forceload). */
    FORCE_LOADED("chunk forceload"),

    /** FTB Chunks absent — fail-closed. */
    FTB_MISSING("FTB Chunks absent (fail-closed)"),

    /** La verification des claims a echoue, fail-closed partout. */
    CLAIM_API_FAILURE("échec de la vérification des claims (fail-closed)"),

    /** Chunk claim par Open Parties and Claims. */
    OPAC_CLAIMED("claim Open Parties and Claims");

    private final String label;

    ProtectionReason(String label) {
        this.label = label;
    }

    /** Retourne un libelle humain (en francais). */
    public String label() {
        return label;
    }

    /** Renvoie vrai si cette raison doit arreter le wipe du chunk. */
    public boolean isProtected() {
        // Every value except NONE blocks the wipe, so any value added later is protecting by
        // default.
        return this != NONE;
    }
}
