package net.selberix.nexulvorrath.data;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/**
 * Tracks sustained activity episodes — consecutive periods of a similar behavior
 * like mining, woodcutting, building, etc. — and produces a summary when an
 * episode ends (activity breaks, player leaves, or a timeout is reached).
 *
 * <h3>Integration points</h3>
 * <ul>
 *   <li>{@link #tick(ServerLevel, Player, NexulvorrathSavedData)} — periodic update</li>
 *   <li>{@link #notifyBlockBroken(EpisodeType)} — when a block is broken</li>
 *   <li>{@link #notifyBlockPlaced()} — when a block is placed</li>
 *   <li>{@link #notifyLogout(BlockPos)} — when player leaves world</li>
 *   <li>{@link #consumeLastEpisode()} — to fetch the last completed episode</li>
 * </ul>
 */
public class NexulvorrathEpisodeTracker {

    public enum EpisodeType {
        MINING,
        WOODCUTTING,
        BUILDING,
        EXPLORING,
        COMBAT,
        RETURNING,
        IDLE,
        UNKNOWN
    }

    public enum EpisodeOutcome {
        COMPLETED,      // player did this type of activity for 30+ seconds
        ABANDONED,      // player started a new activity before reaching threshold
        INTERRUPTED,    // player logged off mid-activity
        ONGOING
    }

    /** Snapshot of a completed episode. */
    public static class EpisodeRecord {
        public final EpisodeType type;
        public final EpisodeOutcome outcome;
        public final int durationTicks;
        public final BlockPos startPos;
        public final BlockPos endPos;
        public final int blockCount;          // blocks broken or placed
        public final double distanceTraveled;
        public final boolean wasAbandoned;
        public final long realTimeMillis;

        public EpisodeRecord(EpisodeType type, EpisodeOutcome outcome, int durationTicks,
                             BlockPos startPos, BlockPos endPos, int blockCount,
                             double distanceTraveled, long realTimeMillis) {
            this.type = type;
            this.outcome = outcome;
            this.durationTicks = durationTicks;
            this.startPos = startPos;
            this.endPos = endPos;
            this.blockCount = blockCount;
            this.distanceTraveled = distanceTraveled;
            this.wasAbandoned = (outcome == EpisodeOutcome.ABANDONED);
            this.realTimeMillis = realTimeMillis;
        }

        public float durationSeconds() {
            // At 20 ticks per second, 600 ticks gives 30.0.
            return durationTicks / 20f;
        }

        public boolean isMeaningful() {
            return durationTicks >= MIN_EPISODE_TICKS;  // 30+ seconds qualifies as an episode
        }
    }

    // ── State ───────────────────────────────────────────────────────────

    private static EpisodeType currentType = EpisodeType.UNKNOWN;
    private static int currentTicks = 0;
    private static BlockPos episodeStartPos = null;
    private static int blockCount = 0;
    private static double distanceTraveled = 0.0;
    private static BlockPos lastPlayerPos = null;

    // Timeout: if no activity for this many ticks, episode is over
    private static final int MIN_EPISODE_TICKS = 20 * 30; // 30 seconds minimum
    private static final int IDLE_TIMEOUT_TICKS = 20 * 10; // 10s no activity = timeout
    private static int idleTicks = 0;
    private static int woodcuttingGraceTicks = 0; // set when a log is broken, runs out in 3 s

    private static EpisodeRecord lastCompletedEpisode = null;
    private static boolean episodePendingConsumption = false;

    // ── Public API ──────────────────────────────────────────────────────

    /**
     * Updates episode timing and detects type changes.
     */
    public static void tick(ServerLevel serverLevel, Player player, NexulvorrathSavedData savedData) {
        if (player == null) return;

        EpisodeType detected = detectCurrentActivity(serverLevel, player, savedData);
        // Decremented after detection, so a fresh 60 yields WOODCUTTING on three calls (60, 40,
        // 20), about 3 s at one call per second.
        if (woodcuttingGraceTicks > 0) woodcuttingGraceTicks -= 20;
        BlockPos playerPos = player.blockPosition();

        // Track distance
        if (lastPlayerPos != null) {
            // Measured between block positions on consecutive calls, so a teleport adds its full
            // straight-line jump.
            distanceTraveled += Math.sqrt(lastPlayerPos.distSqr(playerPos));
        }
        lastPlayerPos = playerPos;

        // UNKNOWN never ends or starts an episode. IDLE does, and begins an IDLE episode of its
        // own.
        if (detected != currentType && detected != EpisodeType.UNKNOWN) {
            // Type changed — check if previous episode was meaningful
            if (currentTicks >= MIN_EPISODE_TICKS) {
                finishEpisode(EpisodeOutcome.COMPLETED, playerPos);
            } else if (currentTicks > 0) {
                // A zero-length episode produces no record at all.
                finishEpisode(EpisodeOutcome.ABANDONED, playerPos);
            }
            // Start new episode
            currentType = detected;
            currentTicks = 0;
            blockCount = 0;
            distanceTraveled = 0.0;
            episodeStartPos = playerPos;
            idleTicks = 0;
        } else {
            // Each call adds 20 game ticks, so 30 calls reach MIN_EPISODE_TICKS (600).
            currentTicks += 20; // called once a second
            // Activity resets the idle counter only while the type stays the same.
            if (detected != EpisodeType.UNKNOWN && detected != EpisodeType.IDLE) idleTicks = 0;
        }

        // Idle timeout: if nothing happens for 10 seconds, the episode ends
        if (detected == EpisodeType.UNKNOWN || detected == EpisodeType.IDLE) {
            idleTicks += 20;
            // Ends only episodes of 30 s or more. currentType is kept, so counting restarts from
            // zero for the same type.
            if (idleTicks >= IDLE_TIMEOUT_TICKS && currentTicks >= MIN_EPISODE_TICKS) {
                finishEpisode(EpisodeOutcome.COMPLETED, playerPos);
            }
        }
    }

