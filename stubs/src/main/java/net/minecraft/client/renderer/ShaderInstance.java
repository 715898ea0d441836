// Stand-in for Minecraft's ShaderInstance: a core shader read from assets/<namespace>/shaders/core/<path>.json and
// the vertex and fragment programs it names. The stand-in renderer has no OpenGL, so the programs are read but not
// compiled; a missing or broken shader fails as the game's does, with an IOException naming the file.
package net.minecraft.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance {
	private final String name;
	private final VertexFormat vertexFormat;

	public ShaderInstance(ResourceProvider provider, ResourceLocation id, VertexFormat vertexFormat) throws IOException {
		this.name = id.toString();
		this.vertexFormat = vertexFormat;
		ResourceLocation file = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "shaders/core/" + id.getPath() + ".json");
		try (Reader reader = provider.openAsReader(file)) {
			JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
			readProgram(provider, string(json, "vertex"), ".vsh");
			readProgram(provider, string(json, "fragment"), ".fsh");
			for (String list : new String[] {"samplers", "uniforms"}) {
				for (JsonElement entry : json.has(list) ? json.getAsJsonArray(list) : new JsonArray()) {
					string(entry.getAsJsonObject(), "name");
				}
			}
		} catch (IOException | RuntimeException e) {
			throw new IOException("Invalid " + file.getPath() + ": " + e, e);
		}
	}

	/** One of the game's own shaders, which come with the game: the stand-in has no files for them. */
	ShaderInstance(String name, VertexFormat vertexFormat) {
		this.name = name;
		this.vertexFormat = vertexFormat;
	}

	/** A program's name is an id (the minecraft namespace when it has none) of a file beside the shader's JSON. */
	private static void readProgram(ResourceProvider provider, String name, String extension) throws IOException {
		ResourceLocation program = ResourceLocation.tryParse(name);
		if (program == null) {
			throw new JsonSyntaxException("Invalid program name " + name);
		}
		try (Reader reader = provider.openAsReader(ResourceLocation.fromNamespaceAndPath(program.getNamespace(),
				"shaders/core/" + program.getPath() + extension))) {
			reader.transferTo(Writer.nullWriter());
		}
	}

	private static String string(JsonObject json, String member) {
		if (!json.has(member) || !json.get(member).isJsonPrimitive()) {
			throw new JsonSyntaxException("Missing " + member + ", expected to find a string");
		}
		return json.get(member).getAsString();
	}

	@Override
	public String toString() {
		return "ShaderInstance[" + name + ", " + vertexFormat + "]";
	}
}
