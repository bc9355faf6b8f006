package net.selberix.nexulvorrath.client;

import net.selberix.nexulvorrath.entity.NexulvorrathEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * GeckoLib-рендерер Nexulvorrath.
 *
 * Использует {@link GeoEntityRenderer} в качестве базового класса и
 * {@link NexulvorrathModel}, которая называет геометрию, текстуру и анимацию.
 */
public class NexulvorrathRenderer extends GeoEntityRenderer<NexulvorrathEntity> {

    public NexulvorrathRenderer(EntityRendererProvider.Context context) {
        // Each renderer gets its own model instance, which only supplies asset paths.
        super(context, new NexulvorrathModel());
    }
}
