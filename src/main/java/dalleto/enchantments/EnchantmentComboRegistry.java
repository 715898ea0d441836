package dalleto.enchantments;

/**
 * Holds one int index per enchantment combo, plus a few shortcut names for some of them. Index
 * values run from 0 to 234 with no gap and no repeat, so there are 235 distinct combos and the
 * next one added would take 235. Every field is a static final int set from a literal, which makes
 * it a compile-time constant. Java copies the value into each class that reads it, so changing a
 * number here has no effect on those classes until they are recompiled too.
 */
public final class EnchantmentComboRegistry {

    /**
     * Numbering starts at zero and rises by exactly one per line across every group below.
     * Inserting a constant in the middle would shift every later value, while appending after the
     * highest index keeps all existing values stable.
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

    /**
     * This group continues from 138 without a gap. The blank line only separates groups and does
     * not restart the count.
     */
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

    /**
     * Continues from 178. The group has five entries, 179 to 183.
     */
    public static final int IDX_MAITRE_LAMES_COMBO = 179;
    public static final int IDX_FOREUR_COEUR_MONDE = 180;
    public static final int IDX_VOLTIGEUR_PLONGEON_METEORE = 181;
    public static final int IDX_MARECHAL_SOUVERAIN = 182;
    public static final int IDX_TERREUR_ABYSSE_WARDEN = 183;

    /**
     * Continues from 183. The group has eight entries, 184 to 191.
     */
    public static final int IDX_FAUCHEUR_SACRIFICE_IMMORTEL = 184;
    public static final int IDX_CAVALIER_TONNERRE_ROYAL = 185;
    public static final int IDX_ARCHER_DISTORSION_VIDE = 186;
    public static final int IDX_BOXEUR_DIAMANT_TITAN = 187;
    public static final int IDX_CHIMERE_SEPT_COEURS = 188;
    public static final int IDX_EXECUTEUR_APOCALYPSE_HACHE = 189;
    public static final int IDX_TEMPETE_ASTRALE_INFINIE = 190;
    public static final int IDX_CITADELLE_MIROIR_DIVIN = 191;

    /**
     * Continues from 191. The group has eighteen entries, 192 to 209.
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

    /**
     * Continues from 209. The group has nine entries, 210 to 218.
     */
    public static final int IDX_FANTASSIN_TRANCHANT_VIF = 210;
    public static final int IDX_RECRUE_BALAYAGE_AGILE = 211;
    public static final int IDX_GARDE_BOUCLIER_ARDENT = 212;
    public static final int IDX_ESCARMOUCHEUR_PAS_LATERAL = 213;
    public static final int IDX_BRETTEUR_LAME_PROMETTEUSE = 214;
    public static final int IDX_DUELLISTE_CRITIQUE_LEGER = 215;
    public static final int IDX_HALLEBARDIER_ANCRAGE_FER = 216;
    public static final int IDX_FANTASSIN_TROIS_LAMES = 217;
    public static final int IDX_FAUCHEUR_SOUPIR_AFFAIBLISSANT = 218;

    /**
     * Continues from 218. The group has eleven entries, 219 to 229.
     */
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

    /**
     * Continues from 229. The group has five entries, 230 to 234, and 234 is the highest index in
     * the class.
     */
    public static final int IDX_SARCLEUR_PAS_RAPIDE = 230;
    public static final int IDX_SEMEUR_REPLANT_AIMANTE = 231;
    public static final int IDX_MARAICHER_COMPOST_GOURMAND = 232;
    public static final int IDX_MOISSONNEUR_PANIER_PLEIN = 233;
    public static final int IDX_FERMIER_RUCHER_PAISIBLE = 234;

    // ====== Raccourcis vers certains combos ======
    public static final int C01_ACROBAT_ALCHIMIQUE = 40;
    /**
     * Same value as IDX_ASCENSION_CELESTE (62), just as C01 repeats IDX_ACROBAT_ALCHIMIQUE (40).
     * Each shortcut carries its own literal rather than referring to the IDX field. Renumbering a
     * combo therefore means updating its shortcut by hand, or the two names will point at
     * different combos. Because the two names share one value, a switch cannot use both as case
     * labels, since Java rejects duplicate case constants.
     */
    public static final int C02_ASCENSION_CELESTE = 62;
    /**
     * The number after C does not follow index order. C04 maps to 41, which is lower than the 62
     * behind C02, so compare shortcuts by their values and not by their names.
     */
    public static final int C04_PATINEUR_AZOTE = 41;

}
