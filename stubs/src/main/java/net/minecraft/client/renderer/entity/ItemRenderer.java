// Stand-in for Minecraft's ItemRenderer: draws an item's model. The stand-in has no item models (and its textures are
// blank), so each item's model has no quads and drawing it draws nothing; the mixins the mod injects at the end of
// render run there (see standin.Mixins).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import standin.Mixins;

public class ItemRenderer {
	private final Map<Item, BakedModel> models = new HashMap<>();

	/** The item's model, one for each item, with its item/<name> sprite. */
	public BakedModel getModel(ItemStack stack, @Nullable Level level, @Nullable LivingEntity entity, int seed) {
		return models.computeIfAbsent(stack.getItem(), item -> {
			String id = item.getDescriptionId();
			ResourceLocation sprite =
					ResourceLocation.fromNamespaceAndPath("minecraft", "item/" + id.substring(id.lastIndexOf('.') + 1));
			return SimpleBakedModel.empty(RenderType.cutout(),
					Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(sprite));
		});
	}

	/** Draws the stack's model (the stand-in's have no quads) as the display context shows it. */
	public void render(ItemStack stack, ItemDisplayContext displayContext, boolean leftHand, PoseStack poseStack,
			MultiBufferSource bufferSource, int packedLight, int packedOverlay, BakedModel model) {
		Mixins.tail(ItemRenderer.class, "render", stack, displayContext, leftHand, poseStack, bufferSource, packedLight,
				packedOverlay, model);
	}
}
