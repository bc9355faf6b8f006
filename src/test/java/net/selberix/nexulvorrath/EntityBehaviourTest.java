/*
 * Drives the stalker's behaviours in a running game. Private fields are read and written by
 * reflection to watch its state and to push cooldowns, modes and timers to the edge of firing.
 * Chance-based behaviours go through roll, which re-arms the setup, reseeds the entity's random
 * and ticks until the expected effect shows or 1000 seeds have been tried. Results are read from
 * chat lines, recorded game lines, saved NBT files and text files read through TestGame. Most
 * tests run 600 ticks first and then find the stalker with entity.
 */
package net.selberix.nexulvorrath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.item.Items;
import net.selberix.nexulvorrath.data.NexulvorrathAttackTrigger;
import net.selberix.nexulvorrath.data.NexulvorrathEpisodeTracker;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.selberix.nexulvorrath.entity.ModEntityTypes;
import net.selberix.nexulvorrath.entity.NexulvorrathChatObserver;
import net.selberix.nexulvorrath.entity.NexulvorrathEntity;
import net.selberix.nexulvorrath.entity.NexulvorrathFakeAdvancement;
import net.selberix.nexulvorrath.entity.NexulvorrathIntentEngine.IntentType;
import net.selberix.nexulvorrath.entity.NexulvorrathSpeechRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The entity's behaviours, played through the launcher's game. Random rolls are met by seeding the entity's random. */
class EntityBehaviourTest {
    @TempDir
    Path world;

    @Test
    void speechDelayedChatReplyRegistryLineAndCorrection() throws Exception {
        TestGame game = TestGame.start(world).run("tick 600");
        NexulvorrathEntity e = entity(game);
        NexulvorrathSavedData saved = NexulvorrathSavedData.get(game.overworld());
        // The intent is fixed to SILENCE and held for a real day, so the chat expected in the
        // first part comes from the reply path.
        saved.setCurrentIntent(IntentType.SILENCE);
        saved.setIntentSuppressUntilMillis(System.currentTimeMillis() + 86_400_000L);

        // A challenge in chat is answered once its delay (7-30 real days) has passed: the entity polls every 12000 ticks,
        // and the reply arrives 60-159 ticks after it was queued.
        game.run("say i dare you, nexulvorrath");
        // The pending list is a static field, so it is read with a null owner, and the list itself
        // is then changed in place.
        @SuppressWarnings("unchecked")
        List<NexulvorrathChatObserver.ChatObservation> pending = (List<NexulvorrathChatObserver.ChatObservation>) get(NexulvorrathChatObserver.class, null, "pendingObservations");
        // Each observation is rebuilt with a time of 0, so its 7-30 day delay lies long in the
        // past.
        pending.replaceAll(o -> new NexulvorrathChatObserver.ChatObservation(o.speakerName, o.message, o.type, 0L));
        // The first count brings tickCount to its next multiple of 12000; from 12600, for example,
        // it runs 11400. The 58 ticks after that mark stay below the reply's 60-tick minimum.
        game.run("tick " + (12000 - e.tickCount % 12000), "tick 58");
        assertEquals(List.of(), said(game));
        game.run("tick 101");
        // The doubled §8 appears because one comes from the queued text and one is added when the
        // line is sent, as the token test in EntityRulesTest also shows.
        assertTrue(List.of(List.of("§8§8You said that."), List.of("§8§8I remember.")).contains(said(game)), said(game).toString());

        // A mining episode of two minutes (stone broken below y 50, from a fresh episode after login), then SPEAK:
        // a registry line is said, and its use is kept in nexulvorrath_speech.
        game.run("logout", "login", "tp 0.5 40 0.5", "break 0 40 0", "tick 20", "break 0 41 0", "tick 2400", "tp 0.5 64 0.5", "tick 40");
        // peekLastEpisode returns the episode that ended when the player came back to the surface.
        assertEquals(NexulvorrathEpisodeTracker.EpisodeType.MINING, NexulvorrathEpisodeTracker.peekLastEpisode().type);
        saved.setCurrentIntent(IntentType.SPEAK);
        // Before each try, episodePendingConsumption is forced true and miningCommentCooldown set
        // to 24000, the count at which a comment may come (shown at the end of this test). Every
        // seed therefore meets an unused mining episode.
        roll(game, e, () -> get(NexulvorrathEntity.class, e, "pendingMessage") != null, () -> {
            set(NexulvorrathEpisodeTracker.class, null, "episodePendingConsumption", true);
            set(NexulvorrathEntity.class, e, "miningCommentCooldown", 24000);
        });
        String said = (String) get(NexulvorrathEntity.class, e, "pendingMessage");
        int index = -1;
        // The said text, with its §8 prefix removed, is matched against the registry. Its position
        // becomes the key of its use count in nexulvorrath_speech.dat.
        for (int i = 0; i < NexulvorrathSpeechRegistry.ALL_LINES.size(); i++) if (said.equals("§8" + NexulvorrathSpeechRegistry.ALL_LINES.get(i).text)) index = i;
        assertTrue(index >= 0, said);
        game.run("tick 160");
        // Index 1, because the challenge reply was the first line said.
        assertEquals("§8" + said, said(game).get(1));

        // A pending correction whose delay has passed is said at a 6000-tick mark, and noted in observations.dat.
        saved.queueCorrection("You always come back.", 0, 0);
        // tickCount is set to 5999 on each try, so the next tick always lands on a 6000 mark.
        roll(game, e, () -> !saved.hasPendingCorrection(), () -> e.tickCount = 5999);
        game.run("tick 160");
        // Index 2: the third grey line, after the reply and the registry line.
        assertTrue(List.of("§8§8Correction.", "§8§8No.", "§8§8I was wrong about that.").contains(said(game).get(2)), said(game).toString());
        assertTrue(TestGame.read("observations.dat").contains("SELF_CORRECTION"));
        // After a mining comment the next may come 24000 ticks later, not before.
        set(NexulvorrathEntity.class, e, "miningCommentCooldown", 0);
        // The cooldown counts up from 0 once per tick.
        game.run("tick 23998");
        set(NexulvorrathEpisodeTracker.class, null, "episodePendingConsumption", true);
        game.run("tick 1");
        // 0 plus 23999 ticks gives 23999, one short of 24000, so this pending episode draws no
        // comment.
        assertEquals(23999, get(NexulvorrathEntity.class, e, "miningCommentCooldown"));
        set(NexulvorrathEpisodeTracker.class, null, "episodePendingConsumption", true);
        game.run("tick 1");
        // One more tick reaches 24000; the comment is made and the count restarts from 0.
        assertEquals(0, get(NexulvorrathEntity.class, e, "miningCommentCooldown"));
        game.stop();
        // The use count sits under data, lines, the line's index and uses, and must be exactly 1
        // after one SPEAK.
        assertEquals(1, NbtIo.readCompressed(world.resolve("overworld/data/nexulvorrath_speech.dat"))
                .getCompound("data").getCompound("lines").getCompound(String.valueOf(index)).getInt("uses"));
    }

