package org.fensatra.sdk;

/**
 * Computes the mixed hash {@code (input.hashCode() + ourSeed) * theirSeed}.
 */
public final class HashMixer {

    /**
     * @param input      the string the hash is derived from.
     * @param ourSeed    the additive seed.
     * @param theirSeed  the multiplicative seed.
     * @return the mixed 32-bit hash.
     */
    public static int mix(String input, int ourSeed, int theirSeed) {
        // Overflow wraps silently, and a null input throws NullPointerException. For example, hash
        // 10 with seeds 5 and 3 gives 45.
        return (input.hashCode() + ourSeed) * theirSeed;
    }
}
