// Stand-in for NeoForge's RenderLevelStageEvent, fired while a frame renders the level, once for each stage. The
// stand-in renderer is a recording one (no window, no OpenGL; see MultiBufferSource).
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.neoforged.bus.api.Event;

public class RenderLevelStageEvent extends Event {
	private final Stage stage;
	private final PoseStack poseStack;
	private final DeltaTracker partialTick;
	private final Camera camera;

	public RenderLevelStageEvent(Stage stage, PoseStack poseStack, DeltaTracker partialTick, Camera camera) {
		this.stage = stage;
		this.poseStack = poseStack;
		this.partialTick = partialTick;
		this.camera = camera;
	}

	public Stage getStage() {
		return stage;
	}

	/** Holds the camera's view rotation: what is drawn relative to the camera's position goes through it. */
	public PoseStack getPoseStack() {
		return poseStack;
	}

	public DeltaTracker getPartialTick() {
		return partialTick;
	}

	public Camera getCamera() {
		return camera;
	}

	/** The stages a frame renders, in the order it renders them. */
	public enum Stage {
		AFTER_PARTICLES,
		AFTER_WEATHER
	}
}