    @Test
    void presenceGazeBehindYouHintChestAndMobNudge() throws Exception {
        // A first run creates and saves the state file, so there is a file to edit on disk before
        // the world is opened again.
        TestGame.start(world).run("tick 600").stop();
        // Written before start: familiarity 60, so the relationship is CURIOUS.
        Path file = world.resolve("overworld/data/nexulvorrath_state.dat");
        CompoundTag root = NbtIo.readCompressed(file);
        root.getCompound("data").putFloat("familiarity", 60f);
        NbtIo.writeCompressed(root, file);
        // open loads the existing world folder, so the edited familiarity is what the saved data
        // starts from.
        TestGame game = TestGame.open(world);
        NexulvorrathSavedData saved = NexulvorrathSavedData.get(game.overworld());
        NexulvorrathEntity e = entity(game);

        // Looked at: suspicion rises by half a point a tick, and it teleports 16 blocks away.
        e.getRandom().setSeed(1);
        // With seed 1 set, the teleport's direction is fixed for this run. The old block position
        // and the suspicion are recorded before the player looks.
        BlockPos was = e.blockPosition();
        float suspicion = saved.getSuspicion();
        lookAt(game, e, 10);
        game.run("tick 1");
        assertTrue(saved.getSuspicion() - suspicion > 0.45f, suspicion + " -> " + saved.getSuspicion());
        // The distance is measured from the old block position and must be 16 within 0.01.
        assertEquals(16.0, Math.sqrt(e.distanceToSqr(was.getX(), was.getY(), was.getZ())), 0.01);

        // The gaze hold (a 1% roll): it stands 40 ticks, turning toward the player, then goes 20 blocks away.
        lookAt(game, e, 10);
        set(NexulvorrathEntity.class, e, "gazeHoldTicks", 0);
        // The hold is followed from gazeHoldTicks at 0. Its position must not change for 39 ticks.
        Vec3 held = e.position();
        game.run("tick 39");
        assertEquals(held, e.position());
        // The yaw is folded into -180..180: 270 gives (270 + 540) % 360 - 180 = -90, the yaw
        // facing east toward the player.
        assertEquals(-90f, (e.getYRot() % 360 + 540) % 360 - 180, 0.01f);
        game.run("tick 1");
        // On the 40th tick it leaves, ending about 20 blocks from where it stood, within a block.
        assertEquals(20.0, Math.sqrt(e.distanceToSqr(held.x, held.y, held.z)), 1.0);
        assertTrue((boolean) get(NexulvorrathEntity.class, e, "gazeHoldFired"));

        // Behind you (every 400 ticks, 15%, in LOCALIZED_PRESENCE): a sound 2.5 blocks behind the player, "I am behind you.",
        // the BEHIND_YOU advancement 1.2 s later, and a DisorientPacket to another player near.
        int[] disoriented = {0};
        // A second player is built on the server. Its packet listener counts custom payloads on
        // nexulvorrath:main whose first varint is 2, which this test counts as a DisorientPacket.
        ServerPlayer alex = new ServerPlayer(game.game.server(), game.overworld(), new GameProfile(UUID.randomUUID(), "Alex"));
        new ServerGamePacketListenerImpl(game.game.server(), alex, p -> disoriented[0] += p instanceof ClientboundCustomPayloadPacket c
                && c.channel().toString().equals("nexulvorrath:main") && c.data().readVarInt() == 2 ? 1 : 0);
        game.game.server().getPlayerList().placeNewPlayer(alex);
        boolean[] spoke = {false};
        // spoke latches once the line is seen, since pendingMessage may already be cleared by the
        // time the packet count rises. The non-short-circuit & evaluates both parts on every
        // check.
        roll(game, e, () -> (spoke[0] |= "I am behind you.".equals(get(NexulvorrathEntity.class, e, "pendingMessage"))) & disoriented[0] > 0, () -> {
            set(NexulvorrathEntity.class, e, "presenceMode", NexulvorrathEntity.PresenceMode.LOCALIZED_PRESENCE);
            set(NexulvorrathEntity.class, e, "behindYouCooldown", 399);
            ((Collection<?>) get(NexulvorrathEntity.class, e, "recentTeleportTimestamps")).clear();
            // Each try also restores LOCALIZED_PRESENCE, sets behindYouCooldown one short of 400
            // and clears recent teleports. The player stands 5 blocks west of the entity at yaw
            // 90, facing west, so the entity is behind.
            game.run("tp " + (e.getX() - 5) + " 64 " + e.getZ() + " 90 0");
            // Alex is kept 6 blocks south of the entity on every try, so he stays near when the
            // effect fires.
            alex.moveTo(e.getX(), 64, e.getZ() + 6);
        });
        // The sound must sit 2.5 blocks toward +x of the player, which is behind a player facing
        // west. Coordinates are compared to one decimal.
        assertTrue(game.lines().stream().anyMatch(l -> l.startsWith("[sound] minecraft:block.")
                && l.endsWith(String.format(" AMBIENT at %.1f 64.0 %.1f", game.player().getX() + 2.5, game.player().getZ()))), game.lines().toString());
        // The advancement follows on real time, so 1.3 s of wall time passes before the ticks that
        // deliver it.
        Thread.sleep(1300);
        game.run("tick 160");
        assertTrue(game.saw("[advancement] Behind You"));
        assertTrue(said(game).contains("§8I am behind you."), said(game).toString());

        // CURIOUS, at a 12000-tick mark (a 2% roll): a chest with bread 40-80 blocks off in one direction, and that direction said.
        game.run("tp 0.5 64 0.5");
        // isDirectionalHintGiven ends the roll; tickCount 11999 puts each try on the 12000 mark.
        roll(game, e, saved::isDirectionalHintGiven, () -> e.tickCount = 11999);
        game.run("tick 160");
        String direction = said(game).get(said(game).size() - 1);
        // The last said line loses its two colour codes and its final character, leaving a
        // direction name such as North, which is upper-cased for Direction.valueOf.
        Direction d = Direction.valueOf(direction.substring(4, direction.length() - 1).toUpperCase());
        BlockPos chest = null;
        // Walks each block from 40 to 81 along that direction at y 64 until a chest is found.
        for (int i = 40; i <= 81 && chest == null; i++) {
            BlockPos at = new BlockPos(d.getStepX() * i, 64, d.getStepZ() * i);
            if (game.overworld().getBlockEntity(at) instanceof ChestBlockEntity) chest = at;
        }
        assertNotNull(chest, direction);
        game.run("block " + chest.getX() + " 64 " + chest.getZ());
        // The block dump of the chest must list a slot holding 2 or 3 bread.
        assertTrue(game.lines().get(game.lines().size() - 1).matches(".*minecraft:chest.* items: \\[\\d+: [23] minecraft:bread.*"), game.lines().get(game.lines().size() - 1));

        // INTRUSIVE (curiosity 60), at a 600-tick mark: a mob near the player, not yet hunting, is set on the player.
        saved.addCuriosity(60f);
        game.run("summon minecraft:zombie 16.5 64 0.5");
        // tickCount 599 makes the next tick the 600 mark on which the nudge is checked.
        e.tickCount = 599;
        game.run("tick 1", "entities 24");
        assertTrue(game.saw("[entity] Zombie") && game.lines().stream().anyMatch(l -> l.startsWith("[entity] Zombie") && l.endsWith("target Steve")));
        game.stop();
    }

