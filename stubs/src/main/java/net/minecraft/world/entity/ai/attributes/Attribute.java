// Stand-in for Minecraft's Attribute: a kind of entity stat, named by its registry path.
package net.minecraft.world.entity.ai.attributes;

public record Attribute(String name) {}
