package org.fensatra.sdk.internal

import kotlin.jvm.internal.Ref

/** Supplies the current value held by the shared sidedness ref. */
internal class SidednessProvider(
    private val ref: Ref.IntRef,
) : Function0<Int> {
    /**
     * Reads the value that SidednessCallback writes into the same ref.
     */
    override fun invoke(): Int = ref.element
}
