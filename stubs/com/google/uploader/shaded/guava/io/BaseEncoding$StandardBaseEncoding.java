// Stand-in for the shaded Guava BaseEncoding.StandardBaseEncoding that BaseEncoding$Base64Encoding
// in src/main/java extends; that shaded copy is not served by any registry. Only the members it
// reads.
package com.google.uploader.shaded.guava.io;

public abstract class BaseEncoding$StandardBaseEncoding {
  final BaseEncoding$Alphabet alphabet;
  final Character paddingChar;

  BaseEncoding$StandardBaseEncoding(BaseEncoding$Alphabet alphabet, Character paddingChar) {
    this.alphabet = alphabet;
    this.paddingChar = paddingChar;
  }
}
