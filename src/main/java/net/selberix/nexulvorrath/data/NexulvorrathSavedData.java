package net.selberix.nexulvorrath.data;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import net.selberix.nexulvorrath.entity.NexulvorrathFakeAdvancement;
import net.selberix.nexulvorrath.entity.NexulvorrathIntentEngine;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-level scoped saved data for Nexulvorrath.
 *
 * Stored through the ServerLevel's data storage (see {@link #get}).
 */
public class NexulvorrathSavedData extends SavedData {

    public enum State {
        NOT_YET_SPAWNED,
        ALIVE,
        DEFEATED
    }

    // -------------------------------------------------------------------------
    // Activity taxonomy
    //
    // Discrete activity categories used for behavioral profiling.
    // -------------------------------------------------------------------------
    public enum ActivityCategory {
        MINING, WOODCUTTING, BUILDING, COMBAT, EXPLORING, IDLING
    }

    /**
     * This is the key under which the data storage files this instance. Changing it makes existing
     * worlds start from defaults.
     */
    private static final String DATA_KEY = "nexulvorrath_state";

    // Factory used to create and load this saved data.
    public static final Factory<NexulvorrathSavedData> FACTORY = new Factory<>(
            NexulvorrathSavedData::new,
            NexulvorrathSavedData::load,
            null
    );

