// Stand-in for Minecraft 1.21.1's StructurePlaceSettings: how a template is turned when placed.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public class StructurePlaceSettings {
    private Rotation rotation = Rotation.NONE;

    public StructurePlaceSettings setRotation(Rotation rotation) {
        this.rotation = rotation;
        return this;
    }

    /**
     * The mirror is ignored here, so placed templates are never mirrored.
     */
    public StructurePlaceSettings setMirror(Mirror mirror) { return this; }

    public StructurePlaceSettings setIgnoreEntities(boolean ignoreEntities) { return this; }

    public Rotation getRotation() { return rotation; }
}
