/*
 * Checks that the mod's state survives a restart. Each test stops the game and reopens the same
 * world folder, the way a player quits to the menu and comes back. A test drives a TestGame with
 * action lines, captures a snapshot (serialized saved data, an entity list or a few counters),
 * then calls stop. It then calls TestGame.open on the same temp folder and expects the same
 * snapshot. The tests use open rather than start for the second run, so ./nexulvorrath/ and its
 * log files carry over; start would delete that folder first. Several tests set private clocks,
 * fields and static state by reflection, so they depend on those field names.
 */
package net.selberix.nexulvorrath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.selberix.nexulvorrath.data.NexulvorrathActivityHotspots;
import net.selberix.nexulvorrath.data.NexulvorrathArmyData;
import net.selberix.nexulvorrath.data.NexulvorrathAttackTrigger;
import net.selberix.nexulvorrath.data.NexulvorrathCloseCallData;
import net.selberix.nexulvorrath.data.NexulvorrathHabitData;
import net.selberix.nexulvorrath.data.NexulvorrathMarkerData;
import net.selberix.nexulvorrath.data.NexulvorrathMemoryData;
import net.selberix.nexulvorrath.data.NexulvorrathMilestoneData;
import net.selberix.nexulvorrath.data.NexulvorrathOfflineData;
import net.selberix.nexulvorrath.data.NexulvorrathPendingMarkerPlacements;
import net.selberix.nexulvorrath.data.NexulvorrathPendingMarkerReactions;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.selberix.nexulvorrath.entity.ModEntityTypes;
import net.selberix.nexulvorrath.entity.NexulvorrathEntity;
import net.selberix.nexulvorrath.entity.NexulvorrathSpeechHistory;
import net.selberix.nexulvorrath.entity.NexulvorrathSpeechRegistry;
import net.selberix.nexulvorrath.filesystem.NexulvorrathFileSystem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Stops the server and opens the same world folder again, as a player who quits to the menu and comes back. */
class RestartTest {
    /**
     * JUnit gives each test its own empty folder. The first run and the reopen of a test both use
     * this one path, and that shared path is what makes the second run a restart.
     */
    @TempDir
    Path world;

    /** The mod's saved data other than nexulvorrath_offline, which the login consumes. */
    private static final List<Function<ServerLevel, SavedData>> KEPT = List.of(NexulvorrathSavedData::get,
            NexulvorrathMemoryData::get, NexulvorrathHabitData::get, NexulvorrathAttackTrigger::get, NexulvorrathArmyData::get,
            NexulvorrathMarkerData::get, NexulvorrathPendingMarkerPlacements::get, NexulvorrathPendingMarkerReactions::get,
            NexulvorrathCloseCallData::get, NexulvorrathActivityHotspots::get, NexulvorrathSpeechHistory::get,
            NexulvorrathMilestoneData::get);

