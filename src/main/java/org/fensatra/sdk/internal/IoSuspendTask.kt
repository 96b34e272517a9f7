/*
 * Runs IoSuspendBlock with the four strings on Dispatchers.IO and suspends the caller until that
 * block returns its untyped result.
 */
package org.fensatra.sdk.internal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class IoSuspendTask(private val firstArg: String, private val secondArg: String, private val thirdArg: String, private val fourthArg: String) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        return withContext(Dispatchers.IO, IoSuspendBlock(firstArg, secondArg, thirdArg, fourthArg))
    }
}
