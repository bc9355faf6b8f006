package net.selberix.nexulvorrath.data;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Tracks accumulated pressure and decides when Nexulvorrath launches one of its
 * rare, occasional full attacks.
 *
 * Trigger paths, any one of which can push the guardian toward an attack:
 *   1. Aggression
 *   2. Obsession
 *   3. Boundary pressure
 *   4. Predictability
 *   5. Long silence — no events at all for a meaningful real-time window
 *   6. Ritual attempts
 *
 * Path 5 ("long silence") is time-based rather than pressure-based and is
 * checked in tick(). It will enter a warning phase if the player goes
 * completely quiet.
 */
public class NexulvorrathAttackTrigger extends SavedData {

    private static final String DATA_NAME = "nexulvorrath_attack_trigger";

    // ── Threshold constants ───────────────────────────────────────────────────
    // Crossing any threshold primes a warning.

    private static final float AGGRESSION_THRESHOLD = 15f;

    private static final float OBSESSION_THRESHOLD = 20f;

    private static final float BOUNDARY_THRESHOLD = 12f;

    private static final float PREDICTABILITY_THRESHOLD = 25f;

    private static final float RITUAL_THRESHOLD = 8f;

    // ── Trigger path ─────────────────────────────────────────────────────────

    public enum TriggerPath {
        AGGRESSION, OBSESSION, BOUNDARY, PREDICTABILITY, LONG_SILENCE, RITUAL_FAILURE
    }

    // ── Scores ────────────────────────────────────────────────────────────────

    private float aggressionScore      = 0f;
    private float obsessionScore       = 0f;
    private float boundaryScore        = 0f;
    private float predictabilityScore  = 0f;
    private float ritualScore          = 0f;

    // ── Long-silence tracking ─────────────────────────────────────────────────

    private long lastEventRealMillis = System.currentTimeMillis();

    /** Real-world silence after which the long-silence path triggers */
    private static final long LONG_SILENCE_MILLIS = 20 * 24 * 60 * 60_000; // 20 days without activity

    // ── Warning phase ─────────────────────────────────────────────────────────

    private boolean warningPhaseActive = false;
    private long warningPhaseStartMillis = 0L;
    /** Duration of the warning buildup before the attack fires (real-world ms) */
    private long warningPhaseDurationMillis = 0L;

    // ── Attack eligibility gate ───────────────────────────────────────────────

    /** Has the warning phase expired and the attack is ready to fire? */
    private boolean attackEligible = false;

    /** Real-world timestamp of last completed attack — used to enforce cooldown */
    private long lastAttackRealMillis = 0L;

    /** Minimum real-world silence after an attack before another can be primed (7 days) */
    private static final long POST_ATTACK_SILENCE_MILLIS = 7L * 24 * 60 * 60_000L;

    // ── Factory / Load / Save ─────────────────────────────────────────────────

    private static final Factory<NexulvorrathAttackTrigger> FACTORY = new Factory<>(
            NexulvorrathAttackTrigger::new,
            NexulvorrathAttackTrigger::load,
            null
    );

    public static NexulvorrathAttackTrigger get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    public static NexulvorrathAttackTrigger load(CompoundTag tag, HolderLookup.Provider provider) {
        NexulvorrathAttackTrigger data = new NexulvorrathAttackTrigger();
        data.aggressionScore      = tag.getFloat("aggressionScore");
        data.obsessionScore       = tag.getFloat("obsessionScore");
        data.boundaryScore        = tag.getFloat("boundaryScore");
        data.predictabilityScore  = tag.getFloat("predictabilityScore");
        data.ritualScore          = tag.getFloat("ritualScore");
        data.lastEventRealMillis  = tag.getLong("lastEventRealMillis");
        data.warningPhaseActive   = tag.getBoolean("warningPhaseActive");
        data.warningPhaseStartMillis  = tag.getLong("warningPhaseStartMillis");
        data.warningPhaseDurationMillis = tag.getLong("warningPhaseDurationMillis");
        data.attackEligible       = tag.getBoolean("attackEligible");
        data.lastAttackRealMillis = tag.getLong("lastAttackRealMillis");
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putFloat("aggressionScore",      aggressionScore);
        tag.putFloat("obsessionScore",       obsessionScore);
        tag.putFloat("boundaryScore",        boundaryScore);
        tag.putFloat("predictabilityScore",  predictabilityScore);
        tag.putFloat("ritualScore",          ritualScore);
        tag.putLong("lastEventRealMillis",   lastEventRealMillis);
        tag.putBoolean("warningPhaseActive", warningPhaseActive);
        tag.putLong("warningPhaseStartMillis",   warningPhaseStartMillis);
        tag.putLong("warningPhaseDurationMillis", warningPhaseDurationMillis);
        tag.putBoolean("attackEligible",     attackEligible);
        tag.putLong("lastAttackRealMillis",  lastAttackRealMillis);
        return tag;
    }

