// Stand-in for Minecraft 1.21.1's BlockStateParser: reads "minecraft:oak_door[half=upper,open=true]".
package net.minecraft.commands.arguments.blocks;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockStateParser {
    private BlockStateParser() {}

    public static BlockState parse(String text) {
        int bracket = text.indexOf('[');
        String name = bracket < 0 ? text : text.substring(0, bracket);
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(name));
        if (block == null) throw new IllegalArgumentException("Unknown block type '" + name + "'");
        BlockState state = block.defaultBlockState();
        if (bracket < 0) return state;
        // This stub takes everything between the first '[' and the last character, assuming the
        // text ends with ']'; the real parser reports a missing ']' as a syntax error.
        for (String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
            String[] kv = pair.split("=");
            state = set(state, kv[0].trim(), kv[1].trim());
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState set(BlockState state, String key, String value) {
        for (Property<?> p : state.getValues().keySet()) {
            if (p.getName().equals(key)) {
                @SuppressWarnings("unchecked")
                Property<T> property = (Property<T>) p;
                T v = property.getValue(value);
                if (v == null) throw new IllegalArgumentException("Invalid value '" + value + "' for property " + key);
                return state.setValue(property, v);
            }
        }
        throw new IllegalArgumentException("Block " + state.getBlock() + " has no property " + key);
    }
}
