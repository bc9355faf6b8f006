// Stand-in for Minecraft 1.21.1's Minecraft: the client of this process, joined to the integrated server's player.
// Each tick it handles the packets that arrived, runs queued tasks, ticks the screen and its copy of the level,
// fires the client tick and camera events, draws, and prints what reaches the player.
package net.minecraft.client;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public final Options options;
    public Screen screen;
    public final ParticleEngine particleEngine = new ParticleEngine(this);
    private final SoundManager soundManager = new SoundManager(this);
    private final Window window = new Window("Minecraft 1.21.1");
    private final Camera camera = new Camera();
    private final ClientPacketListener connection = new ClientPacketListener(this);
    private final Queue<Packet> packets = new ConcurrentLinkedQueue<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Consumer<String> out;
    private ServerPlayer serverPlayer;
    private String lastTitle;
    private float lastRoll;
    private int frames;
    private boolean screenDrawn;

    public Minecraft(Path gameDirectory, Consumer<String> out) {
        this.options = new Options(gameDirectory.resolve("options.txt"), soundManager);
        this.out = out;
        this.lastTitle = window.getTitle();
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    public Window getWindow() { return window; }

    public SoundManager getSoundManager() { return soundManager; }

    public ServerPlayer getServerPlayer() { return serverPlayer; }

    /** Makes the renderers from the providers that the mod registered. */
    public void createRenderers(Map<EntityType<?>, EntityRendererProvider<?>> providers) {
        providers.forEach((type, provider) -> renderers.put(type, provider.create(new EntityRendererProvider.Context())));
    }

    public EntityRenderer<?> getRenderer(EntityType<?> type) { return renderers.get(type); }

    /** Joins the server's player: packets sent to it reach this client. */
    public void join(ServerPlayer player) {
        this.serverPlayer = player;
        this.level = new ClientLevel(player.serverLevel());
        this.player = new LocalPlayer(level, player.getGameProfile());
        player.getInventory().selected = this.player.getInventory().selected;
        level.setPlayer(this.player);
    }

    public void clearLevel() {
        level = null;
        player = null;
        serverPlayer = null;
    }

    /** May be called from any thread. */
    public void receive(Packet packet) { packets.add(packet); }

    /** Runs the task on the client thread at its next tick; may be called from any thread. */
    public void execute(Runnable task) { tasks.add(task); }

    /**
     * Passing null simply leaves no screen open here, and the old screen's removed hook is not
     * called; the real client opens the title screen when there is no level, or the death screen
     * when the player is dead.
     */
    public void setScreen(Screen newScreen) {
        Screen old = screen;
        screen = newScreen;
        screenDrawn = false;
        if (old != null) log("[screen] closed " + old.getClass().getSimpleName());
        if (newScreen != null) {
            newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
            log("[screen] opened " + newScreen.getClass().getSimpleName());
        }
    }

    public synchronized void log(String line) { out.accept(line); }

    /** Handles the packets that arrived and runs the queued tasks. */
    public void handleArrived() {
        for (Packet p; (p = packets.poll()) != null; ) p.handle(connection);
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
    }

    public void tick() {
        handleArrived();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        if (level != null && serverPlayer != null) {
            if (serverPlayer.level() != level.serverLevel()) join(serverPlayer);
            level.syncAndTick(serverPlayer);
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent.Post());
        render();
    }

    /** One frame: camera angles, entities, the screen, the window title. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void render() {
        if (player != null) {
            camera.setup(player);
            ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(camera, 0.0, 0.0F);
            MinecraftForge.EVENT_BUS.post(angles);
            camera.setRoll(angles.getRoll());
            if ((angles.getRoll() != 0.0F) != (lastRoll != 0.0F) || (angles.getRoll() != 0.0F && ++frames % 20 == 0)) {
                log(String.format("[camera] roll %.1f", angles.getRoll()));
            }
            lastRoll = angles.getRoll();
            for (Entity e : level.getAllEntities()) {
                EntityRenderer renderer = renderers.get(e.getType());
                if (renderer != null && !e.isRemoved()) renderer.render(e, 0.0F);
            }
        }
        if (screen != null) {
            GuiGraphics graphics = new GuiGraphics();
            // Mouse position and partial tick are fixed at 0 here, while the real client passes
            // the cursor position and a frame delta.
            screen.render(graphics, 0, 0, 0.0F);
            if (!screenDrawn) graphics.getDraws().forEach(d -> log("[draw] " + d));
            screenDrawn = true;
        }
        String title = window.getTitle();
        if (!title.equals(lastTitle)) {
            log("[title] " + title);
            lastTitle = title;
        }
    }
}
