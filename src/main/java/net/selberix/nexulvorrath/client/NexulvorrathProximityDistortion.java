package net.selberix.nexulvorrath.client;

import java.util.List;

import net.selberix.nexulvorrath.Nexulvorrath;
import net.selberix.nexulvorrath.entity.NexulvorrathEntity;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Крен камеры при близости Nexulvorrath к камере.
 *
 * Чем ближе ближайшая Nexulvorrath (в пределах 24 блоков), тем сильнее
 * покачивается камера.
 *
 * Дополнительно: {@link #triggerDisorient()} добавляет однократное
 * сильное затухающее кренение.
 *
 * Используем {@link ViewportEvent.ComputeCameraAngles}, чтобы добавить крен к углам камеры.
 */
@Mod.EventBusSubscriber(modid = Nexulvorrath.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class NexulvorrathProximityDistortion {

    /**
     * Beyond 24 blocks the wobble intensity would reach 0 anyway, so distance is also checked
     * against this limit.
     */
    private static final double MAX_EFFECT_DISTANCE = 24.0;
    /**
     * The search box is a cube reaching 48 blocks from the camera on each axis. Entities found
     * beyond 24 blocks are ignored.
     */
    private static final double SEARCH_RADIUS = 48.0; // ищем в двойном радиусе

    // Однократная дезориентация.
    // -1 когда не активна; иначе считает вниз до 0.
    private static int disorientTicksRemaining = -1;
    /**
     * 60 ticks is 3 s.
     */
    private static final int DISORIENT_DURATION_TICKS = 60;

    /**
     * Вызывается извне, чтобы запустить дезориентацию.
     */
    public static void triggerDisorient() {
        // Triggering again while active restarts the effect at full strength.
        disorientTicksRemaining = DISORIENT_DURATION_TICKS;
    }

    @SubscribeEvent
    public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        float totalRoll = 0.0F;
        Camera camera = event.getCamera();

        // ── Проксимити-крен ──────────────────────────────────────────────────
        Vec3 camPos = camera.getPosition();
        AABB searchBox = new AABB(
                camPos.x - SEARCH_RADIUS, camPos.y - SEARCH_RADIUS, camPos.z - SEARCH_RADIUS,
                camPos.x + SEARCH_RADIUS, camPos.y + SEARCH_RADIUS, camPos.z + SEARCH_RADIUS
        );
        List<NexulvorrathEntity> nearby = mc.level.getEntitiesOfClass(
                NexulvorrathEntity.class, searchBox
        );
        // If nothing is found, MAX_VALUE remains and fails the distance test below.
        double closestDistSq = Double.MAX_VALUE;
        for (NexulvorrathEntity entity : nearby) {
            double distSq = entity.position().distanceToSqr(camPos);
            if (distSq < closestDistSq) closestDistSq = distSq;
        }
        // Comparing squared distances takes the square root only when the entity is in range.
        if (closestDistSq < MAX_EFFECT_DISTANCE * MAX_EFFECT_DISTANCE) {
            double distance  = Math.sqrt(closestDistSq);
            // Falloff is linear. At 6 blocks, intensity is 1 - 6/24 = 0.75, giving a peak roll of
            // about 1.9 degrees.
            float  intensity = (float) Math.max(0.0, 1.0 - distance / MAX_EFFECT_DISTANCE);
            // The partial tick keeps the wobble smooth between ticks.
            double time      = mc.level.getGameTime() + event.getPartialTick();
            totalRoll += (float)(Math.sin(time * 0.7) * Math.cos(time * 0.31))
                    * intensity * 2.5F;
        }

        // кренение
        if (disorientTicksRemaining > 0) {
            double t       = mc.level.getGameTime() + event.getPartialTick();
            // Severity falls from 1.0 at trigger to 1/60 on the last tick. The sum of sines lies
            // in [-2, 2], so the roll peaks near 36 degrees at the start.
            float severity = (float) disorientTicksRemaining / DISORIENT_DURATION_TICKS;
            totalRoll += (float)(
                    Math.sin(t * 1.7) * Math.cos(t * 2.3) + Math.sin(t * 0.9)
            ) * 18.0F * severity;  // затухает по мере убывания счётчика
        }

        // The roll is added to the incoming value rather than replacing it.
        event.setRoll(event.getRoll() + totalRoll);
    }

    /** Счётчик дезориентации убывает раз в клиентский тик, а не в кадр. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent.Post event) {
        // The counter stops at 0 and never returns to -1. Both 0 and -1 mean inactive.
        if (disorientTicksRemaining > 0) disorientTicksRemaining--;
    }
}