    // ── Record events ────────────────────────────────────────────────────────

    public void recordAggression(float amount) {
        // Events during the post-attack silence are dropped, not queued.
        if (isInPostAttackSilence()) return;
        // Capped at twice the threshold (30 here), so a burst of events cannot build up a score
        // that decay would take far longer to clear.
        aggressionScore = Math.min(aggressionScore + amount, AGGRESSION_THRESHOLD * 2f);
        checkThresholds();
        setDirty();
    }

    public void recordObsession(float amount) {
        if (isInPostAttackSilence()) return;
        obsessionScore = Math.min(obsessionScore + amount, OBSESSION_THRESHOLD * 2f);
        checkThresholds();
        setDirty();
    }

    public void recordBoundaryViolation(float amount) {
        if (isInPostAttackSilence()) return;
        boundaryScore = Math.min(boundaryScore + amount, BOUNDARY_THRESHOLD * 2f);
        checkThresholds();
        setDirty();
    }

    public void recordPredictability(float amount) {
        if (isInPostAttackSilence()) return;
        predictabilityScore = Math.min(predictabilityScore + amount, PREDICTABILITY_THRESHOLD * 2f);
        checkThresholds();
        setDirty();
    }

    public void recordRitualAttempt() {
        if (isInPostAttackSilence()) return;
        // Each attempt adds 8, equal to the threshold, so a single attempt primes the warning
        // phase.
        ritualScore = Math.min(ritualScore + 8f, RITUAL_THRESHOLD * 2f);
        checkThresholds();
        setDirty();
    }

    /** Call on any significant player event to reset the silence clock. */
    public void recordEvent() {
        // Not gated by the post-attack silence, so the long-silence clock keeps resetting during
        // it.
        lastEventRealMillis = System.currentTimeMillis();
        setDirty();
    }

    // ── Warning phase management ─────────────────────────────────────────────

    private void checkThresholds() {
        if (warningPhaseActive || attackEligible) return; // already counting down or ready

        boolean anyPrimed =
                aggressionScore      >= AGGRESSION_THRESHOLD      ||
                obsessionScore       >= OBSESSION_THRESHOLD       ||
                boundaryScore        >= BOUNDARY_THRESHOLD        ||
                predictabilityScore  >= PREDICTABILITY_THRESHOLD  ||
                ritualScore          >= RITUAL_THRESHOLD;

        if (anyPrimed) {
            enterWarningPhase();
        }
    }

    private void enterWarningPhase() {
        warningPhaseActive = true;
        warningPhaseStartMillis = System.currentTimeMillis();
        // Warning lasts between 30 and 240 real minutes before the attack fires
        long minMillis = 30 * 60_000L;
        long maxMillis = 240 * 60_000L;
        // Uses Math.random rather than the RandomSource passed to tick. The result runs from
        // 1,800,000 to just under 14,400,000 ms.
        warningPhaseDurationMillis = minMillis + (long)(Math.random() * (maxMillis - minMillis));
        setDirty();
    }

