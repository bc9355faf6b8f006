// Stand-in for Minecraft 1.21.1's ClientboundSoundPacket: a sound played at a point.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Coordinates stay exact doubles; the game's packet rounds them to eighths.
 */
public record ClientboundSoundPacket(Holder<SoundEvent> sound, SoundSource source, double x, double y, double z,
                                     float volume, float pitch, long seed) implements Packet {
    @Override
    public void handle(ClientPacketListener listener) { listener.handleSoundEvent(this); }
}
