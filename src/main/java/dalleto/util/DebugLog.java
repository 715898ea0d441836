package dalleto.util;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/** Journal de diagnostic du mod : simples lignes envoyées au log (slf4j). */
public final class DebugLog {
    private static final Logger LOGGER = LogUtils.getLogger();

    private DebugLog() {}

    /** Une ligne de diagnostic déjà formée. */
    public static void out(String line) {
        LOGGER.info(line);
    }

    /** Message à gabarits {@code {}} sur le logger de l'appelant. */
    public static void info(Logger logger, String fmt, Object... args) {
        logger.info(fmt, args);
    }
}
