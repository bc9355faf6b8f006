// Stand-in for Minecraft 1.21.1's DamageSource: the kind of damage and the entity that caused it.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity entity;

    public DamageSource(String msgId, Entity entity) {
        this.msgId = msgId;
        this.entity = entity;
    }

    public String getMsgId() { return msgId; }

    public Entity getEntity() { return entity; }

    @Override
    public String toString() { return "DamageSource (" + msgId + ")"; }
}
