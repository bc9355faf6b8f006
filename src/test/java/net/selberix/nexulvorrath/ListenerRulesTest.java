/*
 * Checks the thresholds, cooldowns and branches behind the mod's listeners by driving a scripted
 * game with text commands, then reading saved data, the observation text from obs() and files
 * under TestGame.MOD_FILES. Private fields are read and overwritten through the get and set
 * helpers, which lets a test backdate timestamps or force counters instead of waiting. Several
 * tests stop the game and reopen the same world, or start a separate Main under another player
 * name, to check what happens while the main target is away.
 */
package net.selberix.nexulvorrath;

import static net.selberix.nexulvorrath.ListenersTest.DAY;
import static net.selberix.nexulvorrath.ListenersTest.HOUR;
import static net.selberix.nexulvorrath.ListenersTest.count;
import static net.selberix.nexulvorrath.ListenersTest.get;
import static net.selberix.nexulvorrath.ListenersTest.obs;
import static net.selberix.nexulvorrath.ListenersTest.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.ForgeHooks;
import net.selberix.nexulvorrath.data.NexulvorrathArmyData;
import net.selberix.nexulvorrath.data.NexulvorrathCloseCallData;
import net.selberix.nexulvorrath.data.NexulvorrathMarkerData;
import net.selberix.nexulvorrath.data.NexulvorrathMemoryData;
import net.selberix.nexulvorrath.data.NexulvorrathOfflineData;
import net.selberix.nexulvorrath.data.NexulvorrathPendingMarkerPlacements;
import net.selberix.nexulvorrath.data.NexulvorrathPendingMarkerReactions;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.selberix.nexulvorrath.entity.NexulvorrathChatObserver;
import net.selberix.nexulvorrath.entity.NexulvorrathEntity;
import net.selberix.nexulvorrath.entity.NexulvorrathMemoryListener;
import net.selberix.nexulvorrath.entity.NexulvorrathMilestoneTracker;
import net.selberix.nexulvorrath.entity.NexulvorrathOfflineListener;
import net.selberix.nexulvorrath.entity.NexulvorrathPointlessTracker;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that the listener jobs rest on: thresholds, cooldowns and branches. */
class ListenerRulesTest {
    /**
     * JUnit gives each test a fresh directory, so saved data never carries over between tests;
     * tests that need a second, unrelated world resolve a subdirectory of it.
     */
    @TempDir
    Path world;

    @Test
    void chatIsReadOnlyAfterFirstContactAndEachKindWaitsItsOwnDays() throws Exception {
        // This message comes before the 600-tick warm-up, so it must not appear as a chat
        // reference.
        TestGame game = TestGame.start(world).run("say nexulvorrath is not real");
        assertFalse(obs().contains("CHAT_REFERENCE"));
        // Not significant, or significant but of no kind; a doubt without "fake"/"not real" writes no conclusion.
        game.run("tick 600", "say i will mine", "say did you see the thing", "say i don't believe in nexulvorrath");
        // Of the four messages said after the warm-up, exactly one is recorded as a reference.
        assertEquals(1, count(obs(), "CHAT_REFERENCE"));
        assertFalse(Files.exists(TestGame.MOD_FILES.resolve("conclusions/fear_analysis.txt")));
        // The test holds this list and reads it again after each later message, so it relies on
        // the observer adding to this same list.
        List<NexulvorrathChatObserver.ChatObservation> pending = get(NexulvorrathChatObserver.class, "pendingObservations");
        // Each value is "TYPE minDays maxDays"; for example "FEAR 14 60" expects a FEAR
        // observation whose reply delay lies between 14 and 60 days.
        Map<String, String> kinds = Map.of("i dare you, nexulvorrath", "CHALLENGE 7 30", "nexulvorrath, what are you", "QUESTION 1 7",
                "the entity is behind me", "FEAR 14 60", "i'm going to find the entity", "PLAN 1 3", "nexulvorrath is not real", "DOUBT 3 14");
        for (Map.Entry<String, String> e : kinds.entrySet()) {
            game.run("say " + e.getKey());
            NexulvorrathChatObserver.ChatObservation last = pending.get(pending.size() - 1);
            String[] k = e.getValue().split(" ");
            assertEquals(k[0], last.type.name(), e.getKey());
            long delay = last.respondAfterMillis - last.recordedMillis;
            // The lower bound allows one second of slack and the upper bound is inclusive, so a
            // FEAR delay of 14 days minus 500 ms still passes.
            assertTrue(delay > Long.parseLong(k[1]) * DAY - 1000 && delay <= Long.parseLong(k[2]) * DAY, e.getKey() + " " + delay);
        }
        // The conclusion file is missing after the earlier doubt without a keyword, but exists
        // once these typed messages have been said.
        assertTrue(Files.exists(TestGame.MOD_FILES.resolve("conclusions/fear_analysis.txt")));
        for (int i = 0; i < 25; i++) game.run("say why, nexulvorrath");
        // Twenty-five more questions leave twenty entries, all of them the newest message, so the
        // oldest entries are dropped once the list holds twenty.
        assertEquals(20, pending.size());
        assertTrue(pending.stream().allMatch(o -> o.message.equals("why, nexulvorrath")));
        game.stop();
    }

