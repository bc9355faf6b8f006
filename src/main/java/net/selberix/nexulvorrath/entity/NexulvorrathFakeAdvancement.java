package net.selberix.nexulvorrath.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.AdvancementRequirements;
import net.minecraft.advancements.AdvancementRewards;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

public class NexulvorrathFakeAdvancement {

    public enum FakeType {
        BEHIND_YOU,
        STILL_HERE,
        YOU_RETURNED,
        NOTHING_CHANGED,
        OBSERVED,
        THE_FIRST_MISTAKE
    }

    /**
     * Shows an advancement toast for an entry that exists only on this client, then removes the
     * entry again.
     */
    public static void sendFakeAdvancement(
            ServerPlayer player, FakeType type) {

        // Any failure is swallowed, so the caller never learns whether the toast was shown.
        try {
            // Titolo e descrizione mappati per tipo
            String titolo = getTitle(type);
            String descrizione = getDescription(type);
            AdvancementType frame = getFrame(type);

            // ID sotto "fake/" nel namespace del mod
            ResourceLocation id = ResourceLocation.parse(
                    "nexulvorrath:fake/" + type.name().toLowerCase(Locale.ROOT));

            // Costruisci il display
            DisplayInfo display = new DisplayInfo(
                    Items.OBSIDIAN.getDefaultInstance(),
                    Component.literal(titolo),
                    Component.literal(descrizione),
                    Optional.empty(),
                    frame,
                    true,
                    false,
                    false
            );
            // The first flag enables the toast. Chat announcement and hiding are both off.
            display.setLocation(0f, 0f);

            // Crea un Advancement vuoto — niente trigger, un solo requisito "shown"
            Advancement fakeAdv = new Advancement(
                    Optional.empty(),
                    Optional.of(display),
                    AdvancementRewards.EMPTY,
                    new HashMap<>(),
                    new AdvancementRequirements(List.of(List.of("shown"))),
                    false
            );

            // Crea un AdvancementHolder
            AdvancementHolder fakeHolder = new AdvancementHolder(id, fakeAdv);

            // Crea il progress, già completo: il client mostra il toast solo per un progress completo
            AdvancementProgress progress = new AdvancementProgress();
            // The requirements must be registered on the progress before grantProgress can mark
            // "shown" as done.
            progress.update(fakeHolder.value().requirements());
            progress.grantProgress("shown");

            // Crea la mappa del progresso
            Map<ResourceLocation, AdvancementProgress> progressMap = new HashMap<>();
            progressMap.put(id, progress);

            // Invia il pacchetto di aggiunta
            player.connection.send(new ClientboundUpdateAdvancementsPacket(
                    false,              // reset
                    List.of(fakeHolder),// advancement da aggiungere
                    Set.of(),           // advancement da rimuovere
                    progressMap         // progress da aggiornare
            ));

            // Invia il pacchetto di rimozione subito dopo
            // così scompare dall'albero senza lasciare traccia
            player.connection.send(new ClientboundUpdateAdvancementsPacket(
                    false,
                    List.of(),
                    Set.of(id),
                    Map.of()
            ));

        } catch (Exception e) {
            // Non far crashare il gioco se il fake fallisce
        }
    }

    private static String getTitle(FakeType type) {
        // This switch has no default, so adding a FakeType fails to compile until it gets a title
        // here and a description below.
        return switch (type) {
            case BEHIND_YOU -> "Behind You";
            case STILL_HERE -> "Still Here";
            case YOU_RETURNED -> "You Returned";
            case NOTHING_CHANGED -> "Nothing Changed";
            case OBSERVED -> "Observed";
            case THE_FIRST_MISTAKE -> "The First Mistake";
        };
    }

    private static String getDescription(FakeType type) {
        return switch (type) {
            case BEHIND_YOU -> " ";
            case STILL_HERE -> " ";
            case YOU_RETURNED -> " ";
            case NOTHING_CHANGED -> " ";
            case OBSERVED -> " ";
            case THE_FIRST_MISTAKE -> " ";
        };
    }

    private static AdvancementType getFrame(FakeType type) {
        return switch (type) {
            // These two types use the challenge frame. Every other type, including any new one,
            // falls back to TASK.
            case OBSERVED, THE_FIRST_MISTAKE -> AdvancementType.CHALLENGE;
            default -> AdvancementType.TASK;
        };
    }
}
