/*
 * Checks the rules beneath the entity's behaviour: attack-trigger thresholds and timers,
 * relationship and familiarity tiers, presence-mode and episode timing, speech tokens and line
 * eligibility. Data objects are built straight from NBT tags through load and the saved-data
 * factories, so times can be placed in the past. Two tests start a game; the others work on data
 * objects alone. The speech test stops its game before checking eligibility.
 */
package net.selberix.nexulvorrath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.selberix.nexulvorrath.data.NexulvorrathAttackTrigger;
import net.selberix.nexulvorrath.data.NexulvorrathEpisodeTracker;
import net.selberix.nexulvorrath.data.NexulvorrathHabitData;
import net.selberix.nexulvorrath.data.NexulvorrathMemoryData;
import net.selberix.nexulvorrath.data.NexulvorrathOfflineData;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData.FamiliarityTier;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData.RelationshipTier;
import net.selberix.nexulvorrath.entity.NexulvorrathEntity;
import net.selberix.nexulvorrath.entity.NexulvorrathIntentEngine.IntentType;
import net.selberix.nexulvorrath.entity.NexulvorrathSpeechRegistry;
import net.selberix.nexulvorrath.entity.NexulvorrathSpeechRegistry.SpeechCategory;
import net.selberix.nexulvorrath.entity.NexulvorrathSpeechRegistry.SpeechLine;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that the entity's behaviours rest on. */
class EntityRulesTest {
    private static final long DAY = 86_400_000L;

    @TempDir
    Path world;

