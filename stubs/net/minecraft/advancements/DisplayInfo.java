// Stand-in for Minecraft 1.21.1's DisplayInfo: how an advancement is shown.
package net.minecraft.advancements;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class DisplayInfo {
    private final Component title;
    private final AdvancementType type;
    private final boolean showToast;

    public DisplayInfo(ItemStack icon, Component title, Component description, Optional<ResourceLocation> background,
                       AdvancementType type, boolean showToast, boolean announceChat, boolean hidden) {
        this.title = title;
        this.type = type;
        this.showToast = showToast;
    }

    /**
     * This stub ignores the position, unlike Minecraft's DisplayInfo, which stores x and y for the
     * advancement screen.
     */
    public void setLocation(float x, float y) {}

    public Component getTitle() { return title; }

    public AdvancementType getType() { return type; }

    public boolean shouldShowToast() { return showToast; }
}
