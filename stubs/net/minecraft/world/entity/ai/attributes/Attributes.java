// Stand-in for Minecraft 1.21.1's Attributes: the attributes that the mod sets.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

/**
 * Only four of Minecraft's attributes exist here.
 */
public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = Holder.direct(new Attribute("generic.max_health", 20.0));
    public static final Holder<Attribute> MOVEMENT_SPEED = Holder.direct(new Attribute("generic.movement_speed", 0.7));
    public static final Holder<Attribute> ATTACK_DAMAGE = Holder.direct(new Attribute("generic.attack_damage", 2.0));
    public static final Holder<Attribute> FOLLOW_RANGE = Holder.direct(new Attribute("generic.follow_range", 32.0));

    private Attributes() {}
}
