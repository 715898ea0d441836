// Stand-in for Minecraft's SoundEvent, named by its registry path.
package net.minecraft.sounds;

public record SoundEvent(String name) {}
