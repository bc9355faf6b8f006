// Stand-in for Minecraft 1.21.1's CampfireBlock: lit or not.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

public class CampfireBlock extends Block {
    public static final Property<Boolean> LIT = Property.bool("lit");

    public CampfireBlock(Properties properties) {
        super(properties);
        defineState(LIT, true);
    }
}
