/*
 * Integration tests for reached-through-play parts: an answer near the entity and the erasure
 * after it, the night milestone, the chase, army formations, tunnel digging, the familiarity
 * reset, hotspot buckets and the cabin. Each test runs a fresh TestGame in its own temporary
 * folder, plays commands and then shifts hidden fields by reflection where real time or a random
 * roll would take too long. The helpers here look up fields only on one class, not its
 * superclasses; set resolves an entity's fields against NexulvorrathEntity itself.
 */
package net.selberix.nexulvorrath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.selberix.nexulvorrath.data.NexulvorrathActivityHotspots;
import net.selberix.nexulvorrath.data.NexulvorrathArmyData;
import net.selberix.nexulvorrath.data.NexulvorrathAttackTrigger;
import net.selberix.nexulvorrath.data.NexulvorrathMemoryData;
import net.selberix.nexulvorrath.data.NexulvorrathMilestoneData;
import net.selberix.nexulvorrath.data.NexulvorrathPendingMarkerPlacements;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.selberix.nexulvorrath.entity.ModEntityTypes;
import net.selberix.nexulvorrath.entity.NexulvorrathEntity;
import net.selberix.nexulvorrath.entity.NexulvorrathForcedSpawner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Parts that nothing started or handed on, and slips that stopped jobs. */
class MendsTest {
    @TempDir
    Path world;

    @Test
    void whatDoYouWantNearTheEntityIsAnsweredAndTheErasureFollows() {
        TestGame game = TestGame.start(world).run("tick 600");
        UUID id = game.player().getUUID();
        NexulvorrathMemoryData memory = NexulvorrathMemoryData.get(game.overworld());
        // Five earlier events are marked as used, and one cobblestone block at 3 64 3 is tracked
        // as the player's build, which the erasure is later expected to remove.
        memory.markWitnessMonumentPlaced(id);
        memory.markCatalogRoomPlaced(id);
        memory.markDiaryPlaced(id);
        memory.markModelViolationUsed(id);
        memory.markFalseReassuranceUsed(id);
        BlockPos built = new BlockPos(3, 64, 3);
        game.overworld().setBlock(built, Blocks.COBBLESTONE.defaultBlockState(), 3);
        memory.trackStructureBlock(id, built);

        NexulvorrathEntity entity = stalker(game);
        // The question is asked 5 blocks from the entity, with 200 ticks for the reply.
        game.run("tp " + (entity.getX() + 5) + " " + entity.getY() + " " + entity.getZ(), "say What do you want?", "tick 200");
        assertTrue(game.saw("[chat] §0§lTo be remembered correctly."), game.lines().toString());
        assertTrue(memory.isOntologicalEventUsed(id));

        // 1250 more ticks for the erasure; the tracked block must be air afterwards.
        game.run("tick 1250");
        assertTrue(memory.isErasureUsed(id));
        assertTrue(game.overworld().getBlockState(built).isAir());
        game.stop();
    }

    @Test
    void aNightLivedThroughInTheOverworldFiresItsMilestoneAndQueuesItsMarker() {
        // 13100 ticks is not yet enough for the milestone; 11000 more reaches 24100, past a full
        // 24000-tick day.
        TestGame game = TestGame.start(world).run("tick 13100");
        NexulvorrathMilestoneData milestones = NexulvorrathMilestoneData.get(game.overworld());
        assertFalse(milestones.hasFired(NexulvorrathMilestoneData.Milestone.FIRST_NIGHT_SURVIVED));

        game.run("tick 11000");
        assertTrue(milestones.hasFired(NexulvorrathMilestoneData.Milestone.FIRST_NIGHT_SURVIVED));
        // Counts occurrences as the other test class's count helper does: split parts minus one.
        assertEquals(1, TestGame.read("observations.dat").split("milestone:first_night_survived", -1).length - 1);
        // The milestone queues exactly one marker placement.
        assertEquals(1, NexulvorrathPendingMarkerPlacements.get(game.overworld()).size());
        game.stop();
    }

