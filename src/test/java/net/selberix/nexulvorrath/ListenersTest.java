/*
 * Integration tests that start a world through TestGame, play scripted player commands, and then
 * check the mod's saved data, the observations file, chat lines and placed blocks. JUnit injects a
 * fresh temporary world folder into each test. The reflection helpers at the end read and
 * overwrite private fields, static or not, so that days or hours of real time count as already
 * passed without waiting. Observations are read back as text and matched by substring, count or
 * regex. The offline test stops the world, edits its saved file, runs a second player through Main
 * and then reopens the same folder.
 */
package net.selberix.nexulvorrath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.selberix.nexulvorrath.block.ModBlocks;
import net.selberix.nexulvorrath.data.NexulvorrathActivityHotspots;
import net.selberix.nexulvorrath.data.NexulvorrathArmyData;
import net.selberix.nexulvorrath.data.NexulvorrathAttackTrigger;
import net.selberix.nexulvorrath.data.NexulvorrathCloseCallData;
import net.selberix.nexulvorrath.data.NexulvorrathHabitData;
import net.selberix.nexulvorrath.data.NexulvorrathMemoryData;
import net.selberix.nexulvorrath.data.NexulvorrathMilestoneData;
import net.selberix.nexulvorrath.data.NexulvorrathOfflineData;
import net.selberix.nexulvorrath.data.NexulvorrathPendingMarkerReactions;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.selberix.nexulvorrath.entity.NexulvorrathChatObserver;
import net.selberix.nexulvorrath.entity.NexulvorrathEntity;
import net.selberix.nexulvorrath.entity.NexulvorrathMemoryListener;
import net.selberix.nexulvorrath.entity.NexulvorrathOfflineListener;
import net.selberix.nexulvorrath.entity.NexulvorrathPointlessTracker;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each listener job, from the player's actions as the launcher plays them. */
class ListenersTest {
    /**
     * Millisecond lengths used to move recorded wall-clock times into the past; DAY works out to
     * 86,400,000.
     */
    static final long HOUR = 3600_000L, DAY = 24 * HOUR;

    /**
     * A new empty directory per test, passed as the world folder to TestGame and Main.
     */
    @TempDir
    Path world;

    @Test
    void chatObserverQueuesASignificantLineWithItsReplyDelay() throws Exception {
        // Two lines are said, but the test expects only the doubting one to produce a
        // CHAT_REFERENCE observation.
        TestGame game = TestGame.start(world).run("tick 600", "say hello there", "say nexulvorrath is fake");

        assertEquals(1, count(obs(), "CHAT_REFERENCE"));
        assertTrue(obs().contains("speaker:Steve type:DOUBT"));
        assertTrue(Files.exists(TestGame.MOD_FILES.resolve("conclusions/fear_analysis.txt")));
        // The pending list is a static field, so the Class is passed as owner and get uses null as
        // the instance; the last entry is the doubting line.
        List<NexulvorrathChatObserver.ChatObservation> pending = get(NexulvorrathChatObserver.class, "pendingObservations");
        NexulvorrathChatObserver.ChatObservation last = pending.get(pending.size() - 1);
        assertEquals("nexulvorrath is fake", last.message);
        assertEquals(NexulvorrathChatObserver.ObservationType.DOUBT, last.type);
        // The reply time is measured from when the line was recorded; the lower bound allows one
        // second less than 3 days, the upper is 14 days.
        long delay = last.respondAfterMillis - last.recordedMillis;
        assertTrue(delay >= 3 * DAY - 1000 && delay <= 14 * DAY, "delay " + delay);
        game.stop();
    }

