/*
 * Sends client-to-server payloads through PacketDistributor on a booted Host and checks the server
 * player afterwards. CloudJumpMessage does nothing without Cloud Walker boots; with them it lifts
 * the player, pushes along the given yaw and clears fall distance, and a second jump, the last of
 * the budget, lifts harder. AirWalkAnchorMessage sets a height within six blocks above which each
 * tick clears fall distance, and Integer.MIN_VALUE switches that off.
 */
package dalleto.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalleto.util.DeepEnchant;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import standin.Host;

class DeepPayloadsTest {

	@Test
	void cloudJumpFromTheClientMovesTheBootWearerOnTheServer() {
		Host host = Host.boot();
		ServerPlayer player = host.player;
		PacketDistributor.sendToServer(new DeepPayloads.CloudJumpMessage(1, true, false, 90f));
		// With no boots the motion stays exactly zero.
		assertEquals(Vec3.ZERO, player.getDeltaMovement(), "no Cloud Walker boots, no air jump");

		ItemStack boots = new ItemStack(Items.NETHERITE_BOOTS);
		DeepEnchant.setLevel(boots, DeepEnchant.byId("deep_lucky_block:cloud_walker"), 2);
		player.setItemSlot(EquipmentSlot.FEET, boots);
		// A nonzero fall distance shows the jump resets it.
		player.fallDistance = 5f;
		PacketDistributor.sendToServer(new DeepPayloads.CloudJumpMessage(1, true, false, 90f));
		Vec3 first = player.getDeltaMovement();
		// Yaw 90 faces negative X, so the push has negative X and no Z.
		assertTrue(first.y > 0.5 && first.x < -0.2 && Math.abs(first.z) < 1e-6, "upward, pushed along yaw 90: " + first);
		assertEquals(0f, player.fallDistance);

		PacketDistributor.sendToServer(new DeepPayloads.CloudJumpMessage(2, false, false, 0f));
		assertTrue(player.getDeltaMovement().y > first.y, "the last jump of the budget is stronger");
	}

	@Test
	void airWalkAnchorClearsFallDistanceWithinSixBlocksAboveIt() {
		Host host = Host.boot();
		ServerPlayer player = host.player;
		PacketDistributor.sendToServer(new DeepPayloads.AirWalkAnchorMessage(63));
		// At Y 68 the player is 5 blocks above the anchor at 63, inside the six-block range.
		player.setPos(0, 68, 0);
		player.fallDistance = 4f;
		host.tick(1);
		assertEquals(0f, player.fallDistance);
		// At Y 75 the player is 12 blocks above the anchor, out of range, so fall distance stays
		// 4.
		player.setPos(0, 75, 0);
		player.fallDistance = 4f;
		host.tick(1);
		assertEquals(4f, player.fallDistance);
		// With this anchor value nothing is cleared, even back at Y 68.
		PacketDistributor.sendToServer(new DeepPayloads.AirWalkAnchorMessage(Integer.MIN_VALUE));
		player.setPos(0, 68, 0);
		host.tick(1);
		assertEquals(4f, player.fallDistance);
	}
}
