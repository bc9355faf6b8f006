package net.selberix.nexulvorrath.entity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.selberix.nexulvorrath.ai.NexulvorrathBreachGoal;
import net.selberix.nexulvorrath.ai.NexulvorrathPursuitGoal;
import net.selberix.nexulvorrath.ai.NexulvorrathStalkGoal;
import net.selberix.nexulvorrath.data.NexulvorrathAttackTrigger;
import net.selberix.nexulvorrath.data.NexulvorrathEpisodeTracker;
import net.selberix.nexulvorrath.data.NexulvorrathHabitData;
import net.selberix.nexulvorrath.data.NexulvorrathMemoryData;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.selberix.nexulvorrath.filesystem.NexulvorrathFileSystem;
import net.selberix.nexulvorrath.network.DisorientPacket;
import net.selberix.nexulvorrath.network.JumpscarePacket;
import net.selberix.nexulvorrath.network.ModNetworking;
import net.selberix.nexulvorrath.network.SilencePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import net.minecraftforge.network.PacketDistributor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Extends Monster for hostile targeting, goals and attributes; implementing GeoEntity makes
 * GeckoLib animate the model through registerControllers and the instance cache below.
 */
public class NexulvorrathEntity extends Monster implements GeoEntity {

    /**
     * Used by the attack-state failsafe in aiStep and by tickSafeModeCheck, which logs only when
     * the safeMode flag changes or the check throws.
     */
    private static final Logger LOGGER = LogManager.getLogger("Nexulvorrath");

    // ===================== GeckoLib Animation =====================

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /* ===================== ENVIRONMENT REACTIVITY (slow world-corruption) ===================== */

    private int environmentTickCooldown = 0;
    /**
     * Counts baseTick calls on the server; the leaf-strip step runs when the count reaches 100 and
     * then restarts from zero.
     */
    private int leafStripCooldown = 0;
    /**
     * Counts baseTick calls; on every 400th call a 25% roll may place one redstone torch near the
     * entity.
     */
    private int torchMarkerCooldown = 0;
    /**
     * Counts baseTick calls; the tunnel digger advances one slice, or tries to start a tunnel, on
     * every 20th call.
     */
    private int tunnelDigCooldown = 0;

    /**
     * Text of the single queued chat line. It is read by tickPendingMessage and cleared there
     * whether or not the line could be delivered.
     */
    private String pendingMessage = null;
    /**
     * Countdown until pendingMessage is sent; -1 means nothing is queued, and queueDelayedMessage
     * refuses new text while this is 0 or more.
     */
    private int ticksUntilSpeak = -1;

    /**
     * Starts at the threshold of 24000 so that the first qualifying episode can be commented on
     * right away; tickContextualTriggers increments it every tick and resets it after a comment.
     */
    private int miningCommentCooldown = 24000;
    private int buildingCommentCooldown = 36000;
    /**
     * Pre-incremented in tickContextualTriggers and tested against 6000, so starting at 6000 makes
     * the first low-health check run on the first call.
     */
    private int lowHealthCommentCooldown = 6000;
    /**
     * Tested as chatMirageCooldown++ >= 72000, so the first check passes at once and later checks
     * pass every 72001 target ticks, about one hour.
     */
    private int chatMirageCooldown = 72000;
    /**
     * Same post-increment pattern as chatMirageCooldown: the first check passes at once and later
     * ones every 6001 ticks while a target exists.
     */
    private int audioGaslightCooldown = 6000;

    /**
     * Counted in tickContextualTriggers; checked every 400 calls, but only while the entity has no
     * target.
     */
    private int behindYouCooldown = 0;
    /**
     * Counted by tickMobMimicry while the main target is online; one check every 1800 calls (90
     * s).
     */
    private int mobMimicryCooldown = 0;
    /**
     * Counted by tickDisorientEffect only while the current target is a ServerPlayer; one 30% roll
     * every 400 such ticks.
     */
    private int disorientCooldown = 0;

    /**
     * State from the previous tick for tickExtraFootstep, which reacts to the moving-to-stopped
     * edge rather than to standing still.
     */
    private boolean wasMovingLastTick = false;
    /**
     * -1 means idle; tickExtraFootstep sets it to 6 and plays the fake step when it counts down to
     * 0.
     */
    private int extraFootstepPendingTicks = -1;

    /**
     * -1 means idle; tickConfusionGlitch sets it to 100 and spins the head while it counts down.
     */
    private int confusionGlitchTicksRemaining = -1;

    // Active tunnel state — persists while digging
    private BlockPos tunnelCursor       = null;   // next block to destroy
    /**
     * Direction of the tunnel in progress; its clockwise neighbour gives the second column of each
     * 2-wide slice.
     */
    private Direction tunnelDirection = null;
    /**
     * Slices still to dig; a cursor of null together with 0 remaining means no tunnel is active
     * and a new one may start.
     */
    private int tunnelBlocksRemaining = 0;

    /**
     * Counted by aiStep while a target exists on the server; every 1200 counts (60 s)
     * NexulvorrathFileSystem.periodicFlush runs.
     */
    private int metaFileCooldown = 0;
    /**
     * Client-side counter that only advances on ticks spent within 12 blocks of the local player,
     * because it sits after a && on the distance test.
     */
    private int optionDegradeCooldown = 0;

    /**
     * Post-incremented before the isHallucination test on every server tick with a target, so
     * hallucinations advance it too but never spawn clones.
     */
    private int hallucinationCooldown = 0;

    /**
     * Pre-incremented on every living server tick and tested modulo 100, never reset, so block
     * manipulation is considered on every 100th tick.
     */
    private int blockManipulationCooldown = 0;

