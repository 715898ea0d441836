package dalleto.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * IA-MÈRE DÉCISIONNAIRE DE LA NEIGE. Pour une zone structure, elle reçoit la
 * grille des chunks présents (mesures VIERGES rapportées par les enfants) et
 * décide l'AURA DE NEIGE multi-chunks : quels chunks renforcer ou atténuer
 * (facteur par chunk) et le rayon du fondu.
 *
 * Moteur par défaut : le cerveau embarqué {@link MotherSnowBrain}, exécuté
 * localement sur le CPU, sans installation ni réseau. Ollama reste un
 * OPÉRATEUR OPTIONNEL ({@code -Ddlb.motherAi=qwen2.5:3b} ou
 * {@code -Ddlb.motherAi=ollama:<modèle>[@url]}), consulté sur un thread
 * dédié. {@code -Ddlb.motherAi=off} coupe le sélecteur.
 * Tout échec donne un plan {@code null} : le repli déterministe s'applique.
 */
public final class MotherAISnowDirector {

    private MotherAISnowDirector() {}

    /** Plan décisionnaire rapporté par l'IA de la mère. */
    public record SnowPlan(int radiusChunks, Map<Long, Float> childAuraBoost,
                           long latencyMs, String model) {}

    private static final String PROP = "dlb.motherAi";
    private static final String ENV = "DLB_MOTHER_AI";
    private static final String DEFAULT_URL = "http://127.0.0.1:11434";
    private static final String DEFAULT_MODEL = "qwen2.5:3b";

    private static final int PROBE_TIMEOUT_MS = 1500;
    private static final int REQUEST_TIMEOUT_MS = 9000;