    /**
     * Seeds most of the saved-data stores directly after a short session, then stops and snapshots
     * them. After the reopen it expects the same snapshot. A further session must then keep the
     * same main target, must not show the first-contact greeting again, and must add to the chat
     * history that came from disk.
     */
    @Test
    void savedDataComesBackAndThereIsNoSecondFirstContact() {
        // The 600 ticks let first contact happen before anything else. The chat line said here is
        // the first of the two lines the final assertion looks for.
        TestGame game = TestGame.start(world).run("tick 600", "say i will build a house tomorrow", "place 2 64 0 oak_planks",
                "place 3 64 0 torch", "break 2 64 0", "hurt 17", "tick 20");
        ServerLevel level = game.overworld();
        UUID steve = game.player().getUUID();
        NexulvorrathMemoryData.get(level).logEvent(steve, "mirroring", new BlockPos(4, 64, 4), "i will build a house tomorrow");
        NexulvorrathMarkerData.get(level).recordPlacement(new BlockPos(6, 64, 6), NexulvorrathMarkerData.MarkerReason.SLEEP_WATCHER, "bed");
        NexulvorrathPendingMarkerPlacements.get(level).enqueue(new BlockPos(7, 64, 7), NexulvorrathMarkerData.MarkerReason.FORGOTTEN_BASE, "base");
        NexulvorrathPendingMarkerReactions.get(level).enqueue(steve, "broken");
        NexulvorrathArmyData.get(level).createFormation(new ChunkPos(5, 5));
        NexulvorrathAttackTrigger.get(level).recordAggression(3f);
        NexulvorrathMilestoneData.get(level).tryFire(NexulvorrathMilestoneData.Milestone.FIRST_CHASE);
        NexulvorrathSpeechHistory.recordUsed(level, NexulvorrathSpeechRegistry.ALL_LINES.get(0));
        // The snapshot is taken from the first run's level object after stop. It is then compared
        // with what the reopened world loads from disk.
        game.stop();
        List<String> before = saved(level);

        game = TestGame.open(world);
        assertEquals(before, saved(game.overworld()));
        // Offline data is not in KEPT because the login consumes it. Only a positive offline total
        // is checked, which shows that the logout time written at stop was read back.
        assertTrue(NexulvorrathOfflineData.get(game.overworld()).getTotalOfflineMillis() > 0, "the logout time was not read back");
        game.run("tick 1200", "say second day");
        NexulvorrathSavedData state = NexulvorrathSavedData.get(game.overworld());
        assertEquals(NexulvorrathSavedData.State.ALIVE, state.getState());
        assertEquals(steve, state.getMainTargetId());
        // "Hellooo" is the first-contact greeting that StartTest waits for. Seeing it in this
        // second process would mean first contact ran again.
        assertFalse(game.saw("Hellooo"), game.lines().toString());
        game.stop();
        // Index 1 of saved() is NexulvorrathMemoryData, the second entry in KEPT. Its serialized
        // form must hold both chat lines in one list: the one said before the restart and the one
        // said after it.
        assertTrue(saved(game.overworld()).get(1).contains("[\"i will build a house tomorrow\", \"second day\"]"), "chat history");
    }

    /**
     * Builds seven entities of the kinds the mod handles: the first-contact stalker, a summoned
     * copy, a hallucination clone, a fake cow, a tamed wolf, a zombie flagged as a formation unit,
     * and a frame holding a written book. After the reopen each must come back with the same
     * class, id, block, persistent data, owner and framed item.
     */
    @Test
    void entitiesComeBackWithTheirLevel() {
        // The wolf stands two blocks from the player's spot, and the tp turns the player toward it
        // before "tame".
        TestGame game = TestGame.start(world).run("tick 600", "summon nexulvorrath:nexulvorrath 5 64 0",
                "summon nexulvorrath:fake_cow 0 64 5", "summon minecraft:wolf 0 64 2", "tp 0 64 0 0 30", "tame", "summon minecraft:zombie -5 64 0");
        ServerLevel level = game.overworld();
        // The formation flag goes into persistent data, which entities() prints. The comparison
        // therefore also covers that this tag survives the save.
        game.overworld().getEntitiesOfClass(Zombie.class, game.player().getBoundingBox().inflate(8)).get(0)
                .getPersistentData().putBoolean("nexulvorrath_formation_unit", true);
        ItemStack diary = new ItemStack(Items.WRITTEN_BOOK);
        ItemFrame frame = new ItemFrame(level, new BlockPos(3, 64, 3), Direction.UP);
        frame.setItem(diary);
        level.addFreshEntity(frame);
        // A hallucination clone placed 20 blocks from the origin. It is created by hand, so it is
        // one of the seven entities counted below and not a product of the mod's own timing.
        NexulvorrathEntity clone = ModEntityTypes.NEXULVORRATH.get().create(level);
        clone.setAsHallucination(true);
        clone.moveTo(-20.5, 64, 0.5, 0, 0);
        level.addFreshEntity(clone);
        // The summoned nexulvorrath is the copy instance within 8 blocks of the player. Its id is
        // kept so that the check after the reopen can see whether its lifetime went on counting.
        UUID copy = level.getEntitiesOfClass(NexulvorrathEntity.class, game.player().getBoundingBox().inflate(8), NexulvorrathEntity::isCopyInstance).get(0).getUUID();
        List<String> before = entities(level);
        // Seven entries are expected because entities() leaves out the player and dropped items.
        // The owner check shows the wolf was tamed by this player before the stop.
        assertEquals(7, before.size(), before.toString());
        assertTrue(before.toString().contains("owner " + game.player().getUUID()), before.toString());
        game.stop();

        game = TestGame.open(world);
        // Both lists are sorted strings, so this equality means the same set of entities with the
        // same positions, tags, owners and framed items.
        assertEquals(before, entities(game.overworld()));
        assertNotNull(EntityBehaviourTest.clone(game));
        game.run("tick 600"); // the state is still ALIVE: no other entity appears
        assertNotNull(game.overworld().getEntity(copy));
        game.run("tick 1"); // the summoned copy vanishes at the end of its 600 ticks, as before the restart
        // Every nexulvorrath within 300 blocks must be one listed before the restart. This shows
        // the reopened world spawned none during its 601 ticks.
        for (NexulvorrathEntity e : game.overworld().getEntitiesOfClass(NexulvorrathEntity.class, game.player().getBoundingBox().inflate(300))) {
            assertTrue(before.stream().anyMatch(s -> s.contains(e.getUUID().toString())), e.toString());
        }
        assertNull(game.overworld().getEntity(copy));
        game.stop();
    }

