package net.selberix.nexulvorrath.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.Level;

/**
 * Псевдо-корова: выглядит и ведёт себя как обычная корова.
 * Подменяет настоящую корову вне поля зрения игрока.
 */
public class NexulvorrathFakeCow extends Cow {

    public NexulvorrathFakeCow(EntityType<? extends Cow> entityType, Level level) {
        super(entityType, level);
    }
}
