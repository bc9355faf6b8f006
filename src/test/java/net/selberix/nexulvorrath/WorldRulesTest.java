/*
 * Tests the mod's world-state rules through their public methods: stress events that lower a
 * multiplier and start quiet periods, habit patterns that gain certainty, detect a change and go
 * stale, chunk neglect scores, and the intent engine's suppression windows. Where a rule depends
 * on elapsed days, the tests shift timestamps back inside private collections through `field`, so
 * no test has to wait. The last test boots a TestGame on a temporary world folder, runs 600 ticks,
 * and reads the saved data of the overworld.
 */
package net.selberix.nexulvorrath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.selberix.nexulvorrath.data.NexulvorrathHabitData;
import net.selberix.nexulvorrath.data.NexulvorrathHabitData.HabitPattern;
import net.selberix.nexulvorrath.data.NexulvorrathHabitData.HabitType;
import net.selberix.nexulvorrath.data.NexulvorrathMemoryData;
import net.selberix.nexulvorrath.data.NexulvorrathOfflineData;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.selberix.nexulvorrath.entity.NexulvorrathIntentEngine;
import net.selberix.nexulvorrath.entity.NexulvorrathIntentEngine.IntentType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reflection returns Object, and the values are cast to generic Deque and Map types.
 */
@SuppressWarnings("unchecked")
class WorldRulesTest {
    /**
     * Milliseconds in a day, because every timestamp these rules keep is wall-clock milliseconds.
     */
    static final long DAY = 24L * 60 * 60 * 1000;
    static final UUID PLAYER = UUID.randomUUID();

    /**
     * JUnit gives each test method a fresh folder. Only the intent engine test uses it, as its
     * world folder.
     */
    @TempDir
    Path world;

    @Test
    void stressEventsLowerTheMultiplierAndSaturationStartsTheLongerQuietPeriod() throws ReflectiveOperationException {
        NexulvorrathSavedData data = new NexulvorrathSavedData();
        assertEquals(1.0F, data.getStressMultiplier());
        data.recordStressEvent("a");
        assertEquals(0.6F, data.getStressMultiplier());
        data.recordStressEvent("a");
        assertEquals(0.3F, data.getStressMultiplier());
        assertFalse(data.isInQuietPeriod());
        data.recordStressEvent("a"); // three within 48 hours: five quiet days
        assertTrue(data.isInQuietPeriod());
        assertEquals(0.0F, data.getStressMultiplier());
        assertEquals(5.0F, data.getQuietPeriodDaysRemaining(), 0.01F);

        // Five kinds within a week, each event long past the 48 hours: three quiet days.
        data = new NexulvorrathSavedData();
        // This is the live deque inside the saved data, so rewriting its contents changes what
        // later calls see.
        Deque<Long> recent = (Deque<Long>) field(data, "recentStressEvents");
        for (String kind : List.of("a", "b", "c", "d", "e")) {
            // Before each new kind is recorded, every stored time is moved back three days, and
            // nothing else is touched. "a" ends twelve days back and "d" three, so no two entries
            // fall within 48 hours of each other and the three-in-48-hours rule cannot fire.
            List<Long> aged = recent.stream().map(t -> t - 3 * DAY).toList();
            recent.clear();
            recent.addAll(aged);
            data.recordStressEvent(kind);
        }
        assertEquals(3.0F, data.getQuietPeriodDaysRemaining(), 0.01F);
        assertEquals(0.0F, data.getStressMultiplier());
        // "e" was never shifted back, so "f" and "g" make three events inside 48 hours, and the
        // five-day rule now fires alongside the three-day one.
        data.recordStressEvent("f");
        data.recordStressEvent("g"); // both saturated: seven days
        assertEquals(7.0F, data.getQuietPeriodDaysRemaining(), 0.01F);
        data.recordStressEvent("h"); // a shorter new period never cuts a longer one
        assertEquals(7.0F, data.getQuietPeriodDaysRemaining(), 0.01F);

        // Two events, then none for three days: they no longer count.
        data = new NexulvorrathSavedData();
        data.recordStressEvent("a");
        data.recordStressEvent("b");
        // Fetched again because `data` is a new object with its own deque.
        recent = (Deque<Long>) field(data, "recentStressEvents");
        List<Long> aged = recent.stream().map(t -> t - 3 * DAY).toList();
        recent.clear();
        recent.addAll(aged);
        assertEquals(1.0F, data.getStressMultiplier());
    }

