// The host's part (stand-in for the Minecraft launcher and game): loads the mod like FML, starts the integrated
// server on a world folder, logs one player in, and plays that player's actions, one a line, from standard input.
// Usage: Main [PLAYER_NAME] [WORLD_FOLDER] [--hardcore]
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientBlockExtensions;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.fml.ModLoader;

public final class Main {
    private final Minecraft client;
    private final MinecraftServer server;
    private final GameProfile profile;
    private final Consumer<String> out;
    private ServerPlayer player;

    private Main(Path worldFolder, String playerName, boolean hardcore, Consumer<String> out) {
        this.out = out;
        Map<EntityType<?>, EntityRendererProvider<?>> renderers = new HashMap<>();
        ModLoader.loadMods(renderers);
        client = new Minecraft(Path.of("."), out);
        client.createRenderers(renderers);
        server = new MinecraftServer(worldFolder, hardcore);
        server.loadLevels();
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8)), playerName);
        login();
    }

    /** Loads the mod, starts the server on the world folder (made when missing) and logs the player in. */
    public static Main start(Path worldFolder, String playerName, boolean hardcore, Consumer<String> out) {
        return new Main(worldFolder, playerName, hardcore, out);
    }

    public static void main(String[] args) throws IOException {
        List<String> rest = Arrays.stream(args).filter(a -> !a.equals("--hardcore")).toList();
        Main game = start(Path.of(rest.size() > 1 ? rest.get(1) : "world"), rest.isEmpty() ? "Player" : rest.get(0),
                rest.size() < args.length, System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                game.run(line);
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
        }
        game.stop();
        System.exit(0);
    }

    public Minecraft client() { return client; }

    public MinecraftServer server() { return server; }

    public ServerPlayer player() { return player; }

    /** Saves and stops the server, and closes the client's window. */
    public void stop() {
        server.stopServer();
        client.getWindow().close();
        out.accept("stopped");
    }

    /** Plays one action line; then the client handles what reached it. */
    public void run(String line) {
        String[] a = line.trim().split("\\s+");
        if (a[0].isEmpty() || a[0].startsWith("#")) return;
        if (player == null && !a[0].equals("login") && !a[0].equals("tick") && !a[0].equals("block")) {
            out.accept("! not logged in");
            return;
        }
        switch (a[0]) {
            case "tick" -> {
                // Ticks run back to back with no 50 ms pacing, unlike the game's server loop,
                // which spaces ticks to 20 a second.
                for (int i = Integer.parseInt(a[1]); i > 0; i--) {
                    server.tickServer();
                    client.tick();
                }
                return;
            }
            case "say" -> say(line.trim().substring(4));
            case "tp" -> {
                player.moveTo(d(a[1]), d(a[2]), d(a[3]), a.length > 4 ? (float) d(a[4]) : player.getYRot(), a.length > 5 ? (float) d(a[5]) : player.getXRot());
            }
            case "break" -> breakBlock(pos(a, 1));
            case "place" -> place(pos(a, 1), BlockStateParser.parse(a[4]));
            case "leftclick" -> leftClick(pos(a, 1));
            case "open" -> open(pos(a, 1));
            case "pickup" -> pickup(new ItemStack(item(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 1));
            case "give" -> give(new ItemStack(item(a[1]), a.length > 3 ? Integer.parseInt(a[3]) : 1), a.length > 2 ? a[2] : null);
            case "attack" -> attack();
            case "hurt" -> player.hurt(new DamageSource(a.length > 2 ? a[2] : "generic", null), (float) d(a[1]));
            case "sleep" -> sleep(pos(a, 1));
            case "die" -> player.die(new DamageSource("genericKill", null));
            case "dimension" -> changeDimension(ResourceLocation.parse(a[1]));
            case "logout" -> {
                server.getPlayerList().remove(player);
                player = null;
                client.clearLevel();
                out.accept("logged out");
            }
            case "login" -> login();
            case "summon" -> summon(ResourceLocation.parse(a[1]), d(a[2]), d(a[3]), d(a[4]));
            case "tame" -> tame();
            case "name" -> name(line.trim().substring(5));
            case "block" -> out.accept("[block] " + describeBlock(pos(a, 1)));
            case "entities" -> listEntities(a.length > 1 ? d(a[1]) : 32);
            default -> out.accept("! unknown action " + a[0]);
        }
        if (player != null && player.isDeadOrDying()) {
            out.accept("You died! Respawning.");
            // The player respawns at once here, while in the game a dead player stays dead until
            // choosing to respawn.
            player.respawn();
        }
        client.handleArrived();
    }

    private void login() {
        if (player != null) return;
        player = new ServerPlayer(server, server.overworld(), profile);
        new ServerGamePacketListenerImpl(server, player, client::receive);
        server.getPlayerList().placeNewPlayer(player);
        client.join(player);
        out.accept(profile.getName() + " joined the game at " + player.blockPosition().toShortString());
    }

    private void say(String text) {
        ServerChatEvent event = new ServerChatEvent(player, text, Component.literal(text));
        // Cancelling the event is not checked, so the message is still broadcast, whereas Forge
        // drops a cancelled chat message.
        MinecraftForge.EVENT_BUS.post(event);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            p.sendSystemMessage(Component.literal("<" + profile.getName() + "> ").append(event.getMessage()));
        }
    }

    private void breakBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            out.accept("! nothing to break at " + pos.toShortString());
            return;
        }
        // The block breaks even if a listener cancels this event, whereas Forge leaves the block
        // in place when the break is cancelled.
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player));
        state.getBlock().playerWillDestroy(level, pos, state, player);
        if (!IClientBlockExtensions.of(state).addDestroyEffects(state, client.level, pos, client.particleEngine)) {
            client.particleEngine.destroy(pos, state);
        }
        level.destroyBlock(pos, !player.isCreative(), player);
    }

    private void place(BlockPos pos, BlockState state) {
        ServerLevel level = player.serverLevel();
        // The state is set outright: no item is taken from the player, nothing checks that the
        // spot can be replaced, and a cancelled place event is not undone as it is in Forge.
        level.setBlock(pos, state, 3);
        MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, state, player));
        state.getBlock().setPlacedBy(level, pos, state, player, new ItemStack(state.getBlock()));
    }

    private void leftClick(BlockPos pos) {
        BlockState state = player.level().getBlockState(pos);
        BlockHitResult hit = lookAt(pos);
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos));
        if (!IClientBlockExtensions.of(state).addHitEffects(state, client.level, hit, client.particleEngine)) {
            client.particleEngine.crack(pos, state);
        }
    }

    private void open(BlockPos pos) {
        lookAt(pos);
        BlockEntity be = player.level().getBlockEntity(pos);
        if (!(be instanceof BaseContainerBlockEntity container)) {
            out.accept("! no container at " + pos.toShortString());
            return;
        }
        // Every container except a shulker box gets a chest menu here, while the game opens the
        // block entity's own menu, such as a furnace's or a hopper's.
        AbstractContainerMenu menu = be.getBlockState().getBlock() instanceof ShulkerBoxBlock
                ? new ShulkerBoxMenu(container) : new ChestMenu(container);
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(player, menu));
        out.accept("[container] " + menu.getClass().getSimpleName() + " " + contents(container));
    }

    private void pickup(ItemStack stack) {
        ItemEntity item = new ItemEntity(player.level(), player.getX(), player.getY(), player.getZ(), stack);
        // The stack goes into the inventory whatever listeners do with the event, while in Forge
        // cancelling it stops the pickup.
        MinecraftForge.EVENT_BUS.post(new EntityItemPickupEvent(player, item));
        player.getInventory().add(item.getItem());
    }

    private void give(ItemStack stack, String slot) {
        if (slot == null) player.getInventory().add(stack);
        else if (slot.matches("\\d+")) player.getInventory().setItem(Integer.parseInt(slot), stack);
        else player.setItemSlot(EquipmentSlot.valueOf(slot.toUpperCase()), stack);
    }

    private void attack() {
        Entity target = lookedAtEntity();
        if (target == null) {
            out.accept("! nothing to attack");
            return;
        }
        MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(player, target));
        // Damage is just the attack damage attribute, with no cooldown, critical hit or
        // enchantment bonus as in the game, and a cancelled attack event still lands.
        target.hurt(new DamageSource("player", player), (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE));
        out.accept("[attack] " + target);
    }

    private void sleep(BlockPos pos) {
        MinecraftForge.EVENT_BUS.post(new PlayerSleepInBedEvent(player, pos));
        ServerLevel level = player.serverLevel();
        if (level.isDay()) {
            player.sendSystemMessage(Component.literal("You can sleep only at night"));
            return;
        }
        // Unlike the game, nothing checks that a bed stands at this position or within reach.
        if (!player.isCreative() && !level.getEntitiesOfClass(Monster.class, AABB.ofSize(Vec3.atBottomCenterOf(pos), 16, 10, 16),
                m -> m.isPreventingPlayerRest(player)).isEmpty()) {
            player.sendSystemMessage(Component.literal("You may not rest now; there are monsters nearby"));
            return;
        }
        long time = level.getLevelData().getDayTime();
        // Morning comes at once instead of after the sleepers have lain in bed. For example, day
        // time 13000 becomes 24000.
        level.getLevelData().setDayTime(time + 24000 - time % 24000);
        out.accept("[sleep] slept until morning");
    }

    private void changeDimension(ResourceLocation id) {
        ServerLevel to = server.getLevel(ResourceKey.create(id));
        if (to == null) throw new IllegalArgumentException("Unknown dimension " + id);
        int x = player.getBlockX(), z = player.getBlockZ();
        // The player moves straight to the surface at the same x and z, without the eight-to-one
        // coordinate scaling the game applies between the Overworld and the Nether.
        player.teleportTo(to, x + 0.5, to.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z + 0.5, player.getYRot(), player.getXRot());
    }

    private void summon(ResourceLocation id, double x, double y, double z) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        Entity entity = type == null ? null : type.create(player.level());
        if (entity == null) throw new IllegalArgumentException("Unknown entity " + id);
        entity.moveTo(x, y, z, 0, 0);
        if (entity instanceof Mob mob) {
            ServerLevel level = player.serverLevel();
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(entity.blockPosition()), MobSpawnType.COMMAND, null);
        }
        player.level().addFreshEntity(entity);
        out.accept("[summon] " + entity);
    }

    private void tame() {
        if (lookedAtEntity() instanceof TamableAnimal animal) {
            // Taming always succeeds here, while in the game a wolf, for instance, is tamed only
            // by chance when fed bones.
            animal.tame(player);
            out.accept("[tame] " + animal);
        } else {
            out.accept("! no tamable animal in view");
        }
    }

    /** Names the entity that the player looks at, as a name tag does. */
    private void name(String text) {
        Entity target = lookedAtEntity();
        if (target == null) {
            out.accept("! nothing to name");
            return;
        }
        target.setCustomName(Component.literal(text));
        out.accept("[name] " + target);
    }

    private void listEntities(double radius) {
        for (Entity e : player.level().getEntitiesOfClass(Entity.class, player.getBoundingBox().inflate(radius))) {
            if (e == player) continue;
            StringBuilder s = new StringBuilder("[entity] ").append(e);
            if (e instanceof ItemFrame frame) s.append(" holding ").append(describe(frame.getItem()));
            if (e instanceof ItemEntity item) s.append(" item ").append(describe(item.getItem()));
            if (e instanceof TamableAnimal pet && pet.isTame()) s.append(" owner ").append(pet.getOwnerUUID()).append(String.format(" facing %.0f", pet.getYHeadRot()));
            if (e instanceof Mob mob && mob.getTarget() != null) s.append(" target ").append(mob.getTarget().getName().getString());
            if (e instanceof LivingEntity living && !living.getActiveEffects().isEmpty()) s.append(" effects ").append(living.getActiveEffects());
            out.accept(s.toString());
        }
    }

    /** The block state, with a sign's text or a container's contents. */
    private String describeBlock(BlockPos pos) {
        Level level = player != null ? player.level() : server.overworld();
        BlockState state = level.getBlockState(pos);
        BlockEntity be = level.getBlockEntity(pos);
        String text = pos.toShortString() + " " + state;
        if (be instanceof SignBlockEntity sign) text += " text: " + sign.getFrontText();
        if (be instanceof BaseContainerBlockEntity container) text += " items: " + contents(container);
        return text;
    }

    private static String contents(BaseContainerBlockEntity container) {
        StringBuilder s = new StringBuilder("[");
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (!container.getItem(i).isEmpty()) s.append(s.length() > 1 ? ", " : "").append(i).append(": ").append(describe(container.getItem(i)));
        }
        return s.append("]").toString();
    }

    private static String describe(ItemStack stack) {
        String s = stack.toString();
        if (stack.has(net.minecraft.core.component.DataComponents.CUSTOM_NAME)) s += " named " + stack.getHoverName().getString();
        var book = stack.get(net.minecraft.core.component.DataComponents.WRITTEN_BOOK_CONTENT);
        if (book != null) s += " book \"" + book.title().raw() + "\" " + book.getPages(false).stream().map(Component::getString).toList();
        return s;
    }

    /** Turns the player's view to the block's centre, and returns where the view meets it. */
    private BlockHitResult lookAt(BlockPos pos) {
        Vec3 d = Vec3.atCenterOf(pos).subtract(player.getEyePosition());
        player.setYRot((float) (Math.atan2(d.z, d.x) * 180.0 / Math.PI) - 90.0F);
        player.setXRot((float) -(Math.atan2(d.y, d.horizontalDistance()) * 180.0 / Math.PI));
        HitResult hit = player.pick(d.length() + 1.0, 0.0F, false);
        return hit instanceof BlockHitResult b && b.getBlockPos().equals(pos) ? b : new BlockHitResult(Vec3.atCenterOf(pos), net.minecraft.core.Direction.UP, pos, false);
    }

    /** The nearest living entity that the player's view passes through, within 6 blocks. */
    private Entity lookedAtEntity() {
        Vec3 eye = player.getEyePosition(), view = player.getViewVector(0.0F);
        Entity best = null;
        double bestDist = Double.MAX_VALUE;
        for (Entity e : player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(6))) {
            if (e == player) continue;
            AABB box = e.getBoundingBox().inflate(0.3);
            for (double t = 0; t <= 6; t += 0.1) {
                if (box.contains(eye.add(view.scale(t)))) {
                    if (t < bestDist) {
                        bestDist = t;
                        best = e;
                    }
                    break;
                }
            }
        }
        return best;
    }

    private static Item item(String id) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        if (item == null) throw new IllegalArgumentException("Unknown item " + id);
        return item;
    }

    private static BlockPos pos(String[] a, int i) { return BlockPos.containing(d(a[i]), d(a[i + 1]), d(a[i + 2])); }

    private static double d(String s) { return Double.parseDouble(s); }
}
