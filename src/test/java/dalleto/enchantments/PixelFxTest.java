/*
 * Tests PixelFx sends and the dust colour EnchantmentParticleFX bursts carry, on a booted Host, by
 * reading what each ServerPlayer received. The first test covers the range filter, the decoded
 * PixelPuffMessage fields, dropping of a repeated burst within one tick, and a per-tick cap of 140
 * messages that lifts on the next tick.
 */
package dalleto.enchantments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalleto.network.DeepPayloads.PixelPuffMessage;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import standin.Host;

class PixelFxTest {

	@Test
	void burstsReachPlayersInRangeAsDecodedPuffsWithinTheTickCap() {
		Host host = Host.boot();
		ServerLevel level = host.server.overworld();
		ServerPlayer near = host.player;
		ServerPlayer far = host.server.addPlayer(0);
		// Placed 100 blocks away, this player is out of range and must receive nothing from bursts
		// near the origin.
		far.setPos(100, 64, 0);
		// The budget is shared by every level: start on a tick no earlier call used.
		PixelFx.send(level, ParticleTypes.FLAME, 0, -500, 0, 1, 0, 0, 0, 0);
		// Moving one tick past the warm-up leaves this tick's budget unused; the clear drops the
		// warm-up's own message.
		host.tick(1);
		near.received.clear();

		PixelFx.send(level, ParticleTypes.FLAME, 2, 65, 0, 5, 0.2, -0.3, 0.1, 0.05);
		PixelPuffMessage puff = (PixelPuffMessage) near.received.get(0);
		// A FLAME burst is sent in the FIRE element's primary colour.
		assertEquals(DeepElement.FIRE.primary, puff.rgb());
		assertEquals(5, puff.count());
		assertEquals(2f, puff.x());
		assertEquals(65f, puff.y());
		// The 0.3 matches the largest magnitude among the offsets 0.2, -0.3 and 0.1.
		assertEquals(0.3f, puff.spread(), 1e-6);
		assertTrue(far.received.isEmpty());

		PixelFx.send(level, ParticleTypes.FLAME, 2, 65, 0, 5, 0.2, -0.3, 0.1, 0.05);
		assertEquals(1, near.received.size(), "the same burst twice in a tick is sent once");
		for (int i = 0; i < 200; i++) {
			PixelFx.send(level, ParticleTypes.FLAME, i * 0.1, 65, 0, 1, 0, 0, 0, 0);
		}
		// One earlier puff plus 139 of these 200 sends gives 140; every send after that in this
		// tick is dropped.
		assertEquals(140, near.received.size());
		host.tick(1);
		PixelFx.send(level, ParticleTypes.FLAME, 2, 65, 0, 5, 0.2, -0.3, 0.1, 0.05);
		assertEquals(141, near.received.size());
	}

	@Test
	void enchantmentBurstsKeepTheDustColour() {
		Host host = Host.boot();
		host.tick(1);
		host.player.received.clear();
		// A CRIMSON_BLOOD burst keeps the BLOOD primary colour rather than a generic dust colour.
		EnchantmentParticleFX.burstOnEntity(host.player, EnchantmentParticleFX.CRIMSON_BLOOD, 6, 0.3, 0.1);
		PixelPuffMessage puff = (PixelPuffMessage) host.player.received.get(0);
		assertEquals(DeepElement.BLOOD.primary, puff.rgb());
	}
}
