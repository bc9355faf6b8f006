package net.selberix.nexulvorrath.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.selberix.nexulvorrath.data.NexulvorrathArmyData;
import net.selberix.nexulvorrath.data.NexulvorrathHabitData;
import net.selberix.nexulvorrath.data.NexulvorrathMemoryData;
import net.selberix.nexulvorrath.data.NexulvorrathOfflineData;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.selberix.nexulvorrath.filesystem.NexulvorrathFileSystem;
import net.minecraft.server.level.ServerLevel;

/**
 * NexulvorrathIntentEngine
 *
 * The intent engine is the behavioral heart of Nexulvorrath.
 * It is a weighted random selector over behavioral intent types.
 *
 * Weights are modulated by:
 *   - system stability (low stability → more torch, door and distortion weight)
 *   - familiarity tier
 *   - memory and habit state of the main target
 *   - active seasonal bias
 *   - curiosity — high curiosity slightly suppresses SILENCE
 *   - stressMultiplier — amplifies recontextualize, distortion, retraction and sign weights
 *
 * Suppression duration by type ensures the player develops a model before
 * supernatural behavior becomes too regular.
 *
 * Quiet period enforcement: evaluate() checks isInQuietPeriod() before any
 * weight calculation. If active, returns SILENCE with a 10-day suppression
 * and writes an INTENT_SELECTED observation (reason: "quiet_period_enforced").
 */
public class NexulvorrathIntentEngine {

    // Suppression durations per intent type (milliseconds)
    private static final long SUPPRESS_SPEAK            = 2L  * 24 * 60 * 60 * 1000; // 2 days
    private static final long SUPPRESS_PLACE_SIGN       = 5L  * 24 * 60 * 60 * 1000; // 5 days
    private static final long SUPPRESS_TORCH            = 7L  * 24 * 60 * 60 * 1000; // 7 days
    private static final long SUPPRESS_DOOR             = 3L  * 24 * 60 * 60 * 1000; // 3 days
    private static final long SUPPRESS_FILE_ONLY        = 1L  * 24 * 60 * 60 * 1000; // 1 day
    /**
     * SILENCE holds longest, so both the quiet-period path and a weighted SILENCE pick block every
     * new selection for ten days.
     */
    private static final long SUPPRESS_SILENCE          = 10L * 24 * 60 * 60 * 1000; // 10 days
    private static final long SUPPRESS_RECONTEXTUALIZE  = 7L  * 24 * 60 * 60 * 1000; // 7 days
    private static final long SUPPRESS_HABIT            = 4L  * 24 * 60 * 60 * 1000; // 4 days
    private static final long SUPPRESS_DISTORTION       = 6L  * 24 * 60 * 60 * 1000; // 6 days
    private static final long SUPPRESS_RETRACTION       = 8L  * 24 * 60 * 60 * 1000; // 8 days
    private static final long SUPPRESS_AMBIENT          = 2L  * 24 * 60 * 60 * 1000; // 2 days (idle ambient)
    private static final long SUPPRESS_FORMATION        = 1L  * 24 * 60 * 60 * 1000; // 1 day (formation check)

    /**
     * getSuppression switches over every constant with no default, so a new constant won't compile
     * until it is given a duration there.
     */
    public enum IntentType {
        SPEAK,
        PLACE_SIGN,
        TORCH_ROTATE,
        DOOR_TOGGLE,
        WRITE_FILE_ONLY,
        SILENCE,
        RECONTEXTUALIZE,
        HABIT_OBSERVATION,
        MEMORY_DISTORTION,
        RETRACTION,
        AMBIENT_DRIFT,
        FORMATION_CHECK
    }

    /**
     * priority is also the draw weight. A zero or negative value counts as zero, so that candidate
     * can only win through the fallback.
     */
    public static class Intent {
        public final IntentType type;
        public final float priority;
        public final String reason;

        public Intent(IntentType type, float priority, String reason) {
            this.type = type;
            this.priority = priority;
            this.reason = reason;
        }
    }

