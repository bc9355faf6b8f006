// Stand-in for Minecraft 1.21.1's ClientboundLevelParticlesPacket: particles at a point.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;

/**
 * Lacks Minecraft's spread offsets, speed and limiter flag.
 */
public record ClientboundLevelParticlesPacket(ParticleOptions particle, double x, double y, double z, int count) implements Packet {
    @Override
    public void handle(ClientPacketListener listener) { listener.handleParticles(this); }
}
