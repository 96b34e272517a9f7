/*
 * Holds three compile-time string constants, each spelled the same as its own name.
 */
package org.fensatra.sdk

object VeryCustomString {

    const val SHOW_YOUR_HAND = "showYourHand"

    const val SHOW_YOUR_FIRST_HAND = "showYourFirstHand"

    const val CONNECT_DOTS = "connectDots"

}
