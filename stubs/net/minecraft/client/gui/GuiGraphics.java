// Stand-in for Minecraft 1.21.1's GuiGraphics: records what a screen draws; a texture must exist to be drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    private final List<String> draws = new ArrayList<>();

    /**
     * u, v and texture size are ignored; Minecraft draws that region.
     */
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        TextureManager.load(texture);
        draws.add("blit " + texture + " at " + x + "," + y + " size " + width + "x" + height);
    }

    public List<String> getDraws() { return draws; }
}
