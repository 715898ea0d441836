// Stand-in for Minecraft's StructureTemplateManager: the server's reader of structure templates.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.nbt.CompoundTag;

public class StructureTemplateManager {
	public StructureTemplate readStructure(CompoundTag tag) {
		StructureTemplate template = new StructureTemplate();
		template.load(tag);
		return template;
	}
}
