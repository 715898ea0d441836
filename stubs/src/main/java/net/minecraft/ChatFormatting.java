// Stand-in for Minecraft's ChatFormatting: the section-sign codes of chat colours and styles.
package net.minecraft;

public enum ChatFormatting {
	DARK_AQUA('3', 0x00AAAA),
	DARK_GRAY('8', 0x555555),
	GRAY('7', 0xAAAAAA),
	GREEN('a', 0x55FF55),
	AQUA('b', 0x55FFFF),
	RED('c', 0xFF5555),
	YELLOW('e', 0xFFFF55),
	WHITE('f', 0xFFFFFF),
	GOLD('6', 0xFFAA00),
	BOLD('l', null),
	ITALIC('o', null),
	RESET('r', null);

	private final char code;
	private final Integer color;

	ChatFormatting(char code, Integer color) {
		this.code = code;
		this.color = color;
	}

	public Integer getColor() {
		return color;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
