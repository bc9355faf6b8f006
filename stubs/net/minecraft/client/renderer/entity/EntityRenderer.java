// Stand-in for Minecraft 1.21.1's EntityRenderer: draws one kind of entity each frame.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected EntityRenderer(EntityRendererProvider.Context context) {}

    public abstract void render(T entity, float partialTick);
}
