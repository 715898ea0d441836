package dalleto.commands;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import dalleto.blockentity.DalleToBlockEntity;
import dalleto.init.DalleToModBlocks;
import dalleto.procedures.GenerateLuckyItemProcedure;
import dalleto.procedures.TestProcedure;
import dalleto.util.DeepEnchant;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /dlb — lanceur Lucky Block par chat :
 *   - luck (-100..100) : 0 = Lucky Block NORMAUX,
 *     non-zéro = Lucky Block INFUSÉS à ce potentiel.
 *   - count (par défaut 1, plafond 200) : nombre de Lucky Blocks placés à la suite.
 * Chaque variante (g/b) place elle-même les blocs en grille devant le joueur ;
 * chaque bloc passe par executeForcedInfusedOutcome(luck, variante).
 *   /dlb b 25         : BAD,  luck +25, 1 bloc
 *   /dlb b 25 10      : BAD,  luck +25, 10 blocs
 *   /dlb g -100       : GOOD, luck -100, 1 bloc
 *   /dlb probs <luck> — probabilités de sélection par rang
 *   /dlb w <luck> <count> — simulation de roue
 *   /dlb rank <rang> [count]
 * Réservé aux opérateurs (défaut -Ddlb.cmdOp=1) ; -Ddlb.cmdOp=0 l'ouvre à tous.
 */
@EventBusSubscriber(modid = "deep_lucky_block")
public final class DlbCommand {

    private DlbCommand() {}

    private static final List<String> LUCK_SUGGESTIONS = List.of(
            "0", "10", "25", "50", "75", "100", "-25", "-50", "-100");
    private static final List<String> COUNT_SUGGESTIONS = List.of(
            "1", "5", "10", "20", "50", "100");

    private static final SuggestionProvider<CommandSourceStack> SUGGEST_LUCK =
            (ctx, builder) -> SharedSuggestionProvider.suggest(LUCK_SUGGESTIONS, builder);
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_COUNT =
            (ctx, builder) -> SharedSuggestionProvider.suggest(COUNT_SUGGESTIONS, builder);

    private static boolean opOnly() { return "1".equals(System.getProperty("dlb.cmdOp", "1")); }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("dlb");
        if (opOnly()) root.requires(src -> src.hasPermission(2));

        root
            .then(buildBranchNode("g", true))
            .then(buildBranchNode("good", true))
            .then(buildBranchNode("b", false))
            .then(buildBranchNode("bad", false))
            // probas de sélection pour un luck donné
            .then(Commands.literal("probs")
                .then(Commands.argument("luck", IntegerArgumentType.integer(-100, 100))
                    .suggests(SUGGEST_LUCK)
                    .executes(ctx -> GenerateLuckyItemProcedure.runProbsCommand(
                        ctx.getSource(), IntegerArgumentType.getInteger(ctx, "luck")))))
            // simulation de roue
            .then(Commands.literal("w")
                .then(Commands.argument("luck", IntegerArgumentType.integer(-100, 100))
                    .suggests(SUGGEST_LUCK)
                    .then(Commands.argument("count", IntegerArgumentType.integer(1, 1000))
                        .suggests(SUGGEST_COUNT)
                        .executes(ctx -> GenerateLuckyItemProcedure.runWheelCommand(
                            ctx.getSource(), IntegerArgumentType.getInteger(ctx, "luck"),
                            IntegerArgumentType.getInteger(ctx, "count"))))))
            // /dlb rank <rang> [count]
            .then(Commands.literal("rank")
                .then(Commands.argument("rang", StringArgumentType.word())
                    .executes(ctx -> GenerateLuckyItemProcedure.runDebugCommand(
                        ctx.getSource(), StringArgumentType.getString(ctx, "rang"), 1))
                    .then(Commands.argument("count", IntegerArgumentType.integer(1, 64))
                        .suggests(SUGGEST_COUNT)
                        .executes(ctx -> GenerateLuckyItemProcedure.runDebugCommand(
                            ctx.getSource(), StringArgumentType.getString(ctx, "rang"),
                            IntegerArgumentType.getInteger(ctx, "count"))))));

        event.getDispatcher().register(root);
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildBranchNode(
            String literalName, boolean forceGood) {
        return Commands.literal(literalName)
            // /dlb <g|b> <luck> : un seul Lucky Block au potentiel demandé.
            .then(Commands.argument("luck", IntegerArgumentType.integer(-100, 100))
                .suggests(SUGGEST_LUCK)
                .executes(ctx -> launchLuckyBlocks(
                    ctx.getSource(), forceGood,
                    IntegerArgumentType.getInteger(ctx, "luck"), 1))
                // /dlb <g|b> <luck> <count> : count Lucky Blocks.
                .then(Commands.argument("count", IntegerArgumentType.integer(1, 200))
                    .suggests(SUGGEST_COUNT)
                    .executes(ctx -> launchLuckyBlocks(
                        ctx.getSource(), forceGood,
                        IntegerArgumentType.getInteger(ctx, "luck"),
                        IntegerArgumentType.getInteger(ctx, "count")))));
    }