    @Test
    void memoryListenerKeepsFirstsChatHistoryAndIntention() {
        // The bed at 9 64 9 is tried while it is still day, so it can be checked not to count as
        // the first bed.
        TestGame game = TestGame.start(world).run("tick 600", "place 2 64 0 oak_planks", "place 3 64 0 stone", "sleep 9 64 9");
        game.overworld().getLevelData().setDayTime(13000); // the bed refused by day is no first bed
        game.run("sleep 5 64 5", "say i'll build a house tomorrow", "die");
        NexulvorrathMemoryData memory = NexulvorrathMemoryData.get(game.overworld());
        UUID id = game.player().getUUID();

        // The milestone fields go into one list so a wrong coordinate or display name shows in a
        // single failure message.
        NexulvorrathMemoryData.Milestone placed = memory.getMilestone(id, NexulvorrathMemoryListener.FIRST_BLOCK_PLACED);
        assertEquals(List.of(2, 64, 0, "Oak Planks"), List.of(placed.x, placed.y, placed.z, placed.extra));
        NexulvorrathMemoryData.Milestone bed = memory.getMilestone(id, NexulvorrathMemoryListener.FIRST_BED_SLEPT);
        assertEquals(List.of(5, 5), List.of(bed.x, bed.z));
        // The death from the die step is stored with genericKill as its extra text.
        assertEquals("genericKill", memory.getMilestone(id, NexulvorrathMemoryListener.FIRST_DEATH).extra);
        assertEquals("i'll build a house tomorrow", memory.getMilestone(id, NexulvorrathMemoryListener.FIRST_CHAT_MESSAGE).extra);
        assertEquals("i'll build a house tomorrow", memory.getRandomPastChatMessage(id, RandomSource.create()));
        // One chat line fills three records: first message, past-chat history and pending
        // intention; with one line in history the random pick has only one choice.
        assertEquals("i'll build a house tomorrow", memory.getPendingIntention(id));
        game.stop();
    }

    @Test
    void profileListenerFeedsCountsHotspotsHabitsAndCloseCalls() throws Exception {
        // One ore is placed and broken, two torches go 6 blocks apart, and a chest is placed and
        // opened from 4 64 4 before the crying obsidian is picked up at the origin.
        TestGame game = TestGame.start(world).run("tick 600", "place 2 64 0 coal_ore", "break 2 64 0",
                "place 4 64 0 torch", "place 10 64 0 torch", "place 6 64 6 chest", "tp 4 64 4", "open 6 64 6", "tp 0 64 0",
                "pickup minecraft:crying_obsidian");
        ServerLevel level = game.overworld();
        UUID id = game.player().getUUID();
        NexulvorrathSavedData saved = NexulvorrathSavedData.get(level);

        // The four placements (ore, two torches, chest) count as building and the single break as
        // mining.
        assertEquals(1, saved.getRecentCount(NexulvorrathSavedData.ActivityCategory.MINING));
        assertEquals(4, saved.getRecentCount(NexulvorrathSavedData.ActivityCategory.BUILDING));
        // Kinds are de-duplicated and sorted, so each kind appears once in name order.
        assertEquals(List.of("CHEST_ACCESS", "LIGHTING", "MINING"), hotspotKinds(level, id));
        assertNotNull(NexulvorrathHabitData.get(level).getHabit(id, NexulvorrathHabitData.HabitType.TORCH_SPACING));
        assertTrue(NexulvorrathMemoryData.get(level).hasOpenedChest(id, new BlockPos(6, 64, 6)));
        // The obsidian pickup should bring this chat line; the trigger scores are checked only
        // against lower bounds.
        assertTrue(game.saw("[chat] §8I see what you're holding."));
        NexulvorrathAttackTrigger trigger = NexulvorrathAttackTrigger.get(level);
        assertTrue(trigger.getBoundaryScore() >= 3f && trigger.getRitualScore() > 0f);

        // 17 fall damage from a full 20 health leaves 3, which the observation records as
        // remaining_health:3.0.
        game.run("hurt 17 fall");
        assertTrue(obs().contains("CLOSE_CALL 0 64 0 \"remaining_health:3.0 source:fall\""), obs());
        // The flight is where the player is 8–12 s after the close call (the record is made 9 s old).
        List<NexulvorrathCloseCallData.CloseCall> calls = NexulvorrathCloseCallData.get(level).getEvents();
        // The list is edited in place so the data object sees the change; the new record keeps
        // player, position and health and changes only the time.
        calls.set(0, new NexulvorrathCloseCallData.CloseCall(id, calls.get(0).pos, 3f, System.currentTimeMillis() - 9000));
        // 40 ticks are two seconds at 20 per second, so the 9-second-old record is about 11 s old
        // when checked, inside the window; the player is then 20 blocks from the close call.
        game.run("tp 20 64 0", "tick 40");
        assertEquals(new BlockPos(20, 64, 0), calls.get(0).flightEndPos);
        assertTrue(calls.get(0).isFleeing());
        game.stop();
    }

