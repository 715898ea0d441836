// Stand-in for Minecraft's AttributeInstance: one attribute of an entity, with its base value.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
	private double baseValue;

	public AttributeInstance(double baseValue) {
		this.baseValue = baseValue;
	}

	/** The stand-in's items carry no attribute modifiers, so the value is the base value. */
	public double getValue() {
		return baseValue;
	}

	public void setBaseValue(double baseValue) {
		this.baseValue = baseValue;
	}
}
