/*
 * Creates the deferred block register for the nexulvorrath namespace, with one entry: the marker
 * block built by MarkerBlock's constructor.
 */
package net.selberix.nexulvorrath.block;

import net.minecraft.world.level.block.Block;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Регистрация блоков мода.
 */
public class ModBlocks {

    /**
     * This namespace string has the same value as Nexulvorrath.MOD_ID.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "nexulvorrath");

    /**
     * Блок-метка Nexulvorrath.
     */
    public static final RegistryObject<Block> MARKER =
            BLOCKS.register("marker", MarkerBlock::new);

    public static void register(IEventBus bus) {
        // This must be called during mod construction. MARKER.get() only works after the registry
        // events have run.
        BLOCKS.register(bus);
    }
}