    @Test
    void pointlessTrackerSpeaksAfterTwelveFutileHits() throws Exception {
        TestGame game = TestGame.start(world).run("tick 600");
        set(NexulvorrathSavedData.get(game.overworld()), "familiarity", 45f);
        NexulvorrathEntity entity = stalker(game);
        // The player stands 20 blocks east of the stalker before starting the futile hits.
        game.run("tp " + (entity.getBlockX() + 20) + " 64 " + entity.getBlockZ());
        // The target is the bedrock at y -64 straight below the player, which left-clicks cannot
        // break.
        String bedrock = "leftclick " + game.player().getBlockX() + " -64 " + game.player().getBlockZ();
        // Twelve hits over 3 s, then a 15% roll: the streak is begun 3 s earlier each time.
        for (int streak = 0; streak < 200 && !obs().contains("POINTLESS_ACTION"); streak++) {
            // Each pass makes one hit so the player's state exists, moves the streak start 3 s
            // back, then adds eleven hits; at 15% a try, 200 passes leave no realistic chance of
            // never succeeding.
            game.run(bedrock);
            // STATES is static and keyed by player UUID.
            Map<UUID, Object> states = get(NexulvorrathPointlessTracker.class, "STATES");
            Object state = states.get(game.player().getUUID());
            set(state, "streakStartMillis", (long) get(state, "streakStartMillis") - 3000);
            for (int i = 0; i < 11; i++) game.run(bedrock);
        }
        assertTrue(obs().contains("POINTLESS_ACTION") && obs().contains("block:block.minecraft.bedrock"), obs());
        game.run("tick 200");
        // The reply comes during the next ticks; the regex accepts a line opening with You, The or
        // Do after one or more §8 codes.
        assertTrue(game.lines().stream().anyMatch(l -> l.matches("\\[chat\\] (§8)+(You|The|Do) .*")), game.lines().toString());
        game.stop();
    }

    @Test
    void milestonesFireOncePerWorldAndTheirMarkersArePlacedOutOfSight() {
        TestGame game = TestGame.start(world).run("tick 600");
        NexulvorrathEntity entity = stalker(game);
        // Yaw -90 faces +x, so standing 3 blocks west of the entity makes attack hit it; the
        // player then moves to 100 64 100.
        game.run("tp " + (entity.getX() - 3) + " " + entity.getY() + " " + entity.getZ() + " -90 0", "attack", "tp 100 64 100");
        // Night time, so the bed there is accepted.
        game.overworld().getLevelData().setDayTime(13000);
        game.run("sleep 100 64 100", "place 101 63 100 diamond_ore", "break 101 63 100", "die",
                "dimension minecraft:the_nether", "dimension minecraft:overworld");
        // The same sequence again: each milestone must still be fired only once.
        game.run("sleep 100 64 100", "place 101 63 100 diamond_ore", "break 101 63 100", "die",
                "dimension minecraft:the_nether", "dimension minecraft:overworld");

        NexulvorrathMilestoneData milestones = NexulvorrathMilestoneData.get(game.overworld());
        // Names become enum constants by upper-casing; each must also appear exactly once in the
        // observations.
        for (String m : List.of("first_attack_on_entity", "first_sleep", "first_diamond", "first_death", "first_nether_portal")) {
            assertTrue(milestones.hasFired(NexulvorrathMilestoneData.Milestone.valueOf(m.toUpperCase())), m);
            assertEquals(1, count(obs(), "milestone:" + m), m);
        }
        // The player moves 2000 blocks away and half a day of ticks passes, giving the queued
        // marker time to be placed.
        game.run("tp 2000 64 2000", "tick 12000");
        String placed = obs().lines().filter(l -> l.contains("MARKER_PLACED") && l.contains("reason:first_sleep")).findFirst().orElseThrow();
        // Fields split on spaces, with x, y and z at indices 2, 3 and 4; the marker must lie
        // within 3 blocks of the bed's 100, 100 on both horizontal axes.
        String[] p = placed.split(" ");
        assertTrue(Math.abs(Integer.parseInt(p[2]) - 100) <= 3 && Math.abs(Integer.parseInt(p[4]) - 100) <= 3, placed);
        assertTrue(game.overworld().getBlockState(new BlockPos(Integer.parseInt(p[2]), Integer.parseInt(p[3]), Integer.parseInt(p[4]))).is(ModBlocks.MARKER.get()));
        game.stop();
    }

