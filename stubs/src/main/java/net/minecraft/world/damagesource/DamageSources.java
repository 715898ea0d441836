// Stand-in for Minecraft's DamageSources: builds the damage sources of a level, by damage type.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;

public class DamageSources {
	/**
	 * A fresh source each call; the game's DamageSources keeps one shared instance for generic,
	 * magic and the other entity-free types, so identity checks differ here.
	 */
	public DamageSource generic() {
		return new DamageSource("generic", null, null);
	}

	public DamageSource magic() {
		return new DamageSource("magic", null, null);
	}

	public DamageSource onFire() {
		return new DamageSource("on_fire", null, null);
	}

	public DamageSource indirectMagic(Entity source, @Nullable Entity causing) {
		return new DamageSource("indirect_magic", causing, source);
	}

	public DamageSource playerAttack(Player player) {
		return new DamageSource("player_attack", player, player);
	}

	public DamageSource mobAttack(LivingEntity mob) {
		return new DamageSource("mob_attack", mob, mob);
	}

	public DamageSource arrow(AbstractArrow arrow, @Nullable Entity owner) {
		return new DamageSource("arrow", owner, arrow);
	}

	public DamageSource lightningBolt() {
		return new DamageSource("lightning_bolt", null, null);
	}

	public DamageSource flyIntoWall() {
		return new DamageSource("fly_into_wall", null, null);
	}

	public DamageSource drown() {
		return new DamageSource("drown", null, null);
	}

	public DamageSource dragonBreath() {
		return new DamageSource("dragon_breath", null, null);
	}

	public DamageSource thorns(Entity source) {
		return new DamageSource("thorns", source, source);
	}

	public DamageSource trident(Entity trident, @Nullable Entity owner) {
		return new DamageSource("trident", owner, trident);
	}
}
