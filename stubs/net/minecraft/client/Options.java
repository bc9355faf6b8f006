// Stand-in for Minecraft 1.21.1's Options: the volume of each sound category, loaded from and saved to options.txt.
package net.minecraft.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundSource;

public class Options {
    private final Path file;
    private final Map<SoundSource, OptionInstance<Double>> volumes = new EnumMap<>(SoundSource.class);

    /** Each volume as options.txt holds it, else 1.0; setting one updates the sound manager. */
    public Options(Path file, SoundManager soundManager) {
        this.file = file;
        Map<String, String> saved = new HashMap<>();
        try {
            if (Files.exists(file)) for (String line : Files.readAllLines(file)) saved.put(line.split(":")[0], line.split(":")[1]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (SoundSource s : SoundSource.values()) {
            double volume = Double.parseDouble(saved.getOrDefault(key(s), "1.0"));
            volumes.put(s, new OptionInstance<>(volume, v -> soundManager.updateSourceVolume(s, v.floatValue())));
        }
    }

    private static String key(SoundSource source) { return "soundCategory_" + source.name().toLowerCase(); }

    public OptionInstance<Double> getSoundSourceOptionInstance(SoundSource source) { return volumes.get(source); }

    public float getSoundSourceVolume(SoundSource source) { return volumes.get(source).get().floatValue(); }

    /**
     * This stub writes only the sound volumes and replaces the whole file, so any other lines in
     * options.txt are lost; the real Options writes every setting it knows.
     */
    public void save() {
        String text = volumes.entrySet().stream()
                .map(e -> key(e.getKey()) + ":" + e.getValue().get())
                .collect(Collectors.joining("\n", "", "\n"));
        try {
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
