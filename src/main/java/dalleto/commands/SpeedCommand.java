/*
 * Registers /speed <vitesse>, usable only when the source entity is a server player. It sets
 * flying speed to 0.05 times the value, forces walking speed back to 0.1, and pushes the abilities
 * to the client.
 */
package dalleto.commands;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "deep_lucky_block")
public final class SpeedCommand {

	private SpeedCommand() {}

	@SubscribeEvent
	public static void register(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.literal("speed")
				.requires(s -> s.getEntity() instanceof ServerPlayer)
				.then(Commands.argument("vitesse", IntegerArgumentType.integer(1, 10))
						.executes(ctx -> {
							ServerPlayer player = ctx.getSource().getPlayerOrException();
							int speed = IntegerArgumentType.getInteger(ctx, "vitesse");
							// The 1–10 argument maps linearly: 1 gives 0.05 and 10 gives 0.5.
							player.getAbilities().setFlyingSpeed(0.05f * speed);
							player.getAbilities().setWalkingSpeed(0.1f);
							// Sends the changed abilities to the client; without this call the
							// client keeps moving at its old speeds.
							player.onUpdateAbilities();
							ctx.getSource().sendSuccess(
									() -> Component.literal("Vitesse de vol réglée sur " + speed + "/10"),
									false);
							// The chosen speed becomes the command's integer result.
							return speed;
						})));
	}
}
