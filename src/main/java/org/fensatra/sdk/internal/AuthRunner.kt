/*
 * Invoking an instance suspends until IntegrityTokenHolder finishes fetching a token.
 */
package org.fensatra.sdk.internal

internal class AuthRunner {

    suspend operator fun invoke() {
        IntegrityTokenHolder.fetchToken()
        
    }

}
