/*
 * Runs a SendEmailCodeCoroutine with the three stored strings on the IO dispatcher, suspending the
 * caller, and returns whatever its invoke produces.
 */
package org.fensatra.sdk.internal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IoSubmitCoroutine(
    private val firstValue: String,
    private val secondValue: String,
    private val thirdValue: String,
) {

    suspend operator fun invoke() = withContext(Dispatchers.IO) {
        SendEmailCodeCoroutine(
            first = firstValue,
            second = secondValue,
            third = thirdValue,
        ).invoke()
    }
}
