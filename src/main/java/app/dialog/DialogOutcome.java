package app.dialog;

/**
 * Outcome of an in-flow modal dialog.
 */
public enum DialogOutcome {
    /** A button was tapped. */
    BUTTON_TAPPED,
    /** The dialog was dismissed without tapping a button. */
    DISMISSED,
}
