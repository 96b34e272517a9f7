package org.fensatra.sdk;

/**
 * Guard for auth-flow code paths reached without a registered ScanSubmitDelegate.
 */
public final class AuthFlowGuard {
    /** Always throws {@link IllegalStateException}. */
    public static void require() {
        // Never returns normally, so code after require() is never reached.
        throw new IllegalStateException(
            "ScanSubmitDelegate not registered. Auth-flow code paths are only "
                + "reachable from VerySDK.authenticate().");
    }
}
