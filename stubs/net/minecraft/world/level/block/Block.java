// Stand-in for Minecraft 1.21.1's Block (with Forge's client extension hook).
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientBlockExtensions;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.api.distmarker.Dist;

public class Block extends BlockBehaviour implements net.minecraft.world.level.ItemLike {
    private BlockState defaultState = new BlockState(this, Map.of());
    /** Set on the client by {@link #initializeClient}. */
    public IClientBlockExtensions clientExtensions = IClientBlockExtensions.DEFAULT;

    public Block(Properties properties) {
        super(properties);
        if (FMLEnvironment.dist == Dist.CLIENT) initializeClient(ext -> clientExtensions = ext);
    }

    /** Declares the block's properties with their default values, in pairs. */
    protected final void defineState(Object... propertiesAndValues) {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (int i = 0; i < propertiesAndValues.length; i += 2) {
            values.put((Property<?>) propertiesAndValues[i], (Comparable<?>) propertiesAndValues[i + 1]);
        }
        defaultState = new BlockState(this, values);
    }

    public final BlockState defaultBlockState() { return defaultState; }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return "block." + id.getNamespace() + "." + id.getPath();
    }

    /** The English name, as the language file gives it. */
    public MutableComponent getName() {
        // Builds the name by capitalising each underscore-separated word of the registry path,
        // whereas Minecraft returns a translatable component keyed by getDescriptionId, so other
        // languages are never used here.
        String path = BuiltInRegistries.BLOCK.getKey(this).getPath();
        StringBuilder name = new StringBuilder();
        for (String word : path.split("_")) name.append(name.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        return Component.literal(name.toString());
    }

    public static int getId(BlockState state) { return BuiltInRegistries.BLOCK.getId(state.getBlock()); }

    @Override
    public Item asItem() {
        return Items.byBlock(this);
    }

    /** A block entity for blocks that hold one. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }

    /**
     * Returns the state and does nothing else, unlike Minecraft, which also spawns break
     * particles, angers piglins for guarded blocks and emits a block-destroy game event.
     */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) { return state; }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {}

    /** Forge: installs the block's client-side rendering extensions. */
    public void initializeClient(Consumer<IClientBlockExtensions> consumer) {}

    @Override
    public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
