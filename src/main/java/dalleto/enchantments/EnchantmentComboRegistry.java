/*
 * Holds a fixed table of equipment combos and works out which of them a player currently
 * satisfies. Each combo is a list of slot requirements, and each requirement is met by one of
 * several enchantment paths at a minimum level. The static initializer builds COMBOS in index
 * order, then derives a path-to-combo lookup and a per-combo count of distinct slots, which lets
 * the matcher skip combos that cannot possibly match. computeRawMask tests every combo against the
 * worn gear and packs the hits into a 320-bit ComboMask. getActiveMask caches that mask per entity
 * and side for a few ticks, and hasCombo reads a single bit from it. The tooltip helpers go the
 * other way: from an item's enchantments they find the active combos this very stack helps
 * satisfy, then render name, tier badge, description and a colored requirement list.
 */
package dalleto.enchantments;

import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.EquipmentSlot;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.item.Items;
import dalleto.util.DeepEnchant;
import dalleto.util.TranslationFallback;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.Optional;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * All state is static and built once during class initialization. After that, COMBOS,
 * BY_ENCHANT_PATH and MIN_DISTINCT_SLOTS are only read, and MASK_CACHE is the only structure that
 * changes at runtime.
 */
public final class EnchantmentComboRegistry {

    /**
     * Each IDX_ constant equals the index argument of the ComboDef built for it in the static
     * block, and also that combo's position in COMBOS. hasCombo and ComboMask.has take these
     * values directly, so renumbering a constant without its ComboDef, or the reverse, makes a
     * caller test another combo's bit. Index 0 is bit 0 of word w0.
     */
    public static final int IDX_ECLAIREUR_AGILE = 0;
    public static final int IDX_GARDE_FANTASSIN = 1;
    public static final int IDX_BOXEUR_RUE = 2;
    public static final int IDX_COLLECTEUR_AIMANTE = 3;
    public static final int IDX_CAMPEUR_ENDURCI = 4;
    public static final int IDX_MINEUR_ETINCELLE = 5;
    public static final int IDX_JARDINIER_MATINAL = 6;
    public static final int IDX_PECHEUR_CUISINIER = 7;
    public static final int IDX_ARCHER_RONCE = 8;
    public static final int IDX_ARBALETRIER_ECLAIREUR = 9;
    public static final int IDX_TERRASSIER_NEIGE = 10;
    public static final int IDX_PORTEUR_INFATIGABLE = 11;
    public static final int IDX_APICULTEUR_SEREIN = 12;
    public static final int IDX_BRETTEUR_BALAYANT = 13;
    public static final int IDX_PLONGEUR_APNEE = 14;
    public static final int IDX_BUCHERON_ROBUSTE = 15;
    public static final int IDX_CHASSEUR_OPPORTUNISTE = 16;
    public static final int IDX_RECYCLEUR_PRUDENT = 17;
    public static final int IDX_FERMIER_COMPOST = 18;
    public static final int IDX_SENTINELLE_REMPART = 19;
    public static final int IDX_CAVALIER_ROYAL = 20;
    public static final int IDX_GLOUTON_CARNASSIER = 21;
    public static final int IDX_TRAQUEUR_SANGLANT = 22;
    public static final int IDX_FONDEUR_VOLCANIQUE = 23;
    public static final int IDX_SAPEUR_TRANCHEE = 24;
    public static final int IDX_FAUCHEUR_CHAMPETRE = 25;
    public static final int IDX_ARCHER_REBOND = 26;
    public static final int IDX_PLONGEUR_ABYSSAL = 27;
    public static final int IDX_ALPINISTE_STRATOSPHERE = 28;
    public static final int IDX_DUELLISTE_SOLITAIRE = 29;
    public static final int IDX_MOINE_RYTHMIQUE = 30;
    public static final int IDX_PROSPECTEUR_CRISTAL = 31;
    public static final int IDX_PECHEUR_GRAPPIN = 32;
    public static final int IDX_PYROMANE_BRAISE = 33;
    public static final int IDX_ACROBATE_ROULADE = 34;
    public static final int IDX_ARCHER_RECUL = 35;
    public static final int IDX_GARDE_IGNIFUGE = 36;
    public static final int IDX_CHASSEUR_VENIN = 37;
    public static final int IDX_ARBALETRIER_DISPERSION = 38;
    public static final int IDX_PELLE_HALLEBARDIER = 39;
    public static final int IDX_ACROBAT_ALCHIMIQUE = 40;
    public static final int IDX_PATINEUR_AZOTE = 41;
    public static final int IDX_COEUR_FORGE_NAINE = 42;
    public static final int IDX_BUCHERON_SYLVESTRE = 43;
    public static final int IDX_MOISSONNEUR_ABONDANCE = 44;
    public static final int IDX_CITADELLE_VIVANTE = 45;
    public static final int IDX_MAITRE_WING_CHUN = 46;
    public static final int IDX_BRISE_OS_COLOSSE = 47;
    public static final int IDX_INQUISITEUR_SACRE = 48;
    public static final int IDX_BOURREAU_DECAPITEUR = 49;
    public static final int IDX_CORSAIRE_PILLARD = 50;
    public static final int IDX_TRIDENT_POGO_MARIN = 51;
    public static final int IDX_ARCHER_GRAVITE = 52;
    public static final int IDX_ARCHER_RETARDEMENT = 53;
    public static final int IDX_HALLEBARDIER_IMPERIAL = 54;
    public static final int IDX_PILOTE_RASE_MOTTES = 55;
    public static final int IDX_TOURELLE_AEROFREIN = 56;
    public static final int IDX_PECHEUR_MONSTRES = 57;
    public static final int IDX_ECHO_DUELLISTE = 58;
    public static final int IDX_EMBUSCADE_CHIRURGICALE = 59;
    public static final int IDX_FORGERON_SOUTERRAIN = 60;
    public static final int IDX_PESTE_AMBULANTE = 61;
    public static final int IDX_ASCENSION_CELESTE = 62;
    public static final int IDX_PONT_DIMENSIONNEL = 63;
    /**
     * Index 64 is the first combo stored in word w1 of ComboMask: 64 >> 6 is 1, and the long shift
     * 1L << 64 uses only the low six bits of the count, so it sets bit 0 of that word.
     */
    public static final int IDX_SEIGNEUR_VAMPIRE = 64;
    public static final int IDX_DUELLISTE_ECLAIR = 65;
    public static final int IDX_BASTION_MIROIR = 66;
    public static final int IDX_OEIL_FAUCON_ASTRAL = 67;
    public static final int IDX_COMMANDO_GRAPPIN = 68;
    public static final int IDX_ARTILLEUR_INQUISITEUR = 69;
    public static final int IDX_SPECTRE_DIMENSIONNEL = 70;
    public static final int IDX_AMIRAL_HAUTURIER = 71;
    public static final int IDX_BELIER_AILES_FER = 72;
    public static final int IDX_FAUCHEUSE_AMES = 73;
    public static final int IDX_ARCHER_ORAGE_CHAINE = 74;
    public static final int IDX_TRIDENT_RETOUR_EXPLOSIF = 75;
    public static final int IDX_EXCAVATEUR_SISMIQUE = 76;
    public static final int IDX_CHASSEUR_PROIE_MARQUEE = 77;
    public static final int IDX_PECHEUR_DIMENSION_END = 78;
    public static final int IDX_BERSERKER_SISMIQUE = 79;
    public static final int IDX_COLOSSE_FRANCHISSEUR = 80;
    public static final int IDX_ANGE_PLUME_CELESTE = 81;
    public static final int IDX_ASSASSIN_NOCTURNE = 82;
    public static final int IDX_EMPEREUR_LEGION = 83;
    public static final int IDX_FAUCHEUR_TEMPETE = 84;
    public static final int IDX_TITAN_TELLURIQUE = 85;
    public static final int IDX_BERSERKER_IMMORTEL = 86;
    public static final int IDX_VENGEANCE_WARDEN = 87;
    public static final int IDX_AVATAR_INFERNAL = 88;
    public static final int IDX_SEIGNEUR_ABYSSES = 89;
    public static final int IDX_FAUCON_OURAGAN = 90;
    public static final int IDX_RENAISSANCE_SOLAIRE = 91;
    public static final int IDX_PLUIE_CATACLYSMIQUE = 92;
    public static final int IDX_AVATAR_ZEPHYR = 93;
    public static final int IDX_PACTE_MAUDIT_VERRE = 94;
    public static final int IDX_DRAGONNIER_END = 95;
    public static final int IDX_ARMURE_ETERNELLE_TRANSCENDANTE = 96;
    public static final int IDX_DIEU_LAME_SUPREME = 97;
    public static final int IDX_EXTERMINATEUR_TITANS_ABSOLU = 98;
    public static final int IDX_SEIGNEUR_SANG_IMMORTEL = 99;
    public static final int IDX_ARCHANGE_JUGEMENT_SOLAIRE = 100;
    public static final int IDX_POSEIDON_CATACLYSME = 101;
    public static final int IDX_VALKYRIE_SUPERSONIQUE = 102;
    public static final int IDX_FORGE_CREATEUR_ETERNEL = 103;
    public static final int IDX_FANTOME_ECLIPSE_TOTALE = 104;
    public static final int IDX_SEIGNEUR_GUERRE_APOCALYPSE = 105;
    public static final int IDX_MAITRE_TEMPS_IMMUABLE = 106;
    /**
     * This is the only index that matchesEntity special-cases. Besides its four armor pieces, the
     * player's main hand must be empty.
     */
    public static final int IDX_POING_DIVIN_SAITAMA = 107;
    public static final int IDX_INQUISITEUR_ARBALETE_SOUFRE = 108;
    public static final int IDX_AVATAR_SUPREME_DEEP_LUCKY = 109;
    public static final int IDX_LAME_NEUVE_ETINCELANTE = 110;
    public static final int IDX_BUCHERON_INFATIGABLE = 111;
    public static final int IDX_MINEUR_STABILISATEUR = 112;
    public static final int IDX_ECLAIREUR_FLAMBEAU = 113;
    public static final int IDX_PECHEUR_EXPERIMENTE = 114;
    public static final int IDX_MOISSONNEUR_MATINAL = 115;
    public static final int IDX_TERRASSIER_ORPAILLEUR = 116;
    public static final int IDX_ARCHER_RECUPERATEUR = 117;
    public static final int IDX_GARDE_ENDURCI = 118;
    public static final int IDX_COUREUR_PLUIE = 119;
    public static final int IDX_DUELLISTE_DESARMEUR = 120;
    public static final int IDX_BOXEUR_SPRINT = 121;
    public static final int IDX_ARBALETRIER_RODEUR = 122;
    public static final int IDX_VEILLEUR_CLAIRVOYANT = 123;
    public static final int IDX_CHASSEUR_PILLARDS = 124;
    public static final int IDX_PLONGEUR_CORAIL = 125;
    public static final int IDX_GRIMPEUR_PENTE = 126;
    public static final int IDX_ABRI_TORTUE = 127;
    /**
     * Index 128 opens word w2: 128 >> 6 is 2, and 128 & 63 is 0, so it takes bit 0 there.
     */
    public static final int IDX_FENDEUR_BRUTAL = 128;
    public static final int IDX_VEINE_PRUDENTE = 129;
    public static final int IDX_CHOC_THERMIQUE_LAME = 130;
    public static final int IDX_ARCHER_OASIS = 131;
    public static final int IDX_ARCHER_DESERTIQUE = 132;
    public static final int IDX_PECHEUR_MAGMA = 133;
    public static final int IDX_FAUCHEUR_XP = 134;
    public static final int IDX_TAUPE_FOREUSE = 135;
    public static final int IDX_PROVOCATEUR_EPINEUX = 136;
    public static final int IDX_SAUTEUR_RESSORT = 137;
    public static final int IDX_ESCRIMEUR_ALLONGE = 138;

    public static final int IDX_CHASSEUR_CREPUSCULE = 139;
    public static final int IDX_ARBALETE_FAUCON = 140;
    public static final int IDX_GANTELET_CHIRURGIEN = 141;
    public static final int IDX_VETERAN_ENDURCI = 142;
    public static final int IDX_PURIFICATEUR_PLAIES = 143;
    public static final int IDX_MARCHEUR_END_PERLE = 144;
    public static final int IDX_PLANEUR_THERMIQUE = 145;
    public static final int IDX_HARPON_TONNERRE = 146;
    public static final int IDX_BASTION_MURAL = 147;
    public static final int IDX_TIR_BOUT_PORTANT_LOURD = 148;
    public static final int IDX_PROSPECTEUR_RADAR = 149;
    public static final int IDX_TOURBILLON_AME_ARDENTE = 150;
    public static final int IDX_RICOCHET_TRACANT = 151;
    public static final int IDX_SALVE_SUPPRESSION = 152;
    public static final int IDX_VORTEX_ELECTRIQUE_MARIN = 153;
    public static final int IDX_FORGE_FILON_ARDENT = 154;
    public static final int IDX_ABATTEUR_OURAGAN = 155;
    public static final int IDX_FAUCHEUSE_SANGLANTE = 156;
    public static final int IDX_PIQUE_FAUCON_PLONGEANT = 157;
    public static final int IDX_SUMO_SISMIQUE = 158;
    public static final int IDX_ASSASSIN_ECHANGE = 159;
    public static final int IDX_BERSERKER_FLAMMES = 160;
    public static final int IDX_COMMANDANT_MEUTE_FER = 161;
    public static final int IDX_BRISE_GARDE_TONNERRE = 162;
    public static final int IDX_DRAGUEUR_TRESORS_ABYSSES = 163;
    public static final int IDX_TIREUR_FANTOME_MURMURE = 164;
    public static final int IDX_JUGEMENT_AGONIE = 165;
    public static final int IDX_CARAPACE_CINETIQUE = 166;
    public static final int IDX_TRIDENT_EMPALEMENT_SOLAIRE = 167;
    public static final int IDX_PACTE_SANG_ECARLATE = 168;
    public static final int IDX_AILES_ORAGEUSES_MAITRISEES = 169;
    public static final int IDX_LAME_SURCHARGE_CRITIQUE = 170;
    public static final int IDX_SNIPER_SPECTRAL_ABSOLU = 171;
    public static final int IDX_INQUISITEUR_PURIFICATEUR = 172;
    public static final int IDX_PACTE_SALAMANDRE_ARDENT = 173;
    public static final int IDX_KRAKEN_RESSAC_MAUDIT = 174;
    public static final int IDX_PREDATEUR_VOIDLING_NOCTURNE = 175;
    public static final int IDX_DANSEUR_MIRAGE_ZEPHYR = 176;
    public static final int IDX_COLOSSE_RACINES_PIERRE = 177;
    public static final int IDX_ARTILLEUR_CHAOS_ALCHIMIQUE = 178;

    public static final int IDX_MAITRE_LAMES_COMBO = 179;
    public static final int IDX_FOREUR_COEUR_MONDE = 180;
    public static final int IDX_VOLTIGEUR_PLONGEON_METEORE = 181;
    public static final int IDX_MARECHAL_SOUVERAIN = 182;
    public static final int IDX_TERREUR_ABYSSE_WARDEN = 183;

    public static final int IDX_FAUCHEUR_SACRIFICE_IMMORTEL = 184;
    public static final int IDX_CAVALIER_TONNERRE_ROYAL = 185;
    public static final int IDX_ARCHER_DISTORSION_VIDE = 186;
    public static final int IDX_BOXEUR_DIAMANT_TITAN = 187;
    public static final int IDX_CHIMERE_SEPT_COEURS = 188;
    public static final int IDX_EXECUTEUR_APOCALYPSE_HACHE = 189;
    public static final int IDX_TEMPETE_ASTRALE_INFINIE = 190;
    public static final int IDX_CITADELLE_MIROIR_DIVIN = 191;

    /**
     * Index 192 opens word w3: 192 >> 6 is 3, so it takes bit 0 of w3.
     */
    public static final int IDX_FAUCHEUSE_NECROPOLE_ROYALE = 192;
    public static final int IDX_SEIGNEUR_FORGES_STELLAIRES = 193;
    public static final int IDX_FANTOME_LAME_DIMENSIONNELLE = 194;
    public static final int IDX_ARCHONTE_MAREES_CELESTES = 195;
    public static final int IDX_JUGGERNAUT_GOURMAND_COLOSSAL = 196;
    public static final int IDX_ARTILLEUR_METEOR_ECARLATE = 197;
    public static final int IDX_CHAMPION_MAUDIT_TRANSCENDANT = 198;
    public static final int IDX_AERONAUTE_SUPERSONIQUE_ROYAL = 199;
    public static final int IDX_DIEU_HACHE_CATACLYSME = 200;
    public static final int IDX_GRAND_AMIRAL_SEPT_MERS = 201;
    public static final int IDX_EMPEREUR_FAUX_NEANT = 202;
    public static final int IDX_FORGERON_DIVIN_RELIQUE = 203;
    public static final int IDX_SNIPER_CELESTE_OMNISCIENT = 204;
    public static final int IDX_CITADELLE_IMMORTELLE_EGIDE = 205;
    public static final int IDX_AVATAR_CHIMERE_PRIMORDIALE = 206;
    public static final int IDX_SEIGNEUR_FLEAU_TOXIQUE = 207;
    public static final int IDX_EMPEREUR_COMMANDANT_SUPREME = 208;
    public static final int IDX_TRANSCENDANCE_CHANCE_INFINIE = 209;

