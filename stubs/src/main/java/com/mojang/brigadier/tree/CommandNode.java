// Stand-in for Brigadier's CommandNode: one literal (type null) or argument node of the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class CommandNode<S> {
	private final String name;
	private final ArgumentType<?> type;
	private final Predicate<S> requirement;
	private final Command<S> command;
	private final List<CommandNode<S>> children = new ArrayList<>();

	public CommandNode(String name, ArgumentType<?> type, Predicate<S> requirement, Command<S> command) {
		this.name = name;
		this.type = type;
		this.requirement = requirement;
		this.command = command;
	}

	public String getName() {
		return name;
	}

	public ArgumentType<?> getType() {
		return type;
	}

	public Command<S> getCommand() {
		return command;
	}

	public boolean canUse(S source) {
		return requirement.test(source);
	}

	public List<CommandNode<S>> getChildren() {
		return children;
	}

	/** A second registration of the same name merges its children into the first, as Brigadier does. */
	public void addChild(CommandNode<S> node) {
		for (CommandNode<S> child : children) {
			if (child.name.equals(node.name) && child.type == null && node.type == null) {
				node.children.forEach(child::addChild);
				return;
			}
		}
		children.add(node);
	}
}
