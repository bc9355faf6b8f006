// Stand-in for Minecraft 1.21.1's ClientboundCustomPayloadPacket: a mod message on a named channel.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

public record ClientboundCustomPayloadPacket(ResourceLocation channel, FriendlyByteBuf data) implements Packet {
    @Override
    public void handle(ClientPacketListener listener) { listener.handleCustomPayload(this); }
}
