package net.selberix.nexulvorrath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.selberix.nexulvorrath.entity.NexulvorrathEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path world;

    @Test
    void firstContactOnANewWorld() {
        TestGame game = TestGame.start(world).run("tick 600");

        assertTrue(game.saw("[chat] §5Hellooo Steve"), game.lines().toString());
        List<NexulvorrathEntity> found = game.overworld().getEntitiesOfClass(NexulvorrathEntity.class, game.player().getBoundingBox().inflate(200));
        assertEquals(1, found.size());
        double distance = Math.sqrt(found.get(0).distanceToSqr(game.player()));
        assertTrue(distance >= 127 && distance <= 181, "distance " + distance);
        NexulvorrathSavedData state = NexulvorrathSavedData.get(game.overworld());
        assertEquals(NexulvorrathSavedData.State.ALIVE, state.getState());
        assertEquals(game.player().getUUID(), state.getMainTargetId());
        assertTrue(TestGame.read("memory.log").contains("subject_acquired"));
        assertTrue(TestGame.read("observations.dat").contains("SPAWN"));
        assertTrue(TestGame.read("player_profile.json").length() > 0);
        game.stop();
    }
}
