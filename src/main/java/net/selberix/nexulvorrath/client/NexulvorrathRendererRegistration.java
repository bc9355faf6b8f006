/*
 * Client-only renderer registration. Nexulvorrath gets the GeckoLib renderer, and the fake cow
 * type reuses the vanilla cow renderer.
 */
package net.selberix.nexulvorrath.client;

import net.selberix.nexulvorrath.Nexulvorrath;
import net.selberix.nexulvorrath.entity.ModEntityTypes;
import net.minecraft.client.renderer.entity.CowRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * RegisterRenderers is a mod-bus event, so the bus is MOD. Dist.CLIENT keeps this subscriber off
 * dedicated servers.
 */
@Mod.EventBusSubscriber(modid = Nexulvorrath.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class NexulvorrathRendererRegistration {

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // get() is called inside the event, when the entity types are already registered.
        event.registerEntityRenderer(
                ModEntityTypes.NEXULVORRATH.get(),
                NexulvorrathRenderer::new
        );
        // Псевдо-корова: обычный cow renderer
        event.registerEntityRenderer(
                ModEntityTypes.FAKE_COW.get(),
                CowRenderer::new
        );
    }
}
