// Stand-in for Minecraft 1.21.1's BlockState: a block with the values of its properties.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() { return block; }

    public boolean is(Block b) { return block == b; }

    public boolean is(TagKey<Block> tag) { return tag.contains(BuiltInRegistries.BLOCK.getKey(block)); }

    public boolean isAir() { return block.properties().isAir; }

    public boolean liquid() { return !block.properties().fluid.isEmpty(); }

    /** Blocks motion: has a collision shape and is no liquid. */
    public boolean isSolid() { return block.properties().hasCollision && !liquid(); }

    /** A full opaque cube. */
    public boolean isSolidRender(BlockGetter level, BlockPos pos) { return block.properties().fullCube; }

    public boolean canOcclude() { return block.properties().fullCube; }

    /** Blocks without collision (torches, plants, signs) need a solid block below. */
    public boolean canSurvive(BlockGetter level, BlockPos pos) {
        return block.properties().hasCollision || level.getBlockState(pos.below()).isSolid();
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        // Only a full cube or nothing; Minecraft returns the block's own shape, such as half a
        // cube for a slab.
        return block.properties().hasCollision ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    /** The block's hardness; negative for unbreakable blocks. */
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.properties().destroyTime; }

    public FluidState getFluidState() { return block.properties().fluid; }

    public SoundType getSoundType() { return block.properties().soundType; }

    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + this);
        return (T) v;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + block);
        // There is no check that the value is one of the property's possible values; Minecraft
        // throws for one that is not.
        if (values.get(p).equals(value)) return this;
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(p, value);
        // Each change builds a new state, so states must be compared with equals; Minecraft keeps
        // one shared instance per combination of values.
        return new BlockState(block, copy);
    }

    public <T extends Comparable<T>, V extends T> BlockState trySetValue(Property<T> p, V value) {
        return values.containsKey(p) ? setValue(p, value) : this;
    }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }

    @Override
    public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.values.equals(values); }

    @Override
    public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }

    @Override
    public String toString() {
        String name = String.valueOf(BuiltInRegistries.BLOCK.getKey(block));
        if (values.isEmpty()) return name;
        return name + values.entrySet().stream()
                .map(e -> e.getKey().getName() + "=" + e.getValue().toString().toLowerCase())
                .collect(Collectors.joining(",", "[", "]"));
    }
}
