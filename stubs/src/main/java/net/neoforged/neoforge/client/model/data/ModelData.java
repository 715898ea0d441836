// Stand-in for NeoForge's ModelData: extra data a block's model may take from the world when it is drawn. The
// stand-in's models take none.
package net.neoforged.neoforge.client.model.data;

public final class ModelData {
	public static final ModelData EMPTY = new ModelData();

	private ModelData() {}
}
