/*
 * Reversible character substitution for stored text: encode and decode use the same two tables
 * swapped, so decode(encode(s)) returns s. Null or empty input gives an empty string, and
 * characters outside the tables pass through unchanged. The prefixed variants mark encoded text
 * with "+++" so plain and encoded values can be told apart.
 */
package app.ads;

public class TextCipher {
    public TextCipher() {
        super();
    }

    public static String decode(String text) {
        return (text == null || text.isEmpty() ? "" : TextCipher.translate(text.toCharArray(), "0987654321ZYXWVUTSRQPONMLKJIHGFEDCBAzyxwvutsrqponmlkjihgfedcba", "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray()));
    }

    public static String decodeIfPrefixed(String text) {
        return text == null ? "" : (text.startsWith("+++") ? TextCipher.decode(text.substring(3)) : text);
    }

    public static String encode(String text) {
        return text == null || text.isEmpty() ? "" : TextCipher.translate(text.toCharArray(), "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890", "0987654321ZYXWVUTSRQPONMLKJIHGFEDCBAzyxwvutsrqponmlkjihgfedcba".toCharArray());
    }

    /**
     * Trims first; empty or already prefixed text is returned as is, so a second call does not
     * encode again.
     */
    public static String encodeWithPrefix(String text) {
        if(text == null) {
            return "";
        }

        text = text.trim();
        if(!text.isEmpty() && !text.startsWith("+++")) {
            text = "+++" + TextCipher.encode(text);
        }

        return text;
    }

    // Replaces each character found in source by the character at the same position in buffer.
    private static String translate(char[] text, String source, char[] buffer) {
        StringBuilder builder = new StringBuilder();
        for(int index = 0; index < text.length; index++) {
            int position = source.indexOf(text[index]);
            if(position < 0 || position >= buffer.length) {
                builder.append(text[index]);
            }
            else {
                builder.append(buffer[position]);
            }
        }

        return builder.toString();
    }
}