    @Test
    void memoryKeepsOnlyTheFirstOfEachAndOneIntentionAtATime() {
        TestGame game = TestGame.start(world).run("tick 600", "say hello");
        NexulvorrathMemoryData memory = NexulvorrathMemoryData.get(game.overworld());
        UUID id = game.player().getUUID();
        // No intention is pending before any farewell has been said.
        assertNull(memory.getPendingIntention(id));
        // Two placements and two farewells: only the first of each is kept, and the second
        // farewell does not replace the pending intention.
        game.run("place 1 64 0 stone", "place 2 64 0 oak_planks", "say see you later", "say i'll come back tomorrow");
        // "hello" was said right after the warm-up, so it is the first chat message on record.
        assertEquals("hello", memory.getMilestone(id, NexulvorrathMemoryListener.FIRST_CHAT_MESSAGE).extra);
        assertEquals("Stone", memory.getMilestone(id, NexulvorrathMemoryListener.FIRST_BLOCK_PLACED).extra);
        assertEquals("see you later", memory.getPendingIntention(id));
        game.stop();
    }

    @Test
    void profileCountsEachBreakByItsKindAndOnlyForTheMainTarget() throws Exception {
        // This break happens before the 600-tick warm-up and leaves the mining count at zero.
        TestGame game = TestGame.start(world).run("place 2 64 0 coal_ore", "break 2 64 0");
        ServerLevel level = game.overworld();
        NexulvorrathSavedData saved = NexulvorrathSavedData.get(level);
        assertEquals(0, saved.getRecentCount(NexulvorrathSavedData.ActivityCategory.MINING));

        // After the warm-up, a log and two more blocks are broken, then a cow is summoned and
        // attacked while facing east (yaw -90).
        game.run("tick 600", "place 2 64 0 oak_log", "break 2 64 0", "break 3 59 0", "break 4 63 0",
                "summon minecraft:cow 2 64 0", "tp 0 64 0 -90 0", "attack");
        UUID id = game.player().getUUID();
        assertEquals(1, saved.getRecentCount(NexulvorrathSavedData.ActivityCategory.WOODCUTTING));
        // The two extra breaks add no recent mining count, yet a MINING hotspot is listed next to
        // the WOODCUTTING one.
        assertEquals(0, saved.getRecentCount(NexulvorrathSavedData.ActivityCategory.MINING));
        assertEquals(List.of("MINING", "WOODCUTTING"), ListenersTest.hotspotKinds(level, id));
        // The attack on the cow counts as one combat event.
        assertEquals(1, saved.getRecentCount(NexulvorrathSavedData.ActivityCategory.COMBAT));
        float suspicion = saved.getSuspicion();
        NexulvorrathEntity entity = ListenersTest.stalker(game);
        // This stands three blocks west of the entity, facing east, so the attack lands on it and
        // must raise suspicion by at least 5.
        game.run("tp " + (entity.getX() - 3) + " " + entity.getY() + " " + entity.getZ() + " -90 0", "attack");
        assertTrue(saved.getSuspicion() >= suspicion + 5, "an attack on the entity is a threat");
        game.stop();
    }

