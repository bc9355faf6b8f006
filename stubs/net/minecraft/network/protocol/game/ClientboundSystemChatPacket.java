// Stand-in for Minecraft 1.21.1's ClientboundSystemChatPacket: a chat line.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet {
    @Override
    public void handle(ClientPacketListener listener) { listener.handleSystemChat(this); }
}