    /** Notify the tracker that a block was broken. */
    public static void notifyBlockBroken(EpisodeType type) {
        if (type == EpisodeType.WOODCUTTING) woodcuttingGraceTicks = 60;
        // Blocks also count while the type is still undecided, idle or exploring, so they can seed
        // MINING detection.
        if (currentType == type || currentType == EpisodeType.UNKNOWN
                || currentType == EpisodeType.IDLE || currentType == EpisodeType.EXPLORING) {
            blockCount++;
            idleTicks = 0;
        }
    }

    /** Notify the tracker that a block was placed. */
    public static void notifyBlockPlaced() {
        if (currentType == EpisodeType.BUILDING || currentType == EpisodeType.UNKNOWN) {
            blockCount++;
            idleTicks = 0;
        }
    }

    /** When the player disconnects, finish the current episode. */
    public static void notifyLogout(BlockPos pos) {
        // Logging out before 30 s records nothing. reset() leaves the last completed episode
        // available.
        if (currentTicks >= MIN_EPISODE_TICKS) {
            finishEpisode(EpisodeOutcome.INTERRUPTED, pos);
        }
        reset();
    }

    /** Detect what the player is currently doing based on tick-level signals. */
    private static EpisodeType detectCurrentActivity(ServerLevel level, Player player,
                                                      NexulvorrathSavedData savedData) {
        BlockPos pos = player.blockPosition();
        // blockCount belongs to the current episode; idleTicks below 60 means a block was broken
        // within the last three calls.
        if (pos.getY() < 50 && blockCount > 0 && idleTicks < 60) {
            return EpisodeType.MINING;
        }
        if (woodcuttingGraceTicks > 0) {
            return EpisodeType.WOODCUTTING;
        }
        if (player.getDeltaMovement().length() > 0.15 && idleTicks < 40) {
            if (player.isSprinting() || player.onGround()) {
                return EpisodeType.EXPLORING;
            }
        }
        if (player.getDeltaMovement().lengthSqr() < 0.001 && !player.isSwimming()) {
            return EpisodeType.IDLE;
        }
        return EpisodeType.UNKNOWN;
    }

    private static void finishEpisode(EpisodeOutcome outcome, BlockPos endPos) {
        // Only ABANDONED may be shorter than 30 s; other short outcomes are discarded without
        // touching state.
        if (currentTicks < MIN_EPISODE_TICKS && outcome != EpisodeOutcome.ABANDONED) return;
        lastCompletedEpisode = new EpisodeRecord(
                currentType,
                outcome,
                currentTicks,
                episodeStartPos,
                endPos,
                blockCount,
                distanceTraveled,
                System.currentTimeMillis()
        );
        episodePendingConsumption = true;
        // Reset for next episode
        currentTicks = 0;
        blockCount = 0;
        distanceTraveled = 0.0;
        idleTicks = 0;
    }

    private static void reset() {
        currentType = EpisodeType.UNKNOWN;
        currentTicks = 0;
        blockCount = 0;
        distanceTraveled = 0.0;
        lastPlayerPos = null;
        idleTicks = 0;
        woodcuttingGraceTicks = 0;
        episodeStartPos = null;
    }

    // ── Public read API ─────────────────────────────────────────────────

    /** Get the last completed episode, or null. Marks it as consumed. */
    public static EpisodeRecord consumeLastEpisode() {
        if (episodePendingConsumption && lastCompletedEpisode != null) {
            episodePendingConsumption = false;
            // Returns the same object that peekLastEpisode still returns afterward.
            return lastCompletedEpisode;
        }
        return null;
    }

    /** Peek at the last completed episode without consuming it. */
    public static EpisodeRecord peekLastEpisode() {
        return lastCompletedEpisode;
    }

    /** Whether there is an unconsumed episode. */
    public static boolean hasUnconsumedEpisode() {
        return episodePendingConsumption && lastCompletedEpisode != null;
    }

    public static EpisodeType getCurrentType() {
        return currentType;
    }

    public static int getCurrentDurationTicks() {
        return currentTicks;
    }
}
