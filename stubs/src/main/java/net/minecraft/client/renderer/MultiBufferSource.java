// Stand-in for Minecraft's MultiBufferSource: hands out the vertex buffer of each RenderType. The stand-in renderer
// has no window and no OpenGL: BufferSource records each batch it draws (the RenderType's name, the frame's stage
// and the vertices) in `drawn`, and what a screen draws in `gui`; the renderer empties both when a frame starts, so a
// test reads what a frame drew. A buffer source a mod makes for itself draws to the same screen: its batches go to the
// client's `drawn`.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SequencedMap;
import javax.annotation.Nullable;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public interface MultiBufferSource {
	VertexConsumer getBuffer(RenderType type);

	/** A buffer source of one's own, with its own memory for the types named (the others share one buffer). */
	static BufferSource immediateWithBuffers(SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers,
			ByteBufferBuilder sharedBuffer) {
		return new BufferSource(false);
	}

	class BufferSource implements MultiBufferSource {
		/** A batch drawn: its RenderType's name, the stage of the frame it was drawn in, its vertices. */
		public record Batch(String renderType, @Nullable RenderLevelStageEvent.Stage stage,
				List<BufferBuilder.Vertex> vertices) {}

		/** The batches drawn in the current (after a frame, the last) frame, in order. */
		public final List<Batch> drawn = new ArrayList<>();
		/** The rectangles and texts the frame's screen drew (see GuiGraphics), in order. */
		public final List<GuiGraphics.Drawn> gui = new ArrayList<>();
		/** The stage being rendered, set by the renderer; null between stages. */
		@Nullable
		public RenderLevelStageEvent.Stage stage;
		private final Map<RenderType, BufferBuilder> building = new LinkedHashMap<>();
		/** False for a mod's own source: its batches go to the record (and stage) of the client's source. */
		private final boolean clients;

		public BufferSource() {
			this(true);
		}

		private BufferSource(boolean clients) {
			this.clients = clients;
		}

		@Override
		public VertexConsumer getBuffer(RenderType type) {
			return building.computeIfAbsent(type, t -> new BufferBuilder(t.format()));
		}

		/** Draws every batch being built. */
		public void endBatch() {
			for (RenderType type : List.copyOf(building.keySet())) {
				endBatch(type);
			}
		}

		/** Draws the type's batch with its shader, which must be loaded by then. */
		public void endBatch(RenderType type) {
			BufferBuilder builder = building.remove(type);
			List<BufferBuilder.Vertex> vertices = builder == null ? List.of() : builder.build();
			if (vertices.isEmpty()) {
				return;
			}
			if (type.shader() == null) {
				throw new IllegalStateException("no shader to draw " + type);
			}
			BufferSource screen = clients ? this : Minecraft.getInstance().renderBuffers().bufferSource();
			screen.drawn.add(new Batch(type.name, screen.stage, vertices));
		}

		/** The vertices drawn with the named RenderType in the frame. */
		public List<BufferBuilder.Vertex> vertices(String renderType) {
			return drawn.stream().filter(b -> b.renderType.equals(renderType)).flatMap(b -> b.vertices.stream()).toList();
		}
	}
}
