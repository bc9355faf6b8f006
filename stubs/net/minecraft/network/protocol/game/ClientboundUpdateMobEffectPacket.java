// Stand-in for Minecraft 1.21.1's ClientboundUpdateMobEffectPacket: an effect given to an entity, shown on the client.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.effect.MobEffectInstance;

public record ClientboundUpdateMobEffectPacket(int entityId, MobEffectInstance effect) implements Packet {
    @Override
    public void handle(ClientPacketListener listener) { listener.handleUpdateMobEffect(this); }
}