    public static final int IDX_FANTASSIN_TRANCHANT_VIF = 210;
    public static final int IDX_RECRUE_BALAYAGE_AGILE = 211;
    public static final int IDX_GARDE_BOUCLIER_ARDENT = 212;
    public static final int IDX_ESCARMOUCHEUR_PAS_LATERAL = 213;
    public static final int IDX_BRETTEUR_LAME_PROMETTEUSE = 214;
    public static final int IDX_DUELLISTE_CRITIQUE_LEGER = 215;
    public static final int IDX_HALLEBARDIER_ANCRAGE_FER = 216;
    public static final int IDX_FANTASSIN_TROIS_LAMES = 217;
    public static final int IDX_FAUCHEUR_SOUPIR_AFFAIBLISSANT = 218;

    public static final int IDX_PATROUILLEUR_CLAIRIERE = 219;
    public static final int IDX_MINEUR_CADENCE_AIMANTEE = 220;
    public static final int IDX_PUISATIER_AIR_RARE = 221;
    public static final int IDX_ALLUMEUR_GALERIE_SILEX = 222;
    public static final int IDX_TERRASSIER_PELLE_AGILE = 223;
    public static final int IDX_DENEIGEUR_PAS_FERME = 224;
    public static final int IDX_TRANCHEUR_PELLE_ROBUSTE = 225;
    public static final int IDX_MINEUR_XP_CLAIRVOYANT = 226;
    public static final int IDX_FOREUR_ELAN_CONTINU = 227;
    public static final int IDX_PROSPECTEUR_TROIS_OUTILS = 228;
    public static final int IDX_EXCAVATEUR_RECYCLEUR = 229;

    public static final int IDX_SARCLEUR_PAS_RAPIDE = 230;
    public static final int IDX_SEMEUR_REPLANT_AIMANTE = 231;
    public static final int IDX_MARAICHER_COMPOST_GOURMAND = 232;
    public static final int IDX_MOISSONNEUR_PANIER_PLEIN = 233;
    public static final int IDX_FERMIER_RUCHER_PAISIBLE = 234;

    // ====== Raccourcis vers certains combos ======
    public static final int C01_ACROBAT_ALCHIMIQUE = 40;
    /**
     * These aliases repeat the values of IDX_ACROBAT_ALCHIMIQUE, IDX_PATINEUR_AZOTE and
     * IDX_ASCENSION_CELESTE and name the same mask bits, so a renumbering has to update both
     * names.
     */
    public static final int C02_ASCENSION_CELESTE = 62;
    public static final int C04_PATINEUR_AZOTE = 41;

    /**
     * Numbering resumes at 235 after the aliases. The alias block sits between index groups but
     * defines no combo of its own.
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
    /**
     * Index 256 opens word w4, the last of the five ComboMask words: 256 >> 6 is 4, so it takes
     * bit 0.
     */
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
    /**
     * This is the highest index in the table. 309 lands in w4 at bit 309 - 256 = 53, which leaves
     * bits 54 to 63 free, so the mask layout has room for up to 320 combos before it needs another
     * word.
     */
    public static final int IDX_PENITENT_FERRAILLE_HEROIQUE = 309;

    /**
     * This is an immutable list in index order, where position i holds the ComboDef whose index is
     * i. computeRawMask walks it in this order, and MIN_DISTINCT_SLOTS is sized from it.
     */
    public static final List<ComboDef> COMBOS;

    /**
     * Reverse index from a lowercase enchantment path to every combo that accepts that path in any
     * of its pieces, kept in table order. A combo is listed under each path it accepts; for
     * example, combo 21 appears under food_power_strike, devour, meat_armor and gluttony.
     */
    private static final Map<String, List<ComboDef>> BY_ENCHANT_PATH;

    /**
     * For each combo, the number of different equipment slots its pieces occupy, with pieces
     * sharing a slot counted once. Combo 110, which has two main-hand pieces, stores 1, while
     * combo 98 stores 6. computeRawMask compares this against the number of enchanted slots.
     */
    private static final int[] MIN_DISTINCT_SLOTS;

    // Masque de combos mis en cache avec le tick de son calcul
    private static final class MaskCache {
        /**
         * The last mask computed for this entity and side. getActiveMask returns it unchanged
         * while its tick window holds.
         */
        ComboMask mask = ComboMask.EMPTY;
        /**
         * The entity's tickCount when the mask was computed. Starting at -999 puts any early tick
         * count at least 999 away, so the first lookup for a new entry always computes.
         */
        int computedTick = -999;
        /**
         * The world game time of the last computation. The periodic sweep in getActiveMask drops
         * entries whose value lags the current game time by more than 600 ticks.
         */
        long lastGameTime;
    }

    /**
     * One MaskCache per sideKey value. The ConcurrentHashMap lets computeIfAbsent and the removeIf
     * sweep run without external locking.
     */
    private static final Map<Long, MaskCache> MASK_CACHE;

    /**
     * The six slots combos can name. computeRawMask counts enchanted stacks only over these, so
     * any other slot never adds to the count used by the prefilter.
     */
    private static final EquipmentSlot[] ALL_COMBO_SLOTS;