    @Test
    void hurtByThePlayerHallucinationVanishesItemSwappedAndRelationConcluded() {
        TestGame game = TestGame.start(world).run("tick 600", "give minecraft:iron_sword 0", "give minecraft:bread 1 8");
        NexulvorrathAttackTrigger trigger = NexulvorrathAttackTrigger.get(game.overworld());
        NexulvorrathEntity e = entity(game);
        NexulvorrathEntity h = ModEntityTypes.NEXULVORRATH.get().create(game.overworld());
        h.setAsHallucination(true);
        // The hallucination stands one block east of the entity, so it lies between the stalker
        // and a player standing east of it.
        h.moveTo(e.getX() + 1, 64, e.getZ(), 0, 0);
        game.overworld().addFreshEntity(h);
        lookAt(game, e, 3);
        game.run("attack");
        // The first attack from 3 blocks lands on the hallucination, removes it and adds no
        // aggression.
        assertTrue(h.isRemoved());
        assertEquals(0f, trigger.getAggressionScore());

        // Seed 2 fixes the draws of the next two hits.
        e.getRandom().setSeed(2);
        game.run("attack", "attack");
        // Two hits give aggression 6, 3 each, and curiosity 10, and the error-styled line appears
        // as the sword leaves the main hand.
        assertEquals(6f, trigger.getAggressionScore());
        assertEquals(10f, NexulvorrathSavedData.get(game.overworld()).getCuriosity());
        assertTrue(game.saw("[chat] §c[Error] Main-hand item stack tracking failed. Desynced."));
        assertFalse(game.player().getMainHandItem().is(Items.IRON_SWORD));
        // After two hits on the entity the conclusion file reads as empty; the third hit writes
        // the resistance conclusion.
        assertEquals("", TestGame.read("conclusions/subject_relation.txt"));
        game.run("attack");
        assertTrue(TestGame.read("conclusions/subject_relation.txt").startsWith("The subject has shown repeated resistance."));
        game.stop();
    }

