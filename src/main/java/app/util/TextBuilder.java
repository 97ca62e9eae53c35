/*
 * Thin wrapper over a StringBuilder. Four factory names do the same thing: start a builder with
 * the given text. Every append returns the same builder, so calls chain until toString.
 */
package app.util;

// Builds a text from parts, as a StringBuilder does.
public class TextBuilder {
	private final StringBuilder text;

	private TextBuilder(String start) { text = new StringBuilder().append(start); }

	public static TextBuilder create(String start) { return new TextBuilder(start); }
	public static TextBuilder of(String start) { return new TextBuilder(start); }
	public static TextBuilder begin(String start) { return new TextBuilder(start); }
	public static TextBuilder newBuilder(String start) { return new TextBuilder(start); }
	/**
	 * Example: beginWith("a", "b").append(1) gives "ab1".
	 */
	public static TextBuilder beginWith(String first, String second) { return new TextBuilder(first).append(second); }

	public TextBuilder append(String part) { text.append(part); return this; }
	public TextBuilder append(int part) { text.append(part); return this; }
	public TextBuilder append(double part) { text.append(part); return this; }

	@Override
	public String toString() { return text.toString(); }
}
