package net.selberix.nexulvorrath.entity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.selberix.nexulvorrath.ai.NexulvorrathBreachGoal;
import net.selberix.nexulvorrath.ai.NexulvorrathPursuitGoal;
import net.selberix.nexulvorrath.ai.NexulvorrathStalkGoal;
import net.selberix.nexulvorrath.data.NexulvorrathMemoryData;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.selberix.nexulvorrath.filesystem.NexulvorrathFileSystem;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class NexulvorrathEntity extends Monster implements GeoEntity {

    private static final Logger LOGGER = LogManager.getLogger("Nexulvorrath");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private int environmentTickCooldown = 0;
    private int leafStripCooldown = 0;
    private int torchMarkerCooldown = 0;
    private int tunnelDigCooldown = 0;

    private String pendingMessage = null;
    private int ticksUntilSpeak = -1;

    private int miningCommentCooldown = 24000;
    private int buildingCommentCooldown = 36000;
    private int lowHealthCommentCooldown = 6000;
    private int chatMirageCooldown = 72000;
    private int audioGaslightCooldown = 6000;

    private int behindYouCooldown = 0;
    private int mobMimicryCooldown = 0;
    private int disorientCooldown = 0;

    private boolean wasMovingLastTick = false;
    private int extraFootstepPendingTicks = -1;

    private int confusionGlitchTicksRemaining = -1;
    private BlockPos tunnelCursor = null;
    private Direction tunnelDirection = null;
    private int tunnelBlocksRemaining = 0;

    private int metaFileCooldown = 0;
    private int optionDegradeCooldown = 0;

    private int hallucinationCooldown = 0;

    private int blockManipulationCooldown = 0;

    private boolean isProvoked = false;
    private int playerSprintingTicks = 0;

    public enum PresenceMode {
        PASSIVE_OBSERVATION,
        DISTANT_PRESENCE,
        LOCALIZED_PRESENCE,
        FULL_MANIFESTATION
    }

    private PresenceMode presenceMode = PresenceMode.PASSIVE_OBSERVATION;
    private int presenceModeTicks = 0;
    private static final int PRESENCE_MODE_MIN_TICKS = 600;
    private static final int FULL_MANIFESTATION_MAX_TICKS = 6000;

    private boolean inAttackState = false;
    private int attackStateTicks = 0;
    private float teleportPressure = 0f;
    private float dynamicTeleportThreshold = 12f;
    private int teleportCooldownTicks = 0;
    private int interactionWindowTicks = 0;
    private int postTeleportLockTicks = 0;
    private float distortionCharge = 0f;
    private int escapeDistanceTrendTicks = 0;
    private double lastDistanceSq = 0;
    private int distanceBreakTicks = 0;
    private int maxAttackDurationTicks = 0;

    private int attackStateNoTargetTicks = 0;

    private int speechTokens = 3;
    private static final int MAX_SPEECH_TOKENS = 6;
    private int speechTokenRegenCooldown = 0;
    private static final int TOKEN_REGEN_TICKS = 72000;

    private boolean consumeSpeechToken() {
        if (speechTokens <= 0) return false;
        // Silent treatment suppresses all speech
        if (level() instanceof ServerLevel sl) {
            if (NexulvorrathSavedData.get(sl).isSilentTreatmentActive()) return false;
        }
        speechTokens--;
        return true;
    }

    private int gazeHoldTicks = -1;
    private static final int GAZE_HOLD_DURATION = 40;
    private boolean gazeHoldFired = false;

    private boolean safeMode = false;
    private int safeModeCheckCooldown = 0;

    private final Deque<Long> recentTeleportTimestamps = new ArrayDeque<>();
    private static final int MAX_TELEPORTS_PER_HOUR = 12;

    private final LinkedHashMap<Long, Long> recentEntityChunks = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Long> eldest) {
            return size() > 32;
        }
    };

    private boolean canAffordTeleport() {
        long now = System.currentTimeMillis();
        long oneHourAgo = now - 3600_000L;

        recentTeleportTimestamps.removeIf(t -> t < oneHourAgo);

        return recentTeleportTimestamps.size() < MAX_TELEPORTS_PER_HOUR;
    }

    private void recordTeleport() {
        recentTeleportTimestamps.addLast(System.currentTimeMillis());

        ChunkPos currentChunk = new ChunkPos(blockPosition());
        recentEntityChunks.put(currentChunk.toLong(), System.currentTimeMillis());
    }

    private float getTeleportLocationWeight(BlockPos targetPos, Player player, ServerLevel serverLevel) {
        float weight = 1f;

        ChunkPos targetChunk = new ChunkPos(targetPos);
        Long lastVisited = recentEntityChunks.get(targetChunk.toLong());
        if (lastVisited != null) {
            long ageMillis = System.currentTimeMillis() - lastVisited;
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
            float chunkWeight = memData.getChunkPsychologicalWeight(mainTargetId, targetChunk);
            weight *= (1f + chunkWeight * 0.8f);
        }

        Vec3 lookVec = player.getLookAngle();
        Vec3 toTarget = new Vec3(
                targetPos.getX() - player.getX(),
                targetPos.getY() - player.getY(),
                targetPos.getZ() - player.getZ()
        ).normalize();

        double dotProduct = lookVec.dot(toTarget);
        if (dotProduct > 0.6) {
            weight *= 0.3f;
        } else if (dotProduct > 0.3) {
            weight *= 0.6f;
        }

        return Math.max(0f, weight);
    }

    private boolean isHallucination = false;
    private boolean isCopy = false;
    private int copyTicksRemaining = -1;

    public boolean isCopyInstance() {
        return isCopy;
    }

    public void tryQueueDelayedMessage(String message, Player player) {
        queueDelayedMessage(message, player);
    }

    private final Map<BlockPos, Integer> dimmingTorches = new HashMap<>();
    private static final int DIM_DURATION_TICKS = 60;

    private static final RawAnimation STAND_IDLE = RawAnimation.begin().thenLoop("animation.nexulvorrath.stand_idle");
    private static final RawAnimation TWITCH_LOOK = RawAnimation.begin().thenLoop("animation.nexulvorrath.twitch_look");
    private static final RawAnimation CRAWL_RUN = RawAnimation.begin().thenLoop("animation.nexulvorrath.crawl_run");

    public NexulvorrathEntity(EntityType<? extends Monster> entityType, Level level) {
        super(entityType, level);
    }

    public void setAsHallucination(boolean value) {
        this.isHallucination = value;
    }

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
                this.copyTicksRemaining = 600;

                NexulvorrathSavedData.get(serverLevel).incrementSummonCopyCount();

                return super.finalizeSpawn(levelAccessor, difficulty, spawnType, spawnGroupData);
            }

            NexulvorrathFileSystem.ensureStructure();
            NexulvorrathSpeechHistory.restore(serverLevel);
            gazeHoldFired = false;

            Player nearest = serverLevel.getNearestPlayer(this, 10000);
            if (nearest != null) {
                NexulvorrathSavedData data = NexulvorrathSavedData.get(serverLevel);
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
            if (candidateY > 0 && !serverLevel.getBlockState(candidate).isAir()) {
                bestCandidate = candidate;
                break;
            }
            if (bestCandidate == null) {
                bestCandidate = candidate;
            }
        }

        if (bestCandidate != null) {
            this.teleportTo(bestCandidate.getX() + 0.5, bestCandidate.getY(), bestCandidate.getZ() + 0.5);
        }
    }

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

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new NexulvorrathBreachGoal(this));
        this.goalSelector.addGoal(1, new NexulvorrathStalkGoal(this));
        this.goalSelector.addGoal(1, new NexulvorrathPursuitGoal(this));
        this.goalSelector.addGoal(2, new FloatGoal(this));
    }

}
