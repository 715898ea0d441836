package dalleto.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

/**
 * Trace de pas cosmetique, purement client.
 *
 * <p>Chaque joueur depose une petite <b>cicatrice</b> sur le sol sous ses
 * pieds ; elle s'estompe sur ~3 secondes. Pour eviter les allocations par image
 * (GC = saccades), on n'utilise que des champs primitifs et un tampon circulaire
 * pre-alloue par joueur.</p>
 */
public final class CosmeticTrail {

    /** Distance au sol (horizontale) avant de poser une nouvelle cicatrice. Assez large
     *  (~un pas ample) pour qu'on voie des traces ESPACEES qui s'estompent, pas un
     *  cordon continu. */
    public static final double PAS = 0.42;
    /** Duree de vie d'une cicatrice (ticks). */
    public static final int VIE_TICKS = 60;
    /** Nombre de cicatrices gardees par joueur (tampon circulaire). */
    public static final int MAX = 8;

    private CosmeticTrail() {}

    /** Une cicatrice, reutilisee dans le tampon circulaire : x/y/z = pied, age en
     *  {@link #age} (0 = fraiche -> 1 = disparue). */
    public static final class Pas {
        public double x, y, z; public long tick; public float age;
    }

    /** Etat par joueur : tableau circulaire pre-alloue (0 allocation en marche). */
    private static final class Piste {
        final Pas[] pas = new Pas[MAX];   // slots crees a la demande puis recycles
        int debut = 0;                    // index du PLUS VIEUX
        int taille = 0;
        double lastX, lastY, lastZ;
        boolean amorcee = false;
        long vu;                          // dernier tick vu (elagage)
        boolean solAvant = true;          // au sol au tick precedent (detection d'atterrissage)
        float chuteAvant = 0f;            // fallDistance au tick precedent
    }

    /**
     * The key is the entity id, not the player object.
     */
    private static final Map<Integer, Piste> PISTES = new HashMap<>();
    private static final Pas[] VIDE = new Pas[0];

    /** Enregistre qu'un joueur a depose une cicatrice a sa position courante s'il a
     *  avance d'au moins {@link #PAS} depuis la derniere. Appele chaque tick. */
    public static void suivre(Player p, long tick) {
        if (p == null) return;
        Piste piste = PISTES.get(p.getId());
        if (piste == null) {
            piste = new Piste();
            PISTES.put(p.getId(), piste);
        }
        piste.vu = tick;

        double x = p.getX(), y = p.getY(), z = p.getZ();
        // The first tick only places a scar at the start position, with no purge.
        if (!piste.amorcee) {
            piste.amorcee = true;
            piste.lastX = x; piste.lastY = y; piste.lastZ = z;
            depose(piste, x, y, z, tick);
            return;
        }
        double dx = x - piste.lastX, dz = z - piste.lastZ;
        // Only horizontal distance counts, compared as squares: 0.42² = 0.1764, so no square root
        // is needed.
        if (dx * dx + dz * dz >= PAS * PAS) {
            piste.lastX = x; piste.lastY = y; piste.lastZ = z;
            depose(piste, x, y, z, tick);
        }
        purge(piste, tick);
    }

    private static void depose(Piste piste, double x, double y, double z, long tick) {
        Pas slot;
        if (piste.taille < MAX) {
            // This is the free slot just after the newest one. It is created only the first time
            // it is used.
            int idx = (piste.debut + piste.taille) % MAX;
            if (piste.pas[idx] == null) piste.pas[idx] = new Pas();
            slot = piste.pas[idx];
            piste.taille++;
        } else {                 // tampon plein : on recycle le plus vieux slot
            // When the buffer is full, the oldest slot is overwritten even if it has not expired.
            // More than 8 steps within 60 ticks shortens the visible trail.
            slot = piste.pas[piste.debut];
            piste.debut = (piste.debut + 1) % MAX;
        }
        slot.x = x; slot.y = y; slot.z = z; slot.tick = tick;
    }

    /** Retire les cicatrices assez vieilles pour etre invisibles. */
    private static void purge(Piste piste, long tick) {
        while (piste.taille > 0) {
            Pas vieille = piste.pas[piste.debut];
            // Ticks only grow from the oldest slot to the newest, so the first scar still alive
            // ends the scan.
            if (tick - vieille.tick < VIE_TICKS) break;   // du plus vieux au plus recent
            piste.debut = (piste.debut + 1) % MAX;
            piste.taille--;
        }
    }

