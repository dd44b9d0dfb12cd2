/*
 * Registers the operator-only /chunkregen command tree and implements each subcommand as a static
 * handler that reads the current RegenConfig, queries ClaimGuard, the timestamp manager,
 * RegenQueue and DimensionRegenScheduler, and reports through chat messages. Handlers that act
 * "here" take the chunk from the command source's position in the source's own level. Test
 * commands first enqueue chunks through ChunkRegenEngine and then start a temporary player
 * evacuation; per the messages, the wipe happens when the chunk unloads and vanilla worldgen
 * rebuilds it on the next load. Scheduling commands read or overwrite each dimension's next sweep
 * time.
 */
package com.welterex.unclaimedchunkregen.command;

import com.welterex.unclaimedchunkregen.claim.ClaimGuard;
import com.welterex.unclaimedchunkregen.claim.FTBChunksAccess;
import com.welterex.unclaimedchunkregen.claim.OpenPartiesAccess;
import com.welterex.unclaimedchunkregen.claim.ProtectionReason;
import com.welterex.unclaimedchunkregen.config.DimensionRegenRule;
import com.welterex.unclaimedchunkregen.config.RegenConfig;
import com.welterex.unclaimedchunkregen.data.ChunkTimestampManager;
import com.welterex.unclaimedchunkregen.engine.ChunkRegenEngine;
import com.welterex.unclaimedchunkregen.engine.DimensionRegenScheduler;
import com.welterex.unclaimedchunkregen.engine.RegenQueue;
import com.welterex.unclaimedchunkregen.engine.SweepResult;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Commandes de test et d'administration (permission 3).
 */
public class ChunkRegenCommand {

    /**
     * The permission check on the root literal gates every subcommand. Optional arguments are
     * separate executes branches: testhere and testradius default force to false, and testauto
     * with no argument schedules the sweep one minute out. The radius is bounded 0..10, so
     * testradius touches at most a 21x21 square of 441 chunks.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("chunkregen")
                .requires(source -> source.hasPermission(3))
                .then(Commands.literal("status").executes(ChunkRegenCommand::status))
                .then(Commands.literal("reload").executes(ChunkRegenCommand::reload))
                .then(Commands.literal("checknow").executes(ChunkRegenCommand::checkNow))
                .then(Commands.literal("infohere").executes(ChunkRegenCommand::infoHere))
                .then(Commands.literal("testhere")
                        .executes(ctx -> testHere(ctx, false))
                        .then(Commands.argument("force", BoolArgumentType.bool())
                                .executes(ctx -> testHere(ctx, BoolArgumentType.getBool(ctx, "force")))))
                .then(Commands.literal("testradius")
                        .then(Commands.argument("radius", IntegerArgumentType.integer(0, 10))
                                .executes(ctx -> testRadius(ctx,
                                        IntegerArgumentType.getInteger(ctx, "radius"), false))
                                .then(Commands.argument("force", BoolArgumentType.bool())
                                        .executes(ctx -> testRadius(ctx,
                                                IntegerArgumentType.getInteger(ctx, "radius"),
                                                BoolArgumentType.getBool(ctx, "force"))))))
                .then(Commands.literal("schedule")
                        .then(Commands.literal("status")
                                .executes(ChunkRegenCommand::scheduleStatus))
                        .then(Commands.literal("trigger")
                                .then(Commands.argument("minutes", IntegerArgumentType.integer(0, 1440))
                                        .executes(ctx -> scheduleTrigger(ctx, IntegerArgumentType.getInteger(ctx, "minutes"))))))
                .then(Commands.literal("testauto")
                        .executes(ctx -> scheduleTrigger(ctx, 1))
                        .then(Commands.argument("minutes", IntegerArgumentType.integer(0, 1440))
                                .executes(ctx -> scheduleTrigger(ctx, IntegerArgumentType.getInteger(ctx, "minutes")))))
                .then(Commands.literal("testwarnings")
                        .executes(ChunkRegenCommand::testWarnings)));
    }

    /**
     * Sends three fixed status lines followed by one line per enabled dimension rule, and always
     * returns 1.
     */
    private static int status(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        RegenConfig cfg = RegenConfig.get();
        src.sendSuccess(() -> Component.literal("§6[UnclaimedChunkRegen]§r Actif : §a"
                + cfg.isEnabled() + "§r | Balayage : §e" + cfg.getCheckIntervalMinutes()
                + " min§r | File : §e" + ChunkRegenEngine.totalQueueSize()
                + "§r | Wipes session : §e" + ChunkRegenEngine.wipedThisSession()), false);
        src.sendSuccess(() -> Component.literal("§6[UnclaimedChunkRegen]§r FTB Chunks : "
                + (FTBChunksAccess.isModLoaded() ? "§adétecté" : "§cabsent")
                + "§r | OpenPAC : " + (OpenPartiesAccess.isModLoaded() ? "§adétecté" : "§7absent")
                + "§r | Marge claims : §e" + cfg.getSafeMarginAroundClaims()
                + "§r | Fail-closed si FTB absent : §e" + cfg.isProtectIfFTBChunksMissing()), false);
        src.sendSuccess(() -> Component.literal("§6[UnclaimedChunkRegen]§r Dimensions en whitelist :"), false);
        for (DimensionRegenRule rule : cfg.getDimensions()) {
            // Disabled rules are skipped, so the listing shows only the rules that are actually
            // active.
            if (!rule.isEnabled()) continue;
            // Integer division truncates to whole hours; for example, a duration of 5_400_000 ms
            // (90 minutes) is shown as 1 h.
            long hours = rule.getDurationMillis() / 3_600_000L;
            src.sendSuccess(() -> Component.literal("  §b- " + rule.getDimension()
                    + "§r | Fréquence : §e" + rule.getFrequency() + " (" + hours + " h)"), false);
        }
        return 1;
    }

