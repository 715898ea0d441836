/*
 * Exercises the client-side cloud walker and air walk boots on a booted Host. Each test equips
 * boots, either enchanted directly or through a /dlbcombo kit, and holds or presses key mappings
 * across ticks. It then checks the payloads recorded on the client connection and compares the
 * client player's velocity with the server player's. press() holds a key for one tick and releases
 * it for one, so consecutive calls are separate presses.
 */
package dalleto.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalleto.network.DeepPayloads.AirWalkAnchorMessage;
import dalleto.network.DeepPayloads.CloudJumpMessage;
import dalleto.util.DeepEnchant;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import standin.Host;

class CloudWalkerClientInputTest {
	/**
	 * Set only by boot(), so every test has to call boot() before it touches host.
	 */
	private Host host;

	/** Boots the host; the player wears boots with the enchantment, or takes the kit of /dlbcombo give kit. */
	private void boot(String boots, int kit) {
		host = Host.boot();
		// A positive kit replaces the boots argument, which is then unused; the wall jump test
		// passes null boots with kit 41.
		if (kit > 0) {
			host.run("/dlbcombo give " + kit);
		} else {
			ItemStack stack = new ItemStack(Items.NETHERITE_BOOTS);
			DeepEnchant.setLevel(stack, DeepEnchant.byId("deep_lucky_block:" + boots), 1);
			host.player.setItemSlot(EquipmentSlot.FEET, stack);
			host.tick(2);
		}
	}

	private void press(KeyMapping key) {
		key.setDown(true);
		host.tick(1);
		key.setDown(false);
		host.tick(1);
	}

	/** The same velocity (the stand-in's vectors compare by identity). */
	private static void assertSame(Vec3 expected, Vec3 actual) {
		// Compares squared distance to zero within 1e-12, so vectors with equal components pass
		// even when they are different objects.
		assertEquals(0, expected.distanceToSqr(actual), 1e-12, expected + " " + actual);
	}

	private List<CustomPacketPayload> sent() {
		return host.client.getConnection().sent;
	}

	@ParameterizedTest
	@CsvSource({"0, 2", "63, 3", "210, 4"})
	void freshJumpPressesInTheAirJumpUpToTheBudget(int kit, int budget) {
		boot("cloud_walker", kit);
		host.player.setPos(0.5, 70, 0.5);
		host.player.setYRot(90);
		host.tick(1);
		// Forward is held only during the first press, so only that jump carries the forward flag
		// and the yaw, as in CloudJumpMessage(1, true, false, 90f).
		host.client.options.keyUp.setDown(true);
		press(host.client.options.keyJump);
		host.client.options.keyUp.setDown(false);
		LocalPlayer local = host.client.player;
		Vec3 first = local.getDeltaMovement();
		// Yaw 90 faces -x, so a forward push gives negative x and leaves z at zero.
		assertTrue(first.x < -0.2 && Math.abs(first.z) < 1e-6, "pushed forward along yaw 90: " + first);
		for (int i = 0; i < budget; i++) {
			press(host.client.options.keyJump);
		}
		// With budget 2 there are three presses but only messages 1 and 2; the press past the
		// budget sends nothing.
		assertEquals(List.of(1, 2, 3, 4).subList(0, budget),
				sent().stream().map(p -> ((CloudJumpMessage) p).jumpIndex()).toList(), "none past the budget");
		assertEquals(new CloudJumpMessage(1, true, false, 90f), sent().get(0));
		// After the whole sequence, vertical speed stands 0.12 above the first jump's.
		assertEquals(0.12, local.getDeltaMovement().y - first.y, 1e-9, "the last jump of the budget is stronger");
		// The client's velocity must also have reached the server player.
		assertSame(local.getDeltaMovement(), host.player.getDeltaMovement());
	}

	@Test
	void aJumpAgainstAWallWithCombo40IsAWallJump() {
		boot(null, 41);
		host.player.setPos(0.75, 70, 0.5);
		host.tick(1);
		// The wall is placed in the client level only, beside the player at x 0.75.
		host.client.level.setBlock(new BlockPos(1, 70, 0), Blocks.STONE.defaultBlockState(), 2);
		press(host.client.options.keyJump);
		// Jump index -1 marks the wall jump in the payload, with no forward flag and yaw 0.
		assertEquals(List.of(new CloudJumpMessage(-1, false, false, 0f)), sent());
		assertSame(new Vec3(0, 0.62, 0.56), host.client.player.getDeltaMovement());
		assertSame(host.client.player.getDeltaMovement(), host.player.getDeltaMovement());
		press(host.client.options.keyJump);
		// A press takes 2 ticks, so this second press comes too soon and is refused.
		assertEquals(1, sent().size(), "8 ticks before the next wall jump");
		// Two ticks from the refused press plus these 6 make 8, so the next press is accepted.
		host.tick(6);
		press(host.client.options.keyJump);
		assertEquals(2, sent().size());
	}

	@Test
	void airWalkLaysBarriersOnTheAnchoredFloorUntilThePlayerSneaks() {
		boot("air_walk", 0);
		// The anchor is sent at boot: y 63 is the block under a player standing at 64.
		assertEquals(List.of(new AirWalkAnchorMessage(63)), sent(), "the floor under the feet");
		LocalPlayer local = host.client.player;
		// a jump: up 2 blocks while rising, then the rise stalls
		host.player.setPos(0.5, 66, 0.5);
		local.setDeltaMovement(0, 0.3, 0);
		host.tick(1);
		local.setDeltaMovement(Vec3.ZERO);
		// The rise stalled at y 66, so the anchor moves to the block under the feet, y 65, and a
		// second message is sent.
		host.tick(1);
		BlockPos under = new BlockPos(0, 65, 0);
		assertEquals(new AirWalkAnchorMessage(65), sent().get(1));
		assertTrue(host.client.level.getBlockState(under).is(Blocks.BARRIER));
		// The barrier exists on the client only; the server's overworld keeps air there.
		assertTrue(host.server.overworld().getBlockState(under).isAir(), "a client-only floor");
		assertTrue(local.onGround());

		host.client.options.keyShift.setDown(true);
		// Two sneaking ticks remove the barrier and send Integer.MIN_VALUE, which leaves no
		// anchor.
		host.tick(2);
		assertTrue(host.client.level.getBlockState(under).isAir());
		assertEquals(new AirWalkAnchorMessage(Integer.MIN_VALUE), sent().get(2));
		assertEquals(-0.1745, local.getDeltaMovement().y, 1e-9, "a dive down");
	}
}
