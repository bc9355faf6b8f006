// Stand-in for Minecraft 1.21.1's AbstractFurnaceMenu: a furnace, blast furnace or smoker opened.
package net.minecraft.world.inventory;

import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;

public abstract class AbstractFurnaceMenu extends AbstractContainerMenu {
    protected AbstractFurnaceMenu(BaseContainerBlockEntity container) { super(container); }
}
