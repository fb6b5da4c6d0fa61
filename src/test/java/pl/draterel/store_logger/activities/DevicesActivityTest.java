/*
 * Tests the device list screen, the nearby-scan screen and the block, restore and remove flows.
 * Setup, opening, dialog clicks and reading sent service intents come from MainActivityTest's
 * static helpers. Devices are added by faking the barcode scanner's result through scan(). Results
 * are checked in SensorDatabase, toasts, the screen title and the last service intent per command.
 * Each test starts from prepare() and ends with close(), which destroys every screen and service
 * opened through those helpers.
 */
package pl.draterel.store_logger.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.draterel.store_logger.activities.MainActivityTest.clickDialog;
import static pl.draterel.store_logger.activities.MainActivityTest.close;
import static pl.draterel.store_logger.activities.MainActivityTest.open;
import static pl.draterel.store_logger.activities.MainActivityTest.app;
import static pl.draterel.store_logger.activities.MainActivityTest.idle;
import static pl.draterel.store_logger.activities.MainActivityTest.prepare;
import static pl.draterel.store_logger.activities.MainActivityTest.sent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppState;
import unnamed.DeviceListAdapter;
import unnamed.DeviceTypes;
import unnamed.InputConfig;
import unnamed.PasswordManager;
import unnamed.SensorDatabase;
import unnamed.StringIds;
import unnamed.ViewIds;
import standin.BleSensor;

@RunWith(RobolectricTestRunner.class)
public class DevicesActivityTest {
    @Before
    public void setUp() {
        // Resets MainActivity.currentStatus to null and grants the Bluetooth, notification and
        // fine-location permissions, so each test starts with logging off.
        prepare();
    }

    @After
    public void tearDown() throws Exception {
        // Without close, screens and services from this test would stay alive and carry static
        // state into the next one.
        close();
    }

    DevicesActivity openDevices() {
        return open(DevicesActivity.class);
    }

    /**
     * Clicks Add, takes the scanner activity the click launched for a result, and answers it with
     * RESULT_OK and the code under "SCAN_RESULT"; if the click started nothing, the lookup gives
     * null and this throws.
     */
    static void scan(DevicesActivity activity, String code) {
        activity.binding.buttonAdd.performClick();
        ShadowActivity screen = shadowOf(activity);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        idle();
    }

    /**
     * Reads every stored sensor id straight from the database, so assertions see what was saved,
     * not what the list shows.
     */
    ArrayList<Integer> ids() {
        ArrayList<Integer> ids = new ArrayList<>();
        for (InputConfig device : new SensorDatabase(app).getDevicesByTypes(DeviceTypes.ALL)) ids.add(device.sensorId);
        return ids;
    }

    /**
     * Holder of the first visible row; each caller has added exactly one device.
     */
    DeviceListAdapter.DeviceViewHolder row(DevicesActivity activity) {
        RecyclerView list = activity.binding.recyclerView;
        return (DeviceListAdapter.DeviceViewHolder) list.getChildViewHolder(list.getChildAt(0));
    }

    @Test
    public void scannedCodesAddDevicesAndBadCodesAreRefused() {
        DevicesActivity activity = openDevices();
        scan(activity, "LB-512 7");
        scan(activity, "123");
        // The same code again is a duplicate and adds nothing: only two ids remain at the end.
        scan(activity, "LB-512 7");
        // An unknown model prefix gives its own toast, while a code that does not parse at all
        // gives the general add-error toast.
        scan(activity, "XX-1 5");
        assertEquals(activity.getString(StringIds.alert_unknown_device_type), ShadowToast.getTextOfLatestToast());
        scan(activity, "junk");
        assertEquals(activity.getString(StringIds.alert_error_add), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ids().size());
        // "LB-512 7" is stored as 50000007, while the bare "123" keeps 123.
        assertTrue(ids().contains(50000007) && ids().contains(123));
        // The title counts the stored devices against 30, here "2/30".
        assertEquals(activity.getString(StringIds.my_devices) + " 2/30", activity.getTitle().toString());
    }