    @Test
    void closeCallsNeedZeroToFourHealthLeftAndTheFlightIsTakenEightToTwelveSecondsLater() throws Exception {
        // With 20 health, hurt 15 leaves 5, which is above the close-call range.
        TestGame game = TestGame.start(world).run("tick 600", "hurt 15");
        assertFalse(obs().contains("CLOSE_CALL"));
        // "die" resets health before each hurt; hurt 16 leaves exactly 4.
        game.run("die", "hurt 16");
        assertTrue(obs().contains("remaining_health:4.0"));
        // hurt 17 leaves 3 and counts, but hurt 25 kills, so only two close calls are observed.
        game.run("die", "hurt 17", "die", "hurt 25");
        assertEquals(2, count(obs(), "CLOSE_CALL"), "a hurt that kills is no close call");
        NexulvorrathCloseCallData data = NexulvorrathCloseCallData.get(game.overworld());
        // Both close calls happened at one spot on one day, so they are stored as a single event.
        assertEquals(1, data.size(), "close calls within 16 blocks on one day are one");

        UUID id = game.player().getUUID();
        List<NexulvorrathCloseCallData.CloseCall> calls = data.getEvents();
        BlockPos at = calls.get(0).pos;
        // The stored events are rewritten to be 5, 13 and 9 seconds old; only the 9-second one
        // falls inside the eight-to-twelve-second window.
        long now = System.currentTimeMillis();
        calls.set(0, new NexulvorrathCloseCallData.CloseCall(id, at, 3f, now - 5000));
        calls.add(new NexulvorrathCloseCallData.CloseCall(id, at, 3f, now - 13000));
        calls.add(new NexulvorrathCloseCallData.CloseCall(id, at, 3f, now - 9000));
        // The player ends five blocks from the event position before the window is checked.
        game.run("tp 5 64 0", "tick 40");
        // The 5-second event is too early and the 13-second one too late, so neither gets its
        // flight taken.
        assertFalse(calls.get(0).flightCaptured || calls.get(1).flightCaptured);
        assertTrue(calls.get(2).flightCaptured);
        assertFalse(calls.get(2).isFleeing(), "5 blocks is no flight");
        game.stop();
    }

