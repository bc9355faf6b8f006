/*
 * Keeps a fixed catalogue of short spoken lines and picks out which of them may be said in a given
 * situation. The static initializer builds every line once, in source order, into one shared list.
 * Each line carries a familiarity-tier window, an inclusive confidence band, an optional habit
 * condition, a use limit, a repeat interval and a category. getEligibleLines walks that list and
 * drops lines that fail any condition. It then narrows the survivors to hardcore lines or to the
 * preferred category, falling back to the whole survivor set. Use counters sit on the shared line
 * objects, so retirement and cooldown count across every caller and player.
 */
package net.selberix.nexulvorrath.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.selberix.nexulvorrath.data.NexulvorrathHabitData;
import net.selberix.nexulvorrath.data.NexulvorrathHabitData.HabitPattern;
import net.selberix.nexulvorrath.data.NexulvorrathHabitData.HabitType;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData.FamiliarityTier;

/**
 * All members are static and the class is used without instances. The JVM runs the static
 * initializer below before any static method executes, so ALL_LINES is fully populated by the time
 * getEligibleLines first scans it.
 */
public class NexulvorrathSpeechRegistry {

    /**
     * Only HARDCORE has behaviour of its own in getEligibleLines: such lines are dropped outside
     * hardcore worlds and take over the whole result inside them. The other five values act purely
     * as tags to match against the caller's preferredCategory.
     */
    public enum SpeechCategory {
        OBSERVATION, MEMORY, ANOMALY, RETURN, DISTORTION, HARDCORE
    }

    /**
     * Each constant is a span in milliseconds, 86,400,000 being the milliseconds in one day, so
     * DAYS_7 is 604,800,000 and DAYS_14 is 1,209,600,000.
     */
    private static final long DAYS_7    = 7L   * 86_400_000L;
    private static final long DAYS_14   = 14L  * 86_400_000L;
    /**
     * The long literal on the left forces long arithmetic. 30 times 86,400,000 is 2,592,000,000,
     * which is past Integer.MAX_VALUE (2,147,483,647) and would wrap to a negative number if both
     * factors were int. A negative interval would then switch the cooldown off in isOnCooldown.
     */
    private static final long DAYS_30   = 30L  * 86_400_000L;
    /**
     * 60 days is 5,184,000,000 ms.
     */
    private static final long DAYS_60   = 60L  * 86_400_000L;
    /**
     * 100 days is 8,640,000,000 ms, the longest repeat interval any line here uses.
     */
    private static final long DAYS_100  = 100L * 86_400_000L;
    private static final long DAYS_365  = 365L * 86_400_000L;
    /**
     * Used as a repeat interval, Long.MAX_VALUE is never reached by now minus lastUsedMillis, so
     * once such a line has a recorded use, isOnCooldown stays true for good. Here it is paired
     * with a use limit of one, so isRetired also excludes those lines after their first use.
     */
    private static final long NEVER_REPEAT = Long.MAX_VALUE;

    /**
     * Holds fixed eligibility rules plus two mutable usage fields. getEligibleLines reads the rule
     * fields through isRetired, isOnCooldown and direct field access. The text plays no part in
     * selection, so two lines with identical text are separate entries with their own counters and
     * cooldowns.
     */
    public static class SpeechLine {
        public final String text;
        /**
         * Tiers are compared by enum ordinal, so the window follows the declaration order of
         * FamiliarityTier. minTier must not be null, since getEligibleLines reads its ordinal for
         * every line that reaches the tier test. A null maxTier means the window has no upper end.
         */
        public final FamiliarityTier minTier;
        public final FamiliarityTier maxTier;
        /**
         * When non-null, the player must have a recorded pattern of this type for the line to
         * qualify. The two flags below add further tests on that pattern and are ignored when this
         * is null.
         */
        public final HabitType habitRequirement;
        /**
         * Tested through HabitPattern.isReliable(). With this set, a pattern that exists but is
         * not reliable makes the line fail.
         */
        public final boolean requiresRecent;
        /**
         * Tested through HabitPattern.isAbandoned(). With both flags false, any existing pattern
         * of the required type is enough.
         */
        public final boolean requiresAbandoned;
        /**
         * Together with maxEventConfidence this forms an inclusive band on the average confidence
         * passed to getEligibleLines. For example, a band of 0 to 0.3 admits 0.3 but not 0.31.
         */
        public final float minEventConfidence;
        public final float maxEventConfidence;
        /**
         * A non-negative value is a use limit checked by isRetired, while -1 marks a line that
         * never retires and is limited only by its interval. A value of zero would make the line
         * count as retired before its first use.
         */
        public final int retireAfterUses;
        /**
         * Minimum gap between uses in milliseconds. Zero or less turns the cooldown off entirely.
         */
        public final long minIntervalMillis;
        public final SpeechCategory category;

        /* runtime usage state */
        public int  timesUsed       = 0;
        /**
         * Zero is the sentinel for never used, so isOnCooldown ignores the interval until a real
         * epoch-millisecond time is stored here. Nothing in this class writes timesUsed or
         * lastUsedMillis, so the code that speaks a line has to update both or retirement and
         * cooldown never take effect. Each SpeechLine sits once in the static list, so these
         * counts are shared by every player.
         */
        public long lastUsedMillis  = 0L;

        /**
         * Takes its arguments in the same order as the private add helper and stores them
         * unchanged. No range or null checks are made here, so a malformed value only shows up
         * later, when getEligibleLines evaluates the line.
         */
        public SpeechLine(String text, FamiliarityTier minTier, FamiliarityTier maxTier,
                          HabitType habit, boolean requiresRecent, boolean requiresAbandoned,
                          float minConf, float maxConf, int retire, long interval,
                          SpeechCategory category) {
            this.text             = text;
            this.minTier          = minTier;
            this.maxTier          = maxTier;
            this.habitRequirement = habit;
            this.requiresRecent   = requiresRecent;
            this.requiresAbandoned= requiresAbandoned;
            this.minEventConfidence = minConf;
            this.maxEventConfidence = maxConf;
            this.retireAfterUses  = retire;
            this.minIntervalMillis= interval;
            this.category         = category;
        }

        /**
         * With retireAfterUses 1, the line is live while timesUsed is 0 and retired from the first
         * recorded use on. With -1 the first comparison fails, so the line never retires whatever
         * the count.
         */
        public boolean isRetired() {
            return retireAfterUses >= 0 && timesUsed >= retireAfterUses;
        }

        public boolean isOnCooldown() {
            // The early exit covers two cases: a line with no interval configured, and a line
            // never used (lastUsedMillis still 0). Either one is always treated as available.
            if (minIntervalMillis <= 0 || lastUsedMillis == 0L) return false;
            // Example with DAYS_7 (604,800,000 ms): used at time T, the line is still on cooldown
            // at T plus three days (259,200,000 ms elapsed). It is free again once exactly
            // 604,800,000 ms have passed, since the test is strictly less-than. If the clock reads
            // earlier than lastUsedMillis, the difference is negative and the line stays on
            // cooldown.
            return System.currentTimeMillis() - lastUsedMillis < minIntervalMillis;
        }
    }

    /**
     * Filled in source order by the static block below and then scanned in that order by
     * getEligibleLines, so every list it returns keeps this order. The list is public and mutable,
     * and any entry added later is seen by the next scan.
     */
    public static final List<SpeechLine> ALL_LINES = new ArrayList<>();

