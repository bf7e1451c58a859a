/*
 * Integer helpers that each fix a local RoundingMode and dispatch on it through a switch. log2
 * runs under UNNECESSARY, so it accepts only exact powers of two. divide runs under CEILING, so it
 * rounds quotients toward positive infinity.
 */
package com.google.uploader.shaded.guava.math;

import com.google.uploader.shaded.guava.base.Preconditions;

import java.math.RoundingMode;

public abstract class IntMath {
  public static int log2(int x) {
    RoundingMode mode = RoundingMode.UNNECESSARY;
    int leadingZeros;
    if (x <= 0)
      throw new IllegalArgumentException("x (" + x + ") must be > 0"); 
    switch (mode) {
      case UNNECESSARY:
        // x & (x-1) clears the lowest set bit, so it is zero only for powers of two: 8 passes and
        // 12 throws. A passing value falls through to the floor case.
        if ((x & x - 1) != 0)
          throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary"); 
      case DOWN:
      case FLOOR:
        // For x=8 there are 28 leading zeros, giving 31-28=3.
        return 31 - Integer.numberOfLeadingZeros(x);
      case CEILING:
      case UP:
        return 32 - Integer.numberOfLeadingZeros(x - 1);
    } 
    assert mode == RoundingMode.HALF_DOWN || mode == RoundingMode.HALF_UP || mode == RoundingMode.HALF_EVEN;
    // Rounds up when x lies above the floor power of two scaled by sqrt(2).
    leadingZeros = Integer.numberOfLeadingZeros(x);
    int cmpToSqrt2Power = (0xB504F333 >>> leadingZeros) - x;
    return 31 - leadingZeros + (cmpToSqrt2Power >>> 31);
  }
  
  public static int divide(int p, int q) {
    RoundingMode mode = RoundingMode.CEILING;
    Preconditions.checkNotNull(mode);
    if (q == 0)
      throw new ArithmeticException("/ by zero"); 
    int div = p / q;
    // Java's / truncates toward zero, so rem takes p's sign, and exact divisions return at once.
    int rem = p - q * div;
    if (rem == 0)
      return div; 
    // signum is 1 when p and q share a sign and -1 otherwise, because the XOR's sign bit shifts
    // into all ones; p=-7, q=2 gives -1.
    int signum = 1 | (p ^ q) >> 31;
    boolean increment = false;
    switch (mode) {
      case UNNECESSARY:
        if (rem != 0)
          throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary"); 
      case DOWN:
        increment = false;
        break;
      case UP:
        increment = true;
        break;
      case CEILING:
        // With p=7, q=2: div is 3 and signum is 1, so the result is 4. With p=-7, q=2: div is -3
        // and signum is -1, so there is no increment and the result is -3.
        increment = (signum > 0);
        break;
      case FLOOR:
        increment = (signum < 0);
        break;
      case HALF_EVEN:
      case HALF_DOWN:
      case HALF_UP:
        int absRem = Math.abs(rem);
        // This is positive when the remainder's magnitude is more than half the divisor's, and it
        // is found without doubling absRem.
        int cmpRemToHalfDivisor = absRem - (Math.abs(q) - absRem);
        increment = (cmpRemToHalfDivisor > 0);
        break;
      default:
        throw new AssertionError();
    } 
    return increment ? (div + signum) : div;
  }
}
