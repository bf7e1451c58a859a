// Stand-in for the shaded Guava Preconditions that the uploader classes in src/main/java call;
// that shaded copy is not served by any registry. Only the members those classes call.
package com.google.uploader.shaded.guava.base;

public final class Preconditions {
  private Preconditions() {}

  public static <T> T checkNotNull(T reference) {
    if (reference == null) throw new NullPointerException();
    return reference;
  }

  public static void checkPositionIndexes(int start, int end, int size) {
    if (start < 0 || end < start || end > size) {
      throw new IndexOutOfBoundsException("start " + start + ", end " + end + ", size " + size);
    }
  }
}