    @Test
    void attackTriggerThresholdsWarningPhaseAndSilences() {
        // Each path primes the warning phase at its threshold, not below it; scores stop at twice the threshold.
        List<Object[]> paths = List.of(
                new Object[] {15f, (BiConsumer<NexulvorrathAttackTrigger, Float>) NexulvorrathAttackTrigger::recordAggression},
                new Object[] {20f, (BiConsumer<NexulvorrathAttackTrigger, Float>) NexulvorrathAttackTrigger::recordObsession},
                new Object[] {12f, (BiConsumer<NexulvorrathAttackTrigger, Float>) NexulvorrathAttackTrigger::recordBoundaryViolation},
                new Object[] {25f, (BiConsumer<NexulvorrathAttackTrigger, Float>) NexulvorrathAttackTrigger::recordPredictability});
        // Each row pairs a threshold with its recording method; the method reference is cast so
        // the Object array holds a typed BiConsumer.
        for (Object[] path : paths) {
            @SuppressWarnings("unchecked")
            BiConsumer<NexulvorrathAttackTrigger, Float> record = (BiConsumer<NexulvorrathAttackTrigger, Float>) path[1];
            NexulvorrathAttackTrigger t = new NexulvorrathAttackTrigger();
            // One short of the threshold, then one more reaches it exactly; for aggression, that
            // is 14 and then 1 against 15.
            record.accept(t, (float) path[0] - 1f);
            assertFalse(t.isWarningPhaseActive(), "below " + path[0]);
            record.accept(t, 1f);
            assertTrue(t.isWarningPhaseActive(), "at " + path[0]);
            // The warning's length is read back through save, since it is drawn from a range of 30
            // to 240 minutes.
            long duration = t.save(new CompoundTag(), HolderLookup.Provider.EMPTY).getLong("warningPhaseDurationMillis");
            assertTrue(duration >= 30 * 60_000L && duration <= 240 * 60_000L, "warning of " + duration);
        }
        // A ritual attempt primes the warning on its own. Aggression of 100 then stops at 30,
        // twice aggression's threshold of 15.
        NexulvorrathAttackTrigger ritual = new NexulvorrathAttackTrigger();
        ritual.recordRitualAttempt();
        assertTrue(ritual.isWarningPhaseActive());
        ritual.recordAggression(100f);
        assertEquals(30f, ritual.getAggressionScore());

        // The warning ripens into the attack once its duration has passed.
        long now = System.currentTimeMillis();
        // warned began an hour ago with 30 minutes to run, so it has expired. waiting began now
        // with the same length.
        NexulvorrathAttackTrigger warned = trigger(now - 60 * 60_000L, 30 * 60_000L, now);
        NexulvorrathAttackTrigger waiting = trigger(now, 30 * 60_000L, now);
        warned.tick(null);
        waiting.tick(null);
        assertTrue(warned.isAttackEligible() && !warned.isWarningPhaseActive());
        assertTrue(waiting.isWarningPhaseActive() && !waiting.isAttackEligible());

        // Twenty days without an event prime the warning (imminent from sixteen); nineteen do not.
        NexulvorrathAttackTrigger silent = trigger(0, 0, now - 20 * DAY);
        // Both have start and duration 0 and so load inactive; only their last event times differ.
        NexulvorrathAttackTrigger quiet = trigger(0, 0, now - 19 * DAY);
        silent.tick(null);
        quiet.tick(null);
        assertTrue(silent.isWarningPhaseActive());
        assertFalse(quiet.isWarningPhaseActive());
        // A trigger at 15 days is checked without tick, so its answer comes from the loaded time
        // alone.
        assertTrue(quiet.isLongSilenceImminent() && !trigger(0, 0, now - 15 * DAY).isLongSilenceImminent());

        // After the attack: scores cleared, and seven days in which nothing is recorded and nothing primes.
        warned.recordAggression(10f);
        warned.consumeAttackEligibility();
        assertFalse(warned.isAttackEligible());
        // The attack is consumed here, so days since it are 0, and the aggression of 10 recorded
        // before it has been cleared.
        assertEquals(0L, warned.getDaysSinceLastAttack());
        // Within the seven days, 20 aggression and a ritual attempt both leave the score at 0 and
        // the warning off.
        warned.recordAggression(20f);
        warned.recordRitualAttempt();
        assertEquals(0f, warned.getAggressionScore());
        assertFalse(warned.isWarningPhaseActive());
        CompoundTag after = warned.save(new CompoundTag(), HolderLookup.Provider.EMPTY);
        // The saved attack time moves back seven days and one second, so the reloaded trigger is
        // outside that window, and 20 aggression, over 15, primes it.
        after.putLong("lastAttackRealMillis", now - 7 * DAY - 1000);
        NexulvorrathAttackTrigger later = NexulvorrathAttackTrigger.load(after, HolderLookup.Provider.EMPTY);
        later.recordAggression(20f);
        assertTrue(later.isWarningPhaseActive());
    }

