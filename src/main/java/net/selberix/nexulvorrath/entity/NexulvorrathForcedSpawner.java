/*
 * Schedules the mod's recurring server-side work from one post-tick handler. Static counters split
 * server ticks into bands of 20, 600, 1200 and 12000 ticks, and each band calls into the
 * saved-data objects and other mod systems for the overworld. The 12000-tick band runs a fixed
 * sequence: the neglect flush updates memory, habits and familiarity first, and the structure and
 * marker routines that follow read those values. Apart from draining the queue of requested event
 * markers, each marker routine places at most one marker per call, behind a real-time gap held in
 * a static timestamp, and records it in NexulvorrathMarkerData and the file-system observations.
 * The first tick after a world starts runs a repair pass over stored values, and a 600-tick gate
 * at the very end tries a forced entity spawn next to a player.
 */
package net.selberix.nexulvorrath.entity;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.selberix.nexulvorrath.block.ModBlocks;
import net.selberix.nexulvorrath.data.NexulvorrathActivityHotspots;
import net.selberix.nexulvorrath.data.NexulvorrathArmyData;
import net.selberix.nexulvorrath.data.NexulvorrathAttackTrigger;
import net.selberix.nexulvorrath.data.NexulvorrathCloseCallData;
import net.selberix.nexulvorrath.data.NexulvorrathEpisodeTracker;
import net.selberix.nexulvorrath.data.NexulvorrathHabitData;
import net.selberix.nexulvorrath.data.NexulvorrathMarkerData;
import net.selberix.nexulvorrath.data.NexulvorrathMemoryData;
import net.selberix.nexulvorrath.data.NexulvorrathOfflineData;
import net.selberix.nexulvorrath.data.NexulvorrathPendingMarkerPlacements;
import net.selberix.nexulvorrath.data.NexulvorrathPendingMarkerReactions;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.selberix.nexulvorrath.filesystem.NexulvorrathFileSystem;
import net.selberix.nexulvorrath.filesystem.NexulvorrathTimeDislocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod.EventBusSubscriber(modid = "nexulvorrath", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class NexulvorrathForcedSpawner {

    private static final Logger LOGGER = LogManager.getLogger("Nexulvorrath");

    /**
     * Counts ticks toward the forced spawn check and returns to zero each time it reaches
     * CHECK_INTERVAL_TICKS.
     */
    private static int tickCounter        = 0;
    /**
     * 600 ticks is thirty seconds at the standard 20 ticks per second.
     */
    private static final int CHECK_INTERVAL_TICKS = 600;

    private static int reactivationCheckCounter = 0;
    /**
     * 1200 ticks, one minute at the standard rate; the low-frequency phase's per-call chance is
     * scaled against this cadence.
     */
    private static final int REACTIVATION_CHECK_INTERVAL_TICKS = 1200;

    /**
     * Clears the startup flag so the next server tick runs the validation pass again. The tick
     * counters and last-placement timestamps are not reset here and carry over from any world
     * opened earlier in the same process.
     */
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        startupValidationDone = false; // once per world opened, not once per game session
    }

    /**
     * Runs after every server tick and dispatches work by counters: offline simulation each tick,
     * episode tracking every 20 ticks, army build and awareness every 600, reactivation every
     * 1200, the large batch and army staging every 12000, and the forced spawn check last. Each
     * counter is pre-incremented and compared with >=, so a band first fires on its Nth tick; for
     * example, the 12000-tick batch first runs ten minutes after the class loads.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent.Post event) {
        // The flag is set before the pass runs, so an exception inside it, which the pass catches
        // and logs, does not make it repeat on later ticks.
        if (!startupValidationDone) {
            startupValidationDone = true;
            runStartupValidation(event.getServer().overworld());
        }

        // Called on every tick with the whole server rather than the overworld, ahead of all
        // counter-gated work.
        NexulvorrathOfflineListener.tickOfflineSimulation(event.getServer());

        // Once a minute, the reactivation state machine for the main target advances; see
        // tickReactivationSystem.
        if (++reactivationCheckCounter >= REACTIVATION_CHECK_INTERVAL_TICKS) {
            reactivationCheckCounter = 0;
            tickReactivationSystem(event.getServer().overworld());
        }
        
        // Order inside this batch matters. tickNeglectFlush runs the intent engine and recomputes
        // familiarity first, and every routine after it reads saved data in the state it left.
        // Main-target reassignment runs before the placement routines, so after a swap they
        // already act on the new main target.
        if (++neglectFlushCounter >= NEGLECT_FLUSH_INTERVAL_TICKS) {
            neglectFlushCounter = 0;
            tickNeglectFlush(event.getServer().overworld());
            tickMainTargetReassignment(event.getServer());
            tickStructurePlacement(event.getServer().overworld());
            tickMarkerPlacement(event.getServer().overworld());
            tickSleepWatcherPlacement(event.getServer().overworld());
            tickObservationPositionPlacement(event.getServer().overworld());
            tickRespectPlacement(event.getServer().overworld());
            tickHostilePlacement(event.getServer().overworld());
            tickCloseCallPlacement(event.getServer().overworld());
            tickPanicRoutePlacement(event.getServer().overworld());
            tickHabitHotspotPlacement(event.getServer().overworld());
            tickImpossiblePlacement(event.getServer().overworld());
            // Reactions are also polled on every login; here they go to whoever is online when the
            // batch runs.
            tickMarkerReactions(event.getServer());
        }

        // Army staging shares the 12000-tick period with the batch above but has its own counter.
        // Both start at zero and advance together, so they fire on the same ticks.
        if (++armyStagingCounter >= ARMY_STAGING_INTERVAL) {
            armyStagingCounter = 0;
            NexulvorrathArmySystem.tickStagingCheck(event.getServer().overworld());
        }

        // Every 20 ticks, one second at the standard rate, the episode tracker is ticked, but only
        // while the main target is found among the overworld's players. With no main target, or
        // one who is absent, the counter still resets and nothing happens.
        if (++episodeTickCounter >= EPISODE_TICK_INTERVAL) {
            episodeTickCounter = 0;
            ServerLevel overworld = event.getServer().overworld();
            NexulvorrathSavedData savedData = NexulvorrathSavedData.get(overworld);
            UUID mainTargetId = savedData.getMainTargetId();
            if (mainTargetId != null) {
                Player target = overworld.getPlayerByUUID(mainTargetId);
                if (target != null) {
                    NexulvorrathEpisodeTracker.tick(overworld, target, savedData);
                }
            }
        }

        // Build progress is advanced before the awareness check within the same 600-tick step.
        if (++armyAwarenessCounter >= ARMY_AWARENESS_INTERVAL) {
            armyAwarenessCounter = 0;
            NexulvorrathArmySystem.tickBuildProgress(event.getServer().overworld());
            NexulvorrathArmySystem.tickAwarenessCheck(event.getServer().overworld());
        }

        // This gate returns from the method, so it must stay the last block; anything added after
        // it would run only once per 600 ticks.
        if (++tickCounter < CHECK_INTERVAL_TICKS) {
            return;
        }
        tickCounter = 0;

        ServerLevel overworld = event.getServer().overworld();
        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(overworld);

        // Whether a spawn is allowed comes from the saved-data state; when it is not, the check
        // logs and waits for the next 600-tick window.
        if (!savedData.canSpawn()) {
            LOGGER.info("[NEXULVORRATH] Skipping forced spawn check - state is {}", savedData.getState());
            return;
        }

        // The first player in the overworld's list is used. Players in other dimensions are never
        // chosen, and the pick follows list order, not the main target.
        Player anyPlayer = overworld.players().isEmpty() ? null : overworld.players().get(0);
        if (anyPlayer == null) {
            LOGGER.info("[NEXULVORRATH] No players online - skipping forced spawn check.");
            return;
        }

        LOGGER.info("[NEXULVORRATH] Attempting forced spawn near {}", anyPlayer.getName().getString());

        // When create yields null, the attempt ends with a warning and is tried again in the next
        // window.
        NexulvorrathEntity entity = ModEntityTypes.NEXULVORRATH.get().create(overworld);
        if (entity == null) {
            LOGGER.warn("[NEXULVORRATH] EntityType.create returned null - cannot spawn.");
            return;
        }

        // The entity is put exactly on the player's coordinates with zero yaw and pitch; the
        // difficulty passed to finalizeSpawn is read at that block.
        entity.moveTo(anyPlayer.getX(), anyPlayer.getY(), anyPlayer.getZ(), 0f, 0f);
        entity.finalizeSpawn(overworld, overworld.getCurrentDifficultyAt(entity.blockPosition()),
                net.minecraft.world.entity.MobSpawnType.NATURAL, null);
        // The entity joins the world only here; before this call it exists only as an object.
        overworld.addFreshEntity(entity);

        LOGGER.info("[NEXULVORRATH] Forced spawn succeeded at {}", entity.blockPosition());
    }

    /**
     * Advances the main target's reactivation phase, which NexulvorrathMemoryData stores per
     * target. DORMANT does nothing, LOCKED_SILENCE waits out 21 real days and then switches to
     * MICRO_BREACH, and the two later phases act only while the main target is in the overworld.
     * Elapsed time comes from getRealMillisSincePhaseStart, so it is wall-clock time, not game
     * ticks.
     */
    private static void tickReactivationSystem(ServerLevel overworld) {
        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(overworld);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(overworld);
        var phase = memoryData.getReactivationPhase(mainTargetId);
        if (phase == NexulvorrathMemoryData.ReactivationPhase.DORMANT) return;

        // Read once, then reused by both the silence gate and the micro-breach schedule.
        long millisSincePhaseStart = memoryData.getRealMillisSincePhaseStart(mainTargetId);

        if (phase == NexulvorrathMemoryData.ReactivationPhase.LOCKED_SILENCE) {
            // 21 × 86,400,000 = 1,814,400,000 ms.
            long silenceDurationMillis = 21L * 24L * 60L * 60L * 1000L; // 21 days gate
            // This comparison sits before the player lookup, so the silence phase can end while
            // the main target is offline.
            if (millisSincePhaseStart >= silenceDurationMillis) {
                memoryData.setReactivationPhase(mainTargetId, NexulvorrathMemoryData.ReactivationPhase.MICRO_BREACH);
            }
            return; // Entity stays locked during silence phase
        }

        // From here on, the main target must be online in the overworld.
        Player mainTargetPlayer = overworld.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) return;

        if (phase == NexulvorrathMemoryData.ReactivationPhase.MICRO_BREACH) {
            tickMicroBreachPhase(overworld, memoryData, mainTargetId, mainTargetPlayer, millisSincePhaseStart);

        } else if (phase == NexulvorrathMemoryData.ReactivationPhase.LOW_FREQUENCY) {
            tickLowFrequencyPhase(overworld, memoryData, mainTargetId, mainTargetPlayer);
        }
    }

    /**
     * Performs at most one micro breach per call, on a schedule counted from the phase start.
     * Breach n, counting from 0, waits until n+1 real days have passed, so breaches fall on or
     * after day 1, day 2 and day 3. After the third increment, the phase moves to LOW_FREQUENCY.
     */
    private static void tickMicroBreachPhase(ServerLevel overworld, NexulvorrathMemoryData memoryData,
                                              UUID mainTargetId, Player player, long millisSincePhaseStart) {
        int breachCount = memoryData.getMicroBreachCount(mainTargetId);
        long minGapMillis = 24L * 60L * 60L * 1000L; // minimum one real day between breaches
        // With breachCount = 2 this is 3 × 86,400,000 = 259,200,000 ms, so the third breach waits
        // until three days after the phase began.
        long expectedGapForThisBreach = minGapMillis * (breachCount + 1);
        if (millisSincePhaseStart < expectedGapForThisBreach) return;

        BlockPos center = player.blockPosition();
        // Up to ten random columns in the 11 × 11 square centred on the player are probed for a
        // wall torch, at the player's own block height; only the first torch found is turned.
        for (int attempt = 0; attempt < 10; attempt++) {
            // nextInt(11) − 5 yields −5..5 inclusive on each axis.
            int dx = overworld.random.nextInt(11) - 5;
            int dz = overworld.random.nextInt(11) - 5;
            BlockPos candidate = center.offset(dx, 0, dz);
            var state = overworld.getBlockState(candidate);
            if (state.is(net.minecraft.world.level.block.Blocks.WALL_TORCH)) {
                Direction currentFacing = state.getValue(WallTorchBlock.FACING);
                // getClockWise turns the facing a quarter turn, for example NORTH to EAST. Flag 3
                // sends a block update and syncs the change to clients.
                overworld.setBlock(candidate, state.setValue(WallTorchBlock.FACING, currentFacing.getClockWise()), 3);
                memoryData.logEvent(mainTargetId, "torch_rotated", candidate, "micro_breach");
                break;
            }
        }

        // The count advances after the probe whether or not a torch was found, so the day schedule
        // above moves on either way.
        memoryData.incrementMicroBreachCount(mainTargetId);
        // Reaching 3 ends the micro-breach phase.
        if (memoryData.getMicroBreachCount(mainTargetId) >= 3) {
            memoryData.setReactivationPhase(mainTargetId, NexulvorrathMemoryData.ReactivationPhase.LOW_FREQUENCY);
        }
    }

    /**
     * Called once per reactivation check, every 1200 ticks, and acts rarely: about one call in
     * 1,430 passes the chance gate, roughly once per 24 hours at one call a minute. A passing call
     * either clears the cognitive-reset counter or turns one not-yet-recontextualized logged event
     * within 100 blocks of the player into an oak sign placed above that event's position.
     */
    private static void tickLowFrequencyPhase(ServerLevel overworld, NexulvorrathMemoryData memoryData,
                                               UUID mainTargetId, Player player) {
        // nextFloat() returns a value in [0, 1), so the call continues only when the draw is at
        // most 0.0007.
        if (overworld.random.nextFloat() > 0.0007f) return;

        int sinceReset = memoryData.getEventsSinceCognitiveReset(mainTargetId);
        // The threshold is redrawn on each call as 5, 6 or 7. When the counter has reached it,
        // this call only clears the counter, which puts a pause after every run of five to seven
        // recontextualized events.
        if (sinceReset >= 5 + overworld.random.nextInt(3)) {
            memoryData.resetEventsSinceCognitiveReset(mainTargetId);
            return;
        }

        // A new java.util.Random is passed here rather than the level's random source.
        NexulvorrathMemoryData.LoggedEvent pastEvent =
                memoryData.getRandomUnrecontextualizedEvent(mainTargetId, new java.util.Random());
        if (pastEvent == null) return;

        BlockPos originalPos = new BlockPos(pastEvent.x, pastEvent.y, pastEvent.z);
        // A squared distance of 10000 means 100 blocks; farther events are skipped and stay
        // eligible for a later call.
        if (player.distanceToSqr(originalPos.getX(), originalPos.getY(), originalPos.getZ()) > 10000.0) return;

        BlockPos signPos = originalPos.above();
        // The sign needs the block above the event to be air, so it never replaces an existing
        // block.
        if (!overworld.getBlockState(signPos).isAir()) return;

        overworld.setBlock(signPos, net.minecraft.world.level.block.Blocks.OAK_SIGN.defaultBlockState(), 3);
        if (overworld.getBlockEntity(signPos) instanceof net.minecraft.world.level.block.entity.SignBlockEntity signEntity) {
            net.minecraft.world.level.block.entity.SignText text =
                    new net.minecraft.world.level.block.entity.SignText();
            // Events with confidence below 0.3 get the hedged three-line text, and all others get
            // the two-line statement.
            if (pastEvent.confidenceScore < 0.3f) {
                text = text.setMessage(0, net.minecraft.network.chat.Component.literal("§8I think"));
                text = text.setMessage(1, net.minecraft.network.chat.Component.literal("§8something"));
                text = text.setMessage(2, net.minecraft.network.chat.Component.literal("§8happened here."));
            } else {
                text = text.setMessage(0, net.minecraft.network.chat.Component.literal("§8That was never"));
                text = text.setMessage(1, net.minecraft.network.chat.Component.literal("§8a coincidence."));
            }
            // The boolean argument selects the sign's front face.
            signEntity.setText(text, true);
        }

        // The anchor label is the event type with a recontextualized_ prefix, and the confidence
        // is formatted to two decimals, for example 0.27 as "0.27".
        NexulvorrathFileSystem.recordEventAnchor(
                "recontextualized_" + pastEvent.type,
                originalPos,
                "recontextualized. confidence at time of reference: " + String.format("%.2f", pastEvent.confidenceScore)
        );

        // Reached only after the sign block was set; every early return above leaves the event
        // unmarked and the counter unchanged.
        pastEvent.recontextualized = true;
        memoryData.incrementEventsSinceCognitiveReset(mainTargetId);
    }

    private static int neglectFlushCounter = 0;
    /**
     * 12000 ticks is ten minutes at the standard rate; this period drives the whole batch in
     * onServerTick.
     */
    private static final int NEGLECT_FLUSH_INTERVAL_TICKS = 12000;

    private static int armyStagingCounter = 0;
    /**
     * Same period as the batch.
     */
    private static final int ARMY_STAGING_INTERVAL = 12000;

    private static int armyAwarenessCounter = 0;
    /**
     * 600 ticks, thirty seconds.
     */
    private static final int ARMY_AWARENESS_INTERVAL = 600;
    /**
     * Cleared by onServerStarting and set again by the first tick after it.
     */
    private static boolean startupValidationDone = false;
    private static int episodeTickCounter = 0;
    /**
     * 20 ticks, one second.
     */
    private static final int EPISODE_TICK_INTERVAL = 20;

    /**
     * Ten-minute upkeep pass. It first decays curiosity and ticks the attack trigger, which need
     * no main target. With a main target, it then writes habit conclusions, runs the intent
     * engine, dislocation and daily memory decay, recomputes familiarity, and applies the
     * intent-specific routines. Next it refreshes the weighted, neglected and avoided zone anchors
     * in the file system. It ends with the split-perspective tracks, the anchor annotation, the
     * anniversary check and the seasonal note. Most of this runs whether or not the main target is
     * online.
     */
    private static void tickNeglectFlush(ServerLevel overworld) {
        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(overworld);
        savedData.decayCuriosity();
        // RandomSource.create() builds a new random source for this call only.
        NexulvorrathAttackTrigger.get(overworld).tick(net.minecraft.util.RandomSource.create());
        
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(overworld);
        
        // Compares enum ordinals, so the result depends on FamiliarityTier's declaration order:
        // UNDERSTOOD and every constant declared after it pass.
        if (savedData.getFamiliarityTier().ordinal() >= NexulvorrathSavedData.FamiliarityTier.UNDERSTOOD.ordinal()) {
            NexulvorrathHabitData habitData = NexulvorrathHabitData.get(overworld);
            StringBuilder tendencies = new StringBuilder();
            for (var h : habitData.getReliableHabits(mainTargetId)) {
                // Each reliable habit type adds one fixed line. The conclusion is written only
                // when at least one line was added, and it is sent again on every flush while the
                // tier holds.
                switch (h.type) {
                    case TORCH_SPACING -> tendencies.append("- Places light at consistent intervals.\n");
                    case SESSION_LENGTH -> tendencies.append("- Returns for predictable durations.\n");
                    case LOGOUT_STABILITY -> tendencies.append("- Leaves from the same locations.\n");
                    case BUILD_DIRECTION -> tendencies.append("- Constructs toward the same direction.\n");
                    case CHEST_PROXIMITY -> tendencies.append("- Keeps stored items close to routine paths.\n");
                }
            }
            if (tendencies.length() > 0) {
                NexulvorrathFileSystem.writeSubjectRecordConclusion(tendencies.toString());
            }
        }
        
        // Runs before decay and the familiarity recompute below, so the engine sees familiarity as
        // it stood after the previous flush; it gets a new java.util.Random each time.
        NexulvorrathIntentEngine.evaluate(
                overworld, mainTargetId, savedData, memoryData,
                NexulvorrathHabitData.get(overworld),
                NexulvorrathOfflineData.get(overworld),
                new java.util.Random()
        );

        NexulvorrathTimeDislocation.applyRetroactiveDislocation(
                memoryData, mainTargetId, new java.util.Random());

        // Memory decay is gated by real time inside tickMemoryDecay, so although it is called
        // every ten minutes it applies at most once per real day.
        tickMemoryDecay(overworld, savedData, memoryData, mainTargetId);

        // Recomputed after decay, so on days when decay applies, the new familiarity already
        // reflects the lowered confidence and certainty.
        savedData.recomputeFamiliarity(
                NexulvorrathHabitData.get(overworld),
                memoryData,
                NexulvorrathOfflineData.get(overworld),
                mainTargetId);

        // The intent is read after evaluate above, so whatever that call left in the saved data
        // decides which routine runs. A single intent value can match at most one of the two
        // checks.
        if (savedData.getCurrentIntent() == NexulvorrathIntentEngine.IntentType.RETRACTION) {
            tickRetraction(overworld, savedData, mainTargetId);
        }

        if (savedData.getCurrentIntent() == NexulvorrathIntentEngine.IntentType.AMBIENT_DRIFT) {
            tickAmbientDrift(overworld, memoryData, mainTargetId);
        }

        // Up to five neglected and three weighted chunks, each written as a numbered anchor; for
        // example, the second neglected chunk becomes neglected_zone_2. A shorter list simply
        // leaves the higher numbers untouched in this flush.
        List<ChunkPos> neglected = memoryData.getTopNeglectedChunks(mainTargetId, 5);
        List<net.minecraft.world.level.ChunkPos> weighted = memoryData.getTopWeightedChunks(mainTargetId, 3);
        for (int i = 0; i < weighted.size(); i++) {
            net.minecraft.world.level.ChunkPos chunk = weighted.get(i);
            float weight = memoryData.getChunkPsychologicalWeight(mainTargetId, chunk);
            // Anchors sit at the chunk's middle column at y 64, not at any measured ground height.
            NexulvorrathFileSystem.updateAnchor(
                    "high_weight_zone_" + (i + 1),
                    chunk.getMiddleBlockPosition(64),
                    "psychological weight: " + String.format("%.3f", weight) + ". entity attention focused here."
            );
        }

        for (int i = 0; i < neglected.size(); i++) {
            ChunkPos chunk = neglected.get(i);
            float score = memoryData.getNeglectScore(mainTargetId, chunk);
            boolean dormant = memoryData.isDormantZone(mainTargetId, chunk);
            BlockPos centerPos = chunk.getMiddleBlockPosition(64);
            
            NexulvorrathFileSystem.updateAnchor(
                    "neglected_zone_" + (i + 1),
                    centerPos,
                    "high-neglect territory. score: " + String.format("%.1f", score)
                    + ". dormant: " + dormant + ". chunk: " + chunk.x + "," + chunk.z
            );
        }
        
        // Only the most neglected chunk is tested for dormancy. Its log entry is appended on every
        // flush in which it stays dormant and first in the list.
        if (!neglected.isEmpty()) {
            ChunkPos topChunk = neglected.get(0);
            if (memoryData.isDormantZone(mainTargetId, topChunk)) {
                float score = memoryData.getNeglectScore(mainTargetId, topChunk);
                NexulvorrathFileSystem.appendMemoryLog(
                        "dormant_zone_identified",
                        topChunk.getMiddleBlockPosition(64),
                        "high",
                        "chunk " + topChunk.x + "," + topChunk.z
                        + " confirmed dormant. neglect score: " + String.format("%.1f", score)
                        + ". subject has not returned."
                );
            }
        }

        // Writes avoided-zone anchors and, while the main target is online, notes on a long-unused
        // hotbar slot and on unopened containers near home.
        tickAbsenceMemoryFlush(overworld, savedData, memoryData, mainTargetId);
        // Each track is given its last-run time from the saved data and a method reference to
        // store the new one, so its timing is kept in the saved data rather than in a static field
        // here.
        NexulvorrathSplitPerspective.tickTrackA(overworld, mainTargetId, memoryData,
                savedData.getSplitPerspectiveTrackALastMillis(),
                savedData::setSplitPerspectiveTrackALastMillis);
        NexulvorrathSplitPerspective.tickTrackB(overworld, mainTargetId, memoryData,
                savedData.getSplitPerspectiveTrackBLastMillis(),
                savedData::setSplitPerspectiveTrackBLastMillis);
        NexulvorrathProbabilisticIntervention.tickAnchorZoneAnnotation(overworld, mainTargetId);
        tickAnniversaryMemory(overworld, savedData, memoryData, mainTargetId);

        // Only June to August return 1.0, so this note is appended on every flush in the other
        // nine months. The month comes from the server's local clock.
        float seasonalBias = getSeasonalBias();
        if (seasonalBias != 1.0f) {
            NexulvorrathFileSystem.appendObservation(
                    "SEASONAL_BIAS", null,
                    "multiplier:" + String.format("%.2f", seasonalBias)
                    + " month:" + java.time.LocalDateTime.now().getMonthValue());
        }
    }

    /**
     * Applies memory and habit-certainty decay at most once per real day, gated by a wall-clock
     * timestamp in the saved data. It then logs each uncertain event, the average confidence and a
     * summary of reliable habits. If the stored timestamp is 0, the first call passes the gate at
     * once, since now minus 0 is far more than a day.
     */
    private static void tickMemoryDecay(ServerLevel overworld,
                                         NexulvorrathSavedData savedData,
                                         NexulvorrathMemoryData memoryData,
                                         UUID mainTargetId) {
        final long ONE_DAY_MILLIS = 24L * 60L * 60L * 1000L;
        long now = System.currentTimeMillis();
        long lastDecay = savedData.getLastMemoryDecayMillis();

        // If the system clock moves backwards, the difference goes negative and decay waits until
        // a full day past the stored time.
        if (now - lastDecay < ONE_DAY_MILLIS) return;

        memoryData.applyDailyMemoryDecay(mainTargetId);
        NexulvorrathHabitData.get(overworld).applyDailyCertaintyDecay(mainTargetId);

        // Stores the time read at the start of this call, so the next decay is due 24 hours after
        // it.
        savedData.setLastMemoryDecayMillis(now);

        // Each uncertain event gets its own low-priority log line, with confidence to two
        // decimals, such as "confidence:0.18 | record degrading".
        var uncertain = memoryData.getUncertainEvents(mainTargetId);
        for (var e : uncertain) {
            NexulvorrathFileSystem.appendMemoryLog(
                    "uncertain_event",
                    new BlockPos(e.x, e.y, e.z),
                    "low",
                    "type:" + e.type + " | confidence:" + String.format("%.2f", e.confidenceScore)
                    + " | record degrading");
        }

        float avgConfidence = memoryData.getAverageEventConfidence(mainTargetId);
        NexulvorrathFileSystem.appendObservation(
                "MEMORY_DECAY_APPLIED", null,
                "avg_confidence:" + String.format("%.3f", avgConfidence)
                + " uncertain_count:" + uncertain.size());

        NexulvorrathHabitData habitData = NexulvorrathHabitData.get(overworld);
        // Only habits the habit data reports as reliable appear, each written as
        // NAME(c=certainty,r=recency) followed by a space; trim removes the last space.
        var reliable = habitData.getReliableHabits(mainTargetId);
        if (!reliable.isEmpty()) {
            StringBuilder habitSummary = new StringBuilder("reliable_habits:");
            for (var h : reliable) {
                habitSummary.append(h.type.name())
                        .append("(c=").append(String.format("%.2f", h.certainty))
                        .append(",r=").append(String.format("%.2f", h.getRecencyScore()))
                        .append(") ");
            }
            NexulvorrathFileSystem.appendObservation("HABIT_SUMMARY", null, habitSummary.toString().trim());
        }
    }

    /**
     * Maps the server's local month to a multiplier: December to February 0.6, March to May 1.3,
     * June to August 1.0, and September to November 0.85. getMonthValue only returns 1 to 12, so
     * every month matches a listed case.
     */
    public static float getSeasonalBias() {
        int month = java.time.LocalDateTime.now().getMonthValue();
        return switch (month) {
            case 12, 1, 2  -> 0.6f;
            case 3,  4, 5  -> 1.3f;
            case 6,  7, 8  -> 1.0f;
            case 9, 10, 11 -> 0.85f;
            default        -> 0.85f;
        };
    }

    /**
     * Uses the same season split, mapped to speech categories; June to August reach MEMORY through
     * the default branch.
     */
    public static NexulvorrathSpeechRegistry.SpeechCategory getSeasonalSpeechCategory() {
        int month = java.time.LocalDateTime.now().getMonthValue();
        return switch (month) {
            case 12, 1, 2  -> NexulvorrathSpeechRegistry.SpeechCategory.OBSERVATION;
            case 3,  4, 5  -> NexulvorrathSpeechRegistry.SpeechCategory.RETURN;
            case 9, 10, 11 -> NexulvorrathSpeechRegistry.SpeechCategory.DISTORTION;
            default        -> NexulvorrathSpeechRegistry.SpeechCategory.MEMORY;
        };
    }

    /**
     * Fires at most once per save. It needs at least 365 days since the recorded first death and
     * the main target online within 24 blocks of that spot. When all hold, the target gets the
     * message and the saved flag blocks any repeat; until then every flush checks again.
     */
    private static void tickAnniversaryMemory(ServerLevel overworld,
                                               NexulvorrathSavedData savedData,
                                               NexulvorrathMemoryData memoryData,
                                               UUID mainTargetId) {
        if (savedData.isAnniversaryMemoryFired()) return;

        NexulvorrathMemoryData.Milestone firstDeath =
                memoryData.getMilestone(mainTargetId, "first_death");
        // A zero realTimeMillis is treated the same as a missing milestone.
        if (firstDeath == null || firstDeath.realTimeMillis == 0L) return;

        // The L suffixes are needed: 365 days is 31,536,000,000 ms, well beyond int range.
        final long ONE_YEAR = 365L * 24L * 60L * 60L * 1000L;
        long millisSinceDeath = System.currentTimeMillis() - firstDeath.realTimeMillis;
        if (millisSinceDeath < ONE_YEAR) return;

        Player player = overworld.getPlayerByUUID(mainTargetId);
        if (player == null) return;

        BlockPos deathPos = new BlockPos(firstDeath.x, firstDeath.y, firstDeath.z);
        // Comparing distSqr with 576 keeps the check within 24 blocks, measured between block
        // positions.
        if (player.blockPosition().distSqr(deathPos) > 24.0 * 24.0) return;

        player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§8I remember."));
        savedData.markAnniversaryMemoryFired();
        // Integer division gives whole years, so 400 days prints as 1 and 800 days as 2.
        NexulvorrathFileSystem.appendMemoryLog(
                "anniversary_memory",
                deathPos,
                "high",
                "subject returned to first death location exactly "
                + (millisSinceDeath / ONE_YEAR)
                + " year(s) after death. message delivered."
        );
    }

    /**
     * Runs while the current intent is RETRACTION. The habit that changed most recently loses 0.15
     * certainty, floored at 0, and the correction goes to the memory log and to an observation.
     * For example, certainty 0.62 becomes 0.47, and 0.10 becomes 0.0.
     */
    private static void tickRetraction(ServerLevel overworld,
                                        NexulvorrathSavedData savedData,
                                        java.util.UUID mainTargetId) {
        NexulvorrathHabitData habitData = NexulvorrathHabitData.get(overworld);
        NexulvorrathHabitData.HabitPattern changed =
                habitData.getMostRecentlyChangedHabit(mainTargetId);
        if (changed == null) return;

        float previousCertainty = changed.certainty;
        changed.certainty = Math.max(0.0f, changed.certainty - 0.15f);
        // The pattern object is edited in place, so the habit data is marked dirty for the change
        // to be saved.
        habitData.setDirty();

        // A switch expression over an enum must cover every constant, so a new HabitType value
        // needs a case here or this class stops compiling.
        String habitDesc = switch (changed.type) {
            case TORCH_SPACING    -> "lighting placement pattern";
            case SESSION_LENGTH   -> "session duration pattern";
            case LOGOUT_STABILITY -> "logout location consistency";
            case BUILD_DIRECTION  -> "directional building preference";
            case CHEST_PROXIMITY  -> "storage placement pattern";
        };

        NexulvorrathFileSystem.appendMemoryLog(
                "self_correction",
                null,
                "medium",
                "Prior observation: " + habitDesc + ". "
                + "Correction: pattern inconsistency detected. "
                + "Statement withdrawn. Previous certainty: "
                + String.format("%.2f", previousCertainty)
                + " → revised: " + String.format("%.2f", changed.certainty) + "."
        );

        NexulvorrathFileSystem.appendObservation(
                "RETRACTION", null,
                "habit:" + changed.type.name()
                + " certainty_revised:" + String.format("%.2f", changed.certainty));
    }

    /**
     * Runs while the current intent is AMBIENT_DRIFT. It picks one logged event at random and
     * tries up to eight surface spots within 8 blocks of it. The first spot that fits becomes
     * polished blackstone, an unlit campfire or mossy cobblestone, with equal odds. Only an
     * observation is recorded, not a memory-log entry.
     */
    private static void tickAmbientDrift(ServerLevel overworld,
                                          NexulvorrathMemoryData memoryData,
                                          java.util.UUID mainTargetId) {
        List<NexulvorrathMemoryData.LoggedEvent> log = memoryData.getEventLog(mainTargetId);
        if (log.isEmpty()) return;

        java.util.Random random = new java.util.Random();
        NexulvorrathMemoryData.LoggedEvent anchor = log.get(random.nextInt(log.size()));
        BlockPos center = new BlockPos(anchor.x, anchor.y, anchor.z);

        for (int attempt = 0; attempt < 8; attempt++) {
            // nextInt(17) − 8 gives −8..8 on each axis.
            int dx = random.nextInt(17) - 8;
            int dz = random.nextInt(17) - 8;

            int x = center.getX() + dx;
            int z = center.getZ() + dz;
            // getHeight returns the y just above the highest motion-blocking non-leaf block, so
            // target is normally the air resting on the ground.
            int y = overworld.getHeight(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);

            BlockPos target = new BlockPos(x, y, z);

            // The spot must be air and must rest on a non-air block; failing either skips to the
            // next attempt.
            if (!overworld.getBlockState(target).isAir()) continue;
            if (overworld.getBlockState(target.below()).isAir()) continue;

            int choice = random.nextInt(3);
            if (choice == 0) {
                overworld.setBlock(target,
                        net.minecraft.world.level.block.Blocks.POLISHED_BLACKSTONE.defaultBlockState(), 3);
            } else if (choice == 1) {
                overworld.setBlock(target,
                        net.minecraft.world.level.block.Blocks.CAMPFIRE.defaultBlockState()
                                .setValue(net.minecraft.world.level.block.CampfireBlock.LIT, false), 3);
            } else {
                overworld.setBlock(target,
                        net.minecraft.world.level.block.Blocks.MOSSY_COBBLESTONE.defaultBlockState(), 3);
            }

            NexulvorrathFileSystem.appendObservation(
                    "AMBIENT_DRIFT", target,
                    "anchor_type:" + anchor.type + " no_log_entry");
            return;
        }
    }

    /**
     * Repairs out-of-range saved values once per world start: non-finite familiarity or stability,
     * event confidences outside 0..1, and invalid habit certainty or mean. It also repairs army
     * formations whose id and position lists differ in length or hold ids of entities not found,
     * and an intent suppression time more than a year ahead. Any exception is logged, the mod
     * carries on, and the pass does not repeat.
     */
    private static void runStartupValidation(ServerLevel overworld) {
        try {
            NexulvorrathSavedData savedData = NexulvorrathSavedData.get(overworld);
            NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(overworld);
            NexulvorrathHabitData habitData = NexulvorrathHabitData.get(overworld);
            NexulvorrathArmyData armyData = NexulvorrathArmyData.get(overworld);
            java.util.UUID mainTargetId = savedData.getMainTargetId();

            // Float.isFinite is false for NaN and for both infinities.
            if (!Float.isFinite(savedData.getFamiliarity())) {
                LOGGER.warn("[NEXULVORRATH] familiarity was NaN/Inf — reset to 0.");
                savedData.setFamiliarity(0f);
            }
            if (!Float.isFinite(savedData.getSystemStability())) {
                LOGGER.warn("[NEXULVORRATH] systemStability was NaN/Inf — reset to 0.5.");
                savedData.setSystemStability(0.5f);
            }

            // The global checks above run even without a main target; everything below needs one.
            if (mainTargetId == null) {
                LOGGER.debug("[NEXULVORRATH] No mainTargetId on startup — skipping per-player validation.");
                return;
            }

            int badConfidence = 0;
            for (NexulvorrathMemoryData.LoggedEvent e : memoryData.getEventLog(mainTargetId)) {
                // NaN becomes 0.5 and all other bad values are clamped, so 1.4 becomes 1.0, −0.2
                // becomes 0.0 and positive infinity becomes 1.0.
                if (!Float.isFinite(e.confidenceScore)
                        || e.confidenceScore < 0f || e.confidenceScore > 1f) {
                    e.confidenceScore = Float.isNaN(e.confidenceScore) ? 0.5f
                            : Math.max(0f, Math.min(1f, e.confidenceScore));
                    badConfidence++;
                }
            }
            if (badConfidence > 0) {
                LOGGER.warn("[NEXULVORRATH] Clamped {} event confidence scores to valid range.", badConfidence);
                // Marked dirty only when at least one score was changed.
                memoryData.setDirty();
            }

            for (NexulvorrathHabitData.HabitType type : NexulvorrathHabitData.HabitType.values()) {
                NexulvorrathHabitData.HabitPattern pattern = habitData.getHabit(mainTargetId, type);
                if (pattern == null) continue;
                // A certainty outside 0..1 is reset to 0 rather than clamped, unlike the event
                // confidences above.
                if (!Float.isFinite(pattern.certainty) || pattern.certainty < 0f || pattern.certainty > 1f) {
                    LOGGER.warn("[NEXULVORRATH] Habit {} certainty was invalid — reset to 0.", type.name());
                    pattern.certainty = 0f;
                    habitData.setDirty();
                }
                // A non-finite mean clears the sample buffer and zeroes both mean and certainty,
                // so the habit starts over.
                if (!Float.isFinite(pattern.mean)) {
                    LOGGER.warn("[NEXULVORRATH] Habit {} mean was NaN — cleared buffer.", type.name());
                    pattern.buffer.clear();
                    pattern.mean = 0f;
                    pattern.certainty = 0f;
                    habitData.setDirty();
                }
            }

            int staleForms = 0;
            for (NexulvorrathArmyData.Formation f : armyData.getAllFormations()) {
                // Lists are padded to equal length: missing ids become null and missing positions
                // take the world spawn position. For example, 3 ids and 5 positions gain two null
                // ids.
                if (f.unitIds.size() != f.unitPositions.size()) {
                    LOGGER.warn("[NEXULVORRATH] Formation at chunk {},{} has mismatched unitIds/unitPositions ({} vs {}). Padding.",
                            f.getChunkPos().x, f.getChunkPos().z,
                            f.unitIds.size(), f.unitPositions.size());
                    while (f.unitIds.size() < f.unitPositions.size()) f.unitIds.add(null);
                    while (f.unitPositions.size() < f.unitIds.size()) {
                        f.unitPositions.add(overworld.getSharedSpawnPos());
                    }
                    armyData.setDirty();
                }

                int staleUnits = 0;
                // Any id whose entity the overworld does not return at this point is set to null.
                // The slot stays in place, so ids and positions still line up by index.
                for (int i = 0; i < f.unitIds.size(); i++) {
                    java.util.UUID uid = f.unitIds.get(i);
                    if (uid != null && overworld.getEntity(uid) == null) {
                        f.unitIds.set(i, null);
                        staleUnits++;
                    }
                }
                if (staleUnits > 0) {
                    staleForms++;
                    LOGGER.info("[NEXULVORRATH] Cleared {} stale unit UUIDs from formation at {},{} — will respawn on next staging tick.",
                            staleUnits, f.getChunkPos().x, f.getChunkPos().z);
                    armyData.setDirty();
                }
            }
            if (staleForms > 0) {
                LOGGER.info("[NEXULVORRATH] Repaired {} formation(s) with stale entities.", staleForms);
            }

            long now = System.currentTimeMillis();
            // One year ahead of now; a suppression time beyond that is reset to 0.
            long maxFutureMillis = now + (365L * 24L * 60L * 60L * 1000L);
            if (savedData.getIntentSuppressUntilMillis() > maxFutureMillis) {
                LOGGER.warn("[NEXULVORRATH] intentSuppressUntilMillis was impossibly far in future — reset.");
                savedData.setIntentSuppressUntilMillis(0L);
            }

            LOGGER.info("[NEXULVORRATH] Startup validation complete. World state is consistent.");

        } catch (Exception e) {
            LOGGER.error("[NEXULVORRATH] Startup validation threw an unexpected exception. "
                    + "Nexulvorrath will attempt to continue in reduced mode.", e);
        }
    }

    /**
     * Time of the last forgotten-base placement in wall-clock millis. It is held only in this
     * static field, so it starts at 0 whenever the class loads.
     */
    private static long lastMarkerPlacementMillis = 0;
    /**
     * Three days, 259,200,000 ms; tickHostilePlacement reuses this gap with its own timestamp.
     */
    private static final long MIN_PLACEMENT_INTERVAL_MILLIS = 3L * 24L * 60L * 60L * 1000L;

    /**
     * First drains the queue of requested event markers, placing each through tryPlaceEventMarker
     * and requeueing any that fail. Then, at most once per three days and with a 25% chance, it
     * marks one forgotten base while the main target is online. That marker replaces the top
     * ground block in the base's column.
     */
    private static void tickMarkerPlacement(ServerLevel overworld) {
        var queue = NexulvorrathPendingMarkerPlacements.get(overworld);
        var markerData = NexulvorrathMarkerData.get(overworld);

        // Each drained request gets one attempt per flush; failures go back through requeue for
        // the next one.
        for (var req : queue.drainAll()) {
            if (!tryPlaceEventMarker(overworld, markerData, req)) {
                queue.requeue(req);
            }
        }

        // The time gate covers only the forgotten-base part; queued requests above are processed
        // on every flush.
        long now = System.currentTimeMillis();
        if (now - lastMarkerPlacementMillis < MIN_PLACEMENT_INTERVAL_MILLIS) return;

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(overworld);
        java.util.UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;

        Player player = overworld.getPlayerByUUID(mainTargetId);
        if (player == null) return;

        var forgotten = NexulvorrathFileSystem.getForgottenPlaces(3, 20);
        if (forgotten.isEmpty()) return;

        var rand = new java.util.Random();
        if (rand.nextFloat() >= 0.25f) return;

        // Squaring a uniform draw biases the pick toward the front of the list. With 4 places, a
        // draw of 0.5 gives 0.25 × 4 = 1, and index 3 needs a draw of at least about 0.87. The
        // draw is below 1, so the index stays below the list size.
        int idx = (int)(Math.pow(rand.nextFloat(), 2.0) * forgotten.size());
        var place = forgotten.get(idx);

        // Only an exact position match with an existing marker ends the call; nearby markers are
        // not checked here.
        for (NexulvorrathMarkerData.PlacedMarker existing : markerData.getPlacedMarkers()) {
            if (existing.pos.equals(place.pos)) return;
        }

        // Placement happens only while the place's chunk is not loaded.
        if (overworld.isLoaded(place.pos)) return;

        // The heightmap position is the first block above the surface, so markerPos is the top
        // ground block itself, which the marker replaces.
        BlockPos surface = overworld.getHeightmapPos(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                new BlockPos(place.pos.getX(), 0, place.pos.getZ()));
        BlockPos markerPos = surface.below();

        net.minecraft.world.level.block.state.BlockState below = overworld.getBlockState(markerPos);
        // The dirt tag plus stone, deepslate, grass, sand and gravel count as ground; any other
        // top block ends this call.
        boolean isNaturalGround = below.is(net.minecraft.tags.BlockTags.DIRT)
                || below.is(net.minecraft.world.level.block.Blocks.STONE)
                || below.is(net.minecraft.world.level.block.Blocks.DEEPSLATE)
                || below.is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK)
                || below.is(net.minecraft.world.level.block.Blocks.SAND)
                || below.is(net.minecraft.world.level.block.Blocks.GRAVEL);
        if (!isNaturalGround) return;

        overworld.getChunk(markerPos); // force-load to guarantee placement
        overworld.setBlock(markerPos, ModBlocks.MARKER.get().defaultBlockState(), 3);
        // days_abandoned counts whole days since the last visit, so 10.6 days prints as 10.
        String detail = "anchor:" + place.label + " visits:" + place.visitCount
                + " days_abandoned:" + ((now - place.lastVisitMillis) / (24L * 60L * 60L * 1000L));
        markerData.recordPlacement(markerPos, NexulvorrathMarkerData.MarkerReason.FORGOTTEN_BASE, detail);
        NexulvorrathFileSystem.appendObservation("MARKER_PLACED", markerPos,
                "reason:forgotten_base " + detail);
        // Updated only on success, so failed tries do not start the three-day wait.
        lastMarkerPlacementMillis = now;
        LOGGER.info("[NEXULVORRATH] Marker placed at forgotten anchor {} ({})", markerPos, place.label);
    }

    private static long lastSleepWatcherPlacementMillis = 0;
    /**
     * Five days.
     */
    private static final long MIN_SLEEP_WATCHER_INTERVAL_MILLIS = 5L * 24L * 60L * 60L * 1000L;

    /**
     * Runs only while the main target is offline and their logout-position habit has certainty of
     * at least 0.6. A 10% roll per flush then allows one marker 4 to 8 blocks from the last logout
     * position, clear of beds and at least 6 blocks from other markers. This happens at most once
     * every five days.
     */
    private static void tickSleepWatcherPlacement(ServerLevel overworld) {
        long now = System.currentTimeMillis();
        if (now - lastSleepWatcherPlacementMillis < MIN_SLEEP_WATCHER_INTERVAL_MILLIS) return;

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(overworld);
        java.util.UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;

        if (overworld.getPlayerByUUID(mainTargetId) != null) return;

        NexulvorrathHabitData habitData = NexulvorrathHabitData.get(overworld);
        NexulvorrathHabitData.HabitPattern stability = habitData.getHabit(
                mainTargetId, NexulvorrathHabitData.HabitType.LOGOUT_STABILITY);
        if (stability == null || stability.certainty < 0.6f) return;

        BlockPos logoutPos = habitData.getLastLogoutPos(mainTargetId);
        if (logoutPos == null) return;

        var rand = new java.util.Random();
        if (rand.nextFloat() >= 0.10f) return;

        NexulvorrathMarkerData markerData = NexulvorrathMarkerData.get(overworld);

        // Each attempt picks a random angle and radius, and the offsets are rounded; for example,
        // radius 5.5 at 45° lands at offset (4, 4).
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = rand.nextDouble() * Math.PI * 2;
            double dist = 4.0 + rand.nextDouble() * 4.0;
            int dx = (int) Math.round(Math.cos(angle) * dist);
            int dz = (int) Math.round(Math.sin(angle) * dist);

            BlockPos surface = overworld.getHeightmapPos(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(logoutPos.getX() + dx, 0, logoutPos.getZ() + dz));
            BlockPos markerPos = surface.below();

            net.minecraft.world.level.block.state.BlockState below = overworld.getBlockState(markerPos);
            boolean isNaturalGround = below.is(net.minecraft.tags.BlockTags.DIRT)
                    || below.is(net.minecraft.world.level.block.Blocks.STONE)
                    || below.is(net.minecraft.world.level.block.Blocks.DEEPSLATE)
                    || below.is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK)
                    || below.is(net.minecraft.world.level.block.Blocks.SAND)
                    || below.is(net.minecraft.world.level.block.Blocks.GRAVEL);
            if (!isNaturalGround) continue;

            // Any bed within the 7 × 7 × 7 cube around the spot rejects it.
            if (hasBedNear(overworld, markerPos, 3)) continue;

            boolean tooClose = false;
            for (NexulvorrathMarkerData.PlacedMarker existing : markerData.getPlacedMarkers()) {
                // 36 is 6 squared, so this marker stays at least six blocks from every other one.
                if (existing.pos.distSqr(markerPos) < 36.0) { tooClose = true; break; }
            }
            if (tooClose) continue;

            overworld.getChunk(markerPos); // force-load to guarantee placement
            overworld.setBlock(markerPos, ModBlocks.MARKER.get().defaultBlockState(), 3);
            String detail = "logout_offset:" + dx + "," + dz
                    + " certainty:" + String.format("%.2f", stability.certainty);
            markerData.recordPlacement(markerPos, NexulvorrathMarkerData.MarkerReason.SLEEP_WATCHER, detail);
            NexulvorrathFileSystem.appendObservation("MARKER_PLACED", markerPos,
                    "reason:sleep_watcher tier:6 " + detail);
            lastSleepWatcherPlacementMillis = now;
            LOGGER.info("[NEXULVORRATH] Sleep watcher placed at {} (logout {})", markerPos, logoutPos);
            return;
        }
    }

    /**
     * Scans the cube of side 2·radius+1 centred on pos, which is 343 blocks for radius 3, and
     * returns on the first bed. Positions in unloaded chunks are skipped, so they count as no bed.
     */
    private static boolean hasBedNear(ServerLevel level, BlockPos pos, int radius) {
        // One mutable position is reused for every probe instead of creating a new BlockPos each
        // time.
        BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    scan.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
                    if (!level.isLoaded(scan)) continue;
                    if (level.getBlockState(scan).is(net.minecraft.tags.BlockTags.BEDS)) return true;
                }
            }
        }
        return false;
    }

    private static long lastObservationPlacementMillis = 0;
    /**
     * Four days.
     */
    private static final long MIN_OBSERVATION_INTERVAL_MILLIS = 4L * 24L * 60L * 60L * 1000L;

    /**
     * Runs only while the main target is offline, at most once per four days and with an 8% roll.
     * It draws up to three random active anchors, with repeats possible, and tries ten spots 20 to
     * 40 blocks from each. A spot must be natural ground, at least 20 blocks from other markers
     * and have a view to the anchor.
     */
    private static void tickObservationPositionPlacement(ServerLevel overworld) {
        long now = System.currentTimeMillis();
        if (now - lastObservationPlacementMillis < MIN_OBSERVATION_INTERVAL_MILLIS) return;

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(overworld);
        java.util.UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;
        if (overworld.getPlayerByUUID(mainTargetId) != null) return;

        List<NexulvorrathFileSystem.ForgottenPlace> active =
                NexulvorrathFileSystem.getActiveAnchors(5, 14);
        if (active.isEmpty()) return;

        var rand = new java.util.Random();
        if (rand.nextFloat() >= 0.08f) return;

        NexulvorrathMarkerData markerData = NexulvorrathMarkerData.get(overworld);

        // With fewer than three anchors, the number of draws drops to the list size; two anchors
        // give two draws.
        int maxAnchorTries = Math.min(3, active.size());
        for (int a = 0; a < maxAnchorTries; a++) {
            NexulvorrathFileSystem.ForgottenPlace anchor = active.get(rand.nextInt(active.size()));

            for (int attempt = 0; attempt < 10; attempt++) {
                double angle = rand.nextDouble() * Math.PI * 2;
                double dist = 20.0 + rand.nextDouble() * 20.0;
                int cx = (int) Math.round(anchor.pos.getX() + Math.cos(angle) * dist);
                int cz = (int) Math.round(anchor.pos.getZ() + Math.sin(angle) * dist);

                BlockPos surface = overworld.getHeightmapPos(
                        net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        new BlockPos(cx, 0, cz));

                // The watching spot must sit 3..20 blocks above the anchor.
                int elevationDelta = surface.getY() - anchor.pos.getY();
                // For example, an anchor at y 70 and a surface at y 76 give 6 and pass, while a
                // surface at y 72 gives 2 and is rejected.
                if (elevationDelta < 3 || elevationDelta > 20) continue;

                BlockPos markerPos = surface.below();
                var below = overworld.getBlockState(markerPos);
                boolean isNaturalGround = below.is(net.minecraft.tags.BlockTags.DIRT)
                        || below.is(net.minecraft.world.level.block.Blocks.STONE)
                        || below.is(net.minecraft.world.level.block.Blocks.DEEPSLATE)
                        || below.is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK)
                        || below.is(net.minecraft.world.level.block.Blocks.SAND)
                        || below.is(net.minecraft.world.level.block.Blocks.GRAVEL);
                if (!isNaturalGround) continue;

                boolean tooClose = false;
                for (NexulvorrathMarkerData.PlacedMarker existing : markerData.getPlacedMarkers()) {
                    // 400 is 20 squared.
                    if (existing.pos.distSqr(markerPos) < 400.0) { tooClose = true; break; }
                }
                if (tooClose) continue;

                // Sight is tested from the air block above the marker to the anchor position,
                // allowing up to six occluding blocks on the way.
                if (!hasLineOfSight(overworld, markerPos.above(), anchor.pos, 6)) continue;

                overworld.getChunk(markerPos); // force-load to guarantee placement
                overworld.setBlock(markerPos, ModBlocks.MARKER.get().defaultBlockState(), 3);
                String detail = "anchor:" + anchor.label
                        + " elevation_delta:" + elevationDelta
                        + " sight_distance:" + (int) Math.sqrt(markerPos.distSqr(anchor.pos));
                markerData.recordPlacement(markerPos,
                        NexulvorrathMarkerData.MarkerReason.OBSERVATION_POSITION, detail);
                NexulvorrathFileSystem.appendObservation("MARKER_PLACED", markerPos,
                        "reason:observation_position tier:5 " + detail);
                lastObservationPlacementMillis = now;
                LOGGER.info("[NEXULVORRATH] Observation position placed at {} (watches {})",
                        markerPos, anchor.label);
                return;
            }
        }
    }

    /**
     * Walks the straight segment between the two positions in roughly one-block steps and counts
     * occluding blocks, excluding both endpoints. It fails at once on an unloaded position, and
     * also once more than maxObstructions occluders are found. Example: from (0,70,0) to (3,66,0)
     * the length is 5, so steps is 5, each step is (0.6, −0.8, 0), and four interior points are
     * sampled.
     */
    private static boolean hasLineOfSight(ServerLevel level, BlockPos from, BlockPos to, int maxObstructions) {
        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        int steps = (int) Math.ceil(len);
        // Identical positions count as visible.
        if (steps == 0) return true;

        double sx = dx / steps;
        double sy = dy / steps;
        double sz = dz / steps;
        int obstructions = 0;
        BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
        // Walk the segment block by block; unloaded chunks block the view, foliage does not.
        for (int i = 1; i < steps; i++) {
            scan.set((int) Math.floor(from.getX() + sx * i),
                     (int) Math.floor(from.getY() + sy * i),
                     (int) Math.floor(from.getZ() + sz * i));
            if (!level.isLoaded(scan)) return false;
            var s = level.getBlockState(scan);
            if (s.isAir()) continue;
            if (s.is(net.minecraft.tags.BlockTags.LEAVES)) continue;
            if (s.is(Blocks.TALL_GRASS) || s.is(Blocks.SHORT_GRASS)) continue;
            // Blocks that cannot occlude are passed through as well.
            if (!s.canOcclude()) continue;
            // The count may reach maxObstructions; only one more than that fails the test.
            if (++obstructions > maxObstructions) return false;
        }
        return true;
    }

    /**
     * Shared last step for the six impossible-marker kinds. It loads the chunk, sets the marker
     * and records it with the given reason, then logs an observation tagged tier:10 with the
     * reason in lower case.
     */
    private static void placeImpossible(ServerLevel level,
                                         NexulvorrathMarkerData markerData,
                                         BlockPos pos,
                                         NexulvorrathMarkerData.MarkerReason reason,
                                         String detail) {
        level.getChunk(pos);
        level.setBlock(pos, ModBlocks.MARKER.get().defaultBlockState(), 3);
        markerData.recordPlacement(pos, reason, detail);
        NexulvorrathFileSystem.appendObservation("MARKER_PLACED", pos,
                "reason:" + reason.name().toLowerCase() + " tier:10 " + detail);
        LOGGER.info("[NEXULVORRATH] Tier 10 impossible marker placed at {} ({})", pos, reason);
    }

    /**
     * Tries to place one queued event marker near its anchor, using up to six random columns in
     * the 7 × 7 square around it. Each column's chunk is checked for being loaded before this code
     * loads it. Returns true after placing. Returns false when the anchor or a chosen column is
     * already loaded, or no column had natural ground; the caller then requeues the request.
     */
    private static boolean tryPlaceEventMarker(ServerLevel overworld,
                                                NexulvorrathMarkerData markerData,
                                                NexulvorrathPendingMarkerPlacements.Request req) {
        BlockPos anchor = req.anchorPos;
        // A loaded anchor chunk defers the request to a later flush.
        if (overworld.isLoaded(anchor)) return false;

        java.util.Random rand = new java.util.Random();
        for (int attempt = 0; attempt < 6; attempt++) {
            // −3 + nextInt(7) gives −3..3.
            int dx = -3 + rand.nextInt(7);
            int dz = -3 + rand.nextInt(7);
            BlockPos column = new BlockPos(anchor.getX() + dx, 0, anchor.getZ() + dz);
            if (overworld.isLoaded(column)) return false; // in sight: checked before the chunk is loaded below
            overworld.getChunk(column); // loaded, so that the heightmap answers from its blocks
            BlockPos surface = overworld.getHeightmapPos(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
            BlockPos markerPos = surface.below();

            net.minecraft.world.level.block.state.BlockState below = overworld.getBlockState(markerPos);
            boolean isNaturalGround = below.is(net.minecraft.tags.BlockTags.DIRT)
                    || below.is(net.minecraft.world.level.block.Blocks.STONE)
                    || below.is(net.minecraft.world.level.block.Blocks.DEEPSLATE)
                    || below.is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK)
                    || below.is(net.minecraft.world.level.block.Blocks.SAND)
                    || below.is(net.minecraft.world.level.block.Blocks.GRAVEL);
            if (!isNaturalGround) continue;

            overworld.getChunk(markerPos); // force-load to guarantee placement
            overworld.setBlock(markerPos, ModBlocks.MARKER.get().defaultBlockState(), 3);
            markerData.recordPlacement(markerPos, req.reason, req.detail);
            NexulvorrathFileSystem.appendObservation("MARKER_PLACED", markerPos,
                    "reason:" + req.reason.name().toLowerCase() + " tier:1"
                    + (req.detail.isEmpty() ? "" : " " + req.detail));
            LOGGER.info("[NEXULVORRATH] Tier 1 marker placed at {} (reason: {})", markerPos, req.reason);
            return true;
        }

        return false;
    }

    /**
     * Delivers each online player's ready reactions: every reaction that pollReady returns plays
     * one cave sound to that player and writes one observation. Called from the ten-minute batch
     * and, deferred to the server thread, on each login.
     */
    private static void tickMarkerReactions(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        var pending = NexulvorrathPendingMarkerReactions.get(overworld);

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            List<NexulvorrathPendingMarkerReactions.PendingReaction> ready =
                    pending.pollReady(player.getUUID());
            for (NexulvorrathPendingMarkerReactions.PendingReaction r : ready) {
                firePlayerCaveSound(player);
                NexulvorrathFileSystem.appendObservation("MARKER_REACTION", player.blockPosition(),
                        "player:" + player.getName().getString() + " reason:" + r.reason.toLowerCase());
            }
        }
    }

    /**
     * The packet goes over this player's own connection, so only that player hears it. It plays at
     * their position in the ambient channel at volume 1.4 and pitch 1.0, with a seed from the
     * player's random source.
     */
    private static void firePlayerCaveSound(net.minecraft.server.level.ServerPlayer player) {
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundSoundPacket(
                net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT.wrapAsHolder(
                        net.minecraft.sounds.SoundEvents.AMBIENT_CAVE.value()),
                net.minecraft.sounds.SoundSource.AMBIENT,
                player.getX(), player.getY(), player.getZ(),
                1.4f, 1.0f,
                player.getRandom().nextLong()));
    }

    /**
     * Builds each story structure once per main target, when its conditions hold and the main
     * target is online in the overworld; flags and positions are kept in NexulvorrathMemoryData.
     * Checks run in this order: cabin, shelter (which needs the cabin), foundation, chapel,
     * observatory, and outpost (which needs the observatory). When findStructureLocation returns
     * null, nothing is marked and the same structure is tried again next flush.
     */
    private static void tickStructurePlacement(ServerLevel overworld) {
        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(overworld);
        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(overworld);
        java.util.UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;

        Player player = overworld.getPlayerByUUID(mainTargetId);
        if (player == null) return;

        float familiarity = savedData.getFamiliarity();
        // Whole days since the world was first seen, not counted per target; 29.9 days counts as
        // 29 and fails a 30-day requirement.
        long realDaysPlayed = memoryData.getRealMillisSinceWorldFirstSeen()
                / (24L * 60L * 60L * 1000L);
        var rand = new java.util.Random();

        if (!memoryData.isCabinPlaced(mainTargetId)) {
            // The cabin needs familiarity of at least 40, 30 days played, the witness monument
            // already placed and a long-term mining count of 5 or more.
            boolean conditions = familiarity >= 40f
                    && realDaysPlayed >= 30
                    && memoryData.isWitnessMonumentPlaced(mainTargetId)
                    && memoryData.getLongTermMiningCount(mainTargetId) >= 5;
            if (conditions) {
                net.minecraft.core.BlockPos loc = NexulvorrathStructureBuilder.findStructureLocation(
                        overworld, player.blockPosition(), 800, 2500, rand);
                if (loc != null) {
                    NexulvorrathStructureBuilder.buildAbandonedCabin(overworld, loc, rand);
                    memoryData.markCabinPlaced(mainTargetId, loc);
                    NexulvorrathFileSystem.appendObservation("STRUCTURE_PLACED", loc,
                            "type:abandoned_cabin familiarity:" + String.format("%.1f", familiarity));
                    LOGGER.info("[NEXULVORRATH] Abandoned cabin placed at {}", loc);
                }
            }
        }

        if (!memoryData.isShelterPlaced(mainTargetId) && memoryData.isCabinPlaced(mainTargetId)) {
            net.minecraft.core.BlockPos cabinPos = memoryData.getCabinPos(mainTargetId);
            // The main target counts as having found the cabin while within 150 blocks of its
            // stored position, measured in three dimensions.
            boolean playerFoundCabin = cabinPos != null
                    && player.distanceToSqr(cabinPos.getX(), cabinPos.getY(), cabinPos.getZ()) < 150.0 * 150.0;
            long daysSinceCabin = memoryData.getDaysSinceCabinPlaced(mainTargetId);
            // The shelter also needs familiarity of 60, 20 days since the cabin and at least one
            // recorded attack.
            boolean conditions = playerFoundCabin && familiarity >= 60f && daysSinceCabin >= 20
                    && savedData.getAttackCount() >= 1;
            if (conditions) {
                net.minecraft.core.BlockPos loc = NexulvorrathStructureBuilder.findStructureLocation(
                        overworld, player.blockPosition(), 2500, 6000, rand);
                if (loc != null) {
                    NexulvorrathStructureBuilder.buildDevelopedShelter(overworld, loc, rand);
                    memoryData.markShelterPlaced(mainTargetId, loc);
                    NexulvorrathFileSystem.appendObservation("STRUCTURE_PLACED", loc,
                            "type:developed_shelter familiarity:" + String.format("%.1f", familiarity));
                    LOGGER.info("[NEXULVORRATH] Developed shelter placed at {}", loc);
                }
            }
        }

        if (!memoryData.isFoundationPlaced(mainTargetId)) {
            // The foundation has the lowest gate: familiarity of 20 and 7 days played.
            boolean conditions = familiarity >= 20f && realDaysPlayed >= 7;
            if (conditions) {
                net.minecraft.core.BlockPos loc = NexulvorrathStructureBuilder.findStructureLocation(
                        overworld, player.blockPosition(), 400, 1500, rand);
                if (loc != null) {
                    NexulvorrathStructureBuilder.buildFoundation(overworld, loc, rand);
                    memoryData.markFoundationPlaced(mainTargetId, loc);
                    NexulvorrathFileSystem.appendObservation("STRUCTURE_PLACED", loc,
                            "type:the_foundation familiarity:" + String.format("%.1f", familiarity));
                    LOGGER.info("[NEXULVORRATH] The foundation placed at {}", loc);
                }
            }
        }

        if (!memoryData.isChapelPlaced(mainTargetId)) {
            // The chapel uses the familiarity tier rather than the raw value, again compared by
            // ordinal, plus 45 days played.
            boolean conditions = savedData.getFamiliarityTier().ordinal()
                    >= NexulvorrathSavedData.FamiliarityTier.UNDERSTOOD.ordinal()
                    && realDaysPlayed >= 45;
            if (conditions) {
                net.minecraft.core.BlockPos loc = NexulvorrathStructureBuilder.findStructureLocation(
                        overworld, player.blockPosition(), 1500, 4000, rand);
                if (loc != null) {
                    NexulvorrathStructureBuilder.buildChapel(overworld, loc, rand);
                    memoryData.markChapelPlaced(mainTargetId, loc);
                    NexulvorrathFileSystem.appendObservation("STRUCTURE_PLACED", loc,
                            "type:the_chapel familiarity:" + String.format("%.1f", familiarity));
                    LOGGER.info("[NEXULVORRATH] The chapel placed at {}", loc);
                }
            }
        }

        if (!memoryData.isObservatoryPlaced(mainTargetId)) {
            // The observatory needs familiarity of 70, 60 days played and at least one recorded
            // attack.
            boolean conditions = familiarity >= 70f
                    && realDaysPlayed >= 60
                    && savedData.getAttackCount() >= 1;
            if (conditions) {
                net.minecraft.core.BlockPos loc = NexulvorrathStructureBuilder.findStructureLocation(
                        overworld, player.blockPosition(), 2000, 4500, rand);
                if (loc != null) {
                    NexulvorrathStructureBuilder.buildObservatory(overworld, loc, rand);
                    memoryData.markObservatoryPlaced(mainTargetId, loc);
                    NexulvorrathFileSystem.appendObservation("STRUCTURE_PLACED", loc,
                            "type:the_observatory familiarity:" + String.format("%.1f", familiarity));
                    LOGGER.info("[NEXULVORRATH] The observatory placed at {}", loc);
                }
            }
        }

        // The observatory check runs just above, so the outpost can be built in the same call as
        // the observatory. It is searched around the observatory, not around the player.
        if (!memoryData.isOutpostPlaced(mainTargetId) && memoryData.isObservatoryPlaced(mainTargetId)) {
            net.minecraft.core.BlockPos obsPos = memoryData.getObservatoryPos(mainTargetId);
            if (obsPos != null) {
                net.minecraft.core.BlockPos loc = NexulvorrathStructureBuilder.findStructureLocation(
                        overworld, obsPos, 60, 120, rand);
                if (loc != null) {
                    NexulvorrathStructureBuilder.buildOutpost(overworld, loc, rand);
                    memoryData.markOutpostPlaced(mainTargetId, loc);
                    NexulvorrathFileSystem.appendObservation("STRUCTURE_PLACED", loc,
                            "type:the_outpost familiarity:" + String.format("%.1f", familiarity));
                    LOGGER.info("[NEXULVORRATH] The outpost placed at {}", loc);
                }
            }
        }
    }

    /**
     * Writes the three most avoided chunks as numbered avoided_zone anchors with their passthrough
     * counts, and adds memory-log and observation entries at counts of 10, 25 and 50. While the
     * main target is online, it also notes the hotbar slot unused the longest, once that slot is
     * at least three days old, and containers near the home chunk that the target has never
     * opened.
     */
    private static void tickAbsenceMemoryFlush(ServerLevel overworld,
                                                NexulvorrathSavedData savedData,
                                                NexulvorrathMemoryData memoryData,
                                                java.util.UUID mainTargetId) {
        List<net.minecraft.world.level.ChunkPos> avoided =
                memoryData.getTopAvoidedChunks(mainTargetId, 3);
        for (int i = 0; i < avoided.size(); i++) {
            net.minecraft.world.level.ChunkPos chunk = avoided.get(i);
            int passthroughCount = memoryData.getChunkPassthroughCount(mainTargetId, chunk);
            BlockPos centerPos = chunk.getMiddleBlockPosition(64);
            NexulvorrathFileSystem.updateAnchor(
                    "avoided_zone_" + (i + 1),
                    centerPos,
                    "subject passes through consistently without engaging. "
                    + "passthrough count: " + passthroughCount
                    + ". no interactions recorded."
            );
            // The check uses exact values, so a count that jumps past one between flushes, such as
            // from 9 to 11, logs nothing for that milestone.
            if (passthroughCount == 10 || passthroughCount == 25 || passthroughCount == 50) {
                NexulvorrathFileSystem.appendMemoryLog(
                        "avoidance_confirmed",
                        centerPos,
                        "medium",
                        "subject has passed through chunk " + chunk.x + "," + chunk.z
                        + " " + passthroughCount
                        + " times without interaction. deliberate avoidance probable."
                );
                NexulvorrathFileSystem.appendObservation(
                        "AVOIDANCE", centerPos,
                        "chunk:" + chunk.x + "," + chunk.z
                        + " passthroughs:" + passthroughCount
                );
            }
        }

        Player mainTargetPlayer = overworld.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer != null) {
            final long THREE_DAYS = 3L * 24L * 60L * 60L * 1000L;
            int oldestSlot = memoryData.getLongestUnusedHotbarSlot(mainTargetId);
            // A negative slot means no slot is tracked.
            if (oldestSlot >= 0) {
                long ageMillis = memoryData.getHotbarSlotAgeMillis(mainTargetId, oldestSlot);
                String itemName = memoryData.getHotbarSlotItem(mainTargetId, oldestSlot);
                // Needs an age of at least three days and a non-empty item name; an age of 4.5
                // days is written as 4 days.
                if (ageMillis >= THREE_DAYS && !itemName.isEmpty()) {
                    long ageDays = ageMillis / (24L * 60L * 60L * 1000L);
                    NexulvorrathFileSystem.appendMemoryLog(
                            "unused_tool_noted",
                            mainTargetPlayer.blockPosition(),
                            "low",
                            "hotbar slot " + oldestSlot + " unchanged for " + ageDays + " days. "
                            + "item: " + itemName + ". subject carries it but does not use it."
                    );
                    NexulvorrathFileSystem.appendObservation(
                            "UNUSED_TOOL", mainTargetPlayer.blockPosition(),
                            "slot:" + oldestSlot
                            + " item:" + itemName
                            + " days:" + ageDays
                    );
                }
            }

            net.minecraft.world.level.ChunkPos homeChunk = memoryData.getHomeChunk(mainTargetId);
            if (homeChunk != null) {
                BlockPos homeCenter = homeChunk.getMiddleBlockPosition(64);
                // The scan is centred on the home chunk's middle column at y 64 and reaches 24
                // blocks out horizontally.
                List<BlockPos> nearbyChests = findChestsNear(overworld, homeCenter, 24);
                int unopenedCount = 0;
                BlockPos firstUnopened = null;
                for (BlockPos chestPos : nearbyChests) {
                    if (!memoryData.hasOpenedChest(mainTargetId, chestPos)) {
                        unopenedCount++;
                        if (firstUnopened == null) firstUnopened = chestPos;
                    }
                }
                // Only the first unopened container in scan order is logged and anchored; the
                // total count goes into the text.
                if (unopenedCount > 0 && firstUnopened != null) {
                    NexulvorrathFileSystem.appendMemoryLog(
                            "unopened_chest_noted",
                            firstUnopened,
                            "low",
                            "subject has " + unopenedCount + " chest(s) near home that remain unopened. "
                            + "nearest: " + firstUnopened.getX() + "," + firstUnopened.getY() + "," + firstUnopened.getZ()
                    );
                    NexulvorrathFileSystem.recordEventAnchor(
                            "unopened_chest",
                            firstUnopened,
                            "chest near home. subject has never opened it."
                    );
                }
            }
        }
    }

    /**
     * Collects chests, trapped chests and barrels in a (2·radius+1)² area from 4 below to 8 above
     * the centre, scanning x, then z, then y. The size check sits only on the x and z loops, so a
     * column already being scanned always finishes its 13 heights. With radius 24, a full scan
     * reads 49 × 49 × 13 = 31,213 blocks.
     */
    private static List<BlockPos> findChestsNear(ServerLevel level, BlockPos center, int radius) {
        List<BlockPos> results = new ArrayList<>();
        for (int x = -radius; x <= radius && results.size() < 10; x++) {
            for (int z = -radius; z <= radius && results.size() < 10; z++) {
                for (int y = -4; y <= 8; y++) {
                    BlockPos pos = center.offset(x, y, z);
                    var state = level.getBlockState(pos);
                    if (state.is(net.minecraft.world.level.block.Blocks.CHEST)
                            || state.is(net.minecraft.world.level.block.Blocks.TRAPPED_CHEST)
                            || state.is(net.minecraft.world.level.block.Blocks.BARREL)) {
                        results.add(pos.immutable());
                    }
                }
            }
        }
        return results;
    }
    
    /**
     * Runs only while the main target is offline and the relationship tier computed from
     * familiarity, curiosity, aggression and boundary scores is CURIOUS. At most once per 14 days
     * and with a 5% roll, it tries up to three random active anchors and ten spots for each. Spots
     * lie 4 to 12 blocks out and 4 to 15 blocks below the anchor, where an air pocket sits on
     * dirt, stone or deepslate.
     */
    private static void tickRespectPlacement(ServerLevel overworld) {
        long now = System.currentTimeMillis();
        if (now - lastRespectPlacementMillis < MIN_RESPECT_INTERVAL_MILLIS) return;

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(overworld);
        java.util.UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;
        if (overworld.getPlayerByUUID(mainTargetId) != null) return;

        NexulvorrathAttackTrigger trigger = NexulvorrathAttackTrigger.get(overworld);
        var tier = NexulvorrathSavedData.computeRelationshipTier(
                savedData.getFamiliarity(), savedData.getCuriosity(),
                trigger.getAggressionScore(), trigger.getBoundaryScore());

        if (tier != NexulvorrathSavedData.RelationshipTier.CURIOUS) return;

        List<NexulvorrathFileSystem.ForgottenPlace> active =
                NexulvorrathFileSystem.getActiveAnchors(5, 14);
        if (active.isEmpty()) return;

        var rand = new java.util.Random();
        if (rand.nextFloat() >= 0.05f) return;

        NexulvorrathMarkerData markerData = NexulvorrathMarkerData.get(overworld);

        int maxAnchorTries = Math.min(3, active.size());
        for (int a = 0; a < maxAnchorTries; a++) {
            NexulvorrathFileSystem.ForgottenPlace anchor = active.get(rand.nextInt(active.size()));

            for (int attempt = 0; attempt < 10; attempt++) {
                double angle = rand.nextDouble() * Math.PI * 2;
                double dist = 4.0 + rand.nextDouble() * 8.0;
                int cx = (int) Math.round(anchor.pos.getX() + Math.cos(angle) * dist);
                int cz = (int) Math.round(anchor.pos.getZ() + Math.sin(angle) * dist);
                // 4 + nextInt(12) gives 4..15, so an anchor at y 64 yields y 49..60.
                int cy = anchor.pos.getY() - (4 + rand.nextInt(12));
                // Spots within five blocks of the world's minimum build height are skipped.
                if (cy < overworld.getMinBuildHeight() + 5) continue;
                BlockPos markerPos = new BlockPos(cx, cy, cz);
                // Unlike a failed ground check, a loaded chunk ends the whole call rather than
                // just this attempt.
                if (overworld.isLoaded(markerPos)) return; // safety: skip if still loaded
                if (!overworld.getBlockState(markerPos).isAir()) continue;
                var below = overworld.getBlockState(markerPos.below());
                boolean isSolidNatural = below.is(net.minecraft.tags.BlockTags.DIRT)
                        || below.is(net.minecraft.world.level.block.Blocks.STONE)
                        || below.is(net.minecraft.world.level.block.Blocks.DEEPSLATE);
                if (!isSolidNatural) continue;
                boolean tooClose = false;
                for (NexulvorrathMarkerData.PlacedMarker existing : markerData.getPlacedMarkers()) {
                    // 256 is 16 squared.
                    if (existing.pos.distSqr(markerPos) < 256.0) { tooClose = true; break; }
                }
                if (tooClose) continue;

                // The marker replaces the solid block under the air pocket, not the air itself.
                // depth_below is measured to that block, so it ranges from 5 to 16.
                BlockPos placementPos = markerPos.below();
                overworld.getChunk(placementPos);
                overworld.setBlock(placementPos, ModBlocks.MARKER.get().defaultBlockState(), 3);
                String detail = "anchor:" + anchor.label
                        + " depth_below:" + (anchor.pos.getY() - placementPos.getY())
                        + " tier:CURIOUS";
                markerData.recordPlacement(placementPos,
                        NexulvorrathMarkerData.MarkerReason.RESPECT_PROXIMITY, detail);
                NexulvorrathFileSystem.appendObservation("MARKER_PLACED", placementPos,
                        "reason:respect_proximity tier:8 " + detail);
                lastRespectPlacementMillis = now;
                LOGGER.info("[NEXULVORRATH] Respect proximity marker placed at {} (below {})",
                        placementPos, anchor.label);
                return;
            }
        }
    }

    private static long lastRespectPlacementMillis = 0;
    /**
     * Fourteen days.
     */
    private static final long MIN_RESPECT_INTERVAL_MILLIS = 14L * 24L * 60L * 60L * 1000L;

    /**
     * Mirrors the respect placement for the HOSTILE tier, with a 15% roll and at most one marker
     * per three days through the shared gap constant. The marker goes on the surface 8 to 16
     * blocks from a random active anchor, at least 12 blocks from other markers.
     */
    private static void tickHostilePlacement(ServerLevel overworld) {
        long now = System.currentTimeMillis();
        if (now - lastHostilePlacementMillis < MIN_PLACEMENT_INTERVAL_MILLIS) return;

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(overworld);
        java.util.UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;
        if (overworld.getPlayerByUUID(mainTargetId) != null) return;

        NexulvorrathAttackTrigger trigger = NexulvorrathAttackTrigger.get(overworld);
        var tier = NexulvorrathSavedData.computeRelationshipTier(
                savedData.getFamiliarity(), savedData.getCuriosity(),
                trigger.getAggressionScore(), trigger.getBoundaryScore());

        if (tier != NexulvorrathSavedData.RelationshipTier.HOSTILE) return;

        List<NexulvorrathFileSystem.ForgottenPlace> active =
                NexulvorrathFileSystem.getActiveAnchors(5, 14);
        if (active.isEmpty()) return;

        var rand = new java.util.Random();
        if (rand.nextFloat() >= 0.15f) return;

        NexulvorrathMarkerData markerData = NexulvorrathMarkerData.get(overworld);

        int maxAnchorTries = Math.min(3, active.size());
        for (int a = 0; a < maxAnchorTries; a++) {
            NexulvorrathFileSystem.ForgottenPlace anchor = active.get(rand.nextInt(active.size()));

            for (int attempt = 0; attempt < 10; attempt++) {
                double angle = rand.nextDouble() * Math.PI * 2;
                double dist = 8.0 + rand.nextDouble() * 8.0;
                int cx = (int) Math.round(anchor.pos.getX() + Math.cos(angle) * dist);
                int cz = (int) Math.round(anchor.pos.getZ() + Math.sin(angle) * dist);

                BlockPos surface = overworld.getHeightmapPos(
                        net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        new BlockPos(cx, 0, cz));
                BlockPos markerPos = surface.below();

                // A loaded chunk ends the whole call, not just this attempt.
                if (overworld.isLoaded(markerPos)) return; // safety: skip if still loaded

                var below = overworld.getBlockState(markerPos);
                boolean isNaturalGround = below.is(net.minecraft.tags.BlockTags.DIRT)
                        || below.is(net.minecraft.world.level.block.Blocks.STONE)
                        || below.is(net.minecraft.world.level.block.Blocks.DEEPSLATE)
                        || below.is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK)
                        || below.is(net.minecraft.world.level.block.Blocks.SAND)
                        || below.is(net.minecraft.world.level.block.Blocks.GRAVEL);
                if (!isNaturalGround) continue;

                boolean tooClose = false;
                for (NexulvorrathMarkerData.PlacedMarker existing : markerData.getPlacedMarkers()) {
                    // 144 is 12 squared.
                    if (existing.pos.distSqr(markerPos) < 144.0) { tooClose = true; break; }
                }
                if (tooClose) continue;

                overworld.getChunk(markerPos);
                overworld.setBlock(markerPos, ModBlocks.MARKER.get().defaultBlockState(), 3);
                String detail = "anchor:" + anchor.label
                        + " approach_distance:" + (int) Math.sqrt(markerPos.distSqr(anchor.pos))
                        + " tier:HOSTILE";
                markerData.recordPlacement(markerPos,
                        NexulvorrathMarkerData.MarkerReason.HOSTILE_PROXIMITY, detail);
                NexulvorrathFileSystem.appendObservation("MARKER_PLACED", markerPos,
                        "reason:hostile_proximity tier:9 " + detail);
                lastHostilePlacementMillis = now;
                LOGGER.info("[NEXULVORRATH] Hostile proximity marker placed at {} (approach to {})",
                        markerPos, anchor.label);
                return;
            }
        }
    }

    /**
     * Timestamp for hostile placements, checked against MIN_PLACEMENT_INTERVAL_MILLIS.
     */
    private static long lastHostilePlacementMillis = 0;

    /**
     * Runs only while the main target is offline, at most once per four days and with a 12% roll.
     * It takes the candidate close call that the close-call data offers and places a surface
     * marker 4 to 10 blocks from where it happened, at least 10 blocks from other markers. It then
     * marks that event as placed.
     */
    private static void tickCloseCallPlacement(ServerLevel overworld) {
        long now = System.currentTimeMillis();
        if (now - lastCloseCallPlacementMillis < MIN_CLOSE_CALL_INTERVAL_MILLIS) return;

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(overworld);
        java.util.UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;
        if (overworld.getPlayerByUUID(mainTargetId) != null) return;

        var ccData = NexulvorrathCloseCallData.get(overworld);
        var event = ccData.pickMatureCandidate(mainTargetId);
        // The candidate is fetched before the random roll; only markPlaced below changes its state
        // in this method.
        if (event == null) return;

        var rand = new java.util.Random();
        if (rand.nextFloat() >= 0.12f) return;

        NexulvorrathMarkerData markerData = NexulvorrathMarkerData.get(overworld);
        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = rand.nextDouble() * Math.PI * 2;
            double dist = 4.0 + rand.nextDouble() * 6.0;
            int cx = (int) Math.round(event.pos.getX() + Math.cos(angle) * dist);
            int cz = (int) Math.round(event.pos.getZ() + Math.sin(angle) * dist);

            BlockPos surface = overworld.getHeightmapPos(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(cx, 0, cz));
            BlockPos markerPos = surface.below();

            if (overworld.isLoaded(markerPos)) return; // safety: skip if still loaded

            var below = overworld.getBlockState(markerPos);
            boolean isNaturalGround = below.is(net.minecraft.tags.BlockTags.DIRT)
                    || below.is(net.minecraft.world.level.block.Blocks.STONE)
                    || below.is(net.minecraft.world.level.block.Blocks.DEEPSLATE)
                    || below.is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK)
                    || below.is(net.minecraft.world.level.block.Blocks.SAND)
                    || below.is(net.minecraft.world.level.block.Blocks.GRAVEL);
            if (!isNaturalGround) continue;

            boolean tooClose = false;
            for (NexulvorrathMarkerData.PlacedMarker existing : markerData.getPlacedMarkers()) {
                // 100 is 10 squared.
                if (existing.pos.distSqr(markerPos) < 100.0) { tooClose = true; break; }
            }
            if (tooClose) continue;

            overworld.getChunk(markerPos); // force-load to guarantee placement
            overworld.setBlock(markerPos, ModBlocks.MARKER.get().defaultBlockState(), 3);
            // Remaining health is written to one decimal, event age in whole days and the offset
            // in truncated blocks.
            String detail = "remaining_health:" + String.format("%.1f", event.remainingHealth)
                    + " event_age_days:" + ((now - event.occurredRealMillis) / (24L * 60L * 60L * 1000L))
                    + " offset:" + (int) Math.sqrt(markerPos.distSqr(event.pos));
            markerData.recordPlacement(markerPos,
                    NexulvorrathMarkerData.MarkerReason.CLOSE_CALL_MEMORY, detail);
            NexulvorrathFileSystem.appendObservation("MARKER_PLACED", markerPos,
                    "reason:close_call_memory tier:4 " + detail);
            // Marked only after the block is set, so a call that finds no spot leaves the event
            // unmarked.
            ccData.markPlaced(event);
            lastCloseCallPlacementMillis = now;
            LOGGER.info("[NEXULVORRATH] Close-call marker placed at {} (event was at {} with {} HP)",
                    markerPos, event.pos, event.remainingHealth);
            return;
        }
    }

    private static long lastCloseCallPlacementMillis = 0;
    /**
     * Four days.
     */
    private static final long MIN_CLOSE_CALL_INTERVAL_MILLIS = 4L * 24L * 60L * 60L * 1000L;
    /**
     * Runs only while the main target is offline, at most once per ten days and with a 10% roll.
     * It takes the panic direction from the close-call data and the main target's most recent
     * fleeing close call. It places a marker 15 to 25 blocks from that event along the direction,
     * turned by a small random angle, at least 15 blocks from other markers.
     */
    private static void tickPanicRoutePlacement(ServerLevel overworld) {
        long now = System.currentTimeMillis();
        if (now - lastPanicRoutePlacementMillis < MIN_PANIC_ROUTE_INTERVAL_MILLIS) return;

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(overworld);
        java.util.UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;
        if (overworld.getPlayerByUUID(mainTargetId) != null) return;

        var ccData = NexulvorrathCloseCallData.get(overworld);
        // A null result ends the call; otherwise element 0 is used as the x component and element
        // 1 as the z component.
        double[] direction = ccData.computePanicDirection(mainTargetId, 3);
        if (direction == null) return;

        var rand = new java.util.Random();
        if (rand.nextFloat() >= 0.10f) return;

        // Anchor is the most recent fleeing close call of the main target.
        NexulvorrathCloseCallData.CloseCall anchor = null;
        for (var e : ccData.getEvents()) {
            if (!e.subjectId.equals(mainTargetId)) continue;
            if (!e.isFleeing()) continue;
            // Only a strictly later time replaces the current anchor, so with equal times the
            // first in list order stays.
            if (anchor == null || e.occurredRealMillis > anchor.occurredRealMillis) {
                anchor = e;
            }
        }
        if (anchor == null) return;

        NexulvorrathMarkerData markerData = NexulvorrathMarkerData.get(overworld);
        for (int attempt = 0; attempt < 8; attempt++) {
            double dist = 15.0 + rand.nextDouble() * 10.0;
            double jitter = (rand.nextDouble() - 0.5) * 0.3; // rotate the ray by up to ±0.15 rad
            double cos = Math.cos(jitter);
            double sin = Math.sin(jitter);
            // This is a 2D rotation of (x, z) by jitter, which keeps the vector's length, so dist
            // is scaled by that length. Example: direction (1, 0) with jitter 0.1 gives (0.995,
            // 0.0998); at distance 20 the offset is about (19.9, 2.0) before rounding with the
            // anchor position.
            double dx = direction[0] * cos - direction[1] * sin;
            double dz = direction[0] * sin + direction[1] * cos;
            int cx = (int) Math.round(anchor.pos.getX() + dx * dist);
            int cz = (int) Math.round(anchor.pos.getZ() + dz * dist);

            BlockPos surface = overworld.getHeightmapPos(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(cx, 0, cz));
            BlockPos markerPos = surface.below();

            if (overworld.isLoaded(markerPos)) return; // safety: skip if still loaded
            var below = overworld.getBlockState(markerPos);
            boolean isNaturalGround = below.is(net.minecraft.tags.BlockTags.DIRT)
                    || below.is(net.minecraft.world.level.block.Blocks.STONE)
                    || below.is(net.minecraft.world.level.block.Blocks.DEEPSLATE)
                    || below.is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK)
                    || below.is(net.minecraft.world.level.block.Blocks.SAND)
                    || below.is(net.minecraft.world.level.block.Blocks.GRAVEL);
            if (!isNaturalGround) continue;

            boolean tooClose = false;
            for (NexulvorrathMarkerData.PlacedMarker existing : markerData.getPlacedMarkers()) {
                // 225 is 15 squared.
                if (existing.pos.distSqr(markerPos) < 225.0) { tooClose = true; break; }
            }
            if (tooClose) continue;

            overworld.getChunk(markerPos); // force-load to guarantee placement
            overworld.setBlock(markerPos, ModBlocks.MARKER.get().defaultBlockState(), 3);

            // The compass name comes from the unrotated direction, not from the jittered ray
            // actually used.
            String cardinal = describeDirection(direction[0], direction[1]);
            String detail = "direction:" + cardinal
                    + " anchor_event_age_days:" + ((now - anchor.occurredRealMillis) / (24L * 60L * 60L * 1000L))
                    + " ray_dx:" + String.format("%.2f", direction[0])
                    + " ray_dz:" + String.format("%.2f", direction[1]);
            markerData.recordPlacement(markerPos,
                    NexulvorrathMarkerData.MarkerReason.PANIC_ROUTE, detail);
            NexulvorrathFileSystem.appendObservation("MARKER_PLACED", markerPos,
                    "reason:panic_route tier:7 " + detail);
            lastPanicRoutePlacementMillis = now;
            LOGGER.info("[NEXULVORRATH] Panic route marker placed at {} ({} from {})",
                    markerPos, cardinal, anchor.pos);
            return;
        }
    }

    private static long lastPanicRoutePlacementMillis = 0;
    /**
     * Ten days.
     */
    private static final long MIN_PANIC_ROUTE_INTERVAL_MILLIS = 10L * 24L * 60L * 60L * 1000L;
    /**
     * Names the nearest of eight compass points for an x/z vector, with +x as east and +z as
     * south. For example, (0, 1) is 90° and index 2, "south". (1, −1) is −45°, shifted to 315° and
     * index 7, "northeast". 350° rounds to 8, which % 8 maps back to "east".
     */
    private static String describeDirection(double dx, double dz) {
        double angle = Math.toDegrees(Math.atan2(dz, dx));
        if (angle < 0) angle += 360.0;
        String[] names = {"east", "southeast", "south", "southwest",
                          "west", "northwest", "north", "northeast"};
        int idx = ((int) Math.round(angle / 45.0)) % 8;
        return names[idx];
    }
    /**
     * Runs only while the main target is offline, at most once per five days and with a 10% roll.
     * It asks the activity hotspots for a candidate of the main target no older than seven days.
     * The marker goes on the surface in the 7 × 7 square around the hotspot's centre, within 40
     * blocks of its recorded height and at least 8 blocks from other markers, and the hotspot is
     * then marked as placed.
     */
    private static void tickHabitHotspotPlacement(ServerLevel overworld) {
        long now = System.currentTimeMillis();
        if (now - lastHabitPlacementMillis < MIN_HABIT_INTERVAL_MILLIS) return;

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(overworld);
        java.util.UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;
        if (overworld.getPlayerByUUID(mainTargetId) != null) return;

        var hotspots = NexulvorrathActivityHotspots.get(overworld);
        long maxAge = 7L * 24L * 60L * 60L * 1000L;
        var hotspot = hotspots.pickCandidateFor(mainTargetId, 20, maxAge);
        if (hotspot == null) return;

        var rand = new java.util.Random();
        if (rand.nextFloat() >= 0.10f) return;

        NexulvorrathMarkerData markerData = NexulvorrathMarkerData.get(overworld);
        BlockPos center = hotspot.centerPos();

        for (int attempt = 0; attempt < 8; attempt++) {
            int dx = -3 + rand.nextInt(7);
            int dz = -3 + rand.nextInt(7);
            BlockPos surface = overworld.getHeightmapPos(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(center.getX() + dx, 0, center.getZ() + dz));
            BlockPos markerPos = surface.below();

            // For example, a hotspot with approxY 20 and a surface at y 70 differ by 50, so that
            // column is skipped.
            if (Math.abs(markerPos.getY() - hotspot.approxY) > 40) continue;
            if (overworld.isLoaded(markerPos)) return; // safety: skip if still loaded

            var below = overworld.getBlockState(markerPos);
            boolean isNaturalGround = below.is(net.minecraft.tags.BlockTags.DIRT)
                    || below.is(net.minecraft.world.level.block.Blocks.STONE)
                    || below.is(net.minecraft.world.level.block.Blocks.DEEPSLATE)
                    || below.is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK)
                    || below.is(net.minecraft.world.level.block.Blocks.SAND)
                    || below.is(net.minecraft.world.level.block.Blocks.GRAVEL);
            if (!isNaturalGround) continue;

            boolean tooClose = false;
            for (NexulvorrathMarkerData.PlacedMarker existing : markerData.getPlacedMarkers()) {
                // 64 is 8 squared.
                if (existing.pos.distSqr(markerPos) < 64.0) { tooClose = true; break; }
            }
            if (tooClose) continue;

            overworld.getChunk(markerPos); // force-load to guarantee placement
            overworld.setBlock(markerPos, ModBlocks.MARKER.get().defaultBlockState(), 3);
            String detail = "activity:" + hotspot.kind.name().toLowerCase()
                    + " count:" + hotspot.count
                    + " bucket:" + hotspot.bucketX() + "," + hotspot.bucketZ();
            markerData.recordPlacement(markerPos,
                    NexulvorrathMarkerData.MarkerReason.HABIT_HOTSPOT, detail);
            NexulvorrathFileSystem.appendObservation("MARKER_PLACED", markerPos,
                    "reason:habit_hotspot tier:2 " + detail);
            hotspots.markPlaced(hotspot);
            lastHabitPlacementMillis = now;
            LOGGER.info("[NEXULVORRATH] Habit hotspot marker placed at {} (activity: {}, count: {})",
                    markerPos, hotspot.kind, hotspot.count);
            return;
        }
    }

    private static long lastHabitPlacementMillis = 0;
    /**
     * Five days.
     */
    private static final long MIN_HABIT_INTERVAL_MILLIS = 5L * 24L * 60L * 60L * 1000L;
    /**
     * Runs only while the main target is offline, at most once per 21 days and with a 5% roll. It
     * picks one active anchor and tries the six impossible-marker kinds around it in shuffled
     * order until one places a marker. Only a successful placement updates the timestamp.
     */
    private static void tickImpossiblePlacement(ServerLevel overworld) {
        long now = System.currentTimeMillis();
        if (now - lastImpossiblePlacementMillis < MIN_IMPOSSIBLE_INTERVAL_MILLIS) return;

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(overworld);
        java.util.UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;

        // Only fires while the main target is offline.
        if (overworld.getPlayerByUUID(mainTargetId) != null) return;

        List<NexulvorrathFileSystem.ForgottenPlace> active =
                NexulvorrathFileSystem.getActiveAnchors(5, 30);
        if (active.isEmpty()) return;

        var rand = new java.util.Random();
        if (rand.nextFloat() >= 0.05f) return;

        NexulvorrathFileSystem.ForgottenPlace anchor = active.get(rand.nextInt(active.size()));
        NexulvorrathMarkerData markerData = NexulvorrathMarkerData.get(overworld);

        // Try the six subtypes in a random order; the first one that finds a valid
        // spot fires, the rest in this tick are skipped.
        int[] order = {0, 1, 2, 3, 4, 5};
        // Fisher–Yates shuffle: each position from the end swaps with a random index at or below
        // it, so all 720 orders are equally likely.
        for (int i = order.length - 1; i > 0; i--) {
            int j = rand.nextInt(i + 1);
            int t = order[i]; order[i] = order[j]; order[j] = t;
        }
        for (int subtype : order) {
            boolean placed = switch (subtype) {
                case 0 -> tryImpossibleFencePost(overworld, markerData, anchor, rand);
                case 1 -> tryImpossibleCliffEmbedded(overworld, markerData, anchor, rand);
                case 2 -> tryImpossibleOverWater(overworld, markerData, anchor, rand);
                case 3 -> tryImpossibleInLeaves(overworld, markerData, anchor, rand);
                case 4 -> tryImpossibleFrozenLake(overworld, markerData, anchor, rand);
                case 5 -> tryImpossibleRuinedPortal(overworld, markerData, anchor, rand);
                // order holds only 0..5, so this branch is never taken; a switch expression over
                // int needs it to compile.
                default -> false;
            };
            if (placed) {
                lastImpossiblePlacementMillis = now;
                return;
            }
        }
    }

    private static long lastImpossiblePlacementMillis = 0;
    /**
     * Twenty-one days.
     */
    private static final long MIN_IMPOSSIBLE_INTERVAL_MILLIS = 21L * 24L * 60L * 60L * 1000L;

    /**
     * Thirty days, 2,592,000,000 ms, which is past int range, so the L suffixes are needed.
     */
    private static final long MAIN_TARGET_ABANDONMENT_MILLIS = 30L * 24L * 60L * 60L * 1000L;

    /**
     * Hands the main-target role to an online secondary subject once the current main target is
     * offline and the offline data reports at least 30 days offline. The first qualifying player
     * in the server's player list wins. The old name comes from the profile cache when it is
     * available.
     */
    private static void tickMainTargetReassignment(net.minecraft.server.MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(overworld);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;

        net.minecraft.server.level.ServerPlayer mainPlayer =
                server.getPlayerList().getPlayer(mainTargetId);
        // getPlayer searches the whole server, so a main target online in any dimension blocks
        // reassignment.
        if (mainPlayer != null) return; // main target is online, nothing to do

        NexulvorrathOfflineData offlineData = NexulvorrathOfflineData.get(overworld);
        // The offline time comes from the offline data as one stored value, not looked up per
        // player.
        long offlineMillis = offlineData.getRealMillisOffline();
        if (offlineMillis < MAIN_TARGET_ABANDONMENT_MILLIS) return;

        // Find the first online secondary subject to replace the abandoned main target
        for (net.minecraft.server.level.ServerPlayer online : server.getPlayerList().getPlayers()) {
            if (online.getUUID().equals(mainTargetId)) continue;
            if (!savedData.isSecondarySubject(online.getUUID())) continue;

            // Resolve old name for conclusion text
            String previousName = server.getProfileCache() != null
                    ? server.getProfileCache().get(mainTargetId)
                              .map(GameProfile::getName)
                              .orElse("previous_subject")
                    : "previous_subject";

            String newName = online.getName().getString();
            // The saved data names the new main target before the conclusion and observation are
            // written.
            savedData.reassignMainTarget(online.getUUID());

            NexulvorrathFileSystem.writeSubjectReplacedConclusion(previousName, newName);
            NexulvorrathFileSystem.appendObservation(
                    "MAIN_TARGET_REASSIGNED", online.blockPosition(),
                    "previous:" + previousName
                    + " new:" + newName
                    + " prev_offline_days:" + (offlineMillis / (24L * 60L * 60L * 1000L)));

            LOGGER.info("[NEXULVORRATH] Main target reassigned from {} to {} after {} days offline",
                    previousName, newName,
                    offlineMillis / (24L * 60L * 60L * 1000L));
            return;
        }
    }

    /**
     * Searches up to 40 random columns within −96..95 blocks of the anchor for the top of an
     * unloaded fence or wall post. The spot above the post and all four of its horizontal
     * neighbours must be air, and the marker is placed floating there.
     */
    private static boolean tryImpossibleFencePost(ServerLevel level,
                                                   NexulvorrathMarkerData markerData,
                                                   NexulvorrathFileSystem.ForgottenPlace anchor,
                                                   java.util.Random rand) {
        for (int i = 0; i < 40; i++) {
            // nextInt(192) − 96 gives −96..95.
            int cx = anchor.pos.getX() + rand.nextInt(192) - 96;
            int cz = anchor.pos.getZ() + rand.nextInt(192) - 96;
            BlockPos surface = level.getHeightmapPos(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(cx, 0, cz));
            // The heightmap position is the first block above the post: the floating spot
            BlockPos candidate = surface;
            if (level.isLoaded(candidate)) continue; // safety: skip if still loaded
            var below = level.getBlockState(candidate.below());
            // Fences and walls block motion, so the no-leaves heightmap already lands on top of
            // the post.
            boolean isPost = below.is(net.minecraft.tags.BlockTags.FENCES)
                    || below.is(net.minecraft.tags.BlockTags.WALLS);
            if (!isPost) continue;
            if (!level.getBlockState(candidate.north()).isAir()) continue;
            if (!level.getBlockState(candidate.south()).isAir()) continue;
            if (!level.getBlockState(candidate.east()).isAir()) continue;
            if (!level.getBlockState(candidate.west()).isAir()) continue;
            if (!level.getBlockState(candidate).isAir()) continue;
            placeImpossible(level, markerData, candidate,
                    NexulvorrathMarkerData.MarkerReason.IMPOSSIBLE_FENCE_POST,
                    "anchor:" + anchor.label + " surface:fence_post");
            return true;
        }
        return false;
    }

    /**
     * Searches for an air block 3 to 12 below the surface with a natural stone type on one
     * horizontal side and air on the opposite side, and places the marker there against the rock
     * face.
     */
    private static boolean tryImpossibleCliffEmbedded(ServerLevel level,
                                                       NexulvorrathMarkerData markerData,
                                                       NexulvorrathFileSystem.ForgottenPlace anchor,
                                                       java.util.Random rand) {
        for (int i = 0; i < 40; i++) {
            int cx = anchor.pos.getX() + rand.nextInt(192) - 96;
            int cz = anchor.pos.getZ() + rand.nextInt(192) - 96;
            int surfaceY = level.getHeight(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    cx, cz);
            // Pick a spot 3..12 blocks below the surface.
            int cy = surfaceY - 3 - rand.nextInt(10);
            BlockPos candidate = new BlockPos(cx, cy, cz);
            if (level.isLoaded(candidate)) continue; // safety: skip if still loaded

            // The candidate must be air, with a stone-class block on one horizontal
            // side and air on the opposite side.
            if (!level.getBlockState(candidate).isAir()) continue;
            Direction embeddedFace = null;
            // Sides are tested in the horizontal plane's order, and the first match is recorded as
            // face in the detail.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                var adjacent = level.getBlockState(candidate.relative(d));
                var opposite = level.getBlockState(candidate.relative(d.getOpposite()));
                if ((adjacent.is(Blocks.STONE) || adjacent.is(Blocks.DEEPSLATE)
                        || adjacent.is(Blocks.ANDESITE) || adjacent.is(Blocks.GRANITE)
                        || adjacent.is(Blocks.DIORITE))
                        && opposite.isAir()) {
                    embeddedFace = d;
                    break;
                }
            }
            if (embeddedFace == null) continue;

            placeImpossible(level, markerData, candidate,
                    NexulvorrathMarkerData.MarkerReason.IMPOSSIBLE_CLIFF_EMBEDDED,
                    "anchor:" + anchor.label + " face:" + embeddedFace.getName());
            return true;
        }
        return false;
    }

    /**
     * Searches for an unloaded top water block with water at 1 to 3 blocks in each horizontal
     * direction and air above, and replaces that water block with the marker.
     */
    private static boolean tryImpossibleOverWater(ServerLevel level,
                                                   NexulvorrathMarkerData markerData,
                                                   NexulvorrathFileSystem.ForgottenPlace anchor,
                                                   java.util.Random rand) {
        for (int i = 0; i < 40; i++) {
            int cx = anchor.pos.getX() + rand.nextInt(192) - 96;
            int cz = anchor.pos.getZ() + rand.nextInt(192) - 96;
            // The motion-blocking heightmaps also count fluid blocks, so over water this position
            // is just above the water surface.
            BlockPos surface = level.getHeightmapPos(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(cx, 0, cz));
            // One block down is the top water block.
            BlockPos candidate = surface.below();
            if (level.isLoaded(candidate)) continue; // safety: skip if still loaded
            var hereState = level.getBlockState(candidate);
            if (!hereState.getFluidState().is(net.minecraft.tags.FluidTags.WATER)) continue;

            // Confirm we're in a real body of water (surrounded within 3 blocks).
            boolean surroundedByWater = true;
            // Twelve probes in all; the first non-water one ends both loops.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                for (int r = 1; r <= 3; r++) {
                    BlockPos test = candidate.relative(d, r);
                    if (!level.getBlockState(test).getFluidState()
                            .is(net.minecraft.tags.FluidTags.WATER)) {
                        surroundedByWater = false; break;
                    }
                }
                if (!surroundedByWater) break;
            }
            if (!surroundedByWater) continue;

            // Requires air directly above the water.
            if (!level.getBlockState(candidate.above()).isAir()) continue;

            placeImpossible(level, markerData, candidate,
                    NexulvorrathMarkerData.MarkerReason.IMPOSSIBLE_OVER_WATER,
                    "anchor:" + anchor.label);
            return true;
        }
        return false;
    }

    /**
     * Searches for an air block in the canopy with leaves on at least three of its six sides,
     * probing seven heights from two below to four above the MOTION_BLOCKING top.
     */
    private static boolean tryImpossibleInLeaves(ServerLevel level,
                                                  NexulvorrathMarkerData markerData,
                                                  NexulvorrathFileSystem.ForgottenPlace anchor,
                                                  java.util.Random rand) {
        for (int i = 0; i < 40; i++) {
            int cx = anchor.pos.getX() + rand.nextInt(192) - 96;
            int cz = anchor.pos.getZ() + rand.nextInt(192) - 96;
            // MOTION_BLOCKING includes leaves, so this lands at the canopy top;
            // probe a few blocks around it.
            int surfaceY = level.getHeight(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, cx, cz);
            for (int dy = -2; dy <= 4; dy++) {
                BlockPos candidate = new BlockPos(cx, surfaceY + dy, cz);
                if (level.isLoaded(candidate)) continue; // safety: skip if still loaded
                if (!level.getBlockState(candidate).isAir()) continue;
                // Need at least 3 of the 6 neighbours to be leaves to count as
                // genuinely "in the canopy" rather than just touching one leaf.
                int leafCount = 0;
                // Direction.values() covers all six faces, up and down included.
                for (Direction d : Direction.values()) {
                    var ns = level.getBlockState(candidate.relative(d));
                    if (ns.is(net.minecraft.tags.BlockTags.LEAVES)) leafCount++;
                }
                if (leafCount < 3) continue;

                placeImpossible(level, markerData, candidate,
                        NexulvorrathMarkerData.MarkerReason.IMPOSSIBLE_IN_LEAVES,
                        "anchor:" + anchor.label + " leaf_neighbours:" + leafCount);
                return true;
            }
        }
        return false;
    }

    /**
     * Searches for an unloaded ice block at the surface with at least 20 ice blocks in the 5 × 5
     * square around and including it, and replaces it with the marker; the detail records the
     * count out of 25.
     */
    private static boolean tryImpossibleFrozenLake(ServerLevel level,
                                                    NexulvorrathMarkerData markerData,
                                                    NexulvorrathFileSystem.ForgottenPlace anchor,
                                                    java.util.Random rand) {
        for (int i = 0; i < 40; i++) {
            int cx = anchor.pos.getX() + rand.nextInt(192) - 96;
            int cz = anchor.pos.getZ() + rand.nextInt(192) - 96;
            BlockPos surface = level.getHeightmapPos(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(cx, 0, cz));
            // One block down is the ice surface itself.
            BlockPos candidate = surface.below();
            if (level.isLoaded(candidate)) continue; // safety: skip if still loaded
            var hereState = level.getBlockState(candidate);
            // The ice tag is checked alongside the four named ice blocks, so any block in the tag
            // counts too.
            boolean isIce = hereState.is(net.minecraft.tags.BlockTags.ICE)
                    || hereState.is(net.minecraft.world.level.block.Blocks.ICE)
                    || hereState.is(net.minecraft.world.level.block.Blocks.PACKED_ICE)
                    || hereState.is(net.minecraft.world.level.block.Blocks.BLUE_ICE)
                    || hereState.is(net.minecraft.world.level.block.Blocks.FROSTED_ICE);
            if (!isIce) continue;

            // Verify it's a broad ice surface, not a small iced patch.
            int iceCount = 0;
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos scan = candidate.offset(dx, 0, dz);
                    var s = level.getBlockState(scan);
                    if (s.is(net.minecraft.tags.BlockTags.ICE)
                            || s.is(net.minecraft.world.level.block.Blocks.ICE)
                            || s.is(net.minecraft.world.level.block.Blocks.PACKED_ICE)
                            || s.is(net.minecraft.world.level.block.Blocks.BLUE_ICE)
                            || s.is(net.minecraft.world.level.block.Blocks.FROSTED_ICE)) {
                        iceCount++;
                    }
                }
            }
            if (iceCount < 20) continue;

            placeImpossible(level, markerData, candidate,
                    NexulvorrathMarkerData.MarkerReason.IMPOSSIBLE_FROZEN_LAKE,
                    "anchor:" + anchor.label + " ice_density:" + iceCount + "/25");
            return true;
        }
        return false;
    }

    /**
     * Searches for an air block from two below to six above the surface with at least four
     * obsidian or crying obsidian blocks in the 5 × 5 × 5 box around it, which is up to 125 reads
     * per candidate.
     */
    private static boolean tryImpossibleRuinedPortal(ServerLevel level,
                                                      NexulvorrathMarkerData markerData,
                                                      NexulvorrathFileSystem.ForgottenPlace anchor,
                                                      java.util.Random rand) {
        for (int i = 0; i < 40; i++) {
            int cx = anchor.pos.getX() + rand.nextInt(192) - 96;
            int cz = anchor.pos.getZ() + rand.nextInt(192) - 96;
            int surfaceY = level.getHeight(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    cx, cz);
            for (int dy = -2; dy <= 6; dy++) {
                BlockPos candidate = new BlockPos(cx, surfaceY + dy, cz);
                if (level.isLoaded(candidate)) continue; // safety: skip if still loaded
                if (!level.getBlockState(candidate).isAir()) continue;
                // Look for a portal frame: at least 4 obsidian or crying obsidian blocks within a 5×5×5 box
                int obsidianCount = 0;
                int cryingCount = 0;
                for (int ox = -2; ox <= 2; ox++) {
                    for (int oy = -2; oy <= 2; oy++) {
                        for (int oz = -2; oz <= 2; oz++) {
                            var s = level.getBlockState(candidate.offset(ox, oy, oz));
                            // Crying obsidian is counted separately, so the detail can report both
                            // numbers.
                            if (s.is(net.minecraft.world.level.block.Blocks.OBSIDIAN)) obsidianCount++;
                            else if (s.is(net.minecraft.world.level.block.Blocks.CRYING_OBSIDIAN)) cryingCount++;
                        }
                    }
                }
                if (obsidianCount + cryingCount < 4) continue;

                placeImpossible(level, markerData, candidate,
                        NexulvorrathMarkerData.MarkerReason.IMPOSSIBLE_RUINED_PORTAL,
                        "anchor:" + anchor.label
                        + " obsidian:" + obsidianCount
                        + " crying:" + cryingCount);
                return true;
            }
        }
        return false;
    }

    /**
     * On login, schedules reaction delivery on the server thread through execute instead of
     * running it inside the event. The delivery covers every online player, not only the one who
     * joined.
     */
    @SubscribeEvent
    public static void onPlayerLoggedInReactionCheck(
            net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players continue.
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)) return;
        net.minecraft.server.MinecraftServer server = player.getServer();
        if (server == null) return;
        server.execute(() -> tickMarkerReactions(server));
    }
    
    /**
     * When the main target logs out, passes their last block position to the episode tracker;
     * other players are ignored.
     */
    @SubscribeEvent
    public static void onPlayerLogout(
    		net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        // The overworld's saved data is used whichever dimension the player left from.
        if (!(event.getEntity().level() instanceof ServerLevel serverLevel)) return;
        ServerLevel overworld = serverLevel.getServer().overworld();
        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(overworld);
        java.util.UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;
        if (!event.getEntity().getUUID().equals(mainTargetId)) return;
        NexulvorrathEpisodeTracker.notifyLogout(event.getEntity().blockPosition());
    }
}
