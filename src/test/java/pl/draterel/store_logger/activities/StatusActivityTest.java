/*
 * Checks that the status screen's LBX line follows what the logging service reports. The service
 * is imitated in two ways: a local "event-data" broadcast with the lbx_status command, and an
 * AppState posted to StatusHub. After each, the main looper is idled so Robolectric runs the
 * queued work before any text is read. The first report is sent before the status screen exists,
 * so the test also covers a value received while only the main screen was open.
 */
package pl.draterel.store_logger.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppState;
import unnamed.SettingsManager;
import unnamed.StatusHub;
import unnamed.StringIds;
import unnamed.ViewIds;

/** The status screen shows the LBX link the service reports (its "event-data" lbx_status broadcast and its status). */
@RunWith(RobolectricTestRunner.class)
public class StatusActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends both forms of one report, the broadcast and then the StatusHub post, and idles the
     * looper after each, so the screen has handled both before the caller asserts.
     */
    private void serviceReports(boolean linked, long lastContact) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("event-data")
                .putExtra("command", "lbx_status").putExtra("lbxConnected", linked).putExtra("lbxTimestamp", lastContact));
        shadowOf(Looper.getMainLooper()).idle();
        AppState state = new AppState();
        state.lbxLinked = linked;
        state.lbxTimestamp = lastContact;
        StatusHub.getInstance().post(state);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Closes the screens, so none of their work reaches the next test. */
    @After
    public void tearDown() throws Exception {
        MainActivityTest.close();
    }

    @Test
    public void showsLbxLinkStateAndTime() {
        app.getSharedPreferences(SettingsManager.getPrefsName(), 0).edit().putString("ipLBX", "127.0.0.1").commit();
        StatusHub.getInstance().post(null); // no logging run
        MainActivityTest.open(MainActivity.class);
        // Epoch milliseconds. The expected text formats this value with the default locale and
        // time zone, the same pattern the assertion compares against, so the check holds in any
        // zone.
        long lastContact = 1700000000000L;
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("event-data")
                .putExtra("command", "lbx_status").putExtra("lbxConnected", false).putExtra("lbxTimestamp", lastContact));
        shadowOf(Looper.getMainLooper()).idle();

        // This screen opens after the report was sent, yet it is expected to show it: disconnected
        // with a last-contact time gives lbx_status2 filled in with that time.
        StatusActivity status = MainActivityTest.open(StatusActivity.class);
        TextView text = status.findViewById(ViewIds.textViewLBXStatus);
        assertEquals(status.getString(StringIds.lbx_status2,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(lastContact)), text.getText().toString());
        assertTrue(((TextView) status.findViewById(ViewIds.textViewAppInfo)).getText().toString().contains("1.5.5"));

        // Linked gives lbx_status3, which carries no time; unlinked again through the helper gives
        // lbx_status0.
        serviceReports(true, lastContact + 60000);
        assertEquals(status.getString(StringIds.lbx_status3), text.getText().toString());
        serviceReports(false, lastContact + 60000);
        assertEquals(status.getString(StringIds.lbx_status0), text.getText().toString());
    }
}
