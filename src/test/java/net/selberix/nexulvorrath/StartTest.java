/*
 * Checks what a fresh start of the mod provides, each test on a new empty world folder after
 * TestGame.start has deleted ./nexulvorrath/. It covers the registrations of the block, entity
 * types, attributes, spawn placement and network channel, and first contact after 600 ticks. It
 * also covers the README's example session, which must end in an attack, the lifetime of summoned
 * copies, and the stalker's movement with and without a target. Results are read from registries,
 * the level, the captured output lines and the mod's files.
 */
package net.selberix.nexulvorrath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.network.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.selberix.nexulvorrath.block.MarkerBlock;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.selberix.nexulvorrath.entity.ModEntityTypes;
import net.selberix.nexulvorrath.entity.NexulvorrathEntity;
import net.selberix.nexulvorrath.network.DisorientPacket;
import net.selberix.nexulvorrath.network.JumpscarePacket;
import net.selberix.nexulvorrath.network.SilencePacket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path world;

    /**
     * Reads every registration back from the live registries right after start, without running a
     * tick.
     */
    @Test
    void loadingRegistersBlocksEntitiesAttributesSpawnPlacementAndChannel() {
        TestGame game = TestGame.start(world);

        assertInstanceOf(MarkerBlock.class, ForgeRegistries.BLOCKS.getValue(ResourceLocation.parse("nexulvorrath:marker")));
        assertEquals(ModEntityTypes.NEXULVORRATH.get(), ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.parse("nexulvorrath:nexulvorrath")));
        assertEquals(ModEntityTypes.FAKE_COW.get(), ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.parse("nexulvorrath:fake_cow")));
        AttributeSupplier attributes = DefaultAttributes.getSupplier(ModEntityTypes.NEXULVORRATH.get());
        // The base attributes are compared exactly, so any change to the entity's attribute
        // builder has to be mirrored in these four numbers.
        assertEquals(66.0, attributes.getBaseValue(Attributes.MAX_HEALTH));
        assertEquals(0.25, attributes.getBaseValue(Attributes.MOVEMENT_SPEED));
        assertEquals(12.0, attributes.getBaseValue(Attributes.ATTACK_DAMAGE));
        assertEquals(64.0, attributes.getBaseValue(Attributes.FOLLOW_RANGE));
        assertTrue(DefaultAttributes.hasSupplier(ModEntityTypes.FAKE_COW.get()));

        // The spawn placement answers through NexulvorrathSpawnPredicate: a full block below, free space above.
        @SuppressWarnings("unchecked")
        SpawnPlacementRegisterEvent.SpawnPredicate<NexulvorrathEntity> predicate = (SpawnPlacementRegisterEvent.SpawnPredicate<NexulvorrathEntity>)
                SpawnPlacementRegisterEvent.PLACEMENTS.get(ModEntityTypes.NEXULVORRATH.get()).predicate();
        // A fixed seed gives the predicate the same random source on every run.
        RandomSource random = RandomSource.create(1);
        // At y 64 the spot is open air above the ground and passes. Y 63 is the ground block
        // itself (WorldEventsTest finds grass at 0 63 0), so there is no free space and it fails.
        assertTrue(predicate.test(ModEntityTypes.NEXULVORRATH.get(), game.overworld(), MobSpawnType.NATURAL, new BlockPos(0, 64, 0), random));
        assertFalse(predicate.test(ModEntityTypes.NEXULVORRATH.get(), game.overworld(), MobSpawnType.NATURAL, new BlockPos(0, 63, 0), random));

        SimpleChannel channel = SimpleChannel.byName(ResourceLocation.parse("nexulvorrath:main"));
        // The registrations are compared as a map from id to class, so adding, removing or
        // reordering a packet changes the ids and fails here.
        assertEquals(Map.of(0, JumpscarePacket.class, 1, SilencePacket.class, 2, DisorientPacket.class), channel.messageClasses());
        // Nexulvorrath.onServerStarting has prepared ./nexulvorrath/ before any spawn.
        assertTrue(TestGame.read("memory.log").contains("Subject acquisition: pending."));
        game.stop();
    }

    @Test
    void firstContactOnANewWorld() {
        TestGame game = TestGame.start(world).run("tick 600");

        // The test name shows up in the greeting line because TestGame starts the player as Steve.
        assertTrue(game.saw("[chat] §5Hellooo Steve"), game.lines().toString());
        List<NexulvorrathEntity> found = game.overworld().getEntitiesOfClass(NexulvorrathEntity.class, game.player().getBoundingBox().inflate(200));
        // A box inflated by 200 blocks still holds the spawn at up to 181 blocks, so a count of 1
        // also rules out a second stalker nearby.
        assertEquals(1, found.size());
        double distance = Math.sqrt(found.get(0).distanceToSqr(game.player()));
        // 128 to 180 blocks, less up to a block's diagonal where the spot is taken as a whole block
        assertTrue(distance >= 126.5 && distance <= 181, "distance " + distance);
        NexulvorrathSavedData state = NexulvorrathSavedData.get(game.overworld());
        assertEquals(NexulvorrathSavedData.State.ALIVE, state.getState());
        assertEquals(game.player().getUUID(), state.getMainTargetId());
        assertTrue(TestGame.read("memory.log").contains("subject_acquired"));
        assertTrue(TestGame.read("observations.dat").contains("SPAWN"));
        // TestGame.read gives an empty string for a missing file, so a length above zero shows the
        // file was written.
        assertTrue(TestGame.read("player_profile.json").length() > 0);
        game.stop();
    }

    @Test
    void theReadmeExampleSessionAttacks() throws IOException {
        String readme = Files.readString(Path.of(System.getProperty("basedir"), "README.md"));
        String session = readme.substring(readme.indexOf("An example session"), readme.indexOf("    stop\n"));
        TestGame game = TestGame.start(world).run(session.lines().filter(l -> l.startsWith("    ")).map(String::strip).toArray(String[]::new));
        assertTrue(game.saw("[attack] NexulvorrathEntity"), game.lines().toString());
        game.stop();
    }

    /**
     * The first copy is removed by a single attack. The second lives 600 ticks: it is still
     * present 599 ticks after the summon and gone after 2 more, at 601. The summon counter keeps
     * counting across both.
     */
    @Test
    void summonedCopiesVanishAfter600TicksOrWhenAttacked() {
        TestGame game = TestGame.start(world).run("summon nexulvorrath:nexulvorrath 3 64 0", "tp 0 64 0 -90 0", "tick 2");
        assertEquals(1, NexulvorrathSavedData.get(game.overworld()).getSummonCopyCount());
        // nearby() covers 20 blocks, and first contact puts the stalker at least 126 blocks away,
        // so what it finds here is the summoned copy.
        assertTrue(nearby(game).get(0).isCopyInstance());
        game.run("attack");
        assertTrue(nearby(game).isEmpty());

        game.run("summon nexulvorrath:nexulvorrath 3 64 0", "tick 599");
        assertEquals(2, NexulvorrathSavedData.get(game.overworld()).getSummonCopyCount());
        assertEquals(1, nearby(game).size());
        game.run("tick 2");
        assertTrue(nearby(game).isEmpty());
        game.stop();
    }

    @Test
    void withoutTargetItStandsAndLooksWithTargetItWalksAndBreaksTheWall() {
        TestGame game = TestGame.start(world);
        NexulvorrathEntity entity = ModEntityTypes.NEXULVORRATH.get().create(game.overworld());
        entity.moveTo(10.5, 64, 0.5, 0, 0);
        game.overworld().addFreshEntity(entity);
        game.run("tick 20");
        // A tolerance of 1e-6 allows no drift at all from the spawn x while it has no target.
        assertEquals(10.5, entity.getX(), 1.0E-6);
        assertEquals(90.0F, entity.getYHeadRot(), 5.0F); // facing -x, toward the player

        entity.setTarget(game.player());
        // Expected x after 4 ticks is 10.5 − 4 × 1.4 × 0.25 = 10.5 − 1.4 = 9.1, give or take 0.2.
        game.run("tick 4");
        assertEquals(10.5 - 4 * 1.4 * 0.25, entity.getX(), 0.2); // chase speed 1.4 times its movement speed
        // Stone at x 5, y 64 and 65, blocks the straight path toward the player at x 0. After 80
        // ticks at least one of the two blocks must be air.
        game.run("place 5 64 0 stone", "place 5 65 0 stone", "tick 80");
        assertTrue(game.overworld().getBlockState(new BlockPos(5, 64, 0)).isAir()
                || game.overworld().getBlockState(new BlockPos(5, 65, 0)).isAir(), "the wall still stands");
        // An x below 6.5 shows the entity kept moving toward the player at the wall rather than
        // stopping in front of it.
        assertTrue(entity.getX() < 6.5, "x " + entity.getX());
        game.stop();
    }

    /**
     * Searches 20 blocks around the player, which leaves out the first-contact stalker when there
     * is one, since it spawns at least 126 blocks away.
     */
    private static List<NexulvorrathEntity> nearby(TestGame game) {
        return game.overworld().getEntitiesOfClass(NexulvorrathEntity.class, game.player().getBoundingBox().inflate(20));
    }
}
