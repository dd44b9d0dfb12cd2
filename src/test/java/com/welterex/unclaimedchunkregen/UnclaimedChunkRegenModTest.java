package com.welterex.unclaimedchunkregen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnclaimedChunkRegenModTest {

    @Test
    void startedModAnswersStatusOnTheConsole(@TempDir Path dir) {
        try (RunningServer s = RunningServer.withFtbChunks(dir)) {
            String out = s.console("chunkregen status");
            assertTrue(out.contains("Actif : §atrue"), out);
            assertTrue(out.contains("FTB Chunks : §adétecté"), out);
            assertTrue(out.contains("Dimensions en whitelist"), out);
            for (String dim : new String[] {"minecraft:overworld", "minecraft:the_nether",
                    "minecraft:the_end", "allthemodium:mining"}) {
                assertTrue(out.contains("- " + dim), out);
            }
        }
    }
}
