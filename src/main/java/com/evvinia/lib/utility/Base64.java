/*
 * Encodes bytes to standard Base64 characters with '=' padding, using an alphabet table built in a
 * static block. DECODE_TABLE maps each ASCII code to its alphabet index and holds -1 for
 * characters outside the alphabet.
 */
package com.evvinia.lib.utility;

public class Base64 {

  private static final char[] ALPHABET = new char[64];
  static {
    System.getProperty("line.separator");
    int pos = 0;
    for (char c = 'A'; c <= 'Z'; c++) {
      ALPHABET[pos++] = c;
    }
    for (char c = 'a'; c <= 'z'; c++) {
      ALPHABET[pos++] = c;
    }
    for (char c = '0'; c <= '9'; c++) {
      ALPHABET[pos++] = c;
    }
    ALPHABET[pos++] = '+';
    ALPHABET[pos++] = '/';
  }

  /**
   * Each 3 input bytes become 4 characters, and positions at or past dataLength get '='. Example:
   * 2 bytes give dataLength (8+2)/3 = 3 and 4 output chars, the last being '='. A single byte
   * gives dataLength 2, so the output ends in "==".
   */
  public static char[] encode(byte[] bytes) {
    // length without padding; the rest of the output is '=' padding
    int dataLength = ((bytes.length*4) + 2) / 3;
    char[] out = new char[((bytes.length + 2) / 3) * 4];
    for (int i = 0, j = 0, len = bytes.length + 0; i < len; j++) {
      int c1 = bytes[i++] & 0xff;
      int c2 = 0;
      int c3 = 0;
      if (i < len) {
        c2 = bytes[i++] & 0xff;
      }
      if (i < len) {
	c3 = bytes[i++] & 0xff;
      }
      // The 24 bits of c1, c2 and c3 are cut into four 6-bit indexes: the top 6 bits of c1, then
      // 2+4 bits, then 4+2 bits, then the low 6 bits of c3.
      out[j++] = ALPHABET[ c1 >>> 2 ];
      out[j++] = ALPHABET[ ((c1 &  0x3) << 4) | (c2 >>> 4) ];
      out[j] = j < dataLength ? ALPHABET[ ((c2 & 0xf) << 2) | (c3 >>> 6) ] : '=';
      j++;
      out[j] = j < dataLength ? ALPHABET[ c3 & 0x3f ] : '=';
    }
    return out;
  }

  private static final byte[] DECODE_TABLE = new byte[128];
  static {
    for (int i = 0; i < DECODE_TABLE.length; i++) {
      DECODE_TABLE[i] = -1;
    }
    for (int i = 0; i < ALPHABET.length; i++) {
      DECODE_TABLE[ALPHABET[i]] = (byte) i;
    }
  }

}
