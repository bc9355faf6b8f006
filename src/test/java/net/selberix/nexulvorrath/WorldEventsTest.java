/*
 * Forces the stalker's world-changing behaviours one at a time and checks their traces in blocks,
 * entities, captured output lines and ./nexulvorrath/ files. Most tests take the stalker from
 * first contact, move it with stalker(), and trigger a behaviour by pinning its private cooldown
 * field before each tick via repeat() until a condition holds or a tick budget runs out. Periodic
 * server work is pulled forward by setting NexulvorrathForcedSpawner's static counters one short
 * of their period (11999 for 12000, 1199 for 1200) and running one tick. Real-time stamps in saved
 * data are moved into the past by reflection, so the tests depend on those private field names.
 * Chance-based behaviours are retried in bounded loops before the final assertion.
 */
package net.selberix.nexulvorrath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.selberix.nexulvorrath.block.ModBlocks;
import net.selberix.nexulvorrath.data.NexulvorrathActivityHotspots;
import net.selberix.nexulvorrath.data.NexulvorrathAttackTrigger;
import net.selberix.nexulvorrath.data.NexulvorrathCloseCallData;
import net.selberix.nexulvorrath.data.NexulvorrathHabitData;
import net.selberix.nexulvorrath.data.NexulvorrathMemoryData;
import net.selberix.nexulvorrath.data.NexulvorrathOfflineData;
import net.selberix.nexulvorrath.data.NexulvorrathPendingMarkerReactions;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.selberix.nexulvorrath.entity.NexulvorrathEntity;
import net.selberix.nexulvorrath.entity.NexulvorrathFakeCow;
import net.selberix.nexulvorrath.entity.NexulvorrathForcedSpawner;
import net.selberix.nexulvorrath.entity.NexulvorrathIntentEngine;
import net.selberix.nexulvorrath.filesystem.NexulvorrathFileSystem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Covers the unchecked casts of reflected maps and lists below.
 */
@SuppressWarnings("unchecked")
class WorldEventsTest {
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000. Used to move real-time stamps into
     * the past.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    @TempDir
    Path world;

    /**
     * Holds a stalker still next to the player with the player as its target, then checks each
     * effect of its corruption aura in turn: the zombie pushed away and losing its target, a torch
     * burning out into darkness, torches turning red, logs stripped, leaves thinned, and a tunnel
     * dug in steps.
     */
    @Test
    void worldCorruptionStripsLeavesAndLogsTurnsTorchesRedAndDrainsLightsPushesMobsAndDigs() {
        TestGame game = TestGame.start(world).run("tick 600", "tp 0 64 0 180 0");
        ServerLevel level = game.overworld();
        NexulvorrathEntity entity = stalker(game, 6.5, 64, 0.5);
        // With AI off, the stalker stays at 6.5, 64, 0.5, so the distances to the torches, logs
        // and leaves are fixed while it keeps its target.
        entity.setNoAi(true);
        entity.setTarget(game.player());
        // A 17 × 17 layer of leaves at y 67 (x −2..14, z −8..8), 289 blocks that leaves() later
        // counts.
        for (int x = -2; x <= 14; x++) for (int z = -8; z <= 8; z++) level.setBlock(new BlockPos(x, 67, z), Blocks.OAK_LEAVES.defaultBlockState(), 3);
        // A 5 × 5 floor of logs at y 63 (x 4..8, z −2..2) under and around the stalker.
        for (int x = 4; x <= 8; x++) for (int z = -2; z <= 2; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.OAK_LOG.defaultBlockState(), 3);
        game.run("summon minecraft:zombie 6 64 12", "place 6 64 5 torch");
        Zombie zombie = level.getEntitiesOfClass(Zombie.class, entity.getBoundingBox().inflate(20)).get(0);
        zombie.setTarget(game.player());
        // Six ticks are enough for the aura to clear the zombie's target and push it past z 12.2,
        // away from its summon spot at z 12.
        game.run("tick 6");
        assertNull(zombie.getTarget());
        assertTrue(zombie.getZ() > 12.2, "pushed away: z " + zombie.getZ());

        // The torch 5 blocks away smokes for 60 cycles of 6 ticks, goes out, and darkness falls on the target.
        game.run("tick 354");
        assertTrue(level.getBlockState(new BlockPos(6, 64, 5)).isAir());
        assertTrue(game.saw("[particles] minecraft:smoke x2 at 6.5 64.6 5.5"));
        assertTrue(game.saw("[sound] minecraft:block.candle.extinguish BLOCKS at 6.5 64.5 5.5"));
        assertTrue(game.saw("[particles] minecraft:large_smoke x8 at 6.5 64.5 5.5"));
        assertTrue(game.saw("[sound] minecraft:block.fire.extinguish BLOCKS at 6.5 64.5 5.5"));
        // Both the effect on the player and the effect line in the output are required: darkness
        // of amplifier 1 for 140 ticks.
        assertTrue(game.player().hasEffect(MobEffects.DARKNESS) && game.saw("[effect] minecraft:darkness x 1, Duration: 140"));

        // Torches within 2 blocks turn to redstone torches, logs below are stripped, leaves thin out.
        boolean turned = false, stripped = false;
        // Each round lasts 100 ticks. The loop stops once a torch has turned red, a log has been
        // stripped and at least one of the 289 leaves is gone, or after 60 rounds.
        for (int round = 0; round < 60 && !(turned && stripped && leaves(level) < 17 * 17); round++) {
            List<BlockPos> torches = new ArrayList<>();
            for (int x = 4; x <= 8; x++) for (int z = -2; z <= 2; z++) {
                BlockPos p = new BlockPos(x, 64, z);
                // Skips block 6, 64, 0, the block the stalker stands in.
                if (x == 6 && z == 0) continue;
                // Torches that have gone out leave air, so each round fills air back in with
                // torches and keeps the test area supplied.
                if (level.getBlockState(p).isAir()) level.setBlock(p, Blocks.TORCH.defaultBlockState(), 3);
                if (level.getBlockState(p).is(Blocks.TORCH)) torches.add(p);
            }
            set(entity, "hallucinationCooldown", 0); // no clones: a clone's aura would clear the target
            game.run("tick 100");
            // Only torches that stood as plain torches at the start of this round are checked, so
            // a redstone torch here is one the aura turned.
            turned |= torches.stream().anyMatch(p -> level.getBlockState(p).is(Blocks.REDSTONE_TORCH));
            for (int x = 4; x <= 8; x++) for (int z = -2; z <= 2; z++) stripped |= level.getBlockState(new BlockPos(x, 63, z)).is(Blocks.STRIPPED_OAK_LOG);
        }
        assertTrue(turned, "no torch turned to a redstone torch");
        assertTrue(stripped, "no log stripped");
        assertTrue(leaves(level) < 17 * 17);

        // A tunnel never starts from the entity's own air block (mended elsewhere); one under way, reached
        // through its cursor, digs a 2x2 slot of stone each second and stops when its length is dug.
        set(entity, "tunnelDirection", Direction.EAST);
        set(entity, "tunnelCursor", new BlockPos(6, 50, 0));
        set(entity, "tunnelBlocksRemaining", 2);
        // Two 20-tick steps dig the two remaining slots: x 6 at y 50 and x 7 at y 51, each two
        // wide in z (0 and 1). x 8 stays stone because only 2 blocks remained.
        game.run("tick 40");
        for (BlockPos p : new BlockPos[] {new BlockPos(6, 50, 0), new BlockPos(6, 50, 1), new BlockPos(7, 51, 0), new BlockPos(7, 51, 1)}) {
            assertTrue(level.getBlockState(p).isAir(), p.toShortString());
        }
        assertTrue(level.getBlockState(new BlockPos(8, 50, 0)).is(Blocks.STONE));
        assertTrue(game.saw("[sound] minecraft:block.stone.break AMBIENT at 6.5 50.5 0.5"));
        game.run("tick 20");
        // After 20 more ticks the finished tunnel has cleared its cursor.
        assertNull(get(entity, "tunnelCursor"));
        game.stop();
    }

