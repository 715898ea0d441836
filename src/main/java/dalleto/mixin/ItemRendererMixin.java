/*
 * Mixin into the game's ItemRenderer. After each run of its render method, it passes the stack,
 * display context, hand flag, pose stack, buffers, packed light and baked model to
 * WeaponBladeVisualRenderer.renderWeaponOverlays. The packed overlay value is not forwarded.
 */
package dalleto.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dalleto.client.WeaponBladeVisualRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws the blade overlay of lucky effect weapons once the game has drawn the item. */
@Mixin(ItemRenderer.class)
public class ItemRendererMixin {
    /**
     * TAIL injects just before render returns, so the overlay is queued after the item itself,
     * using the pose stack as render leaves it.
     */
    @Inject(method = "render", at = @At("TAIL"))
    private void deep_lucky_block$renderBladeOverlays(ItemStack stack, ItemDisplayContext displayContext,
                                                      boolean leftHand, PoseStack poseStack,
                                                      MultiBufferSource bufferSource, int packedLight,
                                                      int packedOverlay, BakedModel model, CallbackInfo ci) {
        WeaponBladeVisualRenderer.renderWeaponOverlays(stack, displayContext, leftHand, poseStack, bufferSource,
                packedLight, model);
    }
}