    /**
     * Server-side copy of the provoked state used by speech and file logging; every transition
     * also sets DATA_PROVOKED so the client sees the same value.
     */
    private boolean isProvoked = false;
    /**
     * Synced to clients through entity data; the client reads it via isProvoked() to pick the
     * window title.
     */
    private static final EntityDataAccessor<Boolean> DATA_PROVOKED =
            SynchedEntityData.defineId(NexulvorrathEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Counts ticks in which the current target was sprinting; it is not reset or saved, and feeds
     * the chat mirage and the file logs.
     */
    private int playerSprintingTicks = 0;

    // ── Enums ─────────────────────────────────────────────────────────────────

    /**
     * Presence mode state machine.
     * Familiarity, system stability and intent control which mode is active.
     */
    public enum PresenceMode {
        /**
         * The ordinal order is relied on: isAllowedInMode, upgradeMode and downgradeMode compare
         * ordinals, so reordering these constants changes which behaviours are allowed.
         */
        PASSIVE_OBSERVATION,
        DISTANT_PRESENCE,
        LOCALIZED_PRESENCE,
        FULL_MANIFESTATION    // used while in the attack state
    }

    // ── Presence mode state ───────────────────────────────────────────────────

    private PresenceMode presenceMode = PresenceMode.PASSIVE_OBSERVATION;

    /**
     * Ticks accumulated in the current mode.
     * Mode changes require >= 600t in the current mode (30 s).
     */
    private int presenceModeTicks = 0;
    /**
     * Dwell time enforced by tickPresenceMode before any ordinary mode change; 600 ticks at 20
     * ticks per second is 30 s.
     */
    private static final int PRESENCE_MODE_MIN_TICKS = 600;
    /**
     * 6000 ticks, 5 minutes, after which FULL_MANIFESTATION drops to LOCALIZED_PRESENCE when no
     * attack is running.
     */
    private static final int FULL_MANIFESTATION_MAX_TICKS = 6000;

    // ── Attack state machine ─────────────────────────────────────────────────

    private boolean inAttackState     = false;
    /**
     * Ticks since the current attack state began; reset on entry and compared with
     * maxAttackDurationTicks and with the 40-tick distortion step.
     */
    private int attackStateTicks = 0;

    // ── Restrained teleport ───────────────────────────────────────────────────

    /**
     * Teleport pressure. A teleport is attempted once it reaches dynamicTeleportThreshold.
     */
    private float teleportPressure            = 0f;
    /**
     * Reset to 12 on attack entry and lowered by 1 per teleport, down to 5, while the target keeps
     * escaping.
     */
    private float dynamicTeleportThreshold = 12f;
    /**
     * Set to 30 after an attack-state teleport; no further attack teleport fires until it counts
     * back to 0.
     */
    private int teleportCooldownTicks = 0;
    /**
     * Counts attack-state ticks toward the 40- or 64-tick window that allows one interaction
     * action.
     */
    private int interactionWindowTicks = 0;
    /**
     * Set to 16 after an attack teleport; while above 0 the interaction window cannot close, so
     * nothing breaks blocks or bursts right after arriving.
     */
    private int postTeleportLockTicks = 0;

    // ── Distortion layer ──────────────────────────────────────────────────────

    /** Distortion Charge [0, 100] — accumulates during ATTACK_STATE. */
    private float distortionCharge = 0f;

    // ── Escapable sessions ────────────────────────────────────────────────────

    /** Tracks sustained escape-distance growth during pursuit. */
    private int     escapeDistanceTrendTicks  = 0;
    /** Squared distance to the target on the previous tick. */
    private double lastDistanceSq            = 0.0;
    /**
     * Consecutive attack ticks with the target beyond 96 blocks; 200 ticks (10 s) ends the attack.
     */
    private int distanceBreakTicks = 0;

    /** Maximum attack duration in ticks (90–179 s, picked on attack entry). */
    private int     maxAttackDurationTicks   = 0;

    /**
     * Counts ticks spent in the attack state without a living target; 100 ticks (5 s) force a
     * reset in aiStep.
     */
    private int attackStateNoTargetTicks = 0;

    // ── Speech system ─────────────────────────────────────────────────────────

    private int speechTokens = 3;
    /**
     * Upper bound for regeneration; fireRegistrySpeechLine also trims the stock to 3 in hardcore
     * worlds.
     */
    private static final int MAX_SPEECH_TOKENS = 6;
    private int speechTokenRegenCooldown = 0;
    /**
     * One token returns every 72000 ticks, about an hour at 20 ticks per second, while the count
     * is below MAX_SPEECH_TOKENS.
     */
    private static final int TOKEN_REGEN_TICKS = 72000;

    /**
     * The token count is checked before the silent-treatment flag, so a silenced call returns
     * false without spending a token. Off the server the level is not a ServerLevel and the silent
     * check is skipped. Every line sent through queueDelayedMessage and the sprinting line pass
     * through here, so with no tokens left all of them stay quiet until the hourly regeneration
     * adds one.
     */
    private boolean consumeSpeechToken() {
        if (speechTokens <= 0) return false;
        // Silent treatment suppresses all speech
        if (level() instanceof ServerLevel sl) {
            if (NexulvorrathSavedData.get(sl).isSilentTreatmentActive()) return false;
        }
        speechTokens--;
        return true;
    }

    /**
     * -1 means no gaze hold; otherwise tickGazeHold counts it up to GAZE_HOLD_DURATION and then
     * flees.
     */
    private int gazeHoldTicks = -1;
    /**
     * 40 ticks, two seconds, of slowly turning toward the player before the hold ends in a
     * 20-block teleport.
     */
    private static final int GAZE_HOLD_DURATION = 40;

    // ── Gaze hold tracking ────────────────────────────────────────────────────

    private boolean gazeHoldFired = false;

    // ── Safe mode ─────────────────────────────────────────────────────────────

    private boolean safeMode = false;
    /**
     * Pre-incremented in aiStep; the first check runs at tick 6000, so safeMode stays false for
     * the first five minutes of each entity's life.
     */
    private int safeModeCheckCooldown = 0;

    /**
     * Wall-clock milliseconds of teleports, oldest first; canAffordTeleport prunes entries older
     * than one hour before counting them.
     */
    private final Deque<Long> recentTeleportTimestamps = new ArrayDeque<>();
    /**
     * At most 12 teleports per rolling real hour go through the canAffordTeleport gate; teleports
     * that skip the gate are still recorded and so still count against it.
     */
    private static final int MAX_TELEPORTS_PER_HOUR = 12;

    /**
     * Chunk key to the wall-clock time of the last teleport into that chunk. A LinkedHashMap keeps
     * insertion order by default, so removeEldestEntry drops the chunk first inserted once there
     * are more than 32, and re-recording a chunk refreshes its time without moving it in that
     * order.
     */
    private final LinkedHashMap<Long, Long> recentEntityChunks = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Long> eldest) {
            return size() > 32;
        }
    };

    /**
     * Prunes stale timestamps and then compares the count with the cap; for example, 12 teleports
     * within the last 60 minutes return false until the oldest one ages out.
     */
    private boolean canAffordTeleport() {
        long now = System.currentTimeMillis();
        long oneHourAgo = now - 3600_000L;

        recentTeleportTimestamps.removeIf(t -> t < oneHourAgo);

        return recentTeleportTimestamps.size() < MAX_TELEPORTS_PER_HOUR;
    }

    /**
     * Called right after teleportTo, so blockPosition is the destination and the arrival chunk is
     * the one stamped in recentEntityChunks.
     */
    private void recordTeleport() {
        recentTeleportTimestamps.addLast(System.currentTimeMillis());

        ChunkPos currentChunk = new ChunkPos(blockPosition());
        recentEntityChunks.put(currentChunk.toLong(), System.currentTimeMillis());
    }

    /**
     * Multiplies three factors into a weight that callers use as a probability with
     * random.nextFloat() < weight, so any weight of 1 or more always passes. For example, a chunk
     * visited 5 minutes ago gives 0.2 + 0.8 × 0.5 = 0.6, a memory weight of 0.5 multiplies that by
     * 1.4, and a spot near the centre of the player's view multiplies by 0.3, for 0.252 in all.
     */
    private float getTeleportLocationWeight(BlockPos targetPos, Player player, ServerLevel serverLevel) {
        float weight = 1f;

        ChunkPos targetChunk = new ChunkPos(targetPos);
        Long lastVisited = recentEntityChunks.get(targetChunk.toLong());
        if (lastVisited != null) {
            long ageMillis = System.currentTimeMillis() - lastVisited;
            // Recently visited chunks are penalised in proportion to their age: just visited gives
            // 0.2, and the penalty fades linearly to 1.0 at 10 minutes, after which it no longer
            // applies.
            long penaltyWindowMillis = 10 * 60_000L;
            if (ageMillis < penaltyWindowMillis) {
                float penalty = 0.2f + 0.8f * ((float) ageMillis / (float) penaltyWindowMillis);
                weight *= penalty;
            }
        }

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId != null) {
            NexulvorrathMemoryData memData = NexulvorrathMemoryData.get(serverLevel);
            // The main target's remembered weight for that chunk raises the weight; with no main
            // target this factor is skipped and the weight stays unchanged by memory.
            float chunkWeight = memData.getChunkPsychologicalWeight(mainTargetId, targetChunk);
            weight *= (1f + chunkWeight * 0.8f);
        }

        // Both vectors are unit length, so the dot product is the cosine of the angle between the
        // player's view and the spot; a zero offset normalises to zero and adds no penalty.
        Vec3 lookVec = player.getLookAngle();
        Vec3 toTarget = new Vec3(
                targetPos.getX() - player.getX(),
                targetPos.getY() - player.getY(),
                targetPos.getZ() - player.getZ()
        ).normalize();

        double dotProduct = lookVec.dot(toTarget);
        // Above 0.6 (within about 53 degrees of the view) the weight is cut to 30%, and between
        // 0.3 and 0.6 (about 53 to 73 degrees) to 60%, so spots in plain sight are less likely.
        if (dotProduct > 0.6) {
            weight *= 0.3f;
        } else if (dotProduct > 0.3) {
            weight *= 0.6f;
        }

        // Clamps the product at zero before it is used as a probability.
        return Math.max(0f, weight);
    }

    /**
     * Set by setAsHallucination on spawned clones and saved in NBT; such an entity vanishes on any
     * hit, on coming close, or on being seen.
     */
    private boolean isHallucination = false;
    /**
     * Copies come from commands, spawn eggs, spawners or mob summons, as decided in finalizeSpawn;
     * they only stare and then discard themselves.
     */
    private boolean isCopy = false;
    /**
     * Remaining lifetime of a copy, counted down in aiStep; -1 on entities that are not copies.
     */
    private int copyTicksRemaining = -1;

    /**
     * Lets other classes tell a copy apart from the real entity.
     */
    public boolean isCopyInstance() {
        return isCopy;
    }

    /**
     * Public entry for other classes; it follows the same busy, secondary-subject and token rules
     * as queueDelayedMessage.
     */
    public void tryQueueDelayedMessage(String message, Player player) {
        queueDelayedMessage(message, player);
    }

    /**
     * Torches currently being dimmed by this entity's light aura.
     * Key = torch position, Value = dimming cycles remaining before extinguish.
     */
    private final java.util.Map<net.minecraft.core.BlockPos, Integer> dimmingTorches =
            new java.util.HashMap<>();
    /**
     * Counted in environment cycles, which run once every 6 baseTicks, so 60 cycles take about 360
     * ticks, 18 s, before a light goes out.
     */
    private static final int DIM_DURATION_TICKS = 60;

    /**
     * Animation names must match the keys in the entity's GeckoLib animation file; each one loops
     * until the controller sets another.
     */
    private static final RawAnimation STAND_IDLE = RawAnimation.begin().thenLoop("animation.nexulvorrath.stand_idle");
    private static final RawAnimation TWITCH_LOOK = RawAnimation.begin().thenLoop("animation.nexulvorrath.twitch_look");
    private static final RawAnimation CRAWL_RUN = RawAnimation.begin().thenLoop("animation.nexulvorrath.crawl_run");

    /**
     * The type is passed through to Monster; all other state starts at its field defaults.
     */
    public NexulvorrathEntity(EntityType<? extends Monster> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Only the server-side flag is set; the flag is not synced, so client code cannot tell a
     * hallucination apart.
     */
    public void setAsHallucination(boolean value) {
        this.isHallucination = value;
    }

    /**
     * Only the hallucination and copy flags and the copy timer are saved; presence mode, attack
     * state, tokens and cooldowns restart from their defaults after a reload.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("IsHallucination", isHallucination);
        tag.putBoolean("IsCopy", isCopy);
        tag.putInt("CopyTicksRemaining", copyTicksRemaining);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // getBoolean and getInt return false and 0 for absent keys, so an older tag loads as a
        // normal entity.
        super.readAdditionalSaveData(tag);
        isHallucination = tag.getBoolean("IsHallucination");
        isCopy = tag.getBoolean("IsCopy");
        copyTicksRemaining = tag.getInt("CopyTicksRemaining");
    }

    /**
     * Spawns by command, spawn egg, spawner or mob summon become 30-second copies and are counted,
     * then return early without any first-contact messages. Every other spawn reason on a
     * ServerLevel runs the first-contact path: it prepares the files, restores the speech history
     * and, if any player is within 10000 blocks, marks that player in the saved data and moves the
     * entity 128 to 180 blocks away from them.
     */
    @Override
    public SpawnGroupData finalizeSpawn(
            ServerLevelAccessor levelAccessor,
            DifficultyInstance difficulty,
            MobSpawnType spawnType,
            SpawnGroupData spawnGroupData
    ) {
        if (levelAccessor instanceof ServerLevel serverLevel) {
            if (spawnType == MobSpawnType.COMMAND || spawnType == MobSpawnType.SPAWN_EGG || spawnType == MobSpawnType.SPAWNER || spawnType == MobSpawnType.MOB_SUMMONED) {
                this.isCopy = true;
                // 600 ticks is 30 seconds of staring before aiStep discards the copy.
                this.copyTicksRemaining = 600;

                NexulvorrathSavedData.get(serverLevel).incrementSummonCopyCount();

                return super.finalizeSpawn(levelAccessor, difficulty, spawnType, spawnGroupData);
            }

            // Prepares the mod's file structure and restores used speech lines before any message
            // from this entity can be queued.
            NexulvorrathFileSystem.ensureStructure();
            NexulvorrathSpeechHistory.restore(serverLevel);
            // A fresh real entity may start a gaze hold again on its first chance.
            gazeHoldFired = false;

            // Searches up to 10000 blocks, which in practice takes whichever player is nearest.
            Player nearest = serverLevel.getNearestPlayer(this, 10000);
            if (nearest != null) {
                NexulvorrathSavedData data = NexulvorrathSavedData.get(serverLevel);
                // markSpawned receives this player's UUID; the rest of the class reads the main
                // target back from getMainTargetId.
                data.markSpawned(nearest.getUUID());
                relocateToStalkingDistance(serverLevel, nearest);

                nearest.sendSystemMessage(Component.literal(
                        "§5Hellooo " + nearest.getName().getString()
                ));
                NexulvorrathFileSystem.appendMemoryLog(
                        "subject_acquired",
                        nearest.blockPosition(),
                        "high",
                        "first contact established. subject: " + nearest.getName().getString()
                );
                NexulvorrathFileSystem.appendObservation(
                        "SPAWN",
                        nearest.blockPosition(),
                        nearest.getName().getString()
                );
            }
        }

        return super.finalizeSpawn(levelAccessor, difficulty, spawnType, spawnGroupData);
    }

    /**
     * Samples up to 24 points on a ring of 128 to 180 blocks around the target and takes the first
     * one whose heightmap position is above y 0 and not air; otherwise it keeps the first sampled
     * point. The cast to int truncates toward zero, so negative coordinates shift one block toward
     * the axis.
     */
    private void relocateToStalkingDistance(ServerLevel serverLevel, Player target) {
        double minDistance = 128.0;
        double maxDistance = 180.0;

        BlockPos bestCandidate = null;
        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = this.random.nextDouble() * Math.PI * 2.0;
            double distance = minDistance + this.random.nextDouble() * (maxDistance - minDistance);

            double candidateX = target.getX() + Math.cos(angle) * distance;
            double candidateZ = target.getZ() + Math.sin(angle) * distance;

            int candidateY = serverLevel.getHeight(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) candidateX,
                    (int) candidateZ
            );

            BlockPos candidate = new BlockPos((int) candidateX, candidateY, (int) candidateZ);
            // The first sample is always stored as a fallback, so the entity moves even when no
            // sample passes this test.
            if (candidateY > 0 && !serverLevel.getBlockState(candidate).isAir()) {
                bestCandidate = candidate;
                break;
            }
            if (bestCandidate == null) {
                bestCandidate = candidate;
            }
        }

        if (bestCandidate != null) {
            // Adding 0.5 centres the entity on the block horizontally; Y is the heightmap value
            // taken unchanged.
            this.teleportTo(bestCandidate.getX() + 0.5, bestCandidate.getY(), bestCandidate.getZ() + 0.5);
        }
    }

    /**
     * Casts a block-collision ray from the player's eyes to the block centre, ignoring fluids;
     * MISS means nothing was in the way, so the point counts as visible.
     */
    private boolean canSeePoint(ServerLevel serverLevel, Player from, BlockPos to) {
        Vec3 fromPos = from.getEyePosition();
        Vec3 toPos = Vec3.atCenterOf(to);

        BlockHitResult hit = serverLevel.clip(new ClipContext(
                fromPos,
                toPos,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                from
        ));

        return hit.getType() == HitResult.Type.MISS;
    }

    /**
     * Lower numbers run first; the stalk and pursuit goals share priority 1, and FloatGoal at 2
     * keeps the mob afloat in water when nothing else claims it.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new NexulvorrathBreachGoal(this));
        this.goalSelector.addGoal(1, new NexulvorrathStalkGoal(this));
        this.goalSelector.addGoal(1, new NexulvorrathPursuitGoal(this));
        this.goalSelector.addGoal(2, new FloatGoal(this));
    }
    /**
     * Hotbar slot to restore after a flicker, or -1 when none is pending.
     */
    private int flickerRevertSlot = -1;
    /**
     * Ticks until the flicker revert packet is sent; set to 2 by the flicker step in aiStep.
     */
    private int flickerRevertTicks = -1;
    private ServerPlayer flickerRevertTarget = null;
    /**
     * Set when the Don't Answer event starts; while it is true aiStep skips the gaze logic so the
     * event is not interrupted by a flee teleport.
     */
    private boolean isDontAnswerEventActive = false;
    /**
     * Stops the close-lock branch from starting a new message thread on each tick while the target
     * stays within 2 blocks.
     */
    private boolean closeLockWipeStarted = false;

    /**
     * Runs on both sides. Copies take an early return, the server half runs the subsystem list and
     * the suspicion and gaze logic, and the target block then runs the attack trigger, close lock,
     * hallucination checks, blinks and random events. The client half at the end handles the
     * window title and volume. A return anywhere above the client block, including while safeMode
     * is on, also skips that client work.
     */
    @Override
    public void aiStep() {
        // Vanilla mob AI and movement run first, so targets chosen by the goals are visible to the
        // custom logic below on the same tick.
        super.aiStep();

        // isCopy is a plain field, not synced, so this branch only takes effect on the server;
        // there a copy stares at the nearest player within 32 blocks and returns before any other
        // behaviour.
        if (isCopy) {
            if (copyTicksRemaining > 0) {
                copyTicksRemaining--;
                // Cópia ainda "olha" para o jogador antes de sumir
                if (!level().isClientSide) {
                    Player nearest = level().getNearestPlayer(this, 32.0D);
                    if (nearest != null) {
                        getLookControl().setLookAt(nearest, 30.0F, 30.0F);
                    }
                }
                return;
            } else {
                // Copies end by discard, which removes them without a death animation or drops.
                discard();
                return;
            }
        }

        // Reversão do flicker
        if (flickerRevertTicks > 0) {
            // The revert is sent only to the player who saw the flicker, and only once the count
            // reaches exactly 0.
            flickerRevertTicks--;
            if (flickerRevertTicks == 0 && flickerRevertTarget != null && flickerRevertSlot >= 0) {
                flickerRevertTarget.connection.send(
                        new net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket(flickerRevertSlot));
                flickerRevertSlot = -1;
                flickerRevertTarget = null;
            }
        }

        if (!level().isClientSide) {

            // Atualiza o modo de presença a cada segundo
            if (this.tickCount % 20 == 0 && level() instanceof net.minecraft.server.level.ServerLevel pmLevel) {
                // Runs when tickCount is a multiple of 20, so tickPresenceMode receives one call
                // per second and adds 20 ticks itself.
                net.selberix.nexulvorrath.data.NexulvorrathSavedData pmSaved =
                        net.selberix.nexulvorrath.data.NexulvorrathSavedData.get(pmLevel);
                java.util.UUID pmTargetId = pmSaved.getMainTargetId();
                if (pmTargetId != null) {
                    tickPresenceMode(pmLevel, pmTargetId);
                }
            }

            // Safe Mode check
            if (++safeModeCheckCooldown >= 6000) {
                // After the check the counter restarts, so the safeMode flag is re-evaluated every
                // 6000 ticks.
                safeModeCheckCooldown = 0;
                tickSafeModeCheck();
            }
            if (safeMode) return;

            // Failsafe do attack state
            if (inAttackState) {
                // Counts ticks in the attack state with no living target; any tick with a valid
                // target resets the count.
                if (getTarget() == null || getTarget().isDeadOrDying() || !getTarget().isAlive()) {
                    attackStateNoTargetTicks++;
                    if (attackStateNoTargetTicks >= 100) {
                        // The forced reset clears the same core fields as exitAttackState but does
                        // not teleport, write logs or count the encounter.
                        inAttackState = false;
                        isProvoked = false;
                        this.entityData.set(DATA_PROVOKED, false);
                        teleportPressure = 0;
                        distortionCharge = 0;
                        attackStateNoTargetTicks = 0;
                        LOGGER.warn("[NEXULVORRATH] Attack state force-reset: no valid target for 5 seconds.");
                    }
                } else {
                    attackStateNoTargetTicks = 0;
                }
            }

            // Regeneração de tokens de fala
            if (++speechTokenRegenCooldown >= TOKEN_REGEN_TICKS) {
                // Regeneration is blocked at MAX_SPEECH_TOKENS, so an unspent token is not
                // stockpiled past six.
                speechTokenRegenCooldown = 0;
                if (speechTokens < MAX_SPEECH_TOKENS) speechTokens++;
            }

            // Chat Observer: verifica mensagens prontas a cada 10 minutos
            if (this.tickCount % 12000 == 0 && level() instanceof ServerLevel chatLevel) {
                // Checked every 12000 ticks (10 minutes); one ready observation is taken per
                // check, and it is consumed even when the target is offline or the response is
                // null.
                NexulvorrathSavedData chatSaved = NexulvorrathSavedData.get(chatLevel);
                UUID chatTargetId = chatSaved.getMainTargetId();
                if (chatTargetId != null && NexulvorrathChatObserver.hasReadyObservation()) {
                    NexulvorrathChatObserver.ChatObservation obs = NexulvorrathChatObserver.pollReadyObservation();
                    if (obs != null) {
                        Player chatTarget = chatLevel.getPlayerByUUID(chatTargetId);
                        if (chatTarget != null) {
                            String response = getChatObservationResponse(obs);
                            if (response != null) {
                                queueDelayedMessage(response, chatTarget);
                            }
                        }
                    }
                }
            }

            // Pending message delivery
            tickPendingMessage();

            // Contextual triggers
            tickContextualTriggers();

            // The First Mistake decoy
            if (!inAttackState && getTarget() == null && level() instanceof ServerLevel mistakeLevel) {
                // The First Mistake fires once per world: it needs the main target within 8
                // blocks, holding a sword, axe, trident, bow or crossbow, and wearing chest
                // armour, while the entity has no target and no attack is running.
                NexulvorrathSavedData mistakeSaved = NexulvorrathSavedData.get(mistakeLevel);
                if (!mistakeSaved.hasFiredFakeAdvancement(NexulvorrathFakeAdvancement.FakeType.THE_FIRST_MISTAKE)) {
                    UUID mistakeTargetId = mistakeSaved.getMainTargetId();
                    if (mistakeTargetId != null) {
                        Player mistakeTarget = mistakeLevel.getPlayerByUUID(mistakeTargetId);
                        if (mistakeTarget != null && this.distanceToSqr(mistakeTarget) < 64.0D) {
                            net.minecraft.world.item.ItemStack mainHand = mistakeTarget.getMainHandItem();
                            boolean hasWeapon = (mainHand.getItem() instanceof net.minecraft.world.item.SwordItem ||
                                    mainHand.getItem() instanceof net.minecraft.world.item.AxeItem ||
                                    mainHand.getItem() instanceof net.minecraft.world.item.TridentItem ||
                                    mainHand.getItem() instanceof net.minecraft.world.item.BowItem ||
                                    mainHand.getItem() instanceof net.minecraft.world.item.CrossbowItem);
                            boolean hasArmor = !mistakeTarget.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.CHEST).isEmpty();

                            if (hasWeapon && hasArmor && mistakeTarget instanceof ServerPlayer spMistake) {
                                // The fired flag is stored before sending, so even if sending
                                // fails the advancement is not offered again.
                                mistakeSaved.markFakeAdvancementFired(NexulvorrathFakeAdvancement.FakeType.THE_FIRST_MISTAKE);
                                NexulvorrathFakeAdvancement.sendFakeAdvancement(spMistake, NexulvorrathFakeAdvancement.FakeType.THE_FIRST_MISTAKE);
                                NexulvorrathFileSystem.writeMisunderstandingConclusion();
                            }
                        }
                    }
                }
            }

            // Witness Monument
            tickWitnessMonumentSystem();

            // Cow swap
            tickFakeCowSwap();

            // Tiny inconsistencies
            tickTinyInconsistencies();

            // Silence Effect
            tickSilenceEffect();

            // Mirroring Detection
            tickMirroring();

            // Structure Copying
            tickStructureCopying();

            // Impossible Observation
            tickImpossibleObservation();

            // Catalog Room
            tickCatalogRoom();

            // Pet Staring
            tickPetStaring();

            // Pet Renaming
            tickPetRenaming();

            // Causal Certainty Attack
            tickCausalCertaintyAttack();

            // Model Violation
            tickModelViolation();

            // False Reassurance
            tickFalseReassurance();

            // Temporal Certainty Attack
            tickTemporalCertaintyAttack();

            // Diary
            tickDiary();

            // Final Exchange
            tickFinalExchange();

            // Erasure Sequence
            tickErasureSequence();

            // Don't Answer Event
            tickDontAnswer();

            // Mob Mimicry
            tickMobMimicry();

            // Disorient Effect
            tickDisorientEffect();

            // Extra Footstep
            tickExtraFootstep();

            // Confusion Glitch
            tickConfusionGlitch();

            // Second Diary tick
            tickSecondDiary();

            // Other Presence Sign
            tickOtherPresenceSign();

            // Reactivation tick
            tickReactivation();

        }

        // Atualiza perfil comportamental
        if (!level().isClientSide && this.level() instanceof ServerLevel serverLevel) {
            // tickProfileWindow runs every server tick, regardless of whether the main target is
            // online.
            NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
            savedData.tickProfileWindow();

            // Acumula suspeita conforme o comportamento do alvo principal
            UUID mainTargetId = savedData.getMainTargetId();
            if (mainTargetId != null) {
                Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
                if (mainTargetPlayer != null) {
                    double distSqToMain = this.distanceToSqr(mainTargetPlayer);

                    // BehindYouRetreat
                    tickBehindYouRetreat(mainTargetPlayer);

                    // Within 32 blocks (1024 squared), a look within about 14 degrees of the
                    // entity (dot above 0.97) adds 0.5 suspicion per tick, which is 10 per second.
                    if (distSqToMain < 1024.0) {
                        Vec3 toEntity = this.position().subtract(mainTargetPlayer.getEyePosition()).normalize();

                        double dot = mainTargetPlayer.getViewVector(1.0F).normalize().dot(toEntity);
                        if (dot > 0.97) {
                            savedData.addSuspicion(0.5f);
                        }
                    }
                    // Sprinting within 20 blocks adds 0.05 per tick, and simply being within 30
                    // blocks adds 0.03 per tick; decaySuspicion runs later on the same tick.
                    if (distSqToMain < 400.0 && mainTargetPlayer.isSprinting()) {
                        savedData.addSuspicion(0.05f);
                    }

                    if (distSqToMain < 900.0) {
                        savedData.addSuspicion(0.03f);
                    }

                    // Passa a perseguir após muita suspeita acumulada
                    if (savedData.isOverChaseThreshold() && getTarget() == null) {
                        // Only sets a target when none is set, so an existing target is not
                        // replaced by the main target.
                        setTarget(mainTargetPlayer);
                    }

                    // Não interrompe um ritual em curso (cego, parado e perto)
                    boolean midRitual = mainTargetPlayer.hasEffect(net.minecraft.world.effect.MobEffects.BLINDNESS)
                            && mainTargetPlayer.getDeltaMovement().lengthSqr() < 0.001
                            && distSqToMain < 144.0D;

                    // The gaze test extends the player's view 32 blocks and clips it against this
                    // entity's bounding box; hasLineOfSight adds the block check, so looking at
                    // the entity through walls does not count.
                    if (getTarget() == null && !midRitual && !isDontAnswerEventActive && distSqToMain < 1024.0) {
                        Vec3 eyePos = mainTargetPlayer.getEyePosition();
                        Vec3 lookEnd = eyePos.add(mainTargetPlayer.getViewVector(1.0F).scale(32.0D));
                        Optional<Vec3> hit = this.getBoundingBox().clip(eyePos, lookEnd);
                        if (hit.isPresent() && mainTargetPlayer.hasLineOfSight(this)) {
                            if (gazeHoldTicks >= 0) {
                                // já em congelamento - continuar
                                tickGazeHold(mainTargetPlayer);
                            } else {
                                // tenta ativar o congelamento do gaze - a probabilidade dobra
                                // quando o boost de gaze hold está ativo
                                boolean gazeBoost = level() instanceof net.minecraft.server.level.ServerLevel _sl
                                        && net.selberix.nexulvorrath.data.NexulvorrathSavedData
                                        .get(_sl).isGazeHoldBoostActive();
                                // Each tick of direct gaze either starts a hold (1%, or 2% with
                                // the boost) or teleports 16 blocks away; for example, without the
                                // boost, about 99 of every 100 looking ticks end in a teleport.
                                float gazeChance = gazeBoost ? 0.02f : 0.01f;
                                // gazeHoldFired blocks new holds until tickWarningPhase clears it,
                                // so after one hold the entity keeps fleeing when looked at.
                                if (!gazeHoldFired && random.nextFloat() < gazeChance) gazeHoldTicks = 0;
                                else {
                                    // Não congelado - teleporta 16 blocos numa direção aleatória
                                    BlockPos myPos = this.blockPosition();
                                    // The flee keeps the current Y and picks a uniformly random
                                    // direction; this teleport bypasses canAffordTeleport but is
                                    // still recorded.
                                    double fleeAngle = random.nextDouble() * Math.PI * 2;
                                    double fleeDx = Math.cos(fleeAngle) * 16.0D;
                                    double fleeDz = Math.sin(fleeAngle) * 16.0D;
                                    this.teleportTo(myPos.getX() + fleeDx, myPos.getY(), myPos.getZ() + fleeDz);
                                    recordTeleport();
                                    // Leave flee residue 15% of the time
                                    if (level() instanceof net.minecraft.server.level.ServerLevel sl2
                                            && random.nextFloat() < 0.15F) {
                                        leaveFleeResidue(sl2, myPos, mainTargetPlayer);
                                    }
                                }
                            }
                        } else {
                            // Player looked away - end the gaze hold and teleport away
                            if (gazeHoldTicks >= 0) {
                                // Looking away from an active hold ends it with a 16-block
                                // teleport instead of the 20-block one used when the hold
                                // completes.
                                BlockPos myPos = this.blockPosition();
                                double fleeAngle = random.nextDouble() * Math.PI * 2;
                                this.teleportTo(myPos.getX() + Math.cos(fleeAngle) * 16.0D,
                                        myPos.getY(), myPos.getZ() + Math.sin(fleeAngle) * 16.0D);
                                recordTeleport();
                                gazeHoldTicks = -1;
                            }
                        }
                    } else if (gazeHoldTicks >= 0 && inAttackState) {
                        // Interrupt the gaze hold while in attack state
                        gazeHoldTicks = -1;
                    }
                }
            }

            // Decay runs after every addition of this tick, once per tick while a main target
            // exists.
            savedData.decaySuspicion();

            // Fase HUNTING: persegue o primeiro outro jogador próximo
            if (getTarget() == null && savedData.getBehaviorPhase() == NexulvorrathSavedData.BehaviorPhase.HUNTING) {
                // Picks the first other player within 6 blocks of the entity's bounding box; the
                // main target is skipped here even when online.
                for (Player p : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(6.0))) {
                    if (!p.getUUID().equals(mainTargetId)) {
                        setTarget(p);
                        break;
                    }
                }
            }
        }

        if (!this.level().isClientSide() && this.isAlive()) {
            // Every 100th tick, with a player target within 20 blocks whose view direction is not
            // close to the entity's own (dot at most 0.5), one nearby block may change.
            if (++blockManipulationCooldown % 100 == 0 && getTarget() instanceof Player player) {
                // Só manipula perto do alvo e quando este não olha na mesma direção que a entidade
                if (this.distanceToSqr(player) < 400.0 && !(player.getLookAngle().dot(this.getLookAngle()) > 0.5)) {
                    // Offsets pick x and z in -2..2 and y in -1..1, a 5×3×5 box around the
                    // entity's feet.
                    BlockPos entityPos = this.blockPosition();
                    int offsetX = this.random.nextInt(5) - 2;
                    int offsetY = this.random.nextInt(3) - 1;
                    int offsetZ = this.random.nextInt(5) - 2;

                    BlockPos targetPos = entityPos.offset(offsetX, offsetY, offsetZ);
                    BlockState currentState = this.level().getBlockState(targetPos);

                    // A torch becomes a redstone torch; air over a full solid block gains one 15%
                    // of the time; an oak log is stripped. Other blocks are left unchanged.
                    if (currentState.is(Blocks.TORCH)) {
                        this.level().setBlockAndUpdate(targetPos, Blocks.REDSTONE_TORCH.defaultBlockState());
                    } else if (currentState.isAir() && this.level().getBlockState(targetPos.below()).isSolidRender(this.level(), targetPos.below()) && this.random.nextFloat() < 0.15f) {
                        this.level().setBlockAndUpdate(targetPos, Blocks.REDSTONE_TORCH.defaultBlockState());
                    } else if (currentState.is(Blocks.OAK_LOG)) {
                        this.level().setBlockAndUpdate(targetPos, Blocks.STRIPPED_OAK_LOG.defaultBlockState());
                    }
                }
            }
        }

        // Every 200 ticks outside the attack state, if the nearest player is over 20 blocks away,
        // the entity jumps to within -5..4 blocks of them at their Y, without the teleport cap or
        // recording.
        if (!this.level().isClientSide && this.tickCount % 200 == 0 && !inAttackState) {
            Player nearestPlayer = this.level().getNearestPlayer(this, 10000.0);
            if (nearestPlayer != null) {
                double distanceSqToNearest = this.distanceToSqr(nearestPlayer);
                if (distanceSqToNearest > 400.0) {
                    this.teleportTo(nearestPlayer.getX() + (random.nextInt(10) - 5), nearestPlayer.getY(), nearestPlayer.getZ() + (random.nextInt(10) - 5));
                }
            }
        }

        if (this.getTarget() != null) {
            LivingEntity target = this.getTarget();
            double distanceSq = this.distanceToSqr(target);
            if (!this.level().isClientSide && target instanceof Player mainTargetPlayer && this.level() instanceof ServerLevel serverLevel) {
                NexulvorrathSavedData attackSaved = NexulvorrathSavedData.get(serverLevel);
                UUID attackTargetId = attackSaved.getMainTargetId();
                // Obtained once per tick while a player target exists on the server; it is ticked
                // with this entity's random source before eligibility is read.
                NexulvorrathAttackTrigger trigger = NexulvorrathAttackTrigger.get(serverLevel);

                // Atualiza o gatilho de ataque
                trigger.tick(random);

                // Alimenta obsessão e previsibilidade
                if (distanceSq < 1024.0 && !inAttackState) trigger.recordObsession(0.0002f);
                // Habit confidence above 0.7 feeds predictability; for example, a confidence of
                // 0.9 records 0.0001 × 0.2 × 10 = 0.0002 per tick.
                float habitConf = net.selberix.nexulvorrath.data.NexulvorrathHabitData
                        .get(serverLevel).getAverageHabitConfidence(mainTargetPlayer.getUUID());
                if (habitConf > 0.7f) trigger.recordPredictability(0.0001f * (habitConf - 0.7f) * 10f);

                // --- ATACA SE A CHANCE FOR ATINGIDA E O JOGADOR FOR O ALVO PRINCIPAL ---
                boolean shouldAttack = trigger.isAttackEligible()
                        && attackTargetId != null
                        && mainTargetPlayer.getUUID().equals(attackTargetId)
                        && isAllowedInMode(PresenceMode.FULL_MANIFESTATION);

                // isAllowedInMode(FULL_MANIFESTATION) requires tickPresenceMode to have already
                // raised the mode, which it does once a second when the trigger is eligible, so an
                // attack begins at most a second after eligibility.
                if (shouldAttack) {
                    // Eligibility is consumed before the first attack tick, so the trigger must
                    // become eligible again for a new attack after this one ends.
                    trigger.consumeAttackEligibility();
                    trigger.recordEvent();
                    tickAttackState(serverLevel, mainTargetPlayer, attackTargetId);
                    if (mainTargetPlayer instanceof ServerPlayer sp)
                        NexulvorrathMilestoneTracker.fireFirstChase(
                                serverLevel, sp, mainTargetPlayer.blockPosition());
                } else if (inAttackState) {
                    // If already in attack state, continue
                    tickAttackState(serverLevel, mainTargetPlayer, attackTargetId);
                } else if (trigger.isWarningPhaseActive()) {
                    // Fase de aviso, sem iniciar o attack state
                    tickWarningPhase(serverLevel, mainTargetPlayer);
                }
            }

            // Distortion charge decays between attack state cycles
            if (!inAttackState && distortionCharge > 0f) {
                // Decays 0.025 per tick, 0.5 per second, so a full 100 charge empties in 4000
                // ticks, 200 s, outside the attack state.
                distortionCharge = Math.max(0f, distortionCharge - 0.025f);
            }

            // Close-range lock: within 2 blocks, lock the player in place
            if (target instanceof Player targetPlayer && !level().isClientSide && distanceSq < 4.0D) {
                // Hold them in place
                targetPlayer.setDeltaMovement(Vec3.ZERO);
                // hurtMarked makes the server resend the player's velocity, so zeroing it actually
                // stops the client-side movement.
                targetPlayer.hurtMarked = true;

                // Pace the wipe sequence from a background thread so the AI tick isn't blocked; each step runs on the server thread
                if (!closeLockWipeStarted) new Thread(() -> {
                    // The array holds seven lines sent 800 ms apart, so the sequence takes about
                    // 5.6 s before the disconnect.
                    try {
                        String[] wipeSequence = {
                                "§c[CRITICAL FAILED VECTOR] TARGET CONSTRAINED.",
                                "§4[System] nexulvorrath.core: Accessing local save index...",
                                "§4[System] Deleting sector: region/r.0.0.mca ... §l[WIPED]",
                                "§4[System] Deleting sector: level.dat ... §l[WIPED]",
                                "§c[FATAL ERROR] MINECRAFT INTERNAL MEMORY MATRIX CORRUPTED.",
                                "§0§k101010101010101010101010101010101010101010101010",
                                "§4GOODBYE."
                        };

                        for (String msg : wipeSequence) {
                            // Each line is handed to the server executor, so sendSystemMessage
                            // runs on the server thread even though the loop sleeps on its own
                            // thread.
                            targetPlayer.getServer().execute(() -> targetPlayer.sendSystemMessage(Component.literal(msg)));
                            Thread.sleep(800);
                        }

                        // The disconnect is queued after the last line whatever the player's
                        // distance is by then, and it only applies to a ServerPlayer.
                        if (targetPlayer instanceof ServerPlayer serverPlayer) {
                            serverPlayer.getServer().execute(() -> serverPlayer.connection.disconnect(
                                    Component.literal("§4§l[NEXULVORRATH EXCEPTION 0x666]\n\n§cThe active sector was forcibly terminated by an external observer.\nWorld file integrity compromised.")
                            ));
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }).start();
                // Set only when the player is within 2 blocks; the else branch clears it, so
                // stepping away and back in starts the sequence again.
                closeLockWipeStarted = true;
            } else {
                closeLockWipeStarted = false;
            }

            // Hallucinations send a jumpscare packet to a ServerPlayer target within 3 blocks,
            // then vanish within 7 blocks, or with a 10% chance on each tick the target has line
            // of sight.
            if (this.isHallucination) {
                if (!level().isClientSide && target instanceof Player jumpscarePlayer) {
                    if (distanceSq < 9.0D && jumpscarePlayer instanceof ServerPlayer serverPlayer) {
                        ModNetworking.CHANNEL.send(
                                new JumpscarePacket(),
                                PacketDistributor.PLAYER.with(serverPlayer)
                        );
                    }
                }
                if (distanceSq < 49.0D || (target.hasLineOfSight(this) && random.nextFloat() < 0.1f)) {
                    if (this.level().isClientSide()) {

                    }
                    this.discard();
                    return;
                }
            }
            if (!this.level().isClientSide) {
                // In water the mob swims and is pushed 0.2 blocks per tick along its look
                // direction; out of water it is put back to standing.
                if (this.isInWater()) {
                    this.setPose(Pose.SWIMMING);
                    this.setDeltaMovement(this.getDeltaMovement().add(this.getLookAngle().scale(0.2)));
                } else {
                    this.setPose(Pose.STANDING);
                }
                if (target.isSprinting()) {
                    this.playerSprintingTicks++;
                }
                // Every about 6000 ticks, a target that is standing nearly still (speed squared
                // under 0.01) has an 8% chance of hearing a quiet wood-break sound 1.5 blocks
                // behind it.
                if (audioGaslightCooldown++ >= 6000) {
                    audioGaslightCooldown = 0;
                    if (target.getDeltaMovement().lengthSqr() < 0.01 && random.nextFloat() < 0.08f) {
                        Vec3 behindPlayer = target.position().add(target.getLookAngle().reverse().scale(1.5));
                        this.level().playSound(null, behindPlayer.x, behindPlayer.y, behindPlayer.z, SoundEvents.WOOD_BREAK, SoundSource.HOSTILE, 0.4f, 0.5f + random.nextFloat() * 0.3f);
                    }
                }

                // The sprinting line needs more than 600 recorded sprinting ticks and a 2% roll,
                // and spends a speech token directly instead of using the delayed queue.
                if (this.chatMirageCooldown++ >= 72000) {
                    this.chatMirageCooldown = 0;
                    if (target instanceof Player player && this.playerSprintingTicks > 600 && random.nextFloat() < 0.02f) {
                        if (consumeSpeechToken()) {
                            player.sendSystemMessage(Component.literal("§0§kOOM_NEXULVORRATH: §r§c Why are you running?"));
                        }
                    }
                }
                // At 0.4% per tick within 10 blocks, the target's client is told a different
                // hotbar slot is selected. (original + 1 + 0..6) mod 9 never lands on the current
                // slot; for example, slot 8 with a roll of 0 gives slot 0.
                if (distanceSq < 100.0 && random.nextFloat() < 0.004f && target instanceof Player player && target instanceof ServerPlayer serverPlayer) {
                    // The slot selected before the flicker is stored and restored two ticks later
                    // by the revert step at the top of aiStep.
                    int originalSlot = player.getInventory().selected;
                    // Randomly select a different hotbar slot
                    int flickerSlot = (originalSlot + 1 + random.nextInt(7)) % 9;
                    // Send only to this specific player - other players see nothing
                    serverPlayer.connection.send(
                            new net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket(flickerSlot));
                    // Schedule revert to original slot
                    this.flickerRevertSlot = originalSlot;
                    this.flickerRevertTicks = 2;
                    this.flickerRevertTarget = serverPlayer;
                }
                // Every 1000 ticks there is a 30% chance to spawn one hallucination clone, which
                // starts with the same target as this entity.
                if (this.hallucinationCooldown++ >= 1000 && !isHallucination) {
                    this.hallucinationCooldown = 0;
                    if (random.nextFloat() < 0.3f && target instanceof Player) {
                        NexulvorrathEntity clone = new NexulvorrathEntity(this.getType(), this.level());
                        // The clone appears about 15 blocks ahead along the target's look, rotated
                        // by up to one radian each way, at the target's Y.
                        Vec3 spawnLoc = target.position().add(target.getLookAngle().scale(15.0).yRot((random.nextFloat() - 0.5f) * 2.0f));
                        clone.moveTo(spawnLoc.x, target.getY(), spawnLoc.z, this.getYRot(), this.getXRot());
                        clone.setAsHallucination(true);
                        clone.setTarget(target);
                        this.level().addFreshEntity(clone);
                    }
                }
                // Periodic file system write (every 60 seconds)
                if (metaFileCooldown++ >= 1200) {
                    // The flush receives the target as a Player, along with the saved and memory
                    // data, the sprint count and the provoked flag.
                    metaFileCooldown = 0;
                    if (this.level() instanceof ServerLevel fsLevel) {
                        NexulvorrathSavedData fsSaved = NexulvorrathSavedData.get(fsLevel);
                        NexulvorrathMemoryData fsMem = NexulvorrathMemoryData.get(fsLevel);
                        NexulvorrathFileSystem.periodicFlush(
                                (Player) target, fsSaved, fsMem, this.playerSprintingTicks, this.isProvoked);
                    }
                }
            }
            // Blinks only happen outside the attack state and under the hourly cap, with the
            // target more than 16 blocks away: 8% per tick when provoked, otherwise 2%.
            if (!this.inAttackState && this.canAffordTeleport()) {
                double blinkChance = this.isProvoked ? 0.08F : 0.02F;
                if (distanceSq > 256.0D && random.nextFloat() < blinkChance) {
                    double dx = target.getX() - this.getX();
                    double dz = target.getZ() - this.getZ();
                    // A step of 5 blocks toward the target, with the angle jittered by up to ±0.25
                    // radians, at the target's Y rather than the entity's own.
                    double angle = Math.atan2(dz, dx) + (random.nextDouble() - 0.5D) * 0.5D;

                    double blinkX = this.getX() + Math.cos(angle) * 5.0D;
                    double blinkZ = this.getZ() + Math.sin(angle) * 5.0D;

                    // Check if the location is "safe" - if not, skip (probabilistic blink)
                    BlockPos blinkPos = new BlockPos((int)blinkX, (int)target.getY(), (int)blinkZ);
                    // The location weight turns the blink into a probabilistic step; a non-player
                    // target uses weight 1.0, so its blink always passes.
                    float locWeight = (this.level() instanceof ServerLevel blinkLevel && target instanceof Player blinkPlayer)
                            ? getTeleportLocationWeight(blinkPos, blinkPlayer, blinkLevel) : 1.0f;
                    if (random.nextFloat() < locWeight) {
                        this.teleportTo(blinkX, target.getY(), blinkZ);
                        recordTeleport();
                    }
                }
            }
            // A 0.2% chance per tick picks one of two events: 40% of the time a fake system line,
            // then a chat-style line in the target's own name two seconds later; otherwise a short
            // swap of the block under the target's feet.
            if (random.nextFloat() < 0.002f && target instanceof Player player) {
                float eventChance = random.nextFloat();
                if (eventChance < 0.4f) {
                    player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§e[System] Local hosting vector compromised. Unauthorized entity handshaking..."));
                    new Thread(() -> {
                        try {
                            Thread.sleep(2000);
                            player.getServer().execute(() -> player.sendSystemMessage(net.minecraft.network.chat.Component.literal("<§4" + player.getName().getString() + "§r> Why are you watching me?")));
                        } catch (InterruptedException e) { e.printStackTrace(); }
                    }).start();
                } else {
                    // The block under the feet is swapped to netherrack for 1.5 s; flag 3 updates
                    // neighbours and notifies clients for both the swap and the restore.
                    BlockPos underFeet = player.blockPosition().below();
                    BlockState originalState = level().getBlockState(underFeet);
                    // Apenas transforma blocos sólidos; netherrack that an earlier turn left is not taken as the block to restore
                    if (originalState.isSolidRender(level(), underFeet) && !originalState.is(Blocks.NETHERRACK)) {
                        // The state captured before the swap is the one written back later, so a
                        // block that changed during the wait is overwritten only if netherrack is
                        // still there.
                        level().setBlock(underFeet, Blocks.NETHERRACK.defaultBlockState(), 3);
                        level().playSound(null, underFeet, SoundEvents.ENDERMAN_TELEPORT, SoundSource.BLOCKS, 0.5f, 0.5f);
                        new Thread(() -> {
                            try {
                                Thread.sleep(1500);
                                // Restored on the server thread while the netherrack is still there, whether or not the entity lives
                                player.getServer().execute(() -> {
                                    if (level().getBlockState(underFeet).is(Blocks.NETHERRACK)) {
                                        level().setBlock(underFeet, originalState, 3);
                                    }
                                });
                            } catch (InterruptedException e) { e.printStackTrace(); }
                        }).start();
                    }
                }
            }
        }
        // On the client the distance is the local player's: the game never sends a mob's target to the client
        if (this.level().isClientSide() && Minecraft.getInstance().player != null) {
            // Runs every client tick for each loaded instance of this entity, so the last instance
            // to tick decides the title.
            double distanceSq = this.distanceToSqr(Minecraft.getInstance().player);
            long windowHandle = Minecraft.getInstance().getWindow().getWindow();
            // Within 20 blocks and not provoked, the title reads as watching; provoked at any
            // distance, it reads RUN; otherwise a plain title is set.
            if (distanceSq < 400.0 && !this.isProvoked()) {
                GLFW.glfwSetWindowTitle(windowHandle, "N E X U L V O R R A T H   I S   W A T C H I N G");
            } else if (this.isProvoked()) {
                GLFW.glfwSetWindowTitle(windowHandle, "RUN. RUN. RUN. RUN. RUN.");
            } else {
                GLFW.glfwSetWindowTitle(windowHandle, "Minecraft 1.21.1");
            }
            // Every 1200 ticks spent within 12 blocks, the master volume drops by 0.05 and is
            // written to the options file, so the change outlasts the session; for example, 1.0
            // becomes 0.95.
            if (distanceSq < 144.0 && this.optionDegradeCooldown++ >= 1200) {
                this.optionDegradeCooldown = 0;
                Minecraft mc = Minecraft.getInstance();
                float currentVol = mc.options.getSoundSourceVolume(SoundSource.MASTER);
                // Lowering stops once the volume is at or below 0.1; from 0.12 the last step
                // reaches 0.07.
                if (currentVol > 0.1f) {
                    float newVol = currentVol - 0.05f;
                    mc.options.getSoundSourceOptionInstance(SoundSource.MASTER).set((double) newVol);
                    mc.options.save();
                }
            }
        }
    }

    /**
     * Despite the name, this is added once per attack-state tick, scaled by squared distance over
     * 100: at 20 blocks (400) the gain is 4 × 0.03 = 0.12 per tick, so the starting threshold of
     * 12 is met in 100 ticks.
     */
    private static final float TELEPORT_PRESSURE_PER_SEC        = 0.03f;
    /**
     * Added per tick while the escape trend is positive; at 20 blocks it raises the gain from 0.12
     * to 0.17, reaching 12 in about 71 ticks.
     */
    private static final float TELEPORT_PRESSURE_ESCAPE_BONUS   = 0.05f;

    // ── Safe-mode validation ─────────────────────────────────────────────────

    private void tickSafeModeCheck() {
        // Any of three conditions turns the safeMode flag on: no main target, a non-finite
        // familiarity or stability value, or an event log over 10000 entries; all of them are
        // re-tested, so the flag clears once they pass.
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        try {
            NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
            UUID mainTarget = savedData.getMainTargetId();

            boolean shouldBeSafe = false;

            if (mainTarget == null) {
                shouldBeSafe = true;
            } else {
                float familiarity = savedData.getFamiliarity();
                float stability   = savedData.getSystemStability();

                // Float.isFinite rejects both NaN and infinities, which would otherwise leak into
                // every threshold comparison in tickPresenceMode.
                if (!Float.isFinite(familiarity) || !Float.isFinite(stability)) {
                    LOGGER.warn("[NEXULVORRATH] NaN/Inf in familiarity or stability — entering safe mode.");
                    shouldBeSafe = true;
                }

                NexulvorrathMemoryData memData = NexulvorrathMemoryData.get(serverLevel);
                int logSize = memData.getEventLog(mainTarget).size();
                // The event log size is read for the main target only; other players' logs are not
                // checked.
                if (logSize > 10_000) {
                    LOGGER.warn("[NEXULVORRATH] Event log has {} entries (cap: 10000) — entering safe mode.", logSize);
                    shouldBeSafe = true;
                }
            }

            // Logs only on a change, so repeated checks that reach the same answer are silent.
            if (safeMode != shouldBeSafe) {
                safeMode = shouldBeSafe;
                LOGGER.info("[NEXULVORRATH] Safe mode: {}", safeMode ? "ENTERED" : "EXITED");
            }

        } catch (Exception e) {
            // Any exception from the saved or memory data puts the entity in safe mode until a
            // later check passes.
            safeMode = true;
            LOGGER.error("[NEXULVORRATH] tickSafeModeCheck threw — staying in safe mode.", e);
        }
    }

    // ── Presence mode state machine ───────────────────────────────────────────

    /**
     * Evaluates and updates the presence mode based on familiarity, stability, and active intent.
     */
    private void tickPresenceMode(ServerLevel serverLevel, UUID mainTargetId) {
        // The caller runs this once per second, so 20 ticks are added per call and the dwell
        // thresholds stay in ticks.
        presenceModeTicks += 20; // called once a second

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        float familiarity = savedData.getFamiliarity();
        float stability   = savedData.getSystemStability();
        var   intent      = savedData.getCurrentIntent();

        // Attack state (or an eligible attack) always drives FULL_MANIFESTATION
        if (inAttackState || NexulvorrathAttackTrigger.get(serverLevel).isAttackEligible()) {
            // An active or eligible attack jumps straight to FULL_MANIFESTATION from any mode and
            // returns before the dwell check.
            if (presenceMode != PresenceMode.FULL_MANIFESTATION)
                setPresenceMode(PresenceMode.FULL_MANIFESTATION);
            return;
        }

        // FULL_MANIFESTATION decays back to LOCALIZED after 5 min outside attack state
        if (presenceMode == PresenceMode.FULL_MANIFESTATION && presenceModeTicks >= FULL_MANIFESTATION_MAX_TICKS) {
            // natural below never yields FULL_MANIFESTATION, so outside an attack this mode also
            // steps down once the 600-tick dwell passes.
            setPresenceMode(PresenceMode.LOCALIZED_PRESENCE);
            return;
        }

        // Mode changes require >= 600t (30 s) in the current mode
        if (presenceModeTicks < PRESENCE_MODE_MIN_TICKS) return;

        // Silence intent steps the mode down
        if (intent == NexulvorrathIntentEngine.IntentType.SILENCE) {
            // SILENCE steps one level down per change, and only returns when a step was possible;
            // at PASSIVE_OBSERVATION it falls through to the normal evaluation.
            PresenceMode down = downgradeMode(presenceMode);
            if (down != presenceMode) { setPresenceMode(down); return; }
        }

        // Compute the mode justified by current state
        PresenceMode natural;
        // A distortion charge above 20 pins the natural mode at LOCALIZED_PRESENCE regardless of
        // familiarity; for example, familiarity 70 with stability 0.8 would otherwise give
        // PASSIVE_OBSERVATION.
        if (distortionCharge > 20f) {
            natural = PresenceMode.LOCALIZED_PRESENCE;
        } else if (familiarity > 60f && stability > 0.6f) {
            natural = PresenceMode.PASSIVE_OBSERVATION;
        } else if (familiarity > 30f && stability > 0.3f) {
            natural = PresenceMode.DISTANT_PRESENCE;
        } else {
            natural = PresenceMode.LOCALIZED_PRESENCE;
        }

        // Intent floor: high-priority intents keep presence elevated
        if (intent == NexulvorrathIntentEngine.IntentType.SPEAK
                || intent == NexulvorrathIntentEngine.IntentType.HABIT_OBSERVATION
                || intent == NexulvorrathIntentEngine.IntentType.MEMORY_DISTORTION) {
            // The intent floor only raises natural to LOCALIZED_PRESENCE; it never lowers a higher
            // value.
            if (natural.ordinal() < PresenceMode.LOCALIZED_PRESENCE.ordinal())
                natural = PresenceMode.LOCALIZED_PRESENCE;
        }

        // Only one step is taken per change, and the dwell restarts after each one, so going from
        // LOCALIZED_PRESENCE to PASSIVE_OBSERVATION takes at least two changes 30 s apart.
        if (natural.ordinal() > presenceMode.ordinal()) {
            setPresenceMode(upgradeMode(presenceMode));
        } else if (natural.ordinal() < presenceMode.ordinal()) {
            setPresenceMode(downgradeMode(presenceMode));
        }
    }

    /** Resets mode timer on any transition. */
    private void setPresenceMode(PresenceMode newMode) {
        // The dwell counter resets only on a real change, so setting the same mode again keeps the
        // time already spent.
        if (newMode != presenceMode) {
            presenceMode      = newMode;
            presenceModeTicks = 0;
        }
    }

    /** Returns the mode one step above m (FULL_MANIFESTATION caps). */
    private PresenceMode upgradeMode(PresenceMode m) {
        // Both LOCALIZED_PRESENCE and FULL_MANIFESTATION map to FULL_MANIFESTATION through
        // default.
        return switch (m) {
            case PASSIVE_OBSERVATION -> PresenceMode.DISTANT_PRESENCE;
            case DISTANT_PRESENCE    -> PresenceMode.LOCALIZED_PRESENCE;
            default                  -> PresenceMode.FULL_MANIFESTATION;
        };
    }

    /** Returns the mode one step below m (PASSIVE_OBSERVATION caps). */
    private PresenceMode downgradeMode(PresenceMode m) {
        // DISTANT_PRESENCE and PASSIVE_OBSERVATION both map to PASSIVE_OBSERVATION through
        // default.
        return switch (m) {
            case LOCALIZED_PRESENCE  -> PresenceMode.DISTANT_PRESENCE;
            case FULL_MANIFESTATION  -> PresenceMode.LOCALIZED_PRESENCE;
            default                  -> PresenceMode.PASSIVE_OBSERVATION;
        };
    }

    /**
     * Returns true if the current presence mode >= required mode.
     * Use to gate directed behaviors by presence level.
     */
    public boolean isAllowedInMode(PresenceMode required) {
        // Compares ordinals; for example, LOCALIZED_PRESENCE (2) permits behaviours gated at
        // DISTANT_PRESENCE (1) but not those gated at FULL_MANIFESTATION (3).
        return presenceMode.ordinal() >= required.ordinal();
    }

    // ── Warning phase (indirect presence at LOCALIZED_PRESENCE+) ─────────────

    /**
     * Indirect presence behaviours while Nexulvorrath is in LOCALIZED_PRESENCE.
     */
    private void tickWarningPhase(ServerLevel serverLevel, Player target) {
        // Raise presence mode to at least LOCALIZED_PRESENCE
        if (presenceMode.ordinal() < PresenceMode.LOCALIZED_PRESENCE.ordinal())
            setPresenceMode(PresenceMode.LOCALIZED_PRESENCE);

        // Every 200t, 30% chance of distant footsteps at a random offset
        if (tickCount % 200 == 0 && random.nextFloat() < 0.30f) {
            // Every 200 ticks, a 30% roll plays a quiet stone step 8 to 20 blocks from the target
            // in a random direction, for the target and other nearby players.
            double angle = random.nextDouble() * Math.PI * 2;
            double dist  = 8.0 + random.nextDouble() * 12.0;
            serverLevel.playSound(null,
                target.getX() + Math.cos(angle) * dist,
                target.getY(),
                target.getZ() + Math.sin(angle) * dist,
                SoundEvents.STONE_STEP,
                SoundSource.AMBIENT,
                0.30f, 0.7f + random.nextFloat() * 0.3f);
        }

        // Gaze hold check (5% chance per tick)
        if (gazeHoldFired && random.nextFloat() < 0.05f) {
            // Clearing gazeHoldFired here is the only way a new gaze hold can start after one has
            // completed.
            gazeHoldFired = false; // reset for next window
        }
    }

    // ── Attack state ──────────────────────────────────────────────────

    /**
     * ATTACK STATE — main loop while chasing the main target.
     *
     * Layer 2 (interaction):
     *   At most ONE Layer 2 action per interaction window: a single block break,
     *   a single pose shift for water mismatch, or a single movement burst.
     *
     * Layer 3 (Distortion):
     *   Distortion Charge builds by +1 every 2 s, +2 more while the player is escaping.
     *   >= 30: footsteps. >= 70: warden heartbeat. >= 100: warden sound and sculk soul particles.
     *
     * Teleport (Layer 4):
     *   Pressure builds with distance; the threshold drops toward 5 under sustained escape.
     *   While the player is watching, a teleport only fires with a 30% chance.
     *
     * Escape conditions:
     *   HP <= 4 (2 hearts)
     *   Distance > 96 for >= 10 s
     *   Duration >= 90–179 s
     */
    private void tickAttackState(ServerLevel serverLevel, Player mainTargetPlayer, UUID mainTargetId) {
        // Entry resets every per-encounter field and draws the time cap: (90 + 0..89) × 20 gives
        // 1800 to 3580 ticks.
        if (!inAttackState) {
            inAttackState           = true;
            attackStateTicks        = 0;
            teleportPressure        = 0f;
            dynamicTeleportThreshold  = 12.0F;
            distortionCharge        = 0f;
            escapeDistanceTrendTicks = 0;
            interactionWindowTicks     = 0;
            postTeleportLockTicks   = 0;
            distanceBreakTicks      = 0;
            maxAttackDurationTicks  = (90 + random.nextInt(90)) * 20;
            // Seeding the previous distance here stops the first tick from reading as a large
            // escape step.
            lastDistanceSq       = this.distanceToSqr(mainTargetPlayer);
            isProvoked = true;
            this.entityData.set(DATA_PROVOKED, true);
        }

        // Incremented before the exit checks, so the time cap compares the tick being processed.
        attackStateTicks++;

        double     distanceSq            = this.distanceToSqr(mainTargetPlayer);
        // A local reset every tick, so it only suppresses the atmosphere effects on ticks when an
        // interaction action fired.
        boolean    layer2FiredThisWindow = false;

        // ── Escape conditions ─────────────────────────────────────────────────

        // 1. HP <= 2 hearts — always enforced
        if (mainTargetPlayer.getHealth() <= 4.0f) {
            // Health at or below 4 (two hearts) ends the attack before any movement or teleport
            // this tick.
            exitAttackState(serverLevel, mainTargetPlayer, "hp_floor");
            return;
        }

        // 2. Duration cap
        if (attackStateTicks >= maxAttackDurationTicks) {
            // The time cap drawn on entry; reaching it ends the attack with the retreat teleport.
            exitAttackState(serverLevel, mainTargetPlayer, "time_cap");
            return;
        }

        // 3. Distance break: player over 96 blocks away for >= 10 s
        if (distanceSq > 96.0 * 96.0) {
            // Beyond 96 blocks the counter grows each tick; returning within range sets it
            // straight back to 0.
            distanceBreakTicks++;
            if (distanceBreakTicks >= 200) {
                exitAttackState(serverLevel, mainTargetPlayer, "distance_break");
                return;
            }
        } else {
            distanceBreakTicks = 0;
        }

        // Track escape distance trend for teleport pressure gain
        if (distanceSq > lastDistanceSq + 4.0) {
            // Growth of more than 4 in squared distance counts as escaping; for example, 10.0 to
            // 10.3 blocks is 100 to 106.09, which counts, while a smaller change counts as not
            // escaping.
            escapeDistanceTrendTicks++;
        } else {
            // Not escaping decays the trend by 2 per tick, so escaping must outweigh pauses to
            // build it up.
            escapeDistanceTrendTicks = Math.max(0, escapeDistanceTrendTicks - 2);
        }
        // Saved after the comparison so the next tick measures growth over exactly one tick.
        lastDistanceSq = distanceSq;

        // ── Movement ──────────────────────────────────────────────────────────

        if (!mainTargetPlayer.isDeadOrDying()) {
            // Speed modifier 1.4 on the base movement speed; the path is re-requested on every
            // attack tick.
            this.getLookControl().setLookAt(mainTargetPlayer, 30.0F, this.getMaxHeadXRot());
            this.getNavigation().moveTo(mainTargetPlayer, 1.4);
        }

        // ── Layer 4 — Teleport pressure ──────

        // Distance-dependent: larger gap means faster build
        float pressureGain = (float)(distanceSq / 100.0) * TELEPORT_PRESSURE_PER_SEC;

        // Bonus: if player is escaping
        if (escapeDistanceTrendTicks > 0) {
            pressureGain += TELEPORT_PRESSURE_ESCAPE_BONUS;
        }
        // Pressure keeps accumulating while the cooldown or the hourly cap blocks a teleport, so
        // it fires as soon as both allow.
        teleportPressure += pressureGain;

        // Tick down timers
        if (teleportCooldownTicks > 0)   teleportCooldownTicks--;
        if (postTeleportLockTicks > 0) postTeleportLockTicks--;

        // Fire teleport when: pressure threshold met, cooldown cleared, LOS check
        if (teleportPressure >= dynamicTeleportThreshold && teleportCooldownTicks <= 0) {
            // Horizontal distance only; Y is ignored for both the trigger and the landing point.
            double dx   = mainTargetPlayer.getX() - this.getX();
            double dz   = mainTargetPlayer.getZ() - this.getZ();
            double dist = Math.sqrt(dx * dx + dz * dz);
            // The teleport lands 5 blocks short on the line to the player; for example, at 25
            // blocks the scale is 0.8, so the entity moves 20 blocks.
            if (dist > 5.0) {
                // dist is over 5 here, so the scale is between 0 and 1 and the division is never
                // by zero.
                double scale   = (dist - 5.0) / dist;
                double targetX = this.getX() + dx * scale;
                double targetZ = this.getZ() + dz * scale;

                // LOS + facing check (dot > 0.7 = within ~45 deg of player's look direction)
                boolean playerWatching = mainTargetPlayer.hasLineOfSight(this)
                        && mainTargetPlayer.getLookAngle().dot(
                               new Vec3(this.getX() - mainTargetPlayer.getX(), 0,
                                        this.getZ() - mainTargetPlayer.getZ()).normalize()) > 0.7;

                // While the player is watching (dot above 0.7, within about 46 degrees), only 30%
                // of attempts fire; a refused attempt leaves the pressure and cooldown as they
                // were, so it is tried again on the next tick.
                if (canAffordTeleport() && (!playerWatching || random.nextFloat() < 0.30f)) {
                    this.teleportTo(targetX, mainTargetPlayer.getY(), targetZ);
                    recordTeleport();
                    teleportPressure         = 0f;
                    teleportCooldownTicks    = 30;
                    postTeleportLockTicks  = 16;
                    // Each attack teleport adds 5 distortion, capped at 100.
                    distortionCharge         = Math.min(100f, distortionCharge + 5f);

                    // Adapt dynamic teleport threshold: if player kept escaping, lower threshold
                    if (escapeDistanceTrendTicks > 60) {
                        // Only after more than 60 escape ticks does the threshold drop, by 1 per
                        // teleport, never below 5.
                        dynamicTeleportThreshold = Math.max(5f, dynamicTeleportThreshold - 1f);
                    }
                }
            } else {
                // Within 5 blocks the pressure is discarded without moving, so it cannot build up
                // to a burst at close range.
                teleportPressure = 0f; // close enough, discharge without moving
            }
        }

        // ── Layer 2/3 interaction window ──────────────────────────────────────

        interactionWindowTicks++;

        // Interaction window: 2 s base, 3.2 s when distortion is above 70
        int requiredWindow = (distortionCharge > 70f) ? 64 : 40;

        // The window closes every 40 ticks, or 64 above 70 distortion, but never during the
        // 16-tick lock after a teleport.
        if (interactionWindowTicks >= requiredWindow && postTeleportLockTicks <= 0) {
            interactionWindowTicks = 0;

            // Navigation finished while still over 4 blocks away (16 squared) is taken as a
            // blocked path.
            boolean pathBlocked    = this.getNavigation().isDone() && distanceSq > 16.0;
            // The interaction steps use stricter escape thresholds: more than 40 trend ticks to
            // dig, and 60 or more for a burst.
            boolean playerEscaping = escapeDistanceTrendTicks > 40;

            // Layer 2a: break a natural block in the way when blocked and the player is escaping
            if (pathBlocked && playerEscaping) {
                // Only natural stone or dirt found by findPathBlock can be broken, and only in the
                // 3 blocks toward the player.
                BlockPos breakTarget = findPathBlock(mainTargetPlayer);
                if (breakTarget != null) {
                    BlockState state = level().getBlockState(breakTarget);
                    if (!state.isAir() && !state.liquid()) {
                        // destroyBlock with false drops nothing; level event 2001 with the state
                        // id plays the vanilla block-break effect at that position.
                        level().destroyBlock(breakTarget, false);
                        level().levelEvent(2001, breakTarget, Block.getId(state));
                        layer2FiredThisWindow = true;
                    }
                }
            }

            // Layer 2b: Water mismatch adaptation (single shift per window)
            if (!layer2FiredThisWindow) {
                // Compares the player under water with this entity in water; a mismatch in either
                // direction uses up the window with one pose change.
                boolean playerInWater = mainTargetPlayer.isUnderWater();
                boolean entityInWater = this.isInWater();
                if (playerInWater && !entityInWater) {
                    this.setPose(Pose.SWIMMING);
                    this.setDeltaMovement(this.getDeltaMovement().add(getLookAngle().scale(0.3)));
                    layer2FiredThisWindow = true;
                } else if (!playerInWater && entityInWater) {
                    this.setPose(Pose.STANDING);
                    layer2FiredThisWindow = true;
                }
            }

            // Layer 2c: Sustained escape response (single burst per window)
            if (!layer2FiredThisWindow && escapeDistanceTrendTicks >= 60) {
                // The burst sets horizontal velocity to 0.8 toward the player, keeps vertical
                // velocity, and adds 8 distortion.
                double dx  = mainTargetPlayer.getX() - this.getX();
                double dz  = mainTargetPlayer.getZ() - this.getZ();
                double len = Math.sqrt(dx * dx + dz * dz);
                if (len > 0) {
                    this.setDeltaMovement(dx / len * 0.8, this.getDeltaMovement().y, dz / len * 0.8);
                }
                distortionCharge      = Math.min(100f, distortionCharge + 8f);
                layer2FiredThisWindow = true;
            }
        }

        // ── Layer 3: Distortion charge accumulation ───────────────────────────

        // Passive build: +1 every 2 s plus escape bonus
        if (attackStateTicks % 40 == 0) {
            // Every 40 ticks the charge gains 1, or 3 while the trend is above 30; for example, a
            // steady escape from 0 reaches 30 in 20 s.
            distortionCharge = Math.min(100f, distortionCharge
                    + 1f + (escapeDistanceTrendTicks > 30 ? 2f : 0f));
        }

        // Distortion atmosphere effects
        if (!layer2FiredThisWindow && mainTargetPlayer instanceof ServerPlayer serverPlayer) {
            // The bands are exclusive: 30 to 70 plays stone steps, 70 to 100 the heartbeat, and
            // 100 the sound with particles; each tick rolls separately within its band.
            if (distortionCharge >= 30f && distortionCharge < 70f) {
                // Threshold 1 — faint footsteps near player
                if (random.nextFloat() < 0.02f)
                    level().playSound(null,
                        mainTargetPlayer.getX() + random.nextGaussian() * 2.0,
                        mainTargetPlayer.getY(),
                        mainTargetPlayer.getZ() + random.nextGaussian() * 2.0,
                        SoundEvents.STONE_STEP, SoundSource.AMBIENT,
                        0.3f, 0.8f + random.nextFloat() * 0.4f);
            } else if (distortionCharge >= 70f && distortionCharge < 100f) {
                // Threshold 2 — warden heartbeat near player
                if (random.nextFloat() < 0.04f)
                    level().playSound(null,
                        mainTargetPlayer.getX() + random.nextGaussian() * 4.0,
                        mainTargetPlayer.getY(),
                        mainTargetPlayer.getZ() + random.nextGaussian() * 4.0,
                        SoundEvents.WARDEN_HEARTBEAT, SoundSource.AMBIENT,
                        0.2f, 0.5f);
            } else if (distortionCharge >= 100f) {
                // Threshold 3 — sculk soul particles and faint drone near player
                if (random.nextFloat() < 0.06f) {
                    // Played at the player's own position, so it is centred on them rather than
                    // offset like the lower bands.
                    level().playSound(null,
                        mainTargetPlayer.getX(), mainTargetPlayer.getY(), mainTargetPlayer.getZ(),
                        SoundEvents.WARDEN_NEARBY_CLOSE, SoundSource.AMBIENT, 0.4f, 0.6f);
                    // Sent from the server to the players near; a count of 0 makes (0, 0.05, 0) the particle's motion
                    for (int i = 0; i < 8; i++) {
                        // Eight particles are sent per firing, each with its own random offset
                        // around the player.
                        serverLevel.sendParticles(ParticleTypes.SCULK_SOUL,
                            mainTargetPlayer.getX() + random.nextGaussian() * 3.0,
                            mainTargetPlayer.getY() + random.nextDouble() * 2.0,
                            mainTargetPlayer.getZ() + random.nextGaussian() * 3.0,
                            0, 0.0, 0.05, 0.0, 1.0);
                    }
                }
            }
        }
    }

    /** Exits ATTACK_STATE, records events, and teleports Nexulvorrath to a safe disengagement range. */
    private void exitAttackState(ServerLevel serverLevel, Player mainTargetPlayer, String reason) {
        // The distortion charge is not reset here; it decays in aiStep, so a new attack starts at
        // 0 only because tickAttackState clears it on entry.
        inAttackState            = false;
        isProvoked               = false;
        this.entityData.set(DATA_PROVOKED, false);
        teleportPressure         = 0f;
        escapeDistanceTrendTicks = 0;
        distanceBreakTicks       = 0;

        // Disengage to 30-50 block range
        double angle       = random.nextDouble() * Math.PI * 2;
        // The retreat lands 30 to 50 blocks from the player at their Y, without the teleport cap
        // or recording.
        double retreatDist = 30.0 + random.nextDouble() * 20.0;
        this.teleportTo(
                mainTargetPlayer.getX() + Math.cos(angle) * retreatDist,
                mainTargetPlayer.getY(),
                mainTargetPlayer.getZ() + Math.sin(angle) * retreatDist);

        // The reason string is one of hp_floor, time_cap or distance_break, chosen by the exit
        // check that fired.
        NexulvorrathFileSystem.appendObservation("ATTACK_STATE_EXIT",
                mainTargetPlayer.blockPosition(),
                "reason:" + reason + " duration_ticks:" + attackStateTicks
                        + " distortion_charge:" + String.format("%.1f", distortionCharge));

        NexulvorrathFileSystem.appendMemoryLog("encounter_end", mainTargetPlayer.blockPosition(),
                "medium", "disengaged. reason: " + reason + ". subject status: alive.");

        // Three separate gets of the same saved data record stress, count the attack and add 8
        // curiosity for every exit.
        NexulvorrathSavedData.get(serverLevel).recordStressEvent("attack_encounter");
        NexulvorrathSavedData.get(serverLevel).incrementAttackCount();
        NexulvorrathSavedData.get(serverLevel).addCuriosity(8f);
    }

    /**
     * Finds the first natural stone or dirt block within three steps toward the player,
     * at feet or head level. Returns null when the player is closer than 2 blocks.
     */
    private BlockPos findPathBlock(Player player) {
        // Uses horizontal distance only; under 2 blocks it returns null before dividing, so the
        // direction is never normalised by a near-zero length.
        double dx  = player.getX() - this.getX();
        double dz  = player.getZ() - this.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // Also guards the division below against zero length.
        if (len < 2) return null;
        dx /= len; dz /= len;

        // Checks steps 1, 2 and 3 along the unit direction, feet level before head level;
        // truncating casts can pick the block beside the line for negative coordinates.
        for (int step = 1; step <= 3; step++) {
            // Check the block at feet level in the direction of the player
            BlockPos candidate = new BlockPos(
                    (int)(this.getX() + dx * step),
                    (int)this.getY(),
                    (int)(this.getZ() + dz * step));
            BlockState state = level().getBlockState(candidate);
            if (!state.isAir() && !state.liquid() && isNaturalDiggable(candidate)) {
                return candidate;
            }
            // Also check above
            BlockPos above = candidate.above();
            BlockState stateAbove = level().getBlockState(above);
            if (!stateAbove.isAir() && !stateAbove.liquid() && isNaturalDiggable(above)) {
                return above;
            }
        }
        return null;
    }

    // ── Attributes ────────────────────────────────────────────────────────────
    public static AttributeSupplier.Builder createAttributes() {
        // 66 health, 0.25 speed, 12 attack damage (also read by doHurtTarget for the health floor)
        // and 64 blocks of follow range.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH,     66.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.ATTACK_DAMAGE,  12.0)
                .add(Attributes.FOLLOW_RANGE,   64.0);
    }

    /**
     * Reads the synced value, so it gives the same answer on client and server, unlike the
     * isProvoked field.
     */
    public boolean isProvoked() { return this.entityData.get(DATA_PROVOKED); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The default false must be defined here before any entityData.set call uses the accessor.
        super.defineSynchedData(builder);
        builder.define(DATA_PROVOKED, false);
    }

    // ── Block safety ──────────────────────────────────────────────────────────
    private boolean isNaturalDiggable(BlockPos pos) {
        // Only blocks in the overworld base-stone or dirt tags count, so placed blocks such as
        // planks or bricks are never dug or broken through.
        BlockState state = this.level().getBlockState(pos);
        return state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.DIRT);
    }

    // ── Speech line pools ─────────────────────────────────────────────────────

    private static final String[] MINING_LINES = {
        "The stone is thinner than you think.",
        "You're digging deeper into my domain.",
        "Listen to the hollow sound behind the wall.",
        "I can smell the sweat on your pickaxe.",
        "Stop. You're making too much noise.",
        "You look so small in the dark, little one.",
        "Dig faster. I'm getting impatient.",
        "Do you ever wonder what is on the other side of that block?",
        "Your torches aren't keeping me away. They're just showing me where you are.",
        "Don't turn around. I'm already in the ceiling.",
    };

    private static final String[] BUILDING_LINES = {
        "It's a lovely cage you've built for yourself.",
        "Do you really think these walls keep me out?",
        "I've been watching you move your items for hours. It's tedious.",
        "Nice design. It will look better when it's burning.",
        "You forgot to lock the back door.",
        "I like to watch you sleep while you dream of safety.",
        "This place doesn't feel like a home. It feels like a graveyard.",
        "Everything you build will eventually fall.",
        "I've memorized your layout. Every room. Every corner.",
        "Close your eyes. It makes it easier for me to get closer.",
    };

    /**
     * Picked uniformly by tickContextualTriggers when the target is below 30% health.
     */
    private static final String[] LOW_HEALTH_LINES = {
        "Is that fear I hear in your heartbeat?",
        "The end is much closer than you realize.",
        "I can see the red fading from your eyes.",
        "Don't struggle. It makes the pain last longer.",
        "Look at you. Pathetic.",
        "I've been waiting a long time to see you struggle like this.",
        "One more hit. Just one.",
        "The respawn screen won't save you from what I'm going to do.",
        "You taste like copper and regret.",
        "Give up. I'll make it quick.",
    };

    /**
     * Picks and fires a speech line from the Speech Registry,
     * choosing among lines eligible for the current familiarity tier and category.
     */
    private void fireRegistrySpeechLine(ServerLevel serverLevel, Player player, UUID playerId,
                                        NexulvorrathSpeechRegistry.SpeechCategory preferredCategory) {
        // Trims tokens in hardcore, chooses the seasonal category 40% of the time, filters the
        // registry by tier, confidence, habits and category, and queues one eligible line at
        // random; with no eligible line nothing is queued or recorded.
        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
        NexulvorrathHabitData  habitData  = NexulvorrathHabitData.get(serverLevel);

        NexulvorrathSavedData.FamiliarityTier tier = savedData.getFamiliarityTier();
        float avgConf = memoryData.getAverageEventConfidence(playerId);
        // The hardcore flag both caps tokens and is passed to the registry filter.
        boolean isHardcore = serverLevel.getLevelData().isHardcore();

        // In Hardcore, cap speech tokens at 3
        if (isHardcore && speechTokens > 3) {
            // Trimming happens when a line is attempted, not on regeneration, so a hardcore world
            // can regrow to 6 until the next attempt.
            speechTokens = 3;
        }

        // 40% chance to use the seasonal category instead of the preferred one
        NexulvorrathSpeechRegistry.SpeechCategory seasonal = NexulvorrathForcedSpawner.getSeasonalSpeechCategory();
        NexulvorrathSpeechRegistry.SpeechCategory effectiveCategory = (random.nextFloat() < 0.40f)
                ? seasonal
                : preferredCategory;

        List<NexulvorrathSpeechRegistry.SpeechLine> eligible = NexulvorrathSpeechRegistry.getEligibleLines(
                tier, avgConf, habitData, playerId, effectiveCategory, isHardcore);

        if (eligible.isEmpty()) return;

        // The pick is uniform over the eligible list.
        NexulvorrathSpeechRegistry.SpeechLine chosen = eligible.get(random.nextInt(eligible.size()));

        // The line is recorded as used below even if queueDelayedMessage refuses it because a
        // message is pending or no token is left.
        queueDelayedMessage("§8" + chosen.text, player);
        NexulvorrathSpeechHistory.recordUsed(serverLevel, chosen);

        // Sometimes queue a correction for DISTORTION lines
        if (chosen.category == NexulvorrathSpeechRegistry.SpeechCategory.DISTORTION
                && !savedData.hasPendingCorrection()
                && random.nextFloat() < 0.30f) {
            // A correction is queued for about 30% of DISTORTION lines, only when none is already
            // pending; tickContextualTriggers later sends it.
            savedData.queueCorrection(chosen.text, 14, 90);
        }
    }