    /**
     * Keeps clones from appearing and checks the tricks aimed at the player's senses and files.
     * Netherrack flashes under the player's feet and is restored by real time. The hotbar flickers
     * to another slot and back. A fake system message is followed by a fake chat line, and the
     * profile and anchor files are rewritten on a flush. The netherrack restore also runs when the
     * entity is gone.
     */
    @Test
    void sensoryTricksFlashNetherrackFlickerTheHotbarFakeTheChatAndFlushTheFiles() throws InterruptedException {
        TestGame game = TestGame.start(world).run("tick 600", "tp 0 64 0 180 0");
        NexulvorrathEntity entity = stalker(game, 6.5, 64, 0.5);
        entity.setNoAi(true);
        entity.setTarget(game.player());
        // Ticks go on with no clones (hallucinationCooldown held at 0): a clone's aura would clear the target.
        BlockPos underFeet = new BlockPos(0, 63, 0);
        // Allows up to 20000 ticks, each with the cooldown pinned at 0, for the block under the
        // player to become netherrack.
        assertTrue(repeat(game, entity, "hallucinationCooldown", 0, 20000, () -> game.overworld().getBlockState(underFeet).is(Blocks.NETHERRACK)));
        assertTrue(game.saw("[sound] minecraft:entity.enderman.teleport BLOCKS at 0.5 63.5 0.5"));
        // Polls every 50 ms of real time for up to 5 s, with one tick per poll because the restore
        // runs on a tick. Requiring more than 1400 ms leaves 100 ms of slack under the 1.5 s.
        long flashed = System.currentTimeMillis();
        while (!game.overworld().getBlockState(underFeet).is(Blocks.GRASS_BLOCK) && System.currentTimeMillis() - flashed < 5000) {
            Thread.sleep(50); // restored on a server tick after 1.5 s of real time
            game.run("tick 1");
        }
        assertTrue(System.currentTimeMillis() - flashed > 1400, "restored after 1.5 s of real time");
        assertTrue(game.overworld().getBlockState(underFeet).is(Blocks.GRASS_BLOCK));

        assertTrue(repeat(game, entity, "hallucinationCooldown", 0, 5000, () -> game.saw("[hotbar] slot")));
        game.run("tick 2");
        // Of the hotbar lines, the first must name some slot other than 0 and the second, two
        // ticks later, must return to slot 0.
        List<String> hotbar = game.lines().stream().filter(l -> l.startsWith("[hotbar]")).toList();
        assertFalse(hotbar.get(0).equals("[hotbar] slot 0"));
        assertEquals("[hotbar] slot 0", hotbar.get(1));

        assertTrue(repeat(game, entity, "hallucinationCooldown", 0, 20000, () -> game.saw("[chat] §e[System] Local hosting vector compromised. Unauthorized entity handshaking...")));
        for (int i = 0; i < 50 && !game.saw("[chat] <§4Steve§r> Why are you watching me?"); i++) {
            Thread.sleep(100); // two seconds of real time later
            game.run("tick 1");
        }
        assertTrue(game.saw("[chat] <§4Steve§r> Why are you watching me?"));

        // Up to 1300 pinned ticks for player_profile.json to name the subject. The stalker log and
        // home anchor are then expected to exist as well.
        assertTrue(repeat(game, entity, "hallucinationCooldown", 0, 1300, () -> TestGame.read("player_profile.json").contains("\"subject_name\": \"Steve\"")));
        assertTrue(TestGame.read("stalker_log.txt").contains("Subject Profile Update:"));
        assertTrue(TestGame.read("anchors/home.json").contains("\"label\": \"home\""));
        // The home anchor holds the home chunk's tally from the memory data.
        NexulvorrathMemoryData memory = NexulvorrathMemoryData.get(game.overworld());
        // Adds 26 visits to chunk 0, 0 on top of any from the session.
        for (int i = 0; i < 26; i++) memory.recordChunkVisit(game.player().getUUID(), new ChunkPos(0, 0));
        set(entity, "metaFileCooldown", 1200);
        // With metaFileCooldown set to 1200, this single tick is expected to rewrite the anchors.
        // The home anchor's visit_tally must then equal what the memory data reports for that
        // chunk.
        game.run("tick 1");
        assertTrue(TestGame.read("anchors/home.json").contains("\"visit_tally\": " + memory.getChunkVisitTally(game.player().getUUID(), new ChunkPos(0, 0))));
        assertTrue(TestGame.read("observations.dat").contains("PERIODIC_FLUSH"));

        // A turn to netherrack is undone 1.5 s later even when the entity is gone by then.
        assertTrue(repeat(game, entity, "hallucinationCooldown", 0, 20000, () -> game.overworld().getBlockState(underFeet).is(Blocks.NETHERRACK)));
        entity.discard();
        // Sleeping 1600 ms passes the 1.5 s delay, and one tick then has to restore the grass
        // without the entity.
        Thread.sleep(1600);
        game.run("tick 1");
        assertTrue(game.overworld().getBlockState(underFeet).is(Blocks.GRASS_BLOCK));
        game.stop();
    }

    /**
     * Plays through three events that build on each other. A day-five witness monument appears
     * after the first sleep. The catalog room appears under FULL_MANIFESTATION, framing the gear
     * the player was given. A diary turns up near the player, holding the session's milestones
     * plus one invented line.
     */
    @Test
    void witnessMonumentThenCatalogRoomThenDiary() {
        // The dirt placed at 3 64 3 and the sleep below become diary pages. The sword and
        // chestplate given here are what the catalog room frames.
        TestGame game = TestGame.start(world).run("tick 600", "tp 0 64 0 0 90", "place 3 64 3 dirt",
                "give minecraft:diamond_sword", "give minecraft:iron_chestplate chest");
        ServerLevel level = game.overworld();
        NexulvorrathMemoryData memory = NexulvorrathMemoryData.get(level);
        UUID steve = game.player().getUUID();
        NexulvorrathEntity entity = stalker(game, 10.5, 64, 0.5);
        level.getLevelData().setDayTime(13000); // a night's sleep, the stalker out of the bed's reach
        game.run("sleep 0 64 0");
        set(memory, "worldFirstSeenRealTimeMillis", System.currentTimeMillis() - 5 * DAY - 1000);
        // One tick after the world's first-seen time is set five days and a second back, the
        // monument stands at 1, 64, 1 with a sign above it and a chat line.
        game.run("tick 1");
        assertTrue(level.getBlockState(new BlockPos(1, 64, 1)).is(Blocks.POLISHED_BLACKSTONE));
        assertEquals("§8I liked who | §8you were then. |  | ", signText(level, new BlockPos(1, 65, 1)));
        assertTrue(game.saw("[chat] §8Something has been here a long time."));

        // The catalog room waits on FULL_MANIFESTATION and a 5% roll every 6000 ticks.
        set(entity, "presenceMode", NexulvorrathEntity.PresenceMode.FULL_MANIFESTATION);
        set(entity, "presenceModeTicks", 0);
        // catalogRoomCooldown is pinned at 5999, so each tick is a 6000th tick with its 5% roll.
        // The chance of 500 misses is 0.95^500, about 7e-12.
        assertTrue(repeat(game, entity, "catalogRoomCooldown", 5999, 500, () -> memory.isCatalogRoomPlaced(steve)));
        BlockPos room = event(memory, steve, "catalog_room");
        assertTrue(level.getBlockState(room).is(Blocks.DEEPSLATE_BRICKS));
        // The room's sign is expected at an offset of +2, +1, +3 from the position logged for the
        // catalog_room event.
        assertEquals("§8catalogued. |  |  | ", signText(level, room.offset(2, 1, 3)));
        List<String> framed = level.getEntitiesOfClass(ItemFrame.class, new AABB(room).inflate(5)).stream()
                .map(f -> f.getItem().getItem().toString()).toList();
        assertTrue(framed.containsAll(List.of("minecraft:diamond_sword", "minecraft:iron_chestplate")), framed.toString());

        // The diary (2% a tick) hangs near the player: the real milestones with one line that never happened.
        assertTrue(tickUntil(game, 2000, () -> memory.isDiaryPlaced(steve)));
        // The first item frame within 17 blocks of the player is taken as the diary.
        ItemFrame frame = level.getEntitiesOfClass(ItemFrame.class, game.player().getBoundingBox().inflate(17)).get(0);
        WrittenBookContent book = frame.getItem().get(DataComponents.WRITTEN_BOOK_CONTENT);
        assertEquals("diary", book.title().raw());
        List<String> pages = book.getPages(false).stream().map(c -> c.getString()).toList();
        // "Day one. 3, 3." comes from the dirt placed at 3 64 3, and the sleep line from the
        // night's sleep. The line about the door is the one that never happened.
        assertTrue(pages.containsAll(List.of("Day one. 3, 3.", "Slept for the first time. Felt safe.",
                "Found the door open again. Don't remember leaving it that way.")), pages.toString());
        game.stop();
    }

