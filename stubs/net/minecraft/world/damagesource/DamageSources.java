// Stand-in for Minecraft 1.21.1's DamageSources: the damage sources that the mod asks for by kind.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;

public class DamageSources {
    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource("mob", mob); }
}
