/*
 * Converts between byte arrays and standard Base64 text using the A–Z, a–z, 0–9, + and / alphabet
 * with = padding. A static block fills a 64-entry encode table and a 128-entry decode table.
 * encode turns each 3 bytes into 4 characters and pads the final group. decode strips spaces, tabs
 * and line breaks, then reverses this, returning null for bad input.
 */
package com.pelvivia.xy.main.pay.gateway;

final class Base64Codec {
  private static final int BASE64_SIZE = 64;
  private static final int ASCII_SIZE = 128;
  private static final int BITS_PER_GROUP = 24;
  private static final int BYTE_BITS = 8;
  private static final int NIBBLE_BITS = 16;
  private static final int HALF_BYTE_BITS = 4;
  private static final int SIGN_BIT_MASK = -128;
  private static char PAD_CHAR = '=';
  /**
   * Indexed by character code. It is filled with 0xff first, which reads back as -1 and marks
   * characters outside the alphabet, including =.
   */
  private static byte[] DECODE_TABLE = new byte[ASCII_SIZE];
  private static char[] ENCODE_TABLE = new char[BASE64_SIZE];

  static {
    for (int i = 0; i < ASCII_SIZE; i++) {
      DECODE_TABLE[i] = (byte) 0xff;
    }

    char c;
    for (c = 'Z'; c >= 'A'; c--) {
      DECODE_TABLE[c] = (byte) (c - 'A');
    }

    for (c = 'z'; c >= 'a'; c--) {
      DECODE_TABLE[c] = (byte) (c - 'a' + 26);
    }

    for (c = '9'; c >= '0'; c--) {
      DECODE_TABLE[c] = (byte) (c - '0' + 52);
    }
    DECODE_TABLE['+'] = 62;
    DECODE_TABLE['/'] = 63;
    for (int i = 0; i <= 25; i++) {
      ENCODE_TABLE[i] = (char) ('A' + i);
    }

    for (int i = 26, j = 0; i <= 51; i++, j++) {
      ENCODE_TABLE[i] = (char) ('a' + j);
    }

    for (int i = 52, j = 0; i <= 61; i++, j++) {
      ENCODE_TABLE[i] = (char) ('0' + j);
    }
    ENCODE_TABLE[62] = '+';
    ENCODE_TABLE[63] = '/';
  }

  private static boolean isPadding(char c) {
    return c == PAD_CHAR;
  }

  private static boolean isValidBase64Char(char c) {
    // The range check comes first, so characters above 127 are never used as table indexes.
    return c < ASCII_SIZE && DECODE_TABLE[c] != -1;
  }

  public static String encode(byte[] bytes) {
    if (bytes == null) {
      return null;
    }

    int totalBits = bytes.length * BYTE_BITS;
    if (totalBits == 0) {
      return "";
    }

    int remainderBits = totalBits % BITS_PER_GROUP;
    int fullGroups = totalBits / BITS_PER_GROUP;
    // Each started 3-byte group yields 4 characters. For example, 5 bytes are 40 bits: one full
    // group with 16 bits left over, so 8 characters.
    int totalChars = fullGroups * 4 + (remainderBits != 0 ? 4 : 0);
    char[] chars = new char[totalChars];
    int byteIndex = 0;
    int charIndex = 0;
    for (int i = 0; i < fullGroups; i++) {
      byte b0 = bytes[byteIndex++];
      byte b1 = bytes[byteIndex++];
      byte b2 = bytes[byteIndex++];
      byte lowerNibble = (byte) (b1 & 0x0f);
      byte lowerBits = (byte) (b0 & 3);
      // Java bytes are signed, so >> copies the sign bit into the top bits, and the XOR clears
      // them again. For 0xff, -1 >> 2 stays -1, and XOR 0xc0 leaves 0x3f, index 63.
      byte firstSixBits = (byte) ((b0 & SIGN_BIT_MASK) == 0 ? b0 >> 2 : (b0 >> 2) ^ 0xc0);
      byte secondSixBits = (byte) ((b1 & SIGN_BIT_MASK) == 0 ? b1 >> 4 : (b1 >> 4) ^ 0xf0);
      byte thirdSixBits = (byte) ((b2 & SIGN_BIT_MASK) == 0 ? b2 >> 6 : (b2 >> 6) ^ 0xfc);
      chars[charIndex++] = ENCODE_TABLE[firstSixBits];
      // The second character puts b0's low two bits above b1's high four. For the bytes 0x4d,
      // 0x61, 0x6e, the four indexes come out as 19, 22, 5 and 46, giving TWFu.
      chars[charIndex++] = ENCODE_TABLE[secondSixBits | lowerBits << 4];
      chars[charIndex++] = ENCODE_TABLE[lowerNibble << 2 | thirdSixBits];
      chars[charIndex++] = ENCODE_TABLE[b2 & 0x3f];
    }

    // One leftover byte gives two characters and two pads; two leftover bytes give three
    // characters and one pad.
    if (remainderBits == 8) {
      byte b0 = bytes[byteIndex++];
      byte lowerBits = (byte) (b0 & 3);
      byte firstSixBits = (byte) ((b0 & SIGN_BIT_MASK) == 0 ? b0 >> 2 : (b0 >> 2) ^ 0xc0);
      chars[charIndex++] = ENCODE_TABLE[firstSixBits];
      chars[charIndex++] = ENCODE_TABLE[lowerBits << 4];
      chars[charIndex++] = PAD_CHAR;
      chars[charIndex++] = PAD_CHAR;
    } else if (remainderBits == 16) {
      byte b0 = bytes[byteIndex++];
      byte b1 = bytes[byteIndex++];
      byte lowerNibble = (byte) (b1 & 0x0f);
      byte lowerBits = (byte) (b0 & 3);
      byte firstSixBits = (byte) ((b0 & SIGN_BIT_MASK) == 0 ? b0 >> 2 : (b0 >> 2) ^ 0xc0);
      byte secondSixBits = (byte) ((b1 & SIGN_BIT_MASK) == 0 ? b1 >> 4 : (b1 >> 4) ^ 0xf0);
      chars[charIndex++] = ENCODE_TABLE[firstSixBits];
      chars[charIndex++] = ENCODE_TABLE[secondSixBits | lowerBits << 4];
      chars[charIndex++] = ENCODE_TABLE[lowerNibble << 2];
      chars[charIndex++] = PAD_CHAR;
    }

    return new String(chars);
  }