    /**
     * Hides a penned cow, a wall torch and a door from the player behind a stone wall, then checks
     * three changes behind it. The cow is swapped for a fake one, and the torch and door are
     * changed by the TORCH_ROTATE intent in LOCALIZED_PRESENCE. The torch and door changes are
     * also logged in observations.dat.
     */
    @Test
    void outOfSightTheCowIsSwappedTheTorchTurnedAndTheDoorOpened() {
        TestGame game = TestGame.start(world).run("tick 600", "tp 0 64 0 0 90");
        ServerLevel level = game.overworld();
        NexulvorrathEntity entity = stalker(game, -6.5, 64, 0.5);
        // A stone wall at x 3, y 64..67, z −4..4 stands between the player at the origin and the
        // cow, torch and door beyond it.
        for (int y = 64; y <= 67; y++) for (int z = -4; z <= 4; z++) level.setBlock(new BlockPos(3, y, z), Blocks.STONE.defaultBlockState(), 3);
        for (BlockPos pen : new BlockPos[] {new BlockPos(4, 64, 0), new BlockPos(6, 64, 0), new BlockPos(5, 64, -1), new BlockPos(5, 64, 1)}) {
            level.setBlock(pen, Blocks.STONE.defaultBlockState(), 3); // the aura would push the cow away
            level.setBlock(pen.above(), Blocks.STONE.defaultBlockState(), 3);
        }
        game.run("summon minecraft:cow 5 64 0", "place 5 65 2 wall_torch[facing=east]", "place 5 64 -2 oak_door");
        // fakeCowSwapCooldown is pinned at 1199 for up to 300 ticks, until a fake cow stands in
        // the pen's block at 5, 64, 0.
        assertTrue(repeat(game, entity, "fakeCowSwapCooldown", 1199, 300,
                () -> level.getEntitiesOfClass(Cow.class, new AABB(5, 64, 0, 6, 65, 1)).stream().anyMatch(c -> c instanceof NexulvorrathFakeCow)));
        // Only one cow within 20 blocks shows the real cow was replaced, not joined by a second.
        assertEquals(1, level.getEntitiesOfClass(Cow.class, game.player().getBoundingBox().inflate(20)).size());

        NexulvorrathSavedData state = NexulvorrathSavedData.get(level);
        // The intent is fixed to TORCH_ROTATE, with its suppression time set a day ahead, before
        // the torch is expected to turn.
        state.setCurrentIntent(NexulvorrathIntentEngine.IntentType.TORCH_ROTATE);
        state.setIntentSuppressUntilMillis(System.currentTimeMillis() + DAY);
        set(entity, "presenceMode", NexulvorrathEntity.PresenceMode.LOCALIZED_PRESENCE);
        set(entity, "presenceModeTicks", 0);
        BlockPos torch = new BlockPos(5, 65, 2), door = new BlockPos(5, 64, -2);
        // Both conditions must hold within 400 pinned ticks: the torch no longer faces east and
        // the door's lower half is open.
        assertTrue(repeat(game, entity, "tinyInconsistencyCooldown", 2399, 400,
                () -> !level.getBlockState(torch).getValue(WallTorchBlock.FACING).equals(Direction.EAST) && level.getBlockState(door).getValue(DoorBlock.OPEN)));
        assertTrue(level.getBlockState(door.above()).getValue(DoorBlock.OPEN));
        assertTrue(TestGame.read("observations.dat").contains("TORCH_ROTATED 5 65 2 \"facing changed to SOUTH\""));
        assertTrue(TestGame.read("observations.dat").matches("(?s).*DOOR_STATE 5 6[45] -2 \"opened: true\".*")); // either half
        game.stop();
    }

    /**
     * From DISTANT_PRESENCE with the stalker held still at z −10.5, forces four effects. A silence
     * packet mutes and then restores volumes, and a hostile mob sound is played between the player
     * and the stalker. A disorient packet is sent once the player is targeted. An extra footstep
     * follows the player's stops.
     */
    @Test
    void silenceMimicryDisorientAndTheExtraFootstep() {
        TestGame game = TestGame.start(world).run("tick 600", "tp 0 64 0 0 0");
        NexulvorrathEntity entity = stalker(game, 0.5, 64, -10.5);
        entity.setNoAi(true);
        set(entity, "presenceMode", NexulvorrathEntity.PresenceMode.DISTANT_PRESENCE);
        set(entity, "presenceModeTicks", 0);
        assertTrue(repeat(game, entity, "silenceEffectCooldown", 1799, 300, () -> game.saw("[packet] SilencePacket")));
        // The silence mutes both the AMBIENT and HOSTILE categories, and 100 ticks later AMBIENT
        // is back at 1.0.
        assertTrue(game.saw("[volume] AMBIENT 0.0") && game.saw("[volume] HOSTILE 0.0"));
        game.run("tick 100");
        assertTrue(game.saw("[volume] AMBIENT 1.0"));

        // Expects an ambient or primed sound of some mob, played on x 0, y 64 with z between −3
        // and −8, that is, between the player at z 0 and the stalker.
        assertTrue(repeat(game, entity, "mobMimicryCooldown", 1799, 300,
                () -> game.lines().stream().anyMatch(l -> l.matches("\\[sound\\] minecraft:entity\\.[a-z_]+\\.(ambient|primed) HOSTILE at -?0\\.0 64\\.0 -[3-7]\\..*"))));

        // The disorient effect is only expected once the player is the target, so the target is
        // set before pinning its cooldown.
        entity.setTarget(game.player());
        assertTrue(repeat(game, entity, "disorientCooldown", 399, 300, () -> game.saw("[packet] DisorientPacket")));

        // The player walks and stops; once in a thousand stops a step follows six ticks later.
        entity.setTarget(null);
        // The step must sound at the player's stopping point: x is 0.0 or 0.2, the two spots the
        // loop below alternates between.
        BooleanSupplier step = () -> game.lines().stream().anyMatch(l -> l.matches("\\[sound\\] minecraft:block\\.stone\\.step AMBIENT at 0\\.[02] 64\\.0 0\\.0"));
        // (i % 2) * 0.2 is concatenated as 0.0 or 0.2, so the player moves 0.2 blocks and then
        // stands for 2 ticks. This is repeated up to 15000 times.
        for (int i = 0; i < 15000 && !step.getAsBoolean(); i++) game.run("tp " + (i % 2) * 0.2 + " 64 0 0 0", "tick 2");
        assertTrue(step.getAsBoolean());
        game.stop();
    }

