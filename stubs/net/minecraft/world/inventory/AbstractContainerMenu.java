// Stand-in for Minecraft 1.21.1's AbstractContainerMenu: the screen-side view of an open container.
package net.minecraft.world.inventory;

import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;

public abstract class AbstractContainerMenu {
    private final BaseContainerBlockEntity container;

    protected AbstractContainerMenu(BaseContainerBlockEntity container) { this.container = container; }

    public BaseContainerBlockEntity getContainer() { return container; }
}
