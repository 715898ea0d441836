package dalleto.enchantments;

import dalleto.procedures.TestProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Registered on the event bus through the annotation. Every combo below is checked on every
 * server-side block break.
 */
@EventBusSubscriber(modid = "deep_lucky_block")
public final class EnchantmentComboHandler {

    // =========================================================================
    // BLOCK BREAK
    // =========================================================================

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Only server levels are handled. Client-side breaks return at once, so drops and effects
        // are applied once, by the server.
        if (!(event.getLevel() instanceof ServerLevel sl))
            return;

        Player player = event.getPlayer();
        // Breaks with no player attached are ignored.
        if (player == null)
            return;

        // Each combo is gated by mask.has(N); any error is reported through guard().

        try {
            var mask = EnchantmentComboRegistry.getActiveMask(player);
            // With no combos active, the break is left untouched.
            if (mask.isEmpty())
                return;

            BlockPos pos = event.getPos();
            BlockState state = event.getState();

            // Holds the per-player counters used by #15 and #42. It is fetched only after the mask
            // check, so players with no active combos never reach it.
            var st = stateOf(player);

            // ── #5 ── dark stone mining -> night vision ──────────────────
            if (mask.has(5)) {
                // Raw brightness runs 0–15. Only the lower half (0–7) counts as dark.
                if (state.is(BlockTags.BASE_STONE_OVERWORLD) && sl.getMaxLocalRawBrightness(pos) <= 7) {
                    player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 240, 0, true, false));
                    PixelFx.send(sl, ParticleTypes.LAVA, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 4, 0.2, 0.2, 0.2, 0.02);
                }
            }

            // ── #6 ── crop/weed break -> speed + bone meal chance ────────
            if (mask.has(6)) {
                if (isWeedPlant(state) || state.getBlock() instanceof CropBlock) {
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 80, 0, true, false));
                    // nextInt(100) < 20 succeeds for values 0–19, a 20% chance. #6 and #18 draw
                    // separately, so with both active one crop can drop two bone meal.
                    if (sl.random.nextInt(100) < 20) {
                        sl.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.4, pos.getZ()+0.5, new net.minecraft.world.item.ItemStack(Items.BONE_MEAL)));
                    }
                }
            }

            // ── #10 ── shovel blocks -> dig speed + movement speed ───────────────
            if (mask.has(10)) {
                if (state.is(BlockTags.MINEABLE_WITH_SHOVEL)) {
                    player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 70, 0, true, false));
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 70, 0, true, false));
                }
            }

            // ── #15 ── after mining 6 stones -> brief shield ──
            if (mask.has(15)) {
                if (state.is(BlockTags.BASE_STONE_OVERWORLD)) {
                    // The counter only advances while #15 is active and stone is broken. The 6th
                    // stone fires the shield and resets the count to 0.
                    st.stoneMinedCounter++;
                    if (st.stoneMinedCounter >= 6) {
                        st.stoneMinedCounter = 0;
                        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 0, true, false));
                        // Math.max keeps any absorption above 2.0 instead of lowering it to 2.0.
                        player.setAbsorptionAmount(Math.max(player.getAbsorptionAmount(), 2.0f));
                    }
                }
            }

            // ── #18 ── crop/weed break -> thaw + bone meal chance ────────────────
            if (mask.has(18)) {
                if (state.getBlock() instanceof CropBlock || isWeedPlant(state)) {
                    player.setTicksFrozen(0);
                    if (sl.random.nextInt(100) < 22) {
                        sl.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.4, pos.getZ()+0.5, new net.minecraft.world.item.ItemStack(Items.BONE_MEAL)));
                    }
                }
            }

            // ── #23 ── Mining: fire resistance after mining ore ───────────────
            if (mask.has(23)) {
                if (state.is(net.neoforged.neoforge.common.Tags.Blocks.ORES)) {
                    player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 200, 0, true, false));
                    // 25% chance to drop smelted item on ore mine (item-based)
                    if (sl.random.nextInt(100) < 25) {
                        // Only gold and copper ores are told apart. Every other ore, coal and
                        // diamond included, yields an iron ingot.
                        ItemStack ingot = state.is(net.minecraft.tags.BlockTags.GOLD_ORES) ? new ItemStack(Items.GOLD_INGOT)
                                        : state.is(net.minecraft.tags.BlockTags.COPPER_ORES) ? new ItemStack(Items.COPPER_INGOT)
                                        : new ItemStack(Items.IRON_INGOT);
                        ItemEntity e = new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5, ingot);
                        sl.addFreshEntity(e);
                    }
                }
            }

            // ── #31 ── xp + luck on ore or amethyst ──────────
            if (mask.has(31)) {
                if (state.is(net.neoforged.neoforge.common.Tags.Blocks.ORES)
                        || state.is(Blocks.AMETHYST_CLUSTER) || state.is(Blocks.AMETHYST_BLOCK)) {
                    player.giveExperiencePoints(4);
                    player.addEffect(new MobEffectInstance(MobEffects.LUCK, 200, 0, true, false));
                }
            }

            // ── #42 ── ore mining -> xp, food every 8 ores, nearby ore highlight ─
            if (mask.has(42)) {
                if (state.is(Tags.Blocks.ORES)) {
                    player.giveExperiencePoints(3);
                    // The counter only advances while #42 is active. Every 8th ore feeds the
                    // player, then the count restarts at 0.
                    st.oreMinedCounter++;
                    if (st.oreMinedCounter >= 8) {
                        st.oreMinedCounter = 0;
                        player.getFoodData().eat(1, 0.4f);
                    }
                    // Mark other ores nearby with particles
                    for (BlockPos scan : BlockPos.betweenClosed(pos.offset(-6, -4, -6), pos.offset(6, 4, 6))) {
                        if (!scan.equals(pos) && sl.getBlockState(scan).is(Tags.Blocks.ORES)) {
                            PixelFx.send(sl, ParticleTypes.END_ROD,
                                    scan.getX()+0.5, scan.getY()+0.5, scan.getZ()+0.5,
                                    2, 0.15, 0.15, 0.15, 0.0);
                        }
                    }
                }
            }

            // ── #43 ── log break -> haste, sapling replant + drop pull ─────────────
            if (mask.has(43)) {
                if (state.is(BlockTags.LOGS)) {
                    player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 100, 1, true, false));
                    // plant a sapling if left on grass/dirt + pull nearby drops to player
                    var soil = sl.getBlockState(pos.below());
                    if (soil.is(Blocks.GRASS_BLOCK) || soil.is(Blocks.DIRT)
                            || soil.is(Blocks.PODZOL) || soil.is(Blocks.MOSS_BLOCK)) {
                        if (sl.random.nextInt(100) < 55) {
                            final var sapling = saplingForLog(state);
                            // The event position is copied because the lambda runs on a later
                            // tick. The soil check above is not repeated when the task runs.
                            final BlockPos targetPos = pos.immutable();
                            // Runs 2 ticks after the break
                            TestProcedure.schedule(sl, TestProcedure.currentTick(sl) + 2, () -> {
                                if (sl.getBlockState(targetPos).isAir()) {
                                    sl.setBlockAndUpdate(targetPos, sapling);
                                    PixelFx.send(sl, ParticleTypes.HAPPY_VILLAGER,
                                            targetPos.getX()+0.5, targetPos.getY()+0.5, targetPos.getZ()+0.5,
                                            6, 0.25, 0.25, 0.25, 0.02);
                                }
                                // Teleport all nearby item entities to the player
                                java.util.List<ItemEntity> nearby = sl.getEntitiesOfClass(ItemEntity.class,
                                        new net.minecraft.world.phys.AABB(targetPos).inflate(7.0));
                                for (ItemEntity ie : nearby) {
                                    // The player reference is captured at break time and may have
                                    // died by the time the task runs. Every item entity within 7
                                    // blocks is pulled, not only the drops from this log.
                                    if (ie.isAlive() && player.isAlive()) {
                                        ie.teleportTo(player.getX(), player.getY()+0.5, player.getZ());
                                        ie.setNoPickUpDelay();
                                    }
                                }
                            });
                        }
                    }
                }
            }

            // ── #44 ── mature crop -> food, neighbour growth + rare golden drop
            if (mask.has(44)) {
                if (state.getBlock() instanceof CropBlock cb) {
                    if (cb.isMaxAge(state)) {
                        // 4% chance to drop a golden carrot (1 in 5 of those a golden apple)
                        if (sl.random.nextInt(100) < 4) {
                            // A 4% gate followed by a 1-in-5 split gives a 0.8% chance of a golden
                            // apple and 3.2% of a golden carrot.
                            ItemStack cosmic = new ItemStack(sl.random.nextInt(5) == 0
                                    ? net.minecraft.world.item.Items.GOLDEN_APPLE
                                    : net.minecraft.world.item.Items.GOLDEN_CARROT);
                            sl.addFreshEntity(new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5, cosmic));
                        }
                        player.getFoodData().eat(1, 0.5f);
                        // Advance neighbouring crops by one growth stage
                        for (BlockPos adj : BlockPos.betweenClosed(pos.offset(-1, 0, -1), pos.offset(1, 0, 1))) {
                            // Covers the 8 neighbours on the same Y level. The broken crop itself
                            // is skipped.
                            if (adj.equals(pos)) continue;
                            BlockState adjState = sl.getBlockState(adj);
                            if (adjState.getBlock() instanceof CropBlock adjCrop && !adjCrop.isMaxAge(adjState)) {
                                sl.setBlockAndUpdate(adj,
                                        adjCrop.getStateForAge(Math.min(adjCrop.getMaxAge(), adjCrop.getAge(adjState) + 1)));
                                PixelFx.send(sl, ParticleTypes.HAPPY_VILLAGER,
                                        adj.getX()+0.5, adj.getY()+0.4, adj.getZ()+0.5,
                                        3, 0.2, 0.1, 0.2, 0.01);
                            }
                        }
                    }
                }
            }

            // ── #76 ── shovel block -> speed + resistance, gravel bonus ──
            if (mask.has(76)) {
                if (state.is(BlockTags.MINEABLE_WITH_SHOVEL)) {
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 80, 1, true, false));
                    player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 80, 0, true, false));
                    if (state.is(Blocks.GRAVEL) && sl.random.nextInt(100) < 30) {
                        // Drops a stack of 2, either flint or iron nuggets, each on a 50/50 draw.
                        ItemStack flintOrIron = new ItemStack(sl.random.nextBoolean() ? Items.FLINT : Items.IRON_NUGGET, 2);
                        sl.addFreshEntity(new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5, flintOrIron));
                    }
                }
            }


            // ── #103 ── tool repair + rare diamond/emerald drop ──
            if (mask.has(103)) {
                ItemStack heldTool = player.getMainHandItem();
                if (heldTool.isDamageableItem() && heldTool.getDamageValue() > 0
                        && sl.random.nextInt(100) < 80) {
                    // Runs on every block break, not just stone or ore, and repairs by at most 1.
                    heldTool.setDamageValue(Math.max(0, heldTool.getDamageValue() - 1));
                }
                // Checks the helmet slot, not the held tool.
                if (state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(net.neoforged.neoforge.common.Tags.Blocks.ORES)) {
                    // nextInt(250) < 3 succeeds for 0, 1 and 2, which is a 1.2% chance.
                    if (sl.random.nextInt(250) < 3) {
                        ItemStack gem = new ItemStack(sl.random.nextBoolean() ? Items.DIAMOND : Items.EMERALD);
                        sl.addFreshEntity(new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5, gem));
                        EnchantmentParticleFX.burstOnEntity(player, net.minecraft.core.particles.ParticleTypes.TOTEM_OF_UNDYING, 12, 0.35, 0.08);
                    }
                }
            }

            // ── #106 ── ore -> xp ───────
            if (mask.has(106)) {
                // XP rewards on ore stack across combos. With #31, #42, #106, #129, #154, #226,
                // #228 and #303 all active, one ore gives 4+3+3+3+6+3+4+2 = 28 points.
                if (state.is(Tags.Blocks.ORES)) player.giveExperiencePoints(3);
            }

            // Main-hand tool, used by the combos below
            ItemStack heldTool = player.getMainHandItem();

            // ── #111 ── log break -> food + speed ───────────
            if (mask.has(111)) {
                if (state.is(BlockTags.LOGS)) {
                    player.getFoodData().eat(1, 0.3f);
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 100, 0, true, false));
                }
            }

            // ── #112 ── mining underground -> night vision ──
            if (mask.has(112)) {
                if (!sl.canSeeSky(pos)) {
                    player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 240, 0, true, false));
                }
            }

            // ── #115 ── mature crop -> food ──
            if (mask.has(115)) {
                if (state.getBlock() instanceof CropBlock cb) {
                    if (cb.isMaxAge(state)) {
                        player.getFoodData().eat(1, 0.4f);
                    }
                }
            }

            // ── #116 ── sand/gravel/mud/clay -> panning loot chance ─────────
            if (mask.has(116)) {
                if (state.is(BlockTags.SAND) || state.is(Blocks.GRAVEL) || state.is(Blocks.MUD) || state.is(Blocks.CLAY)) {
                    if (sl.random.nextInt(100) < 18) {
                        // A 50/50 draw between 2 gold nuggets and 1 raw iron, after the 18% gate.
                        ItemStack panLoot = sl.random.nextBoolean()
                                ? new ItemStack(Items.GOLD_NUGGET, 2)
                                : new ItemStack(Items.RAW_IRON, 1);
                        sl.addFreshEntity(new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5, panLoot));
                    }
                }
            }

            // ── #129 ── ore -> xp + tool repair ───────
            if (mask.has(129)) {
                if (state.is(Tags.Blocks.ORES)) {
                    player.giveExperiencePoints(3);
                    if (heldTool.isDamageableItem() && heldTool.getDamageValue() > 0) {
                        heldTool.setDamageValue(Math.max(0, heldTool.getDamageValue()-1));
                    }
                }
            }

            // ── #135 ── shovel block with shovel -> buffs + knockback ring ──────
            if (mask.has(135)) {
                if (state.is(BlockTags.MINEABLE_WITH_SHOVEL)
                        && heldTool.getItem() instanceof ShovelItem) {
                    player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 100, 1, true, false));
                    player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 0, true, false));
                    // Push nearby non-friendly mobs away from the player
                    for (net.minecraft.world.entity.Mob m : sl.getEntitiesOfClass(
                            net.minecraft.world.entity.Mob.class, player.getBoundingBox().inflate(3.0))) {
                        // Friendly summons are never pushed. Every other Mob within 3 blocks of
                        // the player's box is pushed.
                        if (isFriendlySummon(m, player)) continue;
                        net.minecraft.world.phys.Vec3 away = m.position().subtract(player.position());
                        // Mobs within 0.1 blocks of the player are skipped, because normalising a
                        // near-zero vector gives no usable direction.
                        if (away.lengthSqr() > 0.01) {
                            m.setDeltaMovement(away.normalize().scale(0.5).add(0, 0.18, 0));
                            // Setting hurtMarked makes the server send the new velocity to
                            // clients. Without it, the push would not show up client-side.
                            m.hurtMarked = true;
                        }
                    }
                }
            }

            // ── #149 ── ore mining -> enemy reveal + dig speed ──
            if (mask.has(149)) {
                if (state.is(Tags.Blocks.ORES)) {
                    // Glowing is given to every non-friendly Mob within 12 blocks, hostile or not.
                    player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 100, 1, true, false));
                    // Briefly reveal nearby enemies
                    for (var nearby : sl.getEntitiesOfClass(net.minecraft.world.entity.Mob.class,
                            player.getBoundingBox().inflate(12.0))) {
                        if (isFriendlySummon(nearby, player)) continue;
                        nearby.addEffect(new MobEffectInstance(MobEffects.GLOWING, 120, 0));
                    }
                }
            }

            // ── #154 ── ore -> xp, regeneration + smelted ingot chance
            if (mask.has(154)) {
                if (state.is(Tags.Blocks.ORES)) {
                    player.giveExperiencePoints(6);
                    player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 80, 0, true, false));
                    // 30% chance to drop a smelted ingot when ore broken
                    if (sl.random.nextInt(100) < 30) {
                        // Any ore not tagged as gold ore yields an iron ingot, copper ore
                        // included.
                        ItemStack i154 = state.is(net.minecraft.tags.BlockTags.GOLD_ORES) ? new ItemStack(Items.GOLD_INGOT) : new ItemStack(Items.IRON_INGOT);
                        sl.addFreshEntity(new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5, i154));
                    }
                }
            }

            // ── #180 ── ore -> tool repair, resistance + bonus drop chance ──
            if (mask.has(180)) {
                if (state.is(Tags.Blocks.ORES)) {
                    // Tool repair: ore mined -> repair held tool by 2
                    if (heldTool.isDamageableItem() && heldTool.getDamageValue() > 0) {
                        heldTool.setDamageValue(Math.max(0, heldTool.getDamageValue()-2));
                    }
                    player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 1, true, false));
                    // 35% chance to drop raw gold, emerald or diamond
                    if (sl.random.nextInt(100) < 35) {
                        // r180 ranges 0–9: 0–5 give raw gold, 6–8 an emerald and 9 a diamond.
                        // Combined with the 35% gate, that is 21%, 10.5% and 3.5%.
                        int r180 = sl.random.nextInt(10);
                        ItemStack bonus = r180 < 6 ? new ItemStack(Items.RAW_GOLD)
                                       : r180 < 9 ? new ItemStack(Items.EMERALD)
                                       : new ItemStack(Items.DIAMOND);
                        sl.addFreshEntity(new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5, bonus));
                    }
                }
            }


            // ── #193 ── ore -> smelted ingot chance ──────────
            if (mask.has(193)) {
                if (state.is(Tags.Blocks.ORES) && sl.random.nextInt(100) < 40) {
                    final BlockPos finalBp = pos;
                    ItemStack got = state.is(net.minecraft.tags.BlockTags.GOLD_ORES) ? new ItemStack(Items.GOLD_INGOT) : new ItemStack(Items.IRON_INGOT);
                    sl.addFreshEntity(new ItemEntity(sl, finalBp.getX()+0.5, finalBp.getY()+0.5, finalBp.getZ()+0.5, got));
                }
            }

            // ── #220 .. #303 ── combos sharing the ore/crop/description checks ──
            {
                boolean isOre333 = state.is(Tags.Blocks.ORES);
                // Unlike #6 and #18, this only counts crops at their maximum age, and it is shared
                // by every mature-crop combo in this block.
                boolean isCrop333 = state.getBlock() instanceof net.minecraft.world.level.block.CropBlock cb333 && cb333.isMaxAge(state);
                // This is a plain substring match on the description id, so any block whose id
                // contains "sand", "dirt" or "gravel" qualifies, sandstone included.
                String blkDesc333 = state.getBlock().getDescriptionId();

                // ── #220 ── ore -> haste + pull nearby drops ──────────────────
                if (mask.has(220) && isOre333) {
                    player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 60, 0, true, false));
                    java.util.List<ItemEntity> mag = sl.getEntitiesOfClass(ItemEntity.class,
                        new net.minecraft.world.phys.AABB(pos).inflate(3.5));
                    // Moves item entities within 3.5 blocks of the broken ore. Unlike #43, the
                    // pickup delay is left unchanged.
                    for (ItemEntity ie : mag) ie.moveTo(player.getX(), player.getY() + 0.3, player.getZ());
                }

                // ── #222 ── ore/stone → 20% flint or coal ───────────
                if (mask.has(222) && (isOre333 || state.is(Blocks.STONE) || state.is(Blocks.DEEPSLATE))) {
                    if (sl.random.nextInt(100) < 20) {
                        ItemStack extra = new ItemStack(sl.random.nextBoolean() ? Items.FLINT : Items.COAL);
                        sl.addFreshEntity(new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5, extra));
                    }
                }

                // ── #223 ── speed + bonus item on excavation ──
                if (mask.has(223) && (blkDesc333.contains("dirt") || blkDesc333.contains("sand") || blkDesc333.contains("gravel"))) {
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 0, true, false));
                    if (sl.random.nextInt(100) < 15)
                        sl.addFreshEntity(new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5, new ItemStack(Items.IRON_NUGGET)));
                }

                // ── #226 ── xp + helmet repair on ore mine ────────────
                if (mask.has(226) && isOre333) {
                    player.giveExperiencePoints(3);
                    ItemStack helm = player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD);
                    if (helm.isDamageableItem() && helm.getDamageValue() > 0) {
                        // The damage value is checked to be above 0, so subtracting 1 cannot go
                        // negative.
                        helm.setDamageValue(helm.getDamageValue() - 1);
                    }
                }

                // ── #227 ── any block → haste + small saturation chance ─
                if (mask.has(227)) {
                    player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 80, 0, true, false));
                    if (sl.random.nextInt(100) < 10) player.getFoodData().eat(0, 0.25f);
                }

                // ── #228 ── ore → haste, xp + raw ore chance ────────────────
                if (mask.has(228) && isOre333) {
                    player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 60, 1, true, false));
                    player.giveExperiencePoints(4);
                    if (sl.random.nextInt(100) < 15)
                        sl.addFreshEntity(new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5,
                            new ItemStack(sl.random.nextBoolean() ? Items.RAW_IRON : Items.RAW_COPPER)));
                }

                // ── #229 ── every 8th block → repair both hands by 2 ─────────
                if (mask.has(229)) {
                    // Stored in the player's persistent data, so the count survives between
                    // sessions. Breaks 1 to 7 store 1 to 7, and the 8th repairs and stores 0.
                    int cnt229 = player.getPersistentData().getInt("slb_c229_cnt") + 1;
                    if (cnt229 >= 8) { cnt229 = 0;
                        ItemStack mh229 = player.getMainHandItem();
                        if (mh229.isDamageableItem() && mh229.getDamageValue() > 0)
                            mh229.setDamageValue(Math.max(0, mh229.getDamageValue()-2));
                        ItemStack oh229 = player.getOffhandItem();
                        if (oh229.isDamageableItem() && oh229.getDamageValue() > 0)
                            oh229.setDamageValue(Math.max(0, oh229.getDamageValue()-2));
                    }
                    // This is written on every counted break, including the reset, so the next
                    // break restarts at 1.
                    player.getPersistentData().putInt("slb_c229_cnt", cnt229);
                }

                // ── #230 ── farming speed + bonus seed ───────────
                if (mask.has(230) && (isCrop333 || isWeedPlant(state))) {
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 0, true, false));
                    if (sl.random.nextInt(100) < 15)
                        sl.addFreshEntity(new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5,
                            new ItemStack(Items.WHEAT_SEEDS)));
                }

                // ── #231 ── mature crop → xp + wheat chance ─────────
                if (mask.has(231) && isCrop333) {
                    player.giveExperiencePoints(1);
                    // 20% chance of an extra wheat
                    if (sl.random.nextInt(100) < 20) {
                        sl.addFreshEntity(new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5,
                            new ItemStack(Items.WHEAT)));
                    }
                }

                // ── #232 ── mature crop → food + bone meal chance ─────────
                if (mask.has(232) && isCrop333) {
                    player.getFoodData().eat(1, 0.15f);
                    if (sl.random.nextInt(100) < 20)
                        sl.addFreshEntity(new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5,
                            new ItemStack(Items.BONE_MEAL)));
                }

                // ── #233 ── mature crop → carrot/potato chance ──────────
                if (mask.has(233) && isCrop333) {
                    if (sl.random.nextInt(100) < 25)
                        sl.addFreshEntity(new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5,
                            new ItemStack(sl.random.nextBoolean() ? Items.CARROT : Items.POTATO)));
                }

                // ── #236 ── mature crop → saturation ───────────
                if (mask.has(236) && isCrop333) {
                    player.getFoodData().eat(0, 0.3f);
                }

                // ── #238 ── daytime harvest → haste + yield boost ─────────────────
                if (mask.has(238) && isCrop333 && sl.isDay()) {
                    player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 80, 0, true, false));
                    if (sl.random.nextInt(100) < 35)
                        sl.addFreshEntity(new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5,
                            new ItemStack(Items.WHEAT, 2)));
                }

                // ── #303 ── ore → 2 xp ──────
                if (mask.has(303)) {
                    if (isOre333) player.giveExperiencePoints(2);
                }

            }

            // ── #203 ── ore → diamond/emerald chance ─────────────────────────
            if (mask.has(203)) {
                if (state.is(net.neoforged.neoforge.common.Tags.Blocks.ORES) && sl.random.nextInt(100) < 25) {
                    ItemStack gem203 = new ItemStack(sl.random.nextBoolean() ? Items.DIAMOND : Items.EMERALD);
                    sl.addFreshEntity(new ItemEntity(sl, pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5, gem203));
                }
            }

        } catch (Throwable t) {
            // Throwable is caught so a failing combo never escapes into the break event. Every
            // combo after the failing one is skipped for this break.
            guard("onBlockBreak", t);
        }
    }

    /** Maps a log BlockState to its matching sapling, defaulting to oak. */
    private static BlockState saplingForLog(BlockState log) {
        if (log.is(Blocks.SPRUCE_LOG))       return Blocks.SPRUCE_SAPLING.defaultBlockState();
        if (log.is(Blocks.BIRCH_LOG))        return Blocks.BIRCH_SAPLING.defaultBlockState();
        if (log.is(Blocks.JUNGLE_LOG))       return Blocks.JUNGLE_SAPLING.defaultBlockState();
        if (log.is(Blocks.ACACIA_LOG))       return Blocks.ACACIA_SAPLING.defaultBlockState();
        if (log.is(Blocks.DARK_OAK_LOG))     return Blocks.DARK_OAK_SAPLING.defaultBlockState();
        if (log.is(Blocks.CHERRY_LOG))       return Blocks.CHERRY_SAPLING.defaultBlockState();
        // Any log not listed above falls through to oak, including stripped logs and types with no
        // matching branch.
        return Blocks.OAK_SAPLING.defaultBlockState();
    }

}