    @Test
    void offlineChangesAreMadeWhileAwayAndAppliedAtLogin() throws Exception {
        // The torch, door and planks near the player give the offline routine blocks it may alter.
        TestGame game = TestGame.start(world).run("tick 1800", "place 8 64 9 wall_torch[facing=north]",
                "place 10 64 8 oak_door[half=lower]", "place 10 65 8 oak_door[half=upper]", "place 6 64 8 oak_planks",
                "place 6 65 8 oak_planks");
        game.stop(); // Steve leaves
        assertTrue(obs().contains("OFFLINE_BEGIN"));
        // ... 200 hours ago, as the world's saved data has it now.
        editData(world, "nexulvorrath_offline", t -> t.putLong("logoutTimeMillis", t.getLong("logoutTimeMillis") - 200 * HOUR));

        List<String> alexOut = new ArrayList<>();
        // A second player opens the same world through Main, with output collected in a list;
        // 72000 ticks make one hour at 20 ticks per second.
        Main alex = Main.start(world, "Alex", false, alexOut::add);
        alex.run("tick 72000");
        // Exactly one change is queued while Steve is away, and it stays pending until he logs in.
        assertEquals(1, NexulvorrathOfflineData.get(alex.server().overworld()).getPendingChanges().size());
        alex.stop();

        // Reopening as Steve applies the change and reports the 200 hours taken from the edited
        // logout time.
        game = TestGame.open(world);
        assertTrue(obs().contains("OFFLINE_END 0 64 0 \"duration_hours:200 changes:1\""), obs());
        assertTrue(Files.exists(TestGame.MOD_FILES.resolve("conclusions/subjects_choice.txt")));
        assertTrue(NexulvorrathMemoryData.get(game.overworld()).getEventLog(game.player().getUUID()).stream()
                .anyMatch(e -> e.type.startsWith("offline_")));
        // Applied changes leave the pending list.
        assertTrue(NexulvorrathOfflineData.get(game.overworld()).getPendingChanges().isEmpty());
        game.stop();
    }

    @Test
    void inTheNetherTheListenersKeepToTheOverworldsData() throws Exception {
        // Every step after the dimension change happens in the Nether.
        TestGame game = TestGame.start(world).run("tick 1800", "place 8 64 9 wall_torch[facing=north]",
                "place 10 64 8 oak_door[half=lower]", "place 10 65 8 oak_door[half=upper]", "place 6 64 8 oak_planks",
                "dimension minecraft:the_nether", "pickup minecraft:crying_obsidian", "hurt 17 fall", "die");
        ServerLevel level = game.overworld();
        UUID id = game.player().getUUID();
        assertTrue(game.saw("[chat] §8I see what you're holding."));
        assertTrue(obs().contains("CLOSE_CALL 0 64 0 \"remaining_health:3.0 source:fall\"") && obs().contains("milestone:first_death"), obs());
        // Close call, milestone and first-death memory are all looked up in overworld data
        // although the player was in the Nether.
        assertEquals(1, NexulvorrathCloseCallData.get(level).getEvents().size());
        assertTrue(NexulvorrathMilestoneData.get(level).hasFired(NexulvorrathMilestoneData.Milestone.FIRST_DEATH));
        assertEquals("genericKill", NexulvorrathMemoryData.get(level).getMilestone(id, NexulvorrathMemoryListener.FIRST_DEATH).extra);

        // Leaves from the Nether; 200 hours later, an hour of ticks while away makes one change at home.
        game.run("dimension minecraft:the_nether", "logout");
        NexulvorrathOfflineData offline = NexulvorrathOfflineData.get(level);
        // Next, the logout time is moved 200 hours back and the static tick counter set 20 ticks
        // short of 72000, so the coming 20 ticks complete one offline cycle.
        assertTrue(offline.isMainTargetOffline());
        set(offline, "logoutTimeMillis", offline.getLogoutTimeMillis() - 200 * HOUR);
        set(NexulvorrathOfflineListener.class, "offlineTickCounter", 72000 - 20);
        // Logging in applies the one change made during those ticks.
        game.run("tick 20", "login");
        assertTrue(obs().contains("\"duration_hours:200 changes:1\""), obs());
        game.stop();
    }

