// Stand-in for Minecraft's GameRenderer: loads the shaders and renders each frame of the level from the main camera.
// It is a recording stand-in, with no window and no OpenGL: a frame fires RenderLevelStageEvent for each stage, and
// what is drawn meanwhile is recorded by the client's buffer source (see MultiBufferSource); the player's held items
// follow, through the ItemRenderer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Quaternionf;

public class GameRenderer {
	private static ShaderInstance rendertypeLightningShader;
	private static ShaderInstance rendertypeSolidShader;
	private static ShaderInstance rendertypeCutoutShader;
	private final Minecraft minecraft;
	private final Camera mainCamera = new Camera();

	public GameRenderer(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	/** The game's own core shaders, loaded before the mods' (the stand-in has no files for them). */
	private static ShaderInstance rendertypeEntityTranslucentShader;

	public static ShaderInstance getRendertypeEntityTranslucentShader() {
		return rendertypeEntityTranslucentShader;
	}

	/**
	 * Loads the game's own shaders, fires RegisterShadersEvent on the mod bus, then hands each shader registered to
	 * its callback. A shader that fails to load fails the whole load (its exception goes on), and then no callback runs.
	 */
	public void reloadShaders(ResourceProvider provider, IEventBus modBus) {
		rendertypeEntityTranslucentShader =
				new ShaderInstance("minecraft:rendertype_entity_translucent", DefaultVertexFormat.NEW_ENTITY);
		rendertypeLightningShader = new ShaderInstance("minecraft:rendertype_lightning", DefaultVertexFormat.POSITION_COLOR);
		rendertypeSolidShader = new ShaderInstance("minecraft:rendertype_solid", DefaultVertexFormat.BLOCK);
		rendertypeCutoutShader = new ShaderInstance("minecraft:rendertype_cutout", DefaultVertexFormat.BLOCK);
		List<Map.Entry<ShaderInstance, Consumer<ShaderInstance>>> loaded = new ArrayList<>();
		modBus.post(new RegisterShadersEvent(provider, loaded));
		loaded.forEach(shader -> shader.getValue().accept(shader.getKey()));
	}

	public static ShaderInstance getRendertypeLightningShader() {
		return rendertypeLightningShader;
	}

	public static ShaderInstance getRendertypeSolidShader() {
		return rendertypeSolidShader;
	}

	public static ShaderInstance getRendertypeCutoutShader() {
		return rendertypeCutoutShader;
	}

	/**
	 * The client's player's held items in first person, drawn after the level with a pose of their own: the main hand
	 * on the right, the off hand on the left.
	 */
	private void renderItemInHand(MultiBufferSource.BufferSource buffers) {
		LocalPlayer player = minecraft.player;
		ItemRenderer itemRenderer = minecraft.getItemRenderer();
		int light = LevelRenderer.getLightColor(minecraft.level, BlockPos.containing(player.getEyePosition()));
		for (InteractionHand hand : InteractionHand.values()) {
			ItemStack stack = player.getItemInHand(hand);
			if (stack.isEmpty()) {
				continue;
			}
			boolean leftHand = hand == InteractionHand.OFF_HAND;
			PoseStack poseStack = new PoseStack();
			poseStack.translate(leftHand ? -0.56F : 0.56F, -0.52F, -0.72F);
			itemRenderer.render(stack,
					leftHand ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND : ItemDisplayContext.FIRST_PERSON_RIGHT_HAND,
					leftHand, poseStack, buffers, light, OverlayTexture.NO_OVERLAY,
					itemRenderer.getModel(stack, minecraft.level, player, player.getId()));
		}
	}

	/**
	 * A frame of the level seen by the client's player, then the open screen at the mouse; the buffer source records
	 * what it draws.
	 */
	public void render(DeltaTracker deltaTracker) {
		if (minecraft.level == null || minecraft.player == null) {
			return;
		}
		minecraft.levelRenderer.rebuildDirtySections();
		mainCamera.setup(minecraft.player);
		MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
		buffers.drawn.clear();
		buffers.gui.clear();
		// The view rotation: what is drawn relative to the camera's position turns into the camera's axes.
		PoseStack poseStack = new PoseStack();
		poseStack.mulPose(mainCamera.rotation().conjugate(new Quaternionf()));
		for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
			buffers.stage = stage;
			NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, deltaTracker, mainCamera));
		}
		buffers.stage = null;
		renderItemInHand(buffers);
		buffers.endBatch();
		if (minecraft.screen != null) {
			Window window = minecraft.getWindow();
			int mouseX = (int) (minecraft.mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth());
			int mouseY = (int) (minecraft.mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight());
			minecraft.screen.render(new GuiGraphics(minecraft, buffers), mouseX, mouseY,
					deltaTracker.getGameTimeDeltaPartialTick(false));
		}
	}
}
