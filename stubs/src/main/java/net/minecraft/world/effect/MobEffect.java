// Stand-in for Minecraft's MobEffect: a kind of status effect, named by its registry path.
package net.minecraft.world.effect;

public record MobEffect(String name) {}
