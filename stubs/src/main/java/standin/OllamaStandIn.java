// Stand-in for an Ollama service (the local language-model server the mod may consult for its snow plan):
// one model, GET /api/tags and POST /api/generate on a loopback port chosen at start. Instead of a model's
// reply it computes the plan from the board lines of the prompt ("cx cz medianY minY maxY snowy% eau% glace% escarpe").
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OllamaStandIn implements AutoCloseable {
	private static final Pattern BOARD_LINE =
			Pattern.compile("(?m)^(-?\\d+) (-?\\d+) -?\\d+ -?\\d+ -?\\d+ (\\d+) \\d+ \\d+ [01]$");

	public final String model;
	private final HttpServer server;

	public OllamaStandIn(String model) throws IOException {
		this.model = model;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/tags", ex -> {
			JsonObject m = new JsonObject();
			m.addProperty("name", model);
			JsonArray models = new JsonArray();
			models.add(m);
			JsonObject out = new JsonObject();
			out.add("models", models);
			reply(ex, "GET".equals(ex.getRequestMethod()) ? 200 : 405, out);
		});
		server.createContext("/api/generate", this::generate);
		server.start();
	}

	/** The base URL to give the mod: -Ddlb.motherAi=ollama:MODEL@URL. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void generate(HttpExchange ex) throws IOException {
		JsonObject out = new JsonObject();
		if (!"POST".equals(ex.getRequestMethod())) {
			reply(ex, 405, out);
			return;
		}
		JsonObject req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
				.getAsJsonObject();
		String asked = req.has("model") ? req.get("model").getAsString() : "";
		if (!model.equals(asked)) {
			out.addProperty("error", "model '" + asked + "' not found");
			reply(ex, 404, out);
			return;
		}
		out.addProperty("model", model);
		out.addProperty("response", plan(req.get("prompt").getAsString()));
		out.addProperty("done", true);
		reply(ex, 200, out);
	}

	/**
	 * Radius 1..3 from how mixed the board is (1 when uniform, 3 near half snowy); on a mixed board a boost
	 * 1.1..1.25 for a child at 70% snow or more with a snowy neighbour, 0.8 for a snowy child with none.
	 */
	static String plan(String prompt) {
		Map<Long, Integer> snow = new LinkedHashMap<>();
		Matcher m = BOARD_LINE.matcher(prompt);
		while (m.find()) {
			snow.put(key(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))), Integer.parseInt(m.group(3)));
		}
		long snowy = snow.values().stream().filter(s -> s >= 45).count();
		double f = snow.isEmpty() ? 0 : (double) snowy / snow.size();
		JsonObject plan = new JsonObject();
		plan.addProperty("radius", 1 + Math.round(8 * f * (1 - f)));
		JsonArray boosts = new JsonArray();
		for (Map.Entry<Long, Integer> e : snow.entrySet()) {
			int cx = (int) (e.getKey() >> 32), cz = (int) (long) e.getKey(), s = e.getValue();
			if (snowy == snow.size() || s < 45 || boosts.size() >= 48) {
				continue;
			}
			boolean alone = true;
			for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
				alone &= snow.getOrDefault(key(cx + d[0], cz + d[1]), 0) < 45;
			}
			if (alone || s >= 70) {
				JsonArray t = new JsonArray();
				t.add(cx);
				t.add(cz);
				t.add(alone ? 0.8 : Math.round(110 + 15 * (s - 70) / 30.0) / 100.0);
				boosts.add(t);
			}
		}
		plan.add("boost", boosts);
		return plan.toString();
	}

	private static long key(int cx, int cz) {
		return ((long) cx << 32) | (cz & 0xffffffffL);
	}

	private static void reply(HttpExchange ex, int code, JsonObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