    @Test
    void pointlessHitsNeedAFutileBlockTwelveHitsThreeSecondsRecognitionAndTheEntityNear() throws Exception {
        TestGame game = TestGame.start(world).run("tick 600");
        UUID id = game.player().getUUID();
        Map<UUID, Object> states = get(NexulvorrathPointlessTracker.class, "STATES");
        NexulvorrathEntity entity = ListenersTest.stalker(game);
        // The player stands 20 blocks east of the entity, and the obsidian goes two blocks south
        // of them.
        int x = entity.getBlockX() + 20, z = entity.getBlockZ();
        game.run("tp " + x + " 64 " + z, "place " + x + " 64 " + (z + 2) + " obsidian");
        String obsidian = "leftclick " + x + " 64 " + (z + 2);

        for (int i = 0; i < 14; i++) game.run(obsidian);
        // Fourteen bare-hand hits take under three seconds, so the count is not reset.
        assertEquals(14, (int) get(states.get(id), "hitCount"), "fourteen quick hits are under 3 s");
        game.run("give minecraft:diamond_pickaxe mainhand", obsidian);
        // Hitting with a diamond pickaxe removes the player's state entirely.
        assertFalse(states.containsKey(id), "obsidian is no futile block for a diamond pickaxe");
        // With a stick, the player hits the block under their feet twice.
        game.run("give minecraft:stick mainhand", "leftclick " + x + " 63 " + z, "leftclick " + x + " 63 " + z);
        assertFalse(states.containsKey(id), "grass is no futile block");

        // Unrecognized (familiarity 0), then recognized but 200 blocks from the entity: never a word in 100 streaks.
        for (int round = 0; round < 2; round++) {
            // Each streak is one hit, then its start is backdated three seconds, then eleven more
            // hits: twelve hits over three seconds, meeting both the count and the time.
            for (int streak = 0; streak < 100; streak++) {
                game.run(obsidian);
                set(states.get(id), "streakStartMillis", System.currentTimeMillis() - 3000);
                for (int i = 0; i < 11; i++) game.run(obsidian);
            }
            set(NexulvorrathSavedData.get(game.overworld()), "familiarity", 45f);
            game.run("tp " + (x + 200) + " 64 " + z);
            // The second round hits the block at y -64 under the new position.
            obsidian = "leftclick " + (x + 200) + " -64 " + z;
        }
        // Neither round of 100 streaks produces a pointless-action observation.
        assertFalse(obs().contains("POINTLESS_ACTION"));
        game.stop();
    }

    @Test
    void milestonesNeedTheMainTargetWaitUntilTheirPlaceIsOutOfSightAndHardcoreDeathIsAMemorial() {
        // This sleep comes before the warm-up, so no milestone fires.
        TestGame game = TestGame.start(world).run("sleep 100 64 100");
        assertFalse(obs().contains("MILESTONE_FIRED"), "no main target yet");
        // Visiting the End and returning does not count as a first nether portal.
        game.run("tick 600", "dimension minecraft:the_end", "dimension minecraft:overworld", "tp 100 64 100", "sleep 100 64 100");
        assertFalse(obs().contains("first_sleep"), "by day the game refuses sleep");
        // Sets the overworld to night so the bed can be used.
        game.overworld().getLevelData().setDayTime(13000);
        game.run("summon minecraft:zombie 104 64 100", "sleep 100 64 100");
        assertFalse(obs().contains("first_sleep"), "so it does with a monster near the bed");
        // Removes zombies within eight blocks of the bed so the next sleep is allowed.
        game.overworld().getEntitiesOfClass(Zombie.class, new AABB(new BlockPos(100, 64, 100)).inflate(8)).forEach(Zombie::discard);
        game.run("sleep 100 64 100", "tick 12000");
        assertTrue(game.saw("[sleep] slept until morning"));
        assertFalse(obs().contains("first_nether_portal"));
        assertFalse(obs().contains("reason:first_sleep"), "the bed is in sight");
        // The first-sleep marker waits as one pending placement while the bed is still in sight.
        assertEquals(1, NexulvorrathPendingMarkerPlacements.get(game.overworld()).size());
        // Moving 360 blocks east and waiting lets the pending placement fire at tier 1.
        game.run("tp 460 64 100", "tick 12000");
        assertTrue(obs().contains("reason:first_sleep tier:1"), "ten chunks away it is out of sight");

        NexulvorrathMilestoneTracker.fireFirstChase(game.overworld(), game.player(), game.player().blockPosition());
        // The second call changes nothing, so only one first_chase milestone is recorded.
        NexulvorrathMilestoneTracker.fireFirstChase(game.overworld(), game.player(), game.player().blockPosition());
        assertEquals(1, count(obs(), "milestone:first_chase"));
        game.stop();

        // Mod files are cleared and a separate world in its own directory is started, so the death
        // there is the first one recorded.
        TestGame.deleteModFiles();
        Main hardcore = Main.start(world.resolve("hardcore"), "Steve", true, line -> {});
        hardcore.run("tick 600");
        hardcore.run("die");
        // The "die" command gives cause genericKill, and in this world the death is recorded as a
        // memorial instead of first_death.
        assertTrue(obs().contains("milestone:hardcore_death_memorial cause:genericKill"));
        assertFalse(obs().contains("milestone:first_death"));
        hardcore.stop();
    }