    static {
        // Entries must be added with their index equal to their list position. MIN_DISTINCT_SLOTS
        // is sized by COMBOS.size() and indexed by c.index(), and mask bits are set by index. An
        // index at or past the list size would throw during class initialization. The initial
        // capacity only presizes the backing array, which grows as more entries are added.
        List<ComboDef> list = new ArrayList<>(210);
        // This combo has two pieces in different slots, so MIN_DISTINCT_SLOTS is 2. Each req lists
        // a slot, a sample item, a minimum level and the accepted paths; matching reads only the
        // enchantments of whatever stack sits in the slot. Combo 210 lists exactly the same
        // pieces, so the two bits are always set together.
        list.add(new ComboDef(0, "eclaireur_agile", ComboTier.NORMAL, 9741240,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "sharp_edge"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "basic_swiftness"))));
        // The shield piece uses the offhand. The offhand is one of the six counted slots, so an
        // enchanted offhand stack counts toward this combo's two-slot minimum.
        list.add(new ComboDef(1, "garde_fantassin", ComboTier.NORMAL, 13358561,
                List.of(req(EquipmentSlot.OFFHAND, Items.SHIELD, 1, "shield_efficiency"),
                        req(EquipmentSlot.LEGS, Items.IRON_LEGGINGS, 1, "anchoring"))));
        // The gauntlet requirement sits on the chest slot, not on a hand. The chest stack must
        // carry straight_punch_gauntlet at level 1 or more, a path that combos 270 and 276 also
        // use.
        list.add(new ComboDef(2, "boxeur_rue", ComboTier.NORMAL, 16281969,
                List.of(req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "straight_punch_gauntlet"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "surefooted"))));
        // item_attraction on the chest is also a piece of combos 116, 220, 231, 238, 255, 282 and
        // 303, so one enchanted chest stack can feed several combos at once.
        list.add(new ComboDef(3, "collecteur_aimante", ComboTier.NORMAL, 6333946,
                List.of(req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "item_attraction"),
                        req(EquipmentSlot.HEAD, Items.IRON_HELMET, 1, "fast_eating"))));
        // campfire_heal on the chest and breath_heal on the head. breath_heal also appears on the
        // head in combo 131.
        list.add(new ComboDef(4, "campeur_endurci", ComboTier.NORMAL, 16498468,
                List.of(req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "campfire_heal"),
                        req(EquipmentSlot.HEAD, Items.IRON_HELMET, 1, "breath_heal"))));
        // flint_strike on the main hand also appears in combo 222, which pairs it with
        // magma_walker boots instead of light_walker.
        list.add(new ComboDef(5, "mineur_etincelle", ComboTier.NORMAL, 16096779,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_PICKAXE, 1, "flint_strike"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "light_walker"))));
        // A piece with several paths is satisfied by any one of them. The hoe-slot stack needs
        // weeding_hoe or replanting, not both.
        list.add(new ComboDef(6, "jardinier_matinal", ComboTier.NORMAL, 4906624,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_HOE, 1, "weeding_hoe", "replanting"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "trailblazer"))));
        // The two alternatives lists are independent: cooked_catch plus either stomach_pouch or
        // big_stomach on the chest activates this combo.
        list.add(new ComboDef(7, "pecheur_cuisinier", ComboTier.NORMAL, 16486972,
                List.of(req(EquipmentSlot.MAINHAND, Items.FISHING_ROD, 1, "cooked_catch"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "stomach_pouch", "big_stomach"))));
        // poison_arrow is also used by combo 240, which pairs it with basic_swiftness boots
        // instead of stinky_feet.
        list.add(new ComboDef(8, "archer_ronce", ComboTier.NORMAL, 8702998,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "poison_arrow"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "stinky_feet"))));
        // This combo has the same pieces as combo 242: torch on the main hand and mental_clarity
        // on the head. The two are always active together.
        list.add(new ComboDef(9, "arbaletrier_eclaireur", ComboTier.NORMAL, 16638023,
                List.of(req(EquipmentSlot.MAINHAND, Items.CROSSBOW, 1, "torch"),
                        req(EquipmentSlot.HEAD, Items.IRON_HELMET, 1, "mental_clarity"))));
        // Accepts snow_remover or scooping in the main hand. Combo 223 asks for scooping plus the
        // same slope_strider boots, so whenever 223 is active this one is too.
        list.add(new ComboDef(10, "terrassier_neige", ComboTier.NORMAL, 12248829,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SHOVEL, 1, "snow_remover", "scooping"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "slope_strider"))));
        // carriers_stride on the legs is also a piece of combos 122, 225, 233, 260, 262, 268 and
        // 278.
        list.add(new ComboDef(11, "porteur_infatigable", ComboTier.NORMAL, 10741301,
                List.of(req(EquipmentSlot.LEGS, Items.IRON_LEGGINGS, 1, "carriers_stride"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "exercise"))));
        // pest_aversion on the head pairs here with shelter on the chest. Combo 127 reuses shelter
        // with anchoring legs.
        list.add(new ComboDef(12, "apiculteur_serein", ComboTier.NORMAL, 16707722,
                List.of(req(EquipmentSlot.HEAD, Items.IRON_HELMET, 1, "pest_aversion"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "shelter"))));
        // Either sweeping path on the main hand counts. The chest piece is a separate slot, which
        // gives two distinct slots.
        list.add(new ComboDef(13, "bretteur_balayant", ComboTier.NORMAL, 14870768,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "sweeping_enhancement", "sweeping_slash"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "strafe"))));
        // breath_holding on the head also appears in combos 101 and 201, both of which need more
        // slots than this one.
        list.add(new ComboDef(14, "plongeur_apnee", ComboTier.NORMAL, 3718648,
                List.of(req(EquipmentSlot.HEAD, Items.IRON_HELMET, 1, "breath_holding"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "tidal_step"))));
        // haste_surge on the main hand is also a piece of combos 220 and 228. The chest here needs
        // pebblekin.
        list.add(new ComboDef(15, "bucheron_robuste", ComboTier.NORMAL, 8843180,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_PICKAXE, 1, "haste_surge"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "pebblekin"))));
        list.add(new ComboDef(16, "chasseur_opportuniste", ComboTier.NORMAL, 16557477,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "promising_blade"),
                        req(EquipmentSlot.LEGS, Items.IRON_LEGGINGS, 1, "basic_leap_power"))));
        // recycle and basic_mending are alternatives on the main-hand stack, paired with magnetic
        // on the chest.
        list.add(new ComboDef(17, "recycleur_prudent", ComboTier.NORMAL, 11006928,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "recycle", "basic_mending"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "magnetic"))));
        list.add(new ComboDef(18, "fermier_compost", ComboTier.NORMAL, 6660877,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_HOE, 1, "composting"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "burning_heart"))));
        // Needs bash_power or bash_damage on the offhand plus sticky boots. Combo 280 needs
        // bash_power with the same boots, so whenever 280 is active, this combo is active too.
        list.add(new ComboDef(19, "sentinelle_rempart", ComboTier.NORMAL, 9684477,
                List.of(req(EquipmentSlot.OFFHAND, Items.SHIELD, 1, "bash_power", "bash_damage"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "sticky"))));
        // This is the first UNCOMMON combo. The tier changes only the badge label and color, not
        // how matching works.
        list.add(new ComboDef(20, "cavalier_royal", ComboTier.UNCOMMON, 16436245,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_SWORD, 1, "cavalier"),
                        req(EquipmentSlot.FEET, Items.DIAMOND_BOOTS, 1, "horse_boots"))));
        // Both pieces have two alternatives, so four enchantment pairings satisfy the combo; for
        // example, devour on the main hand with meat_armor on the chest.
        list.add(new ComboDef(21, "glouton_carnassier", ComboTier.UNCOMMON, 16478597,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_SWORD, 1, "food_power_strike", "devour"),
                        req(EquipmentSlot.CHEST, Items.DIAMOND_CHESTPLATE, 1, "meat_armor", "gluttony"))));
        // hunters_pace on the legs is shared with combos 69, 108, 165 and 207. Combos 108 and 207
        // require it at level 2.
        list.add(new ComboDef(22, "traqueur_sanglant", ComboTier.UNCOMMON, 15680580,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_SWORD, 1, "predators_scent", "stealth_ambush"),
                        req(EquipmentSlot.LEGS, Items.DIAMOND_LEGGINGS, 1, "hunters_pace"))));
        // molten on the main hand also appears in combos 154 and 193, and salamanders_vow on the
        // head in combo 173.
        list.add(new ComboDef(23, "fondeur_volcanique", ComboTier.UNCOMMON, 16347926,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_PICKAXE, 1, "molten"),
                        req(EquipmentSlot.HEAD, Items.DIAMOND_HELMET, 1, "salamanders_vow"))));
        list.add(new ComboDef(24, "sapeur_tranchee", ComboTier.UNCOMMON, 14251782,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_SHOVEL, 1, "military_shovel", "heavy_hit"),
                        req(EquipmentSlot.CHEST, Items.DIAMOND_CHESTPLATE, 1, "bastion_heart"))));
        // sickle_slash or sickle_damage on the main hand, with pivot on the legs; combo 120 also
        // uses pivot.
        list.add(new ComboDef(25, "faucheur_champetre", ComboTier.UNCOMMON, 2278750,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_HOE, 1, "sickle_slash", "sickle_damage"),
                        req(EquipmentSlot.LEGS, Items.DIAMOND_LEGGINGS, 1, "pivot"))));
        // bounce or ricochet on a bow-slot stack plus spring_coil_soles, which combo 137 also uses
        // on the feet.
        list.add(new ComboDef(26, "archer_rebond", ComboTier.UNCOMMON, 3462041,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "bounce", "ricochet"),
                        req(EquipmentSlot.FEET, Items.DIAMOND_BOOTS, 1, "spring_coil_soles"))));
        list.add(new ComboDef(27, "plongeur_abyssal", ComboTier.UNCOMMON, 959977,
                List.of(req(EquipmentSlot.HEAD, Items.DIAMOND_HELMET, 1, "deep_hypoxia"),
                        req(EquipmentSlot.FEET, Items.DIAMOND_BOOTS, 1, "hypoxia_haste"))));
        // high_altitude_hypoxia on the head is shared with combos 90 and 199. gale_step on the
        // feet is shared with combos 55 and 140.
        list.add(new ComboDef(28, "alpiniste_stratosphere", ComboTier.UNCOMMON, 12248829,
                List.of(req(EquipmentSlot.HEAD, Items.DIAMOND_HELMET, 1, "high_altitude_hypoxia"),
                        req(EquipmentSlot.FEET, Items.DIAMOND_BOOTS, 1, "gale_step"))));
        // focused_steadiness on the legs also feeds combos 87, 101 and 187.
        list.add(new ComboDef(29, "duelliste_solitaire", ComboTier.UNCOMMON, 11032055,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_SWORD, 1, "lone_wolf", "duelists_mastery"),
                        req(EquipmentSlot.LEGS, Items.DIAMOND_LEGGINGS, 1, "focused_steadiness"))));
        list.add(new ComboDef(30, "moine_rythmique", ComboTier.UNCOMMON, 16020150,
                List.of(req(EquipmentSlot.CHEST, Items.DIAMOND_CHESTPLATE, 1, "martial_rhythm", "heartbeat_rhythm"),
                        req(EquipmentSlot.FEET, Items.DIAMOND_BOOTS, 1, "momentum"))));
        list.add(new ComboDef(31, "prospecteur_cristal", ComboTier.UNCOMMON, 3718648,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_PICKAXE, 1, "prospecting", "delicate_extraction"),
                        req(EquipmentSlot.HEAD, Items.DIAMOND_HELMET, 1, "mystic_mind"))));
        // combat_roll on the legs is shared with combo 480, so one leg stack can count toward
        // both.
        list.add(new ComboDef(32, "pecheur_grappin", ComboTier.UNCOMMON, 3003583,
                List.of(req(EquipmentSlot.MAINHAND, Items.FISHING_ROD, 1, "pulling_power", "barbed_hook"),
                        req(EquipmentSlot.LEGS, Items.DIAMOND_LEGGINGS, 1, "combat_roll"))));
        list.add(new ComboDef(33, "pyromane_braise", ComboTier.UNCOMMON, 16486972,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_SWORD, 1, "sweeping_fire", "sweeping_burn_slash"),
                        req(EquipmentSlot.FEET, Items.DIAMOND_BOOTS, 1, "ember_step"))));
        // Both pieces are armor, so no hand needs to hold anything enchanted for this combo.
        list.add(new ComboDef(34, "acrobate_roulade", ComboTier.UNCOMMON, 4906624,
                List.of(req(EquipmentSlot.LEGS, Items.DIAMOND_LEGGINGS, 1, "combat_roll"),
                        req(EquipmentSlot.FEET, Items.DIAMOND_BOOTS, 1, "rapid_drop_stop"))));
        // recoil_launch on the main hand with basic_lightness boots. basic_lightness is also an
        // alternative in combo 81 and a piece of combos 215, 244, 264 and 308.
        list.add(new ComboDef(35, "archer_recul", ComboTier.UNCOMMON, 6809849,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "recoil_launch"),
                        req(EquipmentSlot.FEET, Items.DIAMOND_BOOTS, 1, "basic_lightness"))));
        list.add(new ComboDef(36, "garde_ignifuge", ComboTier.UNCOMMON, 16281969,
                List.of(req(EquipmentSlot.CHEST, Items.DIAMOND_CHESTPLATE, 1, "fire_devour", "scorching_bath"),
                        req(EquipmentSlot.HEAD, Items.DIAMOND_HELMET, 1, "fire_protection_enhancement"))));
        // poison_fang or poison_scar, with foresight on the head. foresight recurs in combos 98
        // and 191.
        list.add(new ComboDef(37, "chasseur_venin", ComboTier.UNCOMMON, 8702998,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_SWORD, 1, "poison_fang", "poison_scar"),
                        req(EquipmentSlot.HEAD, Items.DIAMOND_HELMET, 1, "foresight"))));
        list.add(new ComboDef(38, "arbaletrier_dispersion", ComboTier.UNCOMMON, 16498468,
                List.of(req(EquipmentSlot.MAINHAND, Items.CROSSBOW, 1, "scatter", "heavy_range"),
                        req(EquipmentSlot.CHEST, Items.DIAMOND_CHESTPLATE, 1, "projectile_protection_enhancement"))));
        list.add(new ComboDef(39, "pelle_hallebardier", ComboTier.UNCOMMON, 13358561,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_SHOVEL, 1, "shovel_blade", "armor_pry"),
                        req(EquipmentSlot.FEET, Items.DIAMOND_BOOTS, 1, "swiftness"))));
        // This is the first RARE combo, and C01_ACROBAT_ALCHIMIQUE aliases it. matches does not
        // check the netherite sample items, so any legs and boots carrying these enchantments
        // count.
        list.add(new ComboDef(40, "acrobat_alchimique", ComboTier.RARE, 7798605,
                List.of(req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 1, "wall_runner"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "bouncy"))));
        // This combo is aliased as C04_PATINEUR_AZOTE. frost_trail on the feet is also used by
        // combo 130.
        list.add(new ComboDef(41, "patineur_azote", ComboTier.RARE, 5630207,
                List.of(req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 1, "slide"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "frost_trail"))));
        // extracting or vein_miner on the main hand, with miners_eye on the head. miners_eye
        // returns at higher levels in combos 103, 193 and 203.
        list.add(new ComboDef(42, "coeur_forge_naine", ComboTier.RARE, 3718648,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_PICKAXE, 1, "extracting", "vein_miner"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "miners_eye"))));
        list.add(new ComboDef(43, "bucheron_sylvestre", ComboTier.RARE, 4906624,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_AXE, 1, "lumberjack", "tree_felling"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "trailblazer"))));
        list.add(new ComboDef(44, "moissonneur_abondance", ComboTier.RARE, 8843180,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_HOE, 1, "bountiful_harvest", "farmers_hoe"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "food_is_heaven", "rain_nourishment"))));
        // Offhand plus chest. bastion_heart on the chest is also a piece of combos 24 and 147.
        list.add(new ComboDef(45, "citadelle_vivante", ComboTier.RARE, 9741240,
                List.of(req(EquipmentSlot.OFFHAND, Items.SHIELD, 1, "shield_quake"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "bastion_heart"))));
        // Both gauntlet paths are alternatives on the chest stack, and evasive_footwork goes on
        // the legs.
        list.add(new ComboDef(46, "maitre_wing_chun", ComboTier.RARE, 16007006,
                List.of(req(EquipmentSlot.CHEST, Items.DIAMOND_CHESTPLATE, 1, "wing_chun_gauntlet", "empty_fist_gauntlet"),
                        req(EquipmentSlot.LEGS, Items.DIAMOND_LEGGINGS, 1, "evasive_footwork"))));
        list.add(new ComboDef(47, "brise_os_colosse", ComboTier.RARE, 14251782,
                List.of(req(EquipmentSlot.CHEST, Items.DIAMOND_CHESTPLATE, 1, "bone_break_gauntlet", "tendon_break_gauntlet"),
                        req(EquipmentSlot.FEET, Items.DIAMOND_BOOTS, 1, "electric_speed"))));
        list.add(new ComboDef(48, "inquisiteur_sacre", ComboTier.RARE, 16638023,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_SWORD, 1, "seraphs_judgment"),
                        req(EquipmentSlot.HEAD, Items.DIAMOND_HELMET, 1, "priests_blessing"))));
        // Both pieces take two alternatives: beheading or decapitation on the main hand, and
        // illager_commander or undead_commander on the head.
        list.add(new ComboDef(49, "bourreau_decapiteur", ComboTier.RARE, 14427686,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_SWORD, 1, "beheading", "decapitation"),
                        req(EquipmentSlot.HEAD, Items.DIAMOND_HELMET, 1, "illager_commander", "undead_commander"))));
        list.add(new ComboDef(50, "corsaire_pillard", ComboTier.RARE, 16096779,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_SWORD, 1, "plunder_wealth"),
                        req(EquipmentSlot.FEET, Items.DIAMOND_BOOTS, 1, "tidal_ward"))));
        // sea_pogo or abyssal_undertow on the main hand, with bouncy boots. bouncy is also a piece
        // of combos 40 and 158.
        list.add(new ComboDef(51, "trident_pogo_marin", ComboTier.RARE, 440020,
                List.of(req(EquipmentSlot.MAINHAND, Items.TRIDENT, 1, "sea_pogo", "abyssal_undertow"),
                        req(EquipmentSlot.FEET, Items.DIAMOND_BOOTS, 1, "bouncy"))));
        list.add(new ComboDef(52, "archer_gravite", ComboTier.RARE, 9133302,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "enemy_attractor"),
                        req(EquipmentSlot.CHEST, Items.DIAMOND_CHESTPLATE, 1, "soul_repulsion_blast"))));
        list.add(new ComboDef(53, "archer_retardement", ComboTier.RARE, 15485081,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "delay", "tracer_shot"),
                        req(EquipmentSlot.HEAD, Items.DIAMOND_HELMET, 1, "concentration"))));
        list.add(new ComboDef(54, "hallebardier_imperial", ComboTier.RARE, 9741240,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_SHOVEL, 1, "shovel_halberd"),
                        req(EquipmentSlot.HEAD, Items.DIAMOND_HELMET, 1, "general"))));
        // An elytra occupies the chest slot, so this piece tests whatever chest stack is worn.
        // Either ground_skimmer or aerodynamic satisfies it, and the feet accept windrunner or
        // gale_step.
        list.add(new ComboDef(55, "pilote_rase_mottes", ComboTier.RARE, 3718648,
                List.of(req(EquipmentSlot.CHEST, Items.ELYTRA, 1, "ground_skimmer", "aerodynamic"),
                        req(EquipmentSlot.FEET, Items.DIAMOND_BOOTS, 1, "windrunner", "gale_step"))));
        // air_brake on the chest-slot stack, with omniscient_perception or echolocation on the
        // head.
        list.add(new ComboDef(56, "tourelle_aerofrein", ComboTier.RARE, 165063,
                List.of(req(EquipmentSlot.CHEST, Items.ELYTRA, 1, "air_brake"),
                        req(EquipmentSlot.HEAD, Items.DIAMOND_HELMET, 1, "omniscient_perception", "echolocation"))));
        list.add(new ComboDef(57, "pecheur_monstres", ComboTier.RARE, 1357990,
                List.of(req(EquipmentSlot.MAINHAND, Items.FISHING_ROD, 1, "monster_fishing", "grappling_hook"),
                        req(EquipmentSlot.CHEST, Items.DIAMOND_CHESTPLATE, 1, "punching_armor"))));
        list.add(new ComboDef(58, "echo_duelliste", ComboTier.RARE, 6514417,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_SWORD, 1, "echo_strike", "interrupting_strike"),
                        req(EquipmentSlot.CHEST, Items.DIAMOND_CHESTPLATE, 1, "kinetic_conversion"))));
        list.add(new ComboDef(59, "embuscade_chirurgicale", ComboTier.RARE, 1096065,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_SWORD, 1, "focused_crit", "focused_ambush"),
                        req(EquipmentSlot.LEGS, Items.DIAMOND_LEGGINGS, 1, "phantom_step"))));
        list.add(new ComboDef(60, "forgeron_souterrain", ComboTier.RARE, 16347926,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_PICKAXE, 1, "burrowing", "mining_stability"),
                        req(EquipmentSlot.CHEST, Items.DIAMOND_CHESTPLATE, 1, "iron_lung"))));
        list.add(new ComboDef(61, "peste_ambulante", ComboTier.RARE, 8702998,
                List.of(req(EquipmentSlot.FEET, Items.DIAMOND_BOOTS, 1, "super_stinky_feet"),
                        req(EquipmentSlot.CHEST, Items.DIAMOND_CHESTPLATE, 1, "dread_aura"))));
        // This is the first EPIC combo, and C02_ASCENSION_CELESTE aliases it. The legs accept
        // leap_power or basic_leap_power.
        list.add(new ComboDef(62, "ascension_celeste", ComboTier.EPIC, 10088191,
                List.of(req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "cloud_walker"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 1, "leap_power", "basic_leap_power"))));
        list.add(new ComboDef(63, "pont_dimensionnel", ComboTier.EPIC, 12307711,
                List.of(req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "air_walk"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 1, "dash"))));
        // Index 64 is bit 0 of w1. The main-hand stack accepts any of three paths, and only one is
        // needed.
        list.add(new ComboDef(64, "seigneur_vampire", ComboTier.EPIC, 15079736,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 1, "blood_drinkers_edge", "bloodthirsty", "bloodthirst"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "assimilation"))));
        list.add(new ComboDef(65, "duelliste_eclair", ComboTier.EPIC, 4259839,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 1, "swift_strike"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 1, "evasive_footwork"))));
        // This combo mixes the offhand and the main hand, so both hands must hold enchanted stacks
        // for the slot count to reach 2.
        list.add(new ComboDef(66, "bastion_miroir", ComboTier.EPIC, 14870768,
                List.of(req(EquipmentSlot.OFFHAND, Items.SHIELD, 1, "perfect_parry"),
                        req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 1, "guard_breaker"))));
        list.add(new ComboDef(67, "oeil_faucon_astral", ComboTier.EPIC, 8188832,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "sniper"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "omniscient_perception", "concentration"))));
        list.add(new ComboDef(68, "commando_grappin", ComboTier.EPIC, 11069135,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "grapple"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 1, "wall_runner"))));
        list.add(new ComboDef(69, "artilleur_inquisiteur", ComboTier.EPIC, 16746573,
                List.of(req(EquipmentSlot.MAINHAND, Items.CROSSBOW, 1, "brimstone", "peregrine"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 1, "hunters_pace"))));
        list.add(new ComboDef(70, "spectre_dimensionnel", ComboTier.EPIC, 12616956,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "teleport_arrow", "swap_arrow"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "dimensional_step"))));
        // Three fishing-rod alternatives times two chest alternatives give six accepted pairings.
        list.add(new ComboDef(71, "amiral_hauturier", ComboTier.EPIC, 2282478,
                List.of(req(EquipmentSlot.MAINHAND, Items.FISHING_ROD, 1, "thunder_hook", "anglers_blessing", "abyssal_dredge"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "oceans_blessing", "amphibious"))));
        // iron_wings or winging on the chest-slot stack, with dash on the legs; combo 63 also uses
        // dash.
        list.add(new ComboDef(72, "belier_ailes_fer", ComboTier.EPIC, 9741240,
                List.of(req(EquipmentSlot.CHEST, Items.ELYTRA, 1, "iron_wings", "winging"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 1, "dash"))));
        list.add(new ComboDef(73, "faucheuse_ames", ComboTier.EPIC, 11032055,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_HOE, 1, "soul_reaping_sickle", "soul_sacrifice_slash"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "vital_reserve", "pain_devour"))));
        list.add(new ComboDef(74, "archer_orage_chaine", ComboTier.EPIC, 3718648,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "elemental_chain", "thunderstruck"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "combat_lunge"))));
        list.add(new ComboDef(75, "trident_retour_explosif", ComboTier.EPIC, 16347926,
                List.of(req(EquipmentSlot.MAINHAND, Items.TRIDENT, 1, "explosive_return", "harpoon"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "explosion_guard"))));
        list.add(new ComboDef(76, "excavateur_sismique", ComboTier.EPIC, 16096779,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_SHOVEL, 1, "universal_trench", "utility_trench"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "surefooted"))));
        list.add(new ComboDef(77, "chasseur_proie_marquee", ComboTier.EPIC, 15680580,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 1, "marked_prey", "stealth_hunter"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "omniscient_perception"))));
        list.add(new ComboDef(78, "pecheur_dimension_end", ComboTier.EPIC, 12616956,
                List.of(req(EquipmentSlot.MAINHAND, Items.FISHING_ROD, 1, "ender_hook"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "dimensional_step"))));
        list.add(new ComboDef(79, "berserker_sismique", ComboTier.EPIC, 15357964,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 1, "seismic_strike", "heavy_slow_hit"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "sprint_impact"))));
        // This is the first MYTHIC combo and the first with three pieces, so MIN_DISTINCT_SLOTS is
        // 3 and all three slots must hold enchanted stacks. The chest accepts any of three paths.
        list.add(new ComboDef(80, "colosse_franchisseur", ComboTier.MYTHIC, 16755234,
                List.of(req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 1, "giant_step", "big_step"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "meteor_stomp"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "sturdy_brute", "steel_body", "earth_heart"))));
        list.add(new ComboDef(81, "ange_plume_celeste", ComboTier.MYTHIC, 16770688,
                List.of(req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "lightness", "basic_lightness"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "radiant_ward"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "light_heart", "divine_protection"))));
        list.add(new ComboDef(82, "assassin_nocturne", ComboTier.MYTHIC, 10178047,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 1, "shadow_hunt"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 1, "phantom_step"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "night_veil"))));
        // Three pieces over three slots. The main hand accepts summon_army or army_summon, and the
        // chest accepts any of its three listed paths.
        list.add(new ComboDef(83, "empereur_legion", ComboTier.MYTHIC, 16765517,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 1, "summon_army", "army_summon"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "commander"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "veteran_of_a_hundred_battles", "heart_resonance", "divine_protection"))));
        list.add(new ComboDef(84, "faucheur_tempete", ComboTier.MYTHIC, 3404031,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 1, "thundercall_pact"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "electric_heart"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "windrunner", "electric_speed"))));
        list.add(new ComboDef(85, "titan_tellurique", ComboTier.MYTHIC, 13145690,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 1, "titans_grasp"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "earth_heart"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 1, "stonebound_roots"))));
        list.add(new ComboDef(86, "berserker_immortel", ComboTier.MYTHIC, 16726832,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 1, "berserk"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "adrenaline"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "last_stand_escape"))));
        // All three pieces offer alternatives except the chest, which must carry wardenspine.
        list.add(new ComboDef(87, "vengeance_warden", ComboTier.MYTHIC, 51380,
                List.of(req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "wardenspine"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "omniscient_perception", "echolocation"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 1, "umbral_pact", "focused_steadiness"))));
        list.add(new ComboDef(88, "avatar_infernal", ComboTier.MYTHIC, 16738842,
                List.of(req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "infernal_armor", "fire_heart"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "magma_walker", "blaze_walker"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "ember_core"))));
        list.add(new ComboDef(89, "seigneur_abysses", ComboTier.MYTHIC, 2009087,
                List.of(req(EquipmentSlot.MAINHAND, Items.TRIDENT, 1, "tidecaller", "ocean_current", "homing"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "conduit_heart", "water_heart"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "buoy"))));
        list.add(new ComboDef(90, "faucon_ouragan", ComboTier.MYTHIC, 8444159,
                List.of(req(EquipmentSlot.CHEST, Items.ELYTRA, 1, "rocket_blast", "wind_rider"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "meteor_stomp"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "veil", "high_altitude_hypoxia"))));
        list.add(new ComboDef(91, "renaissance_solaire", ComboTier.MYTHIC, 16763955,
                List.of(req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "second_wind", "phoenix"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "priests_blessing"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "twenty_fourth_blessing", "ember_step"))));
        list.add(new ComboDef(92, "pluie_cataclysmique", ComboTier.MYTHIC, 16733474,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "meteor"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "ascending_gale"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "fire_heart", "blaze_repulsion_heart"))));
        // The trident piece sits in the main hand, so this combo needs an enchanted held item
        // together with chest and boots.
        list.add(new ComboDef(93, "avatar_zephyr", ComboTier.MYTHIC, 10875900,
                List.of(req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "wind_heart", "zephyrs_gambit"),
                        req(EquipmentSlot.MAINHAND, Items.TRIDENT, 1, "wind_lance"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "cloud_stride", "windrunner"))));
        list.add(new ComboDef(94, "pacte_maudit_verre", ComboTier.MYTHIC, 14427686,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 1, "cursed_blade"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "curse_of_the_glass_boned_champion"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 1, "umbral_pact"))));
        list.add(new ComboDef(95, "dragonnier_end", ComboTier.MYTHIC, 14239471,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "dragons_breath_arrow", "wraith_arrow"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "veil"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "shadow_heart"))));
        // This is the first ULTRA_RARE combo. A minimum level of 3 on the helmet, chest and legs
        // means entries at level 1 or 2 are skipped inside matches, and the summary shows them
        // with " III+".
        list.add(new ComboDef(96, "armure_eternelle_transcendante", ComboTier.ULTRA_RARE, 16766720,
                List.of(req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 3, "king"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 3, "divine_protection"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 3, "giant_step"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "cloud_walker"))));
        // Spans five slots. supreme_sharpness must reach level 10, which romanMin renders as "
        // X+", so a main-hand stack at level 9 fails this piece even if every other piece matches.
        list.add(new ComboDef(97, "dieu_lame_supreme", ComboTier.ULTRA_RARE, 16755200,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 10, "supreme_sharpness"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 3, "king"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "heart_resonance"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 3, "leap_power"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "windrunner"))));
        // Uses all six combo slots, so MIN_DISTINCT_SLOTS is 6. computeRawMask skips it unless
        // every slot in ALL_COMBO_SLOTS holds an enchanted stack.
        list.add(new ComboDef(98, "exterminateur_titans_absolu", ComboTier.ULTRA_RARE, 16347926,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 5, "titan_slayer"),
                        req(EquipmentSlot.OFFHAND, Items.SHIELD, 2, "perfect_parry"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "foresight"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 2, "earth_heart"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 4, "giant_step"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "meteor_stomp"))));
        list.add(new ComboDef(99, "seigneur_sang_immortel", ComboTier.ULTRA_RARE, 14427686,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 3, "blood_drinkers_edge"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "assimilation"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "second_wind"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 2, "umbral_pact"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "last_stand_escape"))));
        list.add(new ComboDef(100, "archange_jugement_solaire", ComboTier.ULTRA_RARE, 16638023,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 3, "annihilating_sweep"),
                        req(EquipmentSlot.OFFHAND, Items.SHIELD, 1, "shield_quake"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 2, "radiant_ward"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 2, "light_heart"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 3, "lightness"))));
        // Five slots, three of them at level 2. The trident stack needs sincere_loyalty only at
        // level 1.
        list.add(new ComboDef(101, "poseidon_cataclysme", ComboTier.ULTRA_RARE, 440020,
                List.of(req(EquipmentSlot.MAINHAND, Items.TRIDENT, 1, "sincere_loyalty"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "breath_holding"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 2, "water_heart"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 2, "focused_steadiness"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 2, "tidal_ward"))));
        // The chest piece names an elytra sample, but any chest stack with rocket_blast at level 1
        // or more satisfies it. The legs need wall_runner at level 2.
        list.add(new ComboDef(102, "valkyrie_supersonique", ComboTier.ULTRA_RARE, 3718648,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "storm_strike"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "veil"),
                        req(EquipmentSlot.CHEST, Items.ELYTRA, 1, "rocket_blast"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 2, "wall_runner"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "cloud_walker"))));
        list.add(new ComboDef(103, "forge_createur_eternel", ComboTier.ULTRA_RARE, 11032055,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_PICKAXE, 1, "core_harvesting", "extracting"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 3, "miners_eye"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "diamond_glow_gauntlet"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 3, "big_step", "giant_step"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "surefooted"))));
        list.add(new ComboDef(104, "fantome_eclipse_totale", ComboTier.ULTRA_RARE, 8141549,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "phasing_bolts", "wraith_arrow"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "night_veil"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 2, "shadow_heart"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 2, "phantom_step"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 2, "shadow_sprint"))));
        list.add(new ComboDef(105, "seigneur_guerre_apocalypse", ComboTier.ULTRA_RARE, 15680580,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 1, "wither_blade", "peerless"),
                        req(EquipmentSlot.OFFHAND, Items.SHIELD, 2, "perfect_parry"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "commander"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 2, "fire_heart"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 2, "dash"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "blaze_walker", "magma_walker"))));
        list.add(new ComboDef(106, "maitre_temps_immuable", ComboTier.ULTRA_RARE, 16498468,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 3, "chrono_mending", "overclocked_crit"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "mystic_mind"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 2, "adaptive_shell"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 2, "evasive_footwork"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 2, "dimensional_step"))));
        // Combo 107 has no main-hand piece; matchesEntity adds the empty-main-hand rule for this
        // index. Its four pieces give MIN_DISTINCT_SLOTS 4, and an empty hand adds nothing to the
        // enchanted-slot count.
        list.add(new ComboDef(107, "poing_divin_saitama", ComboTier.ULTRA_RARE, 16729344,
                List.of(req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 2, "concentration"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "focused_punch_gauntlet", "heavy_wound_punch_gauntlet"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 3, "leap_power"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 2, "combat_lunge"))));
        list.add(new ComboDef(108, "inquisiteur_arbalete_soufre", ComboTier.ULTRA_RARE, 16096779,
                List.of(req(EquipmentSlot.MAINHAND, Items.CROSSBOW, 4, "brimstone"),
                        req(EquipmentSlot.OFFHAND, Items.SHIELD, 1, "shield_efficiency"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "omniscient_perception"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "infernal_armor"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 2, "hunters_pace"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "surefooted"))));
        // Six slots, with level 5 on the main hand and legs and level 3 on the shield. Any one of
        // peerless or meteoric_slam at level 5 fills the first piece.
        list.add(new ComboDef(109, "avatar_supreme_deep_lucky", ComboTier.ULTRA_RARE, 16777215,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 5, "peerless", "meteoric_slam"),
                        req(EquipmentSlot.OFFHAND, Items.SHIELD, 3, "perfect_parry"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "food_is_heaven"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "heart_resonance"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 5, "giant_step"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "cloud_walker"))));
        // Both pieces name the main hand, so the same held stack must carry new_edge and one of
        // the two mending paths. MIN_DISTINCT_SLOTS is 1, so a single enchanted slot is enough to
        // reach the full check.
        list.add(new ComboDef(110, "lame_neuve_etincelante", ComboTier.NORMAL, 9684477,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "new_edge"),
                        req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "basic_mending", "basic_chrono_mending"))));
        // tree_felling or lumberjack on the main hand, with exercise on the chest as in combo 11.
        list.add(new ComboDef(111, "bucheron_infatigable", ComboTier.NORMAL, 8843180,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_AXE, 1, "tree_felling", "lumberjack"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "exercise"))));
        list.add(new ComboDef(112, "mineur_stabilisateur", ComboTier.NORMAL, 13358561,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_PICKAXE, 1, "mining_stability"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "iron_lung"))));
        list.add(new ComboDef(113, "eclaireur_flambeau", ComboTier.NORMAL, 16569165,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "torch"),
                        req(EquipmentSlot.HEAD, Items.IRON_HELMET, 1, "night_veil"))));
        list.add(new ComboDef(114, "pecheur_experimente", ComboTier.NORMAL, 8246268,
                List.of(req(EquipmentSlot.MAINHAND, Items.FISHING_ROD, 1, "experienced_fishing", "reliability"),
                        req(EquipmentSlot.HEAD, Items.IRON_HELMET, 1, "mystic_mind"))));
        list.add(new ComboDef(115, "moissonneur_matinal", ComboTier.NORMAL, 10741301,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_HOE, 1, "replanting", "farmers_hoe"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "stomach_pouch"))));
        list.add(new ComboDef(116, "terrassier_orpailleur", ComboTier.NORMAL, 16498468,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SHOVEL, 1, "scooping"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "item_attraction", "magnetic"))));
        // Two pieces on one main-hand stack: it must carry both retrieval and flint_heart.
        list.add(new ComboDef(117, "archer_recuperateur", ComboTier.NORMAL, 16557477,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "retrieval"),
                        req(EquipmentSlot.MAINHAND, Items.BOW, 1, "flint_heart"))));
        list.add(new ComboDef(118, "garde_endurci", ComboTier.NORMAL, 9741240,
                List.of(req(EquipmentSlot.OFFHAND, Items.SHIELD, 1, "shield_efficiency"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "tempered_body"))));
        list.add(new ComboDef(119, "coureur_pluie", ComboTier.NORMAL, 3718648,
                List.of(req(EquipmentSlot.HEAD, Items.IRON_HELMET, 1, "rain_nourishment"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "tidal_step"))));
        list.add(new ComboDef(120, "duelliste_desarmeur", ComboTier.NORMAL, 16361684,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "disarm", "interrupting_strike"),
                        req(EquipmentSlot.LEGS, Items.IRON_LEGGINGS, 1, "pivot"))));
        list.add(new ComboDef(121, "boxeur_sprint", ComboTier.NORMAL, 16486972,
                List.of(req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "sprint_punch_gauntlet"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "basic_swiftness", "swiftness"))));
        list.add(new ComboDef(122, "arbaletrier_rodeur", ComboTier.NORMAL, 11006928,
                List.of(req(EquipmentSlot.MAINHAND, Items.CROSSBOW, 1, "ranger"),
                        req(EquipmentSlot.LEGS, Items.IRON_LEGGINGS, 1, "carriers_stride"))));
        // This combo has the same pieces as combo 263: mental_clarity on the head and light_walker
        // on the feet. The two bits are always set together.
        list.add(new ComboDef(123, "veilleur_clairvoyant", ComboTier.NORMAL, 16707722,
                List.of(req(EquipmentSlot.HEAD, Items.IRON_HELMET, 1, "mental_clarity"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "light_walker"))));
        list.add(new ComboDef(124, "chasseur_pillards", ComboTier.NORMAL, 3462041,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "plunder_wealth"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "meat_armor"))));
        list.add(new ComboDef(125, "plongeur_corail", ComboTier.NORMAL, 2282478,
                List.of(req(EquipmentSlot.MAINHAND, Items.TRIDENT, 1, "tidecaller"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "buoy"))));
        // Accepts basic_leap_power or leap_power on the legs. Combo 261 uses basic_leap_power with
        // the same slope_strider boots, so whenever 261 is active, this combo is active too.
        list.add(new ComboDef(126, "grimpeur_pente", ComboTier.NORMAL, 8702998,
                List.of(req(EquipmentSlot.LEGS, Items.IRON_LEGGINGS, 1, "basic_leap_power", "leap_power"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "slope_strider"))));
        list.add(new ComboDef(127, "abri_tortue", ComboTier.NORMAL, 6583435,
                List.of(req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "shelter"),
                        req(EquipmentSlot.LEGS, Items.IRON_LEGGINGS, 1, "anchoring"))));
        // Both pieces name the main hand: one axe-slot stack must carry brutal and
        // haste_continuation.
        list.add(new ComboDef(128, "fendeur_brutal", ComboTier.NORMAL, 16281969,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_AXE, 1, "brutal"),
                        req(EquipmentSlot.MAINHAND, Items.IRON_AXE, 1, "haste_continuation"))));
        // delicate_extraction and mining_stability must both sit on the same main-hand stack.
        list.add(new ComboDef(129, "veine_prudente", ComboTier.NORMAL, 6333946,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_PICKAXE, 1, "delicate_extraction"),
                        req(EquipmentSlot.MAINHAND, Items.IRON_PICKAXE, 1, "mining_stability"))));
        // Three alternatives on the main hand, with frost_trail boots as in combo 41.
        list.add(new ComboDef(130, "choc_thermique_lame", ComboTier.UNCOMMON, 3718648,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_SWORD, 1, "blazing_trauma", "sweeping_fire", "fiery_sweep"),
                        req(EquipmentSlot.FEET, Items.DIAMOND_BOOTS, 1, "frost_trail"))));
        list.add(new ComboDef(131, "archer_oasis", ComboTier.UNCOMMON, 3003583,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "water_arrow"),
                        req(EquipmentSlot.HEAD, Items.DIAMOND_HELMET, 1, "breath_heal"))));
        list.add(new ComboDef(132, "archer_desertique", ComboTier.UNCOMMON, 16096779,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "dry_arrow"),
                        req(EquipmentSlot.CHEST, Items.DIAMOND_CHESTPLATE, 1, "thirsty_heart"))));
        list.add(new ComboDef(133, "pecheur_magma", ComboTier.UNCOMMON, 16486972,
                List.of(req(EquipmentSlot.MAINHAND, Items.FISHING_ROD, 1, "infernal_line"),
                        req(EquipmentSlot.FEET, Items.DIAMOND_BOOTS, 1, "magma_walker", "blaze_walker"))));
        // experience_harvest and loot_harvest must both be on the same main-hand stack, which
        // gives one distinct slot.
        list.add(new ComboDef(134, "faucheur_xp", ComboTier.UNCOMMON, 10741301,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_HOE, 1, "experience_harvest"),
                        req(EquipmentSlot.MAINHAND, Items.DIAMOND_HOE, 1, "loot_harvest"))));
        // burrowing and military_shovel on one main-hand stack. burrowing is also an alternative
        // in combo 60.
        list.add(new ComboDef(135, "taupe_foreuse", ComboTier.UNCOMMON, 14251782,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_SHOVEL, 1, "burrowing"),
                        req(EquipmentSlot.MAINHAND, Items.DIAMOND_SHOVEL, 1, "military_shovel"))));
        list.add(new ComboDef(136, "provocateur_epineux", ComboTier.UNCOMMON, 15680580,
                List.of(req(EquipmentSlot.OFFHAND, Items.SHIELD, 1, "hatred_draw"),
                        req(EquipmentSlot.CHEST, Items.DIAMOND_CHESTPLATE, 1, "powerful_thorns", "punching_armor"))));
        list.add(new ComboDef(137, "sauteur_ressort", ComboTier.UNCOMMON, 3462041,
                List.of(req(EquipmentSlot.FEET, Items.DIAMOND_BOOTS, 1, "spring_coil_soles"),
                        req(EquipmentSlot.LEGS, Items.DIAMOND_LEGGINGS, 1, "leap_power"))));
        // extension and swift_strike on the same main-hand stack.
        list.add(new ComboDef(138, "escrimeur_allonge", ComboTier.UNCOMMON, 6809849,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_SWORD, 1, "extension"),
                        req(EquipmentSlot.MAINHAND, Items.DIAMOND_SWORD, 1, "swift_strike"))));
        list.add(new ComboDef(139, "chasseur_crepuscule", ComboTier.UNCOMMON, 8490232,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_SWORD, 1, "shadow_hunt"),
                        req(EquipmentSlot.HEAD, Items.DIAMOND_HELMET, 1, "echolocation"))));
        list.add(new ComboDef(140, "arbalete_faucon", ComboTier.UNCOMMON, 16436245,
                List.of(req(EquipmentSlot.MAINHAND, Items.CROSSBOW, 1, "peregrine"),
                        req(EquipmentSlot.FEET, Items.DIAMOND_BOOTS, 1, "gale_step"))));
        list.add(new ComboDef(141, "gantelet_chirurgien", ComboTier.UNCOMMON, 16020150,
                List.of(req(EquipmentSlot.CHEST, Items.DIAMOND_CHESTPLATE, 1, "tendon_break_gauntlet"),
                        req(EquipmentSlot.HEAD, Items.DIAMOND_HELMET, 1, "concentration"))));
        list.add(new ComboDef(142, "veteran_endurci", ComboTier.UNCOMMON, 9741240,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_SWORD, 1, "battle_hardened"),
                        req(EquipmentSlot.CHEST, Items.DIAMOND_CHESTPLATE, 1, "last_stand_toughness"))));
        list.add(new ComboDef(143, "purificateur_plaies", ComboTier.UNCOMMON, 16638023,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_SWORD, 1, "transfer_misfortune"),
                        req(EquipmentSlot.HEAD, Items.DIAMOND_HELMET, 1, "priests_blessing"))));
        list.add(new ComboDef(144, "marcheur_end_perle", ComboTier.UNCOMMON, 12616956,
                List.of(req(EquipmentSlot.CHEST, Items.DIAMOND_CHESTPLATE, 1, "pebblekin"),
                        req(EquipmentSlot.FEET, Items.DIAMOND_BOOTS, 1, "dimensional_step"))));
        list.add(new ComboDef(145, "planeur_thermique", ComboTier.UNCOMMON, 16478597,
                List.of(req(EquipmentSlot.CHEST, Items.ELYTRA, 1, "aerodynamic"),
                        req(EquipmentSlot.FEET, Items.DIAMOND_BOOTS, 1, "ember_step"))));
        list.add(new ComboDef(146, "harpon_tonnerre", ComboTier.UNCOMMON, 3718648,
                List.of(req(EquipmentSlot.MAINHAND, Items.FISHING_ROD, 1, "thunder_hook"),
                        req(EquipmentSlot.CHEST, Items.DIAMOND_CHESTPLATE, 1, "kinetic_conversion", "electric_heart"))));
        list.add(new ComboDef(147, "bastion_mural", ComboTier.UNCOMMON, 11051678,
                List.of(req(EquipmentSlot.CHEST, Items.DIAMOND_CHESTPLATE, 1, "bastion_heart"),
                        req(EquipmentSlot.LEGS, Items.DIAMOND_LEGGINGS, 1, "wall_runner"))));
        // point_blank_shot and heavy_impact must both be on the one crossbow-slot stack.
        list.add(new ComboDef(148, "tir_bout_portant_lourd", ComboTier.UNCOMMON, 16347926,
                List.of(req(EquipmentSlot.MAINHAND, Items.CROSSBOW, 1, "point_blank_shot"),
                        req(EquipmentSlot.MAINHAND, Items.CROSSBOW, 1, "heavy_impact"))));
        list.add(new ComboDef(149, "prospecteur_radar", ComboTier.UNCOMMON, 2282478,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_PICKAXE, 1, "ore_detector"),
                        req(EquipmentSlot.HEAD, Items.DIAMOND_HELMET, 1, "miners_eye"))));
        // Two main-hand pieces on one stack, so MIN_DISTINCT_SLOTS is 1 even though the tier is
        // RARE.
        list.add(new ComboDef(150, "tourbillon_ame_ardente", ComboTier.RARE, 3718648,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_SWORD, 1, "blazing_soul_sweep"),
                        req(EquipmentSlot.MAINHAND, Items.DIAMOND_SWORD, 1, "wither_edge"))));
        list.add(new ComboDef(151, "ricochet_tracant", ComboTier.RARE, 16638023,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "ricochet"),
                        req(EquipmentSlot.MAINHAND, Items.BOW, 1, "tracer_shot"))));
        list.add(new ComboDef(152, "salve_suppression", ComboTier.RARE, 9741240,
                List.of(req(EquipmentSlot.MAINHAND, Items.CROSSBOW, 1, "fan_volley"),
                        req(EquipmentSlot.MAINHAND, Items.CROSSBOW, 1, "suppression_shot"))));
        // abyssal_undertow plus either hydro_shock or chain_lightning, all on the same main-hand
        // stack.
        list.add(new ComboDef(153, "vortex_electrique_marin", ComboTier.RARE, 440020,
                List.of(req(EquipmentSlot.MAINHAND, Items.TRIDENT, 1, "abyssal_undertow"),
                        req(EquipmentSlot.MAINHAND, Items.TRIDENT, 1, "hydro_shock", "chain_lightning"))));
        list.add(new ComboDef(154, "forge_filon_ardent", ComboTier.RARE, 16486972,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_PICKAXE, 1, "vein_miner"),
                        req(EquipmentSlot.MAINHAND, Items.DIAMOND_PICKAXE, 1, "molten"))));
        // lumberjack plus overcharge or thundercall_pact on one main-hand stack.
        list.add(new ComboDef(155, "abatteur_ouragan", ComboTier.RARE, 6333946,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_AXE, 1, "lumberjack"),
                        req(EquipmentSlot.MAINHAND, Items.DIAMOND_AXE, 1, "overcharge", "thundercall_pact"))));
        list.add(new ComboDef(156, "faucheuse_sanglante", ComboTier.RARE, 15680580,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_HOE, 1, "reapers_scythe"),
                        req(EquipmentSlot.CHEST, Items.DIAMOND_CHESTPLATE, 1, "vital_reserve"))));
        list.add(new ComboDef(157, "pique_faucon_plongeant", ComboTier.RARE, 3718648,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_SWORD, 1, "dive_strike", "meteoric_slam"),
                        req(EquipmentSlot.FEET, Items.DIAMOND_BOOTS, 1, "ascending_gale"))));
        list.add(new ComboDef(158, "sumo_sismique", ComboTier.RARE, 16096779,
                List.of(req(EquipmentSlot.CHEST, Items.DIAMOND_CHESTPLATE, 1, "big_stomach", "corpulent"),
                        req(EquipmentSlot.FEET, Items.DIAMOND_BOOTS, 1, "bouncy"))));
        list.add(new ComboDef(159, "assassin_echange", ComboTier.RARE, 11032055,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "swap_arrow"),
                        req(EquipmentSlot.LEGS, Items.DIAMOND_LEGGINGS, 1, "phantom_step"))));
        // Three pieces on three slots, each with its own alternatives except the head, which needs
        // ember_core.
        list.add(new ComboDef(160, "berserker_flammes", ComboTier.RARE, 16739125,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_SWORD, 1, "blazing_trauma", "fiery_sweep"),
                        req(EquipmentSlot.CHEST, Items.DIAMOND_CHESTPLATE, 1, "blazing_rage", "blaze_battle"),
                        req(EquipmentSlot.HEAD, Items.DIAMOND_HELMET, 1, "ember_core"))));
        list.add(new ComboDef(161, "commandant_meute_fer", ComboTier.RARE, 6583435,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_SWORD, 1, "army_summon", "summon_army"),
                        req(EquipmentSlot.HEAD, Items.DIAMOND_HELMET, 1, "illager_commander", "undead_commander"))));
        // Main-hand axe plus bash_power on the offhand, so both hands must be enchanted.
        list.add(new ComboDef(162, "brise_garde_tonnerre", ComboTier.RARE, 16498468,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_AXE, 1, "guard_breaker"),
                        req(EquipmentSlot.OFFHAND, Items.SHIELD, 1, "bash_power"))));
        list.add(new ComboDef(163, "dragueur_tresors_abysses", ComboTier.RARE, 3003583,
                List.of(req(EquipmentSlot.MAINHAND, Items.FISHING_ROD, 1, "abyssal_dredge"),
                        req(EquipmentSlot.MAINHAND, Items.FISHING_ROD, 1, "anglers_blessing"))));
        list.add(new ComboDef(164, "tireur_fantome_murmure", ComboTier.RARE, 8490232,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "whisper"),
                        req(EquipmentSlot.MAINHAND, Items.BOW, 1, "sniper"))));
        list.add(new ComboDef(165, "jugement_agonie", ComboTier.RARE, 14427686,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_SWORD, 1, "agony_breaker"),
                        req(EquipmentSlot.LEGS, Items.DIAMOND_LEGGINGS, 1, "hunters_pace"))));
        list.add(new ComboDef(166, "carapace_cinetique", ComboTier.RARE, 6333946,
                List.of(req(EquipmentSlot.CHEST, Items.DIAMOND_CHESTPLATE, 1, "adaptive_shell"),
                        req(EquipmentSlot.FEET, Items.DIAMOND_BOOTS, 1, "panic_escape"))));
        list.add(new ComboDef(167, "trident_empalement_solaire", ComboTier.RARE, 16347926,
                List.of(req(EquipmentSlot.MAINHAND, Items.TRIDENT, 1, "scorching_prongs"),
                        req(EquipmentSlot.MAINHAND, Items.TRIDENT, 1, "lingering_skewer"))));
        list.add(new ComboDef(168, "pacte_sang_ecarlate", ComboTier.RARE, 16478597,
                List.of(req(EquipmentSlot.MAINHAND, Items.DIAMOND_SWORD, 1, "blood_pact"),
                        req(EquipmentSlot.CHEST, Items.DIAMOND_CHESTPLATE, 1, "pain_devour"))));
        // Any of three curse paths on the chest-slot stack satisfies the first piece. The head
        // needs veil.
        list.add(new ComboDef(169, "ailes_orageuses_maitrisees", ComboTier.RARE, 3718648,
                List.of(req(EquipmentSlot.CHEST, Items.ELYTRA, 1, "curse_of_the_sky_conductor", "curse_of_turbulence", "curse_of_brittle_wings"),
                        req(EquipmentSlot.HEAD, Items.DIAMOND_HELMET, 1, "veil"))));
        // overclocked_crit and overcharge on the same main-hand stack.
        list.add(new ComboDef(170, "lame_surcharge_critique", ComboTier.EPIC, 2282478,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 1, "overclocked_crit"),
                        req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 1, "overcharge"))));
        list.add(new ComboDef(171, "sniper_spectral_absolu", ComboTier.EPIC, 11032055,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "phasing_bolts"),
                        req(EquipmentSlot.MAINHAND, Items.BOW, 1, "zero_gravity_shot", "instant_shot"))));
        list.add(new ComboDef(172, "inquisiteur_purificateur", ComboTier.EPIC, 16707722,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 1, "seraphs_judgment"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "light_heart"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "radiant_ward"))));
        list.add(new ComboDef(173, "pacte_salamandre_ardent", ComboTier.EPIC, 16733986,
                List.of(req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "salamanders_vow"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "burning_heart", "fire_shell"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "blaze_walker"))));
        list.add(new ComboDef(174, "kraken_ressac_maudit", ComboTier.EPIC, 959977,
                List.of(req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 1, "riptide_curse"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "water_heart", "conduit_heart"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "tidal_ward"))));
        list.add(new ComboDef(175, "predateur_voidling_nocturne", ComboTier.EPIC, 8141549,
                List.of(req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "voidlings_hunger"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "shadow_heart"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 1, "umbral_pact"))));
        list.add(new ComboDef(176, "danseur_mirage_zephyr", ComboTier.EPIC, 6809849,
                List.of(req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "zephyrs_gambit"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 1, "evasive_footwork"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "combat_lunge"))));
        list.add(new ComboDef(177, "colosse_racines_pierre", ComboTier.EPIC, 14251782,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_AXE, 1, "titans_grasp"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 1, "stonebound_roots"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "sticky"))));
        // Two crossbow pieces and a helmet give three pieces but only two distinct slots, so
        // MIN_DISTINCT_SLOTS is 2.
        list.add(new ComboDef(178, "artilleur_chaos_alchimique", ComboTier.EPIC, 15485081,
                List.of(req(EquipmentSlot.MAINHAND, Items.CROSSBOW, 1, "chaos"),
                        req(EquipmentSlot.MAINHAND, Items.CROSSBOW, 1, "delay"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "omniscient_perception"))));
        // crit_rate must be at level 2 or higher on the same stack that carries combo_slash. The
        // summary appends " II+" to it.
        list.add(new ComboDef(179, "maitre_lames_combo", ComboTier.EPIC, 16007006,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 1, "combo_slash"),
                        req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 2, "crit_rate"))));
        list.add(new ComboDef(180, "foreur_coeur_monde", ComboTier.EPIC, 1096065,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_PICKAXE, 1, "vein_miner", "extracting"),
                        req(EquipmentSlot.MAINHAND, Items.NETHERITE_PICKAXE, 1, "prospecting"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "earth_heart"))));
        list.add(new ComboDef(181, "voltigeur_plongeon_meteore", ComboTier.EPIC, 16486972,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "grapple"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "meteor_stomp"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 1, "slide"))));
        list.add(new ComboDef(182, "marechal_souverain", ComboTier.EPIC, 16498468,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 1, "leader"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "general"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "veteran_of_a_hundred_battles"))));
        // Two chest pieces and a helmet: the chest stack must carry dread_aura and also inner_fear
        // or wardenspine. That gives two distinct slots.
        list.add(new ComboDef(183, "terreur_abysse_warden", ComboTier.EPIC, 1357990,
                List.of(req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "dread_aura"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "inner_fear", "wardenspine"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "omniscient_perception", "curse_of_whispers"))));
        list.add(new ComboDef(184, "faucheur_sacrifice_immortel", ComboTier.EPIC, 14753096,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_HOE, 1, "soul_sacrifice_slash"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "life_block"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "twenty_fourth_blessing"))));
        list.add(new ComboDef(185, "cavalier_tonnerre_royal", ComboTier.EPIC, 16436245,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_AXE, 1, "cavalier"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "king"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "horse_boots"))));
        list.add(new ComboDef(186, "archer_distorsion_vide", ComboTier.EPIC, 12616956,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "warp", "teleport_arrow"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "pebblekin"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "cloud_stride"))));
        // Two chest pieces on one stack (diamond_glow_gauntlet plus one of two other gauntlets)
        // and focused_steadiness on the legs, for two distinct slots.
        list.add(new ComboDef(187, "boxeur_diamant_titan", ComboTier.EPIC, 6333946,
                List.of(req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "diamond_glow_gauntlet"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "straight_reach_gauntlet", "bone_break_gauntlet"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 1, "focused_steadiness"))));
        list.add(new ComboDef(188, "chimere_sept_coeurs", ComboTier.MYTHIC, 16020150,
                List.of(req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "heart_resonance"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "chimeras_whim"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "radiant_ward"))));
        // Index 189 is bit 61 of w2. Two main-hand pieces each need level 2, plus chest and boots:
        // four pieces over three distinct slots.
        list.add(new ComboDef(189, "executeur_apocalypse_hache", ComboTier.MYTHIC, 15680580,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_AXE, 2, "titan_slayer", "giant_slayer"),
                        req(EquipmentSlot.MAINHAND, Items.NETHERITE_AXE, 2, "decapitation", "guillotine"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "sturdy_brute"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "surefooted"))));
        // storm_strike at level 2 and fan_volley at level 1 must share the main-hand stack. Chest
        // and feet make three distinct slots.
        list.add(new ComboDef(190, "tempete_astrale_infinie", ComboTier.MYTHIC, 3718648,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 2, "storm_strike"),
                        req(EquipmentSlot.MAINHAND, Items.BOW, 1, "fan_volley"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "electric_heart"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "windrunner"))));
        // Two offhand pieces sit on the same shield, with perfect_parry at level 2 or more, plus
        // the chest at level 2 and the helmet. That gives three distinct slots.
        list.add(new ComboDef(191, "citadelle_miroir_divin", ComboTier.MYTHIC, 16638023,
                List.of(req(EquipmentSlot.OFFHAND, Items.SHIELD, 1, "shield_quake"),
                        req(EquipmentSlot.OFFHAND, Items.SHIELD, 2, "perfect_parry"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 2, "divine_protection"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "foresight"))));
        // Index 192 is bit 0 of w3. Two hoe-slot pieces each need level 2 on the same stack.
        list.add(new ComboDef(192, "faucheuse_necropole_royale", ComboTier.MYTHIC, 11032055,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_HOE, 2, "soul_reaping_sickle"),
                        req(EquipmentSlot.MAINHAND, Items.NETHERITE_HOE, 2, "sickle_slash"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "undead_commander"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "shadow_heart"))));
        list.add(new ComboDef(193, "seigneur_forges_stellaires", ComboTier.MYTHIC, 16486972,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_PICKAXE, 1, "core_harvesting"),
                        req(EquipmentSlot.MAINHAND, Items.NETHERITE_PICKAXE, 1, "molten"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "fire_heart"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 2, "miners_eye"))));
        list.add(new ComboDef(194, "fantome_lame_dimensionnelle", ComboTier.MYTHIC, 8490232,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 2, "stealth_ambush", "stealth_hunter"),
                        req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 2, "echo_strike"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 1, "phantom_step"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 2, "dimensional_step"))));
        list.add(new ComboDef(195, "archonte_marees_celestes", ComboTier.MYTHIC, 440020,
                List.of(req(EquipmentSlot.MAINHAND, Items.TRIDENT, 2, "homing"),
                        req(EquipmentSlot.MAINHAND, Items.TRIDENT, 2, "ocean_current"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "conduit_heart"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "cloud_walker"))));
        // Two chest pieces at level 2, a helmet and a main-hand piece: four pieces over three
        // distinct slots.
        list.add(new ComboDef(196, "juggernaut_gourmand_colossal", ComboTier.MYTHIC, 16347926,
                List.of(req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 2, "gluttony"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 2, "meat_armor"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "food_is_heaven"),
                        req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 2, "devour"))));
        list.add(new ComboDef(197, "artilleur_meteor_ecarlate", ComboTier.MYTHIC, 16729344,
                List.of(req(EquipmentSlot.MAINHAND, Items.CROSSBOW, 1, "meteor"),
                        req(EquipmentSlot.MAINHAND, Items.CROSSBOW, 1, "instant_shot"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "blaze_repulsion_heart"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 2, "ascending_gale"))));
        list.add(new ComboDef(198, "champion_maudit_transcendant", ComboTier.MYTHIC, 14427686,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 1, "undead_curse", "nether_curse", "overworld_curse"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "curse_of_the_glass_boned_champion"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "voidlings_hunger", "curse_of_the_end"))));
        // Both chest-slot pieces need level 2 on the same stack, so wind_rider and iron_wings must
        // both be at least level 2.
        list.add(new ComboDef(199, "aeronaute_supersonique_royal", ComboTier.MYTHIC, 8246268,
                List.of(req(EquipmentSlot.CHEST, Items.ELYTRA, 2, "wind_rider"),
                        req(EquipmentSlot.CHEST, Items.ELYTRA, 2, "iron_wings"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "air_walk"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "high_altitude_hypoxia"))));
        // The main hand needs level 5 in any of three sharpness paths. The summary names only the
        // first path, supreme_sharpness, whichever one actually matched.
        list.add(new ComboDef(200, "dieu_hache_cataclysme", ComboTier.ULTRA_RARE, 16739072,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_AXE, 5, "supreme_sharpness", "ultra_sharpness", "extreme_sharpness"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 2, "general"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 2, "fire_heart"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 3, "giant_step"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "meteor_stomp"))));
        // abyssal_dredge or anglers_blessing at level 2 on the main hand, with tidal_ward boots
        // also at level 2.
        list.add(new ComboDef(201, "grand_amiral_sept_mers", ComboTier.ULTRA_RARE, 58879,
                List.of(req(EquipmentSlot.MAINHAND, Items.FISHING_ROD, 2, "abyssal_dredge", "anglers_blessing"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "breath_holding"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "conduit_heart"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 1, "riptide_curse"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 2, "tidal_ward"))));
        list.add(new ComboDef(202, "empereur_faux_neant", ComboTier.ULTRA_RARE, 11032055,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_HOE, 3, "reapers_scythe"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "night_veil"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 2, "shadow_heart"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 2, "umbral_pact"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 2, "shadow_sprint"))));
        list.add(new ComboDef(203, "forgeron_divin_relique", ComboTier.ULTRA_RARE, 16498468,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_PICKAXE, 2, "vein_miner"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 3, "miners_eye"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "eternal", "chrono_mending"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 2, "big_step", "giant_step"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "blaze_walker"))));
        list.add(new ComboDef(204, "sniper_celeste_omniscient", ComboTier.ULTRA_RARE, 3718648,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 3, "sniper"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "omniscient_perception"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 2, "wind_heart"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 2, "evasive_footwork"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "air_walk"))));
        // Six slots, so it is checked only when every combo slot holds an enchanted stack. The
        // chest needs divine_protection at level 3.
        list.add(new ComboDef(205, "citadelle_immortelle_egide", ComboTier.ULTRA_RARE, 16638023,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 2, "retaliation"),
                        req(EquipmentSlot.OFFHAND, Items.SHIELD, 1, "shield_quake"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 2, "radiant_ward"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 3, "divine_protection"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 2, "stonebound_roots"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "twenty_fourth_blessing"))));
        list.add(new ComboDef(206, "avatar_chimere_primordiale", ComboTier.ULTRA_RARE, 15485081,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 2, "thundercall_pact"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 2, "ember_core"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "heart_resonance"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 1, "riptide_curse"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 1, "chimeras_whim"))));
        list.add(new ComboDef(207, "seigneur_fleau_toxique", ComboTier.ULTRA_RARE, 8702998,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 3, "wither_edge"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "priests_blessing"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 1, "dread_aura"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 2, "hunters_pace"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 2, "super_stinky_feet"))));
        list.add(new ComboDef(208, "empereur_commandant_supreme", ComboTier.ULTRA_RARE, 16096779,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 1, "summon_army"),
                        req(EquipmentSlot.OFFHAND, Items.SHIELD, 1, "hatred_draw"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 1, "commander"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 3, "veteran_of_a_hundred_battles"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 2, "windrunner"))));
        // This is the last ULTRA_RARE entry and again needs all six slots. The required levels
        // range from 2 to 5.
        list.add(new ComboDef(209, "transcendance_chance_infinie", ComboTier.ULTRA_RARE, 16776171,
                List.of(req(EquipmentSlot.MAINHAND, Items.NETHERITE_SWORD, 5, "overclocked_crit"),
                        req(EquipmentSlot.OFFHAND, Items.SHIELD, 2, "perfect_parry"),
                        req(EquipmentSlot.HEAD, Items.NETHERITE_HELMET, 3, "king"),
                        req(EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE, 2, "light_heart"),
                        req(EquipmentSlot.LEGS, Items.NETHERITE_LEGGINGS, 3, "leap_power"),
                        req(EquipmentSlot.FEET, Items.NETHERITE_BOOTS, 2, "cloud_walker"))));
        // This combo has the same pieces as combo 0, so both combos become active on the same
        // gear.
        list.add(new ComboDef(210, "fantassin_tranchant_vif", ComboTier.NORMAL, 9741240,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "sharp_edge"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "basic_swiftness"))));
        list.add(new ComboDef(211, "recrue_balayage_agile", ComboTier.NORMAL, 11057352,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "sweeping_enhancement"),
                        req(EquipmentSlot.LEGS, Items.IRON_LEGGINGS, 1, "basic_leap_power"))));
        list.add(new ComboDef(212, "garde_bouclier_ardent", ComboTier.NORMAL, 16486972,
                List.of(req(EquipmentSlot.OFFHAND, Items.SHIELD, 1, "shield_efficiency"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "burning_heart"))));
        // UNCOMMON with iron samples: tier and sample material are set independently and neither
        // affects matching.
        list.add(new ComboDef(213, "escarmoucheur_pas_lateral", ComboTier.UNCOMMON, 3718648,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "minor_crit_rate"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "strafe"))));
        list.add(new ComboDef(214, "bretteur_lame_prometteuse", ComboTier.UNCOMMON, 6333946,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "promising_blade"),
                        req(EquipmentSlot.HEAD, Items.IRON_HELMET, 1, "mental_clarity"))));
        list.add(new ComboDef(215, "duelliste_critique_leger", ComboTier.UNCOMMON, 16498468,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "minor_crit_amplifier"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "basic_lightness"))));
        list.add(new ComboDef(216, "hallebardier_ancrage_fer", ComboTier.UNCOMMON, 10265519,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_AXE, 1, "mighty_strike"),
                        req(EquipmentSlot.LEGS, Items.IRON_LEGGINGS, 1, "anchoring"))));
        // RARE with three slots: a main-hand piece, the chest and the feet must all be enchanted.
        list.add(new ComboDef(217, "fantassin_trois_lames", ComboTier.RARE, 3718648,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "reinforced_sharpness"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "martial_rhythm"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "surefooted"))));
        list.add(new ComboDef(218, "faucheur_soupir_affaiblissant", ComboTier.UNCOMMON, 10980346,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "sighing_strike"),
                        req(EquipmentSlot.HEAD, Items.IRON_HELMET, 1, "assimilation"))));
        list.add(new ComboDef(219, "patrouilleur_clairiere", ComboTier.RARE, 16638023,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "sweeping_slash"),
                        req(EquipmentSlot.HEAD, Items.IRON_HELMET, 1, "pest_aversion"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "light_walker"))));
        // Shares haste_surge with combos 15 and 228, and item_attraction with several chest-based
        // combos.
        list.add(new ComboDef(220, "mineur_cadence_aimantee", ComboTier.NORMAL, 6333946,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_PICKAXE, 1, "haste_surge"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "item_attraction"))));
        list.add(new ComboDef(221, "puisatier_air_rare", ComboTier.UNCOMMON, 3462041,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_PICKAXE, 1, "mining_stability"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "hypoxia_haste"))));
        list.add(new ComboDef(222, "allumeur_galerie_silex", ComboTier.UNCOMMON, 16347926,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_PICKAXE, 1, "flint_strike"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "magma_walker"))));
        list.add(new ComboDef(223, "terrassier_pelle_agile", ComboTier.NORMAL, 15381256,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SHOVEL, 1, "scooping"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "slope_strider"))));
        list.add(new ComboDef(224, "deneigeur_pas_ferme", ComboTier.NORMAL, 12248829,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SHOVEL, 1, "snow_remover"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "sticky"))));
        list.add(new ComboDef(225, "trancheur_pelle_robuste", ComboTier.UNCOMMON, 14251782,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SHOVEL, 1, "shovel_blade"),
                        req(EquipmentSlot.LEGS, Items.IRON_LEGGINGS, 1, "carriers_stride"))));
        list.add(new ComboDef(226, "mineur_xp_clairvoyant", ComboTier.UNCOMMON, 4906624,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_PICKAXE, 1, "experience_harvest"),
                        req(EquipmentSlot.HEAD, Items.IRON_HELMET, 1, "mental_clarity"))));
        list.add(new ComboDef(227, "foreur_elan_continu", ComboTier.UNCOMMON, 3003583,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_PICKAXE, 1, "haste_continuation"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "magnetic"))));
        list.add(new ComboDef(228, "prospecteur_trois_outils", ComboTier.RARE, 3718648,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_PICKAXE, 1, "haste_surge"),
                        req(EquipmentSlot.HEAD, Items.IRON_HELMET, 1, "mental_clarity"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "hypoxia_haste"))));
        // The main-hand pickaxe slot plus basic_mending on the offhand, so both hands must be
        // enchanted.
        list.add(new ComboDef(229, "excavateur_recycleur", ComboTier.UNCOMMON, 10741301,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_PICKAXE, 1, "mining_stability"),
                        req(EquipmentSlot.OFFHAND, Items.SHIELD, 1, "basic_mending"))));
        // The leather boots are only the sample shown. matches accepts any feet stack that carries
        // basic_swiftness.
        list.add(new ComboDef(230, "sarcleur_pas_rapide", ComboTier.NORMAL, 8702998,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_HOE, 1, "weeding_hoe"),
                        req(EquipmentSlot.FEET, Items.LEATHER_BOOTS, 1, "basic_swiftness"))));
        list.add(new ComboDef(231, "semeur_replant_aimante", ComboTier.NORMAL, 4906624,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_HOE, 1, "replanting"),
                        req(EquipmentSlot.CHEST, Items.LEATHER_CHESTPLATE, 1, "item_attraction"))));
        list.add(new ComboDef(232, "maraicher_compost_gourmand", ComboTier.UNCOMMON, 6660877,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_HOE, 1, "composting"),
                        req(EquipmentSlot.HEAD, Items.LEATHER_HELMET, 1, "fast_eating"))));
        list.add(new ComboDef(233, "moissonneur_panier_plein", ComboTier.UNCOMMON, 15381256,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_HOE, 1, "bountiful_harvest"),
                        req(EquipmentSlot.LEGS, Items.LEATHER_LEGGINGS, 1, "carriers_stride"))));
        list.add(new ComboDef(234, "fermier_rucher_paisible", ComboTier.UNCOMMON, 16436245,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_HOE, 1, "farmers_hoe"),
                        req(EquipmentSlot.HEAD, Items.LEATHER_HELMET, 1, "pest_aversion"))));
        list.add(new ComboDef(235, "glaneur_sentier_vert", ComboTier.NORMAL, 8843180,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_HOE, 1, "farmers_hoe"),
                        req(EquipmentSlot.FEET, Items.LEATHER_BOOTS, 1, "trailblazer"))));
        list.add(new ComboDef(236, "vigneron_assimilation", ComboTier.UNCOMMON, 10741301,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_HOE, 1, "bountiful_harvest"),
                        req(EquipmentSlot.HEAD, Items.IRON_HELMET, 1, "assimilation"))));
        // weeding_hoe on the main hand with bash_power on the offhand. Both hands count as
        // separate slots.
        list.add(new ComboDef(237, "paysan_fourche_defense", ComboTier.UNCOMMON, 13273604,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_HOE, 1, "weeding_hoe"),
                        req(EquipmentSlot.OFFHAND, Items.SHIELD, 1, "bash_power"))));
        list.add(new ComboDef(238, "maitre_fermier_trois_champs", ComboTier.RARE, 2278750,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_HOE, 1, "bountiful_harvest"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "item_attraction"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "light_walker"))));
        list.add(new ComboDef(239, "herboriste_pieds_fleuris", ComboTier.UNCOMMON, 4906624,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_HOE, 1, "replanting"),
                        req(EquipmentSlot.FEET, Items.LEATHER_BOOTS, 1, "stinky_feet"))));
        list.add(new ComboDef(240, "archer_ronce_agile", ComboTier.NORMAL, 2278750,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "poison_arrow"),
                        req(EquipmentSlot.FEET, Items.LEATHER_BOOTS, 1, "basic_swiftness"))));
        list.add(new ComboDef(241, "archer_jouet_farceur", ComboTier.NORMAL, 16020150,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "toy"),
                        req(EquipmentSlot.LEGS, Items.LEATHER_LEGGINGS, 1, "basic_leap_power"))));
        // Identical pieces to combo 9. The iron helmet sample makes no difference to matching.
        list.add(new ComboDef(242, "arbaletrier_torche_veilleur", ComboTier.NORMAL, 16486972,
                List.of(req(EquipmentSlot.MAINHAND, Items.CROSSBOW, 1, "torch"),
                        req(EquipmentSlot.HEAD, Items.IRON_HELMET, 1, "mental_clarity"))));
        list.add(new ComboDef(243, "voltigeur_tir_rapproche", ComboTier.UNCOMMON, 3718648,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "point_blank_shot"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "strafe"))));
        list.add(new ComboDef(244, "archer_salve_legere", ComboTier.UNCOMMON, 6333946,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "fan_volley"),
                        req(EquipmentSlot.FEET, Items.LEATHER_BOOTS, 1, "basic_lightness"))));
        list.add(new ComboDef(245, "archer_perce_armure_leger", ComboTier.UNCOMMON, 8490232,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "astral_pierce"),
                        req(EquipmentSlot.LEGS, Items.IRON_LEGGINGS, 1, "anchoring"))));
        list.add(new ComboDef(246, "archer_fleche_seche_sable", ComboTier.UNCOMMON, 16498468,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "dry_arrow"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "trailblazer"))));
        // grapple on the main hand and air_brake on whatever chest-slot stack is worn.
        list.add(new ComboDef(247, "archer_grappin_aerofrein", ComboTier.UNCOMMON, 3003583,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "grapple"),
                        req(EquipmentSlot.CHEST, Items.ELYTRA, 1, "air_brake"))));
        list.add(new ComboDef(248, "archer_braise_coeur", ComboTier.UNCOMMON, 16347926,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "blazing_arrow"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "fire_devour"))));
        list.add(new ComboDef(249, "capitaine_archers_milice", ComboTier.RARE, 3718648,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "point_blank_shot"),
                        req(EquipmentSlot.HEAD, Items.IRON_HELMET, 1, "mental_clarity"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "surefooted"))));
        list.add(new ComboDef(250, "pecheur_rive_paisible", ComboTier.NORMAL, 3718648,
                List.of(req(EquipmentSlot.MAINHAND, Items.FISHING_ROD, 1, "experienced_fishing"),
                        req(EquipmentSlot.HEAD, Items.LEATHER_HELMET, 1, "fast_eating"))));
        list.add(new ComboDef(251, "cuisinier_feu_camp", ComboTier.NORMAL, 16486972,
                List.of(req(EquipmentSlot.MAINHAND, Items.FISHING_ROD, 1, "cooked_catch"),
                        req(EquipmentSlot.CHEST, Items.LEATHER_CHESTPLATE, 1, "burning_heart"))));
        // amphibious on the chest with tidal_step boots. Combo 258 contains both pieces.
        list.add(new ComboDef(252, "marin_gue_rapide", ComboTier.UNCOMMON, 440020,
                List.of(req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "amphibious"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "tidal_step"))));
        list.add(new ComboDef(253, "plongeur_aimant_marin", ComboTier.UNCOMMON, 2282478,
                List.of(req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "amphibious"),
                        req(EquipmentSlot.HEAD, Items.IRON_HELMET, 1, "mental_clarity"))));
        list.add(new ComboDef(254, "harponneur_abysses_dompte", ComboTier.UNCOMMON, 959977,
                List.of(req(EquipmentSlot.MAINHAND, Items.TRIDENT, 1, "curse_of_the_depths"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "tidal_step"))));
        list.add(new ComboDef(255, "pecheur_aimant_epaves", ComboTier.UNCOMMON, 6333946,
                List.of(req(EquipmentSlot.MAINHAND, Items.FISHING_ROD, 1, "experienced_fishing"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "item_attraction"))));
        list.add(new ComboDef(256, "garde_cote_bouclier", ComboTier.UNCOMMON, 3718648,
                List.of(req(EquipmentSlot.OFFHAND, Items.SHIELD, 1, "shield_efficiency"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "tidal_step"))));
        list.add(new ComboDef(257, "pecheur_mouche_paisible", ComboTier.NORMAL, 10741301,
                List.of(req(EquipmentSlot.MAINHAND, Items.FISHING_ROD, 1, "cooked_catch"),
                        req(EquipmentSlot.HEAD, Items.LEATHER_HELMET, 1, "pest_aversion"))));
        // This combo contains the pieces of combo 252 (amphibious on the chest, tidal_step on the
        // feet), so whenever this one is active, 252 is active as well.
        list.add(new ComboDef(258, "loup_mer_trois_mares", ComboTier.RARE, 165063,
                List.of(req(EquipmentSlot.MAINHAND, Items.FISHING_ROD, 1, "experienced_fishing"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "amphibious"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "tidal_step"))));
        list.add(new ComboDef(259, "corsaire_gue_sanglant", ComboTier.UNCOMMON, 440020,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "blood_transfusion"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "tidal_step"))));
        list.add(new ComboDef(260, "messager_routes_pavees", ComboTier.NORMAL, 16498468,
                List.of(req(EquipmentSlot.LEGS, Items.LEATHER_LEGGINGS, 1, "carriers_stride"),
                        req(EquipmentSlot.FEET, Items.LEATHER_BOOTS, 1, "trailblazer"))));
        list.add(new ComboDef(261, "voltigeur_talus_bond", ComboTier.NORMAL, 6333946,
                List.of(req(EquipmentSlot.LEGS, Items.LEATHER_LEGGINGS, 1, "basic_leap_power"),
                        req(EquipmentSlot.FEET, Items.LEATHER_BOOTS, 1, "slope_strider"))));
        list.add(new ComboDef(262, "cavalier_estafette", ComboTier.UNCOMMON, 14251782,
                List.of(req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "horse_boots"),
                        req(EquipmentSlot.LEGS, Items.IRON_LEGGINGS, 1, "carriers_stride"))));
        // This combo has the same pieces as combo 123, so the two bits are always set together.
        list.add(new ComboDef(263, "eclaireur_aube_claire", ComboTier.NORMAL, 16638023,
                List.of(req(EquipmentSlot.HEAD, Items.LEATHER_HELMET, 1, "mental_clarity"),
                        req(EquipmentSlot.FEET, Items.LEATHER_BOOTS, 1, "light_walker"))));
        list.add(new ComboDef(264, "marcheur_semelles_plume", ComboTier.NORMAL, 12248829,
                List.of(req(EquipmentSlot.LEGS, Items.LEATHER_LEGGINGS, 1, "basic_leap_power"),
                        req(EquipmentSlot.FEET, Items.LEATHER_BOOTS, 1, "basic_lightness"))));
        list.add(new ComboDef(265, "coureur_ravitailleur", ComboTier.UNCOMMON, 16486972,
                List.of(req(EquipmentSlot.HEAD, Items.IRON_HELMET, 1, "fast_eating"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "basic_swiftness"))));
        list.add(new ComboDef(266, "planeur_frein_plume", ComboTier.UNCOMMON, 8246268,
                List.of(req(EquipmentSlot.CHEST, Items.ELYTRA, 1, "air_brake"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "surefooted"))));
        list.add(new ComboDef(267, "guide_sentier_aimante", ComboTier.NORMAL, 10741301,
                List.of(req(EquipmentSlot.CHEST, Items.LEATHER_CHESTPLATE, 1, "magnetic"),
                        req(EquipmentSlot.FEET, Items.LEATHER_BOOTS, 1, "trailblazer"))));
        list.add(new ComboDef(268, "ranger_trois_horizons", ComboTier.RARE, 3462041,
                List.of(req(EquipmentSlot.HEAD, Items.IRON_HELMET, 1, "pest_aversion"),
                        req(EquipmentSlot.LEGS, Items.IRON_LEGGINGS, 1, "carriers_stride"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "surefooted"))));
        list.add(new ComboDef(269, "cavalier_lance_franche", ComboTier.UNCOMMON, 16096779,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "sharp_edge"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "horse_boots"))));
        list.add(new ComboDef(270, "pugiliste_pas_vif", ComboTier.NORMAL, 16281969,
                List.of(req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "straight_punch_gauntlet"),
                        req(EquipmentSlot.FEET, Items.LEATHER_BOOTS, 1, "basic_swiftness"))));
        list.add(new ComboDef(271, "cogneur_elance", ComboTier.UNCOMMON, 16486972,
                List.of(req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "sprint_punch_gauntlet"),
                        req(EquipmentSlot.LEGS, Items.IRON_LEGGINGS, 1, "basic_leap_power"))));
        list.add(new ComboDef(272, "lutteur_inamovible", ComboTier.UNCOMMON, 9741240,
                List.of(req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "pain_devour"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "sticky"))));
        list.add(new ComboDef(273, "moine_souffle_clair", ComboTier.UNCOMMON, 3718648,
                List.of(req(EquipmentSlot.HEAD, Items.IRON_HELMET, 1, "mental_clarity"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "martial_rhythm"))));
        list.add(new ComboDef(274, "bagarreur_bien_nourri", ComboTier.NORMAL, 16096779,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_AXE, 1, "food_power_strike"),
                        req(EquipmentSlot.HEAD, Items.LEATHER_HELMET, 1, "fast_eating"))));
        list.add(new ComboDef(275, "encaisseur_coeur_chaud", ComboTier.UNCOMMON, 15680580,
                List.of(req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "burning_heart"),
                        req(EquipmentSlot.LEGS, Items.IRON_LEGGINGS, 1, "anchoring"))));
        list.add(new ComboDef(276, "boxeur_esquive_croisee", ComboTier.UNCOMMON, 6333946,
                List.of(req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "straight_punch_gauntlet"),
                        req(EquipmentSlot.LEGS, Items.IRON_LEGGINGS, 1, "anchoring"))));
        list.add(new ComboDef(277, "champion_taverne_trois_poings", ComboTier.RARE, 16347926,
                List.of(req(EquipmentSlot.HEAD, Items.IRON_HELMET, 1, "fast_eating"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "sprint_punch_gauntlet"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "surefooted"))));
        // The id contains an accented letter. It flows unchanged into nameKey and descKey, and the
        // fallback name replaces only underscores.
        list.add(new ComboDef(278, "briseur_élan_brutal", ComboTier.UNCOMMON, 14427686,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_AXE, 1, "brutal"),
                        req(EquipmentSlot.LEGS, Items.IRON_LEGGINGS, 1, "carriers_stride"))));
        list.add(new ComboDef(279, "survivant_dernier_souffle_bas", ComboTier.UNCOMMON, 15680580,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "desperate_kill"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "pain_devour"))));
        // bash_power on the offhand and sticky boots. These satisfy combo 19 too, since that combo
        // accepts bash_power as one of its alternatives.
        list.add(new ComboDef(280, "portebouclier_pieds_colles", ComboTier.NORMAL, 9741240,
                List.of(req(EquipmentSlot.OFFHAND, Items.SHIELD, 1, "bash_power"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "sticky"))));
        list.add(new ComboDef(281, "garde_choc_ecrasant", ComboTier.UNCOMMON, 16096779,
                List.of(req(EquipmentSlot.OFFHAND, Items.SHIELD, 1, "bash_damage"),
                        req(EquipmentSlot.LEGS, Items.IRON_LEGGINGS, 1, "anchoring"))));
        list.add(new ComboDef(282, "sentinelle_raccommodage", ComboTier.NORMAL, 4906624,
                List.of(req(EquipmentSlot.OFFHAND, Items.SHIELD, 1, "basic_mending"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "item_attraction"))));
        list.add(new ComboDef(283, "ferrailleur_bouclier_recycle", ComboTier.UNCOMMON, 10741301,
                List.of(req(EquipmentSlot.OFFHAND, Items.SHIELD, 1, "recycle"),
                        req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "promising_blade"))));
        list.add(new ComboDef(284, "lancier_bouclier_balayant", ComboTier.NORMAL, 6333946,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "sweeping_strike"),
                        req(EquipmentSlot.OFFHAND, Items.SHIELD, 1, "shield_efficiency"))));
        list.add(new ComboDef(285, "garde_pas_lateral_pavois", ComboTier.UNCOMMON, 3718648,
                List.of(req(EquipmentSlot.OFFHAND, Items.SHIELD, 1, "shield_efficiency"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "strafe"))));
        list.add(new ComboDef(286, "gardien_flamme_pavois", ComboTier.UNCOMMON, 16486972,
                List.of(req(EquipmentSlot.OFFHAND, Items.SHIELD, 1, "bash_damage"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "fire_devour"))));
        // This combo includes the pieces of combo 280, and through it combo 19, plus a main-hand
        // piece, for three distinct slots.
        list.add(new ComboDef(287, "phalange_trois_fers", ComboTier.RARE, 9741240,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "reinforced_sharpness"),
                        req(EquipmentSlot.OFFHAND, Items.SHIELD, 1, "bash_power"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "sticky"))));
        list.add(new ComboDef(288, "veilleurs_murailles_claires", ComboTier.UNCOMMON, 16638023,
                List.of(req(EquipmentSlot.OFFHAND, Items.SHIELD, 1, "shield_efficiency"),
                        req(EquipmentSlot.HEAD, Items.IRON_HELMET, 1, "pest_aversion"))));
        list.add(new ComboDef(289, "fracasseur_traumatisme_bouclier", ComboTier.UNCOMMON, 10980346,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_AXE, 1, "weakness_trauma"),
                        req(EquipmentSlot.OFFHAND, Items.SHIELD, 1, "bash_damage"))));
        list.add(new ComboDef(290, "marcheur_cendre_ardente", ComboTier.UNCOMMON, 16347926,
                List.of(req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "fire_devour"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "blaze_walker"))));
        list.add(new ComboDef(291, "lame_sanctuaire_magma", ComboTier.UNCOMMON, 15357964,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "blaze_sanctuary"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "magma_walker"))));
        list.add(new ComboDef(292, "traqueur_venin_cicatrice", ComboTier.UNCOMMON, 2278750,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "poison_fang"),
                        req(EquipmentSlot.FEET, Items.LEATHER_BOOTS, 1, "stinky_feet"))));
        list.add(new ComboDef(293, "limier_sens_aiguise", ComboTier.UNCOMMON, 15485081,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "sense"),
                        req(EquipmentSlot.HEAD, Items.IRON_HELMET, 1, "mental_clarity"))));
        list.add(new ComboDef(294, "chasseur_plaie_affaiblissante", ComboTier.UNCOMMON, 11032055,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "weakness_wound"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "basic_swiftness"))));
        list.add(new ComboDef(295, "buveur_transfusion_vorace", ComboTier.UNCOMMON, 14427686,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "devour"),
                        req(EquipmentSlot.HEAD, Items.IRON_HELMET, 1, "assimilation"))));
        list.add(new ComboDef(296, "pisteur_flair_sentier", ComboTier.UNCOMMON, 16007006,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "predators_scent"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "trailblazer"))));
        list.add(new ComboDef(297, "chirurgien_venin_ecarlate", ComboTier.RARE, 1096065,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "poison_scar"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "martial_rhythm"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "surefooted"))));
        list.add(new ComboDef(298, "veilleur_flamme_claire", ComboTier.RARE, 16486972,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "blaze_sanctuary"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "burning_heart"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "blaze_walker"))));
        list.add(new ComboDef(299, "ecorcheur_balayage_large", ComboTier.UNCOMMON, 14753096,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "sweeping_enhancement"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "pain_devour"))));
        // A main-hand path paired with martial_rhythm on the chest, which combos 217, 273 and 297
        // also use.
        list.add(new ComboDef(300, "redemption_lame_emoussee", ComboTier.UNCOMMON, 9741240,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "blunt"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "martial_rhythm"))));
        list.add(new ComboDef(301, "redemption_atterrissage_lourd", ComboTier.UNCOMMON, 16096779,
                List.of(req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "crash_landing"),
                        req(EquipmentSlot.LEGS, Items.IRON_LEGGINGS, 1, "basic_leap_power"))));
        list.add(new ComboDef(302, "redemption_souffle_court", ComboTier.UNCOMMON, 3718648,
                List.of(req(EquipmentSlot.HEAD, Items.IRON_HELMET, 1, "shortness_of_breath"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "amphibious"))));
        list.add(new ComboDef(303, "redemption_portee_courte", ComboTier.UNCOMMON, 4906624,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_PICKAXE, 1, "short_reach"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "item_attraction"))));
        list.add(new ComboDef(304, "redemption_ligne_brulante", ComboTier.UNCOMMON, 16486972,
                List.of(req(EquipmentSlot.MAINHAND, Items.FISHING_ROD, 1, "curse_of_scorching_line"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "blaze_walker"))));
        list.add(new ComboDef(305, "redemption_fausse_touche", ComboTier.UNCOMMON, 6333946,
                List.of(req(EquipmentSlot.MAINHAND, Items.FISHING_ROD, 1, "curse_of_false_bite"),
                        req(EquipmentSlot.HEAD, Items.IRON_HELMET, 1, "mental_clarity"))));
        list.add(new ComboDef(306, "redemption_corde_fragile", ComboTier.UNCOMMON, 10980346,
                List.of(req(EquipmentSlot.MAINHAND, Items.BOW, 1, "string_snap"),
                        req(EquipmentSlot.OFFHAND, Items.SHIELD, 1, "basic_mending"))));
        list.add(new ComboDef(307, "redemption_oppression_thoracique", ComboTier.UNCOMMON, 15680580,
                List.of(req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "chest_tightness"),
                        req(EquipmentSlot.LEGS, Items.IRON_LEGGINGS, 1, "anchoring"))));
        list.add(new ComboDef(308, "redemption_turbulence_planeur", ComboTier.UNCOMMON, 3718648,
                List.of(req(EquipmentSlot.CHEST, Items.ELYTRA, 1, "curse_of_turbulence"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "basic_lightness"))));
        // The final entry, at index 309, is bit 53 of w4 and uses three slots.
        list.add(new ComboDef(309, "penitent_ferraille_heroique", ComboTier.RARE, 16498468,
                List.of(req(EquipmentSlot.MAINHAND, Items.IRON_SWORD, 1, "battle_scarred"),
                        req(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE, 1, "pain_devour"),
                        req(EquipmentSlot.FEET, Items.IRON_BOOTS, 1, "enemys_pursuit"))));
        // Wraps the list so that COMBOS rejects modification. The derived tables below are built
        // from this same order.
        COMBOS = Collections.unmodifiableList(list);
        // Indexed by combo index. This relies on every index being below COMBOS.size().
        int[] minSlots = new int[COMBOS.size()];
        Map<String, List<ComboDef>> map = new HashMap<>();
        for (ComboDef c : COMBOS) {
            // Builds one bit per slot ordinal so that repeated slots collapse. Combo 179 sets the
            // MAINHAND bit twice and ends with one bit, while combo 98 sets six different bits.
            int slotBits = 0;
            for (PieceRequirement p : c.pieces()) {
                slotBits |= 1 << p.slot().ordinal();
                for (String path : p.acceptedPaths()) {
                    // Keys are lowercased with Locale.ROOT. combosForEnchantPath lowercases the
                    // same way, so a lookup finds a key regardless of case.
                    map.computeIfAbsent(path.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(c);
                }
            }
            // bitCount turns the slot bits into the distinct-slot count, so combo 80 stores 3.
            minSlots[c.index()] = Integer.bitCount(slotBits);
        }
        MIN_DISTINCT_SLOTS = minSlots;
        BY_ENCHANT_PATH = Collections.unmodifiableMap(map);
        MASK_CACHE = new ConcurrentHashMap<>();
        // Only these six slots are counted in computeRawMask; their order does not matter because
        // they are only tallied.
        ALL_COMBO_SLOTS = new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
                EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND
        };
    }

    /**
     * A private constructor, because the class only exposes static members.
     */
    private EnchantmentComboRegistry() {}

    /**
     * The rarity of a combo. Each constant carries a badge color plus English and French labels
     * that badge passes as fallback text.
     */
    public enum ComboTier {
        NORMAL(0x94A3B8, "Normal", "Normal"),
        UNCOMMON(0x4ADE80, "Uncommon", "Avancé"),
        RARE(0x38BDF8, "Rare", "Rare"),
        EPIC(0xC084FC, "Epic", "Épique"),
        MYTHIC(0xF472B6, "Mythic", "Mythique"),
        ULTRA_RARE(0xFFAA00, "Ultra-Rare", "Ultra-Rare");

        /**
         * The badge color for the tier. ComboDef has its own rgb, which colors the combo name.
         */
        private final int rgb;
        private final String fallbackEn;
        private final String fallbackFr;

        ComboTier(int rgb, String fallbackEn, String fallbackFr) {
            this.rgb = rgb;
            this.fallbackEn = fallbackEn;
            this.fallbackFr = fallbackFr;
        }

        public int rgb() {
            return rgb;
        }

        /**
         * Builds "[label]" in the tier color, bold only for ULTRA_RARE. The translation key
         * follows the lowercased constant name, for example
         * tooltip.deep_lucky_block.combo_tier.ultra_rare.
         */
        public MutableComponent badge() {
            String key = "tooltip.deep_lucky_block.combo_tier." + name().toLowerCase(Locale.ROOT);
            // Picks the French label when TranslationFallback.isFrench returns true and the
            // English one otherwise. The chosen label is handed over as the fallback argument.
            String fb = TranslationFallback.isFrench() ? fallbackFr : fallbackEn;
            return Component.literal("[")
                    .append(TranslationFallback.translatableOrFallback(key, fb))
                    .append("]")
                    .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(rgb)).withBold(this == ULTRA_RARE));
        }
    }

    /**
     * An immutable 320-bit set of combo indexes split into five longs: index i lives in word i >>
     * 6 at bit i & 63. For example, index 130 goes to w2 at bit 2.
     */
    public record ComboMask(long w0, long w1, long w2, long w3, long w4) {
        public static final ComboMask EMPTY = new ComboMask(0L, 0L, 0L, 0L, 0L);

        /**
         * True only when all five words are zero, meaning no combo is active.
         */
        public boolean isEmpty() {
            return w0 == 0L && w1 == 0L && w2 == 0L && w3 == 0L && w4 == 0L;
        }

        /**
         * Java masks a long shift count to its low six bits, so 1L << index already selects bit
         * index & 63 within the chosen word. Negative indexes give a negative word number and
         * indexes of 320 or more give 5 or more; both reach default and report false.
         */
        public boolean has(int index) {
            return switch (index >> 6) {
                case 0 -> (w0 & (1L << index)) != 0L;
                case 1 -> (w1 & (1L << index)) != 0L;
                case 2 -> (w2 & (1L << index)) != 0L;
                case 3 -> (w3 & (1L << index)) != 0L;
                case 4 -> (w4 & (1L << index)) != 0L;
                default -> false;
            };
        }

        /**
         * Returns a new mask with the bit set and leaves this one unchanged. Out-of-range indexes
         * return this as it is instead of throwing.
         */
        public ComboMask withBit(int index) {
            return switch (index >> 6) {
                case 0 -> new ComboMask(w0 | (1L << index), w1, w2, w3, w4);
                case 1 -> new ComboMask(w0, w1 | (1L << index), w2, w3, w4);
                case 2 -> new ComboMask(w0, w1, w2 | (1L << index), w3, w4);
                case 3 -> new ComboMask(w0, w1, w2, w3 | (1L << index), w4);
                case 4 -> new ComboMask(w0, w1, w2, w3, w4 | (1L << index));
                default -> this;
            };
        }

        /**
         * Keeps the bits set here but not in other, word by word. If this holds {3, 70} and other
         * holds {70}, the result holds {3}.
         */
        public ComboMask andNot(ComboMask other) {
            return new ComboMask(w0 & ~other.w0, w1 & ~other.w1, w2 & ~other.w2, w3 & ~other.w3, w4 & ~other.w4);
        }

        /**
         * The total number of set bits across the five words, which is the number of combos in the
         * mask.
         */
        public int bitCount() {
            return Long.bitCount(w0) + Long.bitCount(w1) + Long.bitCount(w2) + Long.bitCount(w3) + Long.bitCount(w4);
        }

    }

    /**
     * One slot condition of a combo: the stack in that slot must carry at least one of
     * acceptedPaths at minLevel or more. matches does not consult sampleItem, so any item type in
     * that slot can satisfy the condition.
     */
    public record PieceRequirement(EquipmentSlot slot, Item sampleItem, int minLevel, List<String> acceptedPaths) {
        /**
         * The first accepted path, which buildRequirementsSummary uses as the displayed
         * enchantment name. Every req call in this table passes at least one path, which get(0)
         * relies on.
         */
        public String primaryPath() {
            return acceptedPaths.get(0);
        }

        /**
         * Returns true as soon as one enchantment on the stack passes the level, namespace and
         * path checks.
         */
        public boolean matches(ItemStack stack) {
            // Null, empty or unenchanted stacks are rejected before any component is read.
            if (stack == null || stack.isEmpty() || !stack.isEnchanted()) {
                return false;
            }
            // Reads the enchantments component. A missing or empty component also fails.
            ItemEnchantments ie = stack.get(DataComponents.ENCHANTMENTS);
            if (ie == null || ie.isEmpty()) {
                return false;
            }
            for (Object2IntMap.Entry<Holder<Enchantment>> entry : ie.entrySet()) {
                // Entries below minLevel are skipped rather than failing, so another enchantment
                // on the same stack can still match. A level exactly equal to minLevel passes.
                if (entry.getIntValue() < minLevel) {
                    continue;
                }
                // Holders without a registry key cannot be identified by path, so they are
                // ignored.
                Optional<ResourceKey<Enchantment>> keyOpt = entry.getKey().unwrapKey();
                if (keyOpt.isEmpty()) {
                    continue;
                }
                ResourceLocation loc = keyOpt.get().location();
                // Only enchantments in the deep_lucky_block and supreme_lucky_block namespaces
                // count. An enchantment from any other namespace with a matching path is ignored.
                if (!"deep_lucky_block".equals(loc.getNamespace()) && !"supreme_lucky_block".equals(loc.getNamespace())) {
                    continue;
                }
                String path = loc.getPath();
                // An exact, case-sensitive comparison with the registry path. Unlike the
                // BY_ENCHANT_PATH lookup, no lowercasing happens here.
                for (String accepted : acceptedPaths) {
                    if (accepted.equals(path)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * One combo. index serves both as the mask bit and as the array position, id builds the
     * translation keys, tier drives the badge, rgb colors the name, and every entry in pieces must
     * match.
     */
    public record ComboDef(int index, String id, ComboTier tier, int rgb, List<PieceRequirement> pieces) {
        /**
         * For id eclaireur_agile this gives combo.deep_lucky_block.eclaireur_agile.name; descKey
         * follows the same pattern with .desc.
         */
        public String nameKey() {
            return "combo.deep_lucky_block." + id + ".name";
        }

        public String descKey() {
            return "combo.deep_lucky_block." + id + ".desc";
        }

        /**
         * Passes the id with underscores turned into spaces as the fallback argument, for example
         * "eclaireur agile", and styles the result bold in the combo's rgb.
         */
        public MutableComponent translatedName() {
            return TranslationFallback.translatableOrFallback(nameKey(), id.replace('_', ' '))
                    .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(rgb)).withBold(true));
        }

        /**
         * Passes no fallback text. buildTooltipComboLines tries TranslationFallback.resolve first
         * and uses this only when that result is null or blank.
         */
        public MutableComponent translatedDesc() {
            return TranslationFallback.translatableOrFallback(descKey(), "");
        }

        /**
         * Only players can match. The check order is the player test, then the combo 107 hand
         * rule, then every piece.
         */
        public boolean matchesEntity(LivingEntity entity) {
            if (!(entity instanceof Player)) {
                return false;
            }
            // Combo 107 additionally requires an empty main hand
            if (index == 107
                    && !entity.getMainHandItem().isEmpty()) {
                return false;
            }
            // Every piece must match, with no partial credit. Two pieces that name the same slot
            // test the same stack, so that stack must satisfy both.
            for (PieceRequirement req : pieces) {
                if (!req.matches(entity.getItemBySlot(req.slot()))) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Collects the varargs paths into an immutable list in the order given. The first path becomes
     * primaryPath.
     */
    private static PieceRequirement req(EquipmentSlot slot, Item sample, int minLevel, String... paths) {
        return new PieceRequirement(slot, sample, minLevel, List.of(paths));
    }

    /**
     * Packs the side into bit 32 and the entity id into the low 32 bits. Masking with 0xFFFFFFFFL
     * stops a negative id from sign-extending over the side bit: id -1 gives 0x1FFFFFFFF on the
     * client and 0xFFFFFFFF on the server, so the two sides never share an entry.
     */
    private static long sideKey(LivingEntity entity) {
        long side = entity.level().isClientSide() ? 1L : 0L;
        return (side << 32) | (entity.getId() & 0xFFFFFFFFL);
    }

    /**
     * The cached form of computeRawMask. It recomputes at most once per five ticks of the entity's
     * tickCount, so an equipment change can show up to four ticks late. Dead entities and
     * non-players get EMPTY without touching the cache.
     */
    public static ComboMask getActiveMask(LivingEntity entity) {
        if (!(entity instanceof Player) || !entity.isAlive()) {
            return ComboMask.EMPTY;
        }
        long key = sideKey(entity);
        // Creates the per-entity entry on first use. Its computedTick of -999 forces a computation
        // further down.
        MaskCache mc = MASK_CACHE.computeIfAbsent(key, k -> new MaskCache());
        int tick = entity.tickCount;
        // Reuses the mask while the tick difference is under 5: a mask computed at tick 100 is
        // returned at ticks 101 to 104, and tick 105 recomputes. Math.abs means a tickCount below
        // the stored one also reuses the mask if it is within 4.
        if (Math.abs(tick - mc.computedTick) < 5) {
            return mc.mask;
        }
        // The game time is stored with the new mask and compared against by the sweep below.
        long now = entity.level().getGameTime();
        // The sweep runs only when this entity's tickCount is a multiple of 256 and the cache
        // holds more than 256 entries. It removes entries that have not been recomputed in the
        // last 600 game ticks.
        if ((tick & 0xFF) == 0 && MASK_CACHE.size() > 256) {
            MASK_CACHE.entrySet().removeIf(e -> now - e.getValue().lastGameTime > 600L);
        }
        // The fresh mask replaces the cached one, and both tick and time are recorded so the next
        // four ticks return it.
        ComboMask m = computeRawMask(entity);
        mc.mask = m;
        mc.computedTick = tick;
        mc.lastGameTime = now;
        return m;
    }

    /**
     * An uncached full check: it tests every combo against the entity's current equipment and sets
     * the bit of each one that matches. Callers that need current gear, such as
     * getActiveCombosOnStack, use it directly.
     */
    public static ComboMask computeRawMask(LivingEntity entity) {
        if (!(entity instanceof Player)) {
            return ComboMask.EMPTY;
        }
        // Counts the slots whose stack is enchanted. A combo that needs n distinct slots cannot
        // match with fewer, because matches rejects unenchanted stacks.
        int enchantedSlots = 0;
        for (EquipmentSlot slot : ALL_COMBO_SLOTS) {
            ItemStack st = entity.getItemBySlot(slot);
            if (st != null && !st.isEmpty() && st.isEnchanted()) {
                enchantedSlots++;
            }
        }
        // With nothing enchanted, no piece can match, so the whole loop is skipped.
        if (enchantedSlots == 0) {
            return ComboMask.EMPTY;
        }

        long w0 = 0L;
        long w1 = 0L;
        long w2 = 0L;
        long w3 = 0L;
        long w4 = 0L;
        for (ComboDef c : COMBOS) {
            int idx = c.index();
            // For example, with enchanted stacks only in the main hand and boots, enchantedSlots
            // is 2. Combo 98 (6 slots) and combo 80 (3 slots) are then skipped, while combo 0 (2
            // slots) and combo 110 (1 slot) still get the full check.
            if (enchantedSlots < MIN_DISTINCT_SLOTS[idx]) {
                continue;
            }
            // The full per-piece check runs only for combos that pass the slot-count prefilter.
            if (!c.matchesEntity(entity)) {
                continue;
            }
            // Uses the same word split as ComboMask: idx >> 6 picks the word and the shift uses
            // idx & 63. Indexes 0 to 309 fall into cases 0 to 4.
            switch (idx >> 6) {
                case 0 -> w0 |= (1L << idx);
                case 1 -> w1 |= (1L << idx);
                case 2 -> w2 |= (1L << idx);
                case 3 -> w3 |= (1L << idx);
                case 4 -> w4 |= (1L << idx);
            }
        }
        return new ComboMask(w0, w1, w2, w3, w4);
    }

    /**
     * Bounds-checks against COMBOS.size(), so indexes 310 to 319 are rejected even though the mask
     * has room for them. It then reads the cached mask, which can be up to four ticks old.
     */
    public static boolean hasCombo(LivingEntity entity, int comboIdx) {
        if (!(entity instanceof Player) || comboIdx < 0 || comboIdx >= COMBOS.size()) {
            return false;
        }
        return getActiveMask(entity).has(comboIdx);
    }

    /**
     * Null or empty paths get an empty list. Other paths are lowercased with Locale.ROOT to match
     * the keys built in the static block, and unknown paths also get an empty list.
     */
    public static List<ComboDef> combosForEnchantPath(String path) {
        if (path == null || path.isEmpty()) {
            return List.of();
        }
        return BY_ENCHANT_PATH.getOrDefault(path.toLowerCase(Locale.ROOT), List.of());
    }

    /**
     * Builds the key from the slot's lowercase name, for example
     * tooltip.deep_lucky_block.slot.feet. The switch picks a French or English fallback for the
     * six combo slots.
     */
    public static MutableComponent slotComponent(EquipmentSlot slot) {
        String key = "tooltip.deep_lucky_block.slot." + slot.getName().toLowerCase(Locale.ROOT);
        boolean fr = TranslationFallback.isFrench();
        String fallback = switch (slot) {
            case HEAD -> fr ? "Casque" : "Helmet";
            case CHEST -> fr ? "Plastron/Élytres" : "Chestplate/Elytra";
            case LEGS -> fr ? "Jambières" : "Leggings";
            case FEET -> fr ? "Bottes" : "Boots";
            case MAINHAND -> fr ? "Arme/Outil" : "Weapon/Tool";
            case OFFHAND -> fr ? "Bouclier" : "Shield";
            // Slots outside the six combo slots use their raw name as the fallback.
            default -> slot.getName();
        };
        return TranslationFallback.translatableOrFallback(key, fallback);
    }

    /**
     * Flattens the slot component to plain text, using whichever text translatableOrFallback
     * produced.
     */
    public static String slotLabelFrOrEn(EquipmentSlot slot) {
        return slotComponent(slot).getString();
    }

    /**
     * The suffix for a minimum level: levels 2 to 10 become " II+" to " X+", anything above 10
     * uses digits (12 gives " 12+"), and level 1 or less gets no suffix.
     */
    private static String romanMin(int lvl) {
        return switch (lvl) {
            case 2 -> " II+";
            case 3 -> " III+";
            case 4 -> " IV+";
            case 5 -> " V+";
            case 6 -> " VI+";
            case 7 -> " VII+";
            case 8 -> " VIII+";
            case 9 -> " IX+";
            case 10 -> " X+";
            default -> lvl > 1 ? " " + lvl + "+" : "";
        };
    }

    /**
     * Renders "Slot: enchant" for each piece, joined by " + ". The enchantment turns green when
     * the viewer's stack in that slot satisfies the piece and yellow otherwise; a null viewer
     * shows every piece in yellow.
     */
    public static Component buildRequirementsSummary(ComboDef combo, LivingEntity viewer) {
        MutableComponent out = Component.empty();
        List<PieceRequirement> pcs = combo.pieces();
        for (int i = 0; i < pcs.size(); i++) {
            PieceRequirement req = pcs.get(i);
            // Each piece is tested on its own here, so a partially equipped combo shows a mix of
            // green and yellow.
            boolean satisfied = viewer != null && req.matches(viewer.getItemBySlot(req.slot()));
            // Only the first accepted path is shown. For combo 21, the main-hand piece displays
            // food_power_strike even when devour is the enchantment that matched. The fallback
            // name replaces underscores with spaces.
            String enchKey = "enchantment.deep_lucky_block." + req.primaryPath();
            MutableComponent enchName = TranslationFallback.translatableOrFallback(enchKey, req.primaryPath().replace('_', ' '));
            // Level 1 requirements get no suffix. For combo 179, crit_rate shows its name followed
            // by " II+".
            if (req.minLevel() > 1) {
                enchName = enchName.append(Component.literal(romanMin(req.minLevel())));
            }
            MutableComponent part = Component.empty()
                    .append(slotComponent(req.slot()).withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(": ").withStyle(ChatFormatting.GRAY))
                    .append(enchName.withStyle(satisfied ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
            // A separator goes before every part except the first, so two pieces read as "A + B".
            if (i > 0) {
                out.append(Component.literal(" + ").withStyle(ChatFormatting.DARK_GRAY));
            }
            out.append(part);
        }
        return out;
    }

    /**
     * True when the stack satisfies at least one piece of the combo and the viewer's slot for that
     * piece holds this stack, or one equal under ItemStack.matches. Because that comparison covers
     * item, count and components, an identical copy elsewhere in the inventory also counts.
     */
    private static boolean isStackContributingToActiveCombo(ComboDef combo, ItemStack stack, Player viewer) {
        if (combo == null || stack == null || stack.isEmpty() || viewer == null) {
            return false;
        }
        // Pieces the stack does not satisfy are skipped, so only the slot of a piece this stack
        // meets is compared.
        for (PieceRequirement req : combo.pieces()) {
            if (!req.matches(stack)) {
                continue;
            }
            ItemStack worn = viewer.getItemBySlot(req.slot());
            // Reference equality covers the worn instance itself. ItemStack.matches covers a
            // different instance with the same content.
            if (!worn.isEmpty() && (worn == stack || ItemStack.matches(worn, stack))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A greedy word wrap by character count. Words are never split, so a word longer than maxWidth
     * gets its own overlong line.
     */
    private static List<String> wrapPlainText(String text, int maxWidth) {
        if (text == null || text.isBlank()) {
            return List.of();
        }
        String trimmed = text.trim();
        // Text that already fits is returned as one trimmed line.
        if (trimmed.length() <= maxWidth) {
            return List.of(trimmed);
        }
        List<String> out = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        // Splitting on runs of whitespace collapses multiple spaces and line breaks into single
        // word boundaries.
        for (String word : trimmed.split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            // Flushes the current line when a space plus the next word would exceed maxWidth. With
            // maxWidth 10 and "alpha beta gamma", "alpha beta" is exactly 10 and stays together,
            // then gamma would reach 16, so the result is ["alpha beta", "gamma"].
            if (current.length() > 0 && current.length() + 1 + word.length() > maxWidth) {
                out.add(current.toString());
                current.setLength(0);
            } else if (current.length() > 0) {
                current.append(' ');
            }
            current.append(word);
        }
        // Adds the remaining partial line after the last word.
        if (current.length() > 0) {
            out.add(current.toString());
        }
        return out;
    }

    /**
     * Finds the combos active for the viewer that this stack helps satisfy. It calls
     * computeRawMask directly and bypasses the five-tick cache, so the tooltip reflects the gear
     * worn at this moment.
     */
    public static List<ComboDef> getActiveCombosOnStack(ItemStack stack, Player viewer) {
        if (viewer == null || stack == null || stack.isEmpty() || !stack.isEnchanted()) {
            return List.of();
        }
        ComboMask activeMask = computeRawMask(viewer);
        // If the viewer has no active combo, no stack can contribute, so this returns before
        // reading any enchantments.
        if (activeMask.isEmpty()) {
            return List.of();
        }
        // DeepEnchant.map supplies the stack's enchantments. An empty result ends the search.
        Map<Enchantment, Integer> enchMap = DeepEnchant.map(stack);
        if (enchMap.isEmpty()) {
            return List.of();
        }
        List<ComboDef> activeOnThisStack = new ArrayList<>();
        // The path that CustomEnchantment.pathOf gives for each enchantment selects candidate
        // combos. Results follow the enchantment map's iteration order, then table order within
        // each path.
        for (Enchantment en : enchMap.keySet()) {
            String path = CustomEnchantment.pathOf(en);
            for (ComboDef c : combosForEnchantPath(path)) {
                // A combo is kept once, only if its bit is active, it is not already listed, and
                // the stack fills one of its pieces in the slot where it is worn. The contains
                // check matters because a stack with two paths of one combo would otherwise list
                // it twice.
                if (activeMask.has(c.index())
                        && !activeOnThisStack.contains(c)
                        && isStackContributingToActiveCombo(c, stack, viewer)) {
                    activeOnThisStack.add(c);
                }
            }
        }
        return activeOnThisStack;
    }

    /**
     * Delegates to buildRequirementsSummary, which accepts any LivingEntity as viewer.
     */
    public static Component buildComboPiecesSummary(ComboDef c, Player viewer) {
        return buildRequirementsSummary(c, viewer);
    }

    /**
     * Adds one header line per active combo. When shiftHeld is true, each header is followed by a
     * wrapped description and a piece summary. The result is empty when the stack contributes to
     * no active combo.
     */
    public static List<Component> buildTooltipComboLines(ItemStack stack, Player viewer, boolean shiftHeld) {
        List<ComboDef> activeOnThisStack = getActiveCombosOnStack(stack, viewer);
        if (activeOnThisStack.isEmpty()) {
            return List.of();
        }
        boolean fr = TranslationFallback.isFrench();
        List<Component> lines = new ArrayList<>();
        for (ComboDef c : activeOnThisStack) {
            // The prefix is translated, with a French or English fallback chosen by isFrench, and
            // colored gold.
            MutableComponent activePrefix = TranslationFallback.translatableOrFallback(
                            "tooltip.deep_lucky_block.combo_active",
                            fr ? "✦ Synergie Active : " : "✦ Active Synergy: ")
                    .withStyle(ChatFormatting.GOLD);
            // The header is a two-space indent, then the prefix, the colored combo name, a space
            // and the tier badge.
            lines.add(Component.literal("  ").append(activePrefix)
                    .append(c.translatedName())
                    .append(" ")
                    .append(c.tier().badge()));
            if (shiftHeld) {
                // Prefers the resolved translation. A null or blank result falls back to the
                // component text, which can itself be blank; wrapPlainText then returns no lines
                // and only the pieces line follows.
                String resolvedDesc = TranslationFallback.resolve(c.descKey());
                if (resolvedDesc == null || resolvedDesc.isBlank()) {
                    resolvedDesc = c.translatedDesc().getString();
                }
                // Wraps at 52 characters per line. The first line gets the yellow "▸" marker, and
                // later lines use six spaces so they line up under its text.
                List<String> wrapped = wrapPlainText(resolvedDesc, 52);
                for (int i = 0; i < wrapped.size(); i++) {
                    if (i == 0) {
                        lines.add(Component.literal("    ▸ ").withStyle(ChatFormatting.YELLOW)
                                .append(Component.literal(wrapped.get(i)).withStyle(ChatFormatting.WHITE)));
                    } else {
                        lines.add(Component.literal("      " + wrapped.get(i)).withStyle(ChatFormatting.WHITE));
                    }
                }
                // The pieces label is translated with a French or English fallback and followed by
                // the full colored requirement summary for the viewer.
                MutableComponent piecesLabel = TranslationFallback.translatableOrFallback(
                                "tooltip.deep_lucky_block.combo_pieces_label",
                                fr ? "Pièces : " : "Pieces: ")
                        .withStyle(ChatFormatting.DARK_AQUA);
                // The last line per combo: a gray bullet, the label, then each slot and
                // enchantment in green or yellow.
                lines.add(Component.literal("    • ").withStyle(ChatFormatting.DARK_GRAY)
                        .append(piecesLabel)
                        .append(buildRequirementsSummary(c, viewer)));
            }
        }
        return lines;
    }

}
