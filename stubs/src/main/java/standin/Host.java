// The stand-in host: does the mod loader's and the game's part so the mod runs without Minecraft or NeoForge.
// It finds the @Mod class, reads the mod's descriptor and applies the mixins it lists (see Mixins), builds the mod
// bus, constructs the mod, registers every @EventBusSubscriber class of the mod, fires the setup events, starts a
// server with one op player and, as in single player, a client for that player (its renderer records what it draws),
// then runs commands as that player.
package standin;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.gui.ClientTooltipComponentManager;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class Host {
	public static final String MOD_PACKAGE = "dalleto";
	public static final int TICKS_PER_COMMAND = 20;

	public final IEventBus modBus;
	public final Object mod;
	public final MinecraftServer server;
	public final ServerPlayer player;
	/** The client beside the server, as in single player: it ticks and renders a frame after each server tick. */
	public final Minecraft client;

	private Host() throws ReflectiveOperationException, IOException {
		NeoForge.EVENT_BUS = BusBuilder.builder().build();
		modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
		List<Class<?>> classes = modClasses();
		Class<?> modClass = classes.stream().filter(c -> c.isAnnotationPresent(Mod.class)).findFirst()
				.orElseThrow(() -> new IllegalStateException("no @Mod class in package " + MOD_PACKAGE));
		readDescriptor(modClass.getAnnotation(Mod.class).value());
		new ModList(Set.of("minecraft", "neoforge", modClass.getAnnotation(Mod.class).value()));
		mod = modClass.getConstructor(IEventBus.class).newInstance(modBus);
		for (Class<?> c : classes) {
			EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
			// The host is a physical client that runs its own server, as in single player.
			if (sub != null && Arrays.asList(sub.value()).contains(Dist.CLIENT)) {
				registerHandlers(c);
			}
		}
		// the game's registries are filled on the mod bus, the blocks before the block entity types that name them
		modBus.post(new RegisterEvent(new Registry<>(Registries.BLOCK)));
		modBus.post(new RegisterEvent(new Registry<>(Registries.BLOCK_ENTITY_TYPE)));
		modBus.post(new FMLCommonSetupEvent());
		modBus.post(new RegisterPayloadHandlersEvent());
		client = new Minecraft();
		client.gameRenderer.reloadShaders(ResourceProvider.fromClassPath(Host.class.getClassLoader()), modBus);
		client.loadResources(ResourceProvider.fromClassPath(Host.class.getClassLoader()),
				List.of("minecraft", modClass.getAnnotation(Mod.class).value()));
		ClientTooltipComponentManager.init(modBus);

		server = new MinecraftServer();
		player = server.addPlayer(4);
		PacketDistributor.clientPlayer = player;
		client.join(player);
		NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
		ServerLifecycleHooks.handleServerStarted(server);
	}

	/** Loads the mod and starts the game, as a player would find it after joining the world. */
	public static Host boot() {
		try {
			return new Host();
		} catch (ReflectiveOperationException | IOException e) {
			throw new IllegalStateException("the mod could not be loaded", e);
		}
	}

	/** Runs one chat command as the player, then a second of game time; returns the chat lines shown meanwhile. */
	public List<String> run(String command) {
		return run(player, command);
	}

	/** The same, run by another player (see {@link MinecraftServer#addPlayer}). */
	public List<String> run(ServerPlayer who, String command) {
		int before = who.chat.size();
		server.getCommands().performPrefixedCommand(who.createCommandSourceStack(), command);
		tick(TICKS_PER_COMMAND);
		return new ArrayList<>(who.chat.subList(before, who.chat.size()));
	}

	/** Each tick: a server tick (unless the game is paused, as single player pauses), a client tick and a frame. */
	public void tick(int ticks) {
		for (int i = 0; i < ticks; i++) {
			if (!client.isPaused()) {
				server.tickServer();
			}
			client.runTick();
		}
	}

	public static void main(String[] args) throws IOException {
		Host host = boot();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (!line.isBlank()) {
				System.out.println("> " + line);
				host.run(line.strip()).forEach(System.out::println);
			}
		}
	}

	/**
	 * The mod's descriptor, as the loader reads it: without one, or with one that names another mod, the mod is not
	 * loaded. The mixins of each config it lists (common, then client: the host is a client) are applied.
	 */
	private static void readDescriptor(String modId) throws IOException, ReflectiveOperationException {
		ClassLoader loader = Host.class.getClassLoader();
		URL descriptor = loader.getResource("META-INF/neoforge.mods.toml");
		if (descriptor == null) {
			throw new IllegalStateException("no META-INF/neoforge.mods.toml: the mod " + modId + " has no descriptor");
		}
		CommentedConfig toml = new TomlParser().parse(descriptor);
		List<Config> mods = toml.getOrElse("mods", List.of());
		if (mods.stream().noneMatch(m -> modId.equals(m.get("modId")))) {
			throw new IllegalStateException("the descriptor names no mod " + modId);
		}
		Mixins.clear();
		for (Config entry : toml.<List<Config>>getOrElse("mixins", List.of())) {
			String config = entry.get("config");
			URL url = loader.getResource(config);
			if (url == null) {
				throw new IllegalStateException("no mixin config " + config);
			}
			JsonObject json;
			try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
				json = JsonParser.parseReader(reader).getAsJsonObject();
			}
			String pkg = json.get("package").getAsString();
			for (String side : new String[] {"mixins", "client"}) {
				if (json.has(side)) {
					for (JsonElement name : json.getAsJsonArray(side)) {
						Mixins.add(Class.forName(pkg + "." + name.getAsString(), true, loader));
					}
				}
			}
		}
	}

	/** Each static @SubscribeEvent method goes on the bus its event type belongs to. */
	private void registerHandlers(Class<?> c) {
		for (Method m : c.getDeclaredMethods()) {
			SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
			if (sub == null || !Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1) {
				continue;
			}
			Class<? extends Event> type = m.getParameterTypes()[0].asSubclass(Event.class);
			IEventBus bus = IModBusEvent.class.isAssignableFrom(type) ? modBus : NeoForge.EVENT_BUS;
			m.setAccessible(true);
			addListener(bus, sub, type, event -> {
				try {
					m.invoke(null, event);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof RuntimeException re ? re : new IllegalStateException(e.getCause());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			});
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Event> void addListener(IEventBus bus, SubscribeEvent sub, Class<?> type,
			Consumer<Event> handler) {
		bus.addListener(sub.priority(), sub.receiveCanceled(), (Class<T>) type, (Consumer<T>) handler);
	}

	/** The classes of the mod's package on the class path (folders and jars), as the loader scans a mod file. */
	private static List<Class<?>> modClasses() throws IOException, ClassNotFoundException {
		ClassLoader loader = Host.class.getClassLoader();
		List<String> names = new ArrayList<>();
		for (URL url : Collections.list(loader.getResources(MOD_PACKAGE))) {
			if (url.getProtocol().equals("jar")) {
				try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
					jar.stream().map(e -> e.getName()).filter(n -> n.startsWith(MOD_PACKAGE + "/"))
							.forEach(names::add);
				}
			} else {
				Path root;
				try {
					root = Path.of(url.toURI()).getParent();
				} catch (URISyntaxException e) {
					throw new IOException(e);
				}
				try (Stream<Path> files = Files.walk(root.resolve(MOD_PACKAGE))) {
					files.forEach(p -> names.add(root.relativize(p).toString().replace(File.separatorChar, '/')));
				}
			}
		}
		List<Class<?>> classes = new ArrayList<>();
		for (String name : names) {
			if (name.endsWith(".class")) {
				classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader));
			}
		}
		return classes;
	}
}
