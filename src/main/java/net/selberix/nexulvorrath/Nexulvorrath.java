/*
 * Entry point for the mod. The constructor attaches the block and entity-type registers to the mod
 * event bus, registers the network messages, and then subscribes this instance to the Forge event
 * bus. When a server starts, the mod's file structure is prepared before speech history is
 * restored into the overworld.
 */
package net.selberix.nexulvorrath;

import net.selberix.nexulvorrath.block.ModBlocks;
import net.selberix.nexulvorrath.entity.ModEntityTypes;
import net.selberix.nexulvorrath.entity.NexulvorrathSpeechHistory;
import net.selberix.nexulvorrath.filesystem.NexulvorrathFileSystem;
import net.selberix.nexulvorrath.network.ModNetworking;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Точка входа мода Nexulvorrath.
 *
 * Единственная задача этого класса — зарегистрировать блоки, сущности
 * и сеть.
 */
@Mod(Nexulvorrath.MOD_ID)
public class Nexulvorrath {

    public static final String MOD_ID = "nexulvorrath";

    public Nexulvorrath() {
        // Deferred registers must be attached to this mod bus while the mod is being constructed.
        // After that, their registry events have already fired.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Регистрация блоков
        ModBlocks.register(modBus);

        // Регистрация типов сущностей
        ModEntityTypes.register(modBus);

        // Регистрация сетевых сообщений
        ModNetworking.register();

        // Подписка на события Forge
        MinecraftForge.EVENT_BUS.register(this);
    }

    /**
     * This non-static handler is only found because the constructor registers this instance on
     * MinecraftForge.EVENT_BUS.
     */
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        NexulvorrathFileSystem.ensureStructure();
        // This call comes after ensureStructure and gets the overworld of the server that is
        // starting.
        NexulvorrathSpeechHistory.restore(event.getServer().overworld());
    }
}
