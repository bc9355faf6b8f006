/*
 * GeckoLib model that maps each Nexulvorrath entity to three assets in the nexulvorrath namespace:
 * geometry, texture and animation. The animatable argument is ignored, so every instance resolves
 * to the same files.
 */
package net.selberix.nexulvorrath.client;

import net.selberix.nexulvorrath.entity.NexulvorrathEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib-модель Nexulvorrath.
 *
 * Указывает ресурсы геометрии, текстуры и анимации.
 */
public class NexulvorrathModel extends GeoModel<NexulvorrathEntity> {

    @Override
    public ResourceLocation getModelResource(NexulvorrathEntity animatable) {
        // Resolves to assets/nexulvorrath/geo/nexulvorrath.geo.json.
        return ResourceLocation.fromNamespaceAndPath(
                "nexulvorrath", "geo/nexulvorrath.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(NexulvorrathEntity animatable) {
        // Resolves to assets/nexulvorrath/textures/entity/nexulvorrath.png.
        return ResourceLocation.fromNamespaceAndPath(
                "nexulvorrath", "textures/entity/nexulvorrath.png");
    }

    @Override
    public ResourceLocation getAnimationResource(NexulvorrathEntity animatable) {
        // Resolves to assets/nexulvorrath/animations/nexulvorrath.animation.json.
        return ResourceLocation.fromNamespaceAndPath(
                "nexulvorrath", "animations/nexulvorrath.animation.json");
    }
}
