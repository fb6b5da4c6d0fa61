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
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.PasswordDialog;

@RunWith(RobolectricTestRunner.class)
public class SharedDialogsTest {
    /** Types text into the app-password check dialog (stored password "secret1") and confirms. */
    private static List<Boolean> enter(FragmentActivity activity, String text) {
        List<Boolean> result = new ArrayList<>();
        PasswordDialog dialog = PasswordDialog.newInstance(result::add, AppUtils.sha1Hex("secret1"));
        dialog.show(activity.getSupportFragmentManager(), "Dialog");
        ShadowLooper.idleMainLooper();
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((EditText) ((ViewGroup) alert.findViewById(android.R.id.custom)).getChildAt(0)).setText(text);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return result;
    }

    @Test
    public void passwordCheckAcceptsOnlyTheStoredPassword() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        assertEquals(List.of(true), enter(activity, "secret1"));
        assertEquals(List.of(false), enter(activity, "secret2"));
    }
}
