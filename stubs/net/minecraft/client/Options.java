// Stand-in for Minecraft 1.21.1's Options: the volume of each sound category, saved to options.txt.
package net.minecraft.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.sounds.SoundSource;

public class Options {
    private final Path file;
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);

    public Options(Path file) {
        this.file = file;
        for (SoundSource s : SoundSource.values()) volumes.put(s, 1.0F);
    }

    public float getSoundSourceVolume(SoundSource source) { return volumes.get(source); }

    public void setSoundCategoryVolume(SoundSource source, float volume) { volumes.put(source, volume); }

    public void save() {
        String text = volumes.entrySet().stream()
                .map(e -> "soundCategory_" + e.getKey().name().toLowerCase() + ":" + e.getValue())
                .collect(Collectors.joining("\n", "", "\n"));
        try {
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
