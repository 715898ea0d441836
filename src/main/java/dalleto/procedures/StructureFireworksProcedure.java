/*
 * Builds themed firework rockets and fires a random volley of them at a position, spread over
 * time. launch picks a Theme by structure id, draws 1 to 4 rockets, and hands each one to
 * TestProcedure.schedule at the current tick plus a growing delay. When a scheduled task runs,
 * fireOne builds 2 or 3 explosion layers from the theme's palettes and shapes, spawns the rocket
 * entity and plays the launch sound for the first shot only. The level's RandomSource is captured
 * in launch and shared by every scheduled shot, so colours, shapes and offsets are drawn only when
 * each rocket fires.
 */
package dalleto.procedures;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;

/**
 * Compone e lancia fuochi d'artificio colorati per una struttura. I parametri
 * (colori, forma, strascico) variano in base all'id della struttura.
 */
public class StructureFireworksProcedure {

	/**
	 * The rocket count range is inclusive: count is 1 + nextInt(4), so 1 to 4.
	 */
	private static final int MIN_ROCKETS = 1;
	private static final int MAX_ROCKETS = 4;

	// Intervallo (in tick) tra due razzi consecutivi: sparsi nel tempo, non tutti insieme
	private static final int STAGGER_MIN_TICKS = 3;
	/**
	 * Each gap between rockets is 3 to 11 ticks inclusive; the first rocket has no delay.
	 */
	private static final int STAGGER_MAX_TICKS = 11;

	// Differenziazione per tipo di struttura: rosa di colori + forme + strascico/scintillio,
	// indicizzati da structure_id 0..5; gli altri id usano CRIMSON.
	private record Theme(String name, int[] primary, int[] fade, FireworkExplosion.Shape[] shapes,
			boolean trail, boolean twinkle, int flightMin, int flightMax) {}

	/**
	 * The array index is the structure id that themeFor looks up, so the order matters. A true
	 * trail or twinkle forces that effect on every layer, while false still leaves a 1-in-4 chance
	 * per layer. flightMin to flightMax is an inclusive range.
	 */
	private static final Theme[] THEMES = {
		new Theme("Citadelle Sylvestre", new int[] { 0x2E8B22, 0x4CE04C, 0x9ADF5B, 0x1F6B14 },
			new int[] { 0xF2E96B, 0xFFFFFF, 0xC8F06A }, new FireworkExplosion.Shape[]
			{ FireworkExplosion.Shape.LARGE_BALL, FireworkExplosion.Shape.STAR,
			  FireworkExplosion.Shape.BURST }, true, false, 1, 2),
		new Theme("Observatoire Feerique", new int[] { 0x66FFF2, 0x7FD4FF, 0xFFFFFF, 0xFFB7E8 },
			new int[] { 0xE0B3FF, 0xFFFFFF, 0x9A7BFF }, new FireworkExplosion.Shape[]
			{ FireworkExplosion.Shape.STAR, FireworkExplosion.Shape.SMALL_BALL,
			  FireworkExplosion.Shape.STAR }, true, true, 2, 3),
		new Theme("Guilde du Dragon", new int[] { 0xB02020, 0xFF6A00, 0xFFC400, 0x7A0A0A },
			new int[] { 0x3A0000, 0xFF2D00, 0xFFE08A }, new FireworkExplosion.Shape[]
			{ FireworkExplosion.Shape.BURST, FireworkExplosion.Shape.LARGE_BALL,
			  FireworkExplosion.Shape.BURST }, true, true, 1, 2),
		new Theme("Cirque Maudit", new int[] { 0xD64BD6, 0x8B2BE2, 0xFFE34D, 0xFF4FA3 },
			new int[] { 0x1A0022, 0xFF4FA3, 0x33FF8A }, new FireworkExplosion.Shape[]
			{ FireworkExplosion.Shape.CREEPER, FireworkExplosion.Shape.BURST,
			  FireworkExplosion.Shape.LARGE_BALL }, false, true, 2, 3),
		new Theme("Ruine d'Epave Fantome", new int[] { 0x2F9E9E, 0xBFD9D9, 0xE8F6F6, 0x1C6E6E },
			new int[] { 0x12343B, 0x7FA8A8, 0xFFFFFF }, new FireworkExplosion.Shape[]
			{ FireworkExplosion.Shape.SMALL_BALL, FireworkExplosion.Shape.BURST,
			  FireworkExplosion.Shape.SMALL_BALL }, true, false, 1, 2),
		new Theme("Everest", new int[] { 0xFFFFFF, 0xA8E0FF, 0x5FC8E8, 0xDCF2FF },
			new int[] { 0xDCF2FF, 0x2E6E8E, 0xFFFFFF }, new FireworkExplosion.Shape[]
			{ FireworkExplosion.Shape.LARGE_BALL, FireworkExplosion.Shape.STAR,
			  FireworkExplosion.Shape.LARGE_BALL }, true, true, 2, 3)
	};