    @Test
    void dimensionSignStandsInFrontOfThePlayer() {
        // Yaw 0 faces +z, so the Nether sign is expected 2 blocks south at 0 64 2; yaw 180 faces
        // -z, putting the End sign at 0 49 -2.
        TestGame game = TestGame.start(world).run("tp 0 64 0 0 0", "dimension minecraft:the_nether", "block 0 64 2",
                "tp 0 49 0 180 0", "dimension minecraft:the_end", "block 0 49 -2");
        // Facing south, then north: the front faces the player, the message wrapped between words.
        assertTrue(game.lines().stream().anyMatch(l -> l.matches("\\[block\\] 0, 64, 2 minecraft:oak_sign\\[rotation=8\\] text: "
                + "§4(You aren't safe \\| §4here\\.|I followed you\\.|Did you really \\| §4think this \\| §4would stop me\\?) .*")), game.lines().toString());
        // Rotation 8 turns a sign's front north toward a player on its north side and rotation 0
        // turns it south; the End text is fixed, its wrapped lines shown joined by |.
        assertTrue(game.saw("[block] 0, 49, -2 minecraft:oak_sign[rotation=0] text: §4This isn't the | §4end. I see | §4you.. | "));
        game.stop();
    }

    @Test
    void armyIsStagedInADormantChunkAndBuildsUnitByUnit() throws Exception {
        TestGame game = TestGame.start(world).run("tick 1800");
        ServerLevel level = game.overworld();
        UUID id = game.player().getUUID();
        // Chunk 20,20 starts 320 blocks from the origin on each axis.
        ChunkPos far = new ChunkPos(20, 20);
        // The far chunk was last visited 30 days ago, as the saved data of an old world would have it.
        NexulvorrathMemoryData memory = NexulvorrathMemoryData.get(level);
        memory.recordChunkVisit(id, far);
        // The visit is recorded first so the entry exists, then its time is overwritten; outer key
        // is player, inner key the chunk's packed long.
        Map<UUID, Map<Long, Long>> visits = get(memory, "chunkLastVisitMillis");
        visits.get(id).put(far.toLong(), System.currentTimeMillis() - 30 * DAY);

        // Half a day of ticks for staging; the observation must name chunk 20,20 with 17 units.
        game.run("tick 12000");
        assertTrue(obs().contains("ARMY_STAGE") && obs().contains("chunk:20,20 units:17"), obs());
        NexulvorrathArmyData.Formation formation = NexulvorrathArmyData.get(level).getFormation(far);
        // Index 16 is the last of the 17 slots, used as the centre the camp props are placed
        // around.
        BlockPos center = formation.unitPositions.get(16);
        // Props sit at fixed offsets from that slot: an unlit campfire, a chest and mossy
        // cobblestone.
        assertEquals(Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, false), level.getBlockState(center.offset(2, 0, -3)));
        assertTrue(level.getBlockState(center.offset(-3, 0, 2)).is(Blocks.CHEST));
        assertTrue(level.getBlockState(center.offset(5, 0, 0)).is(Blocks.MOSSY_COBBLESTONE));

