package dalleto.enchantments;

import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * Static holder for the combo definitions, their index constants and the lookup and cache tables
 * built from them; being final, it cannot be subclassed.
 */
public final class EnchantmentComboRegistry {

    /**
     * The combo indices form one unbroken run from 235 to 309, each one higher than the one
     * before, giving 75 values with no gaps or duplicates.
     */
    public static final int IDX_GLANEUR_SENTIER_VERT = 235;
    public static final int IDX_VIGNERON_ASSIMILATION = 236;
    public static final int IDX_PAYSAN_FOURCHE_DEFENSE = 237;
    public static final int IDX_MAITRE_FERMIER_TROIS_CHAMPS = 238;
    public static final int IDX_HERBORISTE_PIEDS_FLEURIS = 239;
    public static final int IDX_ARCHER_RONCE_AGILE = 240;
    public static final int IDX_ARCHER_JOUET_FARCEUR = 241;
    public static final int IDX_ARBALETRIER_TORCHE_VEILLEUR = 242;
    public static final int IDX_VOLTIGEUR_TIR_RAPPROCHE = 243;
    public static final int IDX_ARCHER_SALVE_LEGERE = 244;
    public static final int IDX_ARCHER_PERCE_ARMURE_LEGER = 245;
    public static final int IDX_ARCHER_FLECHE_SECHE_SABLE = 246;
    public static final int IDX_ARCHER_GRAPPIN_AEROFREIN = 247;
    public static final int IDX_ARCHER_BRAISE_COEUR = 248;
    public static final int IDX_CAPITAINE_ARCHERS_MILICE = 249;
    public static final int IDX_PECHEUR_RIVE_PAISIBLE = 250;
    public static final int IDX_CUISINIER_FEU_CAMP = 251;
    public static final int IDX_MARIN_GUE_RAPIDE = 252;
    public static final int IDX_PLONGEUR_AIMANT_MARIN = 253;
    public static final int IDX_HARPONNEUR_ABYSSES_DOMPTE = 254;
    public static final int IDX_PECHEUR_AIMANT_EPAVES = 255;
    public static final int IDX_GARDE_COTE_BOUCLIER = 256;
    public static final int IDX_PECHEUR_MOUCHE_PAISIBLE = 257;
    public static final int IDX_LOUP_MER_TROIS_MARES = 258;
    public static final int IDX_CORSAIRE_GUE_SANGLANT = 259;
    public static final int IDX_MESSAGER_ROUTES_PAVEES = 260;
    public static final int IDX_VOLTIGEUR_TALUS_BOND = 261;
    public static final int IDX_CAVALIER_ESTAFETTE = 262;
    public static final int IDX_ECLAIREUR_AUBE_CLAIRE = 263;
    public static final int IDX_MARCHEUR_SEMELLES_PLUME = 264;
    public static final int IDX_COUREUR_RAVITAILLEUR = 265;
    public static final int IDX_PLANEUR_FREIN_PLUME = 266;
    public static final int IDX_GUIDE_SENTIER_AIMANTE = 267;
    public static final int IDX_RANGER_TROIS_HORIZONS = 268;
    public static final int IDX_CAVALIER_LANCE_FRANCHE = 269;
    public static final int IDX_PUGILISTE_PAS_VIF = 270;
    public static final int IDX_COGNEUR_ELANCE = 271;
    public static final int IDX_LUTTEUR_INAMOVIBLE = 272;
    public static final int IDX_MOINE_SOUFFLE_CLAIR = 273;
    public static final int IDX_BAGARREUR_BIEN_NOURRI = 274;
    public static final int IDX_ENCAISSEUR_COEUR_CHAUD = 275;
    public static final int IDX_BOXEUR_ESQUIVE_CROISEE = 276;
    public static final int IDX_CHAMPION_TAVERNE_TROIS_POINGS = 277;
    public static final int IDX_BRISEUR_ELAN_BRUTAL = 278;
    public static final int IDX_SURVIVANT_DERNIER_SOUFFLE_BAS = 279;
    public static final int IDX_PORTEBOUCLIER_PIEDS_COLLES = 280;
    public static final int IDX_GARDE_CHOC_ECRASANT = 281;
    public static final int IDX_SENTINELLE_RACCOMMODAGE = 282;
    public static final int IDX_FERRAILLEUR_BOUCLIER_RECYCLE = 283;
    public static final int IDX_LANCIER_BOUCLIER_BALAYANT = 284;
    public static final int IDX_GARDE_PAS_LATERAL_PAVOIS = 285;
    public static final int IDX_GARDIEN_FLAMME_PAVOIS = 286;
    public static final int IDX_PHALANGE_TROIS_FERS = 287;
    public static final int IDX_VEILLEURS_MURAILLES_CLAIRES = 288;
    public static final int IDX_FRACASSEUR_TRAUMATISME_BOUCLIER = 289;
    public static final int IDX_MARCHEUR_CENDRE_ARDENTE = 290;
    public static final int IDX_LAME_SANCTUAIRE_MAGMA = 291;
    public static final int IDX_TRAQUEUR_VENIN_CICATRICE = 292;
    public static final int IDX_LIMIER_SENS_AIGUISE = 293;
    public static final int IDX_CHASSEUR_PLAIE_AFFAIBLISSANTE = 294;
    public static final int IDX_BUVEUR_TRANSFUSION_VORACE = 295;
    public static final int IDX_PISTEUR_FLAIR_SENTIER = 296;
    public static final int IDX_CHIRURGIEN_VENIN_ECARLATE = 297;
    public static final int IDX_VEILLEUR_FLAMME_CLAIRE = 298;
    public static final int IDX_ECORCHEUR_BALAYAGE_LARGE = 299;
    public static final int IDX_REDEMPTION_LAME_EMOUSSEE = 300;
    public static final int IDX_REDEMPTION_ATTERRISSAGE_LOURD = 301;
    public static final int IDX_REDEMPTION_SOUFFLE_COURT = 302;
    public static final int IDX_REDEMPTION_PORTEE_COURTE = 303;
    public static final int IDX_REDEMPTION_LIGNE_BRULANTE = 304;
    public static final int IDX_REDEMPTION_FAUSSE_TOUCHE = 305;
    public static final int IDX_REDEMPTION_CORDE_FRAGILE = 306;
    public static final int IDX_REDEMPTION_OPPRESSION_THORACIQUE = 307;
    public static final int IDX_REDEMPTION_TURBULENCE_PLANEUR = 308;
    public static final int IDX_PENITENT_FERRAILLE_HEROIQUE = 309;

    public static final List<ComboDef> COMBOS;

    /**
     * Each enchantment path maps to a list because one path can belong to several combos.
     */
    private static final Map<String, List<ComboDef>> BY_ENCHANT_PATH;

    private static final int[] MIN_DISTINCT_SLOTS;

    // Masque de combos mis en cache avec le tick de son calcul
    private static final class MaskCache {
        /**
         * A new entry starts with the empty mask, so it reports no active combos until a computed
         * mask is stored in it.
         */
        ComboMask mask = ComboMask.EMPTY;
        /**
         * Starts at -999, a negative tick, so a fresh entry carries a tick that differs from zero
         * and from any positive tick a computation might record.
         */
        int computedTick = -999;
        /**
         * Left at zero until a game time is written; the long matches the width of the keys in the
         * map below.
         */
        long lastGameTime;
    }

    /**
     * Each long key has at most one cached entry, so storing a new mask under an existing key
     * replaces the old one.
     */
    private static final Map<Long, MaskCache> MASK_CACHE;

    private static final EquipmentSlot[] ALL_COMBO_SLOTS;
}
