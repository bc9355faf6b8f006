// Stand-in for Minecraft 1.21.1's WrittenBookContent: a signed book's title, author and pages.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;

public record WrittenBookContent(Filterable<String> title, String author, int generation,
                                 List<Filterable<Component>> pages, boolean resolved) {
    public List<Component> getPages(boolean filtered) {
        return pages.stream().map(p -> p.get(filtered)).toList();
    }
}