    /**
     * Collecte les cicatrices <b>visibles</b> du joueur, du plus recent au plus vieux,
     * avec {@link Pas#age} a jour. Appele une fois par trame cote rendu.
     */
    public static Pas[] collecte(Player p, long tick, float partialTick) {
        Piste piste = PISTES.get(p.getId());
        if (piste == null || piste.taille == 0) return VIDE;
        purge(piste, tick);
        if (piste.taille == 0) return VIDE;
        // The returned scars are the buffer's own objects and are recycled by later deposits.
        Pas[] sortie = new Pas[piste.taille];
        for (int i = 0; i < piste.taille; i++) {
            // taille - 1 - i is never negative, so the modulo stays within 0..MAX-1.
            int idx = (piste.debut + piste.taille - 1 - i) % MAX;   // du plus recent
            Pas src = piste.pas[idx];
            // For example, 30 ticks old with partialTick 0.5 gives 30.5 / 60 ≈ 0.51, and the value
            // is clamped to 1.
            src.age = Math.min(1f, (tick - src.tick + partialTick) / (float) VIE_TICKS);
            sortie[i] = src;
        }
        return sortie;
    }

    /** Elague les pistes de joueurs partis et les impacts anciens. */
    public static void nettoie(long tick) {
        Iterator<Map.Entry<Integer, Piste>> it = PISTES.entrySet().iterator();
        while (it.hasNext()) {
            // Tracks and impacts not updated for more than 200 ticks are dropped.
            if (tick - it.next().getValue().vu > 200L) it.remove();
        }
        Iterator<Map.Entry<Integer, Impact>> ii = IMPACTS.entrySet().iterator();
        while (ii.hasNext()) {
            if (tick - ii.next().getValue().tick > 200L) ii.remove();
        }
    }

    // ------------------------------------------------------------------ Impact

    /** Duree du GRAND cercle d'impact a l'atterrissage (~1.1 s). */
    public static final int ONDE_TICKS = 22;

    /** Un grand cercle d'impact s'etendant depuis l'atterrissage. */
    public static final class Impact { public double x, y, z; public long tick; public float chute; }
    private static final Map<Integer, Impact> IMPACTS = new HashMap<>();

    /** Memorise la distance de chute du tick precedent pour reperer l'atterrissage.
     *  Si le joueur etait EN L'AIR avec une chute d'au moins 1 bloc et qu'il est
     *  maintenant au sol -> c'est un atterrissage : on declenche le grand cercle
     *  d'impact a sa position. On lit la fallDistance du tick precedent, car elle
     *  est remise a 0 une fois au sol. Appele chaque tick. */
    public static void noteChute(Player p, long tick) {
        if (p == null) return;
        Piste piste = PISTES.get(p.getId());
        // Previous-tick values are read before the track is created, so a player seen for the
        // first time can never trigger an impact.
        float chuteAvant = piste == null ? 0f : piste.chuteAvant;
        boolean solAvant = piste != null && piste.solAvant;
        float chuteMaintenant = p.fallDistance;
        if (piste == null) {
            piste = new Piste();
            PISTES.put(p.getId(), piste);
        }
        piste.vu = tick;
        // A landing is only the first grounded tick after being airborne. The previous fall
        // distance is used because the current one may already be reset.
        if (p.onGround() && !solAvant && chuteAvant >= 1f) {
            Impact i = IMPACTS.get(p.getId());
            if (i == null) { i = new Impact(); IMPACTS.put(p.getId(), i); }
            i.x = p.getX(); i.y = p.getY(); i.z = p.getZ(); i.tick = tick;
            // The recorded height is capped at 40 blocks.
            i.chute = Math.min(40f, chuteAvant);
        }
        // This state is updated after the test, so the next tick compares against this tick.
        piste.solAvant = p.onGround();
        piste.chuteAvant = chuteMaintenant;
    }

    /** Le grand cercle d'impact courant, ou {@code null} s'il est termine. */
    public static Impact impact(Player p, long tick) {
        if (p == null) return null;
        Impact i = IMPACTS.get(p.getId());
        if (i == null) return null;
        long age = tick - i.tick;
        // A negative age, meaning the tick is earlier than the landing, also returns null.
        return (age < 0 || age >= ONDE_TICKS) ? null : i;
    }

    /** Vide les traces. */
    public static void vide() { PISTES.clear(); IMPACTS.clear(); }
}