    @Test
    void everyFakeAdvancementShowsItsToast() {
        TestGame game = TestGame.start(world);
        // Every FakeType is sent before a single tick. The six titles below are checked by name,
        // so a type added later without its title here goes unchecked.
        for (NexulvorrathFakeAdvancement.FakeType type : NexulvorrathFakeAdvancement.FakeType.values()) {
            NexulvorrathFakeAdvancement.sendFakeAdvancement(game.player(), type);
        }
        game.run("tick 1");
        for (String title : List.of("Behind You", "Still Here", "You Returned", "Nothing Changed", "Observed", "The First Mistake")) {
            assertTrue(game.saw("[advancement] " + title), title);
        }
        game.stop();
    }

    @Test
    void closeRangeFirstMistakeThenTheWipeAndDisconnect() throws Exception {
        TestGame game = TestGame.start(world).run("tick 600", "give minecraft:iron_sword mainhand", "give minecraft:iron_chestplate chest");
        NexulvorrathEntity e = entity(game);
        // The player faces east, away from the entity. Nothing fires at 8.5 blocks; at 7.5, the
        // First Mistake advancement and the misunderstanding conclusion both appear.
        game.run("tp " + (e.getX() + 8.5) + " 64 " + e.getZ() + " -90 0", "tick 1");
        assertFalse(game.saw("[advancement]"));
        game.run("tp " + (e.getX() + 7.5) + " 64 " + e.getZ() + " -90 0", "tick 1");
        assertTrue(game.saw("[advancement] The First Mistake"));
        assertTrue(TestGame.read("conclusions/misunderstanding.txt").startsWith("The subject believes I chase them."));

        hunt(game, e);
        // Now hunted, the player stands 1.5 blocks away. The 6 s of wall time lets a real-time
        // delay in the sequence pass before the last tick.
        game.run("tp " + (e.getX() + 1.5) + " 64 " + e.getZ() + " -90 0", "tick 5");
        Thread.sleep(6000);
        game.run("tick 1");
        List<String> lines = game.lines();
        // From the CRITICAL line on, only coloured chat and the disconnect are kept: eight lines,
        // with GOODBYE seventh and the disconnect last.
        List<String> wipe = lines.subList(lines.indexOf("[chat] §c[CRITICAL FAILED VECTOR] TARGET CONSTRAINED."), lines.size()).stream()
                .filter(l -> l.startsWith("[chat] §") || l.startsWith("[disconnected]")).toList();
        assertEquals(8, wipe.size(), wipe.toString());
        assertEquals("[chat] §4GOODBYE.", wipe.get(6));
        assertTrue(wipe.get(7).startsWith("[disconnected] §4§l[NEXULVORRATH EXCEPTION 0x666]"));
        game.stop();
    }

