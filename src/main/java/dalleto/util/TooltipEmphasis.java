/*
 * Bolds gameplay keywords in tooltip text: click, sneak and empty-hand phrases in French and
 * English, Nether Star, and numbers followed by a time unit. emphasize finds every match of one
 * regex, wraps it in the bold and reset codes, and then re-applies the colour code that was in
 * effect just before the match, found by colorAt, because the reset also clears colour.
 */
package dalleto.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TooltipEmphasis {
    private static final String BOLD = "§l";
    private static final String RESET = "§r";

    private TooltipEmphasis() {}

    /**
     * Case-insensitive with Unicode case folding; the (?<!§) lookbehind stops a digit directly
     * after § from starting a number, and inputs like "3 secondes" or "2.5s" match.
     */
    private static final Pattern EMPHASIS =
            Pattern.compile(
                    "(?iu)("
                            + "clics?[ \u00A0-]droits?(?:\\s+main\\s+vide)?"
                            + "|clics?[ \u00A0-]gauches?"
                            + "|main\\s+vide"
                            + "|accroupi\\w*"
                            + "|right[- ]click(?:ing|s)?"
                            + "|left[- ]click(?:ing|s)?"
                            + "|sneak(?:ing)?"
                            + "|empty\\s+hand"
                            + "|Étoile\\s+du\\s+Nether"
                            + "|Nether\\s+Star"
                            + "|(?<!§)\\d+(?:[.,]\\d+)?\\s*(?:secondes?|seconds?|minutes?|ticks?|sec\\b|min\\b|s\\b)"
                            + ")");

    public static String emphasize(String raw) {
        if (raw == null || raw.isEmpty()) return raw;
        // Text that already contains a bold code is returned as is, so running emphasize on its
        // own output changes nothing.
        if (raw.indexOf(BOLD) >= 0) return raw;
        Matcher m = EMPHASIS.matcher(raw);
        StringBuilder out = new StringBuilder(raw.length() + 32);
        int last = 0;
        boolean any = false;
        while (m.find()) {
            any = true;
            out.append(raw, last, m.start());
            out.append(BOLD).append(m.group()).append(RESET).append(colorAt(raw, m.start()));
            last = m.end();
        }
        if (!any) return raw;
        out.append(raw, last, raw.length());
        return out.toString();
    }

    // Finds the colour code in effect before pos so it can be restored after a reset.
    private static String colorAt(String raw, int pos) {
        // Starting at pos - 2 keeps charAt(i + 1) before the match; scanning back, the nearest
        // colour code wins, a reset yields no colour, and other codes such as bold are passed
        // over. Example: in "§eRight click" the match at 2 finds §e.
        for (int i = pos - 2; i >= 0; --i) {
            if (raw.charAt(i) == '§') {
                char c = Character.toLowerCase(raw.charAt(i + 1));
                if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')) return "§" + c;
                if (c == 'r') return "";
            }
        }
        return "";
    }
}