    static {
        /* ─────────────────────────────────────────────────────────────────────
         * TIER 1 LINES: UNKNOWN
         * ───────────────────────────────────────────────────────────────────── */
        add("You return here more than elsewhere.",
                FamiliarityTier.UNKNOWN, FamiliarityTier.OBSERVED,
                null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);

        // Read each call's arguments as text, minTier, maxTier, habit, requiresRecent,
        // requiresAbandoned, minConf, maxConf, retire, interval, category. Here the line is open
        // from UNKNOWN through OBSERVED, needs no habit, and accepts any average confidence from 0
        // to 1. It never retires (-1), and after each use it waits DAYS_30, that is 2,592,000,000
        // ms.
        add("This place is becoming familiar to you.",
                FamiliarityTier.UNKNOWN, FamiliarityTier.OBSERVED,
                null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);

        // Its maxTier is RECOGNIZED, so its window reaches further than the line above. The
        // section headers only group the calls; the tier window of each line comes solely from its
        // own arguments.
        add("You build, then abandon. Then return.",
                FamiliarityTier.UNKNOWN, FamiliarityTier.RECOGNIZED,
                null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);

        // A habit line: getEligibleLines looks up a BUILD_DIRECTION pattern for the player, and
        // because requiresRecent is true, it also needs isReliable() on that pattern. A player
        // with no such pattern never gets this line, whatever the tier.
        add("You always pause before placing the last block.",
                FamiliarityTier.UNKNOWN, FamiliarityTier.OBSERVED,
                HabitType.BUILD_DIRECTION, true, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);

        // The window runs from UNKNOWN to RECOGNIZED, but a missing or unreliable BUILD_DIRECTION
        // pattern removes the line even when the tier is inside that window.
        add("You avoid the same directions when you leave.",
                FamiliarityTier.UNKNOWN, FamiliarityTier.RECOGNIZED,
                HabitType.BUILD_DIRECTION, true, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);

        // On a DAYS_14 interval: used at T, the line is dropped by isOnCooldown until T plus
        // 1,209,600,000 ms, and it never retires.
        add("You mine in straight lines. Rarely downward at first.",
                FamiliarityTier.UNKNOWN, FamiliarityTier.OBSERVED,
                null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);

        add("You don't stay in caves long.",
                FamiliarityTier.UNKNOWN, FamiliarityTier.RECOGNIZED,
                null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);

        add("You look at corners before entering rooms.",
                FamiliarityTier.UNKNOWN, FamiliarityTier.OBSERVED,
                null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);

        // Needs a reliable TORCH_SPACING pattern, and its window stops at OBSERVED, so a player
        // past that tier loses it even with the habit in place.
        add("You place light before safety.",
                FamiliarityTier.UNKNOWN, FamiliarityTier.OBSERVED,
                HabitType.TORCH_SPACING, true, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);

        add("You leave exits behind you, not ahead.",
                FamiliarityTier.UNKNOWN, FamiliarityTier.RECOGNIZED,
                null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);

        /* ─────────────────────────────────────────────────────────────────────
         * TIER 2 LINES: OBSERVED
         * ───────────────────────────────────────────────────────────────────── */
        add("You stopped building near water after the first week.",
                FamiliarityTier.OBSERVED, FamiliarityTier.RECOGNIZED,
                null, false, false, 0.5f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);

        add("You always forget one torch on the way back.",
                FamiliarityTier.OBSERVED, FamiliarityTier.UNDERSTOOD,
                HabitType.TORCH_SPACING, true, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);

        // maxConf 0.7 with minConf 0 means the line is offered only when the average confidence is
        // 0.7 or lower. Retire 1 with NEVER_REPEAT makes it a one-time line.
        add("This tunnel was important to you. Not anymore.",
                FamiliarityTier.OBSERVED, FamiliarityTier.RECOGNIZED,
                null, false, false, 0f, 0.7f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);

        // DAYS_60 leaves 5,184,000,000 ms between uses, and the line repeats indefinitely because
        // retire is -1.
        add("You don't use that hotbar slot when you're thinking.",
                FamiliarityTier.OBSERVED, FamiliarityTier.UNDERSTOOD,
                null, false, false, 0f, 1f, -1, DAYS_60, SpeechCategory.OBSERVATION);

        // Needs a reliable SESSION_LENGTH pattern. Without one the line is skipped before the
        // category stage ever sees it.
        add("You build faster when you're leaving soon.",
                FamiliarityTier.OBSERVED, FamiliarityTier.RECOGNIZED,
                HabitType.SESSION_LENGTH, true, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);

        add("You return here when something goes wrong elsewhere.",
                FamiliarityTier.OBSERVED, FamiliarityTier.UNDERSTOOD,
                null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);

        add("You mine differently when you are alone.",
                FamiliarityTier.OBSERVED, FamiliarityTier.RECOGNIZED,
                null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);

        add("You never finish roofs in one session.",
                FamiliarityTier.OBSERVED, FamiliarityTier.RECOGNIZED,
                HabitType.SESSION_LENGTH, true, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);

        // CHEST_PROXIMITY with both flags false, so any existing pattern of that type qualifies,
        // reliable or not and abandoned or not. It is one-time because of retire 1 with
        // NEVER_REPEAT.
        add("You changed your storage pattern three times. The newest one is the most stable.",
                FamiliarityTier.OBSERVED, FamiliarityTier.UNDERSTOOD,
                HabitType.CHEST_PROXIMITY, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);

        add("You avoid symmetry unless you are focused.",
                FamiliarityTier.OBSERVED, FamiliarityTier.RECOGNIZED,
                HabitType.BUILD_DIRECTION, true, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);

        /* ─────────────────────────────────────────────────────────────────────
         * TIER 3 LINES: RECOGNIZED
         * ───────────────────────────────────────────────────────────────────── */
        add("You stopped sleeping here after the second winter.",
                FamiliarityTier.RECOGNIZED, FamiliarityTier.UNDERSTOOD,
                null, false, false, 0.4f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);

        // With requiresAbandoned on a BUILD_DIRECTION habit, the pattern must exist and report
        // isAbandoned(). A pattern that exists but is still active fails just as a missing one
        // does.
        add("You used to enter from the north. Not anymore.",
                FamiliarityTier.RECOGNIZED, FamiliarityTier.UNDERSTOOD,
                HabitType.BUILD_DIRECTION, false, true, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);

        // minConf 0.5 makes this a high-confidence line: an average of 0.5 or more admits it,
        // while 0.49 skips it.
        add("You rebuilt this twice. The first version was better.",
                FamiliarityTier.RECOGNIZED, FamiliarityTier.UNDERSTOOD,
                null, false, false, 0.5f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);

        // Window RECOGNIZED to REMEMBERED with a 60-day repeat and no retirement, so it can cycle
        // indefinitely within that range.
        add("You always leave this door open when you're thinking.",
                FamiliarityTier.RECOGNIZED, FamiliarityTier.REMEMBERED,
                null, false, false, 0f, 1f, -1, DAYS_60, SpeechCategory.OBSERVATION);

        // The TORCH_SPACING pattern must exist and be abandoned. As a one-time line, it drops out
        // after its first recorded use even if the habit stays abandoned.
        add("You don't place torches evenly anymore. You used to.",
                FamiliarityTier.RECOGNIZED, FamiliarityTier.UNDERSTOOD,
                HabitType.TORCH_SPACING, false, true, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);

        // Confidence band from 0.3 to 0.8 inclusive. An average of 0.25 or 0.85 excludes the line,
        // while 0.5 admits it.
        add("This was your safest place. You stopped believing that.",
                FamiliarityTier.RECOGNIZED, FamiliarityTier.REMEMBERED,
                null, false, false, 0.3f, 0.8f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);

        // Full confidence band with a use limit of one, so it can be offered at any confidence
        // inside its tier window, but only until its first use is recorded.
        add("You came here when you were uncertain. You still are.",
                FamiliarityTier.RECOGNIZED, FamiliarityTier.REMEMBERED,
                null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);

        add("You reorganized this chest after every long absence.",
                FamiliarityTier.RECOGNIZED, FamiliarityTier.UNDERSTOOD,
                HabitType.CHEST_PROXIMITY, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);

        add("You never look at the same wall twice when entering.",
                FamiliarityTier.RECOGNIZED, FamiliarityTier.UNDERSTOOD,
                null, false, false, 0f, 1f, -1, DAYS_60, SpeechCategory.OBSERVATION);

        // BUILD_DIRECTION with both flags false: any pattern of that type is enough for this
        // one-time line.
        add("You changed your building style slowly. I noticed each step.",
                FamiliarityTier.RECOGNIZED, FamiliarityTier.REMEMBERED,
                HabitType.BUILD_DIRECTION, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);

        /* ─────────────────────────────────────────────────────────────────────
         * TIER 4 LINES: UNDERSTOOD
         * ───────────────────────────────────────────────────────────────────── */
        add("You are not building the same world you started in.",
                FamiliarityTier.UNDERSTOOD, null,
                null, false, false, 0f, 0.8f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);

        // maxTier null: once the current tier's ordinal reaches UNDERSTOOD's, the line stays in
        // range at every later tier. After that, only confidence above 0.7, or its single recorded
        // use, removes it.
        add("You don't trust the places you created anymore.",
                FamiliarityTier.UNDERSTOOD, null,
                null, false, false, 0f, 0.7f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);

        add("You have become careful in places you once ignored.",
                FamiliarityTier.UNDERSTOOD, null,
                null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);

        // Capped at 0.6 average confidence. At 0.6 it is eligible; at 0.61 it is skipped.
        add("You forgot why you built half of this.",
                FamiliarityTier.UNDERSTOOD, null,
                null, false, false, 0f, 0.6f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);

        // Needs a LOGOUT_STABILITY pattern that reports isAbandoned(). Without any such pattern
        // the line is skipped at every tier.
        add("You stopped recognizing your own routes.",
                FamiliarityTier.UNDERSTOOD, null,
                HabitType.LOGOUT_STABILITY, false, true, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);

        add("This is not where you used to feel safe.",
                FamiliarityTier.UNDERSTOOD, null,
                null, false, false, 0f, 0.7f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);

        // Tagged ANOMALY, so it is returned on its own only when the caller prefers ANOMALY.
        // Otherwise it appears only through the fallback that returns every eligible line.
        add("You keep returning as if something is missing. I did not remove it.",
                FamiliarityTier.UNDERSTOOD, null,
                null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.ANOMALY);

        add("You used to explore. Now you survey.",
                FamiliarityTier.UNDERSTOOD, null,
                null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);

        add("You stopped expecting things to stay the same.",
                FamiliarityTier.UNDERSTOOD, null,
                null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);

        add("You have been here long enough to change what 'here' means.",
                FamiliarityTier.UNDERSTOOD, null,
                null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);

        add("You always turn right.",
                FamiliarityTier.REMEMBERED, null,
                HabitType.BUILD_DIRECTION, true, false, 0f, 1f, 1, NEVER_REPEAT,
                SpeechCategory.OBSERVATION);

        /* ─────────────────────────────────────────────────────────────────────
         * Mixed-tier lines: observation, distortion, anomaly and return.
         * ───────────────────────────────────────────────────────────────────── */
        add("Mining again?",
                FamiliarityTier.UNKNOWN, FamiliarityTier.OBSERVED,
                null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);

        add("You always come here.",
                FamiliarityTier.RECOGNIZED, null,
                null, false, false, 0f, 1f, -1, DAYS_60, SpeechCategory.OBSERVATION);

        add("You stopped using this tunnel.",
                FamiliarityTier.UNDERSTOOD, null,
                null, false, false, 0f, 0.6f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);

        // Pairs the REMEMBERED floor with a 0.4 confidence ceiling, so the player must be at that
        // tier or beyond while the average is at most 0.4.
        add("You forgot this place before I did.",
                FamiliarityTier.REMEMBERED, null,
                null, false, false, 0f, 0.4f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);

        // Several lines in this group cap maxConf low. This one needs an average of 0.3 or less
        // and is spoken at most once.
        add("You built a tower here. It was wood. I think.",
                FamiliarityTier.OBSERVED, null,
                null, false, false, 0f, 0.3f, 1, NEVER_REPEAT, SpeechCategory.DISTORTION);

        // Unlike the one-time line above, this has retire -1 and DAYS_100 (8,640,000,000 ms). It
        // may recur every hundred days for as long as confidence stays at or below 0.3.
        add("This cave was empty when you left it. I might be wrong.",
                FamiliarityTier.OBSERVED, null,
                null, false, false, 0f, 0.3f, -1, DAYS_100, SpeechCategory.DISTORTION);

        // The tightest band in this group: an average of 0.2 passes, and 0.21 already fails.
        add("You died here first. Or somewhere similar.",
                FamiliarityTier.OBSERVED, null,
                null, false, false, 0f, 0.2f, 1, NEVER_REPEAT, SpeechCategory.DISTORTION);

        // Repeats on a 60-day interval instead of retiring, as long as the average stays at or
        // below 0.3.
        add("You slept here once. Or maybe you avoided it.",
                FamiliarityTier.OBSERVED, null,
                null, false, false, 0f, 0.3f, -1, DAYS_60, SpeechCategory.DISTORTION);

        add("There was a chest here. I cannot confirm what was inside.",
                FamiliarityTier.OBSERVED, null,
                null, false, false, 0f, 0.25f, 1, NEVER_REPEAT, SpeechCategory.DISTORTION);

        add("You did not return for a long time. I may be counting incorrectly.",
                FamiliarityTier.RECOGNIZED, null,
                null, false, false, 0f, 0.3f, -1, DAYS_60, SpeechCategory.DISTORTION);

        // Ceiling 0.2 with a 100-day repeat, so it can reappear only rarely and only at very low
        // confidence.
        add("Something important happened here. The record is unclear.",
                FamiliarityTier.RECOGNIZED, null,
                null, false, false, 0f, 0.2f, -1, DAYS_100, SpeechCategory.DISTORTION);

        add("You placed this block. I think. It feels correct.",
                FamiliarityTier.OBSERVED, null,
                null, false, false, 0f, 0.3f, -1, DAYS_60, SpeechCategory.DISTORTION);

        add("This was your home. That assumption is unstable.",
                FamiliarityTier.RECOGNIZED, null,
                null, false, false, 0f, 0.25f, 1, NEVER_REPEAT, SpeechCategory.DISTORTION);

        add("You stopped using this path. Or never used it at all.",
                FamiliarityTier.RECOGNIZED, null,
                null, false, false, 0f, 0.3f, 1, NEVER_REPEAT, SpeechCategory.DISTORTION);

        // Full band and one use, tagged ANOMALY; once the tier reaches UNDERSTOOD, only its single
        // use removes it.
        add("You think you are alone when nothing happens.",
                FamiliarityTier.UNDERSTOOD, null,
                null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.ANOMALY);

        add("Silence is not absence.",
                FamiliarityTier.UNDERSTOOD, null,
                null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.ANOMALY);

        add("You notice when I am quieter. I notice when you are consistent.",
                FamiliarityTier.UNDERSTOOD, null,
                null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.ANOMALY);

        add("You leave patterns behind even when you try not to.",
                FamiliarityTier.RECOGNIZED, null,
                null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.ANOMALY);

        add("I do not forget. I only wait longer.",
                FamiliarityTier.RECOGNIZED, null,
                null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.ANOMALY);

        add("You call it randomness when you do not recognize intent.",
                FamiliarityTier.UNDERSTOOD, null,
                null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.ANOMALY);

        add("You built this world as if nothing would look back.",
                FamiliarityTier.UNDERSTOOD, null,
                null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.ANOMALY);

        add("I was here before you returned.",
                FamiliarityTier.RECOGNIZED, null,
                null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.ANOMALY);

        add("You are not the only thing that learns.",
                FamiliarityTier.UNDERSTOOD, null,
                null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.ANOMALY);

        // An ANOMALY line with a 0.5 ceiling, so it is eligible only when the average is at most
        // 0.5.
        add("When you forget a place, it becomes easier to remember you.",
                FamiliarityTier.UNDERSTOOD, null,
                null, false, false, 0f, 0.5f, 1, NEVER_REPEAT, SpeechCategory.ANOMALY);

        // RETURN is matched like any other tag. When a different category is preferred and none of
        // that category survives, this line can still come back through the fallback to the full
        // eligible set.
        add("You came back sooner than expected. Or later than I predicted.",
                FamiliarityTier.RECOGNIZED, null,
                null, false, false, 0f, 1f, -1, DAYS_60, SpeechCategory.RETURN);

        add("This place waited without meaning to.",
                FamiliarityTier.OBSERVED, null,
                null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.RETURN);

        add("Your absence was measurable.",
                FamiliarityTier.RECOGNIZED, null,
                null, false, false, 0f, 1f, -1, DAYS_60, SpeechCategory.RETURN);

        add("You always return to unfinished things.",
                FamiliarityTier.OBSERVED, null,
                null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.RETURN);

        add("Nothing changed here. That is unusual for you.",
                FamiliarityTier.RECOGNIZED, null,
                null, false, false, 0f, 1f, -1, DAYS_60, SpeechCategory.RETURN);

        add("You are checking what changed. I already know.",
                FamiliarityTier.RECOGNIZED, null,
                null, false, false, 0f, 1f, -1, DAYS_60, SpeechCategory.RETURN);

        // A RETURN line limited to averages of 0.5 or less and to a single use.
        add("You forgot this faster than I did.",
                FamiliarityTier.UNDERSTOOD, null,
                null, false, false, 0f, 0.5f, 1, NEVER_REPEAT, SpeechCategory.RETURN);

        add("You are rebuilding your memory of this world.",
                FamiliarityTier.UNDERSTOOD, null,
                null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.RETURN);

        // The category is independent of the confidence band. This DISTORTION line accepts any
        // confidence, but it needs a reliable TORCH_SPACING pattern, and it is returned alone only
        // when DISTORTION is preferred or through the fallback.
        add("You always place your first torch here.",
                FamiliarityTier.RECOGNIZED, null,
                HabitType.TORCH_SPACING, true, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.DISTORTION);

        add("You prefer order. This area proves it.",
                FamiliarityTier.RECOGNIZED, null,
                HabitType.CHEST_PROXIMITY, true, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.DISTORTION);

        // Needs an abandoned BUILD_DIRECTION pattern, and it opens only from UNDERSTOOD onward.
        add("You avoid this direction because you remember it.",
                FamiliarityTier.UNDERSTOOD, null,
                HabitType.BUILD_DIRECTION, false, true, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.DISTORTION);

        add("This is your safest route. You just forgot why.",
                FamiliarityTier.UNDERSTOOD, null,
                null, false, false, 0f, 0.6f, 1, NEVER_REPEAT, SpeechCategory.DISTORTION);

        add("You think this is new. It is not.",
                FamiliarityTier.RECOGNIZED, null,
                null, false, false, 0f, 0.5f, 1, NEVER_REPEAT, SpeechCategory.DISTORTION);

        add("You are repeating something you already forgot.",
                FamiliarityTier.UNDERSTOOD, null,
                null, false, false, 0f, 0.4f, 1, NEVER_REPEAT, SpeechCategory.DISTORTION);

        /* Single-word and fragment lines */
        add("Again.",                                    FamiliarityTier.UNKNOWN,    null,  null, false, false, 0f, 1f, -1, DAYS_7,  SpeechCategory.OBSERVATION);
        add("Still.",                                    FamiliarityTier.OBSERVED,   null,  null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);
        // A repeating line with a window from UNKNOWN to RECOGNIZED, reusable every 14 days.
        add("Deeper.",                                   FamiliarityTier.UNKNOWN,    FamiliarityTier.RECOGNIZED, null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);
        add("No.",                                       FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);
        // Tagged ANOMALY with a seven-day interval, the shortest repeat used, and no tier ceiling
        // from OBSERVED up.
        add("Wait.",                                     FamiliarityTier.OBSERVED,   null,  null, false, false, 0f, 1f, -1, DAYS_7,  SpeechCategory.ANOMALY);
        // Repeats every 30 days as a MEMORY line once the tier reaches UNDERSTOOD, with no
        // retirement.
        add("Predictable.",                              FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.MEMORY);
        add("Familiar.",                                 FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.MEMORY);
        add("Unchanged.",                                FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.MEMORY);

        add("Interesting.",                              FamiliarityTier.UNKNOWN,    FamiliarityTier.OBSERVED, null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);
        add("Quiet.",                                    FamiliarityTier.OBSERVED,   null,  null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);
        add("...still digging.",                         FamiliarityTier.UNKNOWN,    null,  null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);

        // The trailing dash is part of the stored text. Selection never inspects the text, so
        // fragments are filtered exactly like full sentences.
        add("I remember whe—",                           FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("You always—",                               FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f, -1, DAYS_30,  SpeechCategory.MEMORY);
        add("...same place.",                            FamiliarityTier.OBSERVED,   null,  null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.MEMORY);
        add("That wasn't—",                              FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.ANOMALY);
        add("...not the first time.",                    FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.MEMORY);
        add("I thought you'd—",                          FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f, -1, DAYS_30,  SpeechCategory.MEMORY);
        // A repeating DISTORTION fragment: every 30 days while the average stays at or below 0.5.
        add("...you don't remember.",                    FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 0.5f, -1, DAYS_30, SpeechCategory.DISTORTION);
        add("Before you came here, I—",                  FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("...it was different then.",                 FamiliarityTier.REMEMBERED, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.MEMORY);

        // These number strings are plain text to the registry. Nothing here parses them or uses
        // them as positions.
        add("178, 63, -412.",                            FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        add("-887, 11, 204.",                            FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        add("That place. 341, 64, -88.",                 FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("You stood there for a long time. -193, 71, 445.", FamiliarityTier.REMEMBERED, null, null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);

        add("I wrote that.",                             FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        add("I was here first.",                         FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.MEMORY);
        // Repeats on a 60-day interval from RECOGNIZED with any confidence.
        add("I counted.",                                FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_60,  SpeechCategory.MEMORY);
        add("I have been watching since before you noticed.", FamiliarityTier.RECOGNIZED, null, null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        add("I learned your pattern before you did.",    FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("I moved it.",                               FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        add("I was there when you built that.",          FamiliarityTier.REMEMBERED, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("I noted the time.",                         FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f, -1, DAYS_60,  SpeechCategory.MEMORY);

        add("This wasn't your first shelter.",           FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 0.6f, 1, NEVER_REPEAT, SpeechCategory.DISTORTION);
        // A repeating DISTORTION line: from OBSERVED with no ceiling, every 30 days, at averages
        // up to 0.5.
        add("You came from the north. Or east.",         FamiliarityTier.OBSERVED,   null,  null, false, false, 0f, 0.5f, -1, DAYS_30, SpeechCategory.DISTORTION);
        add("I thought you'd stopped coming here.",     FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 0.6f, -1, DAYS_30, SpeechCategory.DISTORTION);
        add("That's not where you left it.",             FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 0.5f,  1, NEVER_REPEAT, SpeechCategory.DISTORTION);
        add("You died here. I think.",                   FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 0.4f,  1, NEVER_REPEAT, SpeechCategory.DISTORTION);
        add("Your name was different once.",             FamiliarityTier.REMEMBERED, null,  null, false, false, 0f, 0.3f,  1, NEVER_REPEAT, SpeechCategory.DISTORTION);
        add("I remember this differently.",              FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 0.5f, -1, DAYS_30,  SpeechCategory.DISTORTION);
        add("I may have been wrong about the pattern.",  FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 0.5f,  1, NEVER_REPEAT, SpeechCategory.DISTORTION);

        // Differs from the earlier question-mark line only in punctuation. It is a separate entry
        // with its own counters and a shorter seven-day interval, so both can be eligible
        // together.
        add("Mining again.",                             FamiliarityTier.UNKNOWN,    FamiliarityTier.OBSERVED, null, false, false, 0f, 1f, -1, DAYS_7,  SpeechCategory.OBSERVATION);
        add("Looking for something.",                    FamiliarityTier.UNKNOWN,    FamiliarityTier.OBSERVED, null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);
        add("Not much down here.",                       FamiliarityTier.UNKNOWN,    FamiliarityTier.RECOGNIZED, null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);
        add("This vein runs further than you think.",    FamiliarityTier.UNKNOWN,    FamiliarityTier.OBSERVED, null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        // TORCH_SPACING with both flags false: any recorded torch-spacing pattern suffices, within
        // the OBSERVED to RECOGNIZED window, every 14 days.
        add("You dig at the same depth.",                FamiliarityTier.OBSERVED,   FamiliarityTier.RECOGNIZED, HabitType.TORCH_SPACING, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);
        add("You always start at the same level.",       FamiliarityTier.OBSERVED,   null,  null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);
        add("Strip mining. Efficient.",                  FamiliarityTier.OBSERVED,   FamiliarityTier.RECOGNIZED, null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);
        add("You check the ceiling before you dig.",     FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.MEMORY);
        add("Third time in this shaft.",                 FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.MEMORY);
        add("You left iron behind last time.",           FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("This cave was different when you first found it.", FamiliarityTier.UNDERSTOOD, null, null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("You don't bring food anymore.",             FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.MEMORY);
        // One-time line that needs the TORCH_SPACING pattern to exist and be abandoned, from
        // UNDERSTOOD onward.
        add("You used to mark your tunnels.",            FamiliarityTier.UNDERSTOOD, null,  HabitType.TORCH_SPACING, false, true, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("The diamonds won't be where you're looking.", FamiliarityTier.OBSERVED, FamiliarityTier.RECOGNIZED, null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        add("I know where the ore is. You'll find it anyway.",  FamiliarityTier.RECOGNIZED, null, null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        add("You've been in this mine for a long time.", FamiliarityTier.OBSERVED,  null,  null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);
        add("How deep do you plan to go.",               FamiliarityTier.UNKNOWN,  FamiliarityTier.RECOGNIZED, null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);
        add("You always stop before you find the good layer.",  FamiliarityTier.RECOGNIZED, null, null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.MEMORY);
        // Needs a reliable BUILD_DIRECTION pattern at or past UNDERSTOOD, and it can recur every
        // 14 days, unlike most habit lines beyond that tier.
        add("You've dug this direction before.",         FamiliarityTier.UNDERSTOOD, null,  HabitType.BUILD_DIRECTION, true, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);
        add("Not the first time you've been lost down here.",  FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.MEMORY);
        add("There's something further down.",           FamiliarityTier.OBSERVED,   FamiliarityTier.RECOGNIZED, null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.ANOMALY);
        add("You're more careful now.",                  FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.MEMORY);
        // Opens only from REMEMBERED, needs an abandoned TORCH_SPACING pattern and is spoken once.
        add("I remember when you still counted the torches.",  FamiliarityTier.REMEMBERED, null, HabitType.TORCH_SPACING, false, true, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("The first time you went this deep, you turned back.", FamiliarityTier.UNDERSTOOD, null, null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);

        add("Trees again.",                              FamiliarityTier.UNKNOWN,    FamiliarityTier.OBSERVED, null, false, false, 0f, 1f, -1, DAYS_7,  SpeechCategory.OBSERVATION);
        add("You take the whole tree.",                  FamiliarityTier.UNKNOWN,    FamiliarityTier.RECOGNIZED, null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);
        add("Same forest.",                              FamiliarityTier.OBSERVED,   null,  null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);
        add("You could plant them back.",                FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.OBSERVATION);
        add("You always start with wood.",               FamiliarityTier.OBSERVED,   FamiliarityTier.UNDERSTOOD, null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);
        add("The forest looks different each time you return.", FamiliarityTier.RECOGNIZED, null, null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.MEMORY);
        add("You're building something.",                FamiliarityTier.OBSERVED,   FamiliarityTier.RECOGNIZED, null, false, false, 0f, 1f, -1, DAYS_7,  SpeechCategory.OBSERVATION);
        add("More than you need.",                       FamiliarityTier.OBSERVED,   FamiliarityTier.RECOGNIZED, null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);
        add("You always collect extra.",                 FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.MEMORY);
        add("Oak. You prefer oak.",                      FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("The birch forest is northeast.",            FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        add("You stopped planting saplings.",            FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("You used to build more with wood.",         FamiliarityTier.REMEMBERED, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("That clearing wasn't always there.",        FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        add("You made that.",                            FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f, -1, DAYS_60, SpeechCategory.MEMORY);

        add("You keep changing this.",                   FamiliarityTier.OBSERVED,   null,  HabitType.BUILD_DIRECTION, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);
        add("Bigger each time.",                         FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);
        add("You build toward the sunrise.",             FamiliarityTier.RECOGNIZED, null,  HabitType.BUILD_DIRECTION, true, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("You left this unfinished.",                 FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);
        add("This wall wasn't here.",                    FamiliarityTier.OBSERVED,   FamiliarityTier.RECOGNIZED, null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);
        add("You build over the old parts.",             FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.MEMORY);
        // Needs a reliable CHEST_PROXIMITY pattern and fires once from UNDERSTOOD onward.
        add("The chest nearest the door. You always put iron there.",  FamiliarityTier.UNDERSTOOD, null, HabitType.CHEST_PROXIMITY, true, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("You moved the bed.",                        FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);
        add("Same design. Different location.",           FamiliarityTier.UNDERSTOOD, null,  HabitType.BUILD_DIRECTION, true, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("You always put a window on the north side.", FamiliarityTier.REMEMBERED, null,  HabitType.BUILD_DIRECTION, true, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("This took you longer than the last one.",    FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("You put the door on the wrong side.",       FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 0.5f, 1, NEVER_REPEAT, SpeechCategory.DISTORTION);
        add("Not much changed.",                         FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.MEMORY);
        add("This is where you spend the most time.",    FamiliarityTier.UNDERSTOOD, null,  HabitType.CHEST_PROXIMITY, true, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("You never finish the ceiling.",             FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("You started over twice.",                   FamiliarityTier.REMEMBERED, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("The first version was simpler.",            FamiliarityTier.REMEMBERED, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.MEMORY);
        // Needs an abandoned CHEST_PROXIMITY pattern; a reliable but active one fails the
        // requiresAbandoned test.
        add("You don't stay here as long anymore.",      FamiliarityTier.UNDERSTOOD, null,  HabitType.CHEST_PROXIMITY, false, true, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("Something is different and you haven't noticed yet.", FamiliarityTier.RECOGNIZED, null, null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.ANOMALY);

        add("New ground.",                               FamiliarityTier.UNKNOWN,    FamiliarityTier.OBSERVED, null, false, false, 0f, 1f, -1, DAYS_7,  SpeechCategory.OBSERVATION);
        add("You wander when you're uncertain.",         FamiliarityTier.OBSERVED,   null,  null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);
        add("You've been further than this before.",     FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.MEMORY);
        add("You keep going east.",                      FamiliarityTier.OBSERVED,   null,  HabitType.BUILD_DIRECTION, true, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);
        add("New territory. You're nervous.",            FamiliarityTier.UNKNOWN,    FamiliarityTier.OBSERVED, null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);
        add("You've seen this biome before.",            FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.MEMORY);
        add("You marked this spot and forgot about it.", FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 0.5f, -1, DAYS_30, SpeechCategory.DISTORTION);
        add("Further than yesterday.",                   FamiliarityTier.UNKNOWN,    FamiliarityTier.RECOGNIZED, null, false, false, 0f, 1f, -1, DAYS_7,  SpeechCategory.OBSERVATION);
        add("You always return from the same direction.", FamiliarityTier.UNDERSTOOD, null, HabitType.BUILD_DIRECTION, true, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("This is the edge of what you know.",        FamiliarityTier.OBSERVED,   FamiliarityTier.RECOGNIZED, null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);
        add("You stood here a long time last visit.",    FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.MEMORY);
        add("You never came back here.",                 FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.MEMORY);
        add("You move faster when you know where you're going.", FamiliarityTier.UNDERSTOOD, null, null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("You haven't been this far before.",         FamiliarityTier.UNKNOWN,    FamiliarityTier.OBSERVED, null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);
        add("You avoid the swamp.",                      FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("This path you've taken before.",            FamiliarityTier.RECOGNIZED, null,  HabitType.BUILD_DIRECTION, true, false, 0f, 1f, -1, DAYS_14, SpeechCategory.MEMORY);

        add("You prefer the dark now.",                  FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);
        // SESSION_LENGTH must be abandoned; being one-time, the line is gone after its first
        // recorded use.
        add("You used to go inside at night.",           FamiliarityTier.UNDERSTOOD, null,  HabitType.SESSION_LENGTH, false, true, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("You're not afraid of it anymore.",          FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("The dark suits you.",                       FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);
        add("You sleep less now.",                       FamiliarityTier.UNDERSTOOD, null,  HabitType.SESSION_LENGTH, false, true, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("You stopped using the bed.",                FamiliarityTier.UNDERSTOOD, null,  HabitType.LOGOUT_STABILITY, false, true, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("I prefer the night too.",                   FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        add("You're easier to watch in the dark.",       FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        // Needs an abandoned LOGOUT_STABILITY pattern but, with retire -1 and DAYS_30, it repeats
        // every 30 days for as long as that pattern stays abandoned.
        add("Third night without sleeping.",             FamiliarityTier.RECOGNIZED, null,  HabitType.LOGOUT_STABILITY, false, true, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);
        add("The mob sounds don't seem to bother you.",  FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("You don't stay long.",                      FamiliarityTier.OBSERVED,   FamiliarityTier.RECOGNIZED, null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);
        add("You take what you need.",                   FamiliarityTier.OBSERVED,   null,  null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);
        add("They don't know what follows you.",         FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        add("You've been to this one before.",           FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.MEMORY);
        add("You never traded here.",                    FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.MEMORY);
        add("The librarian is more useful than you think.", FamiliarityTier.OBSERVED, FamiliarityTier.RECOGNIZED, null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        add("You ransacked this one.",                   FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 0.5f,1, NEVER_REPEAT, SpeechCategory.DISTORTION);
        add("You always ignore the hay.",                FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);
        add("This village has something you missed.",    FamiliarityTier.OBSERVED,   FamiliarityTier.UNDERSTOOD, null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        add("Different rules here.",                     FamiliarityTier.UNKNOWN,    FamiliarityTier.OBSERVED, null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);
        add("You're more careful here.",                 FamiliarityTier.OBSERVED,   FamiliarityTier.RECOGNIZED, null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);
        // The same text is registered again further down as a RETURN line with a seven-day
        // interval. The two entries have separate counters, so using one does not put the other on
        // cooldown, and both can appear in one eligible list.
        add("You came back.",                            FamiliarityTier.OBSERVED,   null,  null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);
        add("The first time you came here you left quickly.", FamiliarityTier.RECOGNIZED, null, null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("You know the way now.",                     FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.MEMORY);
        add("I can follow you here.",                    FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.ANOMALY);

        add("You always bring too little food.",         FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);
        add("The fortress was different the first time.", FamiliarityTier.UNDERSTOOD, null, null, false, false, 0f, 0.5f, 1, NEVER_REPEAT,SpeechCategory.DISTORTION);
        add("You build paths here now.",                 FamiliarityTier.UNDERSTOOD, null,  HabitType.BUILD_DIRECTION, true, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("Not afraid of the lava.",                   FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);
        add("You've died in the Nether before. I know the location.", FamiliarityTier.UNDERSTOOD, null, null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        add("The portal is where you left it.",          FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.MEMORY);
        add("You went further than most.",               FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("The dragon is gone.",                       FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);
        add("You came back here.",                       FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);
        add("I was watching when you did that.",         FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        add("You stopped coming here.",                  FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.MEMORY);
        add("Most don't return after the first visit.",  FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.OBSERVATION);
        add("You found something here. I know what it was.", FamiliarityTier.UNDERSTOOD, null, null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        add("You swim differently than you used to.",    FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("You avoid the deep water.",                 FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);
        add("You drowned here once.",                    FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 0.5f, 1, NEVER_REPEAT, SpeechCategory.DISTORTION);
        add("The ocean is deeper than you've gone.",     FamiliarityTier.OBSERVED,   FamiliarityTier.RECOGNIZED, null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.OBSERVATION);
        add("Something lives down there.",               FamiliarityTier.OBSERVED,   FamiliarityTier.RECOGNIZED, null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        add("You dive the same depth each time.",        FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);
        add("High ground.",                              FamiliarityTier.UNKNOWN,    FamiliarityTier.RECOGNIZED, null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);
        add("You can see further from here.",            FamiliarityTier.OBSERVED,   null,  null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);
        add("So can I.",                                 FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        add("You fell here once.",                       FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 0.5f, 1, NEVER_REPEAT, SpeechCategory.DISTORTION);
        add("The elevation suits you.",                  FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);

        add("You always keep a sword in the third slot.", FamiliarityTier.UNDERSTOOD, null, null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);
        // A seven-day repeat inside the OBSERVED to RECOGNIZED window.
        add("You're low on food.",                       FamiliarityTier.OBSERVED,   FamiliarityTier.RECOGNIZED, null, false, false, 0f, 1f, -1, DAYS_7,  SpeechCategory.OBSERVATION);
        add("You keep too much cobblestone.",            FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);
        add("You never use your axe for combat.",        FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("You hoard torches.",                        FamiliarityTier.RECOGNIZED, null,  HabitType.TORCH_SPACING, true, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);
        add("You always have exactly enough.",           FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.MEMORY);
        add("You sorted that differently last time.",    FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 0.5f, -1, DAYS_30, SpeechCategory.DISTORTION);
        add("The bow. You rarely use it.",               FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("You changed your hotbar.",                  FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);
        add("You still carry that.",                     FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.MEMORY);
        add("You stopped using potions.",                FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.MEMORY);

        add("You named it.",                             FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("The dog follows you everywhere.",           FamiliarityTier.OBSERVED,   FamiliarityTier.RECOGNIZED, null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);
        add("It watches you the same way I do.",         FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        add("You tamed another one.",                    FamiliarityTier.OBSERVED,   null,  null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.OBSERVATION);
        add("You prefer cats.",                          FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);
        add("You stopped naming them.",                  FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("The first one died here.",                  FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 0.5f, 1, NEVER_REPEAT, SpeechCategory.DISTORTION);
        add("You keep them away from danger.",           FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.OBSERVATION);
        add("You brought it inside.",                    FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.MEMORY);
        add("You don't take it mining anymore.",         FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.MEMORY);

        /* ── Return lines ───────────────────────────────────────────────────── */
        add("You came back.",
                FamiliarityTier.OBSERVED, null, null, false, false, 0f, 1f, -1, DAYS_7, SpeechCategory.RETURN);
        add("It changed while you were away.",
                FamiliarityTier.RECOGNIZED, null, null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.RETURN);
        add("Nothing changed while you were away.",
                FamiliarityTier.RECOGNIZED, null, null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.RETURN);
        // RETURN line confined to OBSERVED through RECOGNIZED, repeating every seven days.
        add("Longer than usual.",
                FamiliarityTier.OBSERVED, FamiliarityTier.RECOGNIZED, null, false, false, 0f, 1f, -1, DAYS_7, SpeechCategory.RETURN);
        add("I noticed.",
                FamiliarityTier.RECOGNIZED, null, null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.RETURN);
        add("You always come back.",
                FamiliarityTier.UNDERSTOOD, null, null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.RETURN);
        add("You left differently than you arrived.",
                FamiliarityTier.RECOGNIZED, null, null, false, false, 0f, 0.5f, -1, DAYS_30, SpeechCategory.DISTORTION);
        add("I kept watching.",
                FamiliarityTier.RECOGNIZED, null, null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.RETURN);
        add("The world kept going.",
                FamiliarityTier.UNDERSTOOD, null, null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.RETURN);
        add("You look different.",
                FamiliarityTier.RECOGNIZED, null, null, false, false, 0f, 0.5f, -1, DAYS_30, SpeechCategory.DISTORTION);
        add("You've been gone longer than you think.",
                FamiliarityTier.RECOGNIZED, null, null, false, false, 0f, 0.5f, -1, DAYS_30, SpeechCategory.DISTORTION);
        add("I finished what you started.",
                FamiliarityTier.RECOGNIZED, null, null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        add("You were away for a long time.",
                FamiliarityTier.OBSERVED, null, null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.RETURN);
        add("I counted the days.",
                FamiliarityTier.RECOGNIZED, null, null, false, false, 0f, 1f, -1, DAYS_30, SpeechCategory.RETURN);
        add("I thought you stopped.",
                FamiliarityTier.OBSERVED, null, null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.RETURN);
        add("Everything was still here.",
                FamiliarityTier.RECOGNIZED, null, null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.RETURN);
        add("I was here the whole time.",
                FamiliarityTier.UNDERSTOOD, null, null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.RETURN);
        add("The patterns resumed quickly.",
                FamiliarityTier.UNDERSTOOD, null, null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.RETURN);
        // A RETURN line gated on an abandoned SESSION_LENGTH pattern and spoken once.
        add("You build differently when you return from a long break.",
                FamiliarityTier.UNDERSTOOD, null, HabitType.SESSION_LENGTH, false, true, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.RETURN);
        add("You seem unsure where to start.",
                FamiliarityTier.OBSERVED, null, null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.RETURN);
        add("You forgot where you left things.",
                FamiliarityTier.RECOGNIZED, null, null, false, false, 0f, 0.5f, -1, DAYS_30, SpeechCategory.DISTORTION);
        add("I didn't move anything.",
                FamiliarityTier.RECOGNIZED, null, null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.RETURN);

        /* ─────────────────────────────────────────────────────────────────────
         * REMEMBERED-only lines
         * ───────────────────────────────────────────────────────────────────── */
        add("I know what you'll do next.",               FamiliarityTier.REMEMBERED, null,  null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("You've changed less than you think.",       FamiliarityTier.REMEMBERED, null,  null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("I've watched you longer than you've played.", FamiliarityTier.REMEMBERED, null, null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        add("Your patterns are as clear to me as your name.", FamiliarityTier.REMEMBERED, null, null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);
        // Needs a reliable CHEST_PROXIMITY pattern and the REMEMBERED tier, and fires once as an
        // ANOMALY.
        add("I know which chest has the diamonds.",      FamiliarityTier.REMEMBERED, null,  HabitType.CHEST_PROXIMITY, true, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        add("You've never fully felt at home here. Even now.", FamiliarityTier.REMEMBERED, null, null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("I've been watching for a long time. I don't think I'll stop.", FamiliarityTier.REMEMBERED, null, null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        add("The world knows you now.",                  FamiliarityTier.REMEMBERED, null,  null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("You don't look for me anymore.",            FamiliarityTier.REMEMBERED, null,  null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("You've stopped being afraid. I find that interesting.", FamiliarityTier.REMEMBERED, null, null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        add("I remember the first time you logged in.",  FamiliarityTier.REMEMBERED, null,  null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("Everything you built is logged.",           FamiliarityTier.REMEMBERED, null,  null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        add("You stayed.",                               FamiliarityTier.REMEMBERED, null,  null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("Most leave before this point.",             FamiliarityTier.REMEMBERED, null,  null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.MEMORY);
        add("I don't know what happens next either.",    FamiliarityTier.REMEMBERED, null,  null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.ANOMALY);

        /* ─────────────────────────────────────────────────────────────────────
         * Warning lines
         * ───────────────────────────────────────────────────────────────────── */
        add("Don't go that way.",
                FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        // Another entry with this exact text is registered in the HARDCORE group below. In a
        // hardcore world this ANOMALY copy is dropped from the result whenever any HARDCORE line
        // is eligible; in other worlds only this copy can appear.
        add("Take a torch.",
                FamiliarityTier.RECOGNIZED, null,  HabitType.TORCH_SPACING, false, true, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        add("Not tonight.",
                FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        add("The path you're taking ends badly.",
                FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f, 1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        add("I need you to stay alive.",
                FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        add("Not yet.",
                FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        add("You are more useful to me alive.",
                FamiliarityTier.REMEMBERED, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        // Also duplicated as a HARDCORE line below. That copy starts at OBSERVED and repeats every
        // 14 days, while this one starts at RECOGNIZED and is spoken once.
        add("Go back.",
                FamiliarityTier.RECOGNIZED, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.ANOMALY);
        add("I've kept you alive before. You didn't notice.",
                FamiliarityTier.UNDERSTOOD, null,  null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.ANOMALY);

        /* ─────────────────────────────────────────────────────────────────────
         * HARDCORE-ONLY CATEGORY
         * Only eligible in hardcore worlds, where they take priority over
         * the preferred category.
         * ───────────────────────────────────────────────────────────────────── */
        add("Take a torch.",
                FamiliarityTier.RECOGNIZED,  null, HabitType.TORCH_SPACING, false, true,  0f, 1f,  1, NEVER_REPEAT, SpeechCategory.HARDCORE);
        // A one-time HARDCORE line from RECOGNIZED. Outside hardcore worlds getEligibleLines skips
        // it before the tier test.
        add("Not this cave.",
                FamiliarityTier.RECOGNIZED,  null, null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.HARDCORE);
        // Repeats every 14 days (1,209,600,000 ms) from OBSERVED with no ceiling, so in a hardcore
        // world it keeps the hardcore set non-empty whenever it is off cooldown.
        add("Go back.",
                FamiliarityTier.OBSERVED,    null, null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.HARDCORE);
        // With minTier UNKNOWN, no ceiling, the full confidence band and a seven-day interval,
        // this line passes every filter in a hardcore world whenever it is off cooldown and the
        // tier is at or past UNKNOWN's ordinal. While it does, the hardcore override hides every
        // other category.
        add("You're low.",
                FamiliarityTier.UNKNOWN,     null, null, false, false, 0f, 1f, -1, DAYS_7,  SpeechCategory.HARDCORE);
        add("Not yet.",
                FamiliarityTier.RECOGNIZED,  null, null, false, false, 0f, 1f, -1, DAYS_14, SpeechCategory.HARDCORE);
        add("The story isn't finished.",
                FamiliarityTier.UNDERSTOOD,  null, null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.HARDCORE);
        add("You matter more alive.",
                FamiliarityTier.RECOGNIZED,  null, null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.HARDCORE);
        // Same shape as the low-health line above. The override can fall through to the preferred
        // category only when both of these, and every other HARDCORE line, are on cooldown,
        // retired or out of range.
        add("Careful.",
                FamiliarityTier.UNKNOWN,     null, null, false, false, 0f, 1f, -1, DAYS_7,  SpeechCategory.HARDCORE);
        // Open from UNKNOWN with no ceiling and usable once. Until that single use is recorded, it
        // alone is enough to keep the hardcore set non-empty.
        add("I remember the other one.",
                FamiliarityTier.UNKNOWN,     null, null, false, false, 0f, 1f,  1, NEVER_REPEAT, SpeechCategory.HARDCORE);
    }

    /**
     * Wraps the constructor so each row above reads as one call. Appending to ALL_LINES makes
     * registration order the scan order. Arguments pass straight through in constructor order,
     * with no checking and no de-duplication of repeated text.
     */
    private static void add(String text, FamiliarityTier minTier, FamiliarityTier maxTier,
                             HabitType habit, boolean requiresRecent, boolean requiresAbandoned,
                             float minConf, float maxConf, int retire, long interval,
                             SpeechCategory category) {
        ALL_LINES.add(new SpeechLine(text, minTier, maxTier, habit, requiresRecent,
                requiresAbandoned, minConf, maxConf, retire, interval, category));
    }

    /**
     * Returns eligible lines for the current context, skipping retired lines
     * and lines still on cooldown.
     *
     * isHardcore — when true, HARDCORE-category lines take priority over
     * the preferredCategory. If no hardcore lines qualify, falls back to the
     * normal eligible set.
     */
    public static List<SpeechLine> getEligibleLines(
            FamiliarityTier currentTier,
            float avgEventConfidence,
            NexulvorrathHabitData habitData,
            UUID playerId,
            SpeechCategory preferredCategory,
            boolean isHardcore) {

        // First pass: each line goes through the filters in a fixed order. The habit lookup, the
        // only step that calls into habitData, runs only for lines that passed every earlier test.
        List<SpeechLine> eligible = new ArrayList<>();
        for (SpeechLine line : ALL_LINES) {
            // Retirement and cooldown read the shared usage fields, so a line already spoken to
            // one player is also filtered out for the next.
            if (line.isRetired())                                          continue;
            if (line.isOnCooldown())                                       continue;
            // Hardcore lines are excluded from non-hardcore worlds entirely
            if (line.category == SpeechCategory.HARDCORE && !isHardcore)  continue;
            // The tier window check uses ordinals. A line with minTier OBSERVED and maxTier
            // RECOGNIZED passes when the current tier is either of those or any constant declared
            // between them, and fails otherwise. currentTier must not be null, since its ordinal
            // is read here.
            if (currentTier.ordinal() < line.minTier.ordinal())           continue;
            if (line.maxTier != null
                    && currentTier.ordinal() > line.maxTier.ordinal())    continue;
            // Both bounds are inclusive because only strictly smaller or larger averages are
            // skipped. For a 0.3 to 0.8 band, 0.3 and 0.8 pass, while 0.29 and 0.81 fail.
            if (avgEventConfidence < line.minEventConfidence)             continue;
            if (avgEventConfidence > line.maxEventConfidence)             continue;

            if (line.habitRequirement != null) {
                // habitData and playerId are used only here, for lines that name a habit. A null
                // pattern means the player has none of that type, and the line is skipped whatever
                // its flags say.
                HabitPattern habit = habitData.getHabit(playerId, line.habitRequirement);
                if (habit == null) continue;
                // The two flag tests are independent, so a line with both flags set would need a
                // pattern that is reliable and abandoned at once.
                if (line.requiresRecent && !habit.isReliable()) continue;
                if (line.requiresAbandoned && !habit.isAbandoned()) continue;
            }

            // Survivors are collected in ALL_LINES order; an empty catalogue or a context that
            // matches nothing leaves this list empty.
            eligible.add(line);
        }

        // Hardcore override: if in a hardcore world and there are HARDCORE-category
        // lines available, prioritize them over the normal preferredCategory set.
        if (isHardcore) {
            // Second pass, hardcore worlds only: the HARDCORE survivors are collected, and if
            // there is at least one they form the whole answer and preferredCategory is ignored. A
            // hardcore world therefore sees no other category while any HARDCORE line is eligible.
            List<SpeechLine> hardcoreLines = new ArrayList<>();
            for (SpeechLine line : eligible) {
                if (line.category == SpeechCategory.HARDCORE) hardcoreLines.add(line);
            }
            // Returns a fresh list, but its elements are the shared SpeechLine objects, so
            // updating timesUsed or lastUsedMillis on a returned line changes the registry itself.
            if (!hardcoreLines.isEmpty()) return hardcoreLines;
        }

        // Reached in non-hardcore worlds, and in hardcore worlds with no HARDCORE survivors. At
        // this point a preferredCategory of HARDCORE matches nothing, and neither does null, since
        // every registered line has a category; both fall through to the full eligible list.
        List<SpeechLine> preferred = new ArrayList<>();
        for (SpeechLine line : eligible) {
            if (line.category == preferredCategory) preferred.add(line);
        }

        // Worked cases: preferring MEMORY with three MEMORY and five other lines eligible returns
        // the three. Preferring RETURN with none eligible returns all eight. With nothing eligible
        // at all, the method returns an empty list, never null.
        return preferred.isEmpty() ? eligible : preferred;
    }
}