    private static int reload(CommandContext<CommandSourceStack> ctx) {
        // Reads the configuration again from the loader's config directory. The second argument
        // true broadcasts the confirmation to other operators.
        RegenConfig.load(FMLPaths.CONFIGDIR.get());
        ctx.getSource().sendSuccess(() -> Component.literal(
                "§a[UnclaimedChunkRegen] Configuration rechargée depuis config/unclaimed_chunk_regen.json"), true);
        return 1;
    }

    private static int checkNow(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        src.sendSuccess(() -> Component.literal("§e[UnclaimedChunkRegen] Balayage immédiat de toutes les dimensions en whitelist..."), true);
        // The sweep runs directly inside the command call, so the counts in the reply reflect a
        // sweep that has already completed. Chunks are only queued here, not wiped.
        SweepResult res = ChunkRegenEngine.checkAllDimensions(src.getServer());
        src.sendSuccess(() -> Component.literal("§a[UnclaimedChunkRegen] Balayage terminé : "
                + res.examined() + " expirés examinés, " + res.queued() + " mis en file, "
                + res.alreadyQueued() + " déjà en file, " + res.skippedProtected() + " protégés. "
                + "File totale : " + ChunkRegenEngine.totalQueueSize() + ". Le wipe se fait au "
                + "déchargement ; le worldgen vanilla au prochain chargement."), true);
        return 1;
    }