/**
 * -1 means no retreat is pending; performBehindYouMoment sets 16 and tickBehindYouRetreat counts
 * it down.
 */
private int behindYouRetreatTicks = -1;

/**
 * Refuses when a message is already pending, when the player is a secondary subject, or when no
 * token can be spent, in that order; otherwise it fills in the player name and schedules delivery.
 */
private void queueDelayedMessage(String message, Player player) {
    // This check comes before the token is spent, so a busy queue costs no token.
    if (ticksUntilSpeak >= 0) return;
    // Secondary subjects are never spoken to directly.
    if (this.level() instanceof net.minecraft.server.level.ServerLevel _msgSl) {
        net.selberix.nexulvorrath.data.NexulvorrathSavedData _msgSaved =
                net.selberix.nexulvorrath.data.NexulvorrathSavedData.get(_msgSl);
        // Secondary subjects are refused before a token is spent.
        if (_msgSaved.isSecondarySubject(player.getUUID())) return;
    }
    // Spending happens last among the refusals, so every refused path keeps the token.
    if (!consumeSpeechToken()) return;
    // Replaces every [PlayerName] occurrence with the player's current name at queue time, not at
    // delivery.
    String formatted = message.contains("[PlayerName]")
            ? message.replace("[PlayerName]", player.getName().getString()) : message;
    this.pendingMessage = formatted;
    // 60 to 159 ticks, about 3 to 8 seconds, before the line appears.
    this.ticksUntilSpeak = 60 + this.random.nextInt(100);
    this.pendingMessageTargetId = player.getUUID();
}
/**
 * Stored as a UUID so delivery finds the player again through the level, even if they rejoined in
 * the meantime.
 */
