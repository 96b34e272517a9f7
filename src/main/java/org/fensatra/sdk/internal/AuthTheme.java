/*
 * Immutable set of 18 int colors, fixed by the constructor and read through public final fields or
 * getters. equals and hashCode give it value semantics over those fields. hashCode and toString
 * also carry two constant on-scrim values that no field stores, so no instance can vary them.
 */
package org.fensatra.sdk.internal;

public final class AuthTheme {
   /**
    * Six fields have no getter and are read directly: both logo ring colors, both tip number
    * colors and both flashlight colors.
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
   public final int flashlightOnBackgroundColor;
   public final int flashlightOnGlowColor;

   /**
    * All 18 parameters are plain ints in field order, so swapping two arguments still compiles and
    * silently builds a different theme. Nothing is checked, and any int, zero or negative, is
    * stored as given.
    */
   public AuthTheme(int backgroundColor, int cardBackgroundColor, int cardBorderColor, int titleColor, int mutedColor, int logoRingColor, int partnerLogoRingColor, int continueButtonBackgroundColor, int continueButtonTextColor, int cancelButtonTextColor, int cancelButtonBorderColor, int termsLinkColor, int tipBackgroundColor, int tipNumberColor, int tipNumberBackgroundColor, int errorColor, int flashlightOnBackgroundColor, int flashlightOnGlowColor) {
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
    * Each getter returns its field unchanged, so it and direct field access always agree.
    */
   public final int getBackgroundColor() {
      return this.backgroundColor;
   }

   public final int getCardBackgroundColor() {
      return this.cardBackgroundColor;
   }

   public final int getCardBorderColor() {
      return this.cardBorderColor;
   }

   public final int getTitleColor() {
      return this.titleColor;
   }

   public final int getMutedColor() {
      return this.mutedColor;
   }

   public final int getContinueButtonBackgroundColor() {
      return this.continueButtonBackgroundColor;
   }

   public final int getContinueButtonTextColor() {
      return this.continueButtonTextColor;
   }

   public final int getCancelButtonTextColor() {
      return this.cancelButtonTextColor;
   }

   public final int getCancelButtonBorderColor() {
      return this.cancelButtonBorderColor;
   }

   public final int getTermsLinkColor() {
      return this.termsLinkColor;
   }

   public final int getTipBackgroundColor() {
      return this.tipBackgroundColor;
   }

   public final int getErrorColor() {
      return this.errorColor;
   }

   /**
    * Prints every field in declaration order and puts the two constants after mutedColor, the same
    * order hashCode folds values in; a theme with backgroundColor 5 starts
    * AuthTheme(backgroundColor=5, cardBackgroundColor=...
    */
   public final String toString() {
      // The on-scrim colors are fixed: white and 60% white.
      StringBuilder builder = (new StringBuilder()).append("AuthTheme(backgroundColor=").append(this.backgroundColor).append(", cardBackgroundColor=").append(this.cardBackgroundColor).append(", cardBorderColor=").append(this.cardBorderColor).append(", titleColor=").append(this.titleColor).append(", mutedColor=").append(this.mutedColor).append(", onScrimColor=").append(-1).append(", onScrimMutedColor=");
      builder.append(-1711276033).append(", logoRingColor=").append(this.logoRingColor).append(", partnerLogoRingColor=").append(this.partnerLogoRingColor).append(", continueButtonBackgroundColor=").append(this.continueButtonBackgroundColor).append(", continueButtonTextColor=").append(this.continueButtonTextColor).append(", cancelButtonTextColor=");
      builder.append(this.cancelButtonTextColor).append(", cancelButtonBorderColor=").append(this.cancelButtonBorderColor).append(", termsLinkColor=").append(this.termsLinkColor).append(", tipBackgroundColor=").append(this.tipBackgroundColor).append(", tipNumberColor=").append(this.tipNumberColor).append(", tipNumberBackgroundColor=");
      builder.append(this.tipNumberBackgroundColor).append(", errorColor=").append(this.errorColor).append(", flashlightOnBackgroundColor=").append(this.flashlightOnBackgroundColor).append(", flashlightOnGlowColor=").append(this.flashlightOnGlowColor).append(')');
      return builder.toString();
   }

   /**
    * Uses a 31-based polynomial over the 20 values toString prints, in that order. It starts with
    * the first value times 31, each combineIntHash step adds the next value and multiplies by 31,
    * and the last value is added without multiplying. Integer.hashCode returns the int itself, and
    * int overflow wraps silently.
    */
   public final int hashCode() {
      // With backgroundColor 1 and cardBackgroundColor 2, result is 31 here and (2 + 31) * 31 =
      // 1023 after the next line.
      int result = Integer.hashCode(this.backgroundColor) * 31;
      result = IntHashUtil.combineIntHash(this.cardBackgroundColor, result, 31);
      result = IntHashUtil.combineIntHash(this.cardBorderColor, result, 31);
      result = IntHashUtil.combineIntHash(this.titleColor, result, 31);
      result = IntHashUtil.combineIntHash(this.mutedColor, result, 31);
      // The two constants add the same fixed term to every hash; moving or dropping them changes
      // all hash values but never which themes are equal.
      result = IntHashUtil.combineIntHash(-1, result, 31);
      result = IntHashUtil.combineIntHash(-1711276033, result, 31);
      result = IntHashUtil.combineIntHash(this.logoRingColor, result, 31);
      result = IntHashUtil.combineIntHash(this.partnerLogoRingColor, result, 31);
      result = IntHashUtil.combineIntHash(this.continueButtonBackgroundColor, result, 31);
      result = IntHashUtil.combineIntHash(this.continueButtonTextColor, result, 31);
      result = IntHashUtil.combineIntHash(this.cancelButtonTextColor, result, 31);
      result = IntHashUtil.combineIntHash(this.cancelButtonBorderColor, result, 31);
      result = IntHashUtil.combineIntHash(this.termsLinkColor, result, 31);
      result = IntHashUtil.combineIntHash(this.tipBackgroundColor, result, 31);
      result = IntHashUtil.combineIntHash(this.tipNumberColor, result, 31);
      result = IntHashUtil.combineIntHash(this.tipNumberBackgroundColor, result, 31);
      result = IntHashUtil.combineIntHash(this.errorColor, result, 31);
      result = IntHashUtil.combineIntHash(this.flashlightOnBackgroundColor, result, 31);
      // Only compared fields and constants feed the hash, so equal themes always hash equally;
      // changing the order of the steps changes every result.
      return Integer.hashCode(this.flashlightOnGlowColor) + result;
   }

   /**
    * Compares all 18 fields in declaration order and returns false at the first mismatch; null
    * fails the instanceof test. The on-scrim constants need no check since every instance shares
    * them.
    */
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof AuthTheme)) {
         return false;
      } else {
         AuthTheme theme = (AuthTheme)other;
         if (this.backgroundColor != theme.backgroundColor) {
            return false;
         } else if (this.cardBackgroundColor != theme.cardBackgroundColor) {
            return false;
         } else if (this.cardBorderColor != theme.cardBorderColor) {
            return false;
         } else if (this.titleColor != theme.titleColor) {
            return false;
         } else if (this.mutedColor != theme.mutedColor) {
            return false;
         } else if (this.logoRingColor != theme.logoRingColor) {
            return false;
         } else if (this.partnerLogoRingColor != theme.partnerLogoRingColor) {
            return false;
         } else if (this.continueButtonBackgroundColor != theme.continueButtonBackgroundColor) {
            return false;
         } else if (this.continueButtonTextColor != theme.continueButtonTextColor) {
            return false;
         } else if (this.cancelButtonTextColor != theme.cancelButtonTextColor) {
            return false;
         } else if (this.cancelButtonBorderColor != theme.cancelButtonBorderColor) {
            return false;
         } else if (this.termsLinkColor != theme.termsLinkColor) {
            return false;
         } else if (this.tipBackgroundColor != theme.tipBackgroundColor) {
            return false;
         } else if (this.tipNumberColor != theme.tipNumberColor) {
            return false;
         } else if (this.tipNumberBackgroundColor != theme.tipNumberBackgroundColor) {
            return false;
         } else if (this.errorColor != theme.errorColor) {
            return false;
         } else if (this.flashlightOnBackgroundColor != theme.flashlightOnBackgroundColor) {
            return false;
         } else {
            return this.flashlightOnGlowColor == theme.flashlightOnGlowColor;
         }
      }
   }
}
