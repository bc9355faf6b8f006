// Stand-in for Minecraft 1.21.1's SignBlockEntity: the front and back text of a sign.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();

    public SignBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }

    public boolean setText(SignText text, boolean front) {
        if (front) frontText = text;
        else backText = text;
        setChanged();
        // Always true here, even when the text is unchanged.
        return true;
    }

    public SignText getFrontText() { return frontText; }

    @Override
    public void saveAdditional(CompoundTag tag) {
        tag.put("front_text", write(frontText));
        tag.put("back_text", write(backText));
    }

    @Override
    public void loadAdditional(CompoundTag tag) {
        frontText = read(tag.getList("front_text", 8));
        backText = read(tag.getList("back_text", 8));
    }

    private static ListTag write(SignText text) {
        ListTag lines = new ListTag();
        // Only plain strings are saved, so styles, colour and glow are lost, which Minecraft
        // keeps.
        for (Component c : text.getMessages(false)) lines.add(StringTag.valueOf(c.getString()));
        return lines;
    }

    private static SignText read(ListTag lines) {
        SignText text = new SignText();
        for (int i = 0; i < Math.min(4, lines.size()); i++) text = text.setMessage(i, Component.literal(lines.getString(i)));
        return text;
    }
}
