// Stand-in for Minecraft 1.21.1's StructureTemplateManager: templates from data/<namespace>/structure/<name>.nbt on the classpath.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
    private final Map<ResourceLocation, StructureTemplate> templates = new HashMap<>();

    /** The template with this id; an empty one when no file names it. */
    public StructureTemplate getOrCreate(ResourceLocation id) {
        return templates.computeIfAbsent(id, this::load);
    }

    private StructureTemplate load(ResourceLocation id) {
        StructureTemplate template = new StructureTemplate();
        String path = "data/" + id.getNamespace() + "/structure/" + id.getPath() + ".nbt";
        try (InputStream in = StructureTemplateManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) template.load(NbtIo.readCompressed(in));
        } catch (IOException e) {
            throw new UncheckedIOException("Couldn't load structure " + id, e);
        }
        return template;
    }
}
