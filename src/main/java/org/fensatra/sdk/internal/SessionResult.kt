/*
 * Wraps a ScanSession as a record; toString prints it as Ok(session=...).
 */
package org.fensatra.sdk.internal

data class SessionResult(
    val session: ScanSession
) : BaseRecord() {
    override fun toString(): String = "Ok(session=$session)"
}
