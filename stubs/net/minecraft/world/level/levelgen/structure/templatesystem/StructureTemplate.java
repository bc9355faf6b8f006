// Stand-in for Minecraft 1.21.1's StructureTemplate: blocks copied from a world or read from a structure file, placed again elsewhere.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class StructureTemplate {
    private final List<Placed> blocks = new ArrayList<>();

    /** Copies the blocks of the box at origin, leaving out the ignored block. */
    public void fillFromWorld(Level level, BlockPos origin, Vec3i size, boolean withEntities, Block toIgnore) {
        blocks.clear();
        for (int x = 0; x < size.getX(); x++) {
            for (int y = 0; y < size.getY(); y++) {
                for (int z = 0; z < size.getZ(); z++) {
                    BlockState state = level.getBlockState(origin.offset(x, y, z));
                    // Entities and block entity data are not copied, whatever withEntities says,
                    // unlike Minecraft, which keeps both.
                    if (toIgnore == null || !state.is(toIgnore)) blocks.add(new Placed(new BlockPos(x, y, z), state));
                }
            }
        }
    }

    /** Places every block, turned around the template's corner; false when the template is empty. */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings,
                                RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        Level world = (Level) level;
        for (Placed p : blocks) {
            if (p.state.is(Blocks.STRUCTURE_VOID)) continue;
            world.setBlock(pos.offset(settings.getRotation().rotate(p.pos)), rotate(p.state, settings), flags);
        }
        return true;
    }

    private static BlockState rotate(BlockState state, StructurePlaceSettings settings) {
        // Any property holding a Direction is turned here, whereas Minecraft leaves rotation to
        // each block's own rotate.
        for (Property<?> property : state.getValues().keySet()) {
            if (state.getValue(property) instanceof Direction d) {
                @SuppressWarnings("unchecked")
                Property<Direction> facing = (Property<Direction>) property;
                Direction turned = settings.getRotation().rotate(d);
                if (facing.getPossibleValues().contains(turned)) state = state.setValue(facing, turned);
            }
        }
        return state;
    }

    /** Reads the structure file format: its palette and blocks. */
    public void load(CompoundTag tag) {
        ListTag paletteTag = tag.getList("palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            CompoundTag entry = paletteTag.getCompound(i);
            StringBuilder text = new StringBuilder(entry.getString("Name"));
            CompoundTag props = entry.getCompound("Properties");
            if (!props.isEmpty()) {
                text.append('[');
                props.getAllKeys().forEach(k -> text.append(k).append('=').append(props.getString(k)).append(','));
                text.setCharAt(text.length() - 1, ']');
            }
            palette.add(BlockStateParser.parse(text.toString()));
        }
        ListTag blockTag = tag.getList("blocks", Tag.TAG_COMPOUND);
        blocks.clear();
        for (int i = 0; i < blockTag.size(); i++) {
            CompoundTag b = blockTag.getCompound(i);
            // Each block's nbt is ignored, and size, entities and the multi-palette list are never
            // read, as Minecraft does.
            ListTag p = b.getList("pos", Tag.TAG_INT);
            blocks.add(new Placed(new BlockPos(p.getInt(0), p.getInt(1), p.getInt(2)), palette.get(b.getInt("state"))));
        }
    }

    private record Placed(BlockPos pos, BlockState state) {}
}
