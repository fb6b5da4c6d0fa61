/*
 * Drives StoreDataService through startCommand intents, with simulated BLE sensors and local mail
 * and upload servers. Results are read from three places: local broadcasts gathered in broadcasts,
 * the latest AppState published through StatusHub, and records in SensorDatabase. setUp registers
 * two sensors in both the database and the settings, then creates the service without starting it.
 * Each test sends "start" before any sensor advertises. tearDown destroys the service and clears
 * SensorDatabase's static maps.
 */
package pl.draterel.store_logger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.speech.tts.TextToSpeech;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.internal.telephony.ISms;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import pl.draterel.store_logger.manager.StoreDataService;
import standin.LbxServer;
import standin.BleSensor;
import kotlinx.serialization.json.Json;
import unnamed.AlarmConfig;
import unnamed.AlarmConfig2;
import unnamed.AppState;
import unnamed.AppStateListener;
import unnamed.Device;
import unnamed.InputConfig;
import unnamed.SensorDatabase;
import unnamed.SensorRecord;
import unnamed.SettingsManager;
import unnamed.StatusHub;

/** The logging service as the screens drive it: commands, readings, alarm notices and the LBX upload. */
@RunWith(RobolectricTestRunner.class)
public class StoreDataServiceTest {
    /**
     * A single Robolectric application backs the database, the settings and the broadcast manager,
     * so all of them see the same storage.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every local broadcast, in arrival order; commands() and last() filter this list.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keeps only the most recent AppState; state stays null until the service first publishes one.
     */
    final AppStateListener listener = s -> state = s;
    AppState state;
    ServiceController<StoreDataService> service;
    SensorDatabase db;
    /**
     * A sensor's number (4660 here) is the device key that device() looks up.
     */
    BleSensor fridge = new BleSensor("LB-511", 4660, "00:11:22:33:44:01", "Fridge");
    BleSensor store = new BleSensor("LB-512", 4661, "00:11:22:33:44:02", "Store");

    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        // One receiver is registered for each action, so every action lands in the same list.
        for (String action : new String[]{"event-data", "event-lbx", "event-archive", "event-change-password", "event-refresh-logs", "event-close", "close-logger"}) {
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(action));
        }
        StatusHub.getInstance().addListener(listener);
        // Cleared before the test too, so no timestamp from another test class carries over.
        SensorDatabase.lastTimestamps.clear();
        db = new SensorDatabase(app);
        fridge.temperature = 5f;
        fridge.humidity = 45.5f;
        store.temperature = 18f;
        store.pressure = 1013.2f;
        // Each sensor starts inside its limits: the fridge's 5 is within 2..8 and the store's 18
        // is within 10..25.
        register(fridge, 2, 8);
        register(store, 10, 25);
        // create() only; the service starts nothing until a command arrives.
        service = Robolectric.buildService(StoreDataService.class).create();
    }

    @After
    public void tearDown() {
        StatusHub.getInstance().removeListener(listener);
        service.destroy();
        // SensorDatabase's caches are static: leave none of these sensors behind for other tests
        SensorDatabase.lastTimestamps.clear();
        SensorDatabase.removedFlags.clear();
    }

    /** Adds a sensor as the main screen's search does: its parsed advertisement saved with a name and limits (probes too). */
    void register(BleSensor sensor, float min, float max) {
        // The scan entry is parsed from the sensor's own payload and MAC with an RSSI of -60; the
        // boolean is false only for the "LB-518" model string.
        InputConfig config = InputConfig.Companion.parseScan(sensor.payload(), BluetoothAdapter.getDefaultAdapter().getRemoteDevice(sensor.mac), -60, !sensor.model.equals("LB-518"), null);
        config.deviceName = sensor.name;
        // The probe's limits are set equal to the internal ones, so a probe sensor alarms at the
        // same values.
        config.minTemperature = config.minExtTemperature1 = min;
        config.maxTemperature = config.maxExtTemperature1 = max;
        config.minHumidity = 0;
        config.maxHumidity = 100;
        config.minPressure = 900;
        config.maxPressure = 1100;
        db.saveDevice(config);
        // The sensor is stored both in the device table and in the settings; the service reads it
        // from both.
        new SettingsManager(app).saveDevice(config.sensorId);
    }

    /**
     * extras are key/value pairs: command("name", "name", "Warehouse") puts name=Warehouse. An odd
     * count throws ArrayIndexOutOfBoundsException.
     */
    void command(String command, String... extras) {
        Intent intent = new Intent(app, StoreDataService.class).putExtra("command", command);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // Delivered with start id 1, then the main looper is drained so posted work and broadcasts
        // finish before any assertion.
        service.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the "command" extra of each matching broadcast in arrival order; a broadcast without
     * one adds null.
     */
    List<String> commands(String action) {
        List<String> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                result.add(intent.getStringExtra("command"));
            }
        }
        return result;
    }

    /**
     * Values are stored in tenths as integers: 5.0 gives 50, 45.5 gives 455 and 1013.2 gives
     * 10132. get(0) requires at least one record to exist.
     */
    int latest(String name, int id, int inputType) {
        return ((SensorRecord) db.getLatestRecords(name, id, inputType, 10).get(0)).value;
    }

    /**
     * Returns null when the key is absent, which the block test relies on; state must already be
     * set, or this throws.
     */
    Device device(int number) {
        for (Device device : state.getDevices()) {
            if (device.getDeviceKey() == number) return device;
        }
        return null;
    }

    /** Start, two sensors' readings (stored, on the grid's status), the counters and stop; no LBX settings: no upload. */
    @Test
    public void logsTheRegisteredSensorsAndAnswersCommands() {
        command("start", "car", "", "route", "", "courier", "");
        assertTrue(state.running);
        // No upload address is set yet, so syncing is off.
        assertTrue(state.isSyncDisabled());
        assertEquals("general", shadowOf(service.get()).getLastForegroundNotification().getChannelId());

        assertEquals(1, fridge.advertise());
        store.advertise();
        // Runs the scan results posted by the advertisements before the database is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50, latest("Fridge", 4660, 1));
        assertEquals(455, latest("Fridge", 4660, 3));
        // The store's pressure is looked up under 50004661, not under the sensor number 4661.
        assertEquals(10132, latest("Store", 50004661, 4));
        assertEquals(5f, device(4660).getTemperature(), 0.01f);
        assertEquals(1013.2f, device(4661).getPressure(), 0.01f);
        assertTrue(commands("event-refresh-logs").size() >= 2);

        // The sensor screen's edit: name and limits kept in the device table and used for the next readings.
        AlarmConfig2 config = new AlarmConfig2();
        config.setDeviceId(4660);
        config.setName("Cold room");
        config.setAlarmTemperatureLow(0);
        config.setAlarmTemperatureHigh(4);
        config.setAlarmHumidityHigh(100);
        // The edit reaches the service as AlarmConfig2 JSON in the "config" extra, encoded with
        // its kotlinx serializer.
        command("new-config", "config", Json.Default.encodeToString(AlarmConfig2.serializer(), config));
        assertEquals("Cold room", db.findDeviceById(4660).deviceName);
        assertEquals("Cold room", device(4660).name);
        // The new high limit of 4 puts the current 5 out of range at once, with no new reading.
        assertTrue(device(4660).isTempOutOfRange());

        int configId = StoreDataService.Companion.getConfigId();
        int logId = StoreDataService.Companion.getLogId();
        command("configId");
        command("logId");
        assertEquals(configId + 1, StoreDataService.Companion.getConfigId());
        // "configId" raises the config counter by one; "logId" copies the current log id into
        // oldLogId.
        assertEquals(logId, StoreDataService.Companion.getOldLogId());

        // A sensor blocked on the devices screen leaves the scan.
        db.removeDevice(db.findDeviceById(4660));
        // The sensor is removed from the table first; "block" then makes the service drop it from
        // the published devices.
        command("block");
        assertNull(device(4660));

        command("getArchiveData");
        // With no upload server configured, the archive request answers "error".
        assertEquals("error", commands("event-archive").get(0));

        command("stop");
        assertFalse(state.running);
        // Across the whole test, only start and stop sent event-data commands.
        assertEquals(List.of("start-ending", "end-ending"), commands("event-data"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** The sensor screen's interval outlives a restart of logging; a sensor never set keeps 60 s. */
    @Test
    public void sensorKeepsItsIntervalWhenLoggingRestarts() {
        command("start");
        AlarmConfig2 config = new AlarmConfig2();
        config.setDeviceId(4660);
        config.setName("Fridge");
        config.setSaveInterval(1800);
        command("new-config", "config", Json.Default.encodeToString(AlarmConfig2.serializer(), config));
        // Stopping and starting again rebuilds the device list; the 1800 s interval must come back
        // from the stored config.
        command("stop");
        command("start");
        fridge.advertise();
        store.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1800, device(4660).saveInterval);
        assertEquals(60, device(4661).saveInterval);
    }

    /** A legacy LB-518, whose advertisement has no time: its reading is kept at the time it was received. */
    @Test
    public void legacySensorIsLoggedAtTheTimeOfItsReading() {
        BleSensor cellar = new BleSensor("LB-518", 1234, "00:11:22:33:44:03", "Cellar");
        cellar.temperature = 12.5f;
        cellar.humidity = 60f;
        register(cellar, 2, 20);
        command("start");
        cellar.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12.5f, device(1234).getTemperature(), 0.01f);
        // lastReadTimestamp is in seconds and must lie within 5 s of the time the reading arrived.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - device(1234).lastReadTimestamp) < 5);
    }

    /** A reading past its limit: SMS, e-mail and speech after the delay; the "off" notice when the reading is back. */
    @Test
    public void alarmNoticesAfterTheDelayAndWhenItEnds() throws Exception {
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        // These credentials match emailUser and emailPassword set on the service below.
        mail.setUser("logger@localhost", "logger", "secret");
        mail.start();
        try {
            shadowOf(app).grantPermissions("android.permission.SEND_SMS");
            // Robolectric has no SMS service, which SmsManager.divideMessage asks for the subscription: a do-nothing one.
            ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
                @Override
                public IBinder asBinder() {
                    return new Binder();
                }
            });
            // An alarm delay of 1, which the test later lets pass by advancing the clock one
            // minute.
            app.getSharedPreferences("alarms", 0).edit().putInt("delay", 1).commit();
            app.getSharedPreferences("receivers0", 0).edit().putString("receivers", "600100200;").commit();
            app.getSharedPreferences("receivers1", 0).edit().putString("receivers", "boss@localhost;").commit();
            // Alarm config 0 is enabled with all three notices (SMS, e-mail and speech) and then
            // saved.
            AlarmConfig config = new AlarmConfig(app, 0);
            config.enabled = config.smsEnabled = config.emailEnabled = config.ttsEnabled = true;
            config.save();
            // These settings go to the running service's own SettingsManager without being saved,
            // so only this instance uses them.
            StoreDataService logger = service.get();
            logger.settingsManager.name = "Shop";
            logger.settingsManager.emailServer = "127.0.0.1";
            logger.settingsManager.emailPort = String.valueOf(mail.getSmtp().getPort());
            logger.settingsManager.emailSecurity = "0";
            logger.settingsManager.emailUser = "logger";
            logger.settingsManager.emailPassword = "secret";
            BleSensor probe = new BleSensor("LB-509", 4663, "00:11:22:33:44:04", "Cellar");
            probe.ext1 = 5f;
            register(probe, 2, 8);
            command("start");

            // 12 is above the fridge's limit of 8, so the alarm starts at once, but the notices
            // wait for the delay.
            fridge.temperature = 12f;
            fridge.advertise();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(state.hasAlarm());
            assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());

            // idleFor moves the clock forward one minute and runs the tasks that fall due.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
            String sms = waitForSms(null);
            assertTrue(sms, sms.startsWith("Shop\n") && sms.contains("Fridge: temperature out of range 12"));
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            assertTrue(shadowOf(tts).getLastSpokenText().startsWith("Fridge: temperature out of range 12"));
            // The counts are cumulative: 1, then 2 and 3 messages in total.
            assertTrue(mail.waitForIncomingEmail(20000, 1));
            assertEquals("Store Logger alarm: [Shop] Temperature alarm", mail.getReceivedMessages()[0].getSubject());

            fridge.temperature = 5f;
            // The same sensor advertises again, so its remembered timestamps are cleared first.
            SensorDatabase.lastTimestamps.clear();
            fridge.advertise();
            shadowOf(Looper.getMainLooper()).idle();
            // Waits for an SMS whose text differs from the alarm text.
            String off = waitForSms(sms);
            assertTrue(off.contains("Fridge: temperature back in range"));
            assertEquals("Fridge: temperature back in range", shadowOf(tts).getLastSpokenText());
            assertTrue(mail.waitForIncomingEmail(20000, 2));

            // Clears the alarm state by command, before the probe part of the test begins.
            command("alarm-off");
            assertFalse(state.hasAlarm());

            // an LB-509's probe takes the temperature alarm's switches, with the probe's own messages
            probe.ext1 = 12f;
            probe.advertise();
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
            String probeSms = waitForSms(off);
            assertTrue(probeSms, probeSms.contains("Cellar: probe 1 temperature out of range 12"));
            assertTrue(mail.waitForIncomingEmail(20000, 3));
            probe.ext1 = 5f;
            SensorDatabase.lastTimestamps.clear();
            probe.advertise();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(waitForSms(probeSms).contains("Cellar: probe 1 temperature back in range"));
        } finally {
            mail.stop();
        }
    }

    /**
     * Polls up to 400 × 50 ms, which is 20 s, because the SMS is sent off the test thread. It
     * returns previous if nothing new arrives, which makes the caller's check fail.
     */
    String waitForSms(String previous) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            Object params = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
            if (params != null) {
                // The message can be split into parts, so they are joined back into one text.
                String text = String.join("", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts());
                if (!text.equals(previous)) return text;
            }
            Thread.sleep(50);
        }
        return previous;
    }

    /** With the stand-in LBX server: the data frame with the readings, the server's requests answered, sleep. */
    @Test
    public void uploadsToTheLbxServer() throws Exception {
        // The server binds a port that freePort found free a moment earlier.
        try (LbxServer server = new LbxServer(freePort(), 0x81, 0x82, 0x85, 0x86)) {
            service.get().settingsManager.ipLbx = "127.0.0.1";
            service.get().settingsManager.portLbx = String.valueOf(server.socket.getLocalPort());
            command("start");
            assertFalse(state.isSyncDisabled());
            // The list is counted from the first frame, as indexes 5 and 9 after the second wait
            // show.
            List<byte[]> frames = server.await(5, 20000);
            assertEquals(0x07, frames.get(0)[1]);
            // header: "SL", then the app's version 1.5.5
            assertArrayEquals(new byte[]{'S', 'L', 15, 9, 16, 1, 5, 5}, Arrays.copyOfRange(frames.get(0), 7, 15));
            assertEquals('A', frames.get(1)[0]);
            assertEquals((byte) 0x81, frames.get(1)[1]);
            assertEquals((byte) 0x82, frames.get(2)[1]);
            assertEquals((byte) 0x85, frames.get(3)[1]);
            // every server packet, the closing sleep included, reports the link
            for (int i = 0; i < 400 && commands("event-data").size() < 5; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }

            fridge.advertise();
            store.advertise();
            command("name", "name", "Warehouse");
            command("sendToLBX", "action", "getConfigFromLbx");
            frames = server.await(10, 20000);
            byte[] data = frames.get(5);
            // body: config id, then one 16-bit word each of alarm, error and alt-temperature bits, then the values (tenths, LE)
            int values = LbxServer.bodyOffset(data) + 8;
            // Little-endian with the low byte masked: 50 arrives as 0x32 0x00. Leaving the high
            // byte unmasked keeps the sign for negative values.
            assertEquals(50, (data[values] & 0xFF) | data[values + 1] << 8);
            assertEquals(455, (data[values + 2] & 0xFF) | data[values + 3] << 8);
            byte[] name = frames.get(9);
            // "Warehouse" takes 9 bytes in UTF-8.
            assertEquals("Warehouse", new String(name, LbxServer.bodyOffset(name), 9, "UTF-8"));
            assertEquals(0, server.rejected);

            Intent lbx = null;
            // Polls until an event-lbx broadcast arrives, idling the looper so it is delivered.
            for (int i = 0; i < 400 && lbx == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                lbx = last("event-lbx");
            }
            assertEquals("getConfigFromLbx", lbx.getStringExtra("action"));
            assertFalse(lbx.hasExtra("error"));
            assertTrue(state.isLbxLinked());
            assertTrue(last("event-data").getBooleanExtra("lbxConnected", false));
        }
    }

    Intent last(String action) {
        // Returns the latest broadcast with the action, or null if there is none.
        Intent last = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) last = intent;
        }
        return last;
    }

    static int freePort() throws Exception {
        // Binding port 0 makes the system pick a free UDP port; the socket is closed so the server
        // can bind that port.
        try (java.net.DatagramSocket socket = new java.net.DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
