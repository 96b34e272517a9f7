/*
 * Immutable palette of eighteen int colors for the auth screens, set once through a positional
 * constructor and read through the public final fields or the getters. Equality, hashing and the
 * string form each cover every field in the same declaration order, so two themes built from
 * identical arguments are equal, hash alike and print alike. Adding a color means adding it to the
 * field list, the constructor, toString, hashCode and equals together, or equal themes could hash
 * differently.
 */
package org.fensatra.sdk;

/**
 * Color palette for the auth UI.
 */
public final class AuthTheme {

    /**
     * Every color is held as a plain int and copied from the constructor without checks; fields
     * with no getter below are read directly, since all fields are public.
     */
    public final int backgroundColor;

    public final int cardBackgroundColor;

    public final int cardBorderColor;

    public final int titleColor;

    public final int mutedColor;

    public final int logoRingColor;

    public final int partnerLogoRingColor;

    public final int continueButtonBackgroundColor;

    public final int continueButtonTextColor;

    public final int cancelButtonTextColor;

    public final int cancelButtonBorderColor;

    public final int termsLinkColor;

    public final int tipBackgroundColor;

    public final int tipNumberColor;

    public final int tipNumberBackgroundColor;

    public final int errorColor;

    /**
     * The two flashlight colors come last in every method's field order, so a color added after
     * them should also go last in the constructor, toString, hashCode and equals.
     */
    public final int flashlightOnBackgroundColor;

    public final int flashlightOnGlowColor;

    /**
     * Takes all eighteen colors by position in field order with no validation; because every
     * parameter is an int, swapping two arguments still compiles and only shows up as wrong colors
     * on screen.
     */
    public AuthTheme(
        int backgroundColor,
        int cardBackgroundColor,
        int cardBorderColor,
        int titleColor,
        int mutedColor,
        int logoRingColor,
        int partnerLogoRingColor,
        int continueButtonBackgroundColor,
        int continueButtonTextColor,
        int cancelButtonTextColor,
        int cancelButtonBorderColor,
        int termsLinkColor,
        int tipBackgroundColor,
        int tipNumberColor,
        int tipNumberBackgroundColor,
        int errorColor,
        int flashlightOnBackgroundColor,
        int flashlightOnGlowColor
    ) {
        this.backgroundColor = backgroundColor;
        this.cardBackgroundColor = cardBackgroundColor;
        this.cardBorderColor = cardBorderColor;
        this.titleColor = titleColor;
        this.mutedColor = mutedColor;
        this.logoRingColor = logoRingColor;
        this.partnerLogoRingColor = partnerLogoRingColor;
        this.continueButtonBackgroundColor = continueButtonBackgroundColor;
        this.continueButtonTextColor = continueButtonTextColor;
        this.cancelButtonTextColor = cancelButtonTextColor;
        this.cancelButtonBorderColor = cancelButtonBorderColor;
        this.termsLinkColor = termsLinkColor;
        this.tipBackgroundColor = tipBackgroundColor;
        this.tipNumberColor = tipNumberColor;
        this.tipNumberBackgroundColor = tipNumberBackgroundColor;
        this.errorColor = errorColor;
        this.flashlightOnBackgroundColor = flashlightOnBackgroundColor;
        this.flashlightOnGlowColor = flashlightOnGlowColor;
    }

    /**
     * Each getter returns the same value as its matching public field; only some fields have one.
     */
    public final int getBackgroundColor() {
        return backgroundColor;
    }

    public final int getCardBackgroundColor() {
        return cardBackgroundColor;
    }

    public final int getCardBorderColor() {
        return cardBorderColor;
    }

    public final int getTitleColor() {
        return titleColor;
    }

    public final int getMutedColor() {
        return mutedColor;
    }

    public final int getContinueButtonBackgroundColor() {
        return continueButtonBackgroundColor;
    }

    public final int getContinueButtonTextColor() {
        return continueButtonTextColor;
    }

    public final int getCancelButtonTextColor() {
        return cancelButtonTextColor;
    }

    public final int getTipBackgroundColor() {
        return tipBackgroundColor;
    }

