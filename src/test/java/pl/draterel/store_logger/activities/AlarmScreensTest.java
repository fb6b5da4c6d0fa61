/*
 * Drives the alarm settings screen and the recipients screen under Robolectric by clicking their
 * views. It then reads back what was stored through fresh AlarmConfig and AlarmNotifier objects
 * rather than through the screens. Each test builds its own activity. The two alarm tests lay the
 * RecyclerView out by hand so its rows exist. The sound test then sends alarms through a new
 * notifier and checks its sound pool after draining the main looper.
 */
package pl.draterel.store_logger.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.draterel.store_logger.R;
import unnamed.AlarmConfig;
import unnamed.AlarmNotifier;
import unnamed.Device;
import unnamed.SettingsManager;

/** The alarm settings screen and the recipients screen, through their views. */
@RunWith(RobolectricTestRunner.class)
public class AlarmScreensTest {
    /**
     * One application context for every test, so the reads below see the same preferences the
     * screens write.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void switchesAndDelayAreSaved() {
        AlarmsActivity activity = Robolectric.buildActivity(AlarmsActivity.class).setup().visible().get();
        RecyclerView list = activity.findViewById(R.id.recyclerViewAlarms);
        // A RecyclerView creates its rows only on layout, so it is given a 1000 by 3000 pixel box
        // here; without it getChildAt(0) returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        // first row: the temperature alarm (type 0)
        View row = list.getChildAt(0);
        ((CheckBox) row.findViewById(R.id.checkBoxEnableAlarm)).performClick();
        ((CheckBox) row.findViewById(R.id.checkBoxSmsAlarm)).performClick();
        // e-mail needs the server settings, so the box springs back and nothing is stored for it
        ((CheckBox) row.findViewById(R.id.checkBoxEmailAlarm)).performClick();
        // A new AlarmConfig for type 0 reads the stored values back, so these assertions check
        // what was saved, not the state of the checkboxes.
        AlarmConfig temperature = new AlarmConfig(app, 0);
        assertTrue(temperature.enabled);
        assertTrue(temperature.smsEnabled);
        assertFalse(temperature.emailEnabled);
        // Type 7 was never touched and stays disabled, so the clicks above changed only the first
        // row's alarm.
        assertFalse(new AlarmConfig(app, 7).enabled);

        // The delay field and its save button sit outside the list and are found on the activity
        // itself.
        EditText delay = activity.findViewById(R.id.editTextAlarmDelay);
        View save = activity.findViewById(R.id.buttonAlarmDelaySave);
        delay.setText("15");
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        assertEquals(15, AlarmNotifier.getDelay(app));
        // 301 is refused: the stored delay keeps the 15 saved before.
        delay.setText("301");
        save.performClick();
        assertEquals(15, AlarmNotifier.getDelay(app));
    }

    /** Humidity alarm on with its Sound box off: no sound; the temperature alarm with Sound on: the sound. */
    @Test
    public void soundPlaysOnlyWhereItsBoxIsTicked() {
        AlarmsActivity activity = Robolectric.buildActivity(AlarmsActivity.class).setup().visible().get();
        RecyclerView list = activity.findViewById(R.id.recyclerViewAlarms);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        ((CheckBox) list.getChildAt(0).findViewById(R.id.checkBoxEnableAlarm)).performClick();
        ((CheckBox) list.getChildAt(0).findViewById(R.id.checkBoxSoundAlarm)).performClick();
        ((CheckBox) list.getChildAt(1).findViewById(R.id.checkBoxEnableAlarm)).performClick();
        // A zero delay is written straight into the "alarms" preferences so the notifications
        // below act within the idle calls instead of waiting.
        app.getSharedPreferences("alarms", 0).edit().putInt("delay", 0).commit();
        AlarmNotifier notifier = new AlarmNotifier(app, new SettingsManager(app));
        Device fridge = new Device();
        fridge.name = "Fridge";
        // The third argument picks the alarm by row: 1 is the second row, enabled with its Sound
        // box left off.
        notifier.notifyOn(fridge, "Shop", 1, 0);
        // Idling runs the work the notifier posted to the main looper before the sound pool is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(notifier.soundPool).wasResourcePlayed(R.raw.alarm));
        // Type 0 is the first row, with both Enable and Sound ticked, so now the alarm resource
        // must have played.
        notifier.notifyOn(fridge, "Shop", 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(notifier.soundPool).wasResourcePlayed(R.raw.alarm));
    }

    @Test
    public void recipientsAreSavedAndABadNumberRefused() {
        ReciversActivity activity = Robolectric.buildActivity(ReciversActivity.class).setup().get();
        EditText sms1 = activity.findViewById(R.id.editTextSMS1);
        EditText sms2 = activity.findViewById(R.id.editTextSMS2);
        // A valid number goes in the first SMS field and letters in the second, so one save meets
        // one good and one bad value.
        sms1.setText("+48123456789");
        sms2.setText("12ab");
        ((EditText) activity.findViewById(R.id.editTextEmail1)).setText("boss@example.com");
        activity.findViewById(R.id.buttonReceiverSave).performClick();
        // The bad number leaves an error on its field and the screen stays open.
        assertNotNull(sms2.getError());
        assertFalse(activity.isFinishing());
        // The same notifier is asked again after the second save and then returns the new values,
        // so getReceivers reads storage on each call.
        AlarmNotifier store = new AlarmNotifier(app, new SettingsManager(app));
        // A refused save stores nothing, not even the valid first number: SMS slot 0 stays empty.
        assertEquals("", store.getReceivers(0)[0]);

        // An empty second field is accepted, so the same save now passes and the screen finishes.
        sms2.setText("");
        activity.findViewById(R.id.buttonReceiverSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Receivers list 0 holds the SMS numbers and list 1 the e-mail addresses, each in the
        // order of their fields.
        assertEquals("+48123456789", store.getReceivers(0)[0]);
        assertEquals("boss@example.com", store.getReceivers(1)[0]);
    }
}
