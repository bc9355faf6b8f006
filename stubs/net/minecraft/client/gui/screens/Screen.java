// Stand-in for Minecraft 1.21.1's Screen: a full-window screen that ticks and renders with the client.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    public int width;
    public int height;

    protected Screen(Component title) { this.title = title; }

    /**
     * This stub only stores the client and size; the real method also calls the no-argument init
     * that builds the widgets.
     */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.width = width;
        this.height = height;
    }

    public Component getTitle() { return title; }

    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {}

    public void tick() {}

    public void onClose() { minecraft.setScreen(null); }

    public boolean isPauseScreen() { return true; }
}