    /**
     * Records one attack and a stress event after a real attack on the stalker. After the reopen
     * it expects the attack count, curiosity and stress multiplier to read back exactly.
     */
    @Test
    void attackCountAndCuriosityAreKept() {
        TestGame game = TestGame.start(world).run("tick 600");
        NexulvorrathEntity entity = game.overworld().getEntitiesOfClass(NexulvorrathEntity.class, game.player().getBoundingBox().inflate(200)).get(0);
        // Places the player three blocks on the entity's −x side, facing +x, so that the attack
        // line reaches it.
        game.run("tp " + (entity.getX() - 3) + " 64 " + entity.getZ() + " -90 0", "attack");
        NexulvorrathSavedData state = NexulvorrathSavedData.get(game.overworld());
        // The attack count is raised directly, and the reopened value must be exactly 1.
        state.incrementAttackCount();
        state.recordStressEvent("attack_encounter");
        // The stress event pulls the multiplier below 1. The exact match after the reopen
        // therefore shows the stored events came back, not a fresh value of 1.
        float stress = state.getStressMultiplier();
        assertTrue(stress < 1f, "stress " + stress);
        float curiosity = state.getCuriosity();
        // A curiosity of at least 5 after the encounter gives a value other than a bare default to
        // compare after the reopen.
        assertTrue(curiosity >= 5f, "curiosity " + curiosity);
        game.stop();

        game = TestGame.open(world);
        state = NexulvorrathSavedData.get(game.overworld());
        assertEquals(1, state.getAttackCount());
        assertEquals(curiosity, state.getCuriosity());
        assertEquals(stress, state.getStressMultiplier()); // the stress events of the last 48 hours are kept
        game.stop();
    }

    /**
     * Makes the world eight days old with familiarity 50 and a cabin marked 900 blocks out, then
     * lets one period of server work place the foundation. A second period after the reopen must
     * not place it again, and the cabin's position and placement flag must be kept.
     */
    @Test
    void placedStructuresAreKeptAndNotBuiltAgain() throws ReflectiveOperationException {
        TestGame game = TestGame.start(world).run("tick 600");
        UUID steve = game.player().getUUID();
        NexulvorrathMemoryData memory = NexulvorrathMemoryData.get(game.overworld());
        set(memory, "worldFirstSeenRealTimeMillis", System.currentTimeMillis() - 8 * 24 * 3600_000L);
        set(NexulvorrathSavedData.get(game.overworld()), "familiarity", 50f);
        // The cabin sits 900 blocks out along x.
        memory.markCabinPlaced(steve, new BlockPos(900, 64, 0));
        // 12000 ticks is one period of the server's periodic work, the one that
        // WorldEventsTest.flush brings forward.
        game.run("tick 12000");
        BlockPos foundation = memory.getFoundationPos(steve);
        // observations.dat lives in ./nexulvorrath/, which open keeps. A second placement after
        // the reopen would therefore raise this count from 1 to 2.
        assertEquals(1, count(TestGame.read("observations.dat"), "type:the_foundation"));
        game.stop();

        game = TestGame.open(world).run("tick 12000");
        memory = NexulvorrathMemoryData.get(game.overworld());
        // The foundation position read before the stop must equal the one loaded from disk.
        assertEquals(foundation, memory.getFoundationPos(steve));
        assertEquals(1, count(TestGame.read("observations.dat"), "type:the_foundation"));
        assertTrue(memory.isCabinPlaced(steve));
        assertEquals(new BlockPos(900, 64, 0), memory.getCabinPos(steve));
        assertEquals(0, memory.getDaysSinceCabinPlaced(steve));
        game.stop();
    }

