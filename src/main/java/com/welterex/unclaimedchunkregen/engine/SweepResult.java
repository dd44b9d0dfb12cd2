package com.welterex.unclaimedchunkregen.engine;

/** Résumé d'un balayage de dimension. */
public record SweepResult(int examined, int queued, int alreadyQueued, int skippedProtected) {
    /**
     * Shared all-zero result with nothing examined or queued.
     */
    public static final SweepResult EMPTY = new SweepResult(0, 0, 0, 0);
}
