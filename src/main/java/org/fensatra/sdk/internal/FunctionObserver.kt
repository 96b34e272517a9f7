package org.fensatra.sdk.internal

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/** [Observer] that forwards each value to [function]. Equality follows the
 *  wrapped function, so wrappers of the same function are equal. */
internal class FunctionObserver(private val function: CameraStateListener) : Observer<Any?>, FunctionAdapter {
    override fun onChanged(value: Any?) {
        function.invoke(value)
    }

    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Any Observer that is also a FunctionAdapter wrapping an equal function counts as equal, so
     * separate wrappers of one listener match.
     */
    override fun equals(other: Any?): Boolean =
        if (other is Observer<*> && other is FunctionAdapter) function == other.functionDelegate else false

    /**
     * Hashes the wrapped function to stay consistent with equals.
     */
    override fun hashCode(): Int = function.hashCode()
}
