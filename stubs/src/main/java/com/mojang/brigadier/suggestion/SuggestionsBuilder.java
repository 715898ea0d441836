// Stand-in for Brigadier's SuggestionsBuilder: gathers completions for the text typed so far.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
	private final String remaining;
	private final List<String> result = new ArrayList<>();

	public SuggestionsBuilder(String remaining) {
		this.remaining = remaining;
	}

	public String getRemaining() {
		return remaining;
	}

	/**
	 * Adds even text equal to remaining; Brigadier skips that.
	 */
	public SuggestionsBuilder suggest(String text) {
		result.add(text);
		return this;
	}

	public CompletableFuture<Suggestions> buildFuture() {
		return CompletableFuture.completedFuture(new Suggestions(List.copyOf(result)));
	}
}