    // -------------------------------------------------------------------------
    // Main selection
    // Returns null while the previous intent is still suppressing, or if no
    // candidate has positive weight. Returns SILENCE during a quiet period.
    // -------------------------------------------------------------------------
    public static Intent evaluate(
            ServerLevel level,
            UUID mainTargetId,
            NexulvorrathSavedData savedData,
            NexulvorrathMemoryData memoryData,
            NexulvorrathHabitData habitData,
            NexulvorrathOfflineData offlineData,
            Random random) {

        // Wall-clock time, not game time, so suppression windows are real days and keep elapsing
        // while the server is stopped.
        long now = System.currentTimeMillis();
        long suppressUntil = savedData.getIntentSuppressUntilMillis();

        // Previous intent is still suppressing new selections
        if (now < suppressUntil) return null;

        // Compute system stability first — needed by weight math and SILENCE
        float stability = computeSystemStability(savedData, memoryData, habitData, offlineData, mainTargetId);
        // Stored on every call past the suppression gate, including calls that end in a
        // quiet-period SILENCE.
        savedData.setSystemStability(stability);

        NexulvorrathSavedData.FamiliarityTier tier = savedData.getFamiliarityTier();
        float familiarity = savedData.getFamiliarity();
        float avgConf = memoryData.getAverageEventConfidence(mainTargetId);
        float seasonal = NexulvorrathForcedSpawner.getSeasonalBias();
        boolean hasDistortableEvents = !memoryData.getDistortableEvents(mainTargetId).isEmpty();
        boolean hasUncertainEvents = !memoryData.getUncertainEvents(mainTargetId).isEmpty();
        boolean playerOffline = offlineData.isMainTargetOffline();
        boolean hasReliableHabits = !habitData.getReliableHabits(mainTargetId).isEmpty();
        boolean hasAbandonedHabit = habitData.getMostAbandonedHabit(mainTargetId) != null;
        boolean hasChangedHabit = habitData.getMostRecentlyChangedHabit(mainTargetId) != null;
        int eventLogSize = memoryData.getEventLog(mainTargetId).size();

        // ---- Quiet period check — before any weight math ----
        if (savedData.isInQuietPeriod()) {
            // The quiet path skips the draw but records the pick the same way a weighted pick
            // does: current intent, fire time and a ten-day suppression.
            Intent quietIntent = new Intent(IntentType.SILENCE, 1.0f, "quiet_period_enforced");
            savedData.setCurrentIntent(quietIntent.type);
            savedData.setIntentLastFiredMillis(now);
            savedData.setIntentSuppressUntilMillis(now + SUPPRESS_SILENCE);
            NexulvorrathFileSystem.appendObservation("INTENT_SELECTED", null,
                    "type:SILENCE reason:quiet_period_enforced days_remaining:" +
                    String.format("%.1f", savedData.getQuietPeriodDaysRemaining()));
            return quietIntent;
        }
        // ---- End quiet period check ----

        // Stress multiplier and curiosity from saved data
        float stressMultiplier = savedData.getStressMultiplier();
        // Example: curiosity 50 gives a factor of 1 - 50/200 = 0.75, cutting SILENCE weight by a
        // quarter.
        float curiosity = savedData.getCuriosity();
        // curiosity at 100 halves SILENCE weight; at 0 leaves it unchanged
        float curiosityFactor = 1.0f - (curiosity / 200.0f); // range: 0.5 – 1.0

        // Build weighted candidate list
        List<Intent> candidates = new ArrayList<>();

        // Silence: elevated by high stability, low seasonal bias, high familiarity tier,
        // and low curiosity
        float silenceWeight = (0.6f
                + stability * 0.2f
                + (tier.ordinal() >= NexulvorrathSavedData.FamiliarityTier.UNDERSTOOD.ordinal() ? 0.1f : 0.0f)
                + (seasonal < 0.8f ? 0.1f : 0.0f))
                * curiosityFactor;
        // Example: stability 0.5, tier UNDERSTOOD or above, seasonal 0.7 and curiosity 0 give (0.6
        // + 0.1 + 0.1 + 0.1) × 1.0 = 0.9. SILENCE usually outweighs all other candidates combined.
        candidates.add(new Intent(IntentType.SILENCE, silenceWeight,
                "stability=" + String.format("%.2f", stability) + " seasonal=" + seasonal));

        // Speak: elevated by familiarity and high seasonal bias, reduced by stability
        if (tier.ordinal() >= NexulvorrathSavedData.FamiliarityTier.UNKNOWN.ordinal()) {
            // Example: familiarity 40, seasonal 1.2, stability 0.5 gives 0.04 + 0.04 + 0.02 - 0.01
            // = 0.09. At stability 1 the penalty is only 0.02, so the weight stays positive while
            // familiarity is non-negative.
            float speakWeight = (0.04f + familiarity / 1000.0f
                    + (seasonal > 1.1f ? 0.02f : 0.0f)
                    - stability * 0.02f);
            candidates.add(new Intent(IntentType.SPEAK, speakWeight,
                    "familiarity=" + String.format("%.1f", familiarity)));
        }

        // Habit observation: elevated by reliable habits and abandoned/changed
        if (hasReliableHabits || hasAbandonedHabit || hasChangedHabit) {
            // Spans 0.15 (reliable habits only, low tier) to 0.38 (abandoned and changed habit,
            // RECOGNIZED or above).
            float habitWeight = 0.15f
                    + (hasAbandonedHabit ? 0.08f : 0.0f)
                    + (hasChangedHabit ? 0.10f : 0.0f)
                    + (tier.ordinal() >= NexulvorrathSavedData.FamiliarityTier.RECOGNIZED.ordinal() ? 0.05f : 0.0f);
            candidates.add(new Intent(IntentType.HABIT_OBSERVATION, habitWeight,
                    "abandoned=" + hasAbandonedHabit + " changed=" + hasChangedHabit));
        }

        // Torch rotation: background action, moderate weight
        float torchWeight = 0.05f - stability * 0.03f;
        // Stability is clamped to 0–1, so this spans 0.05 at stability 0 down to 0.02 at stability
        // 1.
        if (torchWeight > 0) {
            candidates.add(new Intent(IntentType.TORCH_ROTATE, torchWeight,
                    "stability_penalty=" + stability));
        }

        // Door toggle: rare, background
        float doorWeight = 0.07f - stability * 0.04f + (seasonal < 0.8f ? 0.02f : 0.0f);
        // Spans 0.07 down to 0.03 across stability 0–1, plus 0.02 when seasonal is below 0.8.
        if (doorWeight > 0) candidates.add(new Intent(IntentType.DOOR_TOGGLE, doorWeight, ""));

        // Write file only: always available, lowest intrusion
        candidates.add(new Intent(IntentType.WRITE_FILE_ONLY, 0.10f, "periodic_observation"));

        // Recontextualize: requires reactivation phase LOW_FREQUENCY and at least 5 logged events
        if (memoryData.getReactivationPhase(mainTargetId) == NexulvorrathMemoryData.ReactivationPhase.LOW_FREQUENCY
                && eventLogSize >= 5) {
            // stressMultiplier scales the whole sum. Example: distortable events, RECOGNIZED tier,
            // stress 1.5 gives (0.12 + 0.05 + 0.05) × 1.5 = 0.33.
            float recontextWeight = (0.12f
                    + (hasDistortableEvents ? 0.05f : 0.0f)
                    + (tier.ordinal() >= NexulvorrathSavedData.FamiliarityTier.RECOGNIZED.ordinal() ? 0.05f : 0.0f))
                    * stressMultiplier;
            candidates.add(new Intent(IntentType.RECONTEXTUALIZE, recontextWeight,
                    "log_depth=" + eventLogSize));
        }

        // Memory distortion: requires distortable events; reduced by stability
        if (hasDistortableEvents) {
            // Before stress this spans 0.03 (stability 1, seasonal outside the open band 0.7–0.9)
            // to 0.14 (stability 0, seasonal inside it).
            float distortWeight = (0.08f
                    + (seasonal < 0.9f && seasonal > 0.7f ? 0.06f : 0.0f)
                    - stability * 0.05f)
                    * stressMultiplier;
            candidates.add(new Intent(IntentType.MEMORY_DISTORTION, distortWeight,
                    "avg_conf=" + String.format("%.2f", avgConf)));
        }

        // Retraction: requires changed habit and at least RECOGNIZED familiarity
        if (hasChangedHabit && tier.ordinal() >= NexulvorrathSavedData.FamiliarityTier.RECOGNIZED.ordinal()) {
            candidates.add(new Intent(IntentType.RETRACTION, 0.06f * stressMultiplier,
                    "changed_habit_detected"));
        }

        // Ambient drift: always available — elevated when player is offline (drift without player input)
        if (playerOffline) {
            // Offline weight is twelve times the online weight, so drift mostly happens while the
            // main target is away.
            candidates.add(new Intent(IntentType.AMBIENT_DRIFT, 0.12f, "player_offline"));
        } else {
            candidates.add(new Intent(IntentType.AMBIENT_DRIFT, 0.01f, "player_online_low_prob"));
        }

        // Formation check: low weight, only when formations exist
        if (!NexulvorrathArmyData.get(level).getAllFormations().isEmpty()) {
            candidates.add(new Intent(IntentType.FORMATION_CHECK, 0.05f, ""));
        }

        // Place sign: requires at least 3 logged events and OBSERVED familiarity
        if (eventLogSize >= 3 && tier.ordinal() >= NexulvorrathSavedData.FamiliarityTier.OBSERVED.ordinal()) {
            float signWeight = (0.08f
                    + (tier.ordinal() >= NexulvorrathSavedData.FamiliarityTier.RECOGNIZED.ordinal() ? 0.04f : 0.0f))
                    * stressMultiplier;
            candidates.add(new Intent(IntentType.PLACE_SIGN, signWeight, ""));
        }

        if (candidates.isEmpty()) return null;

        // Weighted random selection
        float totalWeight = 0.0f;
        // Negative priorities are clamped to zero here and in the walk below, so the two sums run
        // over the same values.
        for (Intent c : candidates) totalWeight += Math.max(0, c.priority);
        if (totalWeight <= 0) return null;

        // nextFloat is in [0, 1), so target stays below totalWeight. Because the walk uses >=, a
        // target of 0 goes to the first candidate, SILENCE. Example: weights 0.9 and 0.1 with
        // target 0.95 give cumulative 0.9 and then 1.0, so the second candidate wins.
        float target = random.nextFloat() * totalWeight;
        float cumulative = 0.0f;
        Intent winner = null;
        for (Intent c : candidates) {
            cumulative += Math.max(0, c.priority);
            if (cumulative >= target) { winner = c; break; }
        }
        // If the walk ends without a pick, the last candidate added takes it.
        if (winner == null) winner = candidates.get(candidates.size() - 1);

        savedData.setCurrentIntent(winner.type);
        savedData.setIntentLastFiredMillis(now);
        // The suppression length depends on the winner's type. Until it passes, evaluate returns
        // null before any stability or weight work.
        savedData.setIntentSuppressUntilMillis(now + getSuppression(winner.type));

        // Log the intent selection with its weighting context.
        NexulvorrathFileSystem.appendObservation("INTENT_SELECTED", null,
                "type:" + winner.type.name()
                + " priority:" + String.format("%.3f", winner.priority)
                + " reason:" + winner.reason
                + " stability:" + String.format("%.2f", stability)
                + " familiarity:" + String.format("%.1f", savedData.getFamiliarity()));
        return winner;
    }

