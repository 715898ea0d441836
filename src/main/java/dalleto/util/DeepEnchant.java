package dalleto.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Accès aux enchantements (données du registre en 1.21) par id, et lecture / écriture des
 * enchantements d'un {@link ItemStack} : {@code ENCHANTMENTS}, ou {@code STORED_ENCHANTMENTS}
 * pour un livre enchanté.
 */
public final class DeepEnchant {
    private static volatile RegistryAccess serverAccess;
    private static volatile RegistryAccess clientAccess;

    private DeepEnchant() {
    }

    public static void rememberServerAccess(@Nullable RegistryAccess access) {
        if (access != null) serverAccess = access;
    }

    public static void rememberClientAccess(@Nullable RegistryAccess access) {
        if (access != null) clientAccess = access;
    }

    /** Registres connus, dans l'ordre : serveur en cours, serveur retenu, client retenu. */
    private static List<Registry<Enchantment>> registries() {
        List<Registry<Enchantment>> out = new ArrayList<>(3);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        for (RegistryAccess access : new RegistryAccess[] {
                server == null ? null : server.registryAccess(), serverAccess, clientAccess}) {
            if (access == null) continue;
            Registry<Enchantment> registry = access.registryOrThrow(Registries.ENCHANTMENT);
            if (!out.contains(registry)) out.add(registry);
        }
        return out;
    }

    /** Enchantement d'id {@code "ns:chemin"} dans le premier registre connu qui l'a, sinon null. */
    @Nullable
    public static Enchantment byId(String id) {
        for (Registry<Enchantment> registry : registries()) {
            Enchantment e = get(registry, id);
            if (e != null) return e;
        }
        return null;
    }

    @Nullable
    public static Enchantment byId(@Nullable RegistryAccess access, String id) {
        return access == null ? null : get(access.registryOrThrow(Registries.ENCHANTMENT), id);
    }

    @Nullable
    private static Enchantment get(Registry<Enchantment> registry, String id) {
        ResourceLocation loc = id == null ? null : ResourceLocation.tryParse(id);
        return loc == null ? null : registry.get(loc);
    }

    /** Holder de l'enchantement dans ce registre, ou null s'il n'y est pas. */
    @Nullable
    public static Holder<Enchantment> holder(RegistryAccess access, Enchantment ench) {
        if (access == null || ench == null) return null;
        return holderIn(access.registryOrThrow(Registries.ENCHANTMENT), ench);
    }

    @Nullable
    private static Holder<Enchantment> holderIn(Registry<Enchantment> registry, Enchantment ench) {
        ResourceLocation id = registry.getKey(ench);
        if (id == null) return null;
        return registry.getHolder(ResourceKey.create(Registries.ENCHANTMENT, id)).orElse(null);
    }

    /** Id de l'enchantement dans un registre connu, ou null (jamais d'exception). */
    @Nullable
    public static ResourceLocation getKeySafe(@Nullable Enchantment ench) {
        if (ench == null) return null;
        try {
            for (Registry<Enchantment> registry : registries()) {
                ResourceLocation id = registry.getKey(ench);
                if (id != null) return id;
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /** Composant qui porte les enchantements de cet objet : stockés pour un livre enchanté. */
    private static DataComponentType<ItemEnchantments> component(ItemStack stack) {
        return stack.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS;
    }

    private static ItemEnchantments read(ItemStack stack, DataComponentType<ItemEnchantments> type) {
        ItemEnchantments e = stack.get(type);
        return e == null ? ItemEnchantments.EMPTY : e;
    }

    @Nullable
    private static Holder<Enchantment> find(ItemEnchantments enchantments, Enchantment ench) {
        for (Holder<Enchantment> h : enchantments.keySet()) {
            if (h.value() == ench) return h;
        }
        return null;
    }

    /** Niveau de l'enchantement sur l'objet, 0 s'il ne le porte pas. */
    public static int getLevel(@Nullable ItemStack stack, @Nullable Enchantment ench) {
        if (stack == null || stack.isEmpty() || ench == null) return 0;
        ItemEnchantments enchantments = read(stack, component(stack));
        Holder<Enchantment> h = find(enchantments, ench);
        return h == null ? 0 : enchantments.getLevel(h);
    }

    /** Pose l'enchantement au niveau donné ; un niveau de 0 ou moins le retire. */
    public static void setLevel(@Nullable ItemStack stack, @Nullable Enchantment ench, int level) {
        if (stack == null || stack.isEmpty() || ench == null) return;
        Holder<Enchantment> h = find(read(stack, component(stack)), ench);
        if (h == null) {
            for (Registry<Enchantment> registry : registries()) {
                h = holderIn(registry, ench);
                if (h != null) break;
            }
        }
        if (h != null) setLevel(stack, h, level);
    }

    public static void setLevel(@Nullable ItemStack stack, @Nullable Holder<Enchantment> holder, int level) {
        if (stack == null || stack.isEmpty() || holder == null) return;
        DataComponentType<ItemEnchantments> type = component(stack);
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(read(stack, type));
        m.set(holder, level);
        stack.set(type, m.toImmutable());
    }

    public static void remove(@Nullable ItemStack stack, @Nullable Enchantment ench) {
        setLevel(stack, ench, 0);
    }

    /** Enchantements de l'objet et leurs niveaux, dans l'ordre où il les porte. */
    public static Map<Enchantment, Integer> map(@Nullable ItemStack stack) {
        Map<Enchantment, Integer> out = new LinkedHashMap<>();
        if (stack != null && !stack.isEmpty()) putAll(out, read(stack, component(stack)));
        return out;
    }

    /** Comme {@link #map}, plus les enchantements stockés ; un enchantement présent des deux côtés garde le plus haut niveau. */
    public static Map<Enchantment, Integer> mapWithStored(@Nullable ItemStack stack) {
        Map<Enchantment, Integer> out = new LinkedHashMap<>();
        if (stack == null || stack.isEmpty()) return out;
        putAll(out, read(stack, DataComponents.ENCHANTMENTS));
        putAll(out, read(stack, DataComponents.STORED_ENCHANTMENTS));
        return out;
    }

    private static void putAll(Map<Enchantment, Integer> out, ItemEnchantments enchantments) {
        for (Holder<Enchantment> h : enchantments.keySet()) {
            out.merge(h.value(), enchantments.getLevel(h), Math::max);
        }
    }
}
