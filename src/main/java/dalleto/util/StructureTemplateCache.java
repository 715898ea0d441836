package dalleto.util;

import com.mojang.logging.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.slf4j.Logger;

/**
 * Cache des templates de structures livrés sous {@code data/deep_lucky_block/structure/} (fichiers
 * .nbt compressés) : lecture des octets compressés au lancement du jeu, puis lecture du template
 * sur un fil à part à la demande ; chaque template lu reste en cache pour toute la session.
 * Choix simple, l'arbre ne dit rien de plus : les noms sont ceux des fichiers .nbt trouvés sur le
 * class path, et un fichier illisible est signalé au log et n'entre pas en cache.
 */
public final class StructureTemplateCache {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String FOLDER = "data/deep_lucky_block/structure/";

    /** Noms des templates (chemin sous le dossier, sans « .nbt »), triés. */
    public static final List<String> ALL_STRUCTURE_NAMES = findNames();

    private static final Map<String, byte[]> COMPRESSED = new ConcurrentHashMap<>();
    private static final Map<String, StructureTemplate> CACHE = new ConcurrentHashMap<>();
    private static final Set<String> PENDING = ConcurrentHashMap.newKeySet();
    private static final ExecutorService READER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DLB-structure-templates");
        t.setDaemon(true);
        return t;
    });

    private StructureTemplateCache() {
    }

    /** Lit les octets compressés de chaque template (aucun monde n'est encore là). */
    public static void preloadCompressedAtGameLaunch() {
        for (String name : ALL_STRUCTURE_NAMES) {
            byte[] bytes = readCompressed(name);
            if (bytes != null) COMPRESSED.putIfAbsent(name, bytes);
        }
    }

    public static boolean isCached(String name) {
        return CACHE.containsKey(name);
    }

    public static boolean isPending(String name) {
        return PENDING.contains(name);
    }

    /** Met le template en file de lecture, sauf s'il est déjà en cache ou en file. */
    public static void requestAsync(ServerLevel level, String name) {
        if (isCached(name) || !PENDING.add(name)) return;
        READER.execute(() -> {
            try {
                byte[] bytes = COMPRESSED.remove(name);
                if (bytes == null) bytes = readCompressed(name);
                if (bytes == null) throw new IOException("introuvable");
                CompoundTag tag = NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.unlimitedHeap());
                CACHE.put(name, level.getStructureManager().readStructure(tag));
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("[DLB] template {} illisible : {}", name, e.toString());
            } finally {
                PENDING.remove(name);
            }
        });
    }

    private static byte[] readCompressed(String name) {
        try (InputStream in = StructureTemplateCache.class.getClassLoader().getResourceAsStream(FOLDER + name + ".nbt")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            LOGGER.warn("[DLB] template {} illisible : {}", name, e.toString());
            return null;
        }
    }

    private static List<String> findNames() {
        Set<String> names = new TreeSet<>();
        try {
            for (URL url : Collections.list(StructureTemplateCache.class.getClassLoader().getResources(FOLDER))) {
                URI uri = url.toURI();
                if ("jar".equals(uri.getScheme())) {
                    try {
                        FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException dejaOuvert) {
                        // jar déjà ouvert
                    }
                }
                Path dir = Path.of(uri);
                try (Stream<Path> files = Files.walk(dir)) {
                    files.map(p -> dir.relativize(p).toString().replace(p.getFileSystem().getSeparator(), "/"))
                            .filter(n -> n.endsWith(".nbt"))
                            .forEach(n -> names.add(n.substring(0, n.length() - ".nbt".length())));
                }
            }
        } catch (IOException | URISyntaxException e) {
            LOGGER.warn("[DLB] liste des templates illisible : {}", e.toString());
        }
        return List.copyOf(names);
    }
}
