// Stand-in for Minecraft 1.21.1's ShulkerBoxMenu: a shulker box opened.
package net.minecraft.world.inventory;

import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;

public class ShulkerBoxMenu extends AbstractContainerMenu {
    public ShulkerBoxMenu(BaseContainerBlockEntity container) { super(container); }
}
