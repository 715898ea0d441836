// Stand-in for Brigadier's CommandSyntaxException: carries the message shown to the player.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
	public CommandSyntaxException(String message) {
		super(message);
	}
}
