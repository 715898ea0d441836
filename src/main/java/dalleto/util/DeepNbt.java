/*
 * Marks items with boolean flags in their custom-data component and reads those flags back. The
 * tag helpers expose the stack's compound and write it back through setTag or commit.
 * markLuckyBlockOrigin sets the lucky-item flag and rolls a one-time weapon aura. The query
 * methods then check these flags. isModLoot needs only the lucky flag, while isLuckyBlockOrigin
 * also needs a custom name or a dlbGlint key.
 */
package dalleto.util;

import dalleto.enchantments.WeaponVisualEffectId;

import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.component.CustomData;

/**
 * Utilitaires pour accéder au {@link CustomData} d'un {@link ItemStack}.
 */
public final class DeepNbt {
    /** Marques lucky block. */
    public static final String LUCKY_ITEM_NBT_KEY = "dlbLuckyItem";
    public static final String WEAPON_AURA_NBT_KEY = "dlbWeaponAura";
    public static final String SLASH_VISUAL_NBT_KEY = "dlbSlashVisual";

    /**
     * Percent chances compared against nextInt(100). Melee weapons get an aura on 15 of the 100
     * possible rolls, ranged weapons on 40.
     */
    private static final int LUCKY_MELEE_AURA_PERCENT = 15;
    private static final int LUCKY_RANGED_AURA_PERCENT = 40;

    private DeepNbt() {
    }

    @Nullable
    public static CompoundTag tag(@Nullable ItemStack stack) {
        // Missing and empty custom data both give null, so hasTag is false for a stack whose
        // compound is empty.
        if (stack == null) {
            return null;
        }
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        if (cd == null || cd.isEmpty()) {
            return null;
        }
        return cd.getUnsafe();
    }

    public static boolean hasTag(@Nullable ItemStack stack) {
        return tag(stack) != null;
    }

    public static void setTag(ItemStack stack, @Nullable CompoundTag tag) {
        // An empty or null tag removes the component instead of storing an empty compound, so
        // later tag() calls still return null.
        if (tag == null || tag.isEmpty()) {
            stack.remove(DataComponents.CUSTOM_DATA);
        } else {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }

    public static CompoundTag getOrCreateTag(ItemStack stack) {
        CompoundTag tag = tag(stack);
        if (tag != null) {
            return tag;
        }
        // After storing a fresh compound, the code reads it back from the stack so the caller
        // edits the compound the component holds.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(new CompoundTag()));
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        return cd.getUnsafe();
    }

    public static CompoundTag getOrCreateTagElement(ItemStack stack, String name) {
        CompoundTag tag = getOrCreateTag(stack);
        // A key holding a non-compound value is overwritten with an empty compound.
        if (!tag.contains(name, Tag.TAG_COMPOUND)) {
            tag.put(name, new CompoundTag());
        }
        return tag.getCompound(name);
    }

    public static void commit(ItemStack stack, CompoundTag tag) {
        setTag(stack, tag);
    }

    public static boolean hasSlashVisual(@Nullable ItemStack stack) {
        CompoundTag tag = tag(stack);
        return tag != null && tag.getBoolean(SLASH_VISUAL_NBT_KEY);
    }

    /**
     * Marque l'item comme loot lucky block et tire au sort l'aura d'arme (hors tridents).
     */
    public static void markLuckyBlockOrigin(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        try {
            CompoundTag tag = DeepNbt.getOrCreateTag(stack);
            boolean changed = false;
            // The changed flag only records real edits, so a stack already fully marked is not
            // written back.
            if (!tag.getBoolean(LUCKY_ITEM_NBT_KEY)) {
                tag.putBoolean(LUCKY_ITEM_NBT_KEY, true);
                changed = true;
            }
            boolean trident = stack.getItem() instanceof TridentItem;
            // Type 1 is the byte tag that putBoolean writes, so the aura is rolled once per stack.
            // A stored false is kept on later calls and never rerolled.
            if (!trident && WeaponVisualEffectId.isWeaponItem(stack) && !tag.contains(WEAPON_AURA_NBT_KEY, 1)) {
                int chance = stack.getItem() instanceof ProjectileWeaponItem
                    ? LUCKY_RANGED_AURA_PERCENT
                    : LUCKY_MELEE_AURA_PERCENT;
                // For a bow, chance is 40, so rolls 0 to 39 give an aura and 40 to 99 do not.
                boolean aura = ThreadLocalRandom.current().nextInt(100) < chance;
                tag.putBoolean(WEAPON_AURA_NBT_KEY, aura);
                changed = true;
            }
            if (changed) {
                DeepNbt.commit(stack, tag);
            }
        } catch (Throwable ignored) {
            // marquage optionnel : erreurs ignorées
        }
    }

    /** Aura d'arme lucky block (tridents exclus). */
    public static boolean hasLuckyWeaponAura(@Nullable ItemStack stack) {
        // A null stack is safe here because isLuckyBlockOrigin returns false first and
        // short-circuits before getItem. Items with the lucky flag but no custom name or dlbGlint
        // never report an aura.
        if (!isLuckyBlockOrigin(stack) || stack.getItem() instanceof TridentItem) {
            return false;
        }
        CompoundTag tag = tag(stack);
        return tag != null && tag.getBoolean(WEAPON_AURA_NBT_KEY);
    }

    /**
     * Loot mod : au minimum {@code dlbLuckyItem} dans le {@link CustomData}.
     */
    public static boolean isModLoot(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        CompoundTag tag = tag(stack);
        return tag != null && tag.getBoolean(LUCKY_ITEM_NBT_KEY);
    }

    /** Item obtenu via un lucky block : marqué {@code dlbLuckyItem}, avec nom personnalisé ou {@code dlbGlint} (livres enchantés exclus). */
    public static boolean isLuckyBlockOrigin(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        // Enchanted books are refused before the tag is read, even if they carry the lucky flag.
        if (stack.is(Items.ENCHANTED_BOOK)) {
            return false;
        }
        CompoundTag tag = tag(stack);
        if (tag == null || !tag.getBoolean(LUCKY_ITEM_NBT_KEY)) {
            return false;
        }
        // Only the presence of dlbGlint is checked, not its value.
        return stack.has(DataComponents.CUSTOM_NAME) || tag.contains("dlbGlint");
    }
}