    @Test
    void anEligibleTriggerStartsTheChaseAndTheHealthFloorEndsIt() throws Exception {
        TestGame game = TestGame.start(world).run("tick 600");
        NexulvorrathEntity entity = stalker(game);
        // The obsidian pickup 10 blocks from the entity, with its target set to the player, should
        // start the warning phase.
        game.run("tp " + (entity.getX() + 10) + " " + entity.getY() + " " + entity.getZ(), "pickup minecraft:crying_obsidian");
        entity.setTarget(game.player());
        game.run("tick 20");
        NexulvorrathAttackTrigger trigger = NexulvorrathAttackTrigger.get(game.overworld());
        assertTrue(trigger.isWarningPhaseActive());
        set(trigger, "warningPhaseDurationMillis", 0L); // the warning's real minutes have passed

        // With the warning length now zero, the next 40 ticks start the chase.
        game.run("tick 40");
        assertTrue(NexulvorrathMilestoneData.get(game.overworld()).hasFired(NexulvorrathMilestoneData.Milestone.FIRST_CHASE));
        assertTrue(entity.isAllowedInMode(NexulvorrathEntity.PresenceMode.FULL_MANIFESTATION));
        assertTrue(game.saw("[title] RUN. RUN. RUN. RUN. RUN."), game.lines().toString()); // provoked, as the client sees it
        game.run("tp " + (entity.getX() + 12) + " " + entity.getY() + " " + entity.getZ(), "tick 10");
        // After the player moves 12 blocks further, 10 ticks must bring the entity within 10
        // blocks.
        assertTrue(entity.distanceTo(game.player()) < 10, "distance " + entity.distanceTo(game.player()));

        // 17 damage leaves 3 health; the chase ends with reason hp_floor and the entity is at
        // least 29 blocks away one tick later.
        game.run("hurt 17", "tick 1");
        assertTrue(TestGame.read("observations.dat").contains("reason:hp_floor"));
        assertTrue(entity.distanceTo(game.player()) >= 29, "distance " + entity.distanceTo(game.player()));
        game.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    void theFormationFillsItsSlotsCompletesTurnsAwareAndDisperses() throws Exception {
        TestGame game = TestGame.start(world).run("tick 600");
        UUID id = game.player().getUUID();
        NexulvorrathMemoryData memory = NexulvorrathMemoryData.get(game.overworld());
        // Three visits to the origin chunk make it the often-visited one.
        for (int i = 0; i < 3; i++) memory.recordChunkVisit(id, new ChunkPos(0, 0));
        ChunkPos far = new ChunkPos(20, 0); // last visited a month ago: a dormant zone
        memory.recordChunkVisit(id, far);
        ((Map<UUID, Map<Long, Long>>) get(memory, "chunkLastVisitMillis")).get(id).put(far.toLong(), System.currentTimeMillis() - 30L * 86_400_000L);

        // A full day of ticks for all 17 slots to fill and the formation to complete.
        game.run("tick 24000");
        NexulvorrathArmyData.Formation f = NexulvorrathArmyData.get(game.overworld()).getFormation(far);
        assertEquals(NexulvorrathArmyData.FormationState.COMPLETE, f.state);
        assertEquals(17, f.unitPositions.size());
        assertEquals(17, f.unitIds.stream().filter(Objects::nonNull).count());
        assertTrue(TestGame.read("observations.dat").contains("FORMATION_COMPLETE"));
        assertTrue(Files.exists(TestGame.MOD_FILES.resolve("anchors/formation_20_0.json")));
        assertTrue(memory.getEventLog(id).stream().anyMatch(e -> e.type.equals("formation_complete")));

        BlockPos unit = f.unitPositions.get(0);
        // Standing 40 blocks east of the first slot, 600 ticks turn the formation aware.
        game.run("tp " + (unit.getX() + 40) + " 64 " + unit.getZ(), "tick 600");
        assertEquals(NexulvorrathArmyData.FormationState.AWARE, f.state);
        assertTrue(memory.getEventLog(id).stream().anyMatch(e -> e.type.equals("formation_aware")));

        // The state is checked before each kill, so it stays AWARE after nine kills; the tenth
        // leaves 7 of 17 and disperses it.
        for (int i = 0; i < 10; i++) {
            assertEquals(NexulvorrathArmyData.FormationState.AWARE, f.state);
            Entity mob = game.overworld().getEntity(f.unitIds.get(i));
            mob.hurt(new DamageSource("player", game.player()), 100f);
        }
        assertEquals(NexulvorrathArmyData.FormationState.DISPERSED, f.state); // 7 of 17 left
        assertTrue(NexulvorrathArmyData.get(game.overworld()).canStageMore(), "a dispersed formation leaves room for the next");
        game.stop();

        // A fresh data object with no planned slots must still record the first unit's id at index
        // 0.
        NexulvorrathArmyData data = new NexulvorrathArmyData();
        data.createFormation(far);
        data.addUnit(far, unit, id);
        assertEquals(id, data.getFormation(far).unitIds.get(0), "the first unit of a formation not yet planned is recorded");
    }

    @Test
    void aTunnelIsDugFromTheWallAndAnAbortedOneLetsTheNextStart() throws Exception {
        // The player is sent to x 20000, away from the test area.
        TestGame game = TestGame.start(world).run("tp 20000 64 0");
        // A two-high air pocket holds the entity; the planks at x 104 must survive the dig.
        game.overworld().setBlock(new BlockPos(100, 50, 100), Blocks.AIR.defaultBlockState(), 3);
        game.overworld().setBlock(new BlockPos(100, 51, 100), Blocks.AIR.defaultBlockState(), 3);
        game.overworld().setBlock(new BlockPos(104, 50, 100), Blocks.OAK_PLANKS.defaultBlockState(), 3);
        NexulvorrathEntity entity = ModEntityTypes.NEXULVORRATH.get().create(game.overworld());
        entity.moveTo(100.5, 50, 100.5, 0, 0);
        game.overworld().addFreshEntity(entity);

        startTunnel(game, entity, 2); // east, into the stone, toward the planks
        game.run("tick 100");
        // The tunnel clears x 101 to 103 at y 50 on z 100 and at y 51 on z 101.
        for (int x = 101; x <= 103; x++) {
            assertTrue(game.overworld().getBlockState(new BlockPos(x, 50, 100)).isAir(), "x " + x);
            assertTrue(game.overworld().getBlockState(new BlockPos(x, 51, 101)).isAir(), "x " + x);
        }
        assertTrue(game.overworld().getBlockState(new BlockPos(104, 50, 100)).is(Blocks.OAK_PLANKS));

        // A second tunnel starts from wherever the entity now stands, heading north.
        BlockPos origin = entity.blockPosition();
        startTunnel(game, entity, 0); // north
        game.run("tick 40");
        assertTrue(game.overworld().getBlockState(origin.north()).isAir());
        assertTrue(game.overworld().getBlockState(origin.north().east().above()).isAir());
        game.stop();
    }

    @Test
    void aNaNFamiliarityIsResetOnStart() throws Exception {
        // Familiarity becomes NaN and the spawner's static startup flag is cleared, so the next
        // tick validates again.
        TestGame game = TestGame.start(world);
        NexulvorrathSavedData saved = NexulvorrathSavedData.get(game.overworld());
        set(saved, "familiarity", Float.NaN);
        set(NexulvorrathForcedSpawner.class, "startupValidationDone", false);
        game.run("tick 1");
        assertEquals(0f, saved.getFamiliarity());
        game.stop();
    }

    @Test
    void hotspotsOfOtherKindsAndBucketsKeepTheirOwnCounts() {
        TestGame game = TestGame.start(world).run("tick 600");
        // lighting in bucket (0, 0); mining in bucket (0, 256), which shared its key
        game.run("place 0 64 1 torch", "place 1 64 1 torch", "break 0 59 2048", "break 1 59 2049", "break 2 59 2050");
        NexulvorrathActivityHotspots hotspots = NexulvorrathActivityHotspots.get(game.overworld());
        UUID id = game.player().getUUID();
        // Lighting has 2 events and mining 3, so asking for 4 finds nothing and asking for 3
        // returns the mining hotspot in bucket z 256.
        assertNull(hotspots.pickCandidateFor(id, 4, Long.MAX_VALUE));
        NexulvorrathActivityHotspots.Hotspot mining = hotspots.pickCandidateFor(id, 3, Long.MAX_VALUE);
        assertEquals(NexulvorrathActivityHotspots.ActivityKind.MINING, mining.kind);
        assertEquals(256, mining.bucketZ());
        game.stop();
    }

    @Test
    void minedOresAreRememberedAndBringTheCabin() throws Exception {
        TestGame game = TestGame.start(world).run("tick 600");
        // Five coal ores placed and broken along x 0 to 4 give a long-term mining count of 5.
        for (int x = 0; x < 5; x++) game.run("place " + x + " 64 3 coal_ore", "break " + x + " 64 3");
        UUID id = game.player().getUUID();
        NexulvorrathMemoryData memory = NexulvorrathMemoryData.get(game.overworld());
        assertEquals(5, memory.getLongTermMiningCount(id));

        memory.markWitnessMonumentPlaced(id);
        set(NexulvorrathSavedData.get(game.overworld()), "familiarity", 50f);
        set(memory, "worldFirstSeenRealTimeMillis", System.currentTimeMillis() - 31L * 86_400_000L);
        // With the monument marked, familiarity 50 and the world first seen 31 days ago, half a
        // day of ticks should place the cabin.
        game.run("tick 12000");
        assertTrue(memory.isCabinPlaced(id));
        assertTrue(TestGame.read("observations.dat").contains("type:abandoned_cabin"));
        game.stop();
    }

    private static NexulvorrathEntity stalker(TestGame game) {
        // Copies are not filtered out here, unlike the stalker helper in ListenersTest.
        return game.overworld().getEntitiesOfClass(NexulvorrathEntity.class, game.player().getBoundingBox().inflate(300)).get(0);
    }

    /** Seeds the entity's random so that its next tunnel roll (1 in 5000) succeeds, heading dirs[direction]. */
    private static void startTunnel(TestGame game, NexulvorrathEntity entity, int direction) throws Exception {
        long seed = 0;
        // Tries seeds from 0 upward until a fresh generator's first float is under 0.0002 and its
        // next nextInt(4) equals the wanted direction; this relies on the entity drawing in that
        // order.
        for (RandomSource r = RandomSource.create(seed); r.nextFloat() >= 0.0002f || r.nextInt(4) != direction; r = RandomSource.create(++seed)) { }
        set(entity, "tunnelDigCooldown", 19);
        set(entity, "leafStripCooldown", 0);
        set(entity, "torchMarkerCooldown", 0);
        // The cooldowns are set just before seeding; one tick then makes the roll.
        entity.getRandom().setSeed(seed);
        game.run("tick 1");
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Only fields declared on this exact class are found.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(Object owner, String name) throws Exception {
        // Uses the runtime class, so a field declared on a superclass is not found.
        return field(owner.getClass(), name).get(owner);
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        // A Class owner means a static field; an entity is looked up against NexulvorrathEntity,
        // so its fields are found on subclass instances too.
        if (owner instanceof Class<?> type) field(type, name).set(null, value);
        else field(owner instanceof NexulvorrathEntity ? NexulvorrathEntity.class : owner.getClass(), name).set(owner, value);
    }
}