    // -------------------------------------------------------------------------
    // System stability — aggregated confidence from subsystems.
    // Higher = the player's patterns are more predictable, AI more stable.
    // Lower = contradictions, gaps, abrupt changes.
    // -------------------------------------------------------------------------
    private static float computeSystemStability(
            NexulvorrathSavedData savedData,
            NexulvorrathMemoryData memoryData,
            NexulvorrathHabitData habitData,
            NexulvorrathOfflineData offlineData,
            UUID playerId) {

        // Habit consistency: average certainty of the reliable habits
        float habitConsistency = 0.0f;
        // Averages certainty over reliable habits only. With none, this term stays 0 and stability
        // can come only from session regularity.
        List<NexulvorrathHabitData.HabitPattern> reliable = habitData.getReliableHabits(playerId);
        if (!reliable.isEmpty()) {
            float sum = 0.0f;
            for (NexulvorrathHabitData.HabitPattern h : reliable) sum += h.certainty;
            habitConsistency = sum / reliable.size();
        }

        // Session regularity
        float sessionRegularity = 0.0f;
        NexulvorrathHabitData.HabitPattern sessionHabit = habitData.getHabit(
                playerId, NexulvorrathHabitData.HabitType.SESSION_LENGTH);
        // Session certainty counts only after at least 3 buffered samples, so a fresh session
        // habit adds nothing.
        if (sessionHabit != null && sessionHabit.buffer.size() >= 3) {
            sessionRegularity = sessionHabit.certainty;
        }

        // Contradiction penalty: high rate of distortable events reduces stability
        int eventCount = memoryData.getEventLog(playerId).size();
        int distortableCount = memoryData.getDistortableEvents(playerId).size();
        // Fraction of logged events that are distortable. An empty log gives no penalty instead of
        // dividing by zero.
        float contradictionPenalty = eventCount > 0 ? (float) distortableCount / eventCount : 0.0f;

        // Changed habit penalty
        int changedHabitCount = 0;
        for (NexulvorrathHabitData.HabitType type : NexulvorrathHabitData.HabitType.values()) {
            NexulvorrathHabitData.HabitPattern h = habitData.getHabit(playerId, type);
            if (h != null && h.recentlyChanged) changedHabitCount++;
        }
        // Each recently changed habit costs 0.20 of the change term, which saturates at 5 changed
        // habits.
        float changePenalty = Math.min(1.0f, changedHabitCount * 0.20f);

        // Example: habit consistency 0.8, session 0.6, contradiction 0.25, 2 changed habits gives
        // 0.32 + 0.18 - 0.05 - 0.04 = 0.41.
        float raw = habitConsistency * 0.4f
                + sessionRegularity * 0.3f
                - contradictionPenalty * 0.2f
                - changePenalty * 0.1f;

        // Clamped so callers can rely on 0–1. The torch and door weights depend on this range to
        // stay positive.
        return Math.max(0.0f, Math.min(1.0f, raw));
    }

    // -------------------------------------------------------------------------
    // Suppression durations per intent type
    // -------------------------------------------------------------------------
    private static long getSuppression(IntentType type) {
        return switch (type) {
            case SPEAK            -> SUPPRESS_SPEAK;
            case PLACE_SIGN       -> SUPPRESS_PLACE_SIGN;
            case TORCH_ROTATE     -> SUPPRESS_TORCH;
            case DOOR_TOGGLE      -> SUPPRESS_DOOR;
            case WRITE_FILE_ONLY  -> SUPPRESS_FILE_ONLY;
            case SILENCE          -> SUPPRESS_SILENCE;
            case RECONTEXTUALIZE  -> SUPPRESS_RECONTEXTUALIZE;
            case HABIT_OBSERVATION -> SUPPRESS_HABIT;
            case MEMORY_DISTORTION -> SUPPRESS_DISTORTION;
            case RETRACTION        -> SUPPRESS_RETRACTION;
            case AMBIENT_DRIFT     -> SUPPRESS_AMBIENT;
            case FORMATION_CHECK   -> SUPPRESS_FORMATION;
        };
    }
}
