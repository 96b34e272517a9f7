/*
 * On each edit of the email code field, clears any error, redraws the code and submits the code
 * once it has six characters. The activity's pendingCode remembers the last submitted value, so
 * the same code is not sent twice in a row.
 */
package org.fensatra.sdk.internal

import android.text.Editable
import android.text.TextWatcher
import org.fensatra.sdk.EmailVerifyActivity

class EmailCodeTextWatcher(private val activity: EmailVerifyActivity) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // A null editable is treated as empty text.
        val text = s?.toString() ?: ""

        activity.hideError()
        activity.renderCode(text)

        // Typing the same six characters again, for example after deleting and restoring one, does
        // not resubmit while pendingCode still holds them.
        if (text.length == 6 && text != activity.pendingCode) {
            activity.pendingCode = text
            activity.submitCode(text)
        }
    }
}
