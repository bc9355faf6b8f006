// Stand-in for Minecraft 1.21.1's LocalPlayer: the client's copy of its own player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvent;

/**
 * Game mode is whatever setGameMode last stored, and playSound only logs instead of playing audio,
 * unlike Minecraft.
 */
public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    private boolean creative;
    private boolean spectator;

    public LocalPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    public void setGameMode(boolean creative, boolean spectator) {
        this.creative = creative;
        this.spectator = spectator;
    }

    @Override
    public boolean isCreative() { return creative; }

    @Override
    public boolean isSpectator() { return spectator; }

    /** Heard by this player only. */
    @Override
    public void playSound(SoundEvent sound, float volume, float pitch) {
        Minecraft.getInstance().log("[sound] " + sound + " (local)");
    }
}
