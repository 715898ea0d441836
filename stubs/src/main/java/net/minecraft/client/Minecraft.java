// Stand-in for Minecraft's Minecraft: the client. The stand-in host starts it beside its server for the host's
// player, as in single player: it loads the shaders, holds the client level and the client's player, ticks
// (ClientTickEvent.Pre and Post around the level's entity ticks) and renders a frame after each tick. Its renderer
// is a recording stand-in, with no window and no OpenGL (see GameRenderer and MultiBufferSource).
package net.minecraft.client;

import javax.annotation.Nullable;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
	private static Minecraft instance;

	@Nullable
	public ClientLevel level;
	@Nullable
	public LocalPlayer player;
	public final GameRenderer gameRenderer = new GameRenderer(this);
	public final Options options = new Options();
	private final RenderBuffers renderBuffers = new RenderBuffers();
	private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
	/** The stand-in renders each frame the moment a tick ends, so its partial tick is 0. */
	private final DeltaTracker timer = runsNormally -> 0f;
	/** The game is paused: the client's level stops, and so does the single-player server (see the host). */
	public boolean pause;
	@Nullable
	private ServerPlayer serverPlayer;

	public Minecraft() {
		instance = this;
	}

	public static Minecraft getInstance() {
		return instance;
	}

	public RenderBuffers renderBuffers() {
		return renderBuffers;
	}

	public boolean isPaused() {
		return pause;
	}

	public DeltaTracker getTimer() {
		return timer;
	}

	public BlockRenderDispatcher getBlockRenderer() {
		return blockRenderer;
	}

	/** Joins the server's world as its player: the client level and the client's player in it. */
	public void join(ServerPlayer serverPlayer) {
		this.serverPlayer = serverPlayer;
		level = new ClientLevel(serverPlayer.level().registryAccess());
		player = new LocalPlayer(level);
		followServerPlayer();
		level.addEntity(player);
	}

	/** One client tick, then one frame. */
	public void runTick() {
		tick();
		gameRenderer.render(timer);
	}

	public void tick() {
		NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
		if (level != null && !pause) {
			followServerPlayer();
			handleKeybinds();
			level.tick();
			level.tickEntities();
		}
		NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
	}

	/**
	 * The client's player takes the position and rotation the server has for it, and holds what the server's player
	 * holds (the stand-in shares the stacks instead of sending copies).
	 */
	private void followServerPlayer() {
		player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
		player.setYRot(serverPlayer.getYRot());
		player.setXRot(serverPlayer.getXRot());
		player.setItemSlot(EquipmentSlot.MAINHAND, serverPlayer.getMainHandItem());
		player.setItemSlot(EquipmentSlot.OFFHAND, serverPlayer.getOffhandItem());
	}

	/** Each press of the attack key: InteractionKeyMappingTriggered, then the swing (unless the event says not to). */
	private void handleKeybinds() {
		while (options.keyAttack.consumeClick()) {
			startAttack();
		}
	}

	/** The stand-in has no crosshair target: an attack with the key swings at the air. */
	private void startAttack() {
		InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(
				new InputEvent.InteractionKeyMappingTriggered(0, options.keyAttack, InteractionHand.MAIN_HAND));
		if (event.shouldSwingHand()) {
			player.swing(InteractionHand.MAIN_HAND);
		}
	}
}