    /**
     * In FULL_MANIFESTATION, forces three events. A chat line is mirrored on a sign. A small build
     * is copied far away with exactly one block changed. A block placed away from home is crowned
     * with crying obsidian and logged.
     */
    @Test
    void mirroredChatSignStructureCopyWithOneFlawAndImpossibleObservation() {
        TestGame game = TestGame.start(world).run("tick 600", "tp 0 64 0 0 90", "say i'll build a house tomorrow");
        ServerLevel level = game.overworld();
        NexulvorrathMemoryData memory = NexulvorrathMemoryData.get(level);
        UUID steve = game.player().getUUID();
        NexulvorrathEntity entity = stalker(game, 10.5, 64, 0.5);
        set(entity, "presenceMode", NexulvorrathEntity.PresenceMode.FULL_MANIFESTATION);
        set(entity, "presenceModeTicks", 0);
        // Pins mirroringCooldown at 23999 for up to 500 ticks. The loop also ends once mirroring
        // can no longer be used, and the sign check below then decides.
        assertTrue(repeat(game, entity, "mirroringCooldown", 23999, 500, () -> !memory.canUseMirroring(steve) || memory.getEventLog(steve).stream().anyMatch(e -> e.type.equals("mirroring"))));
        // The sign holds a prefix and the chat line cut to its first 15 characters, "i'll build a
        // ho", on the first of its four lines.
        assertEquals("§8i'll build a ho |  |  | ", signText(level, event(memory, steve, "mirroring")));

        // Twenty blocks placed, then 1200 ticks of rest: the build reappears far away with one block changed.
        for (int x = 20; x < 25; x++) for (int z = 20; z < 24; z++) game.run("place " + x + " 64 " + z + ((x + z) % 2 == 0 ? " oak_planks" : " cobblestone"));
        assertTrue(tickUntil(game, 1900, () -> memory.getEventLog(steve).stream().anyMatch(e -> e.type.equals("structure_copy"))));
        BlockPos copy = event(memory, steve, "structure_copy");
        // The copy must stand more than 390 blocks from the original.
        assertTrue(Math.sqrt(copy.distSqr(new BlockPos(20, 64, 20))) > 390);
        int same = 0;
        // Compares each of the 20 cells with the copy's cell at the same offset. A different cell
        // must be the paired variant, planks to spruce planks or cobblestone to mossy cobblestone,
        // and 19 matches means exactly one flaw.
        for (int x = 0; x < 5; x++) for (int z = 0; z < 4; z++) {
            BlockState original = level.getBlockState(new BlockPos(20 + x, 64, 20 + z)), copied = level.getBlockState(copy.offset(x, 0, z));
            if (copied.equals(original)) same++;
            else assertTrue(copied.is(original.is(Blocks.OAK_PLANKS) ? Blocks.SPRUCE_PLANKS : Blocks.MOSSY_COBBLESTONE), copied.toString());
        }
        assertEquals(19, same);

        // A block placed far from home is later crowned with crying obsidian while the player is away.
        game.run("tp 150 64 0 0 90", "place 150 64 0 cobblestone", "tp 0 64 0 0 90");
        // impossibleObservationCooldown is pinned at 11999 for up to 300 ticks, until crying
        // obsidian sits on top of the placed cobblestone.
        assertTrue(repeat(game, entity, "impossibleObservationCooldown", 11999, 300, () -> level.getBlockState(new BlockPos(150, 65, 0)).is(Blocks.CRYING_OBSIDIAN)));
        assertTrue(TestGame.read("observations.dat").contains("IMPOSSIBLE_OBSERVATION 150 65 0"));
        game.stop();
    }

    /**
     * Tames and names a wolf, then hides it behind a wall. The stalker makes it stare at a point,
     * and later renames it from a fixed list while the memory data keeps the old name.
     */
    @Test
    void petsStareAtNothingAndAreRenamedOutOfSight() {
        // The wolf is summoned two blocks east. The player faces it to tame it and name it Rex,
        // then looks straight down.
        TestGame game = TestGame.start(world).run("tick 600", "summon minecraft:wolf 2.5 64 0.5", "tp 0 64 0.5 -90 25", "tame", "name Rex", "tp 0 64 0.5 0 90");
        ServerLevel level = game.overworld();
        NexulvorrathEntity entity = stalker(game, -6.5, 64, 0.5);
        Wolf wolf = level.getEntitiesOfClass(Wolf.class, game.player().getBoundingBox().inflate(5)).get(0);
        assertEquals(game.player().getUUID(), wolf.getOwnerUUID());
        // A stone wall at x 1, y 64..66, between the player at x 0 and the wolf at x 2.5.
        for (int y = 64; y <= 66; y++) for (int z = -2; z <= 2; z++) level.setBlock(new BlockPos(1, y, z), Blocks.STONE.defaultBlockState(), 3);
        for (BlockPos pen : new BlockPos[] {new BlockPos(3, 64, 0), new BlockPos(2, 64, -1), new BlockPos(2, 64, 1)}) {
            level.setBlock(pen, Blocks.STONE.defaultBlockState(), 3); // a wall out of sight, and a pen against the aura
            level.setBlock(pen.above(), Blocks.STONE.defaultBlockState(), 3);
        }
        // This is a live reference to the entity's map, so the condition below sees entries added
        // during the ticks.
        Map<?, ?> staring = (Map<?, ?>) get(entity, "activeStaringPets");
        assertTrue(repeat(game, entity, "petStaringCooldown", 2399, 300, () -> !staring.isEmpty()));
        // The wolf's yaw is checked on the next tick against the direction from its current
        // position to the stared-at point.
        Vec3 point = ((Vec3) staring.get(wolf.getUUID())).subtract(wolf.position()); // the wolf turns before the aura's push moves it
        game.run("tick 1");
        // Converts the direction to yaw as atan2 in degrees minus 90: a point due east gives
        // atan2(0, 1) = 0, so a yaw of −90.
        assertEquals(Math.toDegrees(Math.atan2(point.z, point.x)) - 90, wolf.getYRot(), 0.01);

        // petRenamingCooldown is pinned at 5999 for up to 500 ticks, until the wolf's name is no
        // longer Rex.
        assertTrue(repeat(game, entity, "petRenamingCooldown", 5999, 500, () -> !wolf.getCustomName().getString().equals("Rex")));
        assertTrue(List.of("Watcher", "Stranger", "Visitor", "Other", "Quiet").contains(wolf.getCustomName().getString()));
        assertEquals("Rex", NexulvorrathMemoryData.get(level).getPetOriginalName(wolf.getUUID()));
        game.stop();
    }

