// Stand-in for Minecraft 1.21.1's ClientPacketListener: what the client does with each packet from the server.
package net.minecraft.client.multiplayer;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraftforge.network.SimpleChannel;

public class ClientPacketListener {
    private final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft) { this.minecraft = minecraft; }

    public void handleSystemChat(ClientboundSystemChatPacket packet) { minecraft.log("[chat] " + packet.content().getString()); }

    /** Selects the slot, and tells the server, as the client does. */
    public void handleSetCarriedItem(ClientboundSetCarriedItemPacket packet) {
        // This stub does not check that the slot lies in the hotbar; the real listener ignores a
        // slot outside 0 to 8.
        minecraft.player.getInventory().selected = packet.slot();
        if (minecraft.getServerPlayer() != null) minecraft.getServerPlayer().getInventory().selected = packet.slot();
        minecraft.log("[hotbar] slot " + packet.slot());
    }

    /**
     * This stub only logs the sound; the real listener plays it at that position.
     */
    public void handleSoundEvent(ClientboundSoundPacket packet) {
        minecraft.log(String.format("[sound] %s %s at %.1f %.1f %.1f", packet.sound().value(), packet.source(), packet.x(), packet.y(), packet.z()));
    }

    public void handleParticles(ClientboundLevelParticlesPacket packet) {
        minecraft.log(String.format("[particles] %s x%d at %.1f %.1f %.1f", packet.particle(), packet.count(), packet.x(), packet.y(), packet.z()));
    }

    /** A finished advancement that shows a toast prints its title. */
    public void handleUpdateAdvancementsPacket(ClientboundUpdateAdvancementsPacket packet) {
        for (AdvancementHolder holder : packet.added()) {
            DisplayInfo display = holder.value().display().orElse(null);
            AdvancementProgress progress = packet.progress().get(holder.id());
            if (display != null && display.shouldShowToast() && progress != null && progress.isDone()) {
                minecraft.log("[advancement] " + display.getTitle().getString());
            }
        }
    }

    public void handleUpdateMobEffect(ClientboundUpdateMobEffectPacket packet) { minecraft.log("[effect] " + packet.effect()); }

    /**
     * This stub only logs the reason and clears the level; the real listener drops the connection
     * and opens a disconnected screen showing the reason.
     */
    public void handleDisconnect(ClientboundDisconnectPacket packet) {
        minecraft.log("[disconnected] " + packet.reason().getString());
        minecraft.clearLevel();
    }

    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
        SimpleChannel channel = SimpleChannel.byName(packet.channel());
        if (channel != null) channel.receive(packet.data());
    }
}
