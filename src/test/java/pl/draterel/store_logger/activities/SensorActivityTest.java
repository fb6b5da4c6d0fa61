/*
 * Robolectric tests of the sensor screen. Most tests open it from a hand-built Device serialized
 * into the "data" extra; one opens it from the main screen's grid after a simulated BLE sensor
 * advertises. The tests press its buttons and menu items and confirm the fragment dialogs it shows
 * under "Dialog" or "TrackDialog". They then check what reaches the service as started intents
 * with a "command" extra, what the screen shows after local broadcasts answer, and what lands in
 * the settings, the app password store and the record repository.
 */
package pl.draterel.store_logger.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import kotlinx.serialization.json.Json;
import pl.draterel.store_logger.R;
import pl.draterel.store_logger.dialogs.MessageDialog;
import unnamed.AddressType;
import unnamed.AlarmConfig2;
import standin.BleSensor;
import unnamed.Device;
import unnamed.InputConfig;
import unnamed.SensorDatabase;
import unnamed.PasswordDialog;
import unnamed.PasswordManager;
import unnamed.SettingsManager;

/** The sensor screen as MainActivity opens it (extra "data" = the tile's JSON). */
@RunWith(RobolectricTestRunner.class)
public class SensorActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A tile with both temperature and humidity, alarm limits 2..8 °C and 30..70 %, and a 60-s
     * save interval. lastReadTimestamp is the current time in seconds.
     */
    private static Device device() {
        Device d = new Device();
        d.deviceId = 11001;
        d.name = "Fridge";
        d.deviceName = "LB-511";
        d.deviceType = 1;
        d.temperature[0] = 4.5f;
        d.humidity[0] = 55.0f;
        d.rssi = -61;
        d.batteryLevel = 90;
        d.batteryVoltage = 3.0f;
        d.macAddress = "AA:BB:CC:DD:EE:01";
        d.lastReadTimestamp = (int) (System.currentTimeMillis() / 1000);
        d.bleConfigReadEnded = true;
        d.alarmTempLow = 2;
        d.alarmTempHigh = 8;
        d.alarmHumLow = 30;
        d.alarmHumHigh = 70;
        d.saveInterval = 60;
        return d;
    }

    private SensorActivity open(Device device) {
        // The Device goes through the kotlinx serializer into the extra "data", the same key the
        // screen reads.
        Intent intent = new Intent(app, SensorActivity.class).putExtra("data", Json.Default.encodeToString(Device.Companion.serializer(), device));
        return Robolectric.buildActivity(SensorActivity.class, intent).setup().get();
    }

    /**
     * The first idle commits the dialog fragment so it can be found; the second runs what the
     * positive button started.
     */
    private static void confirm(SensorActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the dialog the screen shows last. */
    private static String shownMessage(SensorActivity activity) {
        // Idling first lets a broadcast posted to the main looper reach the screen and show its
        // message dialog.
        shadowOf(Looper.getMainLooper()).idle();
        MessageDialog dialog = (MessageDialog) activity.getSupportFragmentManager().findFragmentByTag("Dialog");
        return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void archiveAndPasswordGoToTheServiceAndItsAnswersAreShown() {
        Device legacy = device();
        // Only the model name differs from device().
        legacy.deviceName = "LB-518";
        SensorActivity activity = open(legacy);
        activity.binding.buttonDownload.performClick();
        // The download button starts the service with the command "getArchiveData" and the
        // sensor's MAC as "deviceAddress".
        Intent archive = shadowOf(activity).getNextStartedService();
        assertEquals("getArchiveData", archive.getStringExtra("command"));
        assertEquals("AA:BB:CC:DD:EE:01", archive.getStringExtra("deviceAddress"));
        // The service's answer is simulated: the "end" command on "event-archive" should bring up
        // the finished message.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("event-archive").putExtra("command", "end"));
        assertEquals(activity.getString(R.string.dialog_archive_finished_correct), shownMessage(activity));

        shadowOf(activity).clickMenuItem(R.id.set_password);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment input = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog");
        ((EditText) input.getDialog().findViewById(R.id.editTextInput)).setText("secret1");
        ((EditText) input.getDialog().findViewById(R.id.editTextInput2)).setText("secret1");
        confirm(activity);
        Intent change = shadowOf(activity).getNextStartedService();
        assertEquals("ble-password-change", change.getStringExtra("command"));
        assertEquals("secret1", change.getStringExtra("password"));
        // status 0 with "end" on "event-change-password" should produce the password-changed
        // message.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("event-change-password").putExtra("command", "end").putExtra("status", 0));
        assertEquals(activity.getString(R.string.password_changed), shownMessage(activity));
    }

    @Test
    public void savingAsksForTheAppPassword() {
        // The app password is stored before the screen opens, so saving has to ask for it.
        new PasswordManager(app).setPassword("secret1");
        SensorActivity activity = open(device());
        activity.binding.editTextName.setText("Freezer");
        activity.binding.buttonSave.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Dialog") instanceof PasswordDialog);
        // The positive button is pressed with the password field as the dialog opened it. The
        // screen neither finishes nor shows a message dialog.
        confirm(activity);
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("Dialog") instanceof MessageDialog);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aTappedSensorShowsItsValuesAndItsNewNameReachesTheService() throws Exception {
        // prepare and close bracket the test in try/finally, so close runs even when an assertion
        // fails.
        MainActivityTest.prepare();
        try {
            BleSensor sensor = new BleSensor("LB-511", 11, "00:11:22:33:44:01", "LB-511 11");
            sensor.temperature = 4.5f;
            sensor.humidity = 55f;
            // limits saved before: the service loads them from the device table, the screen shows them
            InputConfig saved = MainActivityTest.register(sensor);
            saved.minTemperature = 1;
            saved.maxTemperature = 7;
            saved.minHumidity = 20;
            saved.maxHumidity = 80;
            new SensorDatabase(app).saveDevice(saved);
            MainActivity main = MainActivityTest.open();
            main.binding.content.buttonStart.performClick();
            // The "start" command the main screen sent is passed to MainActivityTest.run before
            // the sensor advertises.
            MainActivityTest.run(MainActivityTest.sent("start"));
            sensor.advertise();
            MainActivityTest.idle();
            main.binding.content.gridView.getChildAt(0).findViewById(R.id.container).performClick();
            // Started for result: the sensor screen's answer is handed back to the main screen
            // further down.
            Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
            SensorActivity activity = Robolectric.buildActivity(SensorActivity.class, open).setup().get();
            assertEquals("4.5", ((TextView) activity.findViewById(R.id.textViewSensorTemp)).getText().toString());
            assertEquals("55.0", ((TextView) activity.findViewById(R.id.textViewSensorHum)).getText().toString());
            assertEquals("-60 dBm", activity.binding.textViewRSSI.getText().toString());
            assertEquals(View.GONE, activity.binding.textViewBLEConfigAlert.getVisibility());
            assertEquals("1", activity.binding.layoutAlarm.editTextTempLow.getText().toString());
            // 1 and 80 are the limits saved above.
            assertEquals("80", activity.binding.editTextHumidity2.getText().toString());
            // the next reading shows at once
            sensor.temperature = 6.1f;
            sensor.advertise();
            MainActivityTest.idle();
            // The new reading reaches the open sensor screen without reopening it.
            assertEquals("6.1", ((TextView) activity.findViewById(R.id.textViewSensorTemp)).getText().toString());
            // the interval alone is a change to save (5 min)
            activity.binding.spinnerInterval.setSelection(4);
            MainActivityTest.idle();
            assertEquals(View.VISIBLE, activity.binding.linearSave.getVisibility());

            activity.binding.editTextName.setText("Freezer");
            activity.binding.layoutAlarm.editTextTempLow.setText("-20");
            activity.binding.layoutAlarm.editTextTempHigh.setText("-10");
            activity.binding.editTextHumidity1.setText("10");
            activity.binding.editTextHumidity2.setText("90");
            activity.binding.buttonSave.performClick();
            confirm(activity);
            assertTrue(activity.isFinishing());
            // Hands the sensor screen's result back to main, which sends the "new-config" command.
            shadowOf(main).receiveResult(open, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            MainActivityTest.idle();
            // The config travels as JSON in the extra "config" and is decoded with the
            // AlarmConfig2 serializer.
            AlarmConfig2 config = (AlarmConfig2) Json.Default.decodeFromString(AlarmConfig2.Companion.serializer(), MainActivityTest.sent("new-config").getStringExtra("config"));
            assertEquals("Freezer", config.name);
            assertEquals(11, config.deviceId);
            assertEquals(-20f, config.alarmTemperatureLow, 0f);
            assertEquals(90f, config.alarmHumidityHigh, 0f);
            assertEquals(300, config.saveInterval);
            assertEquals("00:11:22:33:44:01", config.macAddress);
            // The grid tile also shows the new name after the result.
            assertEquals("Freezer", ((TextView) main.binding.content.gridView.getChildAt(0).findViewById(R.id.textViewName)).getText().toString());
        } finally {
            MainActivityTest.close();
        }
    }

    /** A humidity limit of a lone "-", which the field lets through, is refused with the limits message. */
    @Test
    public void anUnfinishedHumidityLimitIsRefused() {
        SensorActivity activity = open(device());
        activity.binding.editTextHumidity1.setText("-");
        activity.binding.buttonSave.performClick();
        // The confirm click reaches the limit check, which refuses the "-" and keeps the screen
        // open.
        confirm(activity);
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.dialog_alarm), ShadowToast.getTextOfLatestToast());
    }

    /** Types the address into the address dialog of a recording start or stop and confirms it. */
    private static void enterAddress(SensorActivity activity, String address) {
        shadowOf(Looper.getMainLooper()).idle();
        // The address dialog's custom view holds the EditText as its first child.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TrackDialog")).getDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(address);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordingStartAndStopAreStoredWithTheirAddresses() {
        // These settings are saved before the screen opens, since the screen takes them from
        // storage.
        SettingsManager settings = new SettingsManager(app);
        settings.recordingType = 1;
        settings.pointsForSensor = 3;
        settings.save();
        SensorActivity activity = open(device());
        activity.binding.buttonRecording.performClick();
        enterAddress(activity, "Warehouse");
        // The record keyed by 0 and 11001 is active after the first press, with its PICKUP
        // address.
        assertTrue(activity.dbRepository.isActive(0, 11001));
        assertEquals("Warehouse", activity.dbRepository.findRecord(0, 11001, AddressType.PICKUP).getAddress());
        // Starting the recording also sends "logVersion" to the service.
        assertEquals("logVersion", shadowOf(activity).getNextStartedService().getStringExtra("command"));
        activity.binding.buttonRecording.performClick();
        enterAddress(activity, "Shop");
        // The second press ends the same record and stores "Shop" as its DELIVERY address, also
        // shown on screen.
        assertFalse(activity.dbRepository.isActive(0, 11001));
        assertEquals("Shop", activity.dbRepository.findRecord(0, 11001, AddressType.DELIVERY).getAddress());
        assertEquals("Shop", activity.binding.textViewAddressStop2.getText().toString());
    }
}
