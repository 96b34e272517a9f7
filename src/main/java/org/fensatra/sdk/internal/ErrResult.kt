/*
 * A BaseRecord holding one SdkError, printed as Err(error=...).
 */
package org.fensatra.sdk.internal

data class ErrResult(val error: SdkError) : BaseRecord() {
    override fun toString(): String = "Err(error=$error)"
}
