/*
 * Checks combo movement assists on the client's local player. Each case boots a host, gives the
 * kit of one combo, runs a setup that puts the player in the needed state, then sets a known
 * velocity. After one tick the new velocity must match the expected one to within a squared
 * distance of 1e-12.
 */
package dalleto.enchantments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import java.util.function.Consumer;
import java.util.stream.Stream;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import standin.Host;

class EnchantmentComboClientTest {

	/** In the air, 2 blocks above the grass. */
	private static void jump(Host host) {
		// Setting y to 66 and ticking once lets the player's state update while in the air.
		host.player.setPos(host.player.getX(), 66, host.player.getZ());
		host.tick(1);
	}

	private static void use(Host host) {
		// Uses the client-side player, since the assists act on it.
		host.client.player.startUsingItem(InteractionHand.MAIN_HAND);
	}

	/**
	 * Each case gives a combo index (give is sent index + 1), a setup, the velocity set before the
	 * tick and the velocity expected after.
	 */
	static Stream<Arguments> assists() {
		Consumer<Host> eating = host -> {
			host.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.GOLDEN_APPLE));
			host.tick(1);
			use(host);
		};
		Consumer<Host> underWater = host -> host.client.level.setBlock(new BlockPos(0, 65, 0),
				Blocks.WATER.defaultBlockState(), 2);
		Consumer<Host> sneakFalling = host -> {
			host.client.options.keyShift.setDown(true);
			host.player.setPos(0.5, 70, 0.5);
			host.tick(1);
			host.player.setPos(0.5, 65.5, 0.5); // fell 4.5 blocks, the grass 2 blocks below
		};
		Consumer<Host> gliding = host -> {
			jump(host);
			host.client.options.keyJump.setDown(true);
		};
		Consumer<Host> sprinting = host -> {
			jump(host);
			host.client.options.keyUp.setDown(true);
			host.client.options.keySprint.setDown(true);
		};
		Consumer<Host> onAWall = host -> {
			// At x = 0.75 the player is against the stone placed in the next block east.
			host.player.setPos(0.75, 66, 0.5);
			host.client.level.setBlock(new BlockPos(1, 66, 0), Blocks.STONE.defaultBlockState(), 2);
			host.tick(1);
			use(host);
		};
		Consumer<Host> drawing = host -> {
			jump(host);
			use(host);
		};
		return Stream.of(
				arguments(11, eating, new Vec3(0.1, 0, 0), new Vec3(0.132, 0, 0)),
				arguments(14, underWater, new Vec3(0, 0.2, 0), new Vec3(0, 0.25, 0)),
				arguments(34, sneakFalling, new Vec3(0, -0.5, 0), new Vec3(0, 0.12, 0.85)),
				arguments(55, gliding, new Vec3(0.5, 0, 0), new Vec3(0.5225, 0, 0)),
				arguments(63, sprinting, new Vec3(0.5, -0.1, 0), new Vec3(0.53, 0, 0)),
				arguments(68, onAWall, new Vec3(0, -0.5, 0), new Vec3(0, -0.01, 0)),
				arguments(92, drawing, new Vec3(0.1, -0.5, 0), new Vec3(0.092, -0.02, 0)),
				arguments(93, (Consumer<Host>) EnchantmentComboClientTest::jump, new Vec3(0.3, 0, 0),
						new Vec3(0.312, 0, 0)));
	}

	@ParameterizedTest
	@MethodSource("assists")
	void comboMovementAssistsChangeTheLocalPlayersVelocityAsItTicks(int combo, Consumer<Host> setup, Vec3 before,
			Vec3 after) {
		Host host = Host.boot();
		host.player.setPos(0.5, 64, 0.5);
		// The command numbers combos from 1, hence combo + 1.
		host.run("/dlbcombo give " + (combo + 1));
		setup.accept(host);
		LocalPlayer local = host.client.player;
		local.setDeltaMovement(before);
		host.tick(1);
		Vec3 v = local.getDeltaMovement();
		assertEquals(0, v.distanceToSqr(after), 1e-12, "combo " + combo + ": " + v);
	}
}
