package net.selberix.nexulvorrath.client;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvents;

/** Клиентская точка входа jumpscare. */
public class JumpscareClientHandler {

    /**
     * Запускает jumpscare:
     * 1. Играет AMBIENT_CAVE через игрока.
     * 2. Открывает JumpscareScreen на 12 тиков.
     */
    public static void trigger() {
        // Minecraft is the client instance, so this may only run on the client.
        Minecraft mc = Minecraft.getInstance();

        // Звук через LocalPlayer
        if (mc.player != null) {
            // Plays only for this client, at volume 1.5 and pitch 0.6, which is lower than normal.
            mc.player.playSound(SoundEvents.AMBIENT_CAVE.value(), 1.5F, 0.6F);
        }

        // Открываем экран — он сам закроется через 12 тиков
        mc.setScreen(new JumpscareScreen());
    }
}
