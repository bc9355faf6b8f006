// Stand-in for Minecraft 1.21.1's ClientboundUpdateAdvancementsPacket: advancements added, removed and their progress.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

public record ClientboundUpdateAdvancementsPacket(boolean reset, Collection<AdvancementHolder> added, Set<ResourceLocation> removed,
                                                  Map<ResourceLocation, AdvancementProgress> progress) implements Packet {
    @Override
    public void handle(ClientPacketListener listener) { listener.handleUpdateAdvancementsPacket(this); }
}
