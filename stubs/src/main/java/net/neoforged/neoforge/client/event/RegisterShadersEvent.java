// Stand-in for NeoForge's RegisterShadersEvent, fired on the mod bus when the client (re)loads its shaders; each
// shader registered is handed to its callback once all have loaded.
package net.neoforged.neoforge.client.event;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterShadersEvent extends Event implements IModBusEvent {
	private final ResourceProvider resourceProvider;
	private final List<Map.Entry<ShaderInstance, Consumer<ShaderInstance>>> shaderList;

	public RegisterShadersEvent(ResourceProvider resourceProvider,
			List<Map.Entry<ShaderInstance, Consumer<ShaderInstance>>> shaderList) {
		this.resourceProvider = resourceProvider;
		this.shaderList = shaderList;
	}

	public ResourceProvider getResourceProvider() {
		return resourceProvider;
	}

	public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) {
		shaderList.add(Map.entry(shader, onLoaded));
	}
}
