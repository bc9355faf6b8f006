// Stand-in for Minecraft 1.21.1's ItemEntity: an item stack lying in the world.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack item) { this.item = item; }

    public void setDefaultPickUpDelay() { pickupDelay = 10; }

    @Override
    public void tick() {
        // Nothing here adds gravity, movement or merging with nearby stacks, unlike Minecraft's
        // tick.
        super.tick();
        if (pickupDelay > 0) pickupDelay--;
        if (tickCount >= 6000) discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) { tag.put("Item", item.save(new CompoundTag())); }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) { item = ItemStack.parse(tag.getCompound("Item")).orElse(ItemStack.EMPTY); }
}
