// Stand-in for Minecraft 1.21.1's DimensionDataStorage: loads each SavedData from its file once, and writes the dirty ones.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path dataFolder;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path dataFolder) { this.dataFolder = dataFolder; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            Path file = dataFolder.resolve(name + ".dat");
            if (Files.exists(file)) {
                try {
                    // Read without data fixing and with an empty registry lookup, unlike
                    // Minecraft, which upgrades old data and uses the level's registries.
                    data = factory.deserializer().apply(NbtIo.readCompressed(file).getCompound("data"), HolderLookup.Provider.EMPTY);
                } catch (IOException e) {
                    // Throws here; Minecraft logs the error and starts with new data.
                    throw new UncheckedIOException("Error loading saved data: " + name, e);
                }
            } else {
                data = factory.constructor().get();
            }
            cache.put(name, data);
        }
        return (T) data;
    }

    public void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (!e.getValue().isDirty()) continue;
            CompoundTag root = new CompoundTag();
            root.put("data", e.getValue().save(new CompoundTag(), HolderLookup.Provider.EMPTY));
            root.putInt("DataVersion", 3955);
            try {
                NbtIo.writeCompressed(root, dataFolder.resolve(e.getKey() + ".dat"));
            } catch (IOException ex) {
                throw new UncheckedIOException("Could not save data " + e.getKey(), ex);
            }
            e.getValue().setDirty(false);
        }
    }
}
