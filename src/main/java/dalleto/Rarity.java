package dalleto;

/**
 * Rareté d'un enchantement du mod, de la plus courante à la plus rare, avec son nom
 * (français, anglais) et sa couleur de badge.
 */
public enum Rarity {
    COMMON("Commun", "Common", "§f"),
    UNCOMMON("Peu commun", "Uncommon", "§a"),
    RARE("Rare", "Rare", "§b"),
    VERY_RARE("Très rare", "Very Rare", "§9"),
    EPIC("Épique", "Epic", "§d"),
    MYTHIC("Mythique", "Mythic", "§c"),
    LEGENDARY("Légendaire", "Legendary", "§6");

    public final String nameFr;
    public final String nameEn;
    /** Code couleur § du badge. */
    public final String color;

    Rarity(String nameFr, String nameEn, String color) {
        this.nameFr = nameFr;
        this.nameEn = nameEn;
        this.color = color;
    }
}