    @Test
    void relationshipTiersAndFamiliarity() {
        // Rows sit on both sides of each boundary. 10 or 8 in the third or fourth argument gives
        // HOSTILE, where 9.9 with 7.9 does not; 5, 4 or a second argument of 60 gives INTRUSIVE. 3
        // or 2 drop the tier to NEUTRAL where 2.9 and 1.9 still allow CURIOUS, and a first
        // argument of 49.9 gives NEUTRAL.
        assertEquals(RelationshipTier.HOSTILE, NexulvorrathSavedData.computeRelationshipTier(100f, 0f, 10f, 0f));
        assertEquals(RelationshipTier.HOSTILE, NexulvorrathSavedData.computeRelationshipTier(100f, 0f, 0f, 8f));
        assertEquals(RelationshipTier.INTRUSIVE, NexulvorrathSavedData.computeRelationshipTier(100f, 0f, 9.9f, 7.9f));
        assertEquals(RelationshipTier.INTRUSIVE, NexulvorrathSavedData.computeRelationshipTier(100f, 0f, 5f, 0f));
        assertEquals(RelationshipTier.INTRUSIVE, NexulvorrathSavedData.computeRelationshipTier(100f, 0f, 0f, 4f));
        assertEquals(RelationshipTier.INTRUSIVE, NexulvorrathSavedData.computeRelationshipTier(100f, 60f, 0f, 0f));
        assertEquals(RelationshipTier.CURIOUS, NexulvorrathSavedData.computeRelationshipTier(50f, 59.9f, 2.9f, 1.9f));
        assertEquals(RelationshipTier.NEUTRAL, NexulvorrathSavedData.computeRelationshipTier(50f, 0f, 3f, 0f));
        assertEquals(RelationshipTier.NEUTRAL, NexulvorrathSavedData.computeRelationshipTier(50f, 0f, 0f, 2f));
        assertEquals(RelationshipTier.NEUTRAL, NexulvorrathSavedData.computeRelationshipTier(49.9f, 0f, 0f, 0f));

        // Each tier starts at a multiple of 20: 19.9 is UNKNOWN and 20 OBSERVED, up to 80 for
        // REMEMBERED.
        float[] bounds = {19.9f, 20f, 39.9f, 40f, 59.9f, 60f, 79.9f, 80f};
        FamiliarityTier[] tiers = {FamiliarityTier.UNKNOWN, FamiliarityTier.OBSERVED, FamiliarityTier.OBSERVED, FamiliarityTier.RECOGNIZED,
                FamiliarityTier.RECOGNIZED, FamiliarityTier.UNDERSTOOD, FamiliarityTier.UNDERSTOOD, FamiliarityTier.REMEMBERED};
        for (int i = 0; i < bounds.length; i++) assertEquals(tiers[i], saved(bounds[i]).getFamiliarityTier(), "at " + bounds[i]);
        NexulvorrathSavedData known = saved(60f);
        assertEquals(RelationshipTier.CURIOUS, known.getRelationshipTier());
        // Two additions of 70 stop at the cap of 100, and that curiosity lifts CURIOUS to
        // INTRUSIVE.
        known.addCuriosity(70f);
        known.addCuriosity(70f);
        assertEquals(100f, known.getCuriosity());
        assertEquals(RelationshipTier.INTRUSIVE, known.getRelationshipTier());

        // Familiarity moves 5% of the way to its target: with nothing learned yet the target is 20 (a stable place).
        UUID id = UUID.randomUUID();
        NexulvorrathSavedData data = saved(0f);
        NexulvorrathHabitData habits = NexulvorrathHabitData.FACTORY.constructor().get();
        NexulvorrathMemoryData memory = NexulvorrathMemoryData.FACTORY.constructor().get();
        NexulvorrathOfflineData offline = NexulvorrathOfflineData.FACTORY.constructor().get();
        data.recomputeFamiliarity(habits, memory, offline, id);
        // One step from 0 toward 20 covers 5% of the gap, 1 point.
        assertEquals(1f, data.getFamiliarity(), 1.0E-4f);
        // After 200 more steps the gap is 19 * 0.95^200 ≈ 0.0007, well within 0.01.
        for (int i = 0; i < 200; i++) data.recomputeFamiliarity(habits, memory, offline, id);
        assertEquals(20f, data.getFamiliarity(), 0.01f);
        // A world offline half its age costs a quarter of 20 points.
        CompoundTag seen = new CompoundTag();
        // The world was first seen 10 days ago with 5 days offline, so the target becomes 20 - 5 =
        // 15. From 20, 200 steps close to within 0.05.
        seen.putLong("worldFirstSeenRealTimeMillis", System.currentTimeMillis() - 10 * DAY);
        CompoundTag away = new CompoundTag();
        away.putLong("totalOfflineMillis", 5 * DAY);
        // The memory and offline objects are deserialized again on every step, from the same two
        // tags.
        for (int i = 0; i < 200; i++) data.recomputeFamiliarity(habits, NexulvorrathMemoryData.FACTORY.deserializer().apply(seen, HolderLookup.Provider.EMPTY),
                NexulvorrathOfflineData.FACTORY.deserializer().apply(away, HolderLookup.Provider.EMPTY), id);
        assertEquals(15f, data.getFamiliarity(), 0.05f);
    }