    @Test
    void offlineChangesNeedHalfAnHourSignsEightHoursAtMostSixAndAMonthIsAbandonment() throws Exception {
        // Steve places a north-facing wall torch, a two-block oak door and, below, a row of eleven
        // planks from x 3 to 13.
        TestGame game = TestGame.start(world).run("tick 1800", "place 8 64 9 wall_torch[facing=north]",
                "place 10 64 8 oak_door[half=lower]", "place 10 65 8 oak_door[half=upper]");
        for (int x = 3; x <= 13; x++) game.run("place " + x + " 64 12 oak_planks");
        // Stopping logs Steve out, which starts his offline time.
        game.stop();

        // Alex keeps the server running while Steve, the main target, is away.
        Main alex = Main.start(world, "Alex", false, line -> {});
        NexulvorrathOfflineData offline = NexulvorrathOfflineData.get(alex.server().overworld());
        List<NexulvorrathOfflineData.PendingChange> pending = offline.getPendingChanges();
        // Keeps the first change of each type seen across all away times.
        Map<NexulvorrathOfflineData.ChangeType, NexulvorrathOfflineData.PendingChange> kept = new EnumMap<>(NexulvorrathOfflineData.ChangeType.class);
        // The away times are ten minutes, one hour and nine hours.
        long[] away = {10 * 60_000L, HOUR, 9 * HOUR};
        for (long millis : away) {
            set(offline, "logoutTimeMillis", System.currentTimeMillis() - millis);
            // Each forced check is tried up to 60 times, stopping early once 1, 3 or 4 change
            // types have been kept for the three away times.
            for (int i = 0; i < 60 && kept.size() < (millis < HOUR ? 1 : millis < 9 * HOUR ? 3 : 4); i++) {
                set(NexulvorrathOfflineListener.class, "offlineTickCounter", 72000 - 1);
                alex.run("tick 1");
                for (NexulvorrathOfflineData.PendingChange c : pending) kept.putIfAbsent(c.type, c);
                // Clearing after each tick means the next tick's changes are read on their own.
                pending.clear();
            }
            // Sixty checks at ten minutes away produce nothing.
            if (millis < HOUR) assertTrue(kept.isEmpty(), "nothing before half an hour");
            if (millis == HOUR) assertFalse(kept.containsKey(NexulvorrathOfflineData.ChangeType.SIGN_PLACE), "no sign before eight hours");
        }
        // All four change types appear once the player has been away nine hours.
        assertEquals(4, kept.size());
        for (int i = 0; i < 8; i++) {
            set(NexulvorrathOfflineListener.class, "offlineTickCounter", 72000 - 1);
            alex.run("tick 1");
        }
        // Eight more forced checks leave six pending changes, so the list stops growing at six.
        assertEquals(6, pending.size());
        pending.clear();
        // Only one change of each type is left pending, so reopening applies exactly these four.
        pending.addAll(kept.values());
        alex.stop();

        // Backdates the saved logout by 31 days before Steve rejoins.
        ListenersTest.editData(world, "nexulvorrath_offline", t -> t.putLong("logoutTimeMillis", System.currentTimeMillis() - 31 * DAY));
        // Reopening as Steve applies the pending changes when he joins.
        game = TestGame.open(world);
        ServerLevel level = game.overworld();
        // The torch that faced north now faces east, and the door's upper half is open.
        assertEquals(Direction.EAST, level.getBlockState(new BlockPos(8, 64, 9)).getValue(WallTorchBlock.FACING));
        assertTrue(level.getBlockState(new BlockPos(10, 65, 8)).getValue(DoorBlock.OPEN));
        NexulvorrathOfflineData.PendingChange plank = kept.get(NexulvorrathOfflineData.ChangeType.BLOCK_REPLACE);
        assertTrue(level.getBlockState(new BlockPos(plank.x, plank.y, plank.z)).is(Blocks.SPRUCE_PLANKS));
        NexulvorrathOfflineData.PendingChange sign = kept.get(NexulvorrathOfflineData.ChangeType.SIGN_PLACE);
        SignBlockEntity be = (SignBlockEntity) level.getBlockEntity(new BlockPos(sign.x, sign.y, sign.z));
        // The sign's front text starts with the §8 formatting prefix.
        assertTrue(be.getFrontText().toString().startsWith("§8"), be.getFrontText().toString());
        // 31 days is 744 hours, with the four changes applied.
        assertTrue(obs().contains("\"duration_hours:744 changes:4\""), obs());
        assertTrue(Files.exists(TestGame.MOD_FILES.resolve("conclusions/abandonment.txt")));
        game.stop();
    }

