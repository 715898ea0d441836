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
	BLACK('0', 0x000000),
	DARK_BLUE('1', 0x0000AA),
	DARK_GREEN('2', 0x00AA00),
	DARK_RED('4', 0xAA0000),
	DARK_PURPLE('5', 0xAA00AA),
	BLUE('9', 0x5555FF),
	LIGHT_PURPLE('d', 0xFF55FF),
	BOLD('l', null),
	ITALIC('o', null),
	OBFUSCATED('k', null),
	STRIKETHROUGH('m', null),
	UNDERLINE('n', null),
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

	public boolean isColor() {
		return color != null;
	}

	/** The formatting of a section-sign code (lower or upper case), or null for no known code. */
	public static ChatFormatting getByCode(char code) {
		char lower = Character.toLowerCase(code);
		for (ChatFormatting format : values()) {
			if (format.code == lower) {
				return format;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
