// Stand-in for Minecraft 1.21.1's ChestMenu: a chest or barrel opened.
package net.minecraft.world.inventory;

import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;

public class ChestMenu extends AbstractContainerMenu {
    public ChestMenu(BaseContainerBlockEntity container) { super(container); }
}