    @Test
    void presenceModeAndEpisodesCountInTicks() {
        TestGame game = TestGame.start(world).run("tick 600");
        NexulvorrathEntity e = EntityBehaviourTest.entity(game);
        NexulvorrathSavedData saved = NexulvorrathSavedData.get(game.overworld());
        saved.setCurrentIntent(IntentType.SPEAK);
        saved.setIntentSuppressUntilMillis(System.currentTimeMillis() + DAY);
        // A mode change waits 600 ticks (30 s) in the current mode.
        EntityBehaviourTest.set(NexulvorrathEntity.class, e, "presenceMode", NexulvorrathEntity.PresenceMode.PASSIVE_OBSERVATION);
        // The count starts at 0 in PASSIVE_OBSERVATION: after 580 ticks the change is refused, and
        // after 600 it is allowed.
        EntityBehaviourTest.set(NexulvorrathEntity.class, e, "presenceModeTicks", 0);
        game.run("tick 580");
        assertFalse(e.isAllowedInMode(NexulvorrathEntity.PresenceMode.DISTANT_PRESENCE));
        game.run("tick 20");
        assertTrue(e.isAllowedInMode(NexulvorrathEntity.PresenceMode.DISTANT_PRESENCE));
        // 30 s of mining below y 50, then 10 s idle on the surface: a mining episode of 30 s.
        game.run("logout", "login", "tp 0.5 40 0.5", "break 0 40 0", "tick 20", "break 0 41 0", "tick 600", "tp 0.5 64 0.5", "tick 200");
        assertEquals(NexulvorrathEpisodeTracker.EpisodeType.MINING, NexulvorrathEpisodeTracker.peekLastEpisode().type);
        // peekLastEpisode returns the finished mining episode, and its length must come out at
        // exactly 30 s.
        assertEquals(30f, NexulvorrathEpisodeTracker.peekLastEpisode().durationSeconds());
        // Idle for 30 s more: the idle timeout ends the idle episode.
        game.run("tick 600");
        assertEquals(NexulvorrathEpisodeTracker.EpisodeType.IDLE, NexulvorrathEpisodeTracker.peekLastEpisode().type);
        // A pause underground, then a break: mining again. A log broken on the surface: woodcutting, for 3 s.
        game.run("tp 0.5 40 0.5", "tick 40");
        // Going underground alone does not start mining; after 40 ticks with no break the type is
        // still IDLE.
        assertEquals(NexulvorrathEpisodeTracker.EpisodeType.IDLE, NexulvorrathEpisodeTracker.getCurrentType());
        game.run("break 1 40 0", "tick 20");
        // A single break underground turns it to MINING within 20 ticks.
        assertEquals(NexulvorrathEpisodeTracker.EpisodeType.MINING, NexulvorrathEpisodeTracker.getCurrentType());
        game.run("tp 0.5 64 0.5", "place 3 64 0 oak_log", "break 3 64 0", "tick 20");
        assertEquals(NexulvorrathEpisodeTracker.EpisodeType.WOODCUTTING, NexulvorrathEpisodeTracker.getCurrentType());
        // 100 ticks after the log break, past the 3 s woodcutting span, the type has fallen back
        // to IDLE.
        game.run("tick 80");
        assertEquals(NexulvorrathEpisodeTracker.EpisodeType.IDLE, NexulvorrathEpisodeTracker.getCurrentType());
        game.stop();
    }

