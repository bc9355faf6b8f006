// Stand-in for Minecraft 1.21.1's CowRenderer: the vanilla cow (nothing to check when drawing it).
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.animal.Cow;

public class CowRenderer extends EntityRenderer<Cow> {
    public CowRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override
    public void render(Cow entity, float partialTick) {}
}