    public static NexulvorrathSavedData get(ServerLevel serverLevel) {
        // This always resolves through the overworld's storage, whatever level is passed, so every
        // dimension shares this single instance and file.
        return serverLevel.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_KEY);
    }

    private State state = State.NOT_YET_SPAWNED;

    // -------------------------------------------------------------------------
    // BehaviorPhase
    // -------------------------------------------------------------------------
    public enum BehaviorPhase {
        /**
         * Default on first install. Suspicion accumulates but does not trigger pursuit.
         */
        OBSERVING,
        /**
         * Threat threshold reached; the hunt has begun.
         * Once HUNTING is set it never returns to OBSERVING.
         */
        HUNTING
    }

    /**
     * Only registerThreatDetected changes this, and only toward HUNTING.
     */
    private BehaviorPhase behaviorPhase = BehaviorPhase.OBSERVING;

    private UUID mainTargetId = null;

    // Tunable constants:
    // Suspicion threshold — at or above this while HUNTING, the entity is over
    // the chase threshold.
    private static final float SUSPICION_THRESHOLD = 45.0f;

    // The suspicion level at which the OBSERVING phase transitions to HUNTING.
    private static final float HUNT_PHASE_SUSPICION_THRESHOLD = 8.0f;

    // Amount removed from suspicion per decaySuspicion() call.
    private static final float SUSPICION_DECAY_PER_TICK = 0.02f;

    // Split-perspective cooldown timestamps.
    // Track A: last real-time millis a Track A lore fragment was shown to this player.
    // Track B: last real-time millis a Track B lore fragment was shown to this player.
    // The two tracks are stored independently.
    private long splitPerspectiveTrackALastMillis = 0L;
    private long splitPerspectiveTrackBLastMillis = 0L;

    // Real-time millis of the last passive memory decay pass. 0 = never ticked.
    private long lastMemoryDecayMillis = 0L;

    // Familiarity score [0.0, 100.0].
    // Computed from habit certainty, location and session stability, memory richness,
    // minus an absence penalty. Blended slowly toward the recomputed target each time
    // recomputeFamiliarity() is called.
    private float familiarity = 0.0f;

    // ── Fake advancement deduplication ─────────────────────────────
    //
    // Tracks which FakeType enum names have already been triggered for this world.
    private final java.util.Set<String> firedFakeAdvancements = new java.util.HashSet<>();

    public boolean hasFiredFakeAdvancement(NexulvorrathFakeAdvancement.FakeType type) {
        // Entries are stored by enum constant name, so renaming a FakeType makes it count as not
        // yet fired.
        return firedFakeAdvancements.contains(type.name());
    }

    public void markFakeAdvancementFired(NexulvorrathFakeAdvancement.FakeType type) {
        firedFakeAdvancements.add(type.name());
        setDirty();
    }


    // One-shot fixed memory.
    // Set to true the first time the anniversary memory fires. Never resets.
    private boolean anniversaryMemoryFired = false;

    // IntentEngine state.
    // null when no intent is active.
    private NexulvorrathIntentEngine.IntentType currentIntent = null;

    // Interaction density tracking (resets every 12,000 ticks)
    private int recentWindowTicks = 0;
    private static final int RECENT_WINDOW_LENGTH_TICKS = 12000; // 10 minutes

    private float suspicion = 0.0f;
    private long intentLastFiredMillis = 0L; // Real-time millis of the last intent execution.
    private long intentSuppressUntilMillis = 0L; // Real-time millis until suppression ends.

    // Stress Budget System
    //
    // The entity tracks recent significant events. When too many happen in a short
    // window, event density is reduced and eventually a quiet period begins.
    //
    // systemStability [0.0, 1.0], clamped on set.
    //
    // recentStressEvents: epoch-millis timestamps (most-recent last).
    //   Only events less than 48 hours old are retained.
    //
    // recentNoveltyCategories: which distinct event categories appeared this novelty window.
    //   Cleared when the window is older than 7 days.
    //
    // quietPeriodUntilMillis: epoch-millis after which normal interaction resumes.
    //   Zero means the quiet period is inactive.
    private float systemStability = 0.50f;
    /**
     * addLast with the current time keeps entries oldest first.
     */
    private final java.util.Deque<Long> recentStressEvents = new java.util.ArrayDeque<>();
    private final java.util.Set<String> recentNoveltyCategories = new java.util.HashSet<>();
    private long noveltyWindowStartMillis = 0L;
    private long quietPeriodUntilMillis = 0L;

    // -------------------------------------------------------------------------
    // Player Modeling
    //
    // longTermCounts: cumulative long-term counts keyed by ActivityCategory.
    // recentCounts:   counts within the current recent window.
    //   Resets when recentWindowTicks hits 12,000 (~10 minutes).
    // -------------------------------------------------------------------------
    private final Map<ActivityCategory, Integer> longTermCounts = new EnumMap<>(ActivityCategory.class);
    private final Map<ActivityCategory, Integer> recentCounts   = new EnumMap<>(ActivityCategory.class);

    /**
     * Every category is seeded with zero so both maps always hold all keys. The loader,
     * getRecentCount and the dominant-activity queries rely on that.
     */
    public NexulvorrathSavedData() {
        for (ActivityCategory cat : ActivityCategory.values()) {
            longTermCounts.put(cat, 0);
            recentCounts.put(cat, 0);
        }
    }

    public State getState() {
        return state;
    }

    /**
     * This is true only before the first spawn. After markSpawned or markDefeated it stays false
     * within this class.
     */
    public boolean canSpawn() {
        return state == State.NOT_YET_SPAWNED;
    }

    public UUID getMainTargetId() {
        return mainTargetId;
    }

    // Suspicion is initialised in the field declaration above.

    /**
     * Adds to suspicion, capped at 100.
     */
    public void addSuspicion(float amount) {
        suspicion = Math.min(100f, suspicion + amount);
        setDirty();
    }

    public void decaySuspicion() {
        if (suspicion > 0f) {
            // Each call removes 0.02, so draining from the cap of 100 takes 5,000 calls.
            suspicion = Math.max(0f, suspicion - SUSPICION_DECAY_PER_TICK);
            setDirty();
        }
    }

    public float getSuspicion() {
        return suspicion;
    }

    /** True while HUNTING and suspicion is at or above the chase threshold. */
    public boolean isOverChaseThreshold() {
        // The chase threshold of 45 counts only in HUNTING. In OBSERVING this returns false at any
        // suspicion level.
        return behaviorPhase == BehaviorPhase.HUNTING && suspicion >= SUSPICION_THRESHOLD;
    }

    // -------------------------------------------------------------------------
    // Phase state accessors
    // -------------------------------------------------------------------------

    /** Returns the current behavior phase (OBSERVING or HUNTING). */
    public BehaviorPhase getBehaviorPhase() {
        return behaviorPhase;
    }

    /**
     * Returns true while the entity is in OBSERVING phase (no threat yet registered).
     */
    public boolean isObserving() {
        return behaviorPhase == BehaviorPhase.OBSERVING;
    }

    /**
     * Call whenever the player does something the world notices.
     *
     * <p>Does nothing while already HUNTING. Otherwise raises suspicion, and if this
     * crosses the hunt threshold, transitions to HUNTING.
     *
     * <p>Once HUNTING is set it is never reverted ({@link #partialSuspicionReset()}
     * only lowers suspicion).
     */
    public void registerThreatDetected() {
        // Once HUNTING is set, this method adds nothing; addSuspicion still raises suspicion.
        if (behaviorPhase == BehaviorPhase.HUNTING) {
            return;
        }

        // Each call adds a random amount in [5, 10). From zero, a roll above 0.6 crosses the hunt
        // threshold of 8 at once; a roll of 0.7 gives 8.5. Two calls with no decay between them
        // always cross it, since together they add at least 10.
        suspicion = Math.min(100f, suspicion + (5f + (float) Math.random() * 5f));

        if (suspicion >= HUNT_PHASE_SUSPICION_THRESHOLD) {
            behaviorPhase = BehaviorPhase.HUNTING;
        }

        setDirty();
    }

    /**
     * Partial mercy reset.
     *
     * <p>Halves suspicion without returning the phase to OBSERVING.
     */
    public void partialSuspicionReset() {
        // The phase is untouched. Suspicion of 60 drops to 30, below the chase threshold of 45,
        // while HUNTING stays set, so a later rise brings the chase back.
        suspicion *= 0.5f;
        setDirty();
    }

    // -------------------------------------------------------------------------
    // Player Modeling API
    // -------------------------------------------------------------------------

    /**
     * Record one observable player action into both long-term and recent counts.
     */
    public void recordActivity(ActivityCategory category) {
        longTermCounts.merge(category, 1, Integer::sum);
        recentCounts.merge(category, 1, Integer::sum);
        setDirty();
    }

    /**
     * Increment the recent-window tick counter and reset the recent counts if the window is full.
     */
    public void tickProfileWindow() {
        recentWindowTicks++;
        // Twelve thousand ticks is ten minutes at 20 ticks per second. Only the reset marks the
        // data dirty, so a partial tick count is written only when some other change is saved.
        if (recentWindowTicks >= RECENT_WINDOW_LENGTH_TICKS) {
            recentWindowTicks = 0;
            for (ActivityCategory cat : ActivityCategory.values()) {
                recentCounts.put(cat, 0);
            }
            setDirty();
        }
    }

    /**
     * Returns the ActivityCategory with the highest recent count.
     * Falls back to {@link ActivityCategory#IDLING} if there are no entries.
     */
    public ActivityCategory getDominantRecentActivity() {
        // Stream.max keeps the earlier entry on ties, and the EnumMap iterates in declaration
        // order, so ties go to the category declared first. An all-zero window therefore yields
        // MINING. The IDLING fallback applies only to an empty map, and the constructor always
        // fills every category.
        return recentCounts.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse(ActivityCategory.IDLING);
    }

    /**
     * Returns the ActivityCategory with the highest long-term count.
     * Falls back to {@link ActivityCategory#IDLING} if there are no entries.
     */
    public ActivityCategory getDominantLongTermActivity() {
        // Same tie rule as the recent version: with no recorded activity this returns MINING, not
        // IDLING.
        return longTermCounts.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse(ActivityCategory.IDLING);
    }

    public int getRecentCount(ActivityCategory category) {
        return recentCounts.getOrDefault(category, 0);
    }


    // -------------------------------------------------------------------------
    // Split-perspective cooldown accessors
    // -------------------------------------------------------------------------

    /** Real-time millis of the last Track A lore fragment shown to the player. 0 = never. */
    public long getSplitPerspectiveTrackALastMillis() {
        return splitPerspectiveTrackALastMillis;
    }

    /** Real-time millis of the last Track B lore fragment shown to the player. 0 = never. */
    public long getSplitPerspectiveTrackBLastMillis() {
        return splitPerspectiveTrackBLastMillis;
    }

    /**
     * Record that a Track A lore fragment was shown to the player.
     */
    public void setSplitPerspectiveTrackALastMillis(long millis) {
        this.splitPerspectiveTrackALastMillis = millis;
        setDirty();
    }

    /**
     * Record that a Track B lore fragment was shown to the player.
     */
    public void setSplitPerspectiveTrackBLastMillis(long millis) {
        this.splitPerspectiveTrackBLastMillis = millis;
        setDirty();
    }

    /** Real-time millis of the last passive memory decay pass. 0 = never. */
    public long getLastMemoryDecayMillis() {
        return lastMemoryDecayMillis;
    }

    public void setLastMemoryDecayMillis(long millis) {
        this.lastMemoryDecayMillis = millis;
        setDirty();
    }

    // ── Familiarity ───────────────────────────────────────────────

    /**
     * Returns the current familiarity score [0.0, 100.0].
     * 0 = complete stranger. 100 = deeply known.
     * <p>See {@link #recomputeFamiliarity} for the formula.
     */
    public float getFamiliarity() {
        return familiarity;
    }

    public void setFamiliarity(float familiarity) {
        this.familiarity = familiarity;
        setDirty();
    }

    public boolean isAnniversaryMemoryFired() {
        return anniversaryMemoryFired;
    }

    // ── Combat challenge ─────────────────────────────────────────

    /**
     * Number of recorded attacks. Persists across restarts.
     */
    private int attackCount = 0;

    public int getAttackCount() { return attackCount; }

    public void incrementAttackCount() {
        attackCount++;
        setDirty();
    }

    // ── Curiosity / Obsession ─────────────────────────────────────
    //
    // Curiosity represents how "interested" Nexulvorrath is in the player right now.
    //
    // Range: [0.0, 100.0]
    //   0–20  : Dormant
    //   21–60 : Interested
    //   61–85 : Puzzled
    //   86+   : Fixated
    private float curiosity = 0.0f;

    public float getCuriosity() { return curiosity; }

    /**
     * Add to curiosity, capped at 100.
     */
    public void addCuriosity(float amount) {
        curiosity = Math.min(100.0f, curiosity + amount);
        setDirty();
    }

    /** Decay curiosity by one base step, not below 0. */
    public void decayCuriosity() {
        // Each call removes one point, so it takes 100 calls to reach zero from the cap of 100.
        if (curiosity > 0.0f) {
            curiosity = Math.max(0.0f, curiosity - 1.0f);
            setDirty();
        }
    }

    /** Returns true when curiosity is 60 or above. */
    public boolean isHighCuriosity() {
        // This uses 60, while the PUZZLED tier starts at 61, so 60.5 counts as high curiosity but
        // its tier is INTERESTED. The 60 cut matches the curiosity check for INTRUSIVE in
        // computeRelationshipTier.
        return curiosity >= 60.0f;
    }

    /** Returns the qualitative curiosity tier for the current curiosity value. */
    public CuriosityTier getCuriosityTier() {
        // Checks run from the top down on a float, so values between 20 and 21, such as 20.5, are
        // still DORMANT.
        if (curiosity >= 86.0f) return CuriosityTier.FIXATED;
        if (curiosity >= 61.0f) return CuriosityTier.PUZZLED;
        if (curiosity >= 21.0f) return CuriosityTier.INTERESTED;
        return CuriosityTier.DORMANT;
    }

    public enum CuriosityTier {
        DORMANT, INTERESTED, PUZZLED, FIXATED
    }

    // ── Relationship Mode ──────────────────────────────────────────

    /**
     * The four paths the Nexulvorrath-player relationship can evolve toward.
     * These are computed, not stored.
     */
    public enum RelationshipTier {
        /** High familiarity, low aggression and few boundary crossings. */
        CURIOUS,
        /** Default when no other tier applies. */
        NEUTRAL,
        /** Elevated curiosity, moderate aggression or several boundary crossings. */
        INTRUSIVE,
        /** High aggression or many boundary crossings. */
        HOSTILE
    }

    /**
     * Compute the relationship tier from an explicit list of signals.
     * {@link #getRelationshipTier()} uses this internally.
     *
     * <p>Decision priority: HOSTILE > INTRUSIVE > CURIOUS > NEUTRAL.
     *
     * @param familiarity   0–100 score
     * @param curiosity     0–100 score
     * @param aggressionScore fight/boundary violation count (caller-defined scale)
     * @param boundaryScore   boundary crossing count
     */
    public static RelationshipTier computeRelationshipTier(float familiarity, float curiosity,
                                                           float aggressionScore, float boundaryScore) {
        // HOSTILE: sustained aggression or repeated boundary violations
        if (aggressionScore >= 10.0f || boundaryScore >= 8.0f) {
            // Checks run from most to least severe and the first match wins, so aggression 12
            // gives HOSTILE even with familiarity 90.
            return RelationshipTier.HOSTILE;
        }
        // INTRUSIVE: curiosity is dominant OR boundaries have been crossed several times
        if (aggressionScore >= 5.0f || boundaryScore >= 4.0f || curiosity >= 60.0f) {
            return RelationshipTier.INTRUSIVE;
        }
        // CURIOUS: familiar, not aggressive, few boundary crossings
        if (familiarity >= 50.0f && aggressionScore < 3.0f && boundaryScore < 2.0f) {
            return RelationshipTier.CURIOUS;
        }
        return RelationshipTier.NEUTRAL;
    }

    /**
     * The player's current relationship tier, derived from familiarity and curiosity
     * with aggression and boundary scores of zero. Not persisted.
     */
    public RelationshipTier getRelationshipTier() {
        // Aggression and boundary are passed as zero, so HOSTILE is never returned here. Curiosity
        // of 60 or more gives INTRUSIVE before familiarity is checked; familiarity 70 with
        // curiosity 65 is INTRUSIVE.
        return computeRelationshipTier(familiarity, curiosity, 0.0f, 0.0f);
    }

    private boolean directionalHintGiven = false;

    /**
     * Returns true once {@link #markDirectionalHintGiven()} has been called.
     * The one-time behavioral hint should only be sent once per world save.
     */
    public boolean isDirectionalHintGiven() {
        return directionalHintGiven;
    }

    public void markDirectionalHintGiven() {
        this.directionalHintGiven = true;
        setDirty();
    }

    // ── Echo Summon ───────────────────────────────────────────────

    private int summonCopyCount = 0;

    // ── Summon acknowledgment ────────────────────────────────────

    /** True once a response to the summon event has been recorded. */
    private boolean summonAcknowledged = false;

    /** Number of echo summon copies recorded. Persists. */
    public int getSummonCopyCount() { return summonCopyCount; }

    public void incrementSummonCopyCount() {
        summonCopyCount++;
        setDirty();
    }

    public boolean isSummonAcknowledged() { return summonAcknowledged; }

    public void markSummonAcknowledged() {
        summonAcknowledged = true;
        setDirty();
    }

    // ── The System Makes Mistakes ──────────────────────────────────────

    /**
     * Pending correction claim, if any.
     * Null means no pending correction. Cleared when the correction fires.
     */
    private String pendingCorrectionClaim  = null;
    private long   correctionEligibleMillis = 0L;

    public boolean hasPendingCorrection() { return pendingCorrectionClaim != null; }
    public String  getPendingCorrectionClaim() { return pendingCorrectionClaim; }

    /** True if the correction delay has elapsed and it can fire. */
    public boolean isCorrectionEligible() {
        // This compares against the wall clock, so the delay keeps running while the server is
        // off.
        return pendingCorrectionClaim != null
                && System.currentTimeMillis() >= correctionEligibleMillis;
    }

    /**
     * Queues a correction against {@code claim} with a delay in [minDays, maxDays] real days.
     * Replaces any correction already pending.
     */
    public void queueCorrection(String claim, int minDelayDays, int maxDelayDays) {
        pendingCorrectionClaim  = claim;
        // The long literals keep the product in long arithmetic; a day is 86,400,000 ms. With min
        // 2 and max 5 the delay falls in [172,800,000, 432,000,000) ms. Equal bounds give an exact
        // delay, and a max below the min gives a delay between max and min.
        long min = minDelayDays * 24L * 60L * 60L * 1000L;
        long max = maxDelayDays * 24L * 60L * 60L * 1000L;
        correctionEligibleMillis = System.currentTimeMillis()
                + min + (long) (Math.random() * (max - min));
        setDirty();
    }

    /** Clears the pending correction after it fires. */
    public void consumeCorrection() {
        pendingCorrectionClaim  = null;
        correctionEligibleMillis = 0L;
        setDirty();
    }

    // ── The Record Break ──────────────────────────────────────────────

    /**
     * Real-time millis until which silent treatment is active.
     * Zero means silent treatment is inactive.
     */
    private long silentTreatmentUntilMillis = 0L;

    /**
     * Real-time millis until which the gaze hold boost is active.
     */
    private long gazeHoldBoostUntilMillis = 0L;

    /**
     * Applies the persistent effects of the own-marker break:
     * <ul>
     *   <li>Silent treatment: 3 real days</li>
     *   <li>Gaze hold boost: 7 real days</li>
     * </ul>
     * Existing later end times are kept.
     */
    public void applyOwnMarkerBreakEffects() {
        long now = System.currentTimeMillis();
        long threeDays = 3L * 24L * 60L * 60L * 1000L;
        long sevenDays = 7L * 24L * 60L * 60L * 1000L;
        // Math.max keeps whichever end is later. A second break one day after the first pushes
        // silent treatment to three days from the second break, not six days from the first.
        silentTreatmentUntilMillis = Math.max(silentTreatmentUntilMillis, now + threeDays);
        gazeHoldBoostUntilMillis   = Math.max(gazeHoldBoostUntilMillis,   now + sevenDays);
        setDirty();
    }

    /** True while the silent-treatment penalty is active. */
    public boolean isSilentTreatmentActive() {
        // This is based on the wall clock, so the penalty expires even while the server is
        // stopped.
        return System.currentTimeMillis() < silentTreatmentUntilMillis;
    }

    /** True while the extended gaze-hold boost is active. */
    public boolean isGazeHoldBoostActive() {
        return System.currentTimeMillis() < gazeHoldBoostUntilMillis;
    }

    // ── Multi-player secondary subjects ───────────────────────────────

    /**
     * Secondary subjects: other players noticed who are not the main target.
     * Stored as UUID → real-time millis when noticed.
     */
    private final java.util.Map<UUID, Long> secondarySubjects = new java.util.HashMap<>();

    public void markSecondarySubject(UUID playerId) {
        // playerId must be non-null. The current main target is never recorded as secondary.
        // Calling again for the same player overwrites the noticed time with now.
        if (playerId.equals(mainTargetId)) return;
        secondarySubjects.put(playerId, System.currentTimeMillis());
        setDirty();
    }

    public boolean isSecondarySubject(UUID playerId) {
        return secondarySubjects.containsKey(playerId);
    }

    public int getSecondarySubjectCount() {
        return secondarySubjects.size();
    }

    public Long getSecondarySubjectNoticedAt(UUID playerId) {
        return secondarySubjects.get(playerId);
    }

    public void markAnniversaryMemoryFired() {
        this.anniversaryMemoryFired = true;
        setDirty();
    }

    public NexulvorrathIntentEngine.IntentType getCurrentIntent() { return currentIntent; }
    public void setCurrentIntent(NexulvorrathIntentEngine.IntentType intent) {
        this.currentIntent = intent;
        setDirty();
    }

    public long getIntentLastFiredMillis() { return intentLastFiredMillis; }
    public void setIntentLastFiredMillis(long millis) {
        this.intentLastFiredMillis = millis;
        setDirty();
    }

    public long getIntentSuppressUntilMillis() { return intentSuppressUntilMillis; }
    public void setIntentSuppressUntilMillis(long millis) {
        this.intentSuppressUntilMillis = millis;
        setDirty();
    }

    // =========================================================================
    // Stress Budget System
    // =========================================================================

    /**
     * The current system stability value [0.0, 1.0].
     */
    public float getSystemStability() {
        return systemStability;
    }

    public void setSystemStability(float stability) {
        // The value is clamped to [0, 1], so 1.4 is stored as 1.0.
        this.systemStability = Math.max(0f, Math.min(1f, stability));
        setDirty();
    }

    /**
     * Records a stress event of the given category.
     *
     * <p>Keeps only events from the last 48 hours and tracks distinct categories
     * within a 7-day novelty window. Three or more recent events, or five or more
     * distinct categories, start a quiet period (7 days if both, 5 days for stress
     * alone, 3 days for novelty alone). An already longer quiet period is kept.
     */
    public void recordStressEvent(String category) {
        long now = System.currentTimeMillis();
        recentStressEvents.addLast(now);
        // 172,800,000 ms is 48 hours.
        long cutoff48h = now - 172800000L;
        recentStressEvents.removeIf(t -> t < cutoff48h);
        // The novelty window is fixed, not sliding. It opens at the first event after a reset and
        // is cleared as a whole once more than seven days (604,800,000 ms) have passed. A start of
        // zero means no window is open. Repeated categories count once because the store is a set.
        if (noveltyWindowStartMillis == 0L || now - noveltyWindowStartMillis > 604800000L) {
            recentNoveltyCategories.clear();
            noveltyWindowStartMillis = now;
        }
        recentNoveltyCategories.add(category);
        // The counts include the event just added and exclude pruned ones. Events at 30 hours ago,
        // 10 hours ago and now make three, which gives a five-day quiet period, or seven days if
        // five distinct categories are also in the window.
        boolean stressSaturated = recentStressEvents.size() >= 3;
        boolean noveltySaturated = recentNoveltyCategories.size() >= 5;
        if (stressSaturated || noveltySaturated) {
            long quietDays = stressSaturated && noveltySaturated ? 7L : stressSaturated ? 5L : 3L;
            long quietUntil = now + quietDays * 24L * 60L * 60L * 1000L;
            // A new quiet period never shortens one that is already running.
            if (quietUntil > quietPeriodUntilMillis) {
                quietPeriodUntilMillis = quietUntil;
            }
        }
        setDirty();
    }

    /**
     * Whether the entity is currently in a quiet period.
     */
    public boolean isInQuietPeriod() {
        return System.currentTimeMillis() < quietPeriodUntilMillis;
    }

    /**
     * Returns an event-rate multiplier [0.0–1.0] based on how many recent stress events
     * exist within the last 48 hours.
     *
     * <ul>
     *   <li>quiet period → 0.00</li>
     *   <li>0 events  → 1.0 (full rate)</li>
     *   <li>1 event   → 0.60</li>
     *   <li>2 events  → 0.30</li>
     *   <li>3+ events → 0.00</li>
     * </ul>
     */
    public float getStressMultiplier() {
        // A quiet period overrides the event count and forces zero.
        if (isInQuietPeriod()) return 0f;
        long cutoff48h = System.currentTimeMillis() - 172800000L;
        // Events are pruned only inside recordStressEvent, so the deque can still hold entries
        // older than 48 hours. This filter keeps those stale entries out of the count.
        int recent = (int) recentStressEvents.stream().filter(t -> t >= cutoff48h).count(); // only the last 48h count
        if (recent == 0) return 1.0f;
        if (recent == 1) return 0.60f;
        if (recent == 2) return 0.30f;
        return 0f; // 3+ → suppressed
    }

    /**
     * Returns how many days remain in the current quiet period (0.0 if not in quiet period).
     */
    public float getQuietPeriodDaysRemaining() {
        long remaining = quietPeriodUntilMillis - System.currentTimeMillis();
        if (remaining <= 0L) return 0f;
        // There are 86,400,000 ms in a day, so 129,600,000 ms remaining reads as 1.5.
        return remaining / 86_400_000f;
    }

    // =========================================================================
    // Behavioral Memory Expression
    //
    // Familiarity is expressed as a qualitative tier derived from the current
    // familiarity score.
    // =========================================================================

    /**
     * Qualitative familiarity tier.
     *
     * <ul>
     *   <li>{@code UNKNOWN}</li>
     *   <li>{@code OBSERVED}</li>
     *   <li>{@code RECOGNIZED}</li>
     *   <li>{@code UNDERSTOOD}</li>
     *   <li>{@code REMEMBERED}</li>
     * </ul>
     */
    public enum FamiliarityTier {
        UNKNOWN,
        OBSERVED,
        RECOGNIZED,
        UNDERSTOOD,
        REMEMBERED
    }

    /**
     * Returns this player's current familiarity tier, derived from {@link #familiarity}.
     *
     * <p>Thresholds:
     * <ul>
     *   <li>&lt; 20    → UNKNOWN</li>
     *   <li>20 – 39.9  → OBSERVED</li>
     *   <li>40 – 59.9  → RECOGNIZED</li>
     *   <li>60 – 79.9  → UNDERSTOOD</li>
     *   <li>80+        → REMEMBERED</li>
     * </ul>
     */
    public FamiliarityTier getFamiliarityTier() {
        if (familiarity < 20f) return FamiliarityTier.UNKNOWN;
        if (familiarity < 40f) return FamiliarityTier.OBSERVED;
        if (familiarity < 60f) return FamiliarityTier.RECOGNIZED;
        if (familiarity < 80f) return FamiliarityTier.UNDERSTOOD;
        return FamiliarityTier.REMEMBERED;
    }


    /**
     * Recomputes {@link #familiarity} from the habit, memory and offline data stores.
     *
     * <p>Formula:
     * <ul>
     *   <li><b>Habit certainty (0–30 pts):</b> average certainty × recency score across
     *       all reliable habits.</li>
     *   <li><b>Location stability (0–20 pts):</b> inverse of average neglect score of the
     *       top neglected chunks, blended with logout stability when available.</li>
     *   <li><b>Session stability (0–15 pts):</b> certainty × recency of the session-length
     *       habit once it has at least 3 samples.</li>
     *   <li><b>Memory richness (0–15 pts):</b> event count (up to 20) scaled by average
     *       event confidence.</li>
     *   <li><b>Excessive absence penalty (−20 pts):</b> squared offline ratio (total offline /
     *       time since world first seen).</li>
     * </ul>
     *
     * <p>The new score is blended with the old score using a slow factor so no single
     * call can cause a large spike.
     *
     * @param habitData       All three data stores must be non-null.
     */
    public void recomputeFamiliarity(
            net.selberix.nexulvorrath.data.NexulvorrathHabitData habitData,
            net.selberix.nexulvorrath.data.NexulvorrathMemoryData memoryData,
            net.selberix.nexulvorrath.data.NexulvorrathOfflineData offlineData,
            UUID playerId) {

        // ── Habit certainty ────────────────────────────────────────────────────────
        java.util.List<net.selberix.nexulvorrath.data.NexulvorrathHabitData.HabitPattern> reliableHabits =
                habitData.getReliableHabits(playerId);
        float routineStrength = 0f;
        if (!reliableHabits.isEmpty()) {
            float sum = 0f;
            for (var h : reliableHabits) sum += h.certainty * h.getRecencyScore();
            // This is the average of certainty × recency over the reliable habits, capped at 1. An
            // empty list leaves it at zero.
            routineStrength = Math.min(1f, sum / reliableHabits.size());
        }

        // ── Routine stability (low neglect = consistent location) ─────────────────
        java.util.List<net.minecraft.world.level.ChunkPos> neglected =
                memoryData.getTopNeglectedChunks(playerId, 5);
        // With no neglected chunks the average stays 0, so location stability is 1 and contributes
        // the full 20 points before any logout blend. A player with no data at all still gets a
        // raw score of 20 minus the absence penalty.
        float avgNeglect = 0f;
        if (!neglected.isEmpty()) {
            float sum = 0f;
            for (var chunk : neglected) sum += memoryData.getNeglectScore(playerId, chunk);
            // Average neglect is capped at 150 and scaled to [0, 1]. An average of 75 gives 0.5,
            // so location stability is 0.5 and worth 10 points.
            avgNeglect = Math.min(150f, sum / neglected.size()) / 150f;
        }
        // Stability = inverse of neglect. High neglect = inconsistent = unstable.
        float locationStability = 1f - avgNeglect;

        // Factor in logout stability when available (negative means no data).
        float logoutStab = habitData.getLogoutStability(playerId);
        // A negative value means there is no logout data, and the positional value is used alone.
        if (logoutStab >= 0f) {
            // 50/50 blend so positional and temporal stability are equally weighted.
            locationStability = (locationStability + logoutStab) * 0.5f;
        }

        // ── Session-length stability (habit certainty) ────────────────────────────
        net.selberix.nexulvorrath.data.NexulvorrathHabitData.HabitPattern sessionHabit =
                habitData.getHabit(playerId,
                        net.selberix.nexulvorrath.data.NexulvorrathHabitData.HabitType.SESSION_LENGTH);
        float sessionStability = 0f;
        // Fewer than three samples leaves session stability at zero.
        if (sessionHabit != null && sessionHabit.buffer.size() >= 3) {
            sessionStability = sessionHabit.certainty * sessionHabit.getRecencyScore();
        }

        // ── Memory richness ───────────────────────────────────────────────────────
        float avgConf = memoryData.getAverageEventConfidence(playerId);
        int eventCount = memoryData.getEventLog(playerId).size();
        // The event count saturates at 20. Ten events at an average confidence of 0.8 give 0.5 ×
        // 0.8 = 0.4, worth 6 points.
        float memoryRichness = Math.min(1f, eventCount / 20f) * avgConf;

        // ── Excessive absence penalty ─────────────────────────────────────────────
        long totalOffline = offlineData.getTotalOfflineMillis();
        long worldAge     = memoryData.getRealMillisSinceWorldFirstSeen();
        float absencePenalty = 0f;
        // A world age of zero or less skips the penalty, which avoids a division by zero.
        if (worldAge > 0L) {
            // The ratio is capped at 1 and then squared. Being offline half the time gives 0.25, a
            // 5-point penalty; being offline the whole time gives the full 20.
            float offlineRatio = Math.min(1f, (float) totalOffline / worldAge);
            // Penalty ramps up quadratically.
            absencePenalty = offlineRatio * offlineRatio;
        }

        // ── Compute raw score from contributions ──────────────────────────────────
        float raw = (routineStrength   * 30f)   // 0–30
                + (locationStability * 20f)   // 0–20
                + (sessionStability  * 15f)   // 0–15
                + (memoryRichness    * 15f)   // 0–15
                - (absencePenalty    * 20f);  // penalty up to −20

        // Smooth blend toward new recomputed target (factor 0.05 — very slow).
        float target = Math.max(0f, Math.min(100f, raw));
        // NaN guard: never propagate NaN into familiarity — would corrupt all tier/score checks.
        if (!Float.isFinite(target)) return;
        // This moves 5% of the gap per call. Familiarity 20 with a target of 60 becomes 22. The
        // gap shrinks by a factor of 0.95 each call, so about 14 calls halve it.
        float delta  = target - familiarity;
        familiarity += delta * 0.05f;
        familiarity  = Math.max(0f, Math.min(100f, familiarity));

        setDirty();
    }

    // -------------------------------------------------------------------------
    // API used by spawn/control code
    // -------------------------------------------------------------------------

    public void markSpawned(UUID mainTargetId) {
        // This sets the target directly without moving any earlier target to the secondary list,
        // unlike reassignMainTarget.
        this.state = State.ALIVE;
        this.mainTargetId = mainTargetId;
        setDirty();
    }

    // ── Target switching ────────────────────────

    /** The previous main target UUID — non-null only after at least one switch. */
    private UUID previousMainTargetId = null;
    private long lastTargetSwitchMillis = 0L;

    /**
     * Reassign the main target to another player.
     * The previous main target becomes a secondary subject.
     *
     * <p>This does not change the behavior phase.
     */
    public void reassignMainTarget(UUID newMainTargetId) {
        // Record previous target as a secondary subject
        if (mainTargetId != null) {
            // The old target is added to the secondary list before the new one is removed from it.
            // Reassigning to the current target therefore leaves it main, not secondary, while
            // still recording it as the previous target.
            previousMainTargetId = mainTargetId;
            secondarySubjects.put(mainTargetId, System.currentTimeMillis());
        }
        mainTargetId = newMainTargetId;
        // The wall-clock time of this switch is stored even when the target is unchanged.
        lastTargetSwitchMillis = System.currentTimeMillis();

        // If the new target was previously a secondary subject, remove it from
        // the secondary list (it is now the main target)
        secondarySubjects.remove(newMainTargetId);
        setDirty();
    }

    public UUID getPreviousMainTargetId() { return previousMainTargetId; }
    public long getLastTargetSwitchMillis() { return lastTargetSwitchMillis; }

    public void markDefeated() {
        this.state = State.DEFEATED;
        setDirty();
    }

    // -------------------------------------------------------------------------
    // Persistence
    // -------------------------------------------------------------------------

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Enums are saved by name, so renaming a constant makes load use its fallback.
        tag.putString("state", state.name());
        tag.putString("behaviorPhase", behaviorPhase.name());
        tag.putFloat("suspicion", suspicion);
        // Null UUIDs are left out, and load checks with hasUUID, so a missing key restores null.
        if (mainTargetId != null) tag.putUUID("mainTargetId", mainTargetId);
        if (previousMainTargetId != null) tag.putUUID("previousMainTargetId", previousMainTargetId);
        tag.putLong("lastTargetSwitchMillis", lastTargetSwitchMillis);

        CompoundTag longTermTag = new CompoundTag();
        for (Map.Entry<ActivityCategory, Integer> entry : longTermCounts.entrySet()) {
            longTermTag.putInt(entry.getKey().name(), entry.getValue());
        }
        tag.put("longTermCounts", longTermTag);

        CompoundTag recentTag = new CompoundTag();
        for (Map.Entry<ActivityCategory, Integer> entry : recentCounts.entrySet()) {
            recentTag.putInt(entry.getKey().name(), entry.getValue());
        }
        tag.put("recentCounts", recentTag);
        tag.putInt("recentWindowTicks", recentWindowTicks);

        // Split-perspective cooldowns
        tag.putLong("splitPerspectiveTrackALastMillis", splitPerspectiveTrackALastMillis);
        tag.putLong("splitPerspectiveTrackBLastMillis", splitPerspectiveTrackBLastMillis);

        // Passive memory decay
        tag.putLong("lastMemoryDecayMillis", lastMemoryDecayMillis);

        // Familiarity score
        tag.putFloat("familiarity", familiarity);

        // Combat challenge and curiosity
        tag.putInt("attackCount", attackCount);
        tag.putFloat("curiosity", curiosity);

        // Anniversary memory one-shot flag
        tag.putBoolean("anniversaryMemoryFired", anniversaryMemoryFired);

        // IntentEngine state
        if (currentIntent != null) {
            tag.putString("currentIntent", currentIntent.name());
        }
        tag.putLong("intentLastFiredMillis", intentLastFiredMillis);
        tag.putLong("intentSuppressUntilMillis", intentSuppressUntilMillis);

        // Stress Budget System
        tag.putFloat("systemStability", systemStability);
        tag.putLong("quietPeriodUntilMillis", quietPeriodUntilMillis);
        tag.put("recentStressEvents", new net.minecraft.nbt.LongArrayTag(
                recentStressEvents.stream().mapToLong(Long::longValue).toArray()));
        net.minecraft.nbt.ListTag noveltyList = new net.minecraft.nbt.ListTag();
        for (String s : recentNoveltyCategories) noveltyList.add(net.minecraft.nbt.StringTag.valueOf(s));
        tag.put("recentNoveltyCategories", noveltyList);
        tag.putLong("noveltyWindowStartMillis", noveltyWindowStartMillis);

        // Directional hint one-shot flag
        tag.putBoolean("directionalHintGiven", directionalHintGiven);

        // Echo summon state
        tag.putInt("summonCopyCount", summonCopyCount);
        tag.putBoolean("summonAcknowledged", summonAcknowledged);

        // Pending correction
        if (pendingCorrectionClaim != null) {
            // The eligibility time is written only with a pending claim, and load reads the two
            // together.
            tag.putString("pendingCorrectionClaim", pendingCorrectionClaim);
            tag.putLong("correctionEligibleMillis", correctionEligibleMillis);
        }

        // Silent treatment and gaze hold boost
        tag.putLong("silentTreatmentUntilMillis", silentTreatmentUntilMillis);
        tag.putLong("gazeHoldBoostUntilMillis", gazeHoldBoostUntilMillis);

        // Secondary subjects
        net.minecraft.nbt.ListTag secondaries = new net.minecraft.nbt.ListTag();
        for (Map.Entry<java.util.UUID, Long> e : secondarySubjects.entrySet()) {
            net.minecraft.nbt.CompoundTag entry = new net.minecraft.nbt.CompoundTag();
            entry.putUUID("id", e.getKey());
            entry.putLong("noticedAt", e.getValue());
            secondaries.add(entry);
        }
        tag.put("secondarySubjects", secondaries);

        // Fired fake advancements
        net.minecraft.nbt.ListTag advList = new net.minecraft.nbt.ListTag();
        for (String s : firedFakeAdvancements) advList.add(net.minecraft.nbt.StringTag.valueOf(s));
        tag.put("firedFakeAdvancements", advList);

        return tag;
    }

    private static NexulvorrathSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        NexulvorrathSavedData data = new NexulvorrathSavedData();

        if (tag.contains("state")) {
            try {
                // An unknown or renamed state name falls back to NOT_YET_SPAWNED, which makes
                // canSpawn return true again.
                data.state = State.valueOf(tag.getString("state"));
            } catch (IllegalArgumentException ignored) {
                data.state = State.NOT_YET_SPAWNED;
            }
        }

        if (tag.contains("behaviorPhase")) {
            try {
                // An unknown phase falls back to OBSERVING. This is the only path in this class on
                // which a HUNTING phase is not kept.
                data.behaviorPhase = BehaviorPhase.valueOf(tag.getString("behaviorPhase"));
            } catch (IllegalArgumentException ignored) {
                data.behaviorPhase = BehaviorPhase.OBSERVING;
            }
        }

        // Keys missing from older saves leave the constructor defaults in place.
        if (tag.contains("suspicion"))      data.suspicion = tag.getFloat("suspicion");
        if (tag.hasUUID("mainTargetId"))    data.mainTargetId = tag.getUUID("mainTargetId");
        if (tag.hasUUID("previousMainTargetId")) data.previousMainTargetId = tag.getUUID("previousMainTargetId");
        if (tag.contains("lastTargetSwitchMillis")) data.lastTargetSwitchMillis = tag.getLong("lastTargetSwitchMillis");

        // Player Modeling counts
        if (tag.contains("longTermCounts")) {
            CompoundTag longTermTag = tag.getCompound("longTermCounts");
            for (ActivityCategory cat : ActivityCategory.values()) {
                // Categories absent from the tag keep the zero set by the constructor. Names in
                // the tag that match no category are ignored.
                if (longTermTag.contains(cat.name())) {
                    data.longTermCounts.put(cat, longTermTag.getInt(cat.name()));
                }
            }
        }
        if (tag.contains("recentCounts")) {
            CompoundTag recentTag = tag.getCompound("recentCounts");
            for (ActivityCategory cat : ActivityCategory.values()) {
                if (recentTag.contains(cat.name())) {
                    data.recentCounts.put(cat, recentTag.getInt(cat.name()));
                }
            }
        }
        if (tag.contains("recentWindowTicks")) {
            data.recentWindowTicks = tag.getInt("recentWindowTicks");
        }

        // Split-perspective cooldowns
        if (tag.contains("splitPerspectiveTrackALastMillis")) {
            data.splitPerspectiveTrackALastMillis = tag.getLong("splitPerspectiveTrackALastMillis");
        }
        if (tag.contains("splitPerspectiveTrackBLastMillis")) {
            data.splitPerspectiveTrackBLastMillis = tag.getLong("splitPerspectiveTrackBLastMillis");
        }

        // Passive memory decay
        if (tag.contains("lastMemoryDecayMillis")) {
            data.lastMemoryDecayMillis = tag.getLong("lastMemoryDecayMillis");
        }


        // Familiarity score
        if (tag.contains("familiarity")) {
            data.familiarity = tag.getFloat("familiarity");
        }

        // Combat challenge and curiosity
        if (tag.contains("attackCount")) data.attackCount = tag.getInt("attackCount");
        if (tag.contains("curiosity"))   data.curiosity = tag.getFloat("curiosity");

        // Anniversary memory
        if (tag.contains("anniversaryMemoryFired")) {
            data.anniversaryMemoryFired = tag.getBoolean("anniversaryMemoryFired");
        }

        // IntentEngine state
        if (tag.contains("currentIntent")) {
            try {
                data.currentIntent = net.selberix.nexulvorrath.entity.NexulvorrathIntentEngine.IntentType
                        .valueOf(tag.getString("currentIntent"));
            } catch (IllegalArgumentException ignored) {
                // An unknown intent name loads as no active intent.
                data.currentIntent = null;
            }
        }
        if (tag.contains("intentLastFiredMillis")) {
            data.intentLastFiredMillis = tag.getLong("intentLastFiredMillis");
        }
        if (tag.contains("intentSuppressUntilMillis")) {
            data.intentSuppressUntilMillis = tag.getLong("intentSuppressUntilMillis");
        }

        // Stress Budget System
        if (tag.contains("systemStability")) {
            // The value is assigned without the clamp that setSystemStability applies.
            data.systemStability = tag.getFloat("systemStability");
        }
        if (tag.contains("quietPeriodUntilMillis")) {
            data.quietPeriodUntilMillis = tag.getLong("quietPeriodUntilMillis");
        }
        // getLongArray gives an empty array when the key is missing, so older saves load with no
        // events. Saved order is kept, oldest first.
        for (long t : tag.getLongArray("recentStressEvents")) data.recentStressEvents.addLast(t);
        // 8 is the NBT string tag type; entries of any other type are not returned.
        net.minecraft.nbt.ListTag noveltyList = tag.getList("recentNoveltyCategories", 8);
        for (int i = 0; i < noveltyList.size(); i++) data.recentNoveltyCategories.add(noveltyList.getString(i));
        // A missing key reads as 0, which recordStressEvent treats as no window open.
        data.noveltyWindowStartMillis = tag.getLong("noveltyWindowStartMillis");

        // Directional hint
        if (tag.contains("directionalHintGiven")) {
            data.directionalHintGiven = tag.getBoolean("directionalHintGiven");
        }

        // Echo summon
        if (tag.contains("summonCopyCount")) {
            data.summonCopyCount = tag.getInt("summonCopyCount");
        }
        if (tag.contains("summonAcknowledged")) {
            data.summonAcknowledged = tag.getBoolean("summonAcknowledged");
        }

        // Pending correction
        if (tag.contains("pendingCorrectionClaim")) {
            data.pendingCorrectionClaim  = tag.getString("pendingCorrectionClaim");
            data.correctionEligibleMillis = tag.getLong("correctionEligibleMillis");
        }

        // Silent treatment and gaze hold boost
        if (tag.contains("silentTreatmentUntilMillis"))
            data.silentTreatmentUntilMillis = tag.getLong("silentTreatmentUntilMillis");
        if (tag.contains("gazeHoldBoostUntilMillis"))
            data.gazeHoldBoostUntilMillis = tag.getLong("gazeHoldBoostUntilMillis");

        // Secondary subjects
        if (tag.contains("secondarySubjects")) {
            // 10 is the NBT compound tag type.
            net.minecraft.nbt.ListTag secondaries = tag.getList("secondarySubjects", 10);
            for (int i = 0; i < secondaries.size(); i++) {
                net.minecraft.nbt.CompoundTag entry = secondaries.getCompound(i);
                data.secondarySubjects.put(entry.getUUID("id"), entry.getLong("noticedAt"));
            }
        }

        // Fired fake advancements
        if (tag.contains("firedFakeAdvancements")) {
            net.minecraft.nbt.ListTag advList = tag.getList("firedFakeAdvancements", 8);
            for (int i = 0; i < advList.size(); i++) {
                data.firedFakeAdvancements.add(advList.getString(i));
            }
        }

        return data;
    }
}
