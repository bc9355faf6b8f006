// Stand-in for Minecraft 1.21.1's ItemFrame: a frame hung on a block, holding one item.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private Direction direction = Direction.SOUTH;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) { super(type, level); }

    public ItemFrame(Level level, BlockPos pos, Direction direction) {
        this(EntityType.ITEM_FRAME, level);
        this.direction = direction;
        setPos(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack item) { this.item = item.copyWithCount(1); }

    @Override
    public Direction getDirection() { return direction; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // No item rotation is saved or kept, unlike Minecraft's ItemRotation.
        tag.put("Item", item.save(new CompoundTag()));
        tag.putByte("Facing", (byte) direction.ordinal());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        item = ItemStack.parse(tag.getCompound("Item")).orElse(ItemStack.EMPTY);
        // An out-of-range facing throws here, whereas Minecraft's from3DDataValue wraps it into
        // range.
        direction = Direction.values()[tag.getByte("Facing")];
    }
}
