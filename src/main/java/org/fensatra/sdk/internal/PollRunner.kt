package org.fensatra.sdk.internal

internal typealias PollStep = suspend (Long) -> Unit
internal typealias PollStatusFetch = suspend () -> String?

/**
 * Polling driver for a status value. Runs up to 5 attempts at 2 s intervals;
 * stops early when the status flips off `"pending"`.
 *
 * Each iteration sleeps via the supplied step function, then invokes the
 * `action` function for a new status; a null answer keeps the current one.
 */
internal object PollRunner {
    /**
     * Run up to 5 polling iterations with a 2000 ms delay and return the last
     * known status.
     */
    suspend fun poll(
        initialStatus: String,
        stepBlock: PollStep,
        action: PollStatusFetch,
    ): String {
        return pollUntilDone(
            initialStatus = initialStatus,
            maxAttempts = 5,
            delayMs = 2000L,
            stepBlock = stepBlock,
            action = action,
        )
    }

    /**
     * Loop body — keeps polling while the status is `"pending"` and attempts
     * remain.
     */
    private suspend fun pollUntilDone(
        initialStatus: String,
        maxAttempts: Int,
        delayMs: Long,
        stepBlock: PollStep,
        action: PollStatusFetch,
    ): String {
        var current = initialStatus
        // A non-pending initial status returns at once, with no sleep or action call.
        repeat(maxAttempts) {
            // return@repeat only skips this iteration. Later iterations do nothing, so polling
            // stops without further sleeps.
            if (current != "pending") return@repeat
            stepBlock(delayMs)
            // Null keeps the last status: answers null, then "done", return "done" after two
            // sleeps.
            current = action() ?: current
        }
        return current
    }
}