    @Test
    void dimensionSignsOnlyInTheNetherAndTheEndAndOnlyOnAFloor() {
        // Facing south (yaw 0), two netherrack blocks form a wall two blocks high in front of the
        // player; block queries then check the overworld spot and the top of the nether wall.
        TestGame game = TestGame.start(world).run("tp 0 64 0 0 0", "dimension minecraft:the_nether",
                "place 0 64 2 netherrack", "place 0 65 2 netherrack", "dimension minecraft:overworld", "block 0 64 2",
                "dimension minecraft:the_nether", "block 0 65 2", "block 0 66 2");
        assertTrue(game.saw("[block] 0, 64, 2 minecraft:air"), "no sign back in the overworld");
        // The top of the wall stays netherrack and nothing appears above it.
        assertTrue(game.saw("[block] 0, 65, 2 minecraft:netherrack") && game.saw("[block] 0, 66, 2 minecraft:air"),
                "a wall two blocks high in front: no sign");
        game.stop();
    }

    @Test
    void armyStagesOnlyDormantChunksAwayFromHomeOneAtATimeAndAddsAUnitEach600Ticks() throws Exception {
        // The player stands at chunk (40, 40), far from every chunk used below.
        TestGame game = TestGame.start(world).run("tick 1800", "tp 640 64 640");
        ServerLevel level = game.overworld();
        UUID id = game.player().getUUID();
        NexulvorrathMemoryData memory = NexulvorrathMemoryData.get(level);
        Map<Long, Long> visits = ((Map<UUID, Map<Long, Long>>) get(memory, "chunkLastVisitMillis")).get(id);
        // Chunk (0,0) gets twenty visits and is then backdated 30 days; chunk (-20,0) gets a
        // single visit today.
        for (int i = 0; i < 20; i++) memory.recordChunkVisit(id, new ChunkPos(0, 0));
        memory.recordChunkVisit(id, new ChunkPos(-20, 0));
        visits.put(new ChunkPos(0, 0).toLong(), System.currentTimeMillis() - 30 * DAY);
        game.run("tick 12000");
        assertTrue(NexulvorrathArmyData.get(level).getAllFormations().isEmpty(), "home and a chunk seen today are no staging place");

        // Two far chunks are each visited once, 30 days ago.
        for (ChunkPos far : List.of(new ChunkPos(20, 20), new ChunkPos(25, 25))) {
            memory.recordChunkVisit(id, far);
            visits.put(far.toLong(), System.currentTimeMillis() - 30 * DAY);
        }
        // Water all over the middle of the most neglected one: no place for a center there, the next one is staged.
        for (int x = 403; x <= 411; x++) for (int z = 403; z <= 411; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.WATER.defaultBlockState(), 3);
        NexulvorrathArmyData army = NexulvorrathArmyData.get(level);
        // Up to twenty rounds of 600 ticks, stopping once a formation exists.
        for (int i = 0; i < 20 && army.getAllFormations().isEmpty(); i++) game.run("tick 600");
        NexulvorrathArmyData.Formation formation = army.getAllFormations().iterator().next();
        // The formation is at chunk (20,20) and holds 17 unit positions.
        assertEquals(List.of(new ChunkPos(20, 20), 17), List.of(formation.getChunkPos(), formation.unitPositions.size()));
        int placed = formation.unitsPlaced;
        game.run("tick 600");
        // One more unit is placed per 600 ticks.
        assertEquals(placed + 1, formation.unitsPlaced);
        game.run("tick 600", "tick 12000");
        // Further ticks stage no second formation and log only one ARMY_STAGE observation.
        assertEquals(1, army.getAllFormations().size());
        assertEquals(1, count(obs(), "ARMY_STAGE"));
        // The zombie at the first unit position has nothing in its head slot.
        assertTrue(level.getEntitiesOfClass(Zombie.class, new AABB(formation.unitPositions.get(0)).inflate(1)).get(0).getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD).isEmpty());
        game.stop();
    }

    @Test
    void interventionActsOnlyNearAnchorZonesOnMonstersAndSmallStacks() throws Exception {
        TestGame game = TestGame.start(world).run("tick 1800");
        ServerLevel level = game.overworld();
        ListenersTest.stalker(game).discard(); // it would remember its own doings
        // With the entity gone, nothing is remembered, so no anchor zone count is logged.
        game.run("tick 12000");
        assertFalse(obs().contains("ANCHOR_ZONE_COUNT"), "no remembered event, no count");
        // The mobs are created but never added to the level; they are only moved for spawn checks.
        Mob zombie = EntityType.ZOMBIE.create(level), cow = EntityType.COW.create(level);
        int allowedHome = 0, allowedFar = 0, allowedCow = 0;
        // 300 spawn checks each for a zombie near home, a cow near home and a zombie at x 1000.
        for (int i = 0; i < 300; i++) {
            zombie.moveTo(7.5, 64, 7.5, 0, 0);
            cow.moveTo(7.5, 64, 7.5, 0, 0);
            if (ForgeHooks.checkSpawnPosition(zombie, level, false)) allowedHome++;
            if (ForgeHooks.checkSpawnPosition(cow, level, false)) allowedCow++;
            zombie.moveTo(1000.5, 64, 1000.5, 0, 0);
            if (ForgeHooks.checkSpawnPosition(zombie, level, false)) allowedFar++;
        }
        // Near home some zombie spawns are allowed and some refused; far away no zombie, and at
        // home no cow, is ever allowed.
        assertTrue(allowedHome > 0 && allowedHome < 100, "allowed " + allowedHome);
        assertEquals(0, allowedFar + allowedCow);

        game.run("place 200 64 200 chest", "tp 198 64 198");
        ChestBlockEntity chest = (ChestBlockEntity) level.getBlockEntity(new BlockPos(200, 64, 200));
        chest.setItem(0, new ItemStack(Items.DIAMOND_SWORD));
        // Fifty openings of a chest far from any anchor leave the sword in place.
        for (int i = 0; i < 50; i++) game.run("open 200 64 200");
        assertTrue(chest.getItem(0).is(Items.DIAMOND_SWORD), "far from anchors the chest is left alone");

        // Unstackable drops far from anchors, stackable ones at home, and the player's own near home are never copied.
        for (String at : List.of("200 64 200 diamond_sword", "7 64 7 stone", "8 64 -4 diamond_sword")) {
            String[] p = at.split(" ");
            // At each spot the player dies three times holding thirty items, so 90 items are
            // dropped there.
            for (int d = 0; d < 3; d++) {
                game.run("tp " + p[0] + " 64 " + p[2]);
                for (int s = 0; s < 30; s++) game.run("give minecraft:" + p[3]);
                game.run("die");
            }
            AABB there = new AABB(new BlockPos(Integer.parseInt(p[0]), 64, Integer.parseInt(p[2]))).inflate(4);
            // Exactly 90 items lie within four blocks, so none of these drops was copied.
            assertEquals(90, level.getEntitiesOfClass(ItemEntity.class, there).stream().mapToInt(e -> e.getItem().getCount()).sum(), at);
        }
        game.stop();
    }

    @Test
    void markerBreaksByOthersMakeSecondarySubjectsAndReactionsPlayOnlyToTheirBreaker() throws Exception {
        TestGame.deleteModFiles();
        // A new world in its own directory, where no main target exists yet.
        Main fresh = Main.start(world.resolve("fresh"), "Steve", false, line -> {});
        fresh.run("place 5 64 0 nexulvorrath:marker");
        fresh.run("break 5 64 0");
        ServerLevel first = fresh.server().overworld();
        // With no main target, only the break record is kept: no secondary subject and no silent
        // treatment.
        assertEquals(1, NexulvorrathMarkerData.get(first).getBreakRecords().size(), "no main target yet: only the break is kept");
        assertTrue(NexulvorrathSavedData.get(first).getSecondarySubjectCount() == 0 && !NexulvorrathSavedData.get(first).isSilentTreatmentActive());
        fresh.stop();

        // Alex plays through the warm-up first, so Steve is not the main target when he joins.
        Main alex = Main.start(world, "Alex", false, line -> {});
        alex.run("tick 600");
        alex.stop();
        TestGame game = TestGame.open(world);
        ServerLevel level = game.overworld();
        UUID steve = game.player().getUUID();
        // With this record in place, the first break reports first_sleep; the second, with no
        // record, reports unknown.
        NexulvorrathMarkerData.get(level).recordPlacement(new BlockPos(5, 64, 0), NexulvorrathMarkerData.MarkerReason.FIRST_SLEEP, "");
        game.run("place 5 64 0 nexulvorrath:marker", "break 5 64 0", "place 5 64 0 nexulvorrath:marker", "break 5 64 0");
        assertTrue(obs().contains("SECONDARY_SUBJECT_NOTICED 5 64 0 \"player:Steve reason:first_sleep\""), obs());
        assertTrue(obs().contains("SECONDARY_SUBJECT_REPEAT 5 64 0 \"player:Steve reason:unknown\""), obs());
        // Steve's breaks are not treated as the entity's own marker being broken.
        assertFalse(obs().contains("OWN_MARKER_BROKEN"));
        NexulvorrathSavedData saved = NexulvorrathSavedData.get(level);
        assertTrue(saved.isSecondarySubject(steve) && !saved.isSilentTreatmentActive());

        NexulvorrathPendingMarkerReactions reactions = NexulvorrathPendingMarkerReactions.get(level);
        List<NexulvorrathPendingMarkerReactions.PendingReaction> pending = get(reactions, "pending");
        long due = System.currentTimeMillis() - 1;
        // The first pending reaction becomes Steve's, due now, and another, due now, is added for
        // the main target, Alex, who is offline.
        pending.set(0, new NexulvorrathPendingMarkerReactions.PendingReaction(steve, due, "FIRST_SLEEP"));
        pending.add(new NexulvorrathPendingMarkerReactions.PendingReaction(saved.getMainTargetId(), due, "UNKNOWN"));
        game.run("tick 12000");
        // Only Steve's reaction plays, as a single cave ambient sound.
        assertEquals(1, game.lines().stream().filter(l -> l.startsWith("[sound] minecraft:ambient.cave AMBIENT")).count());
        assertEquals(2, reactions.pendingCount(), "Steve's later one and Alex's wait");
        game.stop();
    }
}
