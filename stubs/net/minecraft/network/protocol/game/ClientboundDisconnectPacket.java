// Stand-in for Minecraft 1.21.1's ClientboundDisconnectPacket: the server drops the client.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundDisconnectPacket(Component reason) implements Packet {
    @Override
    public void handle(ClientPacketListener listener) { listener.handleDisconnect(this); }
}