  public static byte[] decode(String str) {
    if (str == null) {
      return null;
    }

    char[] chars = str.toCharArray();
    // Whitespace is removed in place, and only the first length characters of chars are used
    // afterwards.
    int length = cleanWhitespace(chars);
    // Text whose length is not a multiple of 4 is rejected with null, and text that is empty after
    // cleaning decodes to an empty array.
    if (length % 4 != 0) {
      return null;
    }

    length /= 4;
    if (length == 0) {
      return new byte[0];
    }

    byte[] result = new byte[length * 3];
    int inputIndex = 0;
    int outputIndex = 0;
    // Every quartet except the last must be four alphabet characters, so = anywhere before the
    // last quartet gives null.
    for (int i = 0; i < length - 1; i++) {
      char c0 = chars[inputIndex++];
      char c1 = chars[inputIndex++];
      char c2 = chars[inputIndex++];
      char c3 = chars[inputIndex++];

      if (!isValidBase64Char(c0) || !isValidBase64Char(c1) || !isValidBase64Char(c2) ||
              !isValidBase64Char(c3)) {
        return null;
      }

      byte b0 = DECODE_TABLE[c0];
      byte b1 = DECODE_TABLE[c1];
      byte b2 = DECODE_TABLE[c2];
      byte b3 = DECODE_TABLE[c3];
      result[outputIndex++] = (byte) (b0 << 2 | b1 >> 4);
      result[outputIndex++] = (byte) ((b1 & 0xf) << 4 | b2 >> 2 & 0xf);
      result[outputIndex++] = (byte) (b2 << 6 | b3);
    }

    char c0 = chars[inputIndex++];
    char c1 = chars[inputIndex++];
    if (!isValidBase64Char(c0) || !isValidBase64Char(c1)) {
      return null;
    }

    {
      byte b0 = DECODE_TABLE[c0];
      byte b1 = DECODE_TABLE[c1];
      char c2 = chars[inputIndex++];
      char c3 = chars[inputIndex++];

      if (isValidBase64Char(c2) && isValidBase64Char(c3)) {
        byte b2 = DECODE_TABLE[c2];
        byte b3 = DECODE_TABLE[c3];
        result[outputIndex++] = (byte) (b0 << 2 | b1 >> 4);
        result[outputIndex++] = (byte) ((b1 & 0xf) << 4 | b2 >> 2 & 0xf);
        result[outputIndex++] = (byte) (b3 | b2 << 6);
      } else if (isPadding(c2) && isPadding(c3)) {
        if ((b1 & 0xf) != 0) {
          return null;
        }
        byte[] tmp = new byte[(length - 1) * 3 + 1];
        System.arraycopy(result, 0, tmp, 0, (length - 1) * 3);
        result = tmp;
        result[outputIndex++] = (byte) (b0 << 2 | b1 >> 4);
      } else if (!isPadding(c2) && isPadding(c3)) {
        byte b2 = DECODE_TABLE[c2];
        if ((b2 & 3) != 0) {
          return null;
        }
        byte[] tmp = new byte[(length - 1) * 3 + 2];
        System.arraycopy(result, 0, tmp, 0, (length - 1) * 3);
        result = tmp;
        result[outputIndex++] = (byte) (b0 << 2 | b1 >> 4);
        result[outputIndex++] = (byte) ((b1 & 0xf) << 4 | b2 >> 2 & 0xf);
      } else {
        return null;
      }
    }
    return result;
  }

  /**
   * Moves non-whitespace characters to the front of the array and returns their count; characters
   * past that count are left as they were.
   */
  private static int cleanWhitespace(char[] chars) {
    if (chars == null) {
      return 0;
    }

    int writeIndex = 0;
    int charCount = chars.length;
    for (int i = 0; i < charCount; i++) {
      if (!isWhitespace(chars[i])) {
        chars[writeIndex++] = chars[i];
      }
    }

    return writeIndex;
  }

  private static boolean isWhitespace(char c) {
    return c == ' ' || c == '\r' || c == '\n' || c == '\t';
  }
}