    /**
     * Acts like a fresh JVM by clearing static state between stop and open: the file-system root
     * and each speech line's use counters. Speech counts must then be restored from saved data,
     * and memory.log must keep growing rather than start over.
     */
    @Test
    void modFilesAndSpeechCountsCarryOnInANewProcess() throws ReflectiveOperationException {
        TestGame game = TestGame.start(world).run("tick 600");
        NexulvorrathSpeechRegistry.SpeechLine line = NexulvorrathSpeechRegistry.ALL_LINES.get(0);
        NexulvorrathSpeechHistory.recordUsed(game.overworld(), line);
        NexulvorrathSpeechHistory.recordUsed(game.overworld(), line);
        int used = line.timesUsed;
        game.stop();
        // A new process starts with the mod's static state as its classes leave it.
        Field root = NexulvorrathFileSystem.class.getDeclaredField("root");
        root.setAccessible(true);
        // The first argument is null because root is a static field; setting it to null puts the
        // file system back to its state when the class has just loaded.
        root.set(null, null);
        for (NexulvorrathSpeechRegistry.SpeechLine l : NexulvorrathSpeechRegistry.ALL_LINES) {
            l.timesUsed = 0;
            l.lastUsedMillis = 0L;
        }

        game = TestGame.open(world);
        // This passes only if loading the saved speech history writes the use count back into the
        // static line object that was zeroed above.
        assertEquals(used, line.timesUsed);
        game.run("logout");
        // This session runs a single logout, yet two subject_offline entries are expected. That
        // ties the count to an entry written before the static root was cleared.
        assertEquals(2, count(TestGame.read("memory.log"), "event: subject_offline"));
        game.run("login");
        NexulvorrathSpeechHistory.recordUsed(game.overworld(), line);
        game.stop();
        CompoundTag lines = NexulvorrathSpeechHistory.get(game.overworld()).save(new CompoundTag(), HolderLookup.Provider.EMPTY).getCompound("lines");
        assertEquals(used + 1, lines.getCompound("0").getInt("uses"));
    }

    /**
     * Serializes each KEPT store, in list order, into its NBT string with an empty lookup
     * provider. Comparing two such lists therefore compares the stores one by one.
     */
    private static List<String> saved(ServerLevel level) {
        List<String> out = new ArrayList<>();
        for (Function<ServerLevel, SavedData> data : KEPT) out.add(data.apply(level).save(new CompoundTag(), HolderLookup.Provider.EMPTY).toString());
        return out;
    }

    /** Each entity other than the player and dropped items: class, id, block, and what it carries. */
    private static List<String> entities(ServerLevel level) {
        List<String> out = new ArrayList<>();
        for (Entity e : level.getAllEntities()) {
            // Players and item entities are skipped, so the player's own reload and any drops do
            // not enter the comparison.
            if (e instanceof net.minecraft.world.entity.player.Player || e instanceof net.minecraft.world.entity.item.ItemEntity) continue;
            String s = e.getClass().getSimpleName() + " " + e.getUUID() + " " + e.blockPosition() + " " + e.getPersistentData();
            // The owner UUID is added so that a tamed pet that lost its owner on reload would
            // produce a different string.
            if (e instanceof TamableAnimal pet) s += " owner " + pet.getOwnerUUID();
            if (e instanceof ItemFrame f) s += " holding " + f.getItem();
            out.add(s);
        }
        // Sorting the strings removes any dependence on the order getAllEntities returns. Two
        // lists are then equal exactly when the same entity descriptions exist.
        out.sort(null);
        return out;
    }

    /**
     * Counts non-overlapping matches. With limit −1, trailing empty pieces are kept: "a,b," split
     * on "," gives 3 pieces, so 2 matches. Pattern.quote makes regex characters in part match
     * literally.
     */
    private static int count(String text, String part) { return text.split(java.util.regex.Pattern.quote(part), -1).length - 1; }

    private static void set(Object target, String field, Object value) throws ReflectiveOperationException {
        // Looks only in the target's own class, not in superclasses, so the field must be declared
        // directly on it.
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }
}
