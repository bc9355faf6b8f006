// Stand-in for Minecraft 1.21.1's ServerGamePacketListenerImpl: a player's connection; packets go to the client of this process.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundDisconnectPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    public final ServerPlayer player;
    private final Consumer<Packet> client;
    private volatile boolean connected = true;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player, Consumer<Packet> client) {
        this.server = server;
        this.player = player;
        this.client = client;
        player.connection = this;
    }

    /** May be called from any thread. */
    public void send(Packet packet) {
        // Delivered directly on the calling thread; Minecraft sends it through the network
        // connection.
        if (connected) client.accept(packet);
    }

    /** Drops the player: the client is told why, and the server logs the player out on its own thread. */
    public void disconnect(Component reason) {
        if (!connected) return;
        send(new ClientboundDisconnectPacket(reason));
        connected = false;
        server.execute(() -> server.getPlayerList().remove(player));
    }

}