        // The player stands 30 blocks south of that slot while 10800 ticks pass.
        game.run("tp " + center.getX() + " 64 " + (center.getZ() + 30), "tick 10800");
        AABB area = new AABB(center).inflate(24);
        // Only zombies carrying the formation tag in their persistent data count as units.
        List<Zombie> zombies = level.getEntitiesOfClass(Zombie.class, area, z -> z.getPersistentData().getBoolean("nexulvorrath_formation_unit"));
        assertTrue(zombies.stream().allMatch(z -> formation.unitPositions.contains(z.blockPosition())), "units stand in their slots");
        // Both at least 8 bare-headed and at least 8 iron-helmeted zombies are required.
        assertTrue(zombies.stream().filter(z -> z.getItemBySlot(EquipmentSlot.HEAD).isEmpty()).count() >= 8);
        assertTrue(zombies.stream().filter(z -> z.getItemBySlot(EquipmentSlot.HEAD).is(Items.IRON_HELMET)).count() >= 8);
        Skeleton commander = level.getEntitiesOfClass(Skeleton.class, area).get(0);
        assertTrue(commander.getMainHandItem().is(Items.BOW) && commander.isNoAi());

        // The unit is attacked from 2 blocks west, up to 20 times; once dead its id must leave the
        // formation.
        Mob unit = zombies.get(0);
        assertTrue(formation.unitIds.contains(unit.getUUID()));
        game.run("tp " + (unit.getX() - 2) + " " + unit.getY() + " " + unit.getZ() + " -90 0");
        for (int i = 0; i < 20 && unit.isAlive(); i++) game.run("attack");
        assertFalse(unit.isAlive());
        assertFalse(formation.unitIds.contains(unit.getUUID()));
        game.stop();
    }

    @Test
    void interventionBiasesChestsCopiesDropsAndCountsAnchorZones() throws Exception {
        // The player stands at 6 64 6, two blocks diagonally from the chest at 8 64 8.
        TestGame game = TestGame.start(world).run("tick 1800", "place 8 64 8 chest", "tp 6 64 6");
        ServerLevel level = game.overworld();
        // Slot 0 gets the sword and slots 1 to 19 full stone stacks, leaving 20 to 26 empty in the
        // 27-slot chest.
        ChestBlockEntity chest = (ChestBlockEntity) level.getBlockEntity(new BlockPos(8, 64, 8));
        chest.setItem(0, new ItemStack(Items.DIAMOND_SWORD));
        for (int i = 1; i < 20; i++) chest.setItem(i, new ItemStack(Blocks.STONE, 64));
        // The home chunk's centre is an anchor zone: the sword moves to one of the last slots.
        for (int i = 0; i < 100 && !chest.getItem(0).isEmpty() && chest.getItem(0).is(Items.DIAMOND_SWORD); i++) game.run("open 8 64 8");
        int slot = -1;
        // The last slot holding a sword is kept, and it must be 21 or later.
        for (int i = 0; i < 27; i++) if (chest.getItem(i).is(Items.DIAMOND_SWORD)) slot = i;
        assertTrue(slot >= 21, "slot " + slot);

        // Unstackable drops of a mob killed there are sometimes copied.
        int swords = 0;
        // swords counts kills: after one kill without a copy there is 1 sword and 1 kill, so the
        // loop goes on; a copied drop makes 2 against 1 and ends it.
        for (int i = 0; i < 600 && countSwords(level) <= swords; i++, swords++) {
            Zombie zombie = EntityType.ZOMBIE.create(level);
            zombie.moveTo(8.5, 64, 8.5, 0, 0);
            zombie.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
            // Drop chance 1 makes the held sword drop on every kill.
            zombie.setDropChance(EquipmentSlot.MAINHAND, 1f);
            level.addFreshEntity(zombie);
            // 100 damage kills at once, from a source named player that carries the player.
            zombie.hurt(new DamageSource("player", game.player()), 100f);
        }
        assertTrue(countSwords(level) > swords);

        // An extra event is logged at the chest; the regex below accepts any active_zones value
        // from 2 through 99.
        NexulvorrathMemoryData.get(level).logEvent(game.player().getUUID(), "torch_rotated", new BlockPos(8, 64, 8), "");
        game.run("tick 12000");
        assertTrue(obs().lines().anyMatch(l -> l.matches("\\d+ ANCHOR_ZONE_COUNT 7 64 7 \"active_zones:([2-9]|\\d\\d) bias_active:true\"")), obs());
        game.stop();
    }

    @Test
    void markerBreakByTheMainTargetStartsSilenceAndLaterACaveSound() throws Exception {
        // The player places the marker, so no placement record exists and the break is reported
        // with reason unknown.
        TestGame game = TestGame.start(world).run("tick 600", "place 5 64 0 nexulvorrath:marker", "break 5 64 0");
        ServerLevel level = game.overworld();
        UUID id = game.player().getUUID();

        assertTrue(obs().contains("OWN_MARKER_BROKEN 5 64 0 reason:unknown"), obs());
        assertTrue(obs().contains("MARKER_BROKEN 5 64 0 \"breaker:Steve reason:unknown detail:no_placement_record\""), obs());
        // One break by the main target turns on the silent treatment and queues one reaction.
        assertTrue(NexulvorrathSavedData.get(level).isSilentTreatmentActive());
        NexulvorrathPendingMarkerReactions reactions = NexulvorrathPendingMarkerReactions.get(level);
        assertEquals(1, reactions.pendingCount());
        // 12–30 hours later: the reaction is made due now.
        List<NexulvorrathPendingMarkerReactions.PendingReaction> pending = get(reactions, "pending");
        // The pending reaction is replaced by one that came due a millisecond ago, keeping the
        // player and the UNKNOWN reason.
        pending.set(0, new NexulvorrathPendingMarkerReactions.PendingReaction(id, System.currentTimeMillis() - 1, "UNKNOWN"));
        game.run("tick 12000");
        // Within half a day of ticks a cave ambient sound plays and the queue empties.
        assertTrue(game.saw("[sound] minecraft:ambient.cave AMBIENT"), game.lines().toString());
        assertTrue(obs().contains("MARKER_REACTION"));
        assertEquals(0, reactions.pendingCount());
        game.stop();
    }

    // ---- helpers ---------------------------------------------------------------------------

    static String obs() { return TestGame.read("observations.dat"); }

    /**
     * Splitting with limit -1 keeps trailing empty parts, so parts minus one is the count: "a,b,"
     * split on "," gives 3 parts, 2 matches; quoting makes regex characters literal.
     */
    static int count(String text, String part) { return text.split(java.util.regex.Pattern.quote(part), -1).length - 1; }

    static NexulvorrathEntity stalker(TestGame game) {
        // First non-copy entity within 300 blocks of the player's box; get(0) throws if there is
        // none.
        return game.overworld().getEntitiesOfClass(NexulvorrathEntity.class, game.player().getBoundingBox().inflate(300), e -> !e.isCopyInstance()).get(0);
    }

    static List<String> hotspotKinds(ServerLevel level, UUID id) throws Exception {
        // perPlayer maps each player to hotspots keyed by a long; only their kind names are
        // returned.
        Map<UUID, Map<Long, NexulvorrathActivityHotspots.Hotspot>> all = get(NexulvorrathActivityHotspots.get(level), "perPlayer");
        return all.get(id).values().stream().map(h -> h.kind.name()).distinct().sorted().toList();
    }

    static long countSwords(ServerLevel level) {
        // Counts dropped sword items in a 9 by 9 by 9 box centred on the chest block.
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(new BlockPos(8, 64, 8)).inflate(4), e -> e.getItem().is(Items.DIAMOND_SWORD)).size();
    }

    /** Edits a saved data file of the overworld while the server is stopped. */
    static void editData(Path world, String name, Consumer<CompoundTag> edit) throws Exception {
        // Path is overworld/data/<name>.dat in the world folder; the edit works on the data
        // compound inside the root, and the whole root is written back compressed.
        Path file = world.resolve("overworld/data/" + name + ".dat");
        CompoundTag root = NbtIo.readCompressed(file);
        edit.accept(root.getCompound("data"));
        NbtIo.writeCompressed(root, file);
    }

    /**
     * A Class owner means a static field, so null is the instance; the cast is unchecked and only
     * fails where the caller assigns the result.
     */
    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) throws Exception {
        Field f = field(owner, name);
        return (T) f.get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        // Same static-or-instance rule as get; the value must unwrap to a type the field accepts,
        // hence the long cast for streakStartMillis.
        field(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        // Walks from the owner's class up the superclasses, since getDeclaredField sees only
        // fields declared on that exact class; setAccessible opens private ones.
        for (Class<?> c = owner instanceof Class<?> k ? k : owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached when no class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }
}