    /** Thread d'attente IA : daemon, basse priorité. */
    private static final java.util.concurrent.Executor AI_POOL =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                // Single worker: Ollama consultations run one after another. A zone may wait
                // behind an earlier request for up to its 9 s timeout.
                Thread t = new Thread(r, "DLB-MotherAI");
                // Daemon, so a pending consultation does not keep the JVM alive at exit.
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });

    /**
     * The 1.5 s connect timeout applies to every call. Each request also sets its own overall
     * timeout.
     */
    private static final java.net.http.HttpClient HTTP = java.net.http.HttpClient.newBuilder()
            .connectTimeout(java.time.Duration.ofMillis(PROBE_TIMEOUT_MS)).build();

    /** État memoise de l'INSTALLATION (jamais du transitoire) : -1 inconnu, 0 absent, 1 present. */
    private static volatile int ollamaState = -1;
    private static volatile String lastDiag = "non teste";

    /** Re-sondage TARDIF (anti faux-négatif permanent) : une machine où l'install
     *  Ollama se termine après la première zone garderait sinon {@code ollamaState=0}
     *  À VIE. Une absence est donc oubliée après [REPROBE_AFTER_MS]
     *  — la sonde reste PARESSEUSE (déclenchée seulement par une zone ET seulement
     *  si la config DEMANDE Ollama), et sa « découverte » avertit une seule fois
     *  dans le log. */
    private static final long REPROBE_AFTER_MS = 600_000;
    private static volatile long lastProbeMs = 0L;

    /** Lit la configuration : null = désactivé ; sinon {@code embedded} ou {@code model@baseUrl}. */
    private static String readConfig() {
        String v = System.getProperty(PROP);
        // The system property wins. The environment variable is read only when the property is
        // absent or empty, and a failure to read it counts as unset.
        if (v == null || v.isEmpty()) { try { v = System.getenv(ENV); } catch (Throwable ignored) {} }
        // Unset, "on", "true" and "1" all select the embedded brain.
        if (v == null || v.isEmpty() || v.equalsIgnoreCase("on") || v.equalsIgnoreCase("true")
                || v.equals("1")) {
            // DÉFAUT : brain embarqué (CPU local, 0 installation, 0 réseau).
            return "embedded";
        }
        if (v.equalsIgnoreCase("embedded") || v.equalsIgnoreCase("local")) return "embedded";
        if (v.equalsIgnoreCase("off") || v.equalsIgnoreCase("false") || v.equals("0")) return null;
        if (v.startsWith("ollama:")) {
            v = v.substring("ollama:".length());
            // "ollama:" alone falls back to both the default model and the default URL.
            if (v.isEmpty()) return DEFAULT_MODEL + "@" + DEFAULT_URL;
            // « ollama:<modèle> » SANS adresse → URL par défaut.
            return v.contains("@") ? v : v + "@" + DEFAULT_URL;
        }
        return v + "@" + DEFAULT_URL;
    }

    public static boolean isEnabled() { return readConfig() != null; }

    /** Sonde installation (memoisee) + demarrage, hors thread du jeu. Re-sonde
     *  tardivement une absence oubliée (REPROBE_AFTER_MS) au lieu d'un dodo à vie. */
    private static boolean ollamaReachable(String baseUrl) {
        // Once reachable, the URL is never probed again in this process. A later outage shows up
        // as a failure of the request itself.
        if (ollamaState == 1) return true;            // présence confirmée : définitif
        // A recorded absence is reused for 10 minutes after the last probe, and then the URL is
        // probed again.
        if (ollamaState == 0
                && System.currentTimeMillis() - lastProbeMs < REPROBE_AFTER_MS) {
            return false;                             // absence récente : pas de nouvelle sonde
        }
        // Stamped before sending, so the window counts from the attempt whether it succeeds,
        // returns a bad status or throws.
        lastProbeMs = System.currentTimeMillis();
        try {
            var probe = java.net.http.HttpRequest.newBuilder(URI.create(baseUrl + "/api/tags"))
                    .timeout(java.time.Duration.ofMillis(PROBE_TIMEOUT_MS)).GET().build();
            int code = HTTP.send(probe, java.net.http.HttpResponse.BodyHandlers.discarding()).statusCode();
            // A non-2xx status counts as absent, the same as a connection error.
            ollamaState = (code >= 200 && code < 300) ? 1 : 0;
            lastDiag = "HTTP " + code;
            if (ollamaState == 1) {
                DebugLog.out("[DLB T290] IA mere : Ollama DETECTE sur " + baseUrl
                        + " -- consultation active.");
            }
        } catch (Throwable e) {
            ollamaState = 0;
            lastDiag = e.getClass().getSimpleName() + " : " + e.getMessage();
        }
        return ollamaState == 1;
    }

    // --- Sérialisation des chunks --------------------------------------------

    private static long chunkKey(int cx, int cz) { return ((long) cx << 32) | (cz & 0xffffffffL); }

    private static String serializeBoard(TerrainMother m, StringBuilder out, int[] countOut) {
        out.append("GRILLE CHUNKS ZONE STRUCTURE (damier mere/enfants)\n");
        out.append("Format : cx cz medianY minY maxY snowy% eau% glace% escarpe(0/1)\n");
        int n = 0, snowy = 0;
        for (TerrainMother.Child c : m.allChildren()) {
            // Only children that are present and have a measured median are listed. Skipped
            // children do not count toward n or toward the 576 cap.
            if (c == null || !c.present || c.surfaceYMedian == Integer.MIN_VALUE) continue;
            // Plafond : 576 chunks au plus dans la grille.
            if (n >= 576) break;
            out.append(c.cx).append(' ').append(c.cz).append(' ')
                    .append(c.surfaceYMedian).append(' ').append(c.surfaceYMin).append(' ')
                    .append(c.surfaceYMax).append(' ')
                    .append(Math.round(c.snowyRatio * 100)).append(' ')
                    .append(Math.round(c.waterRatio * 100)).append(' ')
                    .append(Math.round(c.iceRatio * 100)).append(' ')
                    .append(c.steep ? 1 : 0).append('\n');
            n++;
            if (c.isSnowy()) snowy++;
        }
        // The caller must pass an array of length at least 2: slot 0 receives the listed count and
        // slot 1 the snowy children among them.
        countOut[0] = n;
        countOut[1] = snowy;
        return out.toString();
    }

    private static String buildPrompt(String board, int n, int snowy) {
        return "Tu es la MERE, directrice terrain d'un mod Minecraft NeoForge. "
                + "Les CHUNKS (enfants) de la zone structure viennent de te rapporter leurs mesures VIERGES.\n"
                + board
                + "\nBilan : " + n + " enfants renseignes, " + snowy + " entierement neigeux."
                + "\nDecide de l'aura de neige multi-chunks (zero delimitation de chunk visible)."
                + "\nReponds UNIQUEMENT un JSON valide, sans aucun texte autour, de la forme :"
                + "\n{\"radius\":<1|2|3>,\"boost\":[[cx,cz,facteur],...]}"
                + "\nradius = rayon du fondu en chunks (1 = couture seule, 3 = si le damier est tres mixte "
                + "neige/non-neige, l'aura s'echappe loin)."
                + "\nboost = liste d'au maximum 48 triplets [cx, cz, facteur] avec facteur entre 0.75 et 1.25 "
                + "pour renforcer (1.1..1.25) l'aura autour d'un enfant fortement neigeux, ou l'attenuer "
                + "(0.75..0.9) autour d'un enfant isole. Laisse la liste vide si le damier est uniforme.";
    }

    /** Extrait le plan du JSON Ollama (champ « response » en mode format json). */
    static SnowPlan parsePlan(String body, String model, long latencyMs) {
        try {
            JsonObject outer = JsonParser.parseString(body).getAsJsonObject();
            String inner = outer.has("response") ? outer.get("response").getAsString() : null;
            if (inner == null || inner.isEmpty()) return null;
            // Takes the span from the first '{' to the last '}', so text the model adds around the
            // object is tolerated. If no '}' follows the first '{', the result is null.
            int s = inner.indexOf('{'), e = inner.lastIndexOf('}');
            if (s < 0 || e <= s) return null;
            JsonObject plan = JsonParser.parseString(inner.substring(s, e + 1)).getAsJsonObject();
            int radius = 0;
            if (plan.has("radius")) radius = plan.get("radius").getAsInt();
            // A positive radius is clamped into 1..3, so 7 becomes 3. Zero, a negative value or a
            // missing field stays 0.
            radius = (radius > 0) ? Math.max(1, Math.min(3, radius)) : 0; // 0 = laisse le défaut
            Map<Long, Float> boosts = new java.util.HashMap<>();
            if (plan.has("boost") && plan.get("boost").isJsonArray()) {
                JsonArray arr = plan.getAsJsonArray("boost");
                int kept = 0;
                for (JsonElement el : arr) {
                    // At most 48 entries are kept. Non-array entries and triplets with fewer than
                    // three elements are skipped and do not count toward that limit.
                    if (kept >= 48) break;
                    if (!el.isJsonArray()) continue;
                    JsonArray t = el.getAsJsonArray();
                    if (t.size() < 3) continue;
                    int cx = t.get(0).getAsInt(), cz = t.get(1).getAsInt();
                    float f = t.get(2).getAsFloat();
                    // Example: 2.0 becomes 1.25 and 0.1 becomes 0.75.
                    f = Math.max(0.75f, Math.min(1.25f, f)); // clamp anti-hallucination extrême
                    // The key puts cx in the high 32 bits and cz in the low 32. cz is masked so a
                    // negative value does not sign-extend over cx: cx=1, cz=-1 gives
                    // 0x00000001FFFFFFFF. A repeated cx,cz overwrites the earlier factor but still
                    // counts toward the 48.
                    boosts.put(chunkKey(cx, cz), f);
                    kept++;
                }
            }
            return new SnowPlan(radius, Collections.unmodifiableMap(boosts), latencyMs, model);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Consultation asynchrone. {@code null} = le repli déterministe continue seul.
     */
    public static CompletableFuture<SnowPlan> consultAsync(TerrainMother mother) {
        String cfg = readConfig();
        // With no config or no mother, the future completes with null and the deterministic
        // fallback applies.
        if (cfg == null || mother == null) return CompletableFuture.completedFuture(null);

        // === Moteur EMBARQUÉ : cerveau CPU local, synchrone ===
        // Pas de pool, pas de réseau, pas de timeout : le modèle s'exécute dans
        // le thread d'appel. Aucune exception ne fuit (repli null).
        if ("embedded".equals(cfg)) {
            // The embedded branch returns an already completed future, so the calling thread bears
            // the full cost of MotherSnowBrain.decide.
            long tBrain = System.nanoTime();
            try {
                SnowPlan plan = MotherSnowBrain.decide(mother, (System.nanoTime() - tBrain) / 1_000_000L);
                long us = (System.nanoTime() - tBrain) / 1000;
                plan = new SnowPlan(plan.radiusChunks(), plan.childAuraBoost(), us / 1000L, plan.model());
                DebugLog.out("[DLB T293] IA mere (cerveau embarque) : rayon "
                        + plan.radiusChunks() + ", boosts " + plan.childAuraBoost().size()
                        + " (" + us + " us) — 0 cout reseau, 0 installation requise.");
                return CompletableFuture.completedFuture(plan);
            } catch (Throwable e) {
                DebugLog.out("[DLB T293] IA mere (cerveau embarque) en echec ("
                        + e.getClass().getSimpleName() + " : " + e.getMessage()
                        + ") — fallback deterministe T289.");
                return CompletableFuture.completedFuture(null);
            }
        }

        // === Opérateur optionnel OLLAMA (explicitement ACTIVÉ) ===
        String[] parts = cfg.split("@", 2);
        // split with limit 2 cuts at the first '@' only, so everything after it is kept as the
        // URL.
        String model = parts[0];
        String baseUrl = parts.length > 1 ? parts[1] : DEFAULT_URL;

        return CompletableFuture.supplyAsync(() -> {
            if (!ollamaReachable(baseUrl)) {
                // Demandé mais HORS LIGNE : une ligne claire au lieu d'un repli silencieux.
                DebugLog.out("[DLB T290] IA mere : demandee mais Ollama indisponible ("
                        + lastDiag + ") — gaussien deterministe T289 conserve pour cette zone.");
                return null;
            }
            long t0 = System.currentTimeMillis();
            try {
                StringBuilder sb = new StringBuilder(16384);
                int[] counts = new int[2];
                String board = serializeBoard(mother, sb, counts);
                String prompt = buildPrompt(board, counts[0], counts[1]);

                JsonObject req = new JsonObject();
                req.addProperty("model", model);
                req.addProperty("prompt", prompt);
                // Without streaming, the whole answer arrives as one JSON body whose "response"
                // string parsePlan reads.
                req.addProperty("stream", false);
                req.addProperty("format", "json");
                JsonObject opts = new JsonObject();
                opts.addProperty("temperature", 0.2);
                req.add("options", opts);

                var http = java.net.http.HttpRequest.newBuilder(URI.create(baseUrl + "/api/generate"))
                        .timeout(java.time.Duration.ofMillis(REQUEST_TIMEOUT_MS))
                        .header("Content-Type", "application/json")
                        .POST(java.net.http.HttpRequest.BodyPublishers.ofString(req.toString()))
                        .build();
                java.net.http.HttpResponse<String> resp = HTTP.send(http,
                        java.net.http.HttpResponse.BodyHandlers.ofString());
                // dt covers the HTTP round trip only. Parsing time is not included.
                long dt = System.currentTimeMillis() - t0;
                // Checked before the generic 2xx test so that a missing model gets the pull hint
                // instead of the generic message.
                if (resp.statusCode() == 404) {
                    // Modèle absent : dire QUOI taper.
                    DebugLog.out("[DLB T290] IA mere : modele '" + model
                            + "' absent d'Ollama -- installez-le une fois :  ollama pull " + model
                            + "  (fallback deterministe T289 en attendant).");
                    return null;
                }
                if (resp.statusCode() / 100 != 2) {
                    DebugLog.out("[DLB T290] IA mere : Ollama HTTP " + resp.statusCode()
                            + " — fallback deterministe.");
                    return null;
                }
                SnowPlan plan = parsePlan(resp.body(), model, dt);
                if (plan == null) {
                    DebugLog.out("[DLB T290] IA mere : reponse illisible apres " + dt
                            + " ms — fallback deterministe.");
                } else {
                    DebugLog.out("[DLB T290] IA mere : plan recu du modele " + model + " en "
                            + dt + " ms : radius=" + plan.radiusChunks()
                            + ", boosts=" + plan.childAuraBoost().size());
                }
                return plan;
            } catch (Throwable t) {
                DebugLog.out("[DLB T290] IA mere : consultation en echec ("
                        + t.getClass().getSimpleName() + " : " + t.getMessage()
                        + ") — fallback deterministe T289.");
                return null;
            }
        }, AI_POOL);
    }
}