    /** Added by its code while logging: its first reading gives its type, and it is stored and shown like the others. */
    @Test
    public void sensorAddedWhileLoggingIsLogged() {
        MainActivity main = open();
        // Logging is started by running the service with the intent the start button sent, so the
        // scan below happens while logging.
        main.binding.content.buttonStart.performClick();
        MainActivityTest.run(sent("start"));
        scan(openDevices(), "LB-512 21");
        // The advertised LB-512 serial 21 matches the scanned code, and its 7-degree reading must
        // reach the first tile.
        BleSensor sensor = new BleSensor("LB-512", 21, "00:11:22:33:44:21", "LB-512 21");
        sensor.temperature = 7f;
        sensor.advertise();
        idle();
        assertEquals("7.0\u00b0C", MainActivityTest.tile(main.binding.content.gridView, 0));
        // Stored under 50000021, the id the scan produced, and one reading must already be kept
        // for its name.
        InputConfig saved = new SensorDatabase(app).findDeviceById(50000021);
        assertEquals(1, new SensorDatabase(app).getLatestRecords(saved.deviceName, 50000021, 1, 10).size());
    }

    @Test
    public void blockAndRestoreAskForThePassword() {
        // With a password set, the remove button asks for it before acting.
        new PasswordManager(app).setPassword("1234");
        DevicesActivity activity = openDevices();
        scan(activity, "LB-512 7");
        // One button serves both commands: the first pass blocks the device, the second restores
        // it, and the stored removed flag follows.
        for (String command : new String[]{"block", "restore"}) {
            row(activity).removeButton.performClick();
            idle();
            ((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText("1234");
            clickDialog(Dialog.BUTTON_POSITIVE);
            // Two positive clicks in a row, because the flow shows two dialogs before the command
            // goes to the service.
            clickDialog(Dialog.BUTTON_POSITIVE);
            // sent returns the last intent with this command, and its deviceId must be the scanned
            // sensor.
            assertEquals(50000007, sent(command).getIntExtra("deviceId", 0));
            assertEquals(command.equals("block"), new SensorDatabase(app).findDeviceById(50000007).removed);
        }
    }

    @Test
    public void removeIsRefusedWhileLogging() {
        DevicesActivity activity = openDevices();
        scan(activity, "LB-512 7");
        // A status with running set is read as logging, so this removal is refused and the device
        // stays.
        MainActivity.currentStatus = new AppState();
        MainActivity.currentStatus.running = true;
        row(activity).removeFromListButton.performClick();
        clickDialog(Dialog.BUTTON_POSITIVE);
        assertEquals(1, ids().size());
        // A null status means logging is off, so the same click and confirmation now delete the
        // device and send a "configId" intent.
        MainActivity.currentStatus = null;
        row(activity).removeFromListButton.performClick();
        clickDialog(Dialog.BUTTON_POSITIVE);
        assertTrue(ids().isEmpty());
        assertNotNull(sent("configId"));
    }

    @Test
    public void nearbyScanListsSensorsAndAddsOne() throws InterruptedException {
        NearbyDevicesActivity activity = open(NearbyDevicesActivity.class);
        BleSensor sensor = new BleSensor("LB-511", 77, "00:11:22:33:44:77", "Cold room");
        sensor.temperature = 3f;
        sensor.humidity = 80f;
        sensor.advertise();
        Thread.sleep(5000); // the list is redrawn at most every 5 s
        // The second advertisement comes after the 5 s wait, so a redraw is allowed and the list
        // shows the sensor.
        sensor.advertise();
        idle();
        ListView list = activity.findViewById(ViewIds.listView);
        assertEquals(1, list.getAdapter().getCount());
        // getView builds the row straight from the adapter, with no layout pass needed.
        View row = list.getAdapter().getView(0, null, list);
        // This row button stores the sensor: afterwards id 77 is in the database under its
        // advertised name, with no offset, unlike the LB-512 codes.
        row.findViewById(ViewIds.buttonRemoveDevice).performClick();
        assertEquals("Cold room", new SensorDatabase(app).findDeviceById(77).deviceName);
    }
}