    /**
     * Called periodically.
     * Decays scores over time, advances the warning phase and checks the long-silence threshold.
     */
    public void tick(RandomSource rand) {
        // Nothing advances or decays during the post-attack silence; consumeAttackEligibility has
        // already zeroed the scores.
        if (isInPostAttackSilence()) return;

        // Check long-silence path
        if (!warningPhaseActive && !attackEligible) {
            long silenceMillis = System.currentTimeMillis() - lastEventRealMillis;
            // The window is 1,728,000,000 ms, computed in int arithmetic. It fits below
            // Integer.MAX_VALUE, but a window over about 24.8 days would overflow before widening
            // to long.
            if (silenceMillis >= LONG_SILENCE_MILLIS) {
                // Prime the warning phase just from sustained player absence
                enterWarningPhase();
                // Returns before decay, so this call leaves the scores untouched.
                return;
            }
        }

        // Advance the warning phase clock
        if (warningPhaseActive) {
            // Once the duration has elapsed, the phase hands over to attackEligible, which stays
            // set until consumeAttackEligibility.
            long elapsed = System.currentTimeMillis() - warningPhaseStartMillis;
            if (elapsed >= warningPhaseDurationMillis) {
                warningPhaseActive = false;
                attackEligible = true;
                setDirty();
            }
        }

        // Slow passive decay on scores (soft pressure fades with time)
        aggressionScore     = Math.max(0f, aggressionScore     - 0.0001f);
        obsessionScore      = Math.max(0f, obsessionScore      - 0.0001f);
        boundaryScore       = Math.max(0f, boundaryScore       - 0.00005f);
        predictabilityScore = Math.max(0f, predictabilityScore - 0.00005f);
        ritualScore         = Math.max(0f, ritualScore         - 0.0002f);
        // Each call lowers scores by 0.00005 to 0.0002; a capped aggression score of 30 needs
        // 300,000 calls to reach 0. Marked dirty on every call, whether or not anything changed.
        setDirty();
    }

    // ── State queries ────────────────────────────────────────────────────────

    /** True during the warning phase. */
    public boolean isWarningPhaseActive() {
        return warningPhaseActive && !attackEligible;
    }

    /** True when the warning phase has expired and the attack can fire. */
    public boolean isAttackEligible() {
        return attackEligible;
    }

    /** Mark that the attack has been triggered; reset state. */
    public void consumeAttackEligibility() {
        // Stamps both clocks: the attack starts the 7-day silence and restarts the long-silence
        // count, so neither path can re-prime straight away.
        attackEligible            = false;
        warningPhaseActive        = false;
        aggressionScore           = 0f;
        obsessionScore            = 0f;
        boundaryScore             = 0f;
        predictabilityScore       = 0f;
        ritualScore               = 0f;
        lastAttackRealMillis      = System.currentTimeMillis();
        lastEventRealMillis = System.currentTimeMillis();
        setDirty();
    }

    private boolean isInPostAttackSilence() {
        // 0 means no attack has happened yet, so there is no silence to enforce.
        if (lastAttackRealMillis == 0L) return false;
        return (System.currentTimeMillis() - lastAttackRealMillis) < POST_ATTACK_SILENCE_MILLIS;
    }

    // ── Diagnostics ─────────────────────────────────────────────────────────

    public float getAggressionScore()     { return aggressionScore; }
    public float getObsessionScore()      { return obsessionScore; }
    public float getBoundaryScore()       { return boundaryScore; }
    public float getPredictabilityScore() { return predictabilityScore; }
    public float getRitualScore()         { return ritualScore; }

    public boolean isLongSilenceImminent() {
        // True from 80% of the window, which is 16 of the 20 days. The product is computed in
        // long.
        return (System.currentTimeMillis() - lastEventRealMillis) >= LONG_SILENCE_MILLIS * 80 / 100;
    }

    public long getDaysSinceLastAttack() {
        // 999 is returned when no attack has happened yet. Otherwise the result is whole days,
        // truncated.
        if (lastAttackRealMillis == 0L) return 999L;
        return (System.currentTimeMillis() - lastAttackRealMillis) / (24 * 60 * 60_000L);
    }
}
