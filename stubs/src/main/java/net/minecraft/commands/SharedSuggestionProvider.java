// Stand-in for Minecraft's SharedSuggestionProvider: offers the candidates that start with the text typed.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
	static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
		String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
		for (String candidate : candidates) {
			if (candidate.toLowerCase(Locale.ROOT).startsWith(typed)) {
				builder.suggest(candidate);
			}
		}
		return builder.buildFuture();
	}
}