    @Test
    void aHitThatWouldKillTheMainTargetStopsAtTheFloor() {
        TestGame game = TestGame.start(world).run("tick 600");
        // The main target at 12 health, hit for 12: it is left at 4, and the entity lets go.
        NexulvorrathEntity striker = ModEntityTypes.NEXULVORRATH.get().create(game.overworld());
        striker.setTarget(game.player());
        game.player().setHealth(12f);
        // doHurtTarget still reports a hit, although the damage is cut short.
        assertTrue(striker.doHurtTarget(game.player()));
        assertTrue(game.player().isAlive());
        assertEquals(4f, game.player().getHealth());
        assertEquals(null, striker.getTarget());
        game.stop();
    }

    @Test
    void breachWalksOverGrassAndBreaksAWallBlockEveryThirtyTicksButNoUnbreakableBlock() {
        TestGame game = TestGame.start(world).run("tick 600");
        NexulvorrathEntity e = entity(game);
        hunt(game, e);
        BlockPos grass = e.blockPosition().east(2), wall = e.blockPosition().east(5);
        // Grass lies two blocks east of the entity and a two-high stone wall five blocks east, on
        // its path toward the player.
        game.run("place " + grass.getX() + " 64 " + grass.getZ() + " short_grass", "place " + wall.getX() + " 64 " + wall.getZ() + " stone",
                "place " + wall.getX() + " 65 " + wall.getZ() + " stone", "tick 41");
        assertFalse(game.overworld().getBlockState(grass).isAir());
        assertTrue(game.overworld().getBlockState(wall).isAir());
        game.run("tick 28"); // the lower block breaks at tick 40 or 41 by where the walk ends, the upper one 30 ticks later
        assertFalse(game.overworld().getBlockState(wall.above()).isAir());
        // Two more ticks, 71 in all, must break the upper block: 41 for the lower one plus 30.
        game.run("tick 2");
        assertTrue(game.overworld().getBlockState(wall.above()).isAir());
        BlockPos barrier = wall.east(2);
        // Barriers two blocks past the wall, two high; 100 ticks, more than three 30-tick breaks,
        // leave both standing.
        game.run("place " + barrier.getX() + " 64 " + barrier.getZ() + " barrier", "place " + barrier.getX() + " 65 " + barrier.getZ() + " barrier", "tick 100");
        assertFalse(game.overworld().getBlockState(barrier).isAir() || game.overworld().getBlockState(barrier.above()).isAir());
        game.stop();
    }

