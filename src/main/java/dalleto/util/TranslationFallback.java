package dalleto.util;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Traductions lues dans la langue en cours ({@link Language}), côté client comme côté serveur :
 * rien ici n'a besoin du client.
 */
public final class TranslationFallback {
    private TranslationFallback() {
    }

    /** Traduction de la clé, ou null quand la langue en cours n'en a pas. */
    public static String resolve(String key) {
        if (key == null) return null;
        Language lang = Language.getInstance();
        return lang.has(key) ? lang.getOrDefault(key) : null;
    }

    /** Composant traduit chez celui qui l'affiche, avec ce texte quand la clé n'y est pas traduite. */
    public static MutableComponent translatableOrFallback(String key, String fallback) {
        return Component.translatableWithFallback(key, fallback);
    }

    /** Vrai quand la langue en cours est une langue française (fr_fr, fr_ca...). */
    public static boolean isFrench() {
        return Language.getInstance().getOrDefault("language.code", "").startsWith("fr");
    }
}