    private static int infoHere(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.getLevel();
        // BlockPos.containing floors the coordinates before conversion to a chunk, so negative
        // positions land in the correct chunk; for example, x = -0.5 becomes block -1 and
        // therefore chunk -1.
        ChunkPos pos = new ChunkPos(BlockPos.containing(src.getPosition()));
        ProtectionReason reason = ClaimGuard.inspect(level, pos);
        ResourceLocation dim = level.dimension().location();
        DimensionRegenRule rule = RegenConfig.get().getRuleForDimension(dim);

        ChunkTimestampManager.DimensionTimestamps ts =
                ChunkTimestampManager.getForDimension(level);
        long lastTs = ts.getTimestamp(pos);
        // A timestamp of zero or less is treated as untracked. The -1 age is never displayed,
        // because the age line is sent only when lastTs > 0. For example, a timestamp from
        // 7_200_000 ms ago gives 2 h.
        long ageHours = lastTs > 0 ? (System.currentTimeMillis() - lastTs) / 3_600_000L : -1L;

        src.sendSuccess(() -> Component.literal("§6[UnclaimedChunkRegen]§r Chunk : §e" + pos + "§r dans §b" + dim), false);
        src.sendSuccess(() -> Component.literal("  §rProtection : "
                + (reason.isProtected() ? "§c" + reason.label() : "§aaucune")), false);
        src.sendSuccess(() -> Component.literal("  §rEn file de régénération : "
                + (RegenQueue.isQueued(level, pos) ? "§eOUI" : "§7non")), false);
        // Unlike status and scheduleStatus, this handler does not call isEnabled itself; it relies
        // only on whether getRuleForDimension returns a rule.
        if (rule != null) {
            src.sendSuccess(() -> Component.literal("  §rRègle : §aACTIVE§r | Fréquence : §e" + rule.getFrequency()), false);
            if (lastTs > 0) {
                src.sendSuccess(() -> Component.literal("  §rÂge depuis 1er suivi / dernière regen : §e" + ageHours + " h"), false);
            } else {
                src.sendSuccess(() -> Component.literal("  §rÂge : §7non suivi (commencera au prochain passage)"), false);
            }
        } else {
            src.sendSuccess(() -> Component.literal("  §rRègle : §7non whitelistée ou désactivée"), false);
        }
        return 1;
    }

