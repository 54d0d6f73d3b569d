/*
 * Chooses prime sizes for hash tables. GetPrime returns the first listed prime at or above the
 * minimum and, beyond the list, searches odd numbers for a prime p with (p - 1) not a multiple of
 * HashPrime. ExpandPrime doubles a size, snaps it to a prime, and caps it at MaxPrimeArrayLength.
 */
package net.mellalor.sdk.util;

public class HashHelpers {
	private static final int[] _Primes = {
		3, 7, 11, 17, 23, 29, 37, 47, 59, 71, 89, 107, 131, 163, 197, 239, 293, 353, 431, 521, 631, 761, 919,
		1103, 1327, 1597, 1931, 2333, 2801, 3371, 4049, 4861, 5839, 7013, 8419, 10103, 12143, 14591,
		17519, 21023, 25229, 30293, 36353, 43627, 52361, 62851, 75431, 90523, 108631, 130363, 156437,
		187751, 225307, 270371, 324449, 389357, 467237, 560689, 672827, 807403, 968897, 1162687, 1395263,
		1674319, 2009191, 2411033, 2893249, 3471899, 4166287, 4999559, 5999471, 7199369
		};

	public static boolean IsPrime(int candidate) {
		// Even candidates are prime only when they equal 2; odd ones use trial division by odd
		// divisors up to the square root, and an odd candidate below 9 skips the loop, so 1 also
		// yields true.
		if ((candidate & 1) != 0) {
			int limit = (int)Math.sqrt (candidate);
			for (int divisor = 3; divisor <= limit; divisor+=2) {
				if ((candidate % divisor) == 0) {
					return false;
				}
			}
			return true;
		}
		return (candidate == 2);
	}

	public static int GetPrime (int min) {
		if (min < 0) throw new IllegalArgumentException("Arg_HTCapacityOverflow");
		
		// The table is in ascending order, so the first entry at or above min is the smallest
		// listed fit; for example GetPrime(100) returns 107.
		for (int i = 0; i < _Primes.length; i++) {
			int prime = _Primes[i];
			if (prime >= min) return prime;
		}

		// Reached only above the largest listed prime, 7199369; min | 1 makes the start odd so
		// that stepping by 2 visits only odd numbers.
		for (int i = (min | 1); i < Integer.MAX_VALUE; i +=2) {
			if (IsPrime(i) && ((i - 1) % HashPrime != 0)) {
				return i;
			}
		}
		return min;
	}

	public static int GetMinPrime() {
		return _Primes[0];
	}

	public static int ExpandPrime(int oldSize) {
		// Doubling in long avoids int overflow; for example oldSize 7 gives 14, and GetPrime(14)
		// returns 17.
		long newSize = 2 * (long)oldSize;

		// When doubling passes the cap but the old size is still below it, the cap itself is
		// returned after checking that GetPrime leaves it unchanged.
		if (newSize > MaxPrimeArrayLength && MaxPrimeArrayLength > oldSize) {
			if (MaxPrimeArrayLength != GetPrime(MaxPrimeArrayLength)) throw new IllegalArgumentException("Invalid MaxPrimeArrayLength");
			return MaxPrimeArrayLength;
		}

		return GetPrime((int)newSize);
	}

	private static final int MaxPrimeArrayLength = 0x7FEFFFFD;
	private static final int HashPrime = 101;
}