    @Test
    void hallucinationCloneAppearsInFrontAndWithinThreeBlocksSendsTheJumpscare() {
        TestGame game = TestGame.start(world).run("tick 600");
        NexulvorrathEntity e = entity(game);
        hunt(game, e);
        NexulvorrathEntity[] clone = {null};
        // Each try sets hallucinationCooldown to 1000 and moves the player 10 blocks west of the
        // entity, facing yaw 0. The roll ends once clone finds a hallucination.
        roll(game, e, () -> (clone[0] = clone(game)) != null, () -> {
            set(NexulvorrathEntity.class, e, "hallucinationCooldown", 1000);
            game.run("tp " + (e.getX() - 10) + " 64 " + e.getZ() + " 0 0");
        });
        Vec3 to = clone[0].position().subtract(game.player().position());
        assertEquals(0.0, to.y, 1.0E-6);
        assertEquals(15.0, to.horizontalDistance(), 0.01);
        // The clone stands at the player's height, 15 blocks off horizontally, and within 60
        // degrees of the look direction, since a dot above 0.5 means less than 60 degrees.
        assertTrue(to.normalize().dot(game.player().getLookAngle()) > 0.5);
        // Stepping to 2 blocks from the clone, inside 3, must open the jumpscare and remove the
        // clone within one tick.
        game.run("tp " + (clone[0].getX() + 2) + " 64 " + clone[0].getZ(), "tick 1");
        assertTrue(game.saw("[screen] opened JumpscareScreen"));
        assertTrue(clone[0].isRemoved());
        game.stop();
    }

    // ---- helpers ----

    /** Two hits set the hunt; with suspicion over 45 the entity takes the player as its target. */
    static void hunt(TestGame game, NexulvorrathEntity e) {
        lookAt(game, e, 3);
        game.run("attack", "attack");
        NexulvorrathSavedData.get(game.overworld()).addSuspicion(50f);
        // The move 10 blocks east and one tick let the entity pick its target, after the two hits
        // and 50 suspicion.
        game.run("tp " + (e.getX() + 10) + " 64 " + e.getZ(), "tick 1");
        assertEquals(game.player(), e.getTarget());
    }

    static NexulvorrathEntity clone(TestGame game) {
        // Finds the first hallucination within 64 blocks of the player, or null, which roll uses
        // as its done test.
        List<NexulvorrathEntity> all = game.overworld().getEntitiesOfClass(NexulvorrathEntity.class, game.player().getBoundingBox().inflate(64),
                x -> (boolean) get(NexulvorrathEntity.class, x, "isHallucination"));
        return all.isEmpty() ? null : all.get(0);
    }

    /** Stands the player DISTANCE blocks east of the entity, looking west at it. */
    static void lookAt(TestGame game, NexulvorrathEntity e, double distance) {
        // Yaw 90 faces west, so the player looks straight at the entity from the east, at its own
        // height.
        game.run("tp " + (e.getX() + distance) + " " + e.getY() + " " + e.getZ() + " 90 0");
    }

    /** The entity's lines (grey) that reached the player's chat. */
    static List<String> said(TestGame game) {
        // substring(7) drops the "[chat] " prefix and keeps the first §8, so each entry starts
        // with the grey code.
        return game.lines().stream().filter(l -> l.startsWith("[chat] §8")).map(l -> l.substring(7)).toList();
    }

    static NexulvorrathEntity entity(TestGame game) {
        // Picks the stalker that is neither a copy nor a hallucination within 300 blocks. get(0)
        // throws if there is none.
        return game.overworld().getEntitiesOfClass(NexulvorrathEntity.class, game.player().getBoundingBox().inflate(300),
                x -> !x.isCopyInstance() && !(boolean) get(NexulvorrathEntity.class, x, "isHallucination")).get(0);
    }

    /** Arms the roll, seeds the entity's random and ticks once, seed after seed, until done. */
    static void roll(TestGame game, NexulvorrathEntity e, BooleanSupplier done, Runnable arm) {
        // done is checked before arming, so a condition already met runs no tick. At most 1000
        // seeds are tried.
        for (int seed = 0; seed < 1000 && !done.getAsBoolean(); seed++) {
            arm.run();
            e.getRandom().setSeed(seed * 0x9E3779B97F4A7C15L); // spread: java.util.Random's first draws follow small seeds closely
            game.run("tick 1");
        }
        // Reports a roll that never came as a test failure rather than as a silent pass.
        assertTrue(done.getAsBoolean(), "the roll never came");
    }

    /**
     * Reads a field declared on exactly type, not inherited; a null owner reads a static field.
     */
    static Object get(Class<?> type, Object owner, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException x) {
            // Reflection failures become AssertionError, so a renamed or missing field fails the
            // test.
            throw new AssertionError(x);
        }
    }

    /**
     * Writes a field the same way as get; Field.set unboxes values for primitive fields such as
     * int and boolean.
     */
    static void set(Class<?> type, Object owner, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException x) {
            throw new AssertionError(x);
        }
    }
}
