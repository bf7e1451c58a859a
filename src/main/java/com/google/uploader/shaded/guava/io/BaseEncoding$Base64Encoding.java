/*
 * Encodes bytes as Base64 text with a 64-character alphabet and '=' padding. Each full 3-byte
 * group is packed into 24 bits and split into four 6-bit alphabet indices. The 1 or 2 bytes left
 * over go through a general bit-buffer path, which emits their characters and then padding to fill
 * out the alphabet's chunk.
 */
package com.google.uploader.shaded.guava.io;

import com.google.uploader.shaded.guava.base.Preconditions;

import java.io.IOException;

public final class BaseEncoding$Base64Encoding extends BaseEncoding$StandardBaseEncoding {
  public BaseEncoding$Base64Encoding(String name, String alphabetChars) {
    super(new BaseEncoding$Alphabet(name, alphabetChars.toCharArray()), Character.valueOf('='));
    // Any alphabet that is not exactly 64 characters is rejected, because the fast path indexes
    // with 6-bit values from 0 to 63.
    if (this.alphabet.chars.length != 64)
      throw new IllegalArgumentException(); 
  }
  
  public final void encodeTo(StringBuilder target, byte[] bytes, int len) throws IOException {
    Preconditions.checkPositionIndexes(0, len, bytes.length);
    int index = 0;
    int remaining;
    for (remaining = len; remaining >= 3; remaining -= 3) {
      int second = index + 1;
      int third = index + 2;
      // Each byte is masked with 0xFF so a negative byte's sign extension cannot spill into higher
      // bits; for example, bytes 0x4D, 0x61, 0x6E pack to 0x4D616E.
      int chunk = (bytes[index] & 0xFF) << 16 | (bytes[second] & 0xFF) << 8 | bytes[third] & 0xFF;
      // The top index needs no mask, since a 24-bit chunk shifted right by 18 leaves at most 6
      // bits.
      target.append(this.alphabet.chars[chunk >>> 18]);
      target.append(this.alphabet.chars[chunk >>> 12 & 0x3F]);
      target.append(this.alphabet.chars[chunk >>> 6 & 0x3F]);
      target.append(this.alphabet.chars[chunk & 0x3F]);
      index += 3;
    } 
    if (index < len) {
      // Trailing partial group: pack leftover bytes, emit the characters, then pad.
      int chunkLen = len - index;
      Preconditions.checkPositionIndexes(index, index + chunkLen, bytes.length);
      if (chunkLen > this.alphabet.bytesPerChunk)
        throw new IllegalArgumentException(); 
      long bitBuffer = 0L;
      for (int j = 0; j < chunkLen; j++)
        bitBuffer = (bitBuffer | bytes[index + j] & 0xFF) << 8; 
      // For one leftover byte with 6-bit characters, the offset is 16-6=10, so the reads shift by
      // 10 and then 4, giving two characters.
      int bitOffset = (chunkLen + 1) * 8 - this.alphabet.bitsPerChar;
      int bitsProcessed = 0;
      for (; bitsProcessed < chunkLen * 8; bitsProcessed += this.alphabet.bitsPerChar) {
        int charIndex = (int) (bitBuffer >>> bitOffset - bitsProcessed) & this.alphabet.mask;
        target.append(this.alphabet.chars[charIndex]);
      } 
      // Padding characters then fill the rest of the chunk's bits, one per bitsPerChar step.
      if (this.paddingChar != null)
        for (; bitsProcessed < this.alphabet.bytesPerChunk * 8; bitsProcessed += this.alphabet.bitsPerChar)
          target.append(this.paddingChar.charValue());  
    } 
  }
}
