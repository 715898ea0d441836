// Stand-in for Brigadier's CommandDispatcher: parses a command line through the registered tree and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
	private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null);

	public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
		CommandNode<S> node = command.build();
		root.addChild(node);
		return node;
	}

	public int execute(String input, S source) throws CommandSyntaxException {
		StringReader reader = new StringReader(input);
		CommandContext<S> context = new CommandContext<>(source);
		CommandNode<S> node = root;
		while (reader.canRead()) {
			if (node != root) {
				if (reader.peek() != ' ') {
					throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
				}
				reader.skip();
			}
			node = parseChild(node, reader, context);
		}
		if (node.getCommand() == null) {
			throw new CommandSyntaxException("Unknown or incomplete command, see below for error");
		}
		return node.getCommand().run(context);
	}

	private CommandNode<S> parseChild(CommandNode<S> node, StringReader reader, CommandContext<S> context)
			throws CommandSyntaxException {
		int start = reader.getCursor();
		String token = reader.readUnquotedString();
		for (CommandNode<S> child : node.getChildren()) {
			if (child.getType() == null && child.getName().equals(token) && child.canUse(context.getSource())) {
				return child;
			}
		}
		CommandSyntaxException error = null;
		// Brigadier tries every argument node that can take the token and keeps the best parse;
		// this stub returns the first argument node that parses.
		for (CommandNode<S> child : node.getChildren()) {
			if (child.getType() == null || !child.canUse(context.getSource())) {
				continue;
			}
			reader.setCursor(start);
			try {
				Object value = child.getType().parse(reader);
				if (reader.canRead() && reader.peek() != ' ') {
					throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
				}
				context.putArgument(child.getName(), value);
				return child;
			} catch (CommandSyntaxException e) {
				if (error == null) {
					error = e;
				}
			}
		}
		if (error != null) {
			throw error;
		}
		throw new CommandSyntaxException(node == root ? "Unknown or incomplete command, see below for error"
				: "Incorrect argument for command");
	}
}
