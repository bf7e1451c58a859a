// Stand-in for the shaded Guava BaseEncoding.Alphabet that BaseEncoding$Base64Encoding in
// src/main/java builds on; that shaded copy is not served by any registry. Only the members it
// reads.
package com.google.uploader.shaded.guava.io;

import com.google.uploader.shaded.guava.math.IntMath;

public final class BaseEncoding$Alphabet {
  final String name;
  final char[] chars;
  final int bitsPerChar;
  final int mask;
  final int bytesPerChunk;

  public BaseEncoding$Alphabet(String name, char[] chars) {
    this.name = name;
    this.chars = chars;
    // 64 characters carry 6 bits each; a chunk is the fewest whole bytes that fill whole characters.
    this.bitsPerChar = IntMath.log2(chars.length);
    this.mask = chars.length - 1;
    this.bytesPerChunk = 8 / Integer.lowestOneBit(bitsPerChar | 8) * bitsPerChar / 8;
  }
}