    @Test
    void speechTokensAndEligibility() throws Exception {
        TestGame game = TestGame.start(world).run("tick 600");
        NexulvorrathEntity e = EntityBehaviourTest.entity(game);
        NexulvorrathSavedData saved = NexulvorrathSavedData.get(game.overworld());
        // Three tokens: one spent per line queued; a line queued while another waits is dropped and costs nothing.
        for (int i = 3; i > 0; i--) {
            // Each pass queues one real line and one that must be dropped. The 160 ticks after it
            // let the line be said, so the next pass finds nothing waiting.
            e.tryQueueDelayedMessage("§8[PlayerName], " + i, game.player());
            e.tryQueueDelayedMessage("§8dropped", game.player());
            assertEquals(i - 1, tokens(e));
            game.run("tick 160");
        }
        // [PlayerName] is replaced by the player's name, Steve, and a second §8 is added when the
        // line is sent.
        assertEquals(List.of("§8§8Steve, 3", "§8§8Steve, 2", "§8§8Steve, 1"), EntityBehaviourTest.said(game));
        // With the tokens at 0 the line is refused outright, and pendingMessage stays null.
        e.tryQueueDelayedMessage("§8none left", game.player());
        assertNull(EntityBehaviourTest.get(NexulvorrathEntity.class, e, "pendingMessage"));
        // One token back every 72000 ticks, up to six.
        EntityBehaviourTest.set(NexulvorrathEntity.class, e, "speechTokenRegenCooldown", 71999);
        // The regeneration count one short of 72000 means this tick returns a token.
        game.run("tick 1");
        assertEquals(1, tokens(e));
        EntityBehaviourTest.set(NexulvorrathEntity.class, e, "speechTokens", 6);
        EntityBehaviourTest.set(NexulvorrathEntity.class, e, "speechTokenRegenCooldown", 71999);
        // At 6 tokens, the same tick adds none.
        game.run("tick 1");
        assertEquals(6, tokens(e));
        // A secondary subject is never spoken to; under silent treatment nothing is said and no token is spent.
        ServerPlayer alex = new ServerPlayer(game.game.server(), game.overworld(), new GameProfile(UUID.randomUUID(), "Alex"));
        // Alex is made a secondary subject and the marker-break effects start the silent
        // treatment. Neither queue call sets a message or spends one of the 6 tokens.
        saved.markSecondarySubject(alex.getUUID());
        e.tryQueueDelayedMessage("§8to Alex", alex);
        saved.applyOwnMarkerBreakEffects();
        e.tryQueueDelayedMessage("§8silenced", game.player());
        assertNull(EntityBehaviourTest.get(NexulvorrathEntity.class, e, "pendingMessage"));
        assertEquals(6, tokens(e));
        // The game ends here; the registry checks below need no world.
        game.stop();

        // Eligibility: tier and confidence bounds, hardcore lines, retirement, the interval between uses, habits.
        NexulvorrathHabitData habits = NexulvorrathHabitData.FACTORY.constructor().get();
        // A new habit object and a random id give a subject with no recorded habits, so the torch
        // line cannot qualify.
        UUID id = UUID.randomUUID();
        SpeechLine familiar = line("You return here more than elsewhere."); // UNKNOWN-OBSERVED, every 14 days
        SpeechLine water = line("You stopped building near water after the first week."); // OBSERVED-RECOGNIZED, confidence >= 0.5, once
        SpeechLine torch = line("You place light before safety."); // needs a torch-spacing habit
        assertTrue(eligible(FamiliarityTier.UNKNOWN, 0f, SpeechCategory.OBSERVATION, false, habits, id).contains(familiar));
        assertFalse(eligible(FamiliarityTier.RECOGNIZED, 0f, SpeechCategory.OBSERVATION, false, habits, id).contains(familiar));
        assertFalse(eligible(FamiliarityTier.UNKNOWN, 0f, SpeechCategory.OBSERVATION, false, habits, id).contains(torch));
        // The confidence bound is checked on both sides: 0.5 passes and 0.4 fails.
        assertTrue(eligible(FamiliarityTier.OBSERVED, 0.5f, SpeechCategory.MEMORY, false, habits, id).contains(water));
        assertFalse(eligible(FamiliarityTier.OBSERVED, 0.4f, SpeechCategory.MEMORY, false, habits, id).contains(water));
        List<SpeechLine> memory = eligible(FamiliarityTier.OBSERVED, 0.5f, SpeechCategory.MEMORY, false, habits, id);
        // Asking for MEMORY when MEMORY lines exist returns only that category.
        assertTrue(memory.stream().allMatch(l -> l.category == SpeechCategory.MEMORY));
        // With hardcore true, only HARDCORE lines come back even when OBSERVATION is asked. With
        // hardcore false, none come back even when HARDCORE is asked.
        List<SpeechLine> hardcore = eligible(FamiliarityTier.UNKNOWN, 0f, SpeechCategory.OBSERVATION, true, habits, id);
        assertTrue(!hardcore.isEmpty() && hardcore.stream().allMatch(l -> l.category == SpeechCategory.HARDCORE));
        assertTrue(eligible(FamiliarityTier.REMEMBERED, 1f, SpeechCategory.HARDCORE, false, habits, id).stream()
                .noneMatch(l -> l.category == SpeechCategory.HARDCORE), "hardcore lines outside hardcore");
        // No line of the category: every eligible line.
        List<SpeechLine> anything = eligible(FamiliarityTier.UNKNOWN, 0f, SpeechCategory.HARDCORE, false, habits, id);
        assertTrue(anything.contains(familiar));

        // 13 days since use is inside the 14-day interval and 15 is outside it. A once-only line
        // with timesUsed at 1 is retired.
        familiar.lastUsedMillis = System.currentTimeMillis() - 13 * DAY;
        water.timesUsed = 1;
        assertFalse(eligible(FamiliarityTier.UNKNOWN, 0f, SpeechCategory.OBSERVATION, false, habits, id).contains(familiar));
        assertFalse(eligible(FamiliarityTier.OBSERVED, 0.5f, SpeechCategory.MEMORY, false, habits, id).contains(water));
        familiar.lastUsedMillis = System.currentTimeMillis() - 15 * DAY;
        assertTrue(eligible(FamiliarityTier.UNKNOWN, 0f, SpeechCategory.OBSERVATION, false, habits, id).contains(familiar));
    }

