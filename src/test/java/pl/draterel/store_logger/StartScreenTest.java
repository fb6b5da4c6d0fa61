/*
 * Tests the launch screen and the app-wide setup under Robolectric. The screen's buttons are found
 * by position among the version label's siblings. Each click's started intent is taken from the
 * shadow and used to build the target activity, so a screen that crashes on opening fails the
 * test. Other tests cover the close confirmation stopping the service, a help page loading its
 * asset, injection into the application and a screen, and migration of an older preferences file
 * into the current settings.
 */
package pl.draterel.store_logger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import pl.draterel.store_logger.activities.ContactActivity;
import pl.draterel.store_logger.activities.DevicesActivity;
import pl.draterel.store_logger.activities.HelpActivity;
import pl.draterel.store_logger.activities.HelpListActivity;
import pl.draterel.store_logger.activities.MainActivity;
import pl.draterel.store_logger.activities.StartActivity;
import pl.draterel.store_logger.manager.StoreDataService;
import pl.draterel.store_logger.viewmodel.ConfigViewModel;
import unnamed.AppState;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    /** Clicks the launch screen's button at index and opens the screen it starts. */
    private static Intent click(StartActivity activity, int index) {
        // The buttons share a parent with the version label, so these indexes depend on the
        // layout's child order.
        ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.textViewStartVersion).getParent();
        buttons.getChildAt(index).performClick();
        // getNextStartedActivity removes the intent from the queue, so each click reads only its
        // own intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        try {
            // asSubclass throws if the named class is not an Activity; building it runs its setup.
            Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return intent;
    }

    @Test
    public void buttonsOpenTheirScreens() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The label's leading version must match versionParts checked in appAndScreensAreInjected.
        assertTrue(((TextView) activity.findViewById(R.id.textViewStartVersion)).getText().toString().startsWith("1.5.5"));
        Intent start = click(activity, 2);
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(HelpListActivity.class.getName(), click(activity, 3).getComponent().getClassName());
        Intent about = click(activity, 4);
        assertEquals(HelpActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("about_app.html", about.getStringExtra("file"));
        assertEquals("privacy.html", click(activity, 5).getStringExtra("file"));
        assertEquals(ContactActivity.class.getName(), click(activity, 6).getComponent().getClassName());
    }

    @Test
    public void closeStopsTheServiceAfterConfirmWhileLogging() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // currentStatus is static, so a running state set here is what makes closing ask for
        // confirmation; the finally block resets it to null for other tests.
        MainActivity.currentStatus = new AppState();
        MainActivity.currentStatus.running = true;
        try {
            ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.textViewStartVersion).getParent();
            buttons.getChildAt(7).performClick();
            ShadowLooper.idleMainLooper();
            // Before confirmation, no service command has been sent.
            assertNull(shadowOf(activity).getNextStartedService());
            androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment)
                    activity.getSupportFragmentManager().findFragmentByTag("Dialog");
            ((android.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent stop = shadowOf(activity).getNextStartedService();
            assertEquals(StoreDataService.class.getName(), stop.getComponent().getClassName());
            assertEquals("stop", stop.getStringExtra("command"));
            // After sending "stop", the launch screen finishes itself.
            assertTrue(activity.isFinishing());
        } finally {
            MainActivity.currentStatus = null;
        }
    }

    @Test
    public void helpPageShowsItsAsset() {
        HelpListActivity list = Robolectric.buildActivity(HelpListActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.listViewHelp);
        // Clicking needs laid-out children; setup() has laid out the list, so child 0 is the first
        // help entry.
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        Intent page = shadowOf(list).getNextStartedActivity();
        assertEquals("help1.html", page.getStringExtra("file"));
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, page).setup().get();
        // The page's HTML asset is shown as text, and the title comes from main_instruction.
        assertTrue(((TextView) help.findViewById(R.id.textViewHelp)).getText().toString().contains("Getting started"));
        assertEquals(list.getString(R.string.main_instruction), help.getTitle().toString());
    }

    @Test
    public void appAndScreensAreInjected() {
        StoreLoggerApplication app = (StoreLoggerApplication) RuntimeEnvironment.getApplication();
        assertArrayEquals(new int[]{1, 5, 5}, StoreLoggerApplication.versionParts);
        // The "general" channel made at app start is also the one the logging service's foreground
        // notification uses.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("general"));
        assertTrue(new File(app.getFilesDir(), "Logs").isDirectory());
        DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        // assertSame requires the screen to receive the application's own database helper
        // instance, not a copy.
        assertSame(app.dataDBHelper, devices.dataDBHelper);
        assertNotNull(devices.settingManager);
        assertNotNull(new androidx.lifecycle.ViewModelProvider(devices).get(ConfigViewModel.class).getCarName());
    }

    @Test
    public void startMovesAnOldSettingsFileIntoTheSettings() {
        StoreLoggerApplication app = (StoreLoggerApplication) RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the second onCreate call below sees the older file's
        // entry and moves it into SettingsManager.
        app.getSharedPreferences("a1b", 0).edit().putString("ipLBX", "127.0.0.1").commit();
        app.onCreate();
        assertEquals("127.0.0.1", new unnamed.SettingsManager(app).ipLbx);
    }
}