    /**
     * Four effects driven by moving real-time stamps into the past. Calm days close a door behind
     * the player, and a day after "tomorrow" is said a sign answers it. A phantom step is followed
     * minutes later by a sign. Three days into the night-only pattern, the stalker shows itself at
     * midday with a roar.
     */
    @Test
    void falseReassuranceTemporalSignCausalFootstepAndModelViolation() {
        // Facing yaw 0 puts the open door at z −2 behind the player.
        TestGame game = TestGame.start(world).run("tick 600", "tp 0 64 0 0 0", "place 0 64 -2 oak_door[open=true]", "say i'll come back tomorrow");
        ServerLevel level = game.overworld();
        NexulvorrathMemoryData memory = NexulvorrathMemoryData.get(level);
        UUID steve = game.player().getUUID();
        NexulvorrathEntity entity = stalker(game, 6.5, 64, -6.5);
        entity.setNoAi(true);
        // Four calm days: the open door behind the player closes.
        ((Map<UUID, Long>) get(memory, "lastEffectRealMillis")).put(steve, System.currentTimeMillis() - 4 * DAY - 1000);
        // One tick after the last-effect time is moved four days and a second back, both halves of
        // the door must be closed.
        game.run("tick 1");
        assertFalse(level.getBlockState(new BlockPos(0, 64, -2)).getValue(DoorBlock.OPEN));
        assertFalse(level.getBlockState(new BlockPos(0, 65, -2)).getValue(DoorBlock.OPEN));

        // A day after "tomorrow" was said, a sign answers it.
        ((Map<UUID, Long>) get(memory, "pendingIntentionGameTime")).put(steve, level.getGameTime() - 24000);
        // Game time minus 24000 is one full in-game day of ticks since the intention was said.
        assertTrue(tickUntil(game, 2000, () -> memory.isTemporalAttackUsed(steve)));
        // signNear searches 17 blocks around the player in x and z and 2 in y, and matches by
        // prefix.
        assertTrue(signNear(level, game.player().blockPosition(), 17, "§8You already | §8did."));

        // A phantom step, then 2-5 minutes later a sign that answers nothing.
        assertTrue(repeat(game, entity, "causalAttackCooldown", 4799, 300, () -> (int) get(entity, "causalAttackPendingSignTicks") >= 0));
        assertTrue(game.saw("[sound] minecraft:block.stone.step AMBIENT"));
        // 6000 ticks is 5 minutes at 20 ticks per second, the end of the 2 to 5 minute window.
        game.run("tick 6000");
        assertTrue(List.of("Wrong direction.", "Not there.", "Too late.", "Already passed.", "Not what you heard.").stream()
                .anyMatch(m -> signNear(level, game.player().blockPosition(), 17, "§8" + m)));

        // Three days into the night-only pattern, at noon it shows itself.
        entity.moveTo(6.5, 64, -6.5, 0, 0); // back where it stood, in the first presence mode (the later ones move it)
        set(entity, "presenceMode", NexulvorrathEntity.PresenceMode.PASSIVE_OBSERVATION);
        set(entity, "presenceModeTicks", 0);
        set(memory, "nightOnlyPatternStartMillis", System.currentTimeMillis() - 3 * DAY - 1000);
        // Day time 5500 falls in the daytime, just before the 6000 of midday.
        level.getLevelData().setDayTime(5500);
        assertTrue(tickUntil(game, 1000, () -> game.saw("[chat] §4It is daylight. I am still here.")));
        assertTrue(game.saw("[sound] minecraft:entity.warden.roar HOSTILE at 6.5 64.0 -6.5"));
        game.stop();
    }

    /**
     * Writes out-of-range values before a stop: NaN stability, suppression 400 days ahead, event
     * confidence 1.7 and habit certainty 1.5. On the first tick after reopening they must be
     * repaired.
     */
    @Test
    void startupValidationRepairsTheSavedStateOnTheFirstTick() {
        TestGame game = TestGame.start(world).run("tick 600");
        UUID steve = game.player().getUUID();
        NexulvorrathSavedData.get(game.overworld()).setSystemStability(Float.NaN);
        NexulvorrathSavedData.get(game.overworld()).setIntentSuppressUntilMillis(System.currentTimeMillis() + 400 * DAY);
        NexulvorrathMemoryData memory = NexulvorrathMemoryData.get(game.overworld());
        memory.logEvent(steve, "door_state", new BlockPos(1, 64, 1), "");
        // The event log list is reachable directly, so this sets a confidence above 1 without any
        // validation in between.
        memory.getEventLog(steve).get(0).confidenceScore = 1.7F;
        NexulvorrathHabitData habits = NexulvorrathHabitData.get(game.overworld());
        habits.observeTorchPlacement(steve, new BlockPos(0, 64, 0));
        habits.observeTorchPlacement(steve, new BlockPos(6, 64, 0));
        habits.getHabit(steve, NexulvorrathHabitData.HabitType.TORCH_SPACING).certainty = 1.5F;
        game.stop();

        set(NexulvorrathForcedSpawner.class, "startupValidationDone", false); // once per server start
        // startupValidationDone is static and was set by the first start. Clearing it before open
        // lets the reopened server run the check on its first tick.
        game = TestGame.open(world).run("tick 1");
        // The repaired values: stability 0.5 for NaN, suppression 0 when too far ahead, confidence
        // brought down to 1.0, and certainty reset to 0.0 rather than brought down to 1.0.
        assertEquals(0.5F, NexulvorrathSavedData.get(game.overworld()).getSystemStability());
        assertEquals(0L, NexulvorrathSavedData.get(game.overworld()).getIntentSuppressUntilMillis());
        assertEquals(1.0F, NexulvorrathMemoryData.get(game.overworld()).getEventLog(steve).get(0).confidenceScore);
        assertEquals(0.0F, NexulvorrathHabitData.get(game.overworld()).getHabit(steve, NexulvorrathHabitData.HabitType.TORCH_SPACING).certainty);
        game.stop();
    }

    /**
     * Prepares habits, visits, logged events and an old milestone, then runs the 12000-tick work
     * several times. The first flush writes conclusions, anchors and an intent and marks a
     * year-old death. Forced intents then retract a habit and drift a block into the world.
     * Further flushes run until both chance tracks have left their trace.
     */
    @Test
    void neglectFlushWritesAnchorsConclusionIntentAnniversaryThenRetractsDriftsAndSplitsPerspective() {
        TestGame game = TestGame.start(world).run("tick 600", "tp 0 64 0 0 90");
        ServerLevel level = game.overworld();
        UUID steve = game.player().getUUID();
        NexulvorrathSavedData state = NexulvorrathSavedData.get(level);
        NexulvorrathMemoryData memory = NexulvorrathMemoryData.get(level);
        set(NexulvorrathFileSystem.class, "memoryLogEntryCount", 200); // past the deliberate gaps of memory.log
        set(state, "familiarity", 65F);
        NexulvorrathHabitData habits = NexulvorrathHabitData.get(level);
        // Two torches 6 blocks apart form a torch-spacing habit. Its certainty of 0.8, marked as
        // recently changed, is what the retraction later revises.
        habits.observeTorchPlacement(steve, new BlockPos(0, 64, 0));
        habits.observeTorchPlacement(steve, new BlockPos(6, 64, 0));
        NexulvorrathHabitData.HabitPattern torches = habits.getHabit(steve, NexulvorrathHabitData.HabitType.TORCH_SPACING);
        torches.certainty = 0.8F;
        torches.recentlyChanged = true;
        torches.changeDetectedMillis = System.currentTimeMillis();
        // Three visits to the home chunk 0, 0 and one to chunk 20, 20 give the neglect anchors two
        // zones to tell apart.
        for (int i = 0; i < 3; i++) memory.recordChunkVisit(steve, new ChunkPos(0, 0));
        memory.recordChunkVisit(steve, new ChunkPos(20, 20));
        // One event of each of these five types at 30, 64, 30, all in the same block.
        for (String type : List.of("structure_copy", "catalog_room", "impossible_observation", "offline_sign_placed", "recontextualization")) {
            memory.logEvent(steve, type, new BlockPos(30, 64, 30), "");
        }
        ((Map<String, NexulvorrathMemoryData.Milestone>) get(memory, "milestones")).put(steve + ":first_death",
                new NexulvorrathMemoryData.Milestone(0, System.currentTimeMillis() - 366 * DAY, 2, 64, 2, "genericKill"));
        // The milestone dated 366 days back gives this flush an anniversary to mark, seen in chat
        // and in memory.log.
        flush(game);
        assertTrue(TestGame.read("conclusions/subject_record.txt").contains("- Places light at consistent intervals."));
        assertTrue(TestGame.read("anchors/neglected_zone_1.json").contains("high-neglect territory"));
        assertTrue(TestGame.read("anchors/high_weight_zone_1.json").contains("entity attention focused here."));
        assertTrue(TestGame.read("observations.dat").contains("INTENT_SELECTED - - - \"type:"));
        assertTrue(game.saw("[chat] §8I remember."));
        assertTrue(TestGame.read("memory.log").contains("event: anniversary_memory"));

        state.setCurrentIntent(NexulvorrathIntentEngine.IntentType.RETRACTION);
        state.setIntentSuppressUntilMillis(System.currentTimeMillis() + DAY);
        flush(game);
        // The retraction lowers TORCH_SPACING from 0.8 to 0.65 and logs a self-correction.
        assertTrue(TestGame.read("observations.dat").contains("RETRACTION - - - \"habit:TORCH_SPACING certainty_revised:0.65\""));
        assertTrue(TestGame.read("memory.log").contains("event: self_correction"));

        state.setCurrentIntent(NexulvorrathIntentEngine.IntentType.AMBIENT_DRIFT);
        flush(game);
        // The drift line gives the block position the drifted block was placed at, and that block
        // must be one of three states, including an unlit campfire.
        Matcher drift = Pattern.compile("AMBIENT_DRIFT (-?\\d+) (-?\\d+) (-?\\d+)").matcher(TestGame.read("observations.dat"));
        assertTrue(drift.find());
        BlockState placed = level.getBlockState(new BlockPos(Integer.parseInt(drift.group(1)), Integer.parseInt(drift.group(2)), Integer.parseInt(drift.group(3))));
        assertTrue(placed.is(Blocks.POLISHED_BLACKSTONE) || placed.is(Blocks.MOSSY_COBBLESTONE)
                || placed.equals(Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, false)), placed.toString());