    @Test
    void habitCertaintyGrowsSlowlyWithSteadyValuesDetectsAChangeAndMarksAbandonment() {
        HabitPattern torch = new HabitPattern(HabitType.TORCH_SPACING);
        torch.observe(6F);
        assertEquals(0.15F / 32F, torch.certainty, 1e-6F); // never jumps: one sample of 32 weighs little
        // That brings the total to 40 identical samples of 6.
        for (int i = 0; i < 39; i++) torch.observe(6F);
        // Steady samples raise certainty but still leave it below 1.
        assertTrue(torch.certainty > 0.6F && torch.certainty < 1F, "certainty " + torch.certainty);
        assertTrue(torch.isReliable());
        assertFalse(torch.recentlyChanged);

        // The loop stops on the first sample that sets the flag, after at most 40 samples of 12,
        // which is double the settled spacing.
        for (int i = 0; i < 40 && !torch.recentlyChanged; i++) torch.observe(12F);
        assertTrue(torch.recentlyChanged); // mean moved more than 30% from the first settled mean
        assertTrue(torch.changeDetectedMillis > 0);
        torch.observe(12F); // the shift held: its mean is the new baseline
        assertFalse(torch.recentlyChanged);
        // Once the shift is accepted, the old baseline equals the current mean.
        assertEquals(torch.mean, torch.previousMean);
        float before = torch.certainty;
        torch.observe(3F);
        assertTrue(torch.certainty < before, "spread lowers certainty");

        // Set directly so the abandonment check starts from a known value.
        torch.certainty = 0.75F;
        torch.lastObservedMillis = System.currentTimeMillis() - 40 * DAY; // recency ~0.14
        // Forty days without a sample is enough to call the habit abandoned, even at 0.75
        // certainty, and an abandoned habit stops counting as reliable.
        assertTrue(torch.isAbandoned());
        assertFalse(torch.isReliable());
        torch.applyCertaintyDecay();
        // A single decay step takes 0.001 off, from 0.75 down to 0.749.
        assertEquals(0.749F, torch.certainty, 1e-6F);

        NexulvorrathHabitData habits = new NexulvorrathHabitData();
        habits.observeTorchPlacement(PLAYER, new BlockPos(0, 64, 0));
        habits.observeTorchPlacement(PLAYER, new BlockPos(1, 64, 0)); // closer than 2: ignored
        habits.observeTorchPlacement(PLAYER, new BlockPos(30, 64, 0)); // farther than 20: ignored
        // No pattern exists until a gap inside the 2 to 20 range has been counted.
        assertNull(habits.getHabit(PLAYER, HabitType.TORCH_SPACING));
        habits.observeTorchPlacement(PLAYER, new BlockPos(36, 64, 0));
        // The 6 is 36 minus 30. The ignored torch at x=30 still becomes the point the next gap is
        // measured from.
        assertEquals(6F, habits.getHabit(PLAYER, HabitType.TORCH_SPACING).mean);

        // Steady turns gain certainty either way; a turn east then south is clockwise, to the right, as seen from above.
        int[][] square = {{0, 3}, {3, 3}, {3, 0}, {0, 0}}; // east, north, west, south: left turns
        NexulvorrathHabitData left = new NexulvorrathHabitData(), right = new NexulvorrathHabitData();
        for (int i = 0; i < 48; i++) {
            left.observeBlockPlacement(PLAYER, new BlockPos(square[i % 4][0], 64, square[i % 4][1]));
            // Walks the same square in reverse order, so east (+x) is followed by south (+z),
            // which makes every turn a right turn.
            right.observeBlockPlacement(PLAYER, new BlockPos(square[3 - i % 4][0], 64, square[3 - i % 4][1]));
        }
        assertEquals("left", left.getBuildDirectionLabel(PLAYER));
        assertTrue(left.describeBuildDirection(PLAYER).startsWith("build direction: counter-clockwise"));
        assertEquals("right", right.getBuildDirectionLabel(PLAYER));
        assertTrue(right.describeBuildDirection(PLAYER).startsWith("build direction: clockwise"));
    }