    /**
     * Place puis casse {@code count} Lucky Blocks devant le joueur, chacun à
     * l'outcome de sélection du luck demandé (levelEvent +
     * executeForcedInfusedOutcome), en grille de 5 blocs de large × 6 de
     * profondeur quand il y en a plusieurs. Les poses sont espacées de 5 ticks
     * et chaque bloc est cassé 6 ticks après sa pose. Le BlockEntity est marqué
     * « dlbAutoBreak » pour autoriser cette casse programmée.
     */
    private static int launchLuckyBlocks(CommandSourceStack src, boolean forceGood,
                                         int infusedLuck, int count) {
        ServerLevel level = src.getLevel();
        DeepEnchant.rememberServerAccess(level.registryAccess());
        Vec3 origin = src.getPosition();
        net.minecraft.server.level.ServerPlayer player = src.getPlayer();
        if (player == null) {
            // source sans joueur (bloc de commandes, console) : faux joueur placé
            // à la position de la source.
            player = net.neoforged.neoforge.common.util.FakePlayerFactory.getMinecraft(level);
            player.moveTo(origin.x, origin.y, origin.z, 0.0F, 0.0F);
        }
        // base de la grille : en face du joueur (yaw 0 = +Z), les blocs suivants
        // s'étagent vers l'AVANT, 5 par ligne de large ; au-delà de 30, les lignes
        // reprennent au début.
        float yawRad = player.getYRot() * Mth.DEG_TO_RAD;
        double fwdX = -Mth.sin(yawRad); double fwdZ = Mth.cos(yawRad);
        double rightX = fwdZ; double rightZ = -fwdX;
        int baseY = Mth.floor(origin.y);
        // luck clampé une fois pour toutes
        final int clampedLuck = Mth.clamp(infusedLuck, -100, 100);
        String luckDesc = clampedLuck == 0 ? "normaux (luck 0)"
                : "infusés à luck " + (clampedLuck > 0 ? "+" + clampedLuck : String.valueOf(clampedLuck));
        String modeLabel = forceGood ? "§a§lGOOD§r§a (positifs)" : "§c§lBAD§r§c (négatifs)";
        String prefix = forceGood ? "§a[DLB] " : "§c[DLB] ";
        src.sendSuccess(() -> Component.literal(
            prefix + "Lancement de §f" + count + (forceGood ? "§a" : "§c")
                + " Lucky Block(s) " + luckDesc + " -> " + modeLabel + " !"), false);
        final int startTick = TestProcedure.currentTick(level);
        final Block luckyBlock = DalleToModBlocks.DEEP_LUCKY_BLOCK.get();
        final BlockState lbState = luckyBlock.defaultBlockState();
        final String branchTag = forceGood ? "g" : "b";
        for (int i = 0; i < count; i++) {
            final int index = i;
            double forwardDist; double sideOffset;
            if (count == 1) {
                // un seul bloc : 2.5 blocs droit devant.
                forwardDist = 2.5D; sideOffset = 0.0D;
            } else {
                int cols = Math.min(5, count);
                int col = index % 5;
                int row = (index / 5) % 6;
                double centerCol = (cols - 1) * 0.5D;
                sideOffset = (col - centerCol) * 2.0D;
                forwardDist = 3.0D + (row * 2.0D);
            }
            final int px = Mth.floor(origin.x + fwdX * forwardDist + rightX * sideOffset);
            final int pz = Mth.floor(origin.z + fwdZ * forwardDist + rightZ * sideOffset);
            final int py = findPlacementY(level, px, baseY, pz);
            final BlockPos pos = new BlockPos(px, py, pz);
            final int placeTick = startTick + index * 5;
            final int breakTick = placeTick + 6;
            final int clampReset = clampedLuck;
            final boolean goodFinal = forceGood;
            TestProcedure.schedule(level, placeTick, () -> {
                if (!level.getBlockState(pos).isAir()) {
                    // emplacement occupé : on ne pose pas, mais l'effet tiré
                    // s'applique quand même à la position prévue.
                    level.levelEvent(2001, pos, Block.getId(lbState));
                    TestProcedure.executeForcedInfusedOutcome(level, px, py, pz, clampReset, goodFinal);
                    return;
                }
                level.setBlock(pos, lbState, 3);
                net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(pos);
                if (be instanceof DalleToBlockEntity dlBe) {
                    // luck explicite et slbLuckBonus remis à 0.
                    dlBe.setLuck(clampReset);
                    dlBe.setSlbLuckBonus(0);
                    dlBe.setChanged();
                }
                if (be != null) {
                    be.getPersistentData().putInt("Luck", clampReset);
                    be.getPersistentData().putString("dlbForcedBranch", branchTag);
                    // autorise la casse programmée de ce bloc.
                    be.getPersistentData().putBoolean("dlbAutoBreak", true);
                    be.setChanged();
                }
                level.playSound(null, pos, net.minecraft.sounds.SoundEvents.METAL_PLACE,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.85F, 1.15F);
            });
            TestProcedure.schedule(level, breakTick, () -> {
                if (!level.getBlockState(pos).is(luckyBlock)) {
                    return;
                }
                net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(pos);
                // un bloc sans marquage « dlbAutoBreak » n'est pas détruit.
                if (be != null && !be.getPersistentData().getBoolean("dlbAutoBreak")) {
                    return;
                }
                level.removeBlock(pos, false);
                level.levelEvent(2001, pos, Block.getId(lbState));
                TestProcedure.executeForcedInfusedOutcome(level, px, py, pz, clampReset, goodFinal);
            });
        }
        return count;
    }

    // findPlacementY : espace air au-dessus d'un sol solide, près du joueur
    private static int findPlacementY(ServerLevel level, int x, int refY, int z) {
        net.minecraft.core.BlockPos.MutableBlockPos mpos = new net.minecraft.core.BlockPos.MutableBlockPos();
        // Cherche l'espace air au-dessus du sol, près de la cible
        for (int dy = 2; dy >= -4; dy--) {
            int y = refY + dy;
            mpos.set(x, y, z);
            net.minecraft.world.level.block.state.BlockState here = level.getBlockState(mpos);
            mpos.set(x, y - 1, z);
            net.minecraft.world.level.block.state.BlockState below = level.getBlockState(mpos);
            if (here.isAir() && !below.isAir() && below.getFluidState().isEmpty()) return y;
        }
        return refY;
    }

}
