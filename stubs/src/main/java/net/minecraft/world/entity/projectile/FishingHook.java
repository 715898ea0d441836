// Stand-in for Minecraft's FishingHook: the hook a player casts. It flies under gravity until it hooks a living thing,
// lands on a block or floats in water; floating, a fish bites now and then (waits drawn from the level's random) with
// a splash.
// Reeled in during a bite it catches a raw cod: ItemFishedEvent fires and, unless it is cancelled, the catch and an
// experience orb appear at the hook and by the player.
package net.minecraft.world.entity.projectile;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;

public class FishingHook extends Projectile {
	@Nullable
	private Entity hookedIn;
	private boolean stopped;
	private int timeUntilBite;
	private int nibble;

	/** Cast from the player's eyes along its look. */
	public FishingHook(Player player, Level level) {
		super(EntityType.FISHING_BOBBER, level);
		setOwner(player);
		width = 0.25f;
		height = 0.25f;
		setPos(player.getX(), player.getEyeY(), player.getZ());
		setDeltaMovement(player.getLookAngle().scale(0.6));
		player.fishing = this;
	}

	@Nullable
	public Entity getHookedIn() {
		return hookedIn;
	}

	@Override
	public void tick() {
		super.tick();
		if (!(getOwner() instanceof Player player) || player.fishing != this || !player.isAlive()
				|| distanceToSqr(player) > 32 * 32) {
			discard();
			return;
		}
		if (hookedIn != null) {
			if (hookedIn.isRemoved()) {
				hookedIn = null;
			} else {
				setPos(hookedIn.getX(), hookedIn.getY() + hookedIn.getBbHeight() * 0.8, hookedIn.getZ());
			}
			return;
		}
		if (level().getBlockState(BlockPos.containing(position())).is(Blocks.WATER)) {
			stopped = true;
			setDeltaMovement(Vec3.ZERO);
			if (nibble > 0) {
				nibble--;
			} else if (timeUntilBite > 0) {
				if (--timeUntilBite == 0) {
					nibble = 20 + level().random.nextInt(21);
					level().playSound(null, getX(), getY(), getZ(), SoundEvents.FISHING_BOBBER_SPLASH,
							SoundSource.PLAYERS, 0.25f, 1);
				}
			} else {
				timeUntilBite = 100 + level().random.nextInt(500);
			}
			return;
		}
		if (stopped) {
			return;
		}
		Vec3 next = position().add(getDeltaMovement());
		for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(1))) {
			if (e != player && e.isAlive() && e.getBoundingBox().inflate(0.3).contains(next.x, next.y, next.z)) {
				hookedIn = e;
				return;
			}
		}
		if (level().getBlockState(BlockPos.containing(next)).blocksMotion()) {
			stopped = true;
			setDeltaMovement(Vec3.ZERO);
			return;
		}
		setPos(next.x, next.y, next.z);
		setDeltaMovement(getDeltaMovement().scale(0.92).add(0, -0.03, 0));
	}

	/** Reeled in with the rod: pulls a hooked entity toward the player, or lands the fish biting. */
	public void retrieve(ItemStack rod) {
		Player player = (Player) getOwner();
		if (hookedIn != null) {
			hookedIn.setDeltaMovement(player.position().subtract(hookedIn.position()).scale(0.1));
		} else if (nibble > 0) {
			List<ItemStack> drops = new ArrayList<>(List.of(new ItemStack(Items.COD)));
			if (!NeoForge.EVENT_BUS.post(new ItemFishedEvent(drops, this)).isCanceled()) {
				for (ItemStack drop : drops) {
					ItemEntity caught = new ItemEntity(level(), getX(), getY(), getZ(), drop);
					caught.setDeltaMovement(player.position().subtract(position()).scale(0.1));
					level().addFreshEntity(caught);
				}
				level().addFreshEntity(new ExperienceOrb(level(), player.getX(), player.getY() + 0.5, player.getZ() + 0.5,
						1 + level().random.nextInt(6)));
			}
		}
		discard();
		player.fishing = null;
	}
}