        // Tracks A (35%) and B (30%) roll at each flush.
        for (int i = 0; i < 100 && !(TestGame.read("memory.log").contains("_reassessment") && TestGame.read("observations.dat").contains("UNLOGGED_ARTIFACT")); i++) flush(game);
        // Track A shows up as a reassessment event in memory.log and track B as an
        // UNLOGGED_ARTIFACT line at the player's block. Up to 100 flushes ran for both.
        assertTrue(TestGame.read("memory.log").matches("(?s).*event: [a-z_]+_reassessment.*"));
        assertTrue(TestGame.read("observations.dat").contains(" UNLOGGED_ARTIFACT 0 64 0 no_log_entry"));
        game.stop();
    }

    /**
     * Writes three questions, deletes 001 and writes a fourth. The fourth gets 004: not the freed
     * 001, and not 003, which counting the two remaining files plus one would give. Question 003
     * keeps its text.
     */
    @Test
    void anUnresolvedQuestionTakesTheNextFreeNumberAfterAnEarlierOneWasDeleted() throws IOException {
        TestGame game = TestGame.start(world);
        for (String question : List.of("First?", "Second?", "Third?")) NexulvorrathFileSystem.writeUnresolved(question, "Seen.");
        Files.delete(TestGame.MOD_FILES.resolve("unresolved/question_001.txt"));
        NexulvorrathFileSystem.writeUnresolved("Fourth?", "Seen.");
        assertTrue(TestGame.read("unresolved/question_003.txt").startsWith("Third?"));
        assertTrue(TestGame.read("unresolved/question_004.txt").startsWith("Fourth?"));
        game.stop();
    }

    @Test
    void aMainTargetAwayThirtyDaysIsReplacedByTheSecondarySubjectOnline() {
        TestGame game = TestGame.start(world).run("tick 600");
        // The UUID the server gives an offline-mode player with this name: a name-based UUID from
        // "OfflinePlayer:" followed by the name.
        UUID alex = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8));
        // Putting the profile in the cache lets the report name the previous target.
        game.game.server().getProfileCache().add(new GameProfile(alex, "Alex"));
        NexulvorrathSavedData state = NexulvorrathSavedData.get(game.overworld());
        state.reassignMainTarget(alex); // Steve becomes a secondary subject
        NexulvorrathOfflineData offline = NexulvorrathOfflineData.get(game.overworld());
        // Marks a logout, then sets the logout time to 31 days ago by reflection, past the 30 days
        // in the test name.
        offline.markLoggedOut();
        set(offline, "logoutTimeMillis", System.currentTimeMillis() - 31 * DAY);
        // The flush swaps the main target to the player who is online. The report and the
        // observation line record 31 offline days.
        flush(game);
        assertEquals(game.player().getUUID(), state.getMainTargetId());
        assertTrue(TestGame.read("conclusions/subject_replaced.txt").contains("Previous:\nAlex\n\nCurrent:\nSteve"));
        assertTrue(TestGame.read("observations.dat").contains("MAIN_TARGET_REASSIGNED 0 64 0 \"previous:Alex new:Steve prev_offline_days:31\""));
        game.stop();
    }

    /**
     * Makes the world 61 days old with familiarity 75, one attack, a witness monument already
     * placed and five mining sessions. One flush must then place each structure, found through its
     * STRUCTURE_PLACED line. After the player stands at the cabin and 21 days pass since it was
     * placed, a further flush builds the developed shelter.
     */
    @Test
    void structuresStandInTheWorldOnceTheirDaysHaveCome() {
        TestGame game = TestGame.start(world).run("tick 600");
        ServerLevel level = game.overworld();
        UUID steve = game.player().getUUID();
        NexulvorrathSavedData state = NexulvorrathSavedData.get(level);
        NexulvorrathMemoryData memory = NexulvorrathMemoryData.get(level);
        set(state, "familiarity", 75F);
        state.incrementAttackCount();
        set(memory, "worldFirstSeenRealTimeMillis", System.currentTimeMillis() - 61 * DAY);
        memory.markWitnessMonumentPlaced(steve);
        // The cabin waits on mining events that nothing logs yet; they are logged here.
        for (int i = 0; i < 5; i++) memory.logEvent(steve, "mining_session", new BlockPos(0, 40, 0), "");
        flush(game);
        Map<String, String> firstBlocks = Map.of("abandoned_cabin", "oak_planks", "the_foundation", "cobblestone",
                "the_chapel", "chiseled_stone_bricks", "the_observatory", "stone_bricks", "the_outpost", "spruce_planks");
        // A plain block state prints as its block id, so each structure's logged position must
        // hold exactly the block listed for it.
        firstBlocks.forEach((type, block) -> assertEquals("minecraft:" + block, level.getBlockState(placed(type)).toString(), type));
        assertTrue(level.getBlockState(placed("the_observatory").above(3)).is(Blocks.LANTERN));

        // The shelter: the player found the cabin, and twenty days have passed since it stood.
        BlockPos cabin = placed("abandoned_cabin");
        // Puts the player three blocks above the cabin's logged position, which counts as finding
        // it.
        game.run("tp " + cabin.getX() + " " + (cabin.getY() + 3) + " " + cabin.getZ());
        ((Map<UUID, Long>) get(memory, "cabinPlacedMillis")).put(steve, System.currentTimeMillis() - 21 * DAY);
        flush(game);
        assertTrue(level.getBlockState(placed("developed_shelter")).is(Blocks.STONE_BRICKS));
        game.stop();
    }

    /**
     * Clears every placer's last-placement time and sets up the data each one needs. Flushes then
     * run until each of the nine marker reasons is in observations.dat. Every logged marker must
     * be a marker block, the forgotten base one block under its anchor and the observation post at
     * the ring's height. Breaking the forgotten-base marker must then bring a reaction at the next
     * login once the reaction is due.
     */
    @Test
    void everyMarkerPlacerMarksTheWorldWhileTheMainTargetIsAwayAndABrokenMarkerIsAnswered() throws IOException {
        TestGame game = TestGame.start(world).run("tick 600", "tp 0 64 0 0 90");
        ServerLevel level = game.overworld();
        UUID alex = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8));
        NexulvorrathSavedData state = NexulvorrathSavedData.get(level);
        UUID steve = game.player().getUUID(); // Steve's chunks are the loaded ones; the rest is marked while Alex is away
        for (String last : List.of("lastMarkerPlacementMillis", "lastSleepWatcherPlacementMillis", "lastObservationPlacementMillis", "lastRespectPlacementMillis",
                "lastHostilePlacementMillis", "lastCloseCallPlacementMillis", "lastPanicRoutePlacementMillis", "lastHabitPlacementMillis", "lastImpossiblePlacementMillis")) {
            set(NexulvorrathForcedSpawner.class, last, 0L);
        }
        // A base visited 5 times, last 30 days ago. Its marker is later expected at 600, 63, 600,
        // one block below this anchor.
        anchor("old_base", 600, 64, 600, 5, 30);
        // A watched spot at 40, 64, 40 with a floating ring of dirt at y 70 around it, radius 19
        // to 41. The observation marker is later expected at y 70.
        anchor("watch_spot", 40, 64, 40, 6, 0);
        anchor("far_field", 1000, 70, 0, 6, 0);
        for (int x = -40; x <= 40; x++) for (int z = -40; z <= 40; z++) {
            double d = Math.sqrt(x * x + z * z); // a floating ring of dirt above the watched spot
            if (d >= 19 && d <= 41) level.setBlock(new BlockPos(40 + x, 70, 40 + z), Blocks.DIRT.defaultBlockState(), 3);
        }
        // A sheet of ice at y 63, x 1020..1095 (76 blocks) by z −90..90 (181 blocks), beyond the
        // far_field anchor at x 1000.
        for (int x = 1020; x < 1096; x++) for (int z = -90; z <= 90; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.ICE.defaultBlockState(), 3);
        NexulvorrathHabitData habits = NexulvorrathHabitData.get(level);
        habits.recordSessionEnd(alex, new BlockPos(800, 64, -800));
        habits.recordSessionEnd(alex, new BlockPos(800, 64, -800));
        // Two session ends at the same spot with logout-stability certainty 0.7.
        habits.getHabit(alex, NexulvorrathHabitData.HabitType.LOGOUT_STABILITY).certainty = 0.7F;
        List<NexulvorrathCloseCallData.CloseCall> calls = NexulvorrathCloseCallData.get(level).getEvents();
        // A close call three days ago, 600 blocks west.
        calls.add(new NexulvorrathCloseCallData.CloseCall(alex, new BlockPos(-600, 64, 0), 3F, System.currentTimeMillis() - 3 * DAY));
        for (int i = 0; i < 3; i++) {
            // Three captured flights 40 blocks apart in z, each ending 20 blocks east, recorded
            // three, two and one hours ago.
            NexulvorrathCloseCallData.CloseCall flight = new NexulvorrathCloseCallData.CloseCall(alex, new BlockPos(-800, 64, 300 + 40 * i), 4F, System.currentTimeMillis() - 3600_000L * (3 - i));
            flight.flightCaptured = true;
            flight.flightEndPos = flight.pos.east(20);
            calls.add(flight);
        }
        // Twenty mining observations in one block form the hotspot for habit_hotspot.
        for (int i = 0; i < 20; i++) NexulvorrathActivityHotspots.get(level).observe(alex, NexulvorrathActivityHotspots.ActivityKind.MINING, new BlockPos(-300, 64, -300));

        List<String> reasons = List.of("forgotten_base", "sleep_watcher", "observation_position", "respect_proximity", "close_call_memory",
                "panic_route", "habit_hotspot", "impossible_frozen_lake", "hostile_proximity");
        // Up to 1500 flushes, until all nine reasons appear in observations.dat.
        for (int i = 0; i < 1500 && !reasons.stream().allMatch(r -> TestGame.read("observations.dat").contains("reason:" + r)); i++) {
            String placed = TestGame.read("observations.dat");
            // Steve is marked spawned on every flush except once forgotten_base is logged; after
            // that the second profile is marked.
            state.markSpawned(placed.contains("reason:forgotten_base") ? alex : steve); // a forgotten base is marked while its player is online
            boolean curious = !placed.contains("reason:respect_proximity");
            set(state, "familiarity", curious ? 55F : 0F); // CURIOUS first, then HOSTILE
            // In the hostile phase, each flush also records aggression of 12.
            if (!curious) NexulvorrathAttackTrigger.get(level).recordAggression(12F);
            flush(game);
        }
        Matcher m = Pattern.compile("MARKER_PLACED (-?\\d+) (-?\\d+) (-?\\d+) \"reason:([a-z_]+)").matcher(TestGame.read("observations.dat"));
        Map<String, BlockPos> markers = new java.util.HashMap<>();
        while (m.find()) markers.put(m.group(4), new BlockPos(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))));
        assertEquals(Set.copyOf(reasons), markers.keySet());
        markers.values().forEach(p -> assertTrue(level.getBlockState(p).is(ModBlocks.MARKER.get()), p.toShortString()));
        assertEquals(new BlockPos(600, 63, 600), markers.get("forgotten_base"));
        assertEquals(70, markers.get("observation_position").getY());
        assertTrue(level.getBlockState(markers.get("impossible_frozen_lake")).is(ModBlocks.MARKER.get()));

        // Breaking one queues an answer 12-30 hours later; it comes at the next login once due.
        BlockPos base = markers.get("forgotten_base");
        game.run("tp 600 64 600", "break 600 63 600", "tp 0 64 0");
        // Sets each pending reaction's fire time to 0, which makes it due without waiting 12 to 30
        // hours.
        for (Object r : (List<?>) get(NexulvorrathPendingMarkerReactions.get(level), "pending")) set(r, "fireAtRealMillis", 0L);
        // The logout and login are what deliver the due reaction, so it plays at the player's
        // position 0, 64, 0.
        game.run("logout", "login", "tick 1");
        assertTrue(game.saw("[sound] minecraft:ambient.cave AMBIENT at 0.0 64.0 0.0"));
        assertTrue(TestGame.read("observations.dat").contains("MARKER_REACTION 0 64 0 \"player:Steve reason:forgotten_base\""));
        game.stop();
    }

    /**
     * Moves a player through the reactivation phases by backdating the phase start. LOCKED_SILENCE
     * 21 days back becomes MICRO_BREACH. Three breaches each turn one torch, and the phase then
     * becomes LOW_FREQUENCY. In that phase a rare check puts a sign above a past event and writes
     * an anchor for it.
     */
    @Test
    void reactivationBreachesTurnATorchAndLaterSignsRecontextualizeThePast() {
        TestGame game = TestGame.start(world).run("tick 600", "tp 0 64 0 0 90");
        ServerLevel level = game.overworld();
        UUID steve = game.player().getUUID();
        NexulvorrathMemoryData memory = NexulvorrathMemoryData.get(level);
        // A live reference to the memory's map, so each put below changes the phase start
        // directly.
        Map<UUID, Long> phaseStart = (Map<UUID, Long>) get(memory, "reactivationPhaseStartMillis");
        memory.setReactivationPhase(steve, NexulvorrathMemoryData.ReactivationPhase.LOCKED_SILENCE);
        phaseStart.put(steve, System.currentTimeMillis() - 21 * DAY - 1000);
        reactivationCheck(game);
        assertEquals(NexulvorrathMemoryData.ReactivationPhase.MICRO_BREACH, memory.getReactivationPhase(steve));

        // Wall torches facing north fill an 11 × 11 square around the player, except the player's
        // own block: 120 torches for the breaches to turn.
        for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++) if (x != 0 || z != 0) game.run("place " + x + " 64 " + z + " wall_torch[facing=north]");
        for (int breach = 1; breach <= 3; breach++) {
            // The phase start for breach n is set n days and a second back, and after each check
            // the breach count must equal n.
            phaseStart.put(steve, System.currentTimeMillis() - breach * DAY - 1000);
            reactivationCheck(game);
            assertEquals(breach, memory.getMicroBreachCount(steve));
        }
        List<NexulvorrathMemoryData.LoggedEvent> turned = memory.getEventLog(steve).stream().filter(e -> e.detail.equals("micro_breach")).toList();
        assertEquals(3, turned.size());
        // Each logged micro_breach points to a torch whose facing is no longer north.
        turned.forEach(e -> assertFalse(level.getBlockState(new BlockPos(e.x, e.y, e.z)).getValue(WallTorchBlock.FACING) == Direction.NORTH));
        assertEquals(NexulvorrathMemoryData.ReactivationPhase.LOW_FREQUENCY, memory.getReactivationPhase(steve));

        // At 0.07% a check, one past event gets a sign above it.
        for (int i = 0; i < 20000 && memory.getEventLog(steve).stream().noneMatch(e -> e.recontextualized); i++) reactivationCheck(game);
        // At 0.07% per check over up to 20000 checks, about 14 hits are expected, and the chance
        // of none is about e^−14, roughly 8e-7.
        NexulvorrathMemoryData.LoggedEvent past = memory.getEventLog(steve).stream().filter(e -> e.recontextualized).findFirst().orElseThrow();
        assertEquals("§8That was never | §8a coincidence. |  | ", signText(level, new BlockPos(past.x, past.y + 1, past.z)));
        assertTrue(TestGame.read("anchors/recontextualized_" + past.type + ".json").contains("confidence at time of reference"));
        game.stop();
    }

    /**
     * With the counter at 1199, one tick reaches the 1200-tick reactivation check.
     */
    static void reactivationCheck(TestGame game) {
        set(NexulvorrathForcedSpawner.class, "reactivationCheckCounter", 1199);
        game.run("tick 1");
    }

    /** An anchor file as the mod writes them, visited days ago. */
    static void anchor(String label, int x, int y, int z, int visits, int daysAgo) throws IOException {
        // last_visit is written as yyyy/MM/dd HH:mm:ss in local time, daysAgo days before now.
        String when = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss").format(LocalDateTime.now().minusDays(daysAgo));
        // Files.writeString creates no parent folders, so ./nexulvorrath/anchors must already
        // exist when this is called.
        Files.writeString(TestGame.MOD_FILES.resolve("anchors/" + label + ".json"), String.format(
                "{\"label\": \"%s\", \"x\": %d, \"y\": %d, \"z\": %d, \"last_visit\": \"%s\", \"visit_count\": %d}", label, x, y, z, when, visits));
    }

    /** Where observations.dat says the structure was placed. */
    static BlockPos placed(String type) {
        // Finds the first STRUCTURE_PLACED line for the type. The space after the type keeps a
        // name from matching a longer type that starts with it.
        Matcher m = Pattern.compile("STRUCTURE_PLACED (-?\\d+) (-?\\d+) (-?\\d+) \"type:" + type + " ").matcher(TestGame.read("observations.dat"));
        assertTrue(m.find(), type);
        return new BlockPos(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
    }

    /** Brings the server's 12000-tick work forward to the next tick. */
    static void flush(TestGame game) {
        set(NexulvorrathForcedSpawner.class, "neglectFlushCounter", 11999);
        // With the counter set to 11999, this tick is the 12000th, so the periodic work runs on
        // it.
        game.run("tick 1");
    }

    /**
     * Counts the oak leaves that remain in the 17 × 17 layer at y 67 laid down by the corruption
     * test.
     */
    static int leaves(ServerLevel level) {
        int n = 0;
        for (int x = -2; x <= 14; x++) for (int z = -8; z <= 8; z++) if (level.getBlockState(new BlockPos(x, 67, z)).is(Blocks.OAK_LEAVES)) n++;
        return n;
    }

    /** The stalker that the first contact brought, moved to the given spot. */
    static NexulvorrathEntity stalker(TestGame game, double x, double y, double z) {
        // Takes the first nexulvorrath the level returns within 300 blocks. Each test calls this
        // before summoning any other, so the stalker from first contact is the one moved.
        NexulvorrathEntity e = game.overworld().getEntitiesOfClass(NexulvorrathEntity.class, game.player().getBoundingBox().inflate(300)).get(0);
        e.moveTo(x, y, z, 0, 0);
        return e;
    }

    /** Ticks one at a time until done; false when it never was. */
    static boolean tickUntil(TestGame game, int max, BooleanSupplier done) {
        // done is checked before each tick and once more after the loop, so a condition that
        // already holds costs no ticks.
        for (int i = 0; i < max && !done.getAsBoolean(); i++) game.run("tick 1");
        return done.getAsBoolean();
    }

    /** Sets the field before each tick until done. */
    static boolean repeat(TestGame game, Object o, String field, Object value, int max, BooleanSupplier done) {
        // The field is set again before every tick because the game changes it during the tick. A
        // cooldown pinned one short of its period makes each tick a due tick.
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            set(o, field, value);
            game.run("tick 1");
        }
        return done.getAsBoolean();
    }

    static String signText(ServerLevel level, BlockPos pos) {
        // An empty string when no sign stands there. The tests compare the front text's toString,
        // which in their expectations shows four lines joined by " | ".
        return level.getBlockEntity(pos) instanceof SignBlockEntity sign ? sign.getFrontText().toString() : "";
    }

    static boolean signNear(ServerLevel level, BlockPos center, int radius, String text) {
        // Covers (2 × radius + 1) positions in x and in z, and 5 in y: for radius 17 that is 35 ×
        // 5 × 35 = 6125 blocks. Prefix matching ignores the sign's later lines.
        for (int x = -radius; x <= radius; x++) for (int y = -2; y <= 2; y++) for (int z = -radius; z <= radius; z++) {
            if (signText(level, center.offset(x, y, z)).startsWith(text)) return true;
        }
        return false;
    }

    /** Where the memory logged the latest event of this type. */
    static BlockPos event(NexulvorrathMemoryData memory, UUID player, String type) {
        // reduce((a, b) -> b) keeps the last matching event, and orElseThrow fails the test when
        // there is none.
        NexulvorrathMemoryData.LoggedEvent e = memory.getEventLog(player).stream().filter(l -> l.type.equals(type)).reduce((a, b) -> b).orElseThrow();
        return new BlockPos(e.x, e.y, e.z);
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o, name).set(o, value);
        } catch (ReflectiveOperationException e) {
            // Wraps reflection failures in AssertionError, so callers need no throws clause and a
            // misspelled field fails the test.
            throw new AssertionError(e);
        }
    }

    static Object get(Object o, String name) {
        try {
            return field(o, name).get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object o, String name) throws NoSuchFieldException {
        // A Class argument means a static field is looked up on that class; any other object
        // starts from its own class. The loop walks up through superclasses, so inherited fields
        // are found too. For a static field, Field.get and Field.set ignore the object passed in.
        for (Class<?> c = o instanceof Class<?> k ? k : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new NoSuchFieldException(name);
    }
}
