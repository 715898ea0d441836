// Stand-in for Minecraft's Minecraft: the client. The stand-in host starts it beside its server for the host's
// player, as in single player: it loads the shaders, holds the client level and the client's player, ticks
// (ClientTickEvent.Pre and Post around the level's entity ticks) and renders a frame after each tick. Its renderer
// is a recording stand-in, with no window and no OpenGL (see GameRenderer and MultiBufferSource).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.util.List;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

public class Minecraft {
	private static Minecraft instance;

	@Nullable
	public ClientLevel level;
	@Nullable
	public LocalPlayer player;
	public final Options options = new Options();
	public final GameRenderer gameRenderer = new GameRenderer(this);
	public final LevelRenderer levelRenderer = new LevelRenderer();
	/** The block atlas (the only atlas the stand-in has) and the block models drawn from it. */
	private final TextureAtlas blockAtlas = new TextureAtlas();
	private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(blockAtlas);
	private final ItemRenderer itemRenderer = new ItemRenderer();
	/** Set when the client loads its resources. */
	public Font font;
	/** The screen shown over the world (drawn each frame after the level), or null. */
	@Nullable
	public Screen screen;
	private final Window window = new Window();
	public final MouseHandler mouseHandler = new MouseHandler(this);
	public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
	private final RenderBuffers renderBuffers = new RenderBuffers();
	/** The stand-in renders each frame the moment a tick ends, so its partial tick is 0. */
	private final DeltaTracker timer = runsNormally -> 0f;
	/** The game is paused: the client's level stops, and so does the single-player server (see the host). */
	public boolean pause;
	@Nullable
	private ServerPlayer serverPlayer;
	@Nullable
	private ClientPacketListener connection;

	public Minecraft() {
		instance = this;
	}

	public static Minecraft getInstance() {
		return instance;
	}

	public RenderBuffers renderBuffers() {
		return renderBuffers;
	}

	public Window getWindow() {
		return window;
	}

	/** The client's language (see ClientLanguage) and font, from the resources of these namespaces. */
	public void loadResources(ResourceProvider resources, List<String> namespaces) {
		Language.inject(ClientLanguage.loadFrom(resources, namespaces));
		font = new Font(resources);
	}

	/** Shows the screen (null closes it), sized to the window's GUI-scaled size. */
	public void setScreen(@Nullable Screen screen) {
		this.screen = screen;
		if (screen != null) {
			screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
		}
	}

	public boolean isPaused() {
		return pause;
	}

	/** The connection to the server; null until the client joins a world. */
	@Nullable
	public ClientPacketListener getConnection() {
		return connection;
	}

	public DeltaTracker getTimer() {
		return timer;
	}

	public BlockRenderDispatcher getBlockRenderer() {
		return blockRenderer;
	}

	public ItemRenderer getItemRenderer() {
		return itemRenderer;
	}

	/** The sprites of an atlas by texture name; the stand-in has the block atlas only. */
	public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
		if (!atlas.equals(TextureAtlas.LOCATION_BLOCKS)) {
			throw new IllegalArgumentException("no atlas " + atlas);
		}
		return blockAtlas::getSprite;
	}

	/** Joins the server's world as its player: the client level and the client's player in it. */
	public void join(ServerPlayer serverPlayer) {
		this.serverPlayer = serverPlayer;
		connection = new ClientPacketListener();
		level = new ClientLevel(serverPlayer.level());
		player = new LocalPlayer(level);
		player.setId(serverPlayer.getId());
		player.input = new KeyboardInput(options);
		followServerPlayer();
		level.addEntity(player);
		// the server sends its tags with the world
		NeoForge.EVENT_BUS.post(new TagsUpdatedEvent());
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
	 * The client's player takes the position and rotation the server has for it, and its equipment (the server sends
	 * the player's slots; the stand-in hands over the same stacks). As the player's own move would, going down in the
	 * air adds to its fall distance, which ends on the ground.
	 */
	private void followServerPlayer() {
		double dy = serverPlayer.getY() - player.getY();
		player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
		if (player.onGround()) {
			player.fallDistance = 0f;
		} else if (dy < 0) {
			player.fallDistance -= (float) dy;
		}
		player.setYRot(serverPlayer.getYRot());
		player.setXRot(serverPlayer.getXRot());
		for (EquipmentSlot slot : EquipmentSlot.values()) {
			player.setItemSlot(slot, serverPlayer.getItemBySlot(slot));
		}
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