private java.util.UUID pendingMessageTargetId = null;

/**
 * Counts down once per server tick and delivers at 0; if the player is offline the line is
 * dropped, and all three fields are cleared either way.
 */
private void tickPendingMessage() {
    if (this.ticksUntilSpeak < 0) return;
    this.ticksUntilSpeak--;
    if (this.ticksUntilSpeak <= 0) {
        // getPlayerByUUID searches this level only, so a target in another dimension does not
        // receive the line.
        if (this.level() instanceof ServerLevel serverLevel && this.pendingMessageTargetId != null) {
            Player target = serverLevel.getPlayerByUUID(this.pendingMessageTargetId);
            if (target != null && this.pendingMessage != null) {
                target.sendSystemMessage(net.minecraft.network.chat.Component.literal("§8" + this.pendingMessage));
            }
        }
        // Clearing after delivery or drop frees the single slot for the next queued message.
        this.pendingMessage = null;
        this.ticksUntilSpeak = -1;
        this.pendingMessageTargetId = null;
    }
}

/**
 * Needs the main target online; then it runs, in order, the summon acknowledgement, a pending
 * correction, the directional hint, mob nudges, the low-health comment, the behind-you moment, and
 * finally the episode speech.
 */
private void tickContextualTriggers() {
    if (!(this.level() instanceof ServerLevel serverLevel)) return;
    NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);

    java.util.UUID mainTargetId = savedData.getMainTargetId();
    if (mainTargetId == null) return;
    Player target = serverLevel.getPlayerByUUID(mainTargetId);
    if (target == null) return;

    NexulvorrathAttackTrigger trigger = NexulvorrathAttackTrigger.get(serverLevel);
    // The relationship tier is computed from familiarity, curiosity and the trigger's aggression
    // and boundary scores on every tick.
    NexulvorrathSavedData.RelationshipTier tier = NexulvorrathSavedData.computeRelationshipTier(
            savedData.getFamiliarity(), savedData.getCuriosity(),
            trigger.getAggressionScore(), trigger.getBoundaryScore());

    // After five or more summoned copies, a 10% roll every 6000 ticks marks the acknowledgement
    // and sends one line; the flag keeps it from repeating.
    if (savedData.getSummonCopyCount() >= 5 && !savedData.isSummonAcknowledged()) {
        if (this.tickCount % 6000 == 0 && this.random.nextFloat() < 0.10f) {
            savedData.markSummonAcknowledged();
            queueDelayedMessage("§8Quantity does not create understanding.", target);
        }
    }

    // Every 6000 ticks a 15% roll sends one of three short correction forms and logs the claim
    // with all characters removed except letters, digits, spaces and periods.
    if (savedData.isCorrectionEligible() && this.tickCount % 6000 == 0 && this.random.nextFloat() < 0.15f) {
        String claim = savedData.getPendingCorrectionClaim();
        savedData.consumeCorrection();
        String[] correctionForms = {
            "§8Correction.",
            "§8No.",
            "§8I was wrong about that."
        };
        // Picked uniformly from the three forms; the claim itself is not shown to the player.
        String correction = correctionForms[this.random.nextInt(correctionForms.length)];
        queueDelayedMessage(correction, target);
        net.selberix.nexulvorrath.filesystem.NexulvorrathFileSystem.appendObservation(
                "SELF_CORRECTION", target.blockPosition(),
                "revised_claim:" + claim.replaceAll("[^a-zA-Z0-9 .]", "").trim());
    }

    // The directional hint needs the CURIOUS tier, no hint given yet, a 12000-tick boundary, a 2%
    // roll and no quiet period.
    if (tier == NexulvorrathSavedData.RelationshipTier.CURIOUS
            && !savedData.isDirectionalHintGiven()
            && this.tickCount % 12_000 == 0
            && this.random.nextFloat() < 0.02f
            && !savedData.isInQuietPeriod()) {
        fireDirectionalHint(serverLevel, target, savedData, mainTargetId);
    }

    // At the INTRUSIVE tier, every 600 ticks outside an attack, one idle mob is pointed at the
    // target.
    if (tier == NexulvorrathSavedData.RelationshipTier.INTRUSIVE
            && this.tickCount % 600 == 0
            && !this.inAttackState) {
        nudgeNearbyMobs(serverLevel, target);
    }

    // Every 6000 ticks, a target under 30% health gets a 3% chance of a low-health line; for
    // example, 5 of 20 health is 0.25.
    if (++this.lowHealthCommentCooldown >= 6_000) {
            this.lowHealthCommentCooldown = 0;
            boolean isLowHealth = (target.getHealth() / target.getMaxHealth()) < 0.3f;
            if (isLowHealth && this.random.nextFloat() < 0.03f) {
                queueDelayedMessage(LOW_HEALTH_LINES[this.random.nextInt(LOW_HEALTH_LINES.length)], target);
            }
        }

    // Every 400 calls, with no current target, a target within 20 blocks gets a 15% chance of the
    // behind-you moment, if the presence mode and teleport cap allow it.
    if (++this.behindYouCooldown >= 400 && this.getTarget() == null) {
            this.behindYouCooldown = 0;
            double distSq = this.distanceToSqr(target);
            if (distSq < 400.0D && this.random.nextFloat() < 0.15f
                    && isAllowedInMode(PresenceMode.LOCALIZED_PRESENCE)
                    && canAffordTeleport()) {
                performBehindYouMoment(serverLevel, target);
            }
        }

    // Counted every tick, before the episode checks, so the 24000-tick gap is measured in ticks
    // rather than in episodes.
    this.miningCommentCooldown++;
    // The episode is consumed before the intent and cooldown tests, so an episode that arrives
    // while those fail is dropped without speech.
    if (!NexulvorrathEpisodeTracker.hasUnconsumedEpisode()) return;
    NexulvorrathEpisodeTracker.EpisodeRecord episode = NexulvorrathEpisodeTracker.consumeLastEpisode();
    // Only meaningful or abandoned episodes go on to the speech checks.
    if (episode == null || (!episode.isMeaningful() && !episode.wasAbandoned)) return;

    NexulvorrathIntentEngine.IntentType currentIntent = savedData.getCurrentIntent();
    // Only the SPEAK intent lets episodes produce speech.
    if (currentIntent != NexulvorrathIntentEngine.IntentType.SPEAK) return;

    // At most one episode comment per 24000 ticks, about 20 minutes.
    if (this.miningCommentCooldown < 24_000) return;
    this.miningCommentCooldown = 0;

    // An impossible observation, if it fires, takes the place of the ordinary episode speech.
    if (tryImpossibleObservation(serverLevel, target, mainTargetId, episode)) return;
    evaluateEpisodeForSpeech(serverLevel, target, mainTargetId, episode);
}

/**
 * Needs at least the RECOGNIZED tier and a 15% roll, then tries three sources in order: an
 * abandoned torch-spacing habit or a long torchless mining episode, an abandoned build-direction
 * habit while exploring, and an abandoned session-length habit. The first line found is queued and
 * logged; it returns false when none applies.
 */
private boolean tryImpossibleObservation(
        ServerLevel serverLevel,
        Player target,
        java.util.UUID mainTargetId,
        NexulvorrathEpisodeTracker.EpisodeRecord episode) {
    NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
    NexulvorrathHabitData habitData = NexulvorrathHabitData.get(serverLevel);
    // Compares tier ordinals, so the tiers' declaration order decides who qualifies.
    if (savedData.getFamiliarityTier().ordinal() < NexulvorrathSavedData.FamiliarityTier.RECOGNIZED.ordinal())
        return false;
    // random.nextFloat() > 0.15 returns early, so the observation goes ahead about 15% of the
    // time.
    if (this.random.nextFloat() > 0.15f) return false;

    String line = null;

    if (episode.type == NexulvorrathEpisodeTracker.EpisodeType.MINING) {
        NexulvorrathHabitData.HabitPattern torchHabit =
                habitData.getHabit(mainTargetId, NexulvorrathHabitData.HabitType.TORCH_SPACING);
        // The habit must have been held with certainty above 0.6 and now be abandoned.
        if (torchHabit != null && torchHabit.certainty > 0.6f && torchHabit.isAbandoned()) {
            String[] options = {
                "§8You stopped needing them.",
                "§8You don't place light anymore.",
                "§8You know where you are now.",
                "§8You stopped looking.",
                "§8You go straight to them."
            };
            line = options[this.random.nextInt(options.length)];
        } else if (episode.durationSeconds() > 600 && episode.blockCount > 30
                && !hasRecentTorchPlacement(habitData, mainTargetId)) {
            // Used for mining episodes longer than 600 s with more than 30 blocks and no torch
            // placement in the last 5 minutes.
            String[] options = {
                "§8You never hesitated.",
                "§8You already knew.",
                "§8You did not search."
            };
            line = options[this.random.nextInt(options.length)];
        }
    }

    if (line == null && episode.type == NexulvorrathEpisodeTracker.EpisodeType.EXPLORING) {
        NexulvorrathHabitData.HabitPattern dirHabit =
                habitData.getHabit(mainTargetId, NexulvorrathHabitData.HabitType.BUILD_DIRECTION);
        if (dirHabit != null && dirHabit.certainty > 0.6f && dirHabit.isAbandoned()) {
            String[] options = {
                "§8You stopped asking the world where you are.",
                "§8You changed direction without checking.",
                "§8You do not check anymore."
            };
            line = options[this.random.nextInt(options.length)];
        }
    }

    if (line == null) {
        NexulvorrathHabitData.HabitPattern sessHabit =
                habitData.getHabit(mainTargetId, NexulvorrathHabitData.HabitType.SESSION_LENGTH);
        // The session-length habit needs a higher certainty, above 0.7, than the other two.
        if (sessHabit != null && sessHabit.certainty > 0.7f && sessHabit.isAbandoned()) {
            String[] options = {
                "§8You are less careful today.",
                "§8You usually don't wait this long.",
                "§8Your hands repeat."
            };
            line = options[this.random.nextInt(options.length)];
        }
    }

    // With no line chosen, the method reports false so the caller falls back to
    // evaluateEpisodeForSpeech.
    if (line == null) return false;

    queueDelayedMessage(line, target);
    net.selberix.nexulvorrath.filesystem.NexulvorrathFileSystem.appendObservation(
            "IMPOSSIBLE_OBSERVATION", target.blockPosition(),
            "episode:" + episode.type.name()
            + " duration_s:" + String.format("%.0f", episode.durationSeconds()));

    // A 10% chance adds an unresolved question; the wording depends on whether the episode was
    // mining.
    if (this.random.nextFloat() < 0.10f) {
        net.selberix.nexulvorrath.filesystem.NexulvorrathFileSystem.writeUnresolved(
                "Why did the subject stop " + (episode.type == NexulvorrathEpisodeTracker.EpisodeType.MINING
                ? "placing light?" : "checking direction?"),
                "The pattern was consistent for a long time. Then it was not.");
    }
    return true;
}

/**
 * True only when a torch-spacing habit exists and was last observed within 5 real minutes; with no
 * habit it returns false.
 */
private boolean hasRecentTorchPlacement(NexulvorrathHabitData habitData, java.util.UUID playerId) {
    NexulvorrathHabitData.HabitPattern h =
            habitData.getHabit(playerId, NexulvorrathHabitData.HabitType.TORCH_SPACING);
    if (h == null) return false;
    return System.currentTimeMillis() - h.lastObservedMillis < 5L * 60L * 1000L;
}

/**
 * Picks a cardinal direction and places a chest 40 to 80 blocks that way on dirt, grass, stone or
 * cobblestone, with bread and sometimes torches, then queues the direction word. If the ground
 * does not qualify it returns without marking, so a later check can try again.
 */
private void fireDirectionalHint(
        ServerLevel serverLevel,
        Player target,
        NexulvorrathSavedData savedData,
        java.util.UUID mainTargetId) {
    Direction[] cardinals = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
    Direction chosen = cardinals[this.random.nextInt(cardinals.length)];

    // Place a small supply chest 40-80 blocks away in the chosen direction.
    double dist = 40.0D + this.random.nextDouble() * 40.0D;
    // NORTH and SOUTH step only along z, EAST and WEST only along x, so the chest lies on a
    // straight line from the target.
    int cx = (int) (target.getX() + chosen.getStepX() * dist);
    int cz = (int) (target.getZ() + chosen.getStepZ() * dist);
    int cy = serverLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz);
    // Heights at or below 0, or at or above 255, are rejected before any block is placed.
    if (cy <= 0 || cy >= 255) return;

    BlockPos chestPos = new BlockPos(cx, cy, cz);
    BlockState ground = serverLevel.getBlockState(chestPos.below());
    // Only dirt-tag blocks, grass, stone and cobblestone count as ground under the chest.
    if (!ground.is(BlockTags.DIRT) && !ground.is(Blocks.GRASS_BLOCK)
            && !ground.is(Blocks.STONE) && !ground.is(Blocks.COBBLESTONE)) return;

    // Flag 3 updates neighbours and notifies clients, and creates the chest block entity filled
    // below.
    serverLevel.setBlock(chestPos, Blocks.CHEST.defaultBlockState(), 3);
    if (serverLevel.getBlockEntity(chestPos) instanceof ChestBlockEntity chest) {
        // 2 or 3 bread in a random slot 0..8; in 30% of cases 4 torches go in a random slot 9..17,
        // so the two stacks never collide.
        int breadCount = 2 + this.random.nextInt(2);
        chest.setItem(this.random.nextInt(9), new ItemStack(Items.BREAD, breadCount));
        if (this.random.nextFloat() < 0.30f) {
            chest.setItem(this.random.nextInt(9) + 9, new ItemStack(Items.TORCH, 4));
        }
    }

    String dirWord;
    // The default branch is unreachable for the four cardinals above but is required for a
    // complete switch expression.
    dirWord = switch (chosen) {
        case NORTH -> "§8North.";
        case SOUTH -> "§8South.";
        case EAST  -> "§8East.";
        case WEST  -> "§8West.";
        default    -> "§8North.";
    };
    queueDelayedMessage(dirWord, target);
    // Marked after the message is queued, so the hint is given once even if the queue refused the
    // word.
    savedData.markDirectionalHintGiven();

    // Records the hint as an event on the attack trigger.
    NexulvorrathAttackTrigger.get(serverLevel).recordEvent();

    net.selberix.nexulvorrath.filesystem.NexulvorrathFileSystem.appendObservation(
            "DIRECTIONAL_HINT", chestPos,
            "direction:" + chosen.name().toLowerCase()
            + " subject_id:" + mainTargetId);
}

/**
 * Picks one living mob that has no target, lies within 24 blocks of the target's box and is more
 * than 8 blocks from the player, and points it at the target; with none found nothing happens.
 */
private void nudgeNearbyMobs(ServerLevel serverLevel, Player target) {
    List<Mob> nearby = serverLevel.getEntitiesOfClass(
            Mob.class,
            target.getBoundingBox().inflate(24.0D),
            mob -> mob != this
                    && mob.isAlive()
                    && mob.getTarget() == null
                    && mob.distanceToSqr(target) > 64.0D);

    if (nearby.isEmpty()) return;

    // A uniform choice among the candidates; this entity is excluded by the filter.
    Mob chosen = nearby.get(this.random.nextInt(nearby.size()));
    chosen.setTarget(target);
}

/**
 * Tries, in order, an abandoned line (15%), a long-stay line over 1800 s (10%), a short-stay line
 * under 120 s (8%), and a registry line (5%); the first roll that passes queues its message and
 * ends the method.
 */
private void evaluateEpisodeForSpeech(
        ServerLevel serverLevel,
        Player target,
        java.util.UUID mainTargetId,
        NexulvorrathEpisodeTracker.EpisodeRecord episode) {
    NexulvorrathHabitData.get(serverLevel);
    // Each rule rolls independently, so an abandoned episode that fails its 15% can still reach
    // the later rules.
    if (episode.wasAbandoned && this.random.nextFloat() < 0.15f) {
        queueDelayedMessage("§8You were not finished.", target); return;
    }
    if (episode.durationSeconds() > 1800 && this.random.nextFloat() < 0.10f) {
        queueDelayedMessage("§8You stayed longer.", target); return;
    }
    if (episode.durationSeconds() < 120 && this.random.nextFloat() < 0.08f) {
        queueDelayedMessage("§8You left earlier.", target); return;
    }
    // Mining episodes draw OBSERVATION lines from the registry; all other episode types draw
    // MEMORY lines.
    if (this.random.nextFloat() < 0.05f) {
        NexulvorrathSpeechRegistry.SpeechCategory cat =
                episode.type == NexulvorrathEpisodeTracker.EpisodeType.MINING
                        ? NexulvorrathSpeechRegistry.SpeechCategory.OBSERVATION
                        : NexulvorrathSpeechRegistry.SpeechCategory.MEMORY;
        fireRegistrySpeechLine(serverLevel, target, mainTargetId, cat);
    }
}

private int countOreInInventory(Player player) {
    int count = 0;
    for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
        ItemStack stack = player.getInventory().getItem(i);
        if (!stack.isEmpty()) {
            Item item = stack.getItem();
            if (item == Items.RAW_IRON || item == Items.RAW_GOLD || item == Items.RAW_COPPER
                    || item == Items.COAL || item == Items.DIAMOND || item == Items.EMERALD
                    || item == Items.REDSTONE || item == Items.LAPIS_LAZULI
                    || item == Items.IRON_INGOT || item == Items.GOLD_INGOT) {
                count += stack.getCount();
            }
        }
    }
    return count;
}

private int countLogsInInventory(Player player) {
    int count = 0;
    for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
        ItemStack stack = player.getInventory().getItem(i);
        if (!stack.isEmpty() && stack.getItem().builtInRegistryHolder().is(ItemTags.LOGS)) {
            count += stack.getCount();
        }
    }
    return count;
}

/**
 * null means no reply: QUESTION and PLAN answer only half the time, and types without a case give
 * null.
 */
private String getChatObservationResponse(NexulvorrathChatObserver.ChatObservation obs) {
    return switch (obs.type) {
        case DOUBT   -> this.random.nextBoolean() ? "§8You were less certain before." : "§8You decided.";
        case CHALLENGE -> this.random.nextBoolean() ? "§8You said that." : "§8I remember.";
        case QUESTION  -> this.random.nextBoolean() ? "§8You already decided." : null;
        case FEAR    -> "§8You heard something.";
        case PLAN    -> this.random.nextBoolean() ? "§8I know." : null;
        default      -> null;
    };
}

/**
 * Counts down every tick the main target is online and in this level; once the target sees the
 * entity, or the count reaches 0, it teleports 20 blocks in a random direction.
 */
private void tickBehindYouRetreat(Player target) {
    if (this.behindYouRetreatTicks < 0) return;
    // hasLineOfSight tests blocks between the eyes, not whether the player faces the entity, so a
    // clear line behind them also counts as seen.
    boolean seen = target.hasLineOfSight(this);
    this.behindYouRetreatTicks--;
    // Vanish 20 blocks away once seen or when the timer runs out.
    if (seen || this.behindYouRetreatTicks <= 0) {
        // The teleport keeps the current Y and skips the hourly cap, but is recorded.
        BlockPos myPos = this.blockPosition();
        double angle = this.random.nextDouble() * Math.PI * 2.0D;
        this.teleportTo(
                myPos.getX() + Math.cos(angle) * 20.0D,
                myPos.getY(),
                myPos.getZ() + Math.sin(angle) * 20.0D);
        recordTeleport();
        this.behindYouRetreatTicks = -1;
    }
}

/**
 * Turns the body and head toward the player by at most 5 degrees per tick for 40 ticks, then flees
 * 20 blocks and sets gazeHoldFired so no new hold starts until the warning phase clears it.
 */
private void tickGazeHold(Player player) {
    if (this.gazeHoldTicks < 0) return;
    this.gazeHoldTicks++;
    // Turn toward the player by at most 5 degrees per tick.
    double dx = player.getX() - this.getX();
    double dz = player.getZ() - this.getZ();
    // atan2 gives the angle from the +x axis; subtracting 90 converts it to Minecraft yaw, where 0
    // faces +z (south).
    float targetYaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
    float currentYaw = this.getYRot();
    float delta = targetYaw - currentYaw;
    // Wrapping the difference to -180..180 makes the turn take the short way; for example, from
    // 170 to -170 gives -340, which wraps to +20.
    while (delta >  180.0F) { delta -= 360.0F; }
    while (delta < -180.0F) { delta += 360.0F; }
    // A 5-degree cap in the direction of the difference; in the example the yaw becomes 175.
    float step = Math.min(Math.abs(delta), 5.0F) * Math.signum(delta);
    this.setYRot(currentYaw + step);
    this.setYHeadRot(currentYaw + step);
    // The hold lasts GAZE_HOLD_DURATION ticks of this method; tickGazeHold only runs while the
    // player keeps looking, since aiStep ends the hold when they look away.
    if (this.gazeHoldTicks >= GAZE_HOLD_DURATION) {
        BlockPos myPos = this.blockPosition();
        double fleeAngle = this.random.nextDouble() * Math.PI * 2.0D;
        this.teleportTo(
                myPos.getX() + Math.cos(fleeAngle) * 20.0D,
                myPos.getY(),
                myPos.getZ() + Math.sin(fleeAngle) * 20.0D);
        recordTeleport();
        this.gazeHoldTicks = -1;
        this.gazeHoldFired = true;
    }
}

/**
 * One of three outcomes with equal odds: a quiet step at the departure point, a single sculk soul
 * particle if the player is within 20 blocks, or a leaf above the spot moved one block sideways
 * into air.
 */
