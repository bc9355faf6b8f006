package net.selberix.nexulvorrath.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Кастомный экран jumpscare, реализованный на базе Minecraft Screen.
 *
 * Рисует текстуру на весь экран и закрывается через 12 тиков (600 мс).
 */
public class JumpscareScreen extends Screen {

    private static final ResourceLocation JUMPSCARE_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("nexulvorrath", "textures/gui/jumpscare.png");

    /** Сколько тиков экран будет жить. 12 тиков = 600 мс. */
    private static final int DURATION_TICKS = 12;

    /**
     * Counts client ticks rather than frames, so the duration does not depend on frame rate.
     */
    private int ticksOpen = 0;

    public JumpscareScreen() {
        super(Component.empty());
    }


    /**
     * No background is drawn. Passing the screen size as the texture size scales the whole image
     * to fill the screen.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Растягиваем текстуру на весь экран.
        guiGraphics.blit(JUMPSCARE_TEXTURE, 0, 0, 0.0F, 0.0F, width, height, width, height);
    }

    @Override
    public void tick() {
        super.tick();
        ticksOpen++;
        // At 20 ticks per second, 12 ticks is 0.6 s.
        if (ticksOpen >= DURATION_TICKS) {
            onClose();
        }
    }

    /**
     * setScreen(null) returns to the world rather than to any screen that was open before.
     */
    @Override
    public void onClose() {
        // возвращаем управление в мир
        Minecraft.getInstance().setScreen(null);
    }

    /**
     * In singleplayer the world keeps ticking while the image is shown.
     */
    @Override
    public boolean isPauseScreen() {
        // Не ставим игру на паузу.
        return false;
    }
}