    @Override
    public final String toString() {
        // Prints every field as name=value in declaration order, with each color in signed
        // decimal, so a color whose top bit is set shows as a negative number.
        return "AuthTheme(backgroundColor=" + backgroundColor + ", cardBackgroundColor=" + cardBackgroundColor
                + ", cardBorderColor=" + cardBorderColor + ", titleColor=" + titleColor + ", mutedColor=" + mutedColor
                + ", logoRingColor=" + logoRingColor + ", partnerLogoRingColor=" + partnerLogoRingColor
                + ", continueButtonBackgroundColor=" + continueButtonBackgroundColor + ", continueButtonTextColor="
                + continueButtonTextColor + ", cancelButtonTextColor=" + cancelButtonTextColor
                + ", cancelButtonBorderColor=" + cancelButtonBorderColor + ", termsLinkColor=" + termsLinkColor
                + ", tipBackgroundColor=" + tipBackgroundColor + ", tipNumberColor=" + tipNumberColor
                + ", tipNumberBackgroundColor=" + tipNumberBackgroundColor + ", errorColor=" + errorColor
                + ", flashlightOnBackgroundColor=" + flashlightOnBackgroundColor + ", flashlightOnGlowColor="
                + flashlightOnGlowColor + ")";
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order with multiplier 31, starting from backgroundColor;
        // Integer.hashCode returns the int itself, so with only errorColor set to 1 and all others
        // 0 the running result is 1, then 31, then 961 after the last two fields. Multiplication
        // overflow wraps silently, which does no harm to hashing.
        int result = Integer.hashCode(backgroundColor);
        result = result * 31 + Integer.hashCode(cardBackgroundColor);
        result = result * 31 + Integer.hashCode(cardBorderColor);
        result = result * 31 + Integer.hashCode(titleColor);
        result = result * 31 + Integer.hashCode(mutedColor);
        result = result * 31 + Integer.hashCode(logoRingColor);
        result = result * 31 + Integer.hashCode(partnerLogoRingColor);
        result = result * 31 + Integer.hashCode(continueButtonBackgroundColor);
        result = result * 31 + Integer.hashCode(continueButtonTextColor);
        result = result * 31 + Integer.hashCode(cancelButtonTextColor);
        result = result * 31 + Integer.hashCode(cancelButtonBorderColor);
        result = result * 31 + Integer.hashCode(termsLinkColor);
        result = result * 31 + Integer.hashCode(tipBackgroundColor);
        result = result * 31 + Integer.hashCode(tipNumberColor);
        result = result * 31 + Integer.hashCode(tipNumberBackgroundColor);
        result = result * 31 + Integer.hashCode(errorColor);
        result = result * 31 + Integer.hashCode(flashlightOnBackgroundColor);
        // The last step multiplies before adding flashlightOnGlowColor, so that field alone
        // contributes its value unchanged when all others are zero.
        return result * 31 + Integer.hashCode(flashlightOnGlowColor);
    }

    @Override
    public final boolean equals(Object other) {
        // The same reference needs no field comparison.
        if (this == other) {
            return true;
        }
        // instanceof also rejects null; since the class is final, no subclass can make equals
        // asymmetric.
        if (!(other instanceof AuthTheme)) {
            return false;
        }
        AuthTheme theme = (AuthTheme) other;
        // Checks the same eighteen fields hashCode uses and returns false at the first difference,
        // which keeps equal themes hashing alike.
        if (backgroundColor != theme.backgroundColor) {
            return false;
        }
        if (cardBackgroundColor != theme.cardBackgroundColor) {
            return false;
        }
        if (cardBorderColor != theme.cardBorderColor) {
            return false;
        }
        if (titleColor != theme.titleColor) {
            return false;
        }
        if (mutedColor != theme.mutedColor) {
            return false;
        }
        if (logoRingColor != theme.logoRingColor) {
            return false;
        }
        if (partnerLogoRingColor != theme.partnerLogoRingColor) {
            return false;
        }
        if (continueButtonBackgroundColor != theme.continueButtonBackgroundColor) {
            return false;
        }
        if (continueButtonTextColor != theme.continueButtonTextColor) {
            return false;
        }
        if (cancelButtonTextColor != theme.cancelButtonTextColor) {
            return false;
        }
        if (cancelButtonBorderColor != theme.cancelButtonBorderColor) {
            return false;
        }
        if (termsLinkColor != theme.termsLinkColor) {
            return false;
        }
        if (tipBackgroundColor != theme.tipBackgroundColor) {
            return false;
        }
        if (tipNumberColor != theme.tipNumberColor) {
            return false;
        }
        if (tipNumberBackgroundColor != theme.tipNumberBackgroundColor) {
            return false;
        }
        if (errorColor != theme.errorColor) {
            return false;
        }
        if (flashlightOnBackgroundColor != theme.flashlightOnBackgroundColor) {
            return false;
        }
        if (flashlightOnGlowColor != theme.flashlightOnGlowColor) {
            return false;
        }
        // Reached only when all eighteen colors match.
        return true;
    }

}