    private static NexulvorrathAttackTrigger trigger(long warningStart, long warningDuration, long lastEvent) {
        CompoundTag tag = new CompoundTag();
        // The warning flag is on only when a duration is given, so trigger(0, 0, t) sets just the
        // last event time.
        tag.putBoolean("warningPhaseActive", warningDuration > 0);
        tag.putLong("warningPhaseStartMillis", warningStart);
        tag.putLong("warningPhaseDurationMillis", warningDuration);
        tag.putLong("lastEventRealMillis", lastEvent);
        return NexulvorrathAttackTrigger.load(tag, HolderLookup.Provider.EMPTY);
    }

    /**
     * Only familiarity is set in the tag; every other field is whatever load gives for absent
     * keys.
     */
    private static NexulvorrathSavedData saved(float familiarity) {
        CompoundTag tag = new CompoundTag();
        tag.putFloat("familiarity", familiarity);
        return NexulvorrathSavedData.FACTORY.deserializer().apply(tag, HolderLookup.Provider.EMPTY);
    }

    /**
     * Reads the private token count, unboxed from the Integer that reflection returns.
     */
    private static int tokens(NexulvorrathEntity e) { return (int) EntityBehaviourTest.get(NexulvorrathEntity.class, e, "speechTokens"); }

    private static SpeechLine line(String text) {
        // Matches on exact text; orElseThrow fails the test if a line's wording changes.
        return NexulvorrathSpeechRegistry.ALL_LINES.stream().filter(l -> l.text.equals(text)).findFirst().orElseThrow();
    }

    private static List<SpeechLine> eligible(FamiliarityTier tier, float confidence, SpeechCategory category, boolean hardcore,
                                             NexulvorrathHabitData habits, UUID id) {
        // Passes the arguments in the order getEligibleLines takes them, with the asked category
        // ahead of the hardcore flag.
        return NexulvorrathSpeechRegistry.getEligibleLines(tier, confidence, habits, id, category, hardcore);
    }
}
