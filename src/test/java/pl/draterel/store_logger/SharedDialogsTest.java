/*
 * Tests two behaviours of the shared dialog fragments. The password check dialog is given only a
 * SHA-1 hex of the stored password and reports true or false to its callback. Dialogs rebuilt by a
 * recreated activity remove themselves, because their callbacks are not restored. Each helper call
 * shows a new dialog under the tag "Dialog" and drives it through the main looper.
 */
package pl.draterel.store_logger;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import pl.draterel.store_logger.dialogs.DevicesDialogFragment;
import pl.draterel.store_logger.dialogs.DevicesDialogListener;
import unnamed.AppUtils;
import unnamed.PasswordDialog;
import unnamed.TrackDialogFactory;

@RunWith(RobolectricTestRunner.class)
public class SharedDialogsTest {
    /** Types text into the app-password check dialog (stored password "secret1") and confirms. */
    private static List<Boolean> enter(FragmentActivity activity, String text) {
        // Collects each boolean the dialog reports; one confirm adds one element.
        List<Boolean> result = new ArrayList<>();
        PasswordDialog dialog = PasswordDialog.newInstance(result::add, AppUtils.sha1Hex("secret1"));
        dialog.show(activity.getSupportFragmentManager(), "Dialog");
        // Lets the show transaction commit, so getDialog() returns the created AlertDialog.
        ShadowLooper.idleMainLooper();
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((EditText) ((ViewGroup) alert.findViewById(android.R.id.custom)).getChildAt(0)).setText(text);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work posted by the click before the result list is read.
        ShadowLooper.idleMainLooper();
        return result;
    }

    @Test
    public void passwordCheckAcceptsOnlyTheStoredPassword() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        assertEquals(List.of(true), enter(activity, "secret1"));
        // Each enter call returns a fresh list, so a wrong password yields exactly one false.
        assertEquals(List.of(false), enter(activity, "secret2"));
    }

    /** Recreated by the system, the screen's dialogs come back without their listeners: they close. */
    @Test
    public void restoredDialogsCloseInsteadOfReportingNowhere() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        PasswordDialog.newInstance(correct -> { }, AppUtils.sha1Hex("secret1")).show(controller.get().getSupportFragmentManager(), "Dialog");
        new DevicesDialogFragment("Printer", new ArrayList<>(), true, new DevicesDialogListener() {
            public void onCancelClick() { }
            public void onScanClick() { }
            public void onSelectDeviceClick(unnamed.PrinterDevice device) { }
        }, false).show(controller.get().getSupportFragmentManager(), "DevicesDialog");
        // The Kotlin object is reached through INSTANCE, and the lambda returns Unit.INSTANCE to
        // fit the (String) -> Unit type.
        TrackDialogFactory.INSTANCE.newInstance(new ArrayList<>(), false, "Start", address -> Unit.INSTANCE).show(controller.get().getSupportFragmentManager(), "TrackDialog");
        ShadowLooper.idleMainLooper();
        // Recreating destroys the activity and rebuilds its fragments through their no-argument
        // constructors, so anything set in code after construction is lost.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        // A null lookup means the restored fragment removed itself.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("Dialog"));
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("DevicesDialog"));
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("TrackDialog"));
    }
}
