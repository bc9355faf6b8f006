// Stand-in for Minecraft 1.21.1's Packet: a message from the server to the client of this integrated game.
package net.minecraft.network.protocol;

import net.minecraft.client.multiplayer.ClientPacketListener;

public interface Packet {
    void handle(ClientPacketListener listener);
}
