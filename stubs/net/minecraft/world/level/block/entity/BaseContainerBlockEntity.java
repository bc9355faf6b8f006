// Stand-in for Minecraft 1.21.1's container block entities (barrel, shulker box): slots of items.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class BaseContainerBlockEntity extends BlockEntity {
    private final NonNullList<ItemStack> items;

    public BaseContainerBlockEntity(BlockPos pos, BlockState state, int size) {
        super(pos, state);
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    public int getContainerSize() { return items.size(); }

    public ItemStack getItem(int slot) { return items.get(slot); }

    public void setItem(int slot, ItemStack stack) {
        // The stack is stored as given, while Minecraft caps its count to the slot's maximum stack
        // size.
        items.set(slot, stack);
        setChanged();
    }

    public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }

    @Override
    public void saveAdditional(CompoundTag tag) { tag.put("Items", ItemStack.saveAll(items)); }

    @Override
    public void loadAdditional(CompoundTag tag) { ItemStack.loadAll(tag.getList("Items", 10), items); }
}
