/*
 * Drives a started game from the client's side and checks what the player would see and hear.
 * Packets go out on the mod's channel to the test player, ticks run through TestGame commands, and
 * results are read from the recorded lines, the client's screen, its sound volumes and its
 * renderers. A static listener on the Forge event bus adds the camera roll of every
 * ComputeCameraAngles event to ROLLS. The disorientation test clears ROLLS before each span it
 * measures. Each test starts its own game in a new temporary world and stops it at the end.
 */
package net.selberix.nexulvorrath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.CowRenderer;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;
import net.selberix.nexulvorrath.client.JumpscareScreen;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.selberix.nexulvorrath.client.NexulvorrathRenderer;
import net.selberix.nexulvorrath.entity.ModEntityTypes;
import net.selberix.nexulvorrath.entity.NexulvorrathEntity;
import net.selberix.nexulvorrath.network.DisorientPacket;
import net.selberix.nexulvorrath.network.JumpscarePacket;
import net.selberix.nexulvorrath.network.ModNetworking;
import net.selberix.nexulvorrath.network.SilencePacket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client side: each packet as the server sends it, the camera, the renderers and the marker's particles. */
class ClientTest {
    /**
     * The five categories a SilencePacket must bring to zero; MUSIC is not among them, and the
     * test checks that it stays at 1.0.
     */
    private static final SoundSource[] SILENCED = {SoundSource.AMBIENT, SoundSource.WEATHER, SoundSource.BLOCKS, SoundSource.HOSTILE, SoundSource.NEUTRAL};
    /**
     * Static, so it is shared by every test through the static listener; it holds one roll per
     * posted event, in order, until cleared.
     */
    private static final List<Float> ROLLS = new ArrayList<>();
    /**
     * Set after the first registration, so later starts in the same JVM do not register the class
     * on the bus a second time.
     */
    private static boolean listening;

    /**
     * JUnit supplies a new empty directory for each test, and it serves as that test's world
     * folder.
     */
    @TempDir
    Path world;

