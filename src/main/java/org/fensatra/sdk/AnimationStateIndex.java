package org.fensatra.sdk;

/**
 * Maps a one-based animation state to its zero-based index.
 */
public final class AnimationStateIndex {

    /**
     * Returns {@code animationState - 1}; a state of 0 is rejected by throwing
     * a {@link NullPointerException}.
     */
    public static int toIndex(int animationState) {
        if (animationState != 0) {
            return animationState - 1;
        }
        // Only 0 is rejected; negative states pass through, so -1 yields -2.
        throw new NullPointerException();
    }
}
