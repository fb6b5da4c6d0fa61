/*
 * Robolectric tests of the settings screen. Each test opens a fresh SettingsActivity and drives
 * its fields, buttons, menu and fragment dialogs. Results are checked on the screen and through a
 * new SettingsManager or PasswordManager that reads stored values. The export file under
 * filesDir/temp and, for the test e-mail, a local GreenMail SMTP server are checked too.
 */
package pl.draterel.store_logger.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import pl.draterel.store_logger.R;
import unnamed.PasswordManager;
import unnamed.AlarmNotifier;
import unnamed.SettingsManager;

/** The settings screen: save and reload, refusal, export / import, test e-mail, app password. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static void set(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Idles before the lookup so the dialog fragment exists, and after the click so its effects
     * have run before the assertions.
     */
    private static void press(SettingsActivity activity, String tag, int button) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savedSettingsComeBackAndABadPortIsRefused() {
        SettingsActivity activity = open();
        set(activity, R.id.editTextName, "Store 1");
        set(activity, R.id.editTextLBXIP, "127.0.0.1");
        set(activity, R.id.editTextLBXPort, "70000");
        activity.findViewById(R.id.buttonSettingSave).performClick();
        press(activity, "Dialog", DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());
        // The refused port is replaced in the field by 19522, and nothing is stored: the saved
        // name is still "".
        assertEquals("19522", ((EditText) activity.findViewById(R.id.editTextLBXPort)).getText().toString());
        assertEquals("", new SettingsManager(app).name);

        // A second save now passes with the replaced port and sends the "name" command to the
        // service.
        activity.findViewById(R.id.buttonSettingSave).performClick();
        press(activity, "Dialog", DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals("name", shadowOf(activity).getNextStartedService().getStringExtra("command"));
        SettingsActivity again = open();
        // A newly opened screen shows the stored name, and the stored port is 19522.
        assertEquals("Store 1", ((EditText) again.findViewById(R.id.editTextName)).getText().toString());
        assertEquals("19522", new SettingsManager(app).portLbx);
    }

    @Test
    public void exportThenImportRestoresTheForm() {
        SettingsActivity activity = open();
        set(activity, R.id.editTextName, "Exported");
        set(activity, R.id.editTextEmailServer, "127.0.0.1");
        CheckBox autoSearch = activity.findViewById(R.id.checkBoxAutoSearch);
        autoSearch.setChecked(false);
        // Export writes the form to temp/sl_settings.json in the app's files directory.
        activity.findViewById(R.id.buttonSettingExport).performClick();
        File file = new File(app.getFilesDir(), "temp/sl_settings.json");
        assertTrue(file.exists());
        set(activity, R.id.editTextName, "Other");
        set(activity, R.id.editTextEmailServer, "");
        autoSearch.setChecked(true);
        activity.findViewById(R.id.buttonSettingsImport).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        // The file picker's answer is simulated by returning the export file's Uri with RESULT_OK.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("Exported", ((EditText) activity.findViewById(R.id.editTextName)).getText().toString());
        assertEquals("127.0.0.1", ((EditText) activity.findViewById(R.id.editTextEmailServer)).getText().toString());
        assertFalse(autoSearch.isChecked());
    }

    @Test
    public void testEmailReachesTheSmtpServer() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));
        smtp.start();
        try {
            smtp.setUser("logger@127.0.0.1", "logger", "secret");
            // an alarm e-mail sent over SSL before: its keys must not reach this plain send
            AlarmNotifier.buildMailProperties("127.0.0.1", "3025", false, true, "TLSv1.2");
            SettingsActivity activity = open();
            set(activity, R.id.editTextEmailServer, "127.0.0.1");
            set(activity, R.id.editTextEmailPort, "3025");
            set(activity, R.id.editTextEmailUser, "logger");
            set(activity, R.id.editTextEmailPassword, "secret");
            activity.findViewById(R.id.buttonEmailTest).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment input = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog");
            ((EditText) input.getDialog().findViewById(R.id.editTextNameInput)).setText("boss@127.0.0.1");
            press(activity, "Dialog", DialogInterface.BUTTON_POSITIVE);
            // Waits up to 10 s for exactly one message; the recipient is the address typed into
            // the input dialog.
            assertTrue(smtp.waitForIncomingEmail(10000, 1));
            assertEquals("boss@127.0.0.1", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
            // The mail thread posts its result to the screen; it must end inside this test.
            for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(app.getString(R.string.alert_test_message_send), ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopping in finally frees port 3025 even when an assertion failed.
            smtp.stop();
        }
    }

    @Test
    public void appPasswordIsSetAndRemoved() {
        SettingsActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.menu_action_password);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PassDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.editTextInput)).setText("secret1");
        ((EditText) dialog.getDialog().findViewById(R.id.editTextInput2)).setText("secret2");
        // The two passwords differ, so no password is stored.
        press(activity, "PassDialog", DialogInterface.BUTTON_POSITIVE);
        assertFalse(new PasswordManager(app).hasPassword());
        shadowOf(activity).clickMenuItem(R.id.menu_action_password);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PassDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.editTextInput)).setText("secret1");
        ((EditText) dialog.getDialog().findViewById(R.id.editTextInput2)).setText("secret1");
        // With matching entries the password is stored.
        press(activity, "PassDialog", DialogInterface.BUTTON_POSITIVE);
        assertTrue(new PasswordManager(app).hasPassword());
        shadowOf(activity).clickMenuItem(R.id.menu_action_password);
        // The neutral button of the password dialog removes the stored password.
        press(activity, "PassDialog", DialogInterface.BUTTON_NEUTRAL);
        assertFalse(new PasswordManager(app).hasPassword());
    }
}