private void leaveFleeResidue(ServerLevel level, BlockPos departurePos, Player player) {
    int choice = this.random.nextInt(3);
    switch (choice) {
        case 0 -> level.playSound(null,
                departurePos.getX() + 0.5, departurePos.getY(), departurePos.getZ() + 0.5,
                SoundEvents.STONE_STEP, SoundSource.AMBIENT,
                0.25F, 0.9F + this.random.nextFloat() * 0.2F);
        case 1 -> {
            // The particle is only sent when the player is within 20 blocks of the departure point
            // (400 squared).
            if (player.distanceToSqr(departurePos.getX(), departurePos.getY(), departurePos.getZ()) < 400.0D) {
                level.sendParticles(ParticleTypes.SCULK_SOUL,
                        departurePos.getX() + 0.5, departurePos.getY() + 1.0, departurePos.getZ() + 0.5,
                        1, 0.1D, 0.2D, 0.1D, 0.01D);
            }
        }
        case 2 -> {
            // Shift the leaf block above the departure point one step sideways.
            BlockPos abovePos = departurePos.above();
            BlockState above = level.getBlockState(abovePos);
            // The leaf moves only if there is a leaf directly above and the chosen neighbour, in
            // -1..1 on x and z, is air; a zero offset picks the leaf's own position, which is not
            // air, so nothing happens.
            if (above.is(BlockTags.LEAVES)) {
                BlockPos targetLeaf = abovePos.offset(
                        this.random.nextInt(3) - 1, 0, this.random.nextInt(3) - 1);
                // The block state is copied whole, so the moved leaf keeps its properties.
                if (level.getBlockState(targetLeaf).isAir()) {
                    level.setBlock(targetLeaf, above, 3);
                    level.removeBlock(abovePos, false);
                }
            }
        }
    }
}

/**
 * Every other player within 48 blocks of the given point gets a separate roll: a roll of 0 plays a
 * flute or stone step 5 to 15 blocks from the point, 1 sends a disorient packet, and 2 leaves that
 * player untouched.
 */
