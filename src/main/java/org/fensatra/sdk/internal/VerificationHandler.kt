/*
 * Submits palm scans to the session API and turns each response into a result type for the scan
 * flow. createSession builds the ScanSession that submit later needs: its flow picks verifyPalm or
 * enrollPalm, and its session id and nonce go with each call. Failures become SDK errors wrapped
 * in a retry result, either from email input or with a new session. Error code 5017 and a
 * "restricted" status lead to the restricted screen instead. A "pending" enrollment is polled for
 * a final status before the handler decides between success and the pending screen.
 */
package org.fensatra.sdk.internal

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.fensatra.sdk.VeryConfig
import org.fensatra.sdk.VeryResult

class VerificationHandler(
    context: Context,
    private val config: VeryConfig
) : PalmSubmissionHandler {
    /**
     * Application context, so the handler keeps no reference to the short-lived context that was
     * passed in.
     */
    private val appContext: Context = context.applicationContext

    /** Routes to verification or enrollment depending on the session's flow. */
    override suspend fun submit(
        session: ScanSession,
        palmModels: List<String>,
        sdkKey: String,
        externalUserId: String?
    ): BaseComponent {
        // Any flow other than exactly "verification", including an unknown value, goes to
        // enrollment.
        return if (session.flow == "verification") {
            verifyPalm(session, palmModels, sdkKey, externalUserId)
        } else {
            enrollPalm(session, palmModels, sdkKey)
        }
    }

    override suspend fun createSession(sdkKey: String, userId: String?): BaseRecord {
        val response = SessionApi.createSession(
            sdkApiKey = sdkKey,
            userId = userId,
            clientReferenceId = config.clientReferenceId
        )
        val sessionData = response.data
        // No session data means failure; missing error fields fall back to code 0 and a generic
        // message, and the request-id suffix becomes the error details.
        if (sessionData == null) {
            val error = response.error
            return ErrResult(
                ErrorFactory.buildErrorFromCode(
                    context = appContext,
                    rawCode = error?.code ?: 0,
                    message = error?.message ?: "Failed to create session",
                    details = error?.requestIdSuffix
                )
            )
        }

        return SessionResult(
            ScanSession(
                sessionId = sessionData.sessionId,
                nonce = sessionData.nonce,
                nonceExpiresAt = sessionData.nonceExpiresAt,
                flow = sessionData.flow,
                userStatus = sessionData.userStatus
            )
        )
    }

    suspend fun verifyPalm(
        session: ScanSession,
        palmModels: List<String>,
        sdkKey: String,
        externalUserId: String?
    ): BaseComponent {
        // Only the first palm model is sent, so an empty list throws IndexOutOfBoundsException
        // here.
        val response = SessionApi.verifySession(
            sdkApiKey = sdkKey,
            sessionId = session.sessionId,
            palmModel = palmModels[0],
            nonce = session.nonce
        )
        val result = response.data
        if (result != null && result.verified) {
            // The user id is a non-empty externalUserId, else the subject JwtUtils reads from the
            // signed token, else an empty string; e.g. null or "" with subject "u1" gives "u1".
            val authResult = VeryResult(
                code = "success",
                userId = externalUserId?.takeIf { it.isNotEmpty() }
                    ?: JwtUtils.extractSubject(result.signedToken).orEmpty(),
                signedToken = result.signedToken
            ).apply {
                // An empty status from the server is reported as "approved".
                userStatus = result.userStatus.ifEmpty { "approved" }
            }
            return SuccessResult(authResult)
        }

        val error = response.error
        // Code 5017 routes to the restricted screen even when unverified data came back with it.
        if (error?.code == 5017) {
            return AccountRestrictedResult(RestrictedNavigator.createIntent(appContext, config))
        }

        // A plain mismatch with attempts left gives the generic verification-failed error; zero
        // attempts, missing data or a server error use the server's code and message instead.
        val sdkError = if (result != null && !result.verified && result.attemptsRemaining > 0) {
            ErrorFactory.buildError(appContext, ErrorCode.SDK_VERIFICATION_FAILED)
        } else {
            ErrorFactory.buildErrorFromCode(
                context = appContext,
                rawCode = error?.code ?: 0,
                message = error?.message ?: "Palm verification failed",
                details = error?.requestIdSuffix
            )
        }

        // Sessions entered via email retry from email input; all others restart with a new
        // session.
        return if (session.enteredViaEmail) RetryFromEmailInput(sdkError) else RetryNewSession(sdkError)
    }

    suspend fun enrollPalm(
        session: ScanSession,
        palmModels: List<String>,
        sdkKey: String
    ): BaseComponent {
        // Needs at least four palmModels, paired as (1,0) and (3,2); [a,b,c,d] sends {palmModel
        // b, verify [a]} and {palmModel d, verify [c]}.
        val palmPayloads = listOf(
            JSONObject().apply {
                put("palmModel", palmModels[1])
                put("verifyPalmModels", JSONArray(listOf(palmModels[0])))
            },
            JSONObject().apply {
                put("palmModel", palmModels[3])
                put("verifyPalmModels", JSONArray(listOf(palmModels[2])))
            }
        )

        // A previously "rejected" user goes through reEnroll; every other status uses enroll with
        // the same payloads.
        val response = if (session.userStatus == "rejected") {
            SessionApi.reEnroll(
                sdkApiKey = sdkKey,
                sessionId = session.sessionId,
                palmModels = palmPayloads,
                nonce = session.nonce
            )
        } else {
            SessionApi.enroll(
                sdkApiKey = sdkKey,
                sessionId = session.sessionId,
                palmModels = palmPayloads,
                nonce = session.nonce
            )
        }
        val result = response.data
        if (result == null) {
            val error = response.error
            // Checked before the error is built, so a restricted account never reaches the retry
            // paths.
            if (error?.code == 5017) {
                return AccountRestrictedResult(RestrictedNavigator.createIntent(appContext, config))
            }

            val sdkError = ErrorFactory.buildErrorFromCode(
                context = appContext,
                rawCode = error?.code ?: 0,
                message = error?.message ?: "Enrollment failed",
                details = error?.requestIdSuffix
            )
            val linkedEmail = error?.linkedEmail

            // Code 5003 with a linked email retries from email input with a localized message
            // naming that email; 5003 without an email falls back to a new session.
            return if (error?.code == 5003 && linkedEmail != null) {
                RetryFromEmailInput(
                    sdkError,
                    String.format(
                        LanguageUtils.getLocalizedString(
                            appContext,
                            "very_error_palm_linked_to_email",
                            "Your palm is linked to %1\$s"
                        ),
                        linkedEmail
                    )
                )
            } else {
                RetryNewSession(sdkError)
            }
        }

        // A successful enrollment whose status is "restricted" still ends on the restricted
        // screen, not in success.
        if (result.userStatus == "restricted") {
            return AccountRestrictedResult(RestrictedNavigator.createIntent(appContext, config))
        }

        if (result.userStatus == "pending") {
            // Polls the session status starting from "pending", with DelaySuspendLambda as the
            // step between requests.
            val finalStatus = PollRunner.poll(
                initialStatus = result.userStatus,
                stepBlock = DelaySuspendLambda(),
                // A failed or empty answer gives null, which keeps the current status.
                action = { SessionApi.getSessionStatus(sdkKey, session.sessionId).data?.userStatus }
            )

            if (finalStatus == "restricted") {
                return AccountRestrictedResult(RestrictedNavigator.createIntent(appContext, config))
            }

            // Any final status other than "approved" or "restricted", including one still
            // "pending", hands the token and that status to the pending screen.
            if (finalStatus != "approved") {
                return AccountPendingResult(
                    IntentFactory.createIntentWithExtras(
                        appContext,
                        config,
                        result.externalUserId,
                        result.signedToken,
                        finalStatus
                    )
                )
            }

            return SuccessResult(
                VeryResult(
                    code = "success",
                    userId = result.externalUserId,
                    signedToken = result.signedToken
                ).apply {
                    userStatus = finalStatus
                }
            )
        }

        // Statuses other than "pending" or "restricted", such as "approved", return success with
        // the server's status unchanged.
        return SuccessResult(
            VeryResult(
                code = "success",
                userId = result.externalUserId,
                signedToken = result.signedToken
            ).apply {
                userStatus = result.userStatus
            }
        )
    }
}
