// Stand-in for Minecraft 1.21.1's ClientboundSetCarriedItemPacket: selects a hotbar slot.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetCarriedItemPacket(int slot) implements Packet {
    @Override
    public void handle(ClientPacketListener listener) { listener.handleSetCarriedItem(this); }
}
