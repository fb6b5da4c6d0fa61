/*
 * Keeps at most one loader dialog per activity. showLoader first dismisses any current loader,
 * then creates a non-cancelable one and shows it. updateLoaderMessage and dismissLoader act on the
 * same field and do nothing when it is null. showLoaderDefaults clears optional arguments
 * according to a bit mask before calling the three-argument showLoader.
 */
package pl.draterel.store_logger.activities;

import androidx.appcompat.app.AppCompatActivity;

import unnamed.BaseDialog;
import unnamed.LoaderCancelListener;
import unnamed.LoaderDialog;

public class BaseActivity extends AppCompatActivity {
    public LoaderDialog loaderDialog;

    public final void updateLoaderMessage(String message) {
        if (loaderDialog != null) {
            loaderDialog.setMessage(message);
        }
    }

    public final void resumeLoader() {
    }

    public final void dismissLoader() {
        try {
            // Any exception from dismissal is swallowed. Clearing the field afterwards is what
            // lets showLoader's null check create a new dialog.
            BaseDialog dialog = loaderDialog;
            if (dialog != null) {
                dialog.dismissSafely();
            }
            loaderDialog = null;
        } catch (Exception e) {
        }
    }

    public final void showLoader(String message) {
        showLoader(message, null, null);
    }

    public final void showLoader(String message, String cancelButtonText, LoaderCancelListener cancelListener) {
        dismissLoader();
        if (loaderDialog == null) {
            loaderDialog = LoaderDialog.Companion.newInstance(message, cancelButtonText, cancelListener);
            LoaderDialog dialog = loaderDialog;
            if (dialog != null) {
                // Made non-cancelable so the user cannot close it; only dismissLoader or a new
                // showLoader removes it.
                dialog.setCancelable(false);
            }
            BaseDialog dialog2 = loaderDialog;
            if (dialog2 != null) {
                dialog2.show(getSupportFragmentManager(), "Dialog");
            }
        }
    }

    public static void showLoaderDefaults(BaseActivity activity, String message, String cancelButtonText, LoaderCancelListener cancelListener, int flags, Object extra) {
        // A non-null extra is rejected. Bit 2 drops the cancel text and bit 4 drops the listener;
        // for example, flags 6 turns the call into showLoader(message, null, null).
        if (extra != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: showLoader");
        }
        if ((flags & 2) != 0) {
            cancelButtonText = null;
        }
        if ((flags & 4) != 0) {
            cancelListener = null;
        }
        activity.showLoader(message, cancelButtonText, cancelListener);
    }
}