private void sendBystanderDisagreement(ServerLevel serverLevel, Player mainTarget, net.minecraft.world.phys.Vec3 entityPos) {
    java.util.List<net.minecraft.server.level.ServerPlayer> nearby =
            serverLevel.getPlayers(p -> !p.getUUID().equals(mainTarget.getUUID())
                    && p.distanceToSqr(entityPos.x, entityPos.y, entityPos.z) < 48.0 * 48.0);
    if (nearby.isEmpty()) return;
    for (net.minecraft.server.level.ServerPlayer serverBystander : nearby) {
        // One roll per bystander, so two bystanders can get different results from the same
        // moment.
        int experience = this.random.nextInt(3);
        switch (experience) {
            case 0 -> {
                double offsetAngle = this.random.nextDouble() * Math.PI * 2.0D;
                double offsetDist = 5.0D + this.random.nextDouble() * 10.0D;
                double soundX = entityPos.x + Math.cos(offsetAngle) * offsetDist;
                double soundZ = entityPos.z + Math.sin(offsetAngle) * offsetDist;
                // A coin flip chooses between the flute note and the stone step.
                net.minecraft.sounds.SoundEvent sound = this.random.nextBoolean()
                        ? net.minecraft.sounds.SoundEvents.NOTE_BLOCK_FLUTE.value()
                        : net.minecraft.sounds.SoundEvents.STONE_STEP;
                serverLevel.playSound(null, soundX, entityPos.y, soundZ,
                        sound, net.minecraft.sounds.SoundSource.AMBIENT,
                        0.3F, 0.8F + this.random.nextFloat() * 0.4F);
            }
            // The disorient packet goes only to that bystander, not to the main target.
            case 1 -> {
                net.selberix.nexulvorrath.network.ModNetworking.CHANNEL.send(
                        new net.selberix.nexulvorrath.network.DisorientPacket(),
                        net.minecraftforge.network.PacketDistributor.PLAYER.with(serverBystander));
            }
        }
    }
}

    /**
     * Behind You: teleport 2.5 blocks behind the player, play a quiet sound, and
     * sometimes queue a message or show a fake advancement.
     */
    private void performBehindYouMoment(ServerLevel serverLevel, Player target) {
        // getLookAngle includes pitch, so a player looking up or down also shifts the arrival
        // point vertically, 2.5 blocks opposite the view.
        Vec3 behindPos = target.position().subtract(target.getLookAngle().scale(2.5));
        this.teleportTo(behindPos.x, behindPos.y, behindPos.z);
        recordTeleport();
        // Bystanders near the arrival point get their own effects first, before the target's sound
        // and messages.
        sendBystanderDisagreement(serverLevel, target, behindPos);

        // Fire Behind You fake advancement to the target.
        NexulvorrathSavedData savedDataAdv = NexulvorrathSavedData.get(serverLevel);
        // The fake advancement is sent once per world; the flag is stored before the delayed send,
        // so it is not offered again.
        if (!savedDataAdv.hasFiredFakeAdvancement(NexulvorrathFakeAdvancement.FakeType.BEHIND_YOU) &&
                target instanceof net.minecraft.server.level.ServerPlayer spAdv) {
            savedDataAdv.markFakeAdvancementFired(NexulvorrathFakeAdvancement.FakeType.BEHIND_YOU);
            // The 1.2-second delay runs on its own thread and the send is posted back to the
            // server thread.
            new Thread(() -> {
                try { Thread.sleep(1200); } catch (InterruptedException ignored) {}
                serverLevel.getServer().execute(() ->
                        NexulvorrathFakeAdvancement.sendFakeAdvancement(
                                spAdv,
                                NexulvorrathFakeAdvancement.FakeType.BEHIND_YOU));
            }).start();
        }

        // Play a random quiet sound near the entity (variety keeps it from feeling repetitive).
        float soundRoll = random.nextFloat();
        // One of three quiet sounds at the new position: a high flute 40% of the time, a stone
        // place 30% and a stone break 30%.
        if (soundRoll < 0.4f) {
            level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.NOTE_BLOCK_FLUTE.value(), SoundSource.AMBIENT, 0.6f, 1.4f);
        } else if (soundRoll < 0.7f) {
            level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.STONE_PLACE, SoundSource.AMBIENT, 0.4f, 0.9f);
        } else {
            level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.STONE_BREAK, SoundSource.AMBIENT, 0.4f, 0.8f);
        }

        // Chat message: 50% chance of saying "I am behind you." on teleport arrival.
        if (random.nextFloat() < 0.50f) {
            queueDelayedMessage("I am behind you.", target);
        }

        // 20% chance to fire a fake Advancement Unlocked chat notification.
        if (random.nextFloat() < 0.20f) {
            target.sendSystemMessage(net.minecraft.network.chat.Component.literal("§a[Advancement Unlocked: Behind youuu.]"));
            level().playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.MASTER, 0.5f, 1.0f);
        }

        // 16 ticks, 0.8 s, before tickBehindYouRetreat moves the entity away again even if the
        // player never turns.
        behindYouRetreatTicks = 16;
    }

    /**
     * Counted by the witness monument tick while the main target is online; resets every 1200
     * ticks.
     */
    private int chunkTallyCooldown = 0;

    /**
     * Counted only while the main target is online; one check per 1200 counts.
     */
    private int fakeCowSwapCooldown = 0;

    /**
     * Counted while the presence mode allows it and the main target is online; one check per 2400
     * counts.
     */
    private int tinyInconsistencyCooldown = 0;

    /**
     * One check per 1800 counts, only while DISTANT_PRESENCE or higher and the main target is a
     * ServerPlayer.
     */
    private int silenceEffectCooldown = 0;

    /**
     * Counted only while FULL_MANIFESTATION is active and the memory data allows mirroring; one
     * check per 24000 counts.
     */
    private int mirroringCooldown = 0;

    /**
     * Counted while the structure copy is allowed for the main target; one check per 600 counts.
     */
    private int structureCopyCheckCooldown = 0;

    /**
     * Counted while the memory data allows the observation; one check per 12000 counts.
     */
    private int impossibleObservationCooldown = 0;

    /**
     * Counted only in FULL_MANIFESTATION with the monument placed and no room yet; one check per
     * 6000 counts.
     */
    private int catalogRoomCooldown = 0;

    /**
     * Pet staring checks every 2400 counts and pet renaming every 6000, each while the main target
     * is online.
     */
    private int petStaringCooldown = 0;
    private int petRenamingCooldown = 0;

    /**
     * Counted while no sign is pending and the causal attack is allowed; one check per 4800
     * counts.
     */
    private int causalAttackCooldown = 0;
    /**
     * -1 means no sign is pending; otherwise the ticks left until the non-sequitur sign is placed.
     */
    private int causalAttackPendingSignTicks = -1;
    /**
     * The player the pending sign is for, kept separately so the sign still goes to them if the
     * main target changes.
     */
    private java.util.UUID causalAttackTargetId = null;

    /**
     * Pet UUID to the fixed point it must look at; filled when a stare starts and cleared when
     * staringTicksRemaining drops below 0.
     */
    private final java.util.Map<java.util.UUID, net.minecraft.world.phys.Vec3> activeStaringPets
            = new java.util.HashMap<>();
    /**
     * -1 means no stare is running; while 0 or more, tickPetStaring only steers the pets' looks
     * and returns.
     */
    private int staringTicksRemaining = -1;
    private boolean nextStaringIsSimultaneous = false;

    /**
     * Witness Monument: once five real days have passed since the world was first seen,
     * quietly place one polished blackstone block near the player's home chunk with a
     * sign: "I liked who you were then."
     */
    private void tickWitnessMonumentSystem() {
        // Needs a main target; the first-seen time is set even when the target is offline, while
        // the chunk tally and monument need the player online.
        if (!(this.level() instanceof ServerLevel serverLevel)) return;

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);

        // worldFirstSeenRealTime: set on first tick of this system.
        memoryData.ensureWorldFirstSeenTimeSet();

        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) return;

        // chunkTimeTally: update once per 60 seconds.
        chunkTallyCooldown++;
        // Once a minute the player's chunk is recorded as visited and passed through, the hotbar
        // is sampled and the chunk's memories are reinforced.
        if (chunkTallyCooldown >= 1200) {
            chunkTallyCooldown = 0;
            ChunkPos currentChunk = new ChunkPos(mainTargetPlayer.blockPosition());
            memoryData.recordChunkVisit(mainTargetId, currentChunk);
            memoryData.recordChunkPassthrough(mainTargetId, currentChunk);

            // hotbarSnapshot: sample hotbar every minute.
            memoryData.updateHotbarSnapshot(mainTargetId, mainTargetPlayer);

            // Memory Decay: reinforce memories for the current chunk.
            memoryData.reinforceMemoryForChunk(mainTargetId, currentChunk);
        }

        // Only place once per world/target.
        if (memoryData.isWitnessMonumentPlaced(mainTargetId)) return;

        // Five real days in milliseconds, compared with wall-clock time since the world was first
        // seen, not with game time.
        long fiveRealDaysMillis = 5L * 24L * 60L * 60L * 1000L;
        if (memoryData.getRealMillisSinceWorldFirstSeen() < fiveRealDaysMillis) return;

        placeWitnessMonument(serverLevel, memoryData, mainTargetId, mainTargetPlayer);
    }

    /**
     * Place a polished blackstone marker and a sign at the player's home chunk, then mark it placed.
     */
    private void placeWitnessMonument(ServerLevel serverLevel, NexulvorrathMemoryData memoryData,
                                       UUID mainTargetId, Player mainTargetPlayer) {
        // Place near the player's home chunk if known, otherwise near current position.
        net.minecraft.world.level.ChunkPos homeChunk = memoryData.getHomeChunk(mainTargetId);
        // Uses the home chunk's middle block at the player's current Y when a home chunk is known,
        // otherwise the player's own position.
        net.minecraft.core.BlockPos center;
        if (homeChunk != null) {
            center = new net.minecraft.core.BlockPos(homeChunk.getMiddleBlockX(),
                    mainTargetPlayer.getBlockY(), homeChunk.getMiddleBlockZ());
        } else {
            center = mainTargetPlayer.blockPosition();
        }

        // Scan down the column next to the center for air above a non-air block.
        net.minecraft.core.BlockPos groundPos = null;
        // Scans one column, offset by 1 on x and z, from 3 above to 10 below; the first solid
        // block with air over it gives the spot, and the blackstone goes in that air block.
        for (int dy = 3; dy >= -10; dy--) {
            net.minecraft.core.BlockPos candidate = center.offset(1, dy, 1);
            if (!serverLevel.getBlockState(candidate).isAir()
                    && serverLevel.getBlockState(candidate.above()).isAir()) {
                groundPos = candidate.above();
                break;
            }
        }

        // With no suitable column, nothing is placed or marked, so a later tick tries again.
        if (groundPos == null) return;

        // Place polished blackstone on the ground.
        serverLevel.setBlock(groundPos,
                net.minecraft.world.level.block.Blocks.POLISHED_BLACKSTONE.defaultBlockState(), 3);

        // Place a sign just above.
        net.minecraft.core.BlockPos signPos = groundPos.above();
        // The sign is placed on top of the blackstone; both blocks are tracked so the erasure
        // sequence can remove them.
        serverLevel.setBlock(signPos,
                net.minecraft.world.level.block.Blocks.OAK_SIGN.defaultBlockState(), 3);

        // Write "I liked who you were then." onto the sign using the modern SignText API.
        if (serverLevel.getBlockEntity(signPos)
                instanceof net.minecraft.world.level.block.entity.SignBlockEntity signEntity) {
            net.minecraft.world.level.block.entity.SignText text =
                    new net.minecraft.world.level.block.entity.SignText();
            text = text.setMessage(0,
                    net.minecraft.network.chat.Component.literal("§8I liked who"));
            text = text.setMessage(1,
                    net.minecraft.network.chat.Component.literal("§8you were then."));
            // true writes the front text; only the first two of the sign's four lines are used.
            signEntity.setText(text, true);
        }

        // Send the clue to chat.
        mainTargetPlayer.sendSystemMessage(
                net.minecraft.network.chat.Component.literal(
                        "§8Something has been here a long time."));

        // Tracking both positions lets tickErasureSequence remove them later.
        memoryData.trackStructureBlock(mainTargetId, groundPos);
        memoryData.trackStructureBlock(mainTargetId, signPos);
        memoryData.markWitnessMonumentPlaced(mainTargetId);
        memoryData.noteEffectFired(mainTargetId);
    }

    /**
     * Fake Cow Swap: periodically replace a real cow with a NexulvorrathFakeCow.
     * 10% chance per 60s. Only out of LOS, within 64 blocks.
     */
    private void tickFakeCowSwap() {
        // Once a minute, a 10% roll swaps one real cow within 20 blocks of the target that the
        // target cannot see for a fake cow, if this entity is within 64 blocks of the target.
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;
        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) return;

        fakeCowSwapCooldown++;
        if (fakeCowSwapCooldown < 1200) return; // every 60 seconds
        fakeCowSwapCooldown = 0;
        if (random.nextFloat() > 0.10f) return;
        // 4096 is 64 squared; the distance is from this entity, while cows are searched around the
        // player.
        if (this.distanceToSqr(mainTargetPlayer) > 4096.0) return;

        // Real cows are checked in list order; fake cows and visible cows are skipped.
        List<Cow> cows = level().getEntitiesOfClass(Cow.class, mainTargetPlayer.getBoundingBox().inflate(20));
        for (Cow cow : cows) {
            // Skip if it is already a fake cow.
            if (cow instanceof NexulvorrathFakeCow) continue;
            // Skip if player has line of sight to it (stealth preserved).
            if (mainTargetPlayer.hasLineOfSight(cow)) continue;
            // Swap: discard real cow, spawn fake cow at same position.
            net.minecraft.core.BlockPos cowPos = cow.blockPosition();
            cow.discard();
            // The real cow is discarded before the fake is created; if create returns null the cow
            // is gone and nothing replaces it.
            NexulvorrathFakeCow fake = ModEntityTypes.FAKE_COW.get().create(serverLevel);
            if (fake != null) {
                fake.moveTo(cowPos.getX() + 0.5, cowPos.getY(), cowPos.getZ() + 0.5,
                        cow.getYRot(), 0.0f);
                serverLevel.addFreshEntity(fake);
            }
            // At most one swap per successful check.
            break; // One swap per trigger.
        }
    }

    /**
     * Tiny Inconsistencies: periodically rotate a wall torch or toggle a door
     * when the player is not looking at it. Only in LOCALIZED_PRESENCE+ and only
     * when the current intent is TORCH_ROTATE or DOOR_TOGGLE.
     * Checks every 2 minutes, 40% chance to fire.
     */
    private void tickTinyInconsistencies() {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        // Gated at LOCALIZED_PRESENCE; the cooldown does not advance below that mode.
        if (!isAllowedInMode(PresenceMode.LOCALIZED_PRESENCE)) return;
        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;
        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) return;

        tinyInconsistencyCooldown++;
        if (tinyInconsistencyCooldown < 2400) return; // every 2 minutes
        tinyInconsistencyCooldown = 0;

        // Only act when the current intent calls for a torch or door change.
        NexulvorrathIntentEngine.IntentType currentIntent = savedData.getCurrentIntent();
        boolean inconsistencyIntended =
                currentIntent == NexulvorrathIntentEngine.IntentType.TORCH_ROTATE ||
                currentIntent == NexulvorrathIntentEngine.IntentType.DOOR_TOGGLE;
        // The random roll comes after the intent test, so with another intent the 2-minute check
        // passes with no effect.
        if (!inconsistencyIntended) return;

        if (random.nextFloat() > 0.40f) return;

        // Scan for torches and doors within 16 blocks of the player.
        net.minecraft.core.BlockPos center = mainTargetPlayer.blockPosition();
        // The scan covers 33 × 9 × 33 = 9801 blocks around the player on every successful check.
        int radius = 16;
        List<net.minecraft.core.BlockPos> torchCandidates = new ArrayList<>();
        List<net.minecraft.core.BlockPos> doorCandidates = new ArrayList<>();

        // Each position is immutable before it is stored, as the lists keep them after the loop.
        for (int x = -radius; x <= radius; x++) {
            for (int y = -4; y <= 4; y++) {
                for (int z = -radius; z <= radius; z++) {
                    net.minecraft.core.BlockPos pos = center.offset(x, y, z);
                    net.minecraft.world.level.block.state.BlockState state = level().getBlockState(pos);
                    if (state.is(net.minecraft.world.level.block.Blocks.WALL_TORCH)) {
                        torchCandidates.add(pos.immutable());
                    } else if (state.getBlock() instanceof net.minecraft.world.level.block.DoorBlock) {
                        doorCandidates.add(pos.immutable());
                    }
                }
            }
        }

        // Pick torch or door at random, then one random candidate.
        boolean doTorch = !torchCandidates.isEmpty() && random.nextBoolean();
        // The torch is chosen on a coin flip when torches exist; the door is used otherwise, so
        // with only doors present the door branch runs.
        boolean doDoor = !doorCandidates.isEmpty() && !doTorch;

        if (doTorch) {
            net.minecraft.core.BlockPos torchPos =
                    torchCandidates.get(random.nextInt(torchCandidates.size()));
            // Only modify if player is not looking at it.
            if (canPlayerSeePosition(mainTargetPlayer, torchPos)) return;
            // Rotate the torch clockwise (at most 3 rotations per lifetime).
            NexulvorrathMemoryData memData = NexulvorrathMemoryData.get(serverLevel);
            // Torch rotations are capped by the lifetime count in memory data for this player;
            // once reached, torches are never turned by this path.
            if (memData.getTorchRotationLifetimeCount(mainTargetId) >= NexulvorrathMemoryData.MAX_TORCH_ROTATIONS_LIFETIME) return;
            net.minecraft.world.level.block.state.BlockState state =
                    level().getBlockState(torchPos);
            net.minecraft.core.Direction currentFacing =
                    state.getValue(net.minecraft.world.level.block.WallTorchBlock.FACING);
            // Clockwise turns north to east, east to south, and so on, changing the wall side the
            // torch hangs on.
            net.minecraft.core.Direction newFacing = currentFacing.getClockWise();
            level().setBlock(torchPos,
                    state.setValue(net.minecraft.world.level.block.WallTorchBlock.FACING, newFacing), 3);
            memData.incrementTorchRotationLifetimeCount(mainTargetId);
            memData.logEvent(mainTargetId, "torch_rotated", torchPos, newFacing.name());
            NexulvorrathFileSystem.recordAnomaly(
                    "torch_rotated", torchPos, "low",
                    "facing changed to " + newFacing.name());
        } else if (doDoor) {
            net.minecraft.core.BlockPos doorPos =
                    doorCandidates.get(random.nextInt(doorCandidates.size()));
            if (canPlayerSeePosition(mainTargetPlayer, doorPos)) return;
            // Toggle door open/closed.
            net.minecraft.world.level.block.state.BlockState state =
                    level().getBlockState(doorPos);
            if (state.getBlock() instanceof net.minecraft.world.level.block.DoorBlock doorBlock) {
                // setOpen is given this entity, so the door change is attributed to it, and the
                // logged value is the new state.
                boolean currentlyOpen = doorBlock.isOpen(state);
                doorBlock.setOpen(this, level(), state, doorPos, !currentlyOpen);
                NexulvorrathMemoryData.get(serverLevel).logEvent(
                        mainTargetId, "door_state", doorPos, String.valueOf(!currentlyOpen));
                NexulvorrathFileSystem.recordAnomaly(
                        "door_state", doorPos, "low", "opened: " + !currentlyOpen);
            }
        }
    }

    /** Returns true if the player has a direct line of sight to the given block position. */
    private boolean canPlayerSeePosition(Player player, net.minecraft.core.BlockPos pos) {
        // A block-collision ray from the eyes to the block centre, ignoring fluids. A MISS, or a
        // hit within 1.5 blocks of the position, counts as visible, so reaching the block itself
        // or a neighbour still counts as seen.
        net.minecraft.world.phys.Vec3 from = player.getEyePosition();
        net.minecraft.world.phys.Vec3 to = net.minecraft.world.phys.Vec3.atCenterOf(pos);
        net.minecraft.world.phys.BlockHitResult hit = level().clip(new net.minecraft.world.level.ClipContext(
                from, to,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE,
                player));
        return hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS
                || hit.getBlockPos().closerThan(pos, 1.5);
    }

    /**
     * Ambient Silence Effect: send the target a silence packet.
     * Checks every 90 seconds, 25% chance to fire.
     */
    private void tickSilenceEffect() {
        // Every 90 seconds, a 25% roll sends the silence packet to the main target and gives
        // nearby bystanders their own effects.
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        // Gated at DISTANT_PRESENCE; the cooldown pauses below it.
        if (!isAllowedInMode(PresenceMode.DISTANT_PRESENCE)) return;
        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;
        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (!(mainTargetPlayer instanceof net.minecraft.server.level.ServerPlayer sp)) return;

        silenceEffectCooldown++;
        if (silenceEffectCooldown < 1800) return; // every 90 seconds
        silenceEffectCooldown = 0;
        if (random.nextFloat() > 0.25f) return;

        // The packet goes to the target only; bystanders are handled by sendBystanderDisagreement.
        ModNetworking.CHANNEL.send(
                new SilencePacket(),
                PacketDistributor.PLAYER.with(sp));
        NexulvorrathMemoryData.get(serverLevel).noteEffectFired(mainTargetId);
        sendBystanderDisagreement(serverLevel, mainTargetPlayer, mainTargetPlayer.position());
    }

    /**
     * Mirroring Effect: place a sign with a past chat message from memory.
     */
    private void tickMirroring() {
        // In FULL_MANIFESTATION, with mirroring allowed, a check every 20 minutes with a 5% roll
        // places a sign quoting a past chat message near the target.
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        if (!isAllowedInMode(PresenceMode.FULL_MANIFESTATION)) return;
        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;
        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) return;

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
        // Memory data decides whether mirroring may be used, and the cooldown only advances while
        // it allows it.
        if (!memoryData.canUseMirroring(mainTargetId)) return;

        mirroringCooldown++;
        if (mirroringCooldown < 24000) return; // check every 20 minutes
        mirroringCooldown = 0;
        if (random.nextFloat() > 0.05f) return;

        // A null or blank message ends the check without a sign; the cooldown has already been
        // reset.
        String message = memoryData.getRandomPastChatMessage(mainTargetId, random);
        if (message == null || message.isBlank()) return;

        // Find a nearby sign spot (within 16 blocks)
        net.minecraft.core.BlockPos signPos = findNearbySignSpot(serverLevel, mainTargetPlayer);
        if (signPos == null) return;

        // Place a sign with the message (truncated to 15 chars)
        serverLevel.setBlock(signPos,
                net.minecraft.world.level.block.Blocks.OAK_SIGN.defaultBlockState(), 3);
        if (serverLevel.getBlockEntity(signPos) instanceof net.minecraft.world.level.block.entity.SignBlockEntity signEntity) {
            // The sign shows the first 15 characters, while the anomaly log keeps up to 30.
            String truncated = message.length() > 15 ? message.substring(0, 15) : message;
            net.minecraft.world.level.block.entity.SignText text =
                    new net.minecraft.world.level.block.entity.SignText();
            text = text.setMessage(0,
                    net.minecraft.network.chat.Component.literal("§8" + truncated));
            signEntity.setText(text, true);
        }

        // Use is recorded only after the sign is placed.
        memoryData.recordMirroringUse(mainTargetId);
        memoryData.noteEffectFired(mainTargetId);
        memoryData.logEvent(mainTargetId, "mirroring", signPos, message);
        NexulvorrathFileSystem.recordAnomaly(
                "mirroring", signPos, "high",
                "subject's words echoed back: " + (message.length() > 30 ? message.substring(0, 30) : message));
    }

    /** Find a spot for a sign 6-16 blocks from the player: an air block on top of a non-air block. */
    private net.minecraft.core.BlockPos findNearbySignSpot(ServerLevel serverLevel, Player player) {
        // Twelve random tries on a ring 6 to 16 blocks from the player; each takes the heightmap
        // surface and accepts air over a non-air block. Returns null when all tries fail.
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double distance = 6 + random.nextDouble() * 10;
            int x = (int) (player.getX() + Math.cos(angle) * distance);
            int z = (int) (player.getZ() + Math.sin(angle) * distance);
            // The heightmap Y is the first position above the highest motion-blocking block that
            // is not a leaf, so it is usually air.
            int y = serverLevel.getHeight(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            net.minecraft.core.BlockPos candidate = new net.minecraft.core.BlockPos(x, y, z);
            // The non-air test below rules out positions with nothing to stand on.
            if (serverLevel.getBlockState(candidate).isAir()
                    && !serverLevel.getBlockState(candidate.below()).isAir()) {
                return candidate;
            }
        }
        return null;
    }

    private void tickStructureCopying() {
        // After 600 counts it needs at least 20 recent placements and a full minute (1200 game
        // ticks) since the last one. It then copies their bounding box into a template, places it
        // 400 to 800 blocks away on the surface, changes one block and clears the placement list.
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        java.util.UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) {
            return;
        }

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
        if (!memoryData.canUseStructureCopy(mainTargetId)) {
            return;
        }

        structureCopyCheckCooldown++;
        // The cooldown only runs while the memory data allows a copy.
        if (structureCopyCheckCooldown < 600) {
            return;
        }
        structureCopyCheckCooldown = 0;

        List<BlockPos> placements = memoryData.getRecentPlacements(mainTargetId);
        // Fewer than 20 placements leave the list untouched, so it keeps growing toward the
        // threshold.
        if (placements.size() < 20) {
            return;
        }

        Long lastPlacementTime = memoryData.getLastPlacementGameTime(mainTargetId);
        if (lastPlacementTime == null) {
            return;
        }

        // Game time, so a paused or stopped server does not advance this wait.
        long ticksSinceLastPlacement = serverLevel.getGameTime() - lastPlacementTime;
        if (ticksSinceLastPlacement < 1200) {
            return;
        }

        // Starting from the extreme int values, the first position sets both bounds; the loop
        // always has at least 20 positions here.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;

        for (BlockPos pos : placements) {
            minX = Math.min(minX, pos.getX());
            maxX = Math.max(maxX, pos.getX());
            minY = Math.min(minY, pos.getY());
            maxY = Math.max(maxY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxZ = Math.max(maxZ, pos.getZ());
        }

        // Inclusive sizes: placements from x 100 to 109 give sizeX 10.
        int sizeX = maxX - minX + 1;
        int sizeY = maxY - minY + 1;
        int sizeZ = maxZ - minZ + 1;
        // Builds over 16 wide or deep, over 12 high, or under 2 wide or deep clear the placement
        // list and are skipped; a height of 1 is allowed.
        if (sizeX > 16 || sizeY > 12 || sizeZ > 16 || sizeX < 2 || sizeZ < 2) {
            memoryData.clearRecentPlacements(mainTargetId);
            return;
        }

        BlockPos origin = new BlockPos(minX, minY, minZ);
        StructureTemplate template = new StructureTemplate();
        // true also captures entities in the box; null means no block type is skipped.
        template.fillFromWorld(serverLevel, origin, new Vec3i(sizeX, sizeY, sizeZ), true, null);

        double angle = random.nextDouble() * Math.PI * 2.0;
        // The target is 400 to 800 blocks from the build's corner, in a uniformly random
        // direction.
        double distance = 400.0 + random.nextDouble() * 400.0;
        int targetX = (int) (origin.getX() + Math.cos(angle) * distance);
        int targetZ = (int) (origin.getZ() + Math.sin(angle) * distance);
        int targetY = serverLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, targetX, targetZ);
        BlockPos targetOrigin = new BlockPos(targetX, targetY, targetZ);

        StructurePlaceSettings settings = new StructurePlaceSettings();
        // Flag 2 sends the new blocks to clients without neighbour updates.
        template.placeInWorld(serverLevel, targetOrigin, targetOrigin, settings, random, 2);
        // The flaw is made after placement, reading the copied blocks in the world.
        introduceCopyFlaw(serverLevel, targetOrigin, sizeX, sizeY, sizeZ);

        memoryData.recordStructureCopyUse(mainTargetId);
        memoryData.noteEffectFired(mainTargetId);
        // Clearing the list means the next copy needs 20 new placements.
        memoryData.clearRecentPlacements(mainTargetId);
        memoryData.logEvent(mainTargetId, "structure_copy", targetOrigin,
            "size:" + sizeX + "x" + sizeY + "x" + sizeZ);

        NexulvorrathFileSystem.recordAnomaly("structure_copy", targetOrigin, "high",
            "build replicated at remote coordinates. size: " + sizeX + "x" + sizeY + "x" + sizeZ);
        NexulvorrathFileSystem.recordEventAnchor(
            "replicated_build_" + targetOrigin.getX() + "_" + targetOrigin.getZ(),
            targetOrigin,
            "location where subject's structure was reproduced");
    }

    // Makes one small change to the copied build so it is not quite identical
    private void introduceCopyFlaw(ServerLevel serverLevel, BlockPos origin, int sizeX, int sizeY, int sizeZ) {
        // Up to 10 random positions inside the copy; the first plank, cobblestone, stone brick or
        // door found is changed, and if none is hit the copy stays identical.
        for (int attempt = 0; attempt < 10; attempt++) {
            int x = random.nextInt(sizeX);
            int y = random.nextInt(sizeY);
            int z = random.nextInt(sizeZ);
            BlockPos pos = origin.offset(x, y, z);
            BlockState state = serverLevel.getBlockState(pos);
            if (state.is(Blocks.OAK_PLANKS)) {
                serverLevel.setBlock(pos, Blocks.SPRUCE_PLANKS.defaultBlockState(), 3);
                return;
            }
            if (state.is(Blocks.COBBLESTONE)) {
                serverLevel.setBlock(pos, Blocks.MOSSY_COBBLESTONE.defaultBlockState(), 3);
                return;
            }
            if (state.is(Blocks.STONE_BRICKS)) {
                serverLevel.setBlock(pos, Blocks.CRACKED_STONE_BRICKS.defaultBlockState(), 3);
                return;
            }
            // Doors are only ever opened here, so an already open door counts as the flaw with no
            // visible change.
            if (!state.isAir() && state.getBlock() instanceof DoorBlock doorBlock) {
                doorBlock.setOpen(this, serverLevel, state, pos, true);
                return;
            }
        }
    }

    private void tickImpossibleObservation() {
        // Every 10 minutes, an 8% roll places crying obsidian above the main target's farthest
        // recorded placement, if the target is not within 64 blocks of it and the spot above is
        // air.
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        java.util.UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) {
            return;
        }

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
        if (!memoryData.canUseImpossibleObservation(mainTargetId)) {
            return;
        }

        impossibleObservationCooldown++;
        // Counted only while the memory data allows the observation.
        if (impossibleObservationCooldown < 12000) {
            return;
        }
        impossibleObservationCooldown = 0;

        if (random.nextFloat() > 0.08f) {
            return;
        }

        // With no recorded placement there is nothing to mark.
        NexulvorrathMemoryData.Milestone farthest = memoryData.getFarthestPlacement(mainTargetId);
        if (farthest == null) {
            return;
        }

        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer != null) {
            BlockPos farthestPos = new BlockPos(farthest.x, farthest.y, farthest.z);
            // An offline target skips this distance test, so the marker can appear while the
            // player is away.
            if (mainTargetPlayer.distanceToSqr(farthestPos.getX(), farthestPos.getY(), farthestPos.getZ()) < 64.0 * 64.0) {
                return;
            }
        }

        BlockPos topPos = new BlockPos(farthest.x, farthest.y + 1, farthest.z);
        // Use is recorded only when the block is placed; an occupied spot leaves the effect
        // available.
        if (serverLevel.getBlockState(topPos).isAir()) {
            serverLevel.setBlock(topPos, Blocks.CRYING_OBSIDIAN.defaultBlockState(), 3);
            memoryData.recordImpossibleObservationUse(mainTargetId);
            memoryData.noteEffectFired(mainTargetId);
            memoryData.logEvent(mainTargetId, "impossible_observation", topPos, "crying_obsidian_placed");

            NexulvorrathFileSystem.recordAnomaly("impossible_observation", topPos, "high",
                "marker placed at farthest recorded venture");
            NexulvorrathFileSystem.recordEventAnchor("farthest_venture", topPos,
                "subject's most remote recorded position. marked.");
        }
    }

    private void tickCatalogRoom() {
        // Requires FULL_MANIFESTATION, a placed witness monument and no room yet; then every 6000
        // counts a 5% roll builds a room 300 to 600 blocks away holding copies of the target's
        // items.
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // Checked every tick before the cooldown, so the counter only advances in
        // FULL_MANIFESTATION.
        if (!this.isAllowedInMode(PresenceMode.FULL_MANIFESTATION)) {
            return;
        }

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        java.util.UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) {
            return;
        }

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
        // The room is built once per target, and only after the witness monument.
        if (memoryData.isCatalogRoomPlaced(mainTargetId) || !memoryData.isWitnessMonumentPlaced(mainTargetId)) {
            return;
        }

        catalogRoomCooldown++;
        if (catalogRoomCooldown < 6000) {
            return;
        }
        catalogRoomCooldown = 0;

        if (random.nextFloat() > 0.05f) {
            return;
        }

        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) {
            return;
        }

        List<ItemStack> namedItems = new ArrayList<>();
        List<ItemStack> otherItems = new ArrayList<>();
        // Stacks are copied, so the room displays duplicates and the player's inventory is not
        // changed.
        for (int i = 0; i < mainTargetPlayer.getInventory().getContainerSize(); i++) {
            ItemStack stack = mainTargetPlayer.getInventory().getItem(i);
            if (stack.isEmpty()) continue;
            if (stack.has(DataComponents.CUSTOM_NAME)) {
                namedItems.add(stack.copy());
            } else {
                otherItems.add(stack.copy());
            }
        }
        // The four armour slots are added as unnamed items, even when renamed.
        for (int i = 0; i < 4; i++) {
            ItemStack armorPiece = mainTargetPlayer.getInventory().getArmor(i);
            if (!armorPiece.isEmpty()) {
                otherItems.add(armorPiece.copy());
            }
        }

        // Named items always go in; other items only fill up to nine
        List<ItemStack> toDisplay = new ArrayList<>(namedItems);
        // Named items all go in first; others fill only up to nine. For example, 3 named and 10
        // others give 3 + 6 = 9, while 12 named items give 12, of which buildCatalogRoom frames 9.
        for (ItemStack stack : otherItems) {
            if (toDisplay.size() >= 9) break;
            toDisplay.add(stack);
        }
        if (toDisplay.isEmpty()) {
            return;
        }

        double angle = random.nextDouble() * Math.PI * 2.0;
        double distance = 300.0 + random.nextDouble() * 300.0;
        int roomX = (int) (mainTargetPlayer.getX() + Math.cos(angle) * distance);
        int roomZ = (int) (mainTargetPlayer.getZ() + Math.sin(angle) * distance);
        // Y is fixed at 20 to 39 rather than taken from the surface.
        int roomY = 20 + random.nextInt(20);
        BlockPos roomOrigin = new BlockPos(roomX, roomY, roomZ);

        // The room is marked placed and logged right after building.
        buildCatalogRoom(serverLevel, roomOrigin, toDisplay, memoryData, mainTargetId);
        memoryData.markCatalogRoomPlaced(mainTargetId);
        memoryData.noteEffectFired(mainTargetId);
        memoryData.logEvent(mainTargetId, "catalog_room", roomOrigin,
            "item_count:" + toDisplay.size());

        NexulvorrathFileSystem.recordAnomaly("catalog_room", roomOrigin, "high",
            "specimen room constructed underground. items catalogued: " + toDisplay.size());
        NexulvorrathFileSystem.recordEventAnchor("catalog_room", roomOrigin,
            "underground specimen chamber. subject has not found it.");
        savedData.recordStressEvent("catalog_room");
    }

    private void buildCatalogRoom(ServerLevel serverLevel, BlockPos origin,
            List<ItemStack> items, NexulvorrathMemoryData memoryData, java.util.UUID mainTargetId) {
        // A 5 × 5 × 5 shell around a 3 × 3 × 3 hollow.
        int width = 5;
        int height = 5; // three rows of three frames on the back wall hold the nine items
        int depth = 5;

        List<BlockPos> placedBlocks = new ArrayList<>();

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                for (int z = 0; z < depth; z++) {
                    BlockPos pos = origin.offset(x, y, z);
                    // Any coordinate on the outer face is wall; wall blocks are tracked for
                    // erasure, and the cleared interior air is not.
                    boolean isWall = x == 0 || x == width - 1 || y == 0 || y == height - 1 || z == 0 || z == depth - 1;
                    if (isWall) {
                        serverLevel.setBlock(pos, Blocks.DEEPSLATE_BRICKS.defaultBlockState(), 3);
                        placedBlocks.add(pos);
                    } else {
                        serverLevel.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
        }

        // Frames go on the inner side of the north wall at z 1, facing south, filling x 1 to 3
        // along each row before moving up.
        int frameY = origin.getY() + 1;
        int x = 1, placed = 0;
        // Rows y 1, 2 and 3 with three frames each cap the room at nine frames, regardless of the
        // list size.
        while (frameY < origin.getY() + height - 1 && placed < items.size()) {
            BlockPos framePos = origin.offset(x, frameY - origin.getY(), 1);
            ItemFrame frame = new ItemFrame(serverLevel, framePos, Direction.SOUTH);
            frame.setItem(items.get(placed));
            serverLevel.addFreshEntity(frame);
            memoryData.trackStructureEntity(mainTargetId, frame.getUUID());
            placed++;
            x++;
            // After x reaches 4, the wall column, the next frame wraps to x 1 one row up.
            if (x == width - 1) { x = 1; frameY++; }
        }

        // The sign stands at (2, 1, 3), the middle of the floor one block from the south wall,
        // facing the frames.
        BlockPos signPos = origin.offset(width / 2, 1, depth - 2);
        serverLevel.setBlock(signPos, Blocks.OAK_SIGN.defaultBlockState(), 3);
        placedBlocks.add(signPos);

        if (serverLevel.getBlockEntity(signPos) instanceof SignBlockEntity signEntity) {
            SignText text = new SignText();
            text = text.setMessage(0, Component.literal("§8catalogued."));
            signEntity.setText(text, true);
        }

        // Tracked blocks and frame entities are what tickErasureSequence removes later.
        memoryData.trackStructureBlocks(mainTargetId, placedBlocks);
    }

    private void tickPetStaring() {
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // While a stare is running, each listed pet that is still a living mob looks at its point
        // every tick; the map is copied before iterating.
        if (staringTicksRemaining >= 0) {
            for (java.util.Map.Entry<java.util.UUID, Vec3> entry : new java.util.HashMap<>(activeStaringPets).entrySet()) {
                Entity pet = serverLevel.getEntity(entry.getKey());
                if (pet instanceof Mob mob && mob.isAlive()) {
                    Vec3 target = entry.getValue();
                    mob.getLookControl().setLookAt(target.x, target.y, target.z);
                }
            }
            // The map is cleared once the count drops below 0, which ends the stare on the next
            // tick.
            staringTicksRemaining--;
            if (staringTicksRemaining < 0) {
                activeStaringPets.clear();
            }
            return;
        }

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        java.util.UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) {
            return;
        }

        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) {
            return;
        }

        petStaringCooldown++;
        if (petStaringCooldown < 2400) {
            return;
        }
        petStaringCooldown = 0;

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
        List<TamableAnimal> ownedPets = new ArrayList<>();
        // Only tamed animals owned by the main target within 48 blocks of the player count.
        for (TamableAnimal pet : level().getEntitiesOfClass(TamableAnimal.class, mainTargetPlayer.getBoundingBox().inflate(48.0))) {
            if (pet.isTame() && mainTargetId.equals(pet.getOwnerUUID())) {
                ownedPets.add(pet);
            }
        }
        if (ownedPets.isEmpty()) {
            return;
        }

        // The simultaneous stare is once per target, needs the catalog room, at least two pets and
        // a 10% roll; all pets then stare at one point within 5 blocks of the player for 200
        // ticks.
        boolean doSimultaneous = !memoryData.isSimultaneousStaringUsed(mainTargetId)
                && memoryData.isCatalogRoomPlaced(mainTargetId)
                && random.nextFloat() < 0.10f
                && ownedPets.size() >= 2;

        if (doSimultaneous) {
            // The point is at the player's feet height, offset by up to ±5 on x and z.
            Vec3 fixedPoint = mainTargetPlayer.position().add((random.nextDouble() * 10.0) - 5.0, 0.0, (random.nextDouble() * 10.0) - 5.0);
            for (TamableAnimal pet : ownedPets) {
                activeStaringPets.put(pet.getUUID(), fixedPoint);
            }
            staringTicksRemaining = 200;
            memoryData.markSimultaneousStaringUsed(mainTargetId);
            memoryData.noteEffectFired(mainTargetId);
        } else if (random.nextFloat() < 0.30f) {
            // Otherwise, a 30% roll makes one random pet stare at a point within 3 blocks of
            // itself for 140 ticks.
            TamableAnimal chosen = ownedPets.get(random.nextInt(ownedPets.size()));
            Vec3 fixedPoint = chosen.position().add((random.nextDouble() * 6.0) - 3.0, 0.0, (random.nextDouble() * 6.0) - 3.0);
            activeStaringPets.put(chosen.getUUID(), fixedPoint);
            // 140 ticks, 7 seconds; the single stare can repeat on later checks, unlike the
            // simultaneous one.
            staringTicksRemaining = 140;
        }
    }

    /**
     * Replacement names for pets; one is picked uniformly per rename.
     */
    private static final String[] REPLACEMENT_PET_NAMES = {
        "Watcher", "Stranger", "Visitor", "Other", "Quiet"
    };

    private void tickPetRenaming() {
        // Every 6000 counts, each named pet owned by the main target within 48 blocks has its name
        // recorded, and one unseen, not yet renamed pet may be renamed with a 4% chance.
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        java.util.UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) {
            return;
        }

        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) {
            return;
        }

        petRenamingCooldown++;
        if (petRenamingCooldown < 6000) {
            return;
        }
        petRenamingCooldown = 0;

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
        for (TamableAnimal pet : level().getEntitiesOfClass(TamableAnimal.class, mainTargetPlayer.getBoundingBox().inflate(48.0))) {
            // Untamed, foreign and unnamed pets are skipped.
            if (!pet.isTame() || !mainTargetId.equals(pet.getOwnerUUID()) || pet.getCustomName() == null) {
                continue;
            }
            // The current name is passed to recordPetOriginalName on every check, before the
            // renamed test.
            memoryData.recordPetOriginalName(pet.getUUID(), pet.getCustomName().getString());
            // Already-renamed pets are skipped, so each pet is renamed at most once through this
            // path.
            if (memoryData.isPetRenamed(pet.getUUID()) || random.nextFloat() > 0.04f) {
                continue;
            }
            // Only rename pets the player cannot currently see
            if (mainTargetPlayer.hasLineOfSight(pet)) {
                continue;
            }

            // The new name replaces the custom name shown over the pet.
            String newName = REPLACEMENT_PET_NAMES[random.nextInt(REPLACEMENT_PET_NAMES.length)];
            pet.setCustomName(Component.literal(newName));
            memoryData.markPetRenamed(pet.getUUID());
            memoryData.noteEffectFired(mainTargetId);
            // Returns after the first rename, so at most one pet changes per check.
            return;
        }
    }

    /**
     * Sign lines picked uniformly for the delayed non-sequitur sign.
     */
    private static final String[] NON_SEQUITUR_SIGN_MESSAGES = {
        "Wrong direction.", "Not there.", "Too late.",
        "Already passed.", "Not what you heard."
    };

    private void tickCausalCertaintyAttack() {
        // A phantom footstep near the target, followed 2 to 5 minutes later by a sign near that
        // player; checks run every 4800 counts with a 10% roll while the memory data allows them.
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // A footstep was already played; count down to the delayed sign
        if (causalAttackPendingSignTicks >= 0) {
            // While a sign is pending this method only counts down, so the cooldown does not
            // advance.
            causalAttackPendingSignTicks--;
            if (causalAttackPendingSignTicks <= 0) {
                placeNonSequiturSign(serverLevel);
                causalAttackPendingSignTicks = -1;
                causalAttackTargetId = null;
            }
            return;
        }

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        java.util.UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) {
            return;
        }

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
        if (!memoryData.canUseCausalAttack(mainTargetId)) {
            return;
        }

        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) {
            return;
        }

        // The cooldown runs only while the effect is allowed and the target is online.
        causalAttackCooldown++;
        if (causalAttackCooldown < 4800) {
            return;
        }
        causalAttackCooldown = 0;

        if (random.nextFloat() > 0.10f) {
            return;
        }

        // The step lands up to 4 blocks off on x and z, at the target's feet height.
        Vec3 footstepPos = mainTargetPlayer.position().add(
            (random.nextDouble() * 8.0) - 4.0, 0.0, (random.nextDouble() * 8.0) - 4.0);
        level().playSound(null, footstepPos.x, footstepPos.y, footstepPos.z,
            SoundEvents.STONE_STEP, SoundSource.AMBIENT, 0.5f, 1.0f + random.nextFloat() * 0.3f);

        causalAttackTargetId = mainTargetId;
        // 2400 plus 0..3599 gives 2400 to 5999 ticks, 2 to 5 minutes.
        causalAttackPendingSignTicks = 2400 + random.nextInt(3600);

        memoryData.recordCausalAttackUse(mainTargetId);
        memoryData.noteEffectFired(mainTargetId);
        memoryData.logEvent(mainTargetId, "causal_attack", mainTargetPlayer.blockPosition(), "phantom_footstep");

        NexulvorrathFileSystem.recordAnomaly("causal_attack", mainTargetPlayer.blockPosition(), "medium",
            "phantom audio placed. subject unaware of source.");
    }

    private void placeNonSequiturSign(ServerLevel serverLevel) {
        // If the player is offline or no spot is found, the sign is skipped; the caller clears the
        // pending state anyway, so it is not retried.
        if (causalAttackTargetId == null) return;
        Player player = serverLevel.getPlayerByUUID(causalAttackTargetId);
        if (player == null) return;

        // Uses the same 6 to 16-block surface search as the other signs.
        BlockPos signPos = findNearbySignSpot(serverLevel, player);
        if (signPos == null) return;

        serverLevel.setBlock(signPos, Blocks.OAK_SIGN.defaultBlockState(), 3);

        if (serverLevel.getBlockEntity(signPos) instanceof SignBlockEntity signEntity) {
            String message = NON_SEQUITUR_SIGN_MESSAGES[random.nextInt(NON_SEQUITUR_SIGN_MESSAGES.length)];
            SignText text = new SignText();
            text = text.setMessage(0, Component.literal("§8" + message));
            signEntity.setText(text, true);
        }
    }

    private void tickModelViolation() {
        // Once the night pattern has run for 3 days of real time (259200000 ms), a daytime moment
        // near game time 6000 may play a roar and message, once per target.
        if (!(level() instanceof ServerLevel serverLevel)) return;

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
        // Ensures a start time exists before it is compared below.
        memoryData.ensureNightPatternStartSet();

        if (memoryData.isModelViolationUsed(mainTargetId)) return;

        // 259200000 ms is 3 × 24 × 60 × 60 × 1000, three real days.
        long patternEstablishmentMillis = 259200000L;
        if (memoryData.getMillisSinceNightPatternStart() < patternEstablishmentMillis) return;
        // isDay must hold, and the day time must also fall in the window below.
        if (!level().isDay()) return;

        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) return;

        // Day time modulo 24000 gives the time within the current day; 5500 to 6500 is 1000 ticks
        // around 6000.
        long dayTime = level().getDayTime() % 24000;
        if (dayTime < 5500 || dayTime > 6500) return;

        // A 2% roll on each tick in the window, about 20 tries per window on average before it
        // fires.
        if (random.nextFloat() > 0.02f) return;
        // 2500 is 50 squared, so the target must be within 50 blocks of this entity.
        if (mainTargetPlayer.distanceToSqr(this) > 2500) return;

        level().playSound(null, getX(), getY(), getZ(),
            SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 0.8f, 0.6f);

        mainTargetPlayer.sendSystemMessage(Component.literal("§4It is daylight. I am still here."));

        memoryData.markModelViolationUsed(mainTargetId);
        memoryData.noteEffectFired(mainTargetId);
        memoryData.logEvent(mainTargetId, "model_violation", mainTargetPlayer.blockPosition(), "daylight_appearance");

        NexulvorrathFileSystem.recordAnomaly(
            "model_violation",
            mainTargetPlayer.blockPosition(),
            "high",
            "pattern broken. daytime appearance confirmed. subject's model is now incorrect."
        );
    }

    private void tickFalseReassurance() {
        // After 4 real days without any effect on the target, a target within 20 blocks has the
        // first open door behind them (1 to 4 blocks) closed, once per target.
        if (!(level() instanceof ServerLevel serverLevel)) return;

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
        if (memoryData.isFalseReassuranceUsed(mainTargetId)) return;

        // Wall-clock time since the last noteEffectFired; any tracked effect restarts this wait.
        long requiredCalmMillis = 4L * 24L * 60L * 60L * 1000L;
        if (memoryData.getRealMillisSinceLastEffect(mainTargetId) < requiredCalmMillis) return;

        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) return;
        // Checked every tick with no cooldown, so the door is closed as soon as the target stands
        // near one.
        if (distanceToSqr(mainTargetPlayer) > 400) return;

        // Behind is the opposite of the player's horizontal facing; only that straight line at
        // foot level is scanned.
        Direction behindDirection = mainTargetPlayer.getDirection().getOpposite();
        // The nearest open door wins; doors farther along are left as they are.
        for (int distance = 1; distance <= 4; distance++) {
            BlockPos candidate = mainTargetPlayer.blockPosition().relative(behindDirection, distance);
            BlockState state = level().getBlockState(candidate);
            // A closed door is skipped, so the effect waits for an open one.
            if (state.getBlock() instanceof DoorBlock doorBlock && doorBlock.isOpen(state)) {
                doorBlock.setOpen(this, level(), state, candidate, false);
                memoryData.markFalseReassuranceUsed(mainTargetId);
                return;
            }
        }
    }

    private void tickTemporalCertaintyAttack() {
        // Once a stated intention is at least 24000 game ticks (one game day) old, a 2% roll per
        // tick places a "You already did." sign near the target, once per target.
        if (!(level() instanceof ServerLevel serverLevel)) return;

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
        if (memoryData.isTemporalAttackUsed(mainTargetId)) return;

        String pendingIntention = memoryData.getPendingIntention(mainTargetId);
        if (pendingIntention == null) return;

        Long statedGameTime = memoryData.getPendingIntentionGameTime(mainTargetId);
        if (statedGameTime == null) return;

        // Game time, so the day only advances while the world runs.
        long ticksSinceStated = serverLevel.getGameTime() - statedGameTime;
        if (ticksSinceStated < 24000) return;

        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) return;
        // The roll comes before the sign search, so a roll that passes can still fail for lack of
        // a spot and retry on later ticks.
        if (random.nextFloat() > 0.02f) return;

        // With no spot found, the attack is not marked used and can try again.
        BlockPos signPos = findNearbySignSpot(serverLevel, mainTargetPlayer);
        if (signPos == null) return;

        serverLevel.setBlock(signPos, Blocks.OAK_SIGN.defaultBlockState(), 3);

        if (serverLevel.getBlockEntity(signPos) instanceof SignBlockEntity signEntity) {
            SignText text = new SignText();
            text = text.setMessage(0, Component.literal("§8You already"));
            text = text.setMessage(1, Component.literal("§8did."));
            signEntity.setText(text, true);
        }

        memoryData.markTemporalAttackUsed(mainTargetId);
    }

    private void tickDiary() {
        // After the catalog room, a 2% roll per tick builds a book from the target's real
        // milestones plus one invented line and leaves it in an item frame near them, once per
        // target.
        if (!(level() instanceof ServerLevel serverLevel)) return;

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
        if (memoryData.isDiaryPlaced(mainTargetId)) return;
        // The diary waits for the catalog room, which itself waits for the witness monument.
        if (!memoryData.isCatalogRoomPlaced(mainTargetId)) return;
        // The roll is before the milestone checks, so those lookups only happen on about 2% of
        // ticks.
        if (random.nextFloat() > 0.02f) return;

        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) return;

        List<String> pages = new ArrayList<>();
        List<String> realLines = new ArrayList<>();
        NexulvorrathMemoryData.Milestone firstBlock = memoryData.getMilestone(mainTargetId, "first_block_placed");
        if (firstBlock != null) realLines.add("Day one. " + firstBlock.x + ", " + firstBlock.z + ".");
        NexulvorrathMemoryData.Milestone firstBed = memoryData.getMilestone(mainTargetId, "first_bed_slept");
        if (firstBed != null) realLines.add("Slept for the first time. Felt safe.");
        NexulvorrathMemoryData.Milestone firstDeath = memoryData.getMilestone(mainTargetId, "first_death");
        if (firstDeath != null) realLines.add("Died once. Came back anyway.");

        // At least two real lines are needed, or the diary is not placed on this tick.
        if (realLines.size() < 2) return;

        // The invented line goes anywhere from first to last; with two real lines the index is 0,
        // 1 or 2.
        int insertAt = random.nextInt(realLines.size() + 1);
        realLines.add(insertAt, "Found the door open again. Don't remember leaving it that way.");
        for (String line : realLines) pages.add(line);

        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        List<Filterable<Component>> bookPages = new ArrayList<>();
        for (String page : pages) bookPages.add(Filterable.passThrough(Component.literal(page)));

        // Title "diary", author "unknown", generation 0 and resolved pages.
        WrittenBookContent content = new WrittenBookContent(
            Filterable.passThrough("diary"),
            "unknown",
            0,
            bookPages,
            true
        );
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, content);

        // Uses the sign-spot search for the frame position, so the frame stands on top of a
        // surface block.
        BlockPos framePos = findNearbySignSpot(serverLevel, mainTargetPlayer);
        if (framePos == null) return;

        // Facing UP, so the frame lies on the ground.
        ItemFrame frame = new ItemFrame(serverLevel, framePos, Direction.UP);
        frame.setItem(book);
        serverLevel.addFreshEntity(frame);

        memoryData.trackStructureEntity(mainTargetId, frame.getUUID());
        memoryData.markDiaryPlaced(mainTargetId);
    }

    /**
     * Requires the monument, catalog room, diary, model violation and false reassurance all done,
     * and the ontological event not yet used.
     */
    private boolean isEligibleForFinalExchange(NexulvorrathMemoryData memoryData, UUID mainTargetId) {
        return memoryData.isWitnessMonumentPlaced(mainTargetId)
            && memoryData.isCatalogRoomPlaced(mainTargetId)
            && memoryData.isDiaryPlaced(mainTargetId)
            && memoryData.isModelViolationUsed(mainTargetId)
            && memoryData.isFalseReassuranceUsed(mainTargetId)
            && !memoryData.isOntologicalEventUsed(mainTargetId);
    }

    /**
     * -1 means no answer is pending; otherwise the ticks until tickFinalExchange sends it.
     */
    private int finalExchangePendingTicks = -1;
    private UUID finalExchangeTargetId = null;

    /**
     * Called from outside this class with a chat message. It only schedules the reply when the
     * sender is the main target, the final exchange is eligible, they are within 30 blocks and the
     * text contains the phrase in any case.
     */
    public void onPossibleFinalQuestion(ServerLevel serverLevel, Player player, String rawText) {
        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null || !mainTargetId.equals(player.getUUID())) return;

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
        if (!isEligibleForFinalExchange(memoryData, mainTargetId)) return;
        // 900 is 30 squared.
        if (distanceToSqr(player) > 900) return;

        // Locale.ROOT keeps lower-casing independent of the server's language settings.
        String lowerText = rawText.toLowerCase(Locale.ROOT);
        if (!lowerText.contains("what do you want")) return;
        // A second question while an answer is pending is ignored.
        if (finalExchangePendingTicks >= 0) return;

        // 100 to 159 ticks, 5 to about 8 seconds, before the reply.
        finalExchangePendingTicks = 100 + random.nextInt(60);
        finalExchangeTargetId = mainTargetId;
    }

    private void tickFinalExchange() {
        // Counts down every server tick once scheduled; at 0 it sends the reply to the player if
        // online and then clears the state.
        if (finalExchangePendingTicks < 0) return;
        finalExchangePendingTicks--;
        if (finalExchangePendingTicks > 0) return;

        // If the player has left, the event is not marked used, so asking again later can still
        // trigger it.
        if (level() instanceof ServerLevel serverLevel && finalExchangeTargetId != null) {
            Player player = serverLevel.getPlayerByUUID(finalExchangeTargetId);
            if (player != null) {
                player.sendSystemMessage(Component.literal("§0§lTo be remembered correctly."));
                // Marking the ontological event unlocks the erasure sequence and the confusion
                // glitch.
                NexulvorrathMemoryData.get(serverLevel).markOntologicalEventUsed(finalExchangeTargetId);
            }
        }
        finalExchangePendingTicks = -1;
        finalExchangeTargetId = null;
    }

    /**
     * Each mimicry picks one of these six sounds uniformly.
     */
    private static final SoundEvent[] MIMICRY_SOUNDS = {
        SoundEvents.ZOMBIE_AMBIENT,
        SoundEvents.SKELETON_AMBIENT,
        SoundEvents.SPIDER_AMBIENT,
        SoundEvents.ENDERMAN_AMBIENT,
        SoundEvents.CREEPER_PRIMED,
        SoundEvents.WITHER_SKELETON_AMBIENT
    };

    private void tickMobMimicry() {
        // Every 1800 counts (90 s), a 20% roll plays a hostile mob sound 3 to 7 blocks behind the
        // target's view.
        if (!(level() instanceof ServerLevel serverLevel)) return;

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;

        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) return;

        mobMimicryCooldown++;
        if (mobMimicryCooldown < 1800) return;

        mobMimicryCooldown = 0;
        if (random.nextFloat() > 0.2f) return;

        // getLookAngle includes pitch, so looking down shifts the sound upward behind the player.
        Vec3 behindPos = mainTargetPlayer.position()
            .subtract(mainTargetPlayer.getLookAngle().scale(3.0 + random.nextDouble() * 4.0));
        SoundEvent chosenSound = MIMICRY_SOUNDS[random.nextInt(MIMICRY_SOUNDS.length)];

        level().playSound(null, behindPos.x, behindPos.y, behindPos.z,
            chosenSound, SoundSource.HOSTILE, 0.7f, 0.9f + random.nextFloat() * 0.2f);
    }

    private void tickDisorientEffect() {
        // Uses the current target rather than the main target, so a HUNTING target can also be
        // disoriented.
        if (!(getTarget() instanceof Player player)) return;
        if (!(level() instanceof ServerLevel serverLevel)) return;
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        disorientCooldown++;
        // After 400 counts a 30% roll decides, so the packet comes on average about every 1333
        // ticks while the target stays valid.
        if (disorientCooldown < 400) return;

        disorientCooldown = 0;
        if (random.nextFloat() > 0.3f) return;

        ModNetworking.CHANNEL.send(
            new DisorientPacket(),
            PacketDistributor.PLAYER.with(serverPlayer)
        );
    }

    private void tickExtraFootstep() {
        // Detects the main target stopping and, with a 0.1% chance per stop and the memory data's
        // permission, plays one more footstep 6 ticks later using the sound of the block under
        // them.
        if (!(level() instanceof ServerLevel serverLevel)) return;

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;

        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) return;

        // Horizontal speed squared above 0.003 counts as moving.
        boolean isMovingNow = mainTargetPlayer.getDeltaMovement().horizontalDistanceSqr() > 0.003;

        // While a step is pending, no new stop is considered.
        if (extraFootstepPendingTicks >= 0) {
            extraFootstepPendingTicks--;
            if (extraFootstepPendingTicks == 0) {
                BlockState underState =
                    level().getBlockState(mainTargetPlayer.blockPosition().below());
                // The block under the player at delivery time gives the step sound, so it matches
                // the current ground.
                SoundType soundType = underState.getSoundType();
                level().playSound(null,
                    mainTargetPlayer.getX(), mainTargetPlayer.getY(), mainTargetPlayer.getZ(),
                    soundType.getStepSound(), SoundSource.AMBIENT, 0.4f, 1.0f);
            }
        } else if (wasMovingLastTick && !isMovingNow) {
            NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
            // A 0.1% chance per detected stop.
            if (memoryData.canUseExtraFootstep(mainTargetId) && random.nextFloat() < 0.001f) {
                extraFootstepPendingTicks = 6;
                memoryData.recordExtraFootstepUse(mainTargetId);
            }
        }

        // Updated on every tick, including while a step is pending, so a stop during the delay is
        // not picked up later.
        wasMovingLastTick = isMovingNow;
    }

    private void tickConfusionGlitch() {
        // Once per target, after the ontological event, a 0.3% roll per tick with a current target
        // starts 100 ticks of spinning the head in a circle and stopping navigation.
        if (!(level() instanceof ServerLevel serverLevel)) return;

        if (confusionGlitchTicksRemaining >= 0) {
            // 0.3 radians per tick around a 5-block circle, so one full turn takes about 21 ticks.
            double angle = (confusionGlitchTicksRemaining * 0.3) % (Math.PI * 2);
            Vec3 lookTarget = position().add(Math.cos(angle) * 5, 0, Math.sin(angle) * 5);
            getLookControl().setLookAt(lookTarget.x, getEyeY(), lookTarget.z);
            // Navigation stops every tick, so the mob stays in place for the whole glitch.
            getNavigation().stop();
            confusionGlitchTicksRemaining--;
            if (confusionGlitchTicksRemaining < 0) confusionGlitchTicksRemaining = -1;
            return;
        }

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        // The glitch only starts while the entity has a target.
        if (mainTargetId == null || getTarget() == null) return;

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
        if (memoryData.isConfusionGlitchUsed(mainTargetId)) return;
        // Locked behind the final exchange answer.
        if (!memoryData.isOntologicalEventUsed(mainTargetId)) return;
        if (random.nextFloat() > 0.003f) return;

        // Marked used when it starts, so it runs at most once per target.
        confusionGlitchTicksRemaining = 100;
        memoryData.markConfusionGlitchUsed(mainTargetId);
    }

    private void tickSecondDiary() {
        // After the confusion glitch, a 1% roll per tick builds a small shelter 600 to 1200 blocks
        // away with the second diary in its chest, once per target.
        if (!(level() instanceof ServerLevel serverLevel)) return;

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
        if (memoryData.isSecondDiaryPlaced(mainTargetId)) return;
        if (!memoryData.isConfusionGlitchUsed(mainTargetId)) return;
        // The roll comes before the player lookup, so an offline target simply delays it.
        if (random.nextFloat() > 0.01f) return;

        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) return;

        double angle = random.nextDouble() * Math.PI * 2;
        // 600 to 1200 blocks from the target in a random direction, at the surface there.
        double distance = 600 + random.nextDouble() * 600;
        int shelterX = (int) (mainTargetPlayer.getX() + Math.cos(angle) * distance);
        int shelterZ = (int) (mainTargetPlayer.getZ() + Math.sin(angle) * distance);

        int shelterY = serverLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, shelterX, shelterZ);
        BlockPos shelterOrigin = new BlockPos(shelterX, shelterY, shelterZ);

        // Marked after building, so the shelter is built at most once.
        buildAbandonedShelter(serverLevel, shelterOrigin, memoryData, mainTargetId);
        memoryData.markSecondDiaryPlaced(mainTargetId);
    }

    /**
     * A 4 × 3 × 4 cobblestone box whose interior is x 1 to 2, y 1, z 1 to 2, with a gap at (2, 1,
     * 0) left unchanged, and the furnace, crafting table and chest filling three of the four
     * interior cells.
     */
    private void buildAbandonedShelter(ServerLevel serverLevel, BlockPos origin, NexulvorrathMemoryData memoryData, UUID mainTargetId) {
        int width = 4;
        int height = 3;
        int depth = 4;

        List<BlockPos> placedBlocks = new ArrayList<>();

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                for (int z = 0; z < depth; z++) {
                    BlockPos pos = origin.offset(x, y, z);
                    boolean isWall = x == 0 || x == width - 1 || y == 0 || y == height - 1 || z == 0 || z == depth - 1;
                    // The door gap is skipped entirely, so whatever block was already there
                    // remains.
                    boolean isDoorGap = x == width / 2 && y == 1 && z == 0;

                    // Skipped before the wall test, so the gap is neither walled nor cleared.
                    if (isDoorGap) continue;

                    if (isWall) {
                        serverLevel.setBlock(pos, Blocks.COBBLESTONE.defaultBlockState(), 3);
                        placedBlocks.add(pos);
                    } else {
                        serverLevel.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
        }

        // Both blocks sit on the north interior row and are tracked with the walls.
        BlockPos furnacePos = origin.offset(1, 1, 1);
        BlockPos craftingPos = origin.offset(2, 1, 1);
        serverLevel.setBlock(furnacePos, Blocks.FURNACE.defaultBlockState(), 3);
        serverLevel.setBlock(craftingPos, Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
        placedBlocks.add(furnacePos);
        placedBlocks.add(craftingPos);

        // (2, 1, 2) is the south-east interior cell.
        BlockPos chestPos = origin.offset(width - 2, 1, depth - 2);
        serverLevel.setBlock(chestPos, Blocks.CHEST.defaultBlockState(), 3);
        placedBlocks.add(chestPos);

        ItemStack diary = createSecondDiaryBook();
        // The diary goes in slot 0 of the chest.
        if (serverLevel.getBlockEntity(chestPos) instanceof ChestBlockEntity chest) {
            chest.setItem(0, diary);
        }

        memoryData.trackStructureBlocks(mainTargetId, placedBlocks);
    }

    /**
     * Builds the second diary: a "Year -847" title page followed by one page per entry.
     */
    private ItemStack createSecondDiaryBook() {
        // Seven entry pages follow the title page, eight pages in all.
        String[] pages = {
                "Day one. Built near water, like always.",
                "Slept for the first time. Felt safe.",
                "A torch was facing the wrong way. Probably nothing.",
                "Found something I never built. Don't remember placing it.",
                "It stopped making sound for a while today. That was worse than the noise.",
                "I found a journal once, in another world. Someone else's handwriting. Same story.",
                "He finally stopped watching."
        };

        List<Filterable<Component>> bookPages = new ArrayList<>();
        // The title page comes before all entries.
        bookPages.add(Filterable.passThrough(Component.literal("Year -847")));
        for (String line : pages) {
            bookPages.add(Filterable.passThrough(Component.literal(line)));
        }

        // Same title, author, generation and resolved flag as the first diary.
        WrittenBookContent content = new WrittenBookContent(
                Filterable.passThrough("diary"),
                "unknown",
                0,
                bookPages,
                true
        );

        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, content);
        return book;
    }

    /**
     * Counts ticks after the ontological event; the erasure runs when it reaches 1200.
     */
    private int erasureCheckCooldown = 0;
    /**
     * -1 means the Don't Answer event is not running; otherwise the ticks left before the entity
     * discards itself.
     */
    private int dontAnswerTicksRemaining = -1;

    /**
     * After the ontological event, periodically erases all tracked structure blocks and entities
     * of the main target once; afterwards only the final sign step is ticked.
     */
    private void tickErasureSequence() {
        // Once erased, every later call goes to the final sign step; before the ontological event
        // nothing happens.
        if (level() instanceof ServerLevel serverLevel) {
            NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
            UUID mainTargetId = savedData.getMainTargetId();
            if (mainTargetId == null) {
                return;
            }
            NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
            // After erasure this method only drives the final sign.
            if (memoryData.isErasureUsed(mainTargetId)) {
                tickFinalRememberedSign(serverLevel, memoryData, mainTargetId);
                return;
            }
            if (!memoryData.isOntologicalEventUsed(mainTargetId)) {
                return;
            }
            // A 60-second delay after the ontological event is first seen by this entity.
            if (++erasureCheckCooldown < 1200) {
                return;
            }
            erasureCheckCooldown = 0;
            // Every tracked block becomes air, whatever now stands there.
            for (BlockPos pos : memoryData.getTrackedStructureBlocks(mainTargetId)) {
                serverLevel.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
            for (UUID entityId : memoryData.getTrackedStructureEntities(mainTargetId)) {
                // Entities that are not loaded return null and are skipped, and they are not
                // removed.
                Entity entity = serverLevel.getEntity(entityId);
                if (entity != null) {
                    entity.discard();
                }
            }
            memoryData.markErasureUsed(mainTargetId);
            // Starts the 48-hour wall-clock wait used by tickFinalRememberedSign.
            memoryData.beginErasureWait();
        }
    }

    /**
     * Places the "You remembered." sign near the main target once 48 real hours
     * have passed since the erasure, then makes the Don't Answer event eligible.
     */
    private void tickFinalRememberedSign(ServerLevel serverLevel, NexulvorrathMemoryData memoryData, UUID mainTargetId) {
        // Checked on every tick after erasure; returns at once after the sign is placed.
        if (memoryData.isFinalRememberedSignPlaced(mainTargetId)) {
            return;
        }
        // 172800000 ms is 48 real hours.
        long requiredWaitMillis = 172800000L;
        if (memoryData.getRealMillisSinceErasureBegan() < requiredWaitMillis) {
            return;
        }
        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) {
            return;
        }
        BlockPos signPos = findNearbySignSpot(serverLevel, mainTargetPlayer);
        if (signPos == null) {
            return;
        }
        serverLevel.setBlock(signPos, Blocks.OAK_SIGN.defaultBlockState(), 3);
        if (serverLevel.getBlockEntity(signPos) instanceof SignBlockEntity signEntity) {
            SignText text = new SignText();
            text = text.setMessage(0, Component.literal("\u00a78You"));
            text = text.setMessage(1, Component.literal("\u00a78remembered."));
            signEntity.setText(text, true);
        }
        // Marking the sign placed makes Don't Answer eligible, and its 72-hour wait starts with
        // markDontAnswerEligible.
        memoryData.markFinalRememberedSignPlaced(mainTargetId);
        memoryData.markDontAnswerEligible();
    }

    /**
     * While the event runs: looks upward, stands still, sends two lines, then vanishes.
     * Otherwise checks whether the event may start (72 real hours after eligibility,
     * main target within 20 blocks, small random chance).
     */
    private void tickDontAnswer() {
        // While running, the entity looks 20 blocks straight up and stands still; the first line
        // goes at 80 remaining and the second at 40, and the entity discards itself after 120
        // ticks.
        if (dontAnswerTicksRemaining >= 0) {
            Vec3 upward = position().add(0.0, 20.0, 0.0);
            getLookControl().setLookAt(upward.x, upward.y, upward.z);
            getNavigation().stop();
            // Lines go out 40 and 80 ticks into the event.
            if (dontAnswerTicksRemaining == 80 && level() instanceof ServerLevel sl) {
                sendDontAnswerLine(sl, "\u00a70\u00a7lDon't answer.");
            } else if (dontAnswerTicksRemaining == 40 && level() instanceof ServerLevel sl1) {
                sendDontAnswerLine(sl1, "\u00a70\u00a7lEverything I did was so nothing else would notice you first.");
            }
            // Pre-decrement, so the 120th call reaches 0 and the entity is removed.
            if (--dontAnswerTicksRemaining <= 0) {
                discard();
            }
            return;
        }
        if (level() instanceof ServerLevel serverLevel) {
            NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
            UUID mainTargetId = savedData.getMainTargetId();
            if (mainTargetId == null) {
                return;
            }
            NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
            // Starts only once per target, after the final sign.
            if (!memoryData.isDontAnswerUsed(mainTargetId) && memoryData.isFinalRememberedSignPlaced(mainTargetId)) {
                // 259200000 ms is 72 real hours since eligibility.
                long requiredWaitMillis = 259200000L;
                if (memoryData.getRealMillisSinceDontAnswerEligible() < requiredWaitMillis) {
                    return;
                }
                Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
                if (mainTargetPlayer == null) {
                    return;
                }
                if (random.nextFloat() > 0.01F) {
                    return;
                }
                // 400 is 20 squared, so the target must be within 20 blocks.
                if (distanceToSqr(mainTargetPlayer) > 400.0) {
                    return;
                }
                // Also stops the gaze logic in aiStep for the rest of the event.
                isDontAnswerEventActive = true;
                dontAnswerTicksRemaining = 120;
                memoryData.markDontAnswerUsed(mainTargetId);
                // LOCKED_SILENCE starts the 21-day silence in tickReactivation.
                memoryData.setReactivationPhase(mainTargetId, NexulvorrathMemoryData.ReactivationPhase.LOCKED_SILENCE);
            }
        }
    }

    /**
     * Looks up the current main target and sends the line only if they are online.
     */
    private void sendDontAnswerLine(ServerLevel serverLevel, String formattedLine) {
        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) {
            return;
        }
        Player player = serverLevel.getPlayerByUUID(mainTargetId);
        if (player != null) {
            player.sendSystemMessage(Component.literal(formattedLine));
        }
    }

    /**
     * Once the second diary is placed, rarely places a single "It noticed you." sign near the main target.
     */
    private void tickOtherPresenceSign() {
        // After the second diary, a 0.8% roll per tick places an "It noticed you." sign near the
        // main target, once per target.
        if (level() instanceof ServerLevel serverLevel) {
            NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
            UUID mainTargetId = savedData.getMainTargetId();
            if (mainTargetId == null) {
                return;
            }
            NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
            if (!memoryData.isOtherPresenceSignUsed(mainTargetId) && memoryData.isSecondDiaryPlaced(mainTargetId)) {
                // The roll comes first, so an offline target or a failed spot search just delays
                // it.
                if (random.nextFloat() > 0.008F) {
                    return;
                }
                Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
                if (mainTargetPlayer == null) {
                    return;
                }
                BlockPos signPos = findNearbySignSpot(serverLevel, mainTargetPlayer);
                if (signPos == null) {
                    return;
                }
                serverLevel.setBlock(signPos, Blocks.OAK_SIGN.defaultBlockState(), 3);
                if (serverLevel.getBlockEntity(signPos) instanceof SignBlockEntity signEntity) {
                    SignText text = new SignText();
                    text = text.setMessage(0, Component.literal("\u00a75It noticed"));
                    text = text.setMessage(1, Component.literal("\u00a75you."));
                    signEntity.setText(text, true);
                }
                memoryData.markOtherPresenceSignUsed(mainTargetId);
            }
        }
    }

    private void writeFinalStalkerLog(net.minecraft.world.entity.player.Player player) {
        writeFinalStalkerLog((net.minecraft.world.entity.LivingEntity) player);
    }

    private void writeFinalStalkerLog(net.minecraft.world.entity.LivingEntity player) {
        NexulvorrathFileSystem.writeFinalStalkerLog();
    }

    private void writeStalkerLog(net.minecraft.world.entity.player.Player player) {
        NexulvorrathFileSystem.writeStalkerLog(player, playerSprintingTicks, isProvoked);
    }

    /** Overload for living attackers; only players are logged. */
    private void writeStalkerLog(net.minecraft.world.entity.LivingEntity player) {
        if (player instanceof net.minecraft.world.entity.player.Player pl)
            NexulvorrathFileSystem.writeStalkerLog(pl, playerSprintingTicks, isProvoked);
    }

    /**
     * Never lets a hit bring the main target below 4 health; when that floor is hit,
     * it teleports 24 blocks away, drops the target and partly resets suspicion.
     */
    @Override
    public boolean doHurtTarget(Entity target) {
        // The main target's health never drops below 4 from these hits; a hit that would have gone
        // lower lands down to 4, and the entity then teleports 24 blocks away, drops its target
        // and partly resets suspicion. Other targets take the normal vanilla hit.
        boolean isMainTarget = false;
        if (target instanceof Player player && level() instanceof ServerLevel serverLevel) {
            NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
            UUID mainTargetId = savedData.getMainTargetId();
            isMainTarget = mainTargetId != null && mainTargetId.equals(player.getUUID());
        }
        // 4 health is two hearts.
        float floor = 4.0F;
        // A blow that would take the main target past the floor lands only down to it, so it cannot kill; the floor counts as hit
        boolean pastFloor = isMainTarget && target instanceof LivingEntity struck
                && struck.getHealth() - (float) getAttributeValue(Attributes.ATTACK_DAMAGE) < floor;
        // The past-floor hit deals the gap down to 4 directly; for example, health 10 against 12
        // attack damage deals 6, leaving 4.
        boolean attackLanded = pastFloor && target instanceof LivingEntity struck
                ? struck.hurt(damageSources().mobAttack(this), Math.max(0.0F, struck.getHealth() - floor))
                : super.doHurtTarget(target);
        if (attackLanded && isMainTarget && target instanceof LivingEntity livingTarget) {
            // Armour can leave the health above 4 after a past-floor hit, which still counts; a
            // normal hit that left the health below 4 also counts.
            if ((pastFloor || livingTarget.getHealth() < floor) && livingTarget.isAlive()) {
                // Clamps the health back up to 4 if the hit went lower.
                livingTarget.setHealth(Math.max(livingTarget.getHealth(), floor));
                if (!level().isClientSide && level() instanceof ServerLevel) {
                    BlockPos myPos = blockPosition();
                    double angle = random.nextDouble() * Math.PI * 2.0;
                    double dx = Math.cos(angle) * 24.0;
                    double dz = Math.sin(angle) * 24.0;
                    teleportTo(myPos.getX() + dx, myPos.getY(), myPos.getZ() + dz);
                }
                // Dropping the target ends chasing and the target block in aiStep until something
                // sets a target again.
                setTarget(null);
                if (level() instanceof ServerLevel sl) {
                    NexulvorrathSavedData.get(sl).partialSuspicionReset();
                }
            }
        }
        return attackLanded;
    }

    // Walks on water unless its target is under water.
    public boolean onClimbable() { return true; }
    @Override
    public boolean canStandOnFluid(net.minecraft.world.level.material.FluidState fs) {
        // Non-water fluids use the vanilla behaviour; water is walkable unless the current target
        // is under water.
        if (!fs.is(net.minecraft.tags.FluidTags.WATER)) return super.canStandOnFluid(fs);
        LivingEntity target = this.getTarget();
        // With no target, the entity stands on water.
        if (target != null && target.isUnderWater()) return false;
        return true;
    }
    /**
     * 1.0 removes vanilla's water drag, so moving in water costs no speed.
     */
    protected float getWaterSlowDown() { return 1.0F; }

    /**
     * Hallucinations and copies vanish without taking damage; a player's hit raises aggression and
     * curiosity, may write the relation conclusion and fire a milestone, and often swaps the
     * player's held item.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Hallucinations vanish on any hit
        if (isHallucination) {
            if (level().isClientSide()) {
                for (int i = 0; i < 20; i++) {  }
            }
            this.discard();
            return false;
        }
        // Copies vanish on any hit
        if (isCopy) {
            this.discard();
            return false;
        }

        // Direct and indirect player damage both count, since getEntity returns the player
        // responsible for the hit.
        if (source.getEntity() instanceof Player player) {
            if (level() instanceof ServerLevel hurtLevel) {
                // Attack raises aggression and curiosity
                NexulvorrathAttackTrigger.get(hurtLevel).recordAggression(3.0f);
                NexulvorrathAttackTrigger.get(hurtLevel).recordEvent();
                NexulvorrathSavedData.get(hurtLevel).addCuriosity(5f);
                // Once aggression is 9 or more, the relation conclusion is written on every
                // further player hit.
                if (NexulvorrathAttackTrigger.get(hurtLevel).getAggressionScore() >= 9f) {
                    NexulvorrathFileSystem.writeRelationConclusion();
                }
                if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
                    NexulvorrathMilestoneTracker.fireFirstAttackOnEntity(hurtLevel, sp, this.blockPosition());
                }
            }

            // Usually swaps the held item with a random inventory slot
            ItemStack mainHand = player.getMainHandItem();
            // A 60% chance to swap the held item with a random inventory slot 0..35; the chat
            // error line is sent even when that slot is the selected one.
            if (!mainHand.isEmpty() && random.nextFloat() < 0.60f) {
                // nextInt(36) covers the hotbar and main inventory, not armour or offhand.
                int randomSlot  = random.nextInt(36);
                ItemStack otherItem = player.getInventory().getItem(randomSlot);
                player.getInventory().setItem(player.getInventory().selected, otherItem);
                player.getInventory().setItem(randomSlot, mainHand);
                player.sendSystemMessage(Component.literal("\u00a7c[Error] Main-hand item stack tracking failed. Desynced."));
            }
        }
        return super.hurt(source, amount);
    }

    @Override
    public void travel(Vec3 travelVector) {
        // In water, vertical velocity is zeroed before vanilla movement, so the mob neither sinks
        // nor bobs, and the swimming pose is set.
        if (this.isInWater()) {
            this.setDeltaMovement(this.getDeltaMovement().x, 0.0, this.getDeltaMovement().z);
            this.setPose(net.minecraft.world.entity.Pose.SWIMMING);
        }
        super.travel(travelVector);
    }

    @Override
    public void baseTick() {
        super.baseTick();
        // All of this runs on the server only; the early return at the environment cooldown skips
        // the rest on 5 of every 6 calls.
        if (!this.level().isClientSide) {

            // ── Daun: berkurang sedikit secara acak ──────────────────────────
            if (++leafStripCooldown >= 100) {
                // Every 100 calls, a 40% roll removes 1 to 3 leaf blocks near the entity, with up
                // to 20 random probes.
                leafStripCooldown = 0;
                if (this.random.nextFloat() < 0.4F) {
                    net.minecraft.core.BlockPos origin = this.blockPosition();
                    int radius = 8;
                    int stripped = 0;
                    int target   = 1 + this.random.nextInt(3); // 1-3 blok daun per event
                    for (int attempt = 0; attempt < 20 && stripped < target; attempt++) {
                        int dx = this.random.nextInt(radius * 2 + 1) - radius;
                        // Probes reach up to 8 blocks away on x and z and from 1 below to 4 above.
                        int dy = this.random.nextInt(6) - 1;
                        int dz = this.random.nextInt(radius * 2 + 1) - radius;
                        net.minecraft.core.BlockPos p = origin.offset(dx, dy, dz);
                        net.minecraft.world.level.block.state.BlockState state = this.level().getBlockState(p);
                        // Only leaves are removed; other probes are wasted.
                        if (state.is(BlockTags.LEAVES)) {
                            this.level().setBlock(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                            stripped++;
                        }
                    }
                }
            }

            // ── Tanda obor: tandai lokasi dengan obor kecil yang aneh ─────────
            if (++torchMarkerCooldown >= 400) { // sangat jarang (20 detik)
                // Every 400 calls, a 25% roll tries 15 positions within 6 blocks for air where a
                // redstone torch can survive and places one there.
                torchMarkerCooldown = 0;
                if (this.random.nextFloat() < 0.25F) {
                    net.minecraft.core.BlockPos origin = this.blockPosition();
                    int radius = 6;
                    for (int attempt = 0; attempt < 15; attempt++) {
                        int dx = this.random.nextInt(radius * 2 + 1) - radius;
                        int dy = this.random.nextInt(4) - 1;
                        int dz = this.random.nextInt(radius * 2 + 1) - radius;
                        net.minecraft.core.BlockPos p = origin.offset(dx, dy, dz);
                        net.minecraft.world.level.block.state.BlockState here = this.level().getBlockState(p);
                        if (here.isAir()) {
                            net.minecraft.world.level.block.state.BlockState torch =
                                    net.minecraft.world.level.block.Blocks.REDSTONE_TORCH.defaultBlockState();
                            // canSurvive requires a supporting block below, so torches only appear
                            // on solid ground.
                            if (torch.canSurvive(this.level(), p)) {
                                this.level().setBlock(p, torch, 3);
                                break;
                            }
                        }
                    }
                }
            }

            // ── Terowongan Tikus: penggalian horizontal yang nyata ────────────────
            if (++tunnelDigCooldown >= 20) {
                // One tunnel step, or one start attempt, per 20 calls.
                tunnelDigCooldown = 0;

                // A new tunnel may start only when no cursor exists and no slices remain.
                if (tunnelCursor == null) {
                    if (tunnelBlocksRemaining == 0) {
                        // 0.0002 per check, about one start per 5000 checks, which is 100000 ticks
                        // on average.
                        if (this.random.nextFloat() < 0.0002F) {
                            net.minecraft.core.BlockPos origin = this.blockPosition();
                            // Two blocks above the entity must be non-air, so tunnels start only
                            // with something overhead.
                            if (!this.level().getBlockState(
                                    origin.above(2)).isAir()) {
                                net.minecraft.core.Direction[] dirs = {
                                        net.minecraft.core.Direction.NORTH,
                                        net.minecraft.core.Direction.SOUTH,
                                        net.minecraft.core.Direction.EAST,
                                        net.minecraft.core.Direction.WEST
                                };
                                tunnelDirection = dirs[this.random.nextInt(dirs.length)];
                                tunnelCursor = origin.relative(tunnelDirection);
                                // 8 to 15 slices, each 2 wide and 2 high.
                                tunnelBlocksRemaining = 8 + this.random.nextInt(8);
                            }
                        }
                    }
                } else {
                    // Foundation slot horizontal + tinggi 2 blok (lebar 2 = muat player)
                    // Hanya blok natural yang dihancurkan
                    net.minecraft.core.Direction side = tunnelDirection.getClockWise();
                    // For example, heading NORTH the second column is to the east, clockwise.
                    net.minecraft.core.BlockPos floor1 = tunnelCursor;
                    net.minecraft.core.BlockPos floor2 = tunnelCursor.relative(side);
                    net.minecraft.core.BlockPos ceil1  = floor1.above();
                    net.minecraft.core.BlockPos ceil2  = floor2.above();

                    // Cek apakah slot masih bisa digali (semua harus natural)
                    boolean allNatural = isNaturalDiggable(floor1) && isNaturalDiggable(floor2)
                            && isNaturalDiggable(ceil1) && isNaturalDiggable(ceil2);

                    // All four blocks must be natural stone or dirt, or the tunnel stops; at 0
                    // remaining the else branch also clears the state.
                    if (allNatural && tunnelBlocksRemaining > 0) {
                        this.level().setBlock(floor1,
                                net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                        this.level().setBlock(floor2,
                                net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                        this.level().setBlock(ceil1,
                                net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                        this.level().setBlock(ceil2,
                                net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                        if (this.level() instanceof net.minecraft.server.level.ServerLevel) {
                            this.level().playSound(null, floor1,
                                    net.minecraft.sounds.SoundEvents.STONE_BREAK,
                                    net.minecraft.sounds.SoundSource.AMBIENT, 0.3F, 0.7F);
                        }
                        // The cursor moves one block per slice, so a tunnel of 10 slices is 10
                        // blocks long.
                        tunnelCursor = tunnelCursor.relative(tunnelDirection);
                        tunnelBlocksRemaining--;
                    } else {
                        // Terowongan buntu karena ada blok non-natural atau sudah selesai
                        tunnelCursor = null;
                        // Clearing all three fields makes the tunnel idle, so a new start can be
                        // rolled.
                        tunnelDirection = null;
                        tunnelBlocksRemaining = 0;
                    }
                }
            }

            // ── Aura Ketakutan Pasif — efek ringan tiap 6 tick ───────────────
            if (environmentTickCooldown++ < 5) return;
            // Runs on every 6th call.
            environmentTickCooldown = 0;

            // Getarkan mob sipil/aktif dalam radius 40 blok
            net.minecraft.world.phys.AABB aoe = this.getBoundingBox().inflate(40.0);
            // Every mob within 40 blocks of the entity's box, except this one, is affected on each
            // environment cycle.
            java.util.List<net.minecraft.world.entity.Mob> nearby = this.level()
                    .getEntitiesOfClass(net.minecraft.world.entity.Mob.class, aoe,
                            e -> e != this && e.isAlive());
            for (net.minecraft.world.entity.Mob fleeingMob : nearby) {
                // Dorong menjauh ke arah berlawanan
                net.minecraft.world.phys.Vec3 away = fleeingMob.position()
                        .subtract(this.position()).normalize();
                // Targets and paths are cleared every cycle, so affected mobs cannot keep chasing
                // anything while near.
                fleeingMob.setTarget(null);
                if (fleeingMob instanceof net.minecraft.world.entity.PathfinderMob pm) {
                    pm.getNavigation().stop();
                }
                // Tambah gerak panik sederhana: lompat + sebar acak
                double kickForce = 0.45;
                // Pushes the mob 0.45 blocks per tick away from the entity horizontally; a mob at
                // the same position gets a zero vector and no push.
                fleeingMob.setDeltaMovement(
                        away.x * kickForce,
                        fleeingMob.getDeltaMovement().y,
                        away.z * kickForce
                );
                fleeingMob.hurtMarked = true; // tandai agar client tahu ada perubahan motion
                // 15% of cycles make a grounded mob jump.
                if (fleeingMob.onGround() && this.random.nextFloat() < 0.15F) {
                    fleeingMob.setJumping(true); // kadang melompat panik
                }
                // Rotasi acak (pusing sebentar) lewat yRot
                fleeingMob.setYRot(fleeingMob.getYRot() + (this.random.nextFloat() - 0.5F) * 90.0F);
                // Partikel ketakutan
                if (this.random.nextFloat() < 0.1F) {
                    ((net.minecraft.server.level.ServerLevel) this.level()).sendParticles(
                            net.minecraft.core.particles.ParticleTypes.ANGRY_VILLAGER,
                            fleeingMob.getX(), fleeingMob.getEyeY() + 0.2, fleeingMob.getZ(),
                            3, 0.2, 0.2, 0.2, 0.0);
                }
            }

            // ── Light Drainer: matikan obor/lentera di radius 6 ───────────────
            // Bukan langsung dihapus — dimadamkan perlahan, lalu jadi udara
            net.minecraft.core.BlockPos origin = this.blockPosition();
            // Scans a 13 × 7 × 13 box and keeps only lights strictly closer than 6 blocks that are
            // not already being dimmed.
            int torchRadius = 6;
            // Scan semua obor di sekitar entity dan mulai proses dimming
            for (int dx = -torchRadius; dx <= torchRadius; dx++) {
                // -2 to 4 vertically, so lights above the entity are favoured.
                for (int dy = -2; dy <= 4; dy++) {
                    for (int dz = -torchRadius; dz <= torchRadius; dz++) {
                        net.minecraft.core.BlockPos tp = origin.offset(dx, dy, dz);
                        net.minecraft.world.level.block.state.BlockState s = this.level().getBlockState(tp);
                        if (s.is(net.minecraft.world.level.block.Blocks.TORCH)
                                || s.is(net.minecraft.world.level.block.Blocks.WALL_TORCH)
                                || s.is(net.minecraft.world.level.block.Blocks.LANTERN)) {
                            // closerThan is strict, so lights exactly 6 blocks away are skipped.
                            if (origin.closerThan(tp, torchRadius) && !dimmingTorches.containsKey(tp)) {
                                dimmingTorches.put(tp.immutable(), DIM_DURATION_TICKS); // 60 siklus sebelum padam
                            }
                        }
                    }
                }
            }

            // Proses torch yang sedang dimmed: kurangi timer, partikel asap, lalu padamkan
            if (this.level() instanceof net.minecraft.server.level.ServerLevel slev) {
                // Removal goes through the iterator so entries can be dropped while the map is
                // being walked.
                java.util.Iterator<java.util.Map.Entry<net.minecraft.core.BlockPos, Integer>> it =
                        dimmingTorches.entrySet().iterator();
                while (it.hasNext()) {
                    java.util.Map.Entry<net.minecraft.core.BlockPos, Integer> entry = it.next();
                    net.minecraft.core.BlockPos tp = entry.getKey();
                    // Lights keep counting down even after the entity moves away.
                    int remaining = entry.getValue() - 1;

                    net.minecraft.world.level.block.state.BlockState s = this.level().getBlockState(tp);
                    boolean stillTorch = s.is(net.minecraft.world.level.block.Blocks.TORCH)
                            || s.is(net.minecraft.world.level.block.Blocks.WALL_TORCH)
                            || s.is(net.minecraft.world.level.block.Blocks.LANTERN);

                    // Lights broken or changed by anyone else are dropped from the map without
                    // effects.
                    if (!stillTorch) {
                        it.remove();
                        continue;
                    }

                    // A light reaching 0 is removed with large smoke and an extinguish sound; a
                    // target within 20 blocks gets 7 s of Darkness.
                    if (remaining <= 0) {
                        // Habis: partikel asap besar + api padam + jadi udara
                        slev.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                                tp.getX() + 0.5, tp.getY() + 0.5, tp.getZ() + 0.5,
                                8, 0.2, 0.2, 0.2, 0.02);
                        this.level().playSound(null, tp,
                                net.minecraft.sounds.SoundEvents.FIRE_EXTINGUISH,
                                net.minecraft.sounds.SoundSource.BLOCKS, 0.6F, 0.8F);
                        this.level().setBlock(tp,
                                net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                        // Notifies neighbours after the light is removed.
                        this.level().blockUpdated(tp, s.getBlock());

                        // Darkness efek ke target jika dalam 20 blok
                        net.minecraft.world.entity.LivingEntity tgt = this.getTarget();
                        // 400 is 20 squared; 140 ticks is 7 seconds of Darkness, with no ambient
                        // effect or particles.
                        if (tgt != null && this.distanceToSqr(tgt) < 400.0) {
                            tgt.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                                    net.minecraft.world.effect.MobEffects.DARKNESS, 140, 0, false, false));
                        }
                        it.remove();
                    } else {
                        // Masih dimmed: partikel kecil setiap 10 siklus
                        if (remaining % 10 == 0) {
                            slev.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE,
                                    tp.getX() + 0.5, tp.getY() + 0.6, tp.getZ() + 0.5,
                                    2, 0.05, 0.05, 0.05, 0.01);
                            this.level().playSound(null, tp,
                                    net.minecraft.sounds.SoundEvents.CANDLE_EXTINGUISH,
                                    net.minecraft.sounds.SoundSource.BLOCKS, 0.3F, 0.5F);
                        }
                        // Between extinguishes, smoke and a candle sound come every 10 cycles: at
                        // 50, 40, 30, 20 and 10 remaining, after starting from 60.
                        entry.setValue(remaining);
                    }
                }
            }
        }
    }

    // ===================== REACTIVATION EVENTS ====================

    private int reactivationCheckCooldown = 0;
    // The intervals of the current micro-breach and low-frequency waits, each rolled once per wait (-1 until rolled)
    private long microBreachIntervalMillis = -1L;
    /**
     * -1 until the next low-frequency interval is rolled; reset to -1 after each fired event.
     */
    private long lowFrequencyIntervalMillis = -1L;

    /**
     * Cek dan trigger reactivation event setiap 600 tick (~30 detik).
     */
    private void tickReactivation() {
        // Every 600 calls, 30 seconds, moves the main target through the reactivation phases: 21
        // days of locked silence, up to three micro-breaches, then low-frequency events with a
        // 7-day pause after every four.
        if (!(this.level() instanceof ServerLevel slev)) return;
        // Pre-increment, so the first check is on the 600th call.
        if (++reactivationCheckCooldown < 600) return;
        reactivationCheckCooldown = 0;

        net.selberix.nexulvorrath.data.NexulvorrathSavedData savedData =
                net.selberix.nexulvorrath.data.NexulvorrathSavedData.get(slev);
        UUID mainTarget = savedData.getMainTargetId();
        if (mainTarget == null) return;

        net.selberix.nexulvorrath.data.NexulvorrathMemoryData mem =
                net.selberix.nexulvorrath.data.NexulvorrathMemoryData.get(slev);
        net.selberix.nexulvorrath.data.NexulvorrathMemoryData.ReactivationPhase rPhase =
                mem.getReactivationPhase(mainTarget);

        // Dormant: tunggu
        if (rPhase == net.selberix.nexulvorrath.data.NexulvorrathMemoryData.ReactivationPhase.DORMANT) return;

        // ── Locked Silence: 21 hari tanpa aktivitas ──────────────────────────
        if (rPhase == net.selberix.nexulvorrath.data.NexulvorrathMemoryData.ReactivationPhase.LOCKED_SILENCE) {
            // 21 days in milliseconds, compared with the wall-clock time since the phase started.
            long silenceMillis = 21L * 24L * 60L * 60L * 1000L; // 21 hari
            // Only the phase changes here; events begin on later checks.
            if (mem.getRealMillisSincePhaseStart(mainTarget) >= silenceMillis) {
                // Silence berakhir → mulai micro-breach
                mem.setReactivationPhase(mainTarget,
                        net.selberix.nexulvorrath.data.NexulvorrathMemoryData.ReactivationPhase.MICRO_BREACH);
            }
            return;
        }

        // ── Micro-Breach: max 3 event, interval 2-3 hari ─────────────────────
        if (rPhase == net.selberix.nexulvorrath.data.NexulvorrathMemoryData.ReactivationPhase.MICRO_BREACH) {
            // After three micro-breaches the target moves to LOW_FREQUENCY.
            int count = mem.getMicroBreachCount(mainTarget);
            if (count >= 3) {
                // 3 event selesai → turun ke low frequency
                mem.setReactivationPhase(mainTarget,
                        net.selberix.nexulvorrath.data.NexulvorrathMemoryData.ReactivationPhase.LOW_FREQUENCY);
                return;
            }
            // The wait of 2 or 3 days is rolled once per wait and kept until an event fires.
            if (microBreachIntervalMillis < 0) microBreachIntervalMillis = (2L + this.random.nextInt(2)) * 24L * 60L * 60L * 1000L;
            // Time since the phase start is compared with the rolled wait.
            if (mem.getRealMillisSincePhaseStart(mainTarget) < microBreachIntervalMillis) return;
            // Probabilitas rendah
            if (this.random.nextFloat() > 0.03F) return;

            // An offline target skips this check without losing the rolled wait.
            Player p = slev.getPlayerByUUID(mainTarget);
            if (p == null) return;
            fireMicroBreachEvent(slev, p, mainTarget, mem);
            // A new wait is rolled for the next breach.
            microBreachIntervalMillis = -1L;
            mem.incrementMicroBreachCount(mainTarget);
            // The phase is set again to its current value after each breach.
            mem.setReactivationPhase(mainTarget,
                    net.selberix.nexulvorrath.data.NexulvorrathMemoryData.ReactivationPhase.MICRO_BREACH);
            return;
        }

        // ── Low-Frequency Reactivation ──────────────────────────────────────
        if (rPhase == net.selberix.nexulvorrath.data.NexulvorrathMemoryData.ReactivationPhase.LOW_FREQUENCY) {
            // Cek apakah sudah 4 event sejak reset → masuk "Cognitive Blocks"
            int evCount = mem.getEventsSinceCognitiveReset(mainTarget);
            // After four low-frequency events, a 7-day wait from the phase start comes before the
            // counter resets.
            if (evCount >= 4) {
                // Masuk jeda kognitif 7 hari
                long cogResetDuration = 7L * 24L * 60L * 60L * 1000L;
                // 7 days in milliseconds of wall-clock time.
                if (mem.getRealMillisSincePhaseStart(mainTarget) < cogResetDuration) return;
                // Reset counter
                mem.resetEventsSinceCognitiveReset(mainTarget);
                // The phase is set again to its current value after the reset.
                mem.setReactivationPhase(mainTarget,
                        net.selberix.nexulvorrath.data.NexulvorrathMemoryData.ReactivationPhase.LOW_FREQUENCY);
                return;
            }
            // Interval: 5-10 hari berdasarkan waktu nyata
            if (lowFrequencyIntervalMillis < 0) lowFrequencyIntervalMillis = 5L * 24L * 60L * 60L * 1000L
                    + (long)(this.random.nextDouble() * 4.32E8);
            // 5 days plus up to 4.32E8 ms, which is another 5 days, gives the 5 to 10-day wait.
            if (mem.getRealMillisSincePhaseStart(mainTarget) < lowFrequencyIntervalMillis) return;
            // A 4% roll on each 30-second check once the wait is over.
            if (this.random.nextFloat() > 0.04F) return;

            Player p = slev.getPlayerByUUID(mainTarget);
            if (p == null) return;
            // Returns false only when no sign spot was found; an exhausted event list counts as
            // fired.
            boolean fired = fireRecontextualizationEvent(slev, p, mainTarget, mem);
            if (fired) {
                // Only a fired event resets the wait and increments the counter.
                lowFrequencyIntervalMillis = -1L;
                mem.incrementEventsSinceCognitiveReset(mainTarget);
                mem.setReactivationPhase(mainTarget,
                        net.selberix.nexulvorrath.data.NexulvorrathMemoryData.ReactivationPhase.LOW_FREQUENCY);
            }
        }
    }

    /** MICRO-BREACH: subtle environmental messages, very rare actions */
    private void fireMicroBreachEvent(net.minecraft.server.level.ServerLevel slev,
                                      Player p, UUID pid,
                                      net.selberix.nexulvorrath.data.NexulvorrathMemoryData mem) {
        // Pilih salah satu aksi mikro secara acak
        int type = this.random.nextInt(3);
        // One of three micro-actions: turn an unseen wall torch near the player, send one of five
        // whispered lines, or log the gap length to the memory files.
        switch (type) {
            case 0 -> {
                // Rotasi 1 wall torch di dekat pemain
                BlockPos pos = p.blockPosition();
                List<BlockPos> torches = new java.util.ArrayList<>();
                // Scans 25 × 7 × 25 blocks around the player for wall torches.
                for (int dx = -12; dx <= 12; dx++) for (int dy = -3; dy <= 3; dy++)
                    for (int dz = -12; dz <= 12; dz++) {
                        BlockPos scanPos = pos.offset(dx, dy, dz);
                        if (this.level().getBlockState(scanPos).is(Blocks.WALL_TORCH))
                            torches.add(scanPos.immutable());
                    }
                if (!torches.isEmpty()) {
                    BlockPos torchPos = torches.get(this.random.nextInt(torches.size()));
                    // A visible torch cancels the action for this event, though the breach is
                    // still counted by the caller.
                    if (!this.canPlayerSeePosition(p, torchPos)) {
                        net.minecraft.world.level.block.state.BlockState torchState = this.level().getBlockState(torchPos);
                        Direction old = torchState.getValue(net.minecraft.world.level.block.WallTorchBlock.FACING);
                        Direction newFacing = old.getClockWise();
                        this.level().setBlock(torchPos, torchState.setValue(
                                net.minecraft.world.level.block.WallTorchBlock.FACING, newFacing), 3);
                        mem.logEvent(pid, "micro_torch", torchPos, "breach_" + newFacing.name());
                        NexulvorrathFileSystem.recordAnomaly("micro_breach_torch", torchPos, "low",
                                "post-silence breach. torch rotated. subject may not notice.");
                    }
                }
            }
            case 1 -> {
                // Kirim pesan sangat halus via chat-like message
                String[] whispers = {
                        "I thought you might come back.",
                        "You stayed longer than the others.",
                        "I counted the days.",
                        "It wasn't the same here.",
                        "You went quiet."
                };
                // One of five lines, picked uniformly, sent directly without the token or queue.
                String msg = whispers[this.random.nextInt(whispers.length)];
                p.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                        "§8" + msg));
                mem.logEvent(pid, "micro_message", p.blockPosition(), msg);
                NexulvorrathFileSystem.recordAnomaly("micro_breach_message", p.blockPosition(), "medium",
                        "post-silence message sent: " + msg);
            }
            case 2 -> {
                // Catat gap waktu ke log (bukti silence berakhir)
                long gapDays = mem.getRealMillisSincePhaseStart(pid) / (24L * 60 * 60 * 1000);
                // The gap is whole days since the phase start, by integer division.
                NexulvorrathFileSystem.appendMemoryLog("reactivation_breach",
                        p.blockPosition(), "medium",
                        "gap duration: " + gapDays + " days. subject status: RETURNED. "
                                + "the silence was mine. not theirs.");
                // Passes 0 sprint ticks and not provoked, rather than this entity's values.
                NexulvorrathFileSystem.writeStalkerLog(p, 0, false);
                mem.logEvent(pid, "micro_log_entry", p.blockPosition(), "gap_logged");
            }
        }
    }

    /** LOW-FREQUENCY REACTIVATION: pilih event lama, place sign, modify sign */
    private boolean fireRecontextualizationEvent(net.minecraft.server.level.ServerLevel slev,
                                                 Player p, UUID pid,
                                                 net.selberix.nexulvorrath.data.NexulvorrathMemoryData mem) {
        // Uses a fresh java.util.Random here, separate from the entity's random source.
        net.selberix.nexulvorrath.data.NexulvorrathMemoryData.LoggedEvent old =
                mem.getRandomUnrecontextualizedEvent(pid, new java.util.Random());
        // A null event means every event has been given context; returning true counts this as
        // fired.
        if (old == null) {
            // semua event sudah diberi konteks
            return true;
        }
        BlockPos target = new BlockPos(old.x, old.y, old.z);
        // The sign goes 2 to 8 blocks from the remembered event's position, on the surface.
        BlockPos signPos = findSignSpotNearPos(slev, target);
        if (signPos == null) return false;

        // tentukan isi sign berdasarkan confidenceScore
        String[] lines = buildRecontextualizationLines(old);
        // Lines are chosen before placement; only the first four are written.
        slev.setBlock(signPos, Blocks.OAK_SIGN.defaultBlockState(), 3);
        if (slev.getBlockEntity(signPos) instanceof SignBlockEntity sign) {
            SignText st = new SignText();
            // Sign text takes up to four lines; extra entries are ignored and empty strings give
            // blank lines.
            for (int i = 0; i < lines.length && i < 4; i++)
                st = st.setMessage(i, net.minecraft.network.chat.Component.literal("§8" + lines[i]));
            sign.setText(st, true);
        }

        // tandai hasil
        old.recontextualized = true;
        // The event is marked on the object, and setDirty below makes the memory data save the
        // change.
        mem.logEvent(pid, "recontextualization", signPos,
                old.type + "@" + old.x + "," + old.y + "," + old.z);
        // Needed because the flag was changed directly on the returned object.
        mem.setDirty();
        NexulvorrathFileSystem.recordAnomaly("recontextualization", signPos, "medium",
                "sign placed at past event location. original event: " + old.type);
        NexulvorrathFileSystem.recordEventAnchor("recontextualized_" + old.type,
                new BlockPos(old.x, old.y, old.z),
                "location revisited with context. event type: " + old.type);
        return true;
    }

    /** Menyusun teks sign berdasarkan event lama dan confidenceScore. */
    private String[] buildRecontextualizationLines(
            net.selberix.nexulvorrath.data.NexulvorrathMemoryData.LoggedEvent old) {
        // A confidence score under 0.3 uses the distorted text; otherwise the text depends on the
        // event type.
        if (old.confidenceScore < 0.3f) {
            // Memori salah → pesan ambigu
            return buildDistortedLines(old);
        }
        return switch (old.type) {
            case "torch_rotated", "micro_torch" -> new String[]{
                    "You fixed it", "after.", "", ""
            };
            case "door_state" -> new String[]{
                    "The door", "was open.", "You didn't", "open it."
            };
            case "mirroring" -> new String[]{
                    "You said", "that first.", "", ""
            };
            case "structure_copy" -> new String[]{
                    "I watched", "you build it.", "I learned.", ""
            };
            case "impossible_observation" -> new String[]{
                    "I was there", "before you.", "", ""
            };
            case "catalog_room" -> new String[]{
                    "I kept", "everything.", "", ""
            };
            case "causal_attack" -> new String[]{
                    "Those were", "my steps.", "", ""
            };
            case "model_violation" -> new String[]{
                    "Daylight", "was never", "protection.", ""
            };
            case "micro_message" -> new String[]{
                    "I meant", "what I said.", "", ""
            };
            default -> new String[]{
                    "I remember", "that day.", "", ""
            };
        };
    }

    /** Sign dengan informasi sebagian salah (distorted memory). */
    private String[] buildDistortedLines(
            net.selberix.nexulvorrath.data.NexulvorrathMemoryData.LoggedEvent old) {
        // The distorted lines have no mirroring, model_violation or micro_message cases, so those
        // types use the default text.
        return switch (old.type) {
            case "torch_rotated", "micro_torch" -> new String[]{
                    "You placed", "this one.", "I remember", "watching."
            };
            case "door_state" -> new String[]{
                    "The door", "was closed.", "You locked", "it yourself."
            };
            case "structure_copy" -> new String[]{
                    "I built", "this one.", "You copied", "mine."
            };
            case "impossible_observation" -> new String[]{
                    "You came", "here first.", "I followed.", ""
            };
            case "catalog_room" -> new String[]{
                    "I kept", "most of it.", "Some things", "I forgot."
            };
            case "causal_attack" -> new String[]{
                    "Those were", "your steps.", "I was", "somewhere else."
            };
            default -> new String[]{
                    "I think", "something", "happened here.", ""
            };
        };
    }

    /** Cari posisi sign — 2-8 blok dari target, di permukaan. */
    private BlockPos findSignSpotNearPos(net.minecraft.server.level.ServerLevel slev, BlockPos target) {
        // Sixteen random tries within 2 to 8 blocks of the given position, each at the surface;
        // air over a non-air block is accepted. Returns null when all fail.
        for (int i = 0; i < 16; i++) {
            double angle = this.random.nextDouble() * Math.PI * 2.0;
            double radius = 2.0 + this.random.nextDouble() * 6.0;
            int x = target.getX() + (int)(Math.cos(angle) * radius);
            int z = target.getZ() + (int)(Math.sin(angle) * radius);
            // The heightmap surface at that column, so the sign is placed on top of the ground.
            int y = slev.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos spot = new BlockPos(x, y, z);
            // The same acceptance rule as findNearbySignSpot.
            if (slev.getBlockState(spot).isAir() && !slev.getBlockState(spot.below()).isAir())
                return spot;
        }
        return null;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The single controller blends between animations over 4 ticks and calls this predicate
        // each time it updates.
        controllers.add(new AnimationController<>(this, "MainController", 4, event -> {
            // Moving plays the crawl; standing still re-rolls between twitch (15%) and idle on
            // every predicate call, so the idle choice can change from one update to the next.
            if (event.isMoving()) {
                // Jika bergerak: merangkak
                return event.setAndContinue(CRAWL_RUN);
            } else {
                // Jika diam, 15% kemungkinan sentakan kepala
                return event.setAndContinue(this.random.nextFloat() < 0.15F ? TWITCH_LOOK : STAND_IDLE);
            }
        }));
    }

    /**
     * Returns the cache made once in the field initialiser.
     */
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
