/*
 * Dialog callback whose three buttons all do nothing, for message-only dialogs.
 */
package pl.draterel.store_logger.activities;

import unnamed.DialogCallback;

public final class NoOpDialogCallback implements DialogCallback {
    public void onNegative() {
    }

    public void onNeutral() {
    }

    public void onPositive() {
    }
}