    /** The camera roll of each frame, after the mod's handler (registered after the mod loaded). */
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) { ROLLS.add(event.getRoll()); }

    /**
     * Registration comes after TestGame.start, so the mod's handlers are already on the bus when
     * this listener joins.
     */
    private TestGame start() {
        TestGame game = TestGame.start(world);
        if (!listening) MinecraftForge.EVENT_BUS.register(ClientTest.class);
        listening = true;
        return game;
    }

    /**
     * Goes through the mod's own channel and distributor, so the packet travels the same network
     * path a server-sent one would.
     */
    private static void send(TestGame game, Object packet) {
        ModNetworking.CHANNEL.send(packet, PacketDistributor.PLAYER.with(game.player()));
    }

    /**
     * Places the stalker at y 64 and z 0.5. With the player at x 0.5, x alone sets its distance;
     * for example, 10.5 puts it 10 blocks away.
     */
    private static NexulvorrathEntity addEntity(TestGame game, double x) {
        NexulvorrathEntity entity = ModEntityTypes.NEXULVORRATH.get().create(game.overworld());
        entity.moveTo(x, 64, 0.5, 0, 0);
        game.overworld().addFreshEntity(entity);
        return entity;
    }

    /**
     * The first tick delivers the packet. Ten more leave the screen open, and one further tick
     * closes it, 12 ticks in all.
     */
    @Test
    void jumpscarePlaysItsSoundDrawsTheTextureOverTheWindowAndClosesAfter12Ticks() {
        TestGame game = start();
        Minecraft mc = game.game.client();
        send(game, new JumpscarePacket());
        game.run("tick 1");

        assertTrue(game.saw("[sound] minecraft:ambient.cave (local)"), game.lines().toString());
        assertInstanceOf(JumpscareScreen.class, mc.screen);
        // The expected size is read from the GUI-scaled window, so the check asks for the texture
        // to cover the whole window at any scale.
        assertTrue(game.saw("[draw] blit nexulvorrath:textures/gui/jumpscare.png at 0,0 size "
                + mc.getWindow().getGuiScaledWidth() + "x" + mc.getWindow().getGuiScaledHeight()), game.lines().toString());
        game.run("tick 10");
        assertInstanceOf(JumpscareScreen.class, mc.screen);
        game.run("tick 1");
        assertNull(mc.screen);
        assertTrue(game.saw("[screen] closed JumpscareScreen"));
        game.stop();
    }

    @Test
    void silenceMutesFiveCategoriesRestoresTheirVolumesAfter100TicksAndIgnoresASecondPacket() {
        TestGame game = start();
        Minecraft mc = game.game.client();
        // AMBIENT starts at 0.4, so a restore to the saved value can be told apart from a reset to
        // full volume.
        mc.options.getSoundSourceOptionInstance(SoundSource.AMBIENT).set(0.4);
        send(game, new SilencePacket());
        game.run("tick 1");
        for (SoundSource s : SILENCED) assertEquals(0.0F, mc.getSoundManager().getVolume(s), s.toString());
        assertEquals(1.0F, mc.getSoundManager().getVolume(SoundSource.MUSIC));

        // 1 + 49 + 49 ticks puts the check one tick before the 100th after the first packet. The
        // second packet, sent halfway, must not restart that count.
        game.run("tick 49");
        send(game, new SilencePacket()); // while silent: no new save, no longer silence
        game.run("tick 49");
        for (SoundSource s : SILENCED) assertEquals(0.0F, mc.getSoundManager().getVolume(s), s.toString());
        game.run("tick 1");
        assertEquals(0.4F, mc.getSoundManager().getVolume(SoundSource.AMBIENT));
        for (SoundSource s : SILENCED) assertEquals(s == SoundSource.AMBIENT ? 0.4F : 1.0F, mc.getSoundManager().getVolume(s), s.toString());
        // Exactly one WEATHER mute line shows that the second packet did not set the volumes
        // again.
        assertEquals(1, game.lines().stream().filter(l -> l.equals("[volume] WEATHER 0.0")).count());
        game.stop();
    }

    @Test
    void nearTheStalkerTheTitleWatchesAndTheMasterVolumeStepsDownAndIsKeptInOptionsAwayTheTitleIsRestored() throws Exception {
        // Deleting options.txt first means the stepped master volume found at the end can only
        // have been written during this run.
        Files.deleteIfExists(Path.of("options.txt"));
        TestGame game = start();
        NexulvorrathSavedData.get(game.overworld()).markDefeated(); // no forced spawn: this stalker alone
        addEntity(game, 10.5); // the client's copy has no target: the distance is the local player's
        game.run("tick 3610");
        assertTrue(game.saw("[title] N E X U L V O R R A T H   I S   W A T C H I N G"), game.lines().toString());
        // Three master steps of 0.05 are expected: 1.0 to 0.95, 0.9, then 0.84999996, a float
        // subtraction result rather than 0.85.
        assertEquals(List.of("[volume] MASTER 0.95", "[volume] MASTER 0.9", "[volume] MASTER 0.84999996"),
                game.lines().stream().filter(l -> l.startsWith("[volume] MASTER")).toList());
        // contains matches the stored value by its leading digits, so both float spellings of the
        // last step pass.
        assertTrue(Files.readString(Path.of("options.txt")).contains("soundCategory_master:0.8499999"));

        game.run("tp -20 64 0", "tick 1");
        // One tick after moving 30 blocks from the stalker, the last recorded line must be the
        // window title set back.
        assertTrue(game.lines().get(game.lines().size() - 1).equals("[title] Minecraft 1.21.1"), game.lines().toString());
        game.stop();
    }

    @Test
    void disorientRollsTheCameraAndFadesOutWhileASwayStaysWithTheEntityWithin24Blocks() {
        TestGame game = start();
        send(game, new DisorientPacket());
        // Cleared after the send, so the list starts with the frames that follow the packet.
        ROLLS.clear();
        game.run("tick 70");
        List<Float> rolls = new ArrayList<>(ROLLS);
        // At least one roll beyond 5 degrees in the first ten frames shows that the effect starts
        // at once.
        assertTrue(rolls.subList(0, 10).stream().anyMatch(r -> Math.abs(r) > 5.0F), rolls.toString());
        // Each roll must stay inside a bound that falls linearly from 36 degrees to 0 over 60
        // frames; at frame 30, for example, the bound is 18, plus a small float margin.
        for (int frame = 0; frame < 60; frame++) {
            assertTrue(Math.abs(rolls.get(frame)) <= 36.0F * (60 - frame) / 60 + 1.0E-4F, "frame " + frame + ": " + rolls);
        }
        assertTrue(rolls.subList(60, 70).stream().allMatch(r -> r == 0.0F), rolls.toString()); // faded, nothing near

        addEntity(game, 10.5); // 10 blocks away: a sway of at most 2.5 * (1 - 10/24)
        ROLLS.clear();
        game.run("tick 40");
        // More than 20 of the 40 frames move visibly, so the sway keeps running rather than firing
        // once.
        assertTrue(ROLLS.stream().filter(r -> Math.abs(r) > 0.1F).count() > 20, ROLLS.toString());
        // The bound of 1.5 sits just above the sway limit: 2.5 * (1 - 10/24) = 2.5 * 0.583 ≈ 1.46.
        assertTrue(ROLLS.stream().allMatch(r -> Math.abs(r) <= 1.5F), ROLLS.toString());

        game.run("tp -20 64 0"); // now 30 blocks away
        ROLLS.clear();
        game.run("tick 10");
        assertTrue(ROLLS.stream().allMatch(r -> r == 0.0F), ROLLS.toString());

        send(game, new DisorientPacket()); // at 80 frames a second: three more frames each tick, still 60 ticks of roll
        // A camera set up on the client player lets extra ComputeCameraAngles events be posted by
        // hand. Three go between each pair of ticks, with partial ticks of 0.25, 0.5 and 0.75.
        Camera camera = new Camera();
        camera.setup(game.game.client().player);
        for (int tick = 0; tick < 40; tick++) {
            game.run("tick 1");
            for (int frame = 1; frame < 4; frame++) MinecraftForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(camera, frame / 4.0, 0.0F));
        }
        // After 40 ticks of 4 frames each (160 frames), a roll must still appear in the next 10
        // ticks. A fade counted in frames would have ended after 60 frames.
        ROLLS.clear();
        game.run("tick 10");
        assertTrue(ROLLS.stream().anyMatch(r -> Math.abs(r) > 0.1F), ROLLS.toString());
        game.stop();
    }

    @Test
    void renderersDrawTheModelWithIdleOrTwitchWhileStandingAndCrawlRunWhileMoving() {
        TestGame game = start();
        // Renderers are looked up on the client by entity type; the fake cow has to resolve to the
        // vanilla cow renderer.
        assertInstanceOf(NexulvorrathRenderer.class, game.game.client().getRenderer(ModEntityTypes.NEXULVORRATH.get()));
        assertInstanceOf(CowRenderer.class, game.game.client().getRenderer(ModEntityTypes.FAKE_COW.get()));

        NexulvorrathEntity entity = addEntity(game, 15.5);
        game.run("summon nexulvorrath:fake_cow 0 64 5", "tick 100"); // each frame loads the model's three files
        // The animation lines carry the entity's id, so only this stalker's animations are
        // matched.
        String id = "[animation] nexulvorrath:nexulvorrath #" + entity.getId() + " animation.nexulvorrath.";
        assertTrue(game.saw(id + "stand_idle") && game.saw(id + "twitch_look"), game.lines().toString());
        assertFalse(game.saw(id + "crawl_run"));

        // Once the player is its target it moves toward the origin; x below 15.0 shows it has left
        // 15.5.
        entity.setTarget(game.player());
        game.run("tick 5");
        assertTrue(entity.getX() < 15.0, "x " + entity.getX());
        assertTrue(game.saw(id + "crawl_run"), game.lines().toString());
        game.stop();
    }

    @Test
    void markerBlockShowsNoHitOrBreakParticlesWhereStoneDoes() {
        // The same place, hit and break run on a marker at x 2 and on stone at x 3, so the stone
        // is the control.
        TestGame game = start().run("place 2 64 0 nexulvorrath:marker", "leftclick 2 64 0", "break 2 64 0",
                "place 3 64 0 stone", "leftclick 3 64 0", "break 3 64 0");

        assertFalse(game.saw("[particles] block hit nexulvorrath:marker"), game.lines().toString());
        assertFalse(game.saw("[particles] block break nexulvorrath:marker"), game.lines().toString());
        assertTrue(game.saw("[particles] block hit minecraft:stone at 3, 64, 0"), game.lines().toString());
        assertTrue(game.saw("[particles] block break minecraft:stone at 3, 64, 0"), game.lines().toString());
        // The marker really was broken, so its missing particles do not come from a failed break.
        assertTrue(game.overworld().getBlockState(new net.minecraft.core.BlockPos(2, 64, 0)).isAir());
        game.stop();
    }
}
