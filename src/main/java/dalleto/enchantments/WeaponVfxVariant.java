package dalleto.enchantments;

import java.util.ArrayList;
import java.util.List;

/**
 * Variantes des effets visuels d'arme, choisies de façon déterministe
 * à partir d'une graine.
 *
 * Les variantes ne créent pas de nouvel effet : elles changent la
 * *manière* dont un effet existant est joué — densité, ampleur,
 * décalage de teinte. Les premières entrées sont les versions
 * canoniques (une par effet), suivies de LITE_COUNT variantes fines.
 */
public final class WeaponVfxVariant {

    public record Entry(
            int index,
            WeaponVisualEffectId effect,
            float density,     // multiplicateur de pixels émis par tick
            float scale,       // multiplicateur de taille des pixels
            int hueStep,       // décalage de teinte en paliers (-2..2)
            boolean lite       // variante fine
    ) {
    }

    public static final int LITE_COUNT = 20;
    /**
     * One canonical entry per effect comes first, then LITE_COUNT lite entries.
     */
    public static final int COUNT = WeaponVisualEffectId.values().length + LITE_COUNT;

    private static final Entry[] ENTRIES = new Entry[COUNT];

    static {
        WeaponVisualEffectId[] all = WeaponVisualEffectId.values();
        int i = 0;
        for (WeaponVisualEffectId fx : all) {
            if (i >= COUNT) break;
            ENTRIES[i] = new Entry(i, fx, 1.0F, 1.0F, 0, false);
            i++;
        }
        // Lite k belongs to effect k % all.length, so the first 20 effects each get one, cycling
        // if there are fewer.
        for (int k = 0; k < LITE_COUNT && i < COUNT; k++, i++) {
            // déclinaisons fines : densité et échelle décroissantes,
            // teinte décalée de -2 à +2 paliers
            WeaponVisualEffectId fx = all[k % all.length];
            // t runs from 0 to 1 across the lites; LITE_COUNT must stay above 1, or t becomes NaN.
            float t = k / (float) (LITE_COUNT - 1);
            // Density falls from 0.70 to 0.30 and scale from 0.92 to 0.80.
            float density = 0.7F - 0.4F * t;
            float scale = 0.92F - 0.12F * t;
            int hueStep = (k % 5) - 2;
            ENTRIES[i] = new Entry(i, fx, density, scale, hueStep, true);
        }
        // filet de sécurité : aucune entrée ne reste nulle
        for (int k = 0; k < COUNT; k++) {
            if (ENTRIES[k] == null) {
                ENTRIES[k] = new Entry(k, all[k % all.length], 1.0F, 1.0F, 0, false);
            }
        }
    }

    private WeaponVfxVariant() {
    }

    public static List<Entry> all() {
        return List.of(ENTRIES);
    }

    public static Entry get(int index) {
        return ENTRIES[Math.floorMod(index, COUNT)];
    }

    public static List<Entry> forEffect(WeaponVisualEffectId fx) {
        List<Entry> out = new ArrayList<>(3);
        for (Entry e : ENTRIES) {
            if (e.effect == fx) out.add(e);
        }
        return out;
    }

    /** Variante pour une graine (fine ~45 % du temps si l'effet en a). */
    public static Entry pick(WeaponVisualEffectId fx, long seed) {
        List<Entry> pool = forEffect(fx);
        if (pool.isEmpty()) return ENTRIES[0];
        // Non-negative, so r % 100 lies in 0..99 and values below 55 keep the canonical entry.
        long r = (seed >>> 13) & 0x7FFFFFFFL;
        // Index 0 is the canonical entry, since canonical entries precede lites in ENTRIES.
        if (pool.size() == 1 || r % 100 < 55) return pool.get(0);
        // branche fine (canonique exclue), balayée par le sous-hash
        int liteIndex = 1 + (int) ((r / 100) % (pool.size() - 1));
        return pool.get(liteIndex);
    }

    /** Variante canonique ou fine pour un effet, sinon une entrée de repli. */
    public static Entry byEffectAndLite(WeaponVisualEffectId fx, boolean lite) {
        // Asking for a lite of an effect that has none returns ENTRIES[0], not that effect's
        // canonical entry.
        Entry fallback = ENTRIES[0];
        for (Entry e : ENTRIES) {
            if (e.effect != fx) continue;
            if (e.lite == lite) return e;
            if (!lite) fallback = e;
        }
        return fallback;
    }
}
