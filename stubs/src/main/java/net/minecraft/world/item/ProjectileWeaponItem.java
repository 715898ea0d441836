// Stand-in for Minecraft's ProjectileWeaponItem: a weapon that shoots projectiles.
package net.minecraft.world.item;

public class ProjectileWeaponItem extends Item {}
