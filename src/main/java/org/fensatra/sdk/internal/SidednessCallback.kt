package org.fensatra.sdk.internal

import kotlin.jvm.internal.Ref

/** Stores the received sidedness value into the shared ref. */
internal class SidednessCallback(
    private val ref: Ref.IntRef,
) : Function1<Int, Unit> {
    override fun invoke(sidedness: Int) {
        ref.element = sidedness
    }
}
