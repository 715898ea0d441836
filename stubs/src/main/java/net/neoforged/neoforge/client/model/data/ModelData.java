// Stand-in for NeoForge's ModelData: extra data a block entity hands its model (the stand-in's models use none).
package net.neoforged.neoforge.client.model.data;

public final class ModelData {
	public static final ModelData EMPTY = new ModelData();

	private ModelData() {}
}
