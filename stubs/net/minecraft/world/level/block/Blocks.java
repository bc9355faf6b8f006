// Stand-in for Minecraft 1.21.1's Blocks: the vanilla blocks that the mod and the flat world use.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

/**
 * Holds only a subset of Minecraft's blocks, and most are plain Block instances where Minecraft
 * uses dedicated classes such as LiquidBlock, ChestBlock or BedBlock.
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air()));
    public static final Block CAVE_AIR = register("cave_air", new Block(Properties.of().air()));
    public static final Block STONE = solid("stone", 1.5F);
    public static final Block GRANITE = solid("granite", 1.5F);
    public static final Block DIORITE = solid("diorite", 1.5F);
    public static final Block ANDESITE = solid("andesite", 1.5F);
    public static final Block DEEPSLATE = solid("deepslate", 3.0F);
    public static final Block GRASS_BLOCK = solid("grass_block", 0.6F);
    public static final Block DIRT = solid("dirt", 0.5F);
    public static final Block COBBLESTONE = solid("cobblestone", 2.0F);
    public static final Block MOSSY_COBBLESTONE = solid("mossy_cobblestone", 2.0F);
    public static final Block OAK_PLANKS = wood("oak_planks");
    public static final Block SPRUCE_PLANKS = wood("spruce_planks");
    public static final Block BEDROCK = solid("bedrock", -1.0F);
    /**
     * These are plain blocks here, whereas Minecraft's sand and gravel fall when unsupported.
     */
    public static final Block SAND = solid("sand", 0.5F);
    public static final Block GRAVEL = solid("gravel", 0.6F);
    public static final Block GOLD_ORE = solid("gold_ore", 3.0F);
    public static final Block IRON_ORE = solid("iron_ore", 3.0F);
    public static final Block COAL_ORE = solid("coal_ore", 3.0F);
    public static final Block COPPER_ORE = solid("copper_ore", 3.0F);
    public static final Block REDSTONE_ORE = solid("redstone_ore", 3.0F);
    public static final Block LAPIS_ORE = solid("lapis_ore", 3.0F);
    public static final Block DIAMOND_ORE = solid("diamond_ore", 3.0F);
    public static final Block DEEPSLATE_DIAMOND_ORE = solid("deepslate_diamond_ore", 4.5F);
    public static final Block EMERALD_ORE = solid("emerald_ore", 3.0F);
    public static final Block OAK_LOG = wood("oak_log");
    public static final Block SPRUCE_LOG = wood("spruce_log");
    public static final Block STRIPPED_OAK_LOG = wood("stripped_oak_log");
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(Properties.of().strength(0.2F).noOcclusion()));
    public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3F).noOcclusion()));
    /**
     * Minecraft also marks water and lava noCollission and replaceable, but these liquids get
     * neither.
     */
    public static final Block WATER = register("water", new Block(Properties.of().strength(100.0F).liquid(Fluid.WATER)));
    public static final Block LAVA = register("lava", new Block(Properties.of().strength(100.0F).liquid(Fluid.LAVA)));
    /**
     * Minecraft gives obsidian a separate blast resistance of 1200, but this call passes only the
     * hardness.
     */
    public static final Block OBSIDIAN = solid("obsidian", 50.0F);
    public static final Block CRYING_OBSIDIAN = solid("crying_obsidian", 50.0F);
    public static final Block TORCH = plant("torch");
    public static final Block WALL_TORCH = register("wall_torch", new WallTorchBlock(Properties.of().noCollission()));
    public static final Block SOUL_TORCH = plant("soul_torch");
    public static final Block SOUL_WALL_TORCH = register("soul_wall_torch", new WallTorchBlock(Properties.of().noCollission()));
    public static final Block REDSTONE_TORCH = plant("redstone_torch");
    public static final Block REDSTONE_WALL_TORCH = register("redstone_wall_torch", new WallTorchBlock(Properties.of().noCollission()));
    public static final Block LANTERN = register("lantern", new Block(Properties.of().strength(3.5F).noOcclusion()));
    public static final Block LIGHT = register("light", new Block(Properties.of().noCollission().replaceable()));
    public static final Block CHEST = container("chest", 27, true);
    public static final Block TRAPPED_CHEST = container("trapped_chest", 27, true);
    public static final Block BARREL = container("barrel", 27, false);
    public static final Block SHULKER_BOX = register("shulker_box", new ShulkerBoxBlock(Properties.of().strength(2.0F).noOcclusion()));
    /**
     * wood() gives a hardness of 2.0, whereas Minecraft's crafting table has 2.5.
     */
    public static final Block CRAFTING_TABLE = wood("crafting_table");
    public static final Block FURNACE = solid("furnace", 3.5F);
    public static final Block BLAST_FURNACE = solid("blast_furnace", 3.5F);
    public static final Block SMOKER = solid("smoker", 3.5F);
    public static final Block ENCHANTING_TABLE = solid("enchanting_table", 5.0F);
    public static final Block OAK_SIGN = sign("oak_sign", false);
    public static final Block OAK_WALL_SIGN = sign("oak_wall_sign", true);
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(Properties.of().strength(3.0F).noOcclusion()));
    /**
     * This is a plain block, with no head and foot halves, no occupied state and no block entity,
     * unlike Minecraft's bed.
     */
    public static final Block RED_BED = register("red_bed", new Block(Properties.of().strength(0.2F).noOcclusion()));
    public static final Block SHORT_GRASS = plant("short_grass");
    public static final Block TALL_GRASS = plant("tall_grass");
    public static final Block VINE = register("vine", new VineBlock(Properties.of().noCollission().replaceable()));
    public static final Block SNOW = plant("snow");
    /**
     * No friction is set, whereas Minecraft gives ice, packed ice and frosted ice 0.98 and blue
     * ice 0.989.
     */
    public static final Block ICE = register("ice", new Block(Properties.of().strength(0.5F).noOcclusion()));
    public static final Block PACKED_ICE = solid("packed_ice", 0.5F);
    public static final Block BLUE_ICE = solid("blue_ice", 2.8F);
    public static final Block FROSTED_ICE = register("frosted_ice", new Block(Properties.of().strength(0.5F).noOcclusion()));
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(Properties.of().strength(2.0F).noOcclusion()));
    public static final Block NETHERRACK = solid("netherrack", 0.4F);
    public static final Block NETHER_PORTAL = register("nether_portal", new Block(Properties.of().strength(-1.0F).noCollission()));
    public static final Block END_STONE = solid("end_stone", 3.0F);
    public static final Block END_PORTAL = register("end_portal", new Block(Properties.of().strength(-1.0F).noCollission()));
    public static final Block END_PORTAL_FRAME = solid("end_portal_frame", -1.0F);
    public static final Block STONE_BRICKS = solid("stone_bricks", 1.5F);
    public static final Block CRACKED_STONE_BRICKS = solid("cracked_stone_bricks", 1.5F);
    public static final Block CHISELED_STONE_BRICKS = solid("chiseled_stone_bricks", 1.5F);
    public static final Block DEEPSLATE_BRICKS = solid("deepslate_bricks", 3.5F);
    public static final Block POLISHED_BLACKSTONE = solid("polished_blackstone", 2.0F);
    public static final Block RESPAWN_ANCHOR = solid("respawn_anchor", 50.0F);
    public static final Block COMMAND_BLOCK = solid("command_block", -1.0F);
    public static final Block CHAIN_COMMAND_BLOCK = solid("chain_command_block", -1.0F);
    public static final Block REPEATING_COMMAND_BLOCK = solid("repeating_command_block", -1.0F);
    public static final Block STRUCTURE_BLOCK = solid("structure_block", -1.0F);
    public static final Block JIGSAW = solid("jigsaw", -1.0F);
    public static final Block BARRIER = solid("barrier", -1.0F);
    public static final Block STRUCTURE_VOID = register("structure_void", new Block(Properties.of().noCollission().replaceable()));

    private Blocks() {}

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), block);
    }

    private static Block solid(String name, float strength) { return register(name, new Block(Properties.of().strength(strength))); }

    private static Block wood(String name) {
        return register(name, new Block(Properties.of().strength(2.0F).sound(SoundType.WOOD)));
    }

    private static Block plant(String name) { return register(name, new Block(Properties.of().noCollission().replaceable())); }

    private static Block container(String name, int size, boolean chest) {
        return register(name, new Block(Properties.of().strength(2.5F).sound(SoundType.WOOD).noOcclusion()) {
            @Override
            public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
                // Trapped chests get a plain ChestBlockEntity and barrels a
                // BaseContainerBlockEntity, whereas Minecraft uses TrappedChestBlockEntity and
                // BarrelBlockEntity.
                return chest ? new ChestBlockEntity(pos, state) : new BaseContainerBlockEntity(pos, state, size);
            }
        });
    }

    private static Block sign(String name, boolean wall) {
        Properties p = Properties.of().strength(1.0F).sound(SoundType.WOOD).noCollission();
        if (!wall) return register(name, new StandingSignBlock(p));
        return register(name, new Block(p) {
            {
                defineState(WallTorchBlock.FACING, Direction.NORTH);
            }

            @Override
            public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new SignBlockEntity(pos, state); }
        });
    }
}