	/**
	 * Used for negative ids and for ids of 6 or more.
	 */
	private static final Theme CRIMSON = new Theme("Crimson Lake", new int[] { 0x8C0F1F, 0xD92B3A, 0x4A0008, 0xFF5566 },
		new int[] { 0x1A0004, 0xFF5566, 0x6E0010 }, new FireworkExplosion.Shape[]
		{ FireworkExplosion.Shape.LARGE_BALL, FireworkExplosion.Shape.BURST,
		  FireworkExplosion.Shape.SMALL_BALL }, true, true, 1, 2);

	public static Theme themeFor(int structureId) {
		// For example, id 3 gives Cirque Maudit, while id 6 or -1 gives CRIMSON.
		return structureId >= 0 && structureId < THEMES.length ? THEMES[structureId] : CRIMSON;
	}

	public static void launch(ServerLevel level, double x, double y, double z, int id) {
		if (level == null)
			return;
		RandomSource rng = level.random;
		Theme t = themeFor(id);
		// For example, if nextInt(4) returns 2, three rockets are scheduled.
		int count = MIN_ROCKETS + rng.nextInt(MAX_ROCKETS - MIN_ROCKETS + 1);
		int delay = 0;
		for (int i = 0; i < count; i++) {
			final int shot = i;
			// Schedula il lancio del razzo i-esimo: colori/forma/posizione vengono
			// scelti al momento dello sparo, sparsi nel tempo.
			TestProcedure.schedule(level, TestProcedure.currentTick(level) + delay,
					() -> fireOne(level, x, y, z, t, shot, rng));
			// The delay grows only after a rocket is scheduled, so gaps of 5 and 9 give tick
			// offsets of 0, 5 and 14.
			delay += STAGGER_MIN_TICKS + rng.nextInt(STAGGER_MAX_TICKS - STAGGER_MIN_TICKS + 1);
		}
	}

	private static void fireOne(ServerLevel level, double x, double y, double z,
			Theme t, int shot, RandomSource rng) {
		try {
			// Leggero sfasamento attorno al centro per non sovrapporre tutti i razzi
			double ox = (rng.nextDouble() - 0.5) * 1.8;
			// Each offset falls in [-0.9, 0.9) and is added to the block centre at x + 0.5 and z +
			// 0.5.
			double oz = (rng.nextDouble() - 0.5) * 1.8;
			ItemStack rocket = new ItemStack(Items.FIREWORK_ROCKET);
			List<FireworkExplosion> explosions = new ArrayList<>();
			// Gives 2 or 3 explosion layers per rocket.
			int layers = 2 + rng.nextInt(2);
			for (int j = 0; j < layers; j++) {
				FireworkExplosion.Shape shape = t.shapes()[rng.nextInt(t.shapes().length)];
				explosions.add(new FireworkExplosion(shape,
						pickColors(t.primary(), 2 + rng.nextInt(2), rng),
						pickColors(t.fade(), 1 + rng.nextInt(2), rng),
						t.trail() || rng.nextInt(4) == 0,
						t.twinkle() || rng.nextInt(4) == 0));
			}
			// The Math.max call keeps the nextInt bound at least 1; for a range of 2 to 3 this is
			// nextInt(2), giving a flight of 2 or 3.
			int flight = t.flightMin() + rng.nextInt(Math.max(1, t.flightMax() - t.flightMin() + 1));
			rocket.set(DataComponents.FIREWORKS, new Fireworks(flight, explosions));
			FireworkRocketEntity entity = new FireworkRocketEntity(level, x + 0.5 + ox, y + 1.0, z + 0.5 + oz, rocket);
			level.addFreshEntity(entity);
			// The launch sound plays once per volley, on the first shot.
			if (shot == 0) {
				level.playSound(null, x, y, z,
						SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.AMBIENT, 1.0F, 1.0F);
			}
		} catch (Exception ignored) {
		}
	}

	// Sceglie n colori distinti a caso da una palette (colori RGB).
	private static IntList pickColors(int[] palette, int n, RandomSource rng) {
		IntArrayList out = new IntArrayList();
		// A null or empty palette yields a single white colour.
		if (palette == null || palette.length == 0) {
			out.add(0xFFFFFF);
			return out;
		}
		// n is clamped to between 1 and the palette length, so a request for 3 colours from a
		// 2-colour palette returns 2.
		n = Math.max(1, Math.min(n, palette.length));
		// The shuffle works on a copy so it never reorders the theme's shared palette array.
		int[] copy = palette.clone();
		// This is a Fisher-Yates shuffle, so taking the first n entries gives n different palette
		// positions in random order.
		for (int i = copy.length - 1; i > 0; i--) {
			int j = rng.nextInt(i + 1);
			int tmp = copy[i];
			copy[i] = copy[j];
			copy[j] = tmp;
		}
		for (int i = 0; i < n; i++) {
			out.add(copy[i]);
		}
		return out;
	}
}