    private static int testHere(CommandContext<CommandSourceStack> ctx, boolean force) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.getLevel();
        ChunkPos pos = new ChunkPos(BlockPos.containing(src.getPosition()));
        ProtectionReason reason = ClaimGuard.inspect(level, pos);
        // Without force, a protected chunk is rejected before anything is queued, and the 0 return
        // marks the command as failed.
        if (reason.isProtected() && !force) {
            src.sendFailure(Component.literal("§c[UnclaimedChunkRegen] Chunk "
                    + pos + " protégé (" + reason.label() + "). Pour forcer : /chunkregen testhere true"));
            return 0;
        }
        // The chunk is queued before the evacuation starts, so it is already in the queue when
        // players are moved and the chunk can unload. The force flag is passed on to the engine as
        // well.
        ChunkRegenEngine.enqueueForTest(level, pos, force);
        // The same 200 is passed by testRadius.
        ChunkRegenEngine.startTestEvac(level, List.of(pos), 200);
        src.sendSuccess(() -> Component.literal(
                "§e[UnclaimedChunkRegen] Test : les joueurs proches sont déplacés le temps du déchargement. "
                        + "Le chunk " + pos + " sera recréé par le worldgen vanilla au retour"
                        + (force ? " (FORCÉ)" : "") + "."), true);
        return 1;
    }

    private static int testRadius(CommandContext<CommandSourceStack> ctx, int radius, boolean force) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.getLevel();
        ChunkPos center = new ChunkPos(BlockPos.containing(src.getPosition()));
        List<ChunkPos> targets = new ArrayList<>();
        int skipped = 0;
        // Walks the (2r+1)x(2r+1) square centred on the player's chunk; for example, radius 2
        // covers 25 chunks and radius 0 covers only the current chunk.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                ChunkPos pos = new ChunkPos(center.x + dx, center.z + dz);
                ProtectionReason reason = ClaimGuard.inspect(level, pos);
                // Protected chunks are counted and skipped unless force is set; with force, every
                // chunk in the square is queued.
                if (reason.isProtected() && !force) {
                    skipped++;
                    continue;
                }
                ChunkRegenEngine.enqueueForTest(level, pos, force);
                targets.add(pos);
            }
        }
        // No evacuation is started when every chunk was skipped.
        if (!targets.isEmpty()) ChunkRegenEngine.startTestEvac(level, targets, 200);
        int queued = targets.size();
        // Copies the counter into an effectively final local so the message lambda can capture it.
        int skippedCount = skipped;
        src.sendSuccess(() -> Component.literal("§a[UnclaimedChunkRegen] Test de zone : "
                + queued + " chunk(s) en file autour de " + center
                + (skippedCount > 0 ? " (" + skippedCount + " protégés ignorés)" : "")
                + ". Déplacement temporaire des joueurs, worldgen vanilla au retour."), true);
        // Returns the number of queued chunks as the command result, so a fully protected area
        // yields 0.
        return queued;
    }

    // ── Commandes de mesure du scheduling ─────────────────────────────────

    private static int scheduleStatus(CommandContext<CommandSourceStack> ctx) {
        // Lists only dimensions that have a rule which is also enabled, using each loaded level's
        // registry name as the schedule key.
        CommandSourceStack src = ctx.getSource();
        src.sendSuccess(() -> Component.literal("§6[UnclaimedChunkRegen - Calendrier]§r Prochains balayages :"), false);
        long now = System.currentTimeMillis();
        for (ServerLevel level : src.getServer().getAllLevels()) {
            ResourceLocation dim = level.dimension().location();
            DimensionRegenRule rule = RegenConfig.get().getRuleForDimension(dim);
            if (rule == null || !rule.isEnabled()) continue;
            // The key is the dimension id as a string, and the rule's duration is passed in for
            // the getOrInitEntry call.
            DimensionRegenScheduler.ScheduleEntry entry = DimensionRegenScheduler.getOrInitEntry(dim.toString(), rule.getDurationMillis());
            long diff = entry.nextSweepMillis - now;
            // A sweep that is already overdue gives a negative difference, which is clamped to 0
            // and shown as "0m". For example, a difference of 90_061_000 ms gives 1501 minutes, 25
            // hours and 1 day, displayed as "1j 1h 1m".
            long mins = Math.max(0, diff / 60000L);
            long hours = mins / 60;
            long days = hours / 24;
            String timeFormatted = days > 0 ? (days + "j " + (hours % 24) + "h " + (mins % 60) + "m") :
                                   hours > 0 ? (hours + "h " + (mins % 60) + "m") : (mins + "m");
            
            src.sendSuccess(() -> Component.literal("  §b- " + dim + "§r | dans §e" + timeFormatted
                    + "§r | file : §e" + ChunkRegenEngine.queueSize(level) + "§r | warnings : §a" + rule.isSendWarnings()), false);
        }
        return 1;
    }

    private static int scheduleTrigger(CommandContext<CommandSourceStack> ctx, int minutes) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.getLevel();
        // Only the sender's current dimension is rescheduled. Both the schedule and the testauto
        // paths lead here.
        DimensionRegenScheduler.setNextSweepMinutes(level, minutes);
        // With 0 minutes, the new time is set and then a sweep for this dimension is also run at
        // once, and the reply reports how many chunks it queued.
        if (minutes == 0) {
            SweepResult res = ChunkRegenEngine.runSweepForDimension(level);
            src.sendSuccess(() -> Component.literal("§a[UnclaimedChunkRegen] Balayage immédiat pour §b" + level.dimension().location() + "§a : " + res.queued() + " mis en file."), true);
        } else {
            src.sendSuccess(() -> Component.literal("§a[UnclaimedChunkRegen] Balayage programmé dans §e" + minutes + " minute(s)§a pour §b" + level.dimension().location() + "§a."), true);
        }
        return 1;
    }

    private static int testWarnings(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.getLevel();
        src.sendSuccess(() -> Component.literal("§e[UnclaimedChunkRegen] Simulation des avertissements pour §b" + level.dimension().location() + "§e :"), false);
        // The header is sent first, then the scheduler sends its simulated warnings for the
        // sender's dimension through its own calls.
        DimensionRegenScheduler.testAllWarningsNow(level);
        return 1;
    }
}
