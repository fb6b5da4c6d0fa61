/*
 * Tests the main screen under Robolectric and holds the static helpers the other screen tests
 * reuse. prepare grants permissions and turns Bluetooth and location on. open builds and tracks
 * screens, and run starts StoreDataService with an intent a screen sent. close tears both lists
 * down, waits for the main screen's connection thread to end and clears static state. Sensors are
 * faked with BleSensor advertisements, registered as the search does, and checked through tiles,
 * the database and preferences. Because app, opened, services and MainActivity.currentStatus are
 * static, every test must pass through prepare before and close after.
 */
package pl.draterel.store_logger.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.MotionEvent;
import android.os.SystemClock;
import android.widget.TextView;
import android.widget.EditText;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import java.io.File;
import android.bluetooth.le.ScanRecord;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import kotlinx.serialization.json.Json;

import pl.draterel.store_logger.manager.StoreDataService;
import standin.BleSensor;
import unnamed.Device;
import unnamed.InputConfig;
import unnamed.Logger;
import unnamed.PasswordManager;
import unnamed.ItemAdapter;
import unnamed.SensorDatabase;
import unnamed.SettingsManager;
import unnamed.StatusHub;
import unnamed.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set by prepare, not at construction, so the helpers other classes call see null until
     * prepare has run.
     */
    static Application app;

    @Before
    public void setUp() {
        prepare();
    }

    /** Bluetooth on, its permissions granted, location on, not logging. */
    static void prepare() {
        // A null status is the logging-off state that the removal and scan tests rely on.
        MainActivity.currentStatus = null;
        app = RuntimeEnvironment.getApplication();
        // Granted through the shadow application, so the screens' permission checks pass without
        // any request.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    static void idle() {
        // idleFor runs main-looper tasks due within the next second, not only those due now; the
        // long press and delayed redraws in the tests need this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static MainActivity open() {
        return open(MainActivity.class);
    }

    /**
     * Controllers and services are kept so close can destroy them; without that, screens would
     * stay on the status bus across tests.
     */
    static final ArrayList<ActivityController<?>> opened = new ArrayList<>();
    static final ArrayList<ServiceController<?>> services = new ArrayList<>();

    static <T extends Activity> T open(Class<T> screen) {
        // setup takes the screen through create, start and resume and makes it visible; the idle
        // afterwards runs what those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        opened.add(controller);
        idle();
        return controller.get();
    }

    /** Closes the screens (they leave the status bus) and clears the shared status. */
    @After
    public void tearDown() throws Exception {
        close();
    }

    static void close() throws Exception {
        // Services go first, then a null status is posted and drained, and only then are the
        // screens paused, stopped and destroyed.
        for (ServiceController<?> service : services) service.destroy();
        services.clear();
        StatusHub.getInstance().post(null); // a stopped status also ends the main screen's connection thread
        idle();
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
        opened.clear();
        // Polls up to 400 times at 50 ms, about 20 seconds, for a thread named MainConnThread; the
        // loop ends early once none remains, and close carries on either way.
        for (int i = 0; i < 400 && Thread.getAllStackTraces().keySet().stream().anyMatch(th -> th.getName().equals("MainConnThread")); i++) {
            Thread.sleep(50);
        }
        // Static flag and status outlive the activities, so they are reset by hand.
        MainActivity.ServiceCommands.setInternetLookupFailedStatic(false);
        MainActivity.currentStatus = null;
        // FileProvider keeps its roots (this test's files folder) in a static cache
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** The service the screen last asked for this command, or null. */
    static Intent sent(String command) {
        Intent found = null;
        // getNextStartedService removes each intent it returns, so one call drains the whole queue
        // and a later call sees only services started since.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (command.equals(intent.getStringExtra("command"))) found = intent;
        }
        return found;
    }

    static void clickDialog(int which) {
        // Idling first lets the dialog show; the latest dialog may be an AppCompat or a platform
        // AlertDialog, and the cast follows its class.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((AlertDialog) dialog).getButton(which).performClick();
        }
        // Idling after the click runs whatever work the button posted.
        idle();
    }

    @Test
    public void searchAndAddSavesTheSensorsTheScanFinds() throws Exception {
        MainActivity activity = open();
        activity.binding.content.buttonSearchAndAdd.performClick();
        // Search-and-add asks first, and the positive button starts the scan.
        clickDialog(Dialog.BUTTON_POSITIVE);
        BleSensor sensor = new BleSensor("LB-511", 1234, "00:11:22:33:44:55", "LB-511 1234");
        sensor.temperature = 21.5f;
        sensor.humidity = 40f;
        // Waits up to 200 times 100 ms, about 20 seconds, for the screen to register a BLE scan
        // callback, since the advertisement needs a listener to reach.
        for (int i = 0; i < 200 && shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(sensor.advertise() > 0);
        SensorDatabase db = new SensorDatabase(app);
        InputConfig saved = db.findDeviceById(1234);
        // The scanned sensor is stored under its serial 1234 with its advertised name.
        assertEquals("LB-511 1234", saved.deviceName);
    }

    /** Registers the sensor as the search does (settings + device table). */
    static InputConfig register(BleSensor sensor) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(sensor.mac);
        // The device name is set on the shadow so parseScan sees the same name a real scan would.
        shadowOf(device).setName(sensor.name);
        // parseScan builds the settings from the payload, device, signal strength and parsed scan
        // record, as the search does, before both stores save it.
        InputConfig config = InputConfig.parseScan(sensor.payload(), device, sensor.rssi, true, ScanRecord.parseFromBytes(sensor.scanRecord()));
        new SettingsManager(app).saveDevice(config.sensorId);
        new SensorDatabase(app).saveDevice(config);
        return config;
    }

    /** Runs the service with the command the screen sent, as Android would. */
    static StoreDataService run(Intent command) {
        // create followed by startCommand(flags 0, startId 1) hands the intent to onStartCommand;
        // the controller is kept for close.
        ServiceController<StoreDataService> service = Robolectric.buildService(StoreDataService.class, command).create().startCommand(0, 1);
        services.add(service);
        idle();
        return service.get();
    }

    @Test
    public void loggingShowsTheSensorsWithTheirValues() {
        BleSensor a = new BleSensor("LB-511", 11, "00:11:22:33:44:01", "LB-511 11");
        a.temperature = 21.5f;
        a.humidity = 40f;
        BleSensor b = new BleSensor("LB-511", 12, "00:11:22:33:44:02", "LB-511 12");
        b.temperature = 4.2f;
        b.humidity = 55f;
        register(a);
        register(b);
        MainActivity activity = open();
        activity.binding.content.buttonStart.performClick();
        run(sent("start"));
        a.advertise();
        b.advertise();
        idle();
        RecyclerView grid = activity.binding.content.gridView;
        // One tile per advertised sensor, in registration order, each showing temperature and
        // humidity on two lines.
        assertEquals(2, grid.getChildCount());
        assertEquals("21.5\u00b0C\n40.0%", tile(grid, 0));
        assertEquals("4.2\u00b0C\n55.0%", tile(grid, 1));

        // drag the first tile below the second: the order is kept in the preferences
        View first = grid.getChildAt(0), second = grid.getChildAt(1);
        // x and y are the first tile's centre; y2 is one pixel above the second tile's bottom, so
        // the drop lands inside it.
        float x = first.getWidth() / 2f, y = first.getHeight() / 2f, y2 = second.getBottom() - 1;
        // Every event shares one down time, which marks them as a single gesture.
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The one-second idle exceeds the long-press timeout, so the press turns into a drag.
        idle(); // long press
        // Ten moves step from y to y2 in equal tenths rather than jumping, so the drag follows a
        // continuous path.
        for (int i = 1; i <= 10; i++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + (y2 - y) * i / 10, 0));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y2, 0));
        idle();
        assertEquals(12, ((ItemAdapter) grid.getAdapter()).getItem(0).deviceId);
        // The new order is stored as a list of device ids, first tile first.
        assertEquals("[12,11]", app.getSharedPreferences("gridOrder", 0).getString("itemsOrder", ""));
    }

    static String tile(RecyclerView grid, int i) {
        return ((TextView) grid.getChildAt(i).findViewById(ViewIds.textViewValue)).getText().toString();
    }

    @Test
    public void scannedSerialOpensItsSensor() {
        BleSensor sensor = new BleSensor("LB-512", 42, "00:11:22:33:44:03", "Freezer");
        sensor.temperature = -18f;
        register(sensor);
        MainActivity activity = open();
        activity.binding.content.buttonStart.performClick();
        run(sent("start"));
        sensor.advertise();
        idle();
        activity.binding.content.buttonSearch.performClick();
        ShadowActivity screen = shadowOf(activity);
        Intent scan = screen.getNextStartedActivityForResult().intent;
        screen.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "LB-512 42"));
        idle();
        Intent open = screen.getNextStartedActivity();
        assertEquals(SensorActivity.class.getName(), open.getComponent().getClassName());
        // The "data" extra carries the device as JSON; an LB-512 with serial 42 decodes to id
        // 50000042.
        assertEquals(50000042, Json.Default.decodeFromString(Device.serializer(), open.getStringExtra("data")).deviceId);
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        MainActivity activity = open();
        ShadowActivity screen = shadowOf(activity);
        // Parallel arrays of equal length: item i must open screens[i], and privacy and about both
        // open HelpActivity.
        int[] items = {ViewIds.nav_devices, ViewIds.nav_archive_data, ViewIds.nav_settings, ViewIds.nav_alarms, ViewIds.nav_reports,
                ViewIds.nav_privacy, ViewIds.nav_info, ViewIds.nav_about_app, ViewIds.nav_instruction, ViewIds.nav_contact};
        Class<?>[] screens = {DevicesActivity.class, GraphActivity.class, SettingsActivity.class, AlarmsActivity.class, ReportsActivity.class,
                HelpActivity.class, StatusActivity.class, HelpActivity.class, HelpListActivity.class, ContactActivity.class};
        for (int i = 0; i < items.length; i++) {
            activity.binding.navView.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), screen.getNextStartedActivity().getComponent().getClassName());
        }
        // This item goes through the options menu with clickMenuItem, not through the drawer.
        screen.clickMenuItem(ViewIds.nav_lbx);
        assertEquals(StatusActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
    }

    /** A permission request that the user interrupts comes back with empty results: nothing opens. */
    @Test
    public void interruptedPermissionRequestsAreIgnored() {
        MainActivity activity = open();
        // Empty permission and result arrays for request codes 1 and 2 must start nothing.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        activity.onRequestPermissionsResult(2, new String[0], new int[0]);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void settingsOpenOnlyWithTheRightPassword() {
        new PasswordManager(app).setPassword("1234");
        MainActivity activity = open();
        ShadowActivity screen = shadowOf(activity);
        // A wrong password first, then the right one, so only the second attempt may open
        // settings.
        for (String typed : new String[]{"0000", "1234"}) {
            activity.binding.navView.getMenu().performIdentifierAction(ViewIds.nav_settings, 0);
            idle();
            ((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText(typed);
            clickDialog(Dialog.BUTTON_POSITIVE);
        }
        assertEquals(SettingsActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        // The wrong attempt started nothing, so no further activity is queued.
        assertNull(screen.getNextStartedActivity());
    }

    @Test
    public void logItemMailsTheZippedLogs() {
        // Writes a log entry so there is a log to zip.
        Logger.log("main screen test");
        Intent mail = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("message/rfc822");
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        // A fake mail app is registered so the package manager resolves the ACTION_SEND_MULTIPLE
        // intent of type message/rfc822.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        MainActivity activity = open();
        activity.binding.navView.getMenu().performIdentifierAction(ViewIds.nav_log, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        // One attachment, and the zip behind it in the files folder under temp/logs.zip is not
        // empty.
        assertEquals(1, sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertTrue(new File(app.getFilesDir(), "temp/logs.zip").length() > 0);
    }

    @Test
    public void startAndStopReachTheService() {
        MainActivity activity = open();
        activity.binding.content.buttonStart.performClick();
        // The start intent carries the logging start time under "timestampStart".
        assertTrue(sent("start").hasExtra("timestampStart"));
        // Stop comes from the drawer, while alarm-off comes from its own button on the main
        // content.
        activity.binding.navView.getMenu().performIdentifierAction(ViewIds.nav_stop, 0);
        assertNotNull(sent("stop"));
        activity.binding.content.buttonAlarmOff.performClick();
        assertNotNull(sent("alarm-off"));
    }
}