    @Test
    void neglectScoresWeighTimeDistanceFromHomeAndVisitsWithoutWork() throws ReflectiveOperationException {
        NexulvorrathMemoryData memory = new NexulvorrathMemoryData();
        // Camp is 25 chunks from home and `never` is 100 chunks away.
        ChunkPos home = new ChunkPos(0, 0), camp = new ChunkPos(25, 0), never = new ChunkPos(100, 0);
        assertNull(memory.getHomeChunk(PLAYER));
        for (int i = 0; i < 3; i++) memory.recordChunkVisit(PLAYER, home);
        for (int i = 0; i < 2; i++) memory.recordChunkVisit(PLAYER, camp);
        assertEquals(home, memory.getHomeChunk(PLAYER)); // the most visited chunk
        assertEquals(100F + 30F, memory.getNeglectScore(PLAYER, never), 0.01F); // never visited, 50+ chunks away
        assertEquals(15F + 1F, memory.getNeglectScore(PLAYER, camp), 0.01F); // just visited: distance, two idle visits
        memory.recordChunkInteraction(PLAYER, camp);
        // One interaction removes the idle-visit share, leaving only the distance score of 15.
        assertEquals(15F, memory.getNeglectScore(PLAYER, camp), 0.01F);
        assertFalse(memory.isDormantZone(PLAYER, camp));

        ((Map<UUID, Map<Long, Long>>) field(memory, "chunkLastVisitMillis")).get(PLAYER).put(camp.toLong(), System.currentTimeMillis() - 7 * DAY);
        assertEquals(50F + 15F, memory.getNeglectScore(PLAYER, camp), 0.01F); // a week away: half the time score
        assertTrue(memory.isDormantZone(PLAYER, camp));
        // Camp scores 65 and ranks ahead of home. `never` scores 130 but is absent, so only chunks
        // with recorded visits are ranked, and asking for 5 gives back 2.
        assertEquals(List.of(camp, home), memory.getTopNeglectedChunks(PLAYER, 5));
        // Camp now has five visits against home's three, so it becomes the most visited chunk.
        for (int i = 0; i < 3; i++) memory.recordChunkVisit(PLAYER, camp);
        assertEquals(camp, memory.getHomeChunk(PLAYER));
    }

    @Test
    void theIntentEngineWaitsOutSuppressionAndKeepsSilenceThroughAQuietPeriod() {
        // Boots the game and lets 600 ticks pass before the saved data is read.
        TestGame game = TestGame.start(world).run("tick 600");
        ServerLevel level = game.overworld();
        UUID steve = game.player().getUUID();
        NexulvorrathSavedData state = NexulvorrathSavedData.get(level);
        // The expected suppression window, in days, for each intent type.
        Map<IntentType, Long> days = Map.ofEntries(Map.entry(IntentType.SPEAK, 2L), Map.entry(IntentType.PLACE_SIGN, 5L),
                Map.entry(IntentType.TORCH_ROTATE, 7L), Map.entry(IntentType.DOOR_TOGGLE, 3L), Map.entry(IntentType.WRITE_FILE_ONLY, 1L),
                Map.entry(IntentType.SILENCE, 10L), Map.entry(IntentType.HABIT_OBSERVATION, 4L), Map.entry(IntentType.AMBIENT_DRIFT, 2L));
        for (long seed = 0; seed < 20; seed++) {
            // Clears suppression so each seed can choose a fresh intent.
            state.setIntentSuppressUntilMillis(0);
            NexulvorrathIntentEngine.Intent intent = evaluate(level, steve, seed);
            assertSame(intent.type, state.getCurrentIntent());
            // The window runs from the moment the intent fired, so its length is that type's day
            // count times DAY.
            assertEquals(days.get(intent.type) * DAY, state.getIntentSuppressUntilMillis() - state.getIntentLastFiredMillis(), intent.type.name());
            assertNull(evaluate(level, steve, seed)); // suppressed: nothing new, the intent stays
            assertSame(intent.type, state.getCurrentIntent());
        }

        state.setIntentSuppressUntilMillis(0);
        // Three events inside 48 hours start the five-day quiet period, as shown in the first
        // test.
        for (int i = 0; i < 3; i++) state.recordStressEvent("attack_encounter");
        NexulvorrathIntentEngine.Intent quiet = evaluate(level, steve, 1);
        assertSame(IntentType.SILENCE, quiet.type);
        assertEquals("quiet_period_enforced", quiet.reason);
        // Silence keeps its own 10-day window, even though the quiet period lasts only five days.
        assertEquals(10 * DAY, state.getIntentSuppressUntilMillis() - state.getIntentLastFiredMillis());
        // The observation log records the forced silence along with the days left in the quiet
        // period.
        assertTrue(TestGame.read("observations.dat").contains("INTENT_SELECTED - - - \"type:SILENCE reason:quiet_period_enforced days_remaining:5.0\""));
        game.stop();
    }

    /**
     * Fetches the four saved-data objects for the level. A new Random built from the same seed
     * repeats the same draws, so a second call with the same seed would choose the same intent
     * again if it were not suppressed.
     */
    static NexulvorrathIntentEngine.Intent evaluate(ServerLevel level, UUID id, long seed) {
        return NexulvorrathIntentEngine.evaluate(level, id, NexulvorrathSavedData.get(level), NexulvorrathMemoryData.get(level),
                NexulvorrathHabitData.get(level), NexulvorrathOfflineData.get(level), new Random(seed));
    }

    /**
     * Looks only at fields declared by the object's own class, not inherited ones, and returns the
     * live field value.
     */
    static Object field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
