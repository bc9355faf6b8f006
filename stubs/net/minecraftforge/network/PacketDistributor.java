// Stand-in for Forge's PacketDistributor: to whom a message goes.
package net.minecraftforge.network;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/**
 * Only PLAYER exists here; Forge also offers ALL, SERVER and other targets.
 */
public final class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(player -> player.connection::send);

    private final Function<T, Consumer<Packet>> sender;

    private PacketDistributor(Function<T, Consumer<Packet>> sender) { this.sender = sender; }

    public PacketTarget with(T target) { return new PacketTarget(sender.apply(target)); }

    public record PacketTarget(Consumer<Packet> send) {}
}
