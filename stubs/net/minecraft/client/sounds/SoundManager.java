// Stand-in for Minecraft 1.21.1's SoundManager: the volume each category plays at now.
package net.minecraft.client.sounds;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    private final Minecraft minecraft;
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);

    public SoundManager(Minecraft minecraft) { this.minecraft = minecraft; }

    public void updateSourceVolume(SoundSource source, float volume) {
        // Only stored and logged; Minecraft applies the volume to sounds already playing.
        volumes.put(source, volume);
        minecraft.log("[volume] " + source + " " + volume);
    }

    /** The volume the category plays at: the one set here, else the options'. */
    public float getVolume(SoundSource source) {
        return volumes.getOrDefault(source, minecraft.options.getSoundSourceVolume(source));
    }
}
