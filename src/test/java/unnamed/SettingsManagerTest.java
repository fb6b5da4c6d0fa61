/*
 * Checks that SettingsManager keeps its fields through save and a new instance on the same
 * context, and through exportToJson and importFromJson. It also covers how import handles missing
 * credentials, another app's file and text that is not JSON.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {
    @Test
    public void saveLoadAndJsonRoundTrip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SettingsManager settings = new SettingsManager(context);
        settings.ipLbx = "127.0.0.1";
        settings.portLbx = "19522";
        settings.emailUser = "logger";
        settings.emailPassword = "secret";
        settings.clearEnable = true;
        settings.clearDays = 30;
        // Dashes in the GUID are dropped when it is read as a number: 516-555-704 → 516555704.
        settings.setGuid("516-555-704");
        settings.save();

        SettingsManager loaded = new SettingsManager(context);
        assertEquals("127.0.0.1", loaded.ipLbx);
        assertEquals("secret", loaded.emailPassword);
        assertEquals(30, loaded.getClearIntervalDays());
        assertEquals(516555704, loaded.getGuidValue());

        String json = loaded.exportToJson();
        // The password does not appear as plain text in the export, yet the import below restores
        // it, so it travels in some other form.
        assertFalse(json.contains("secret"));
        loaded.ipLbx = "";
        loaded.emailPassword = "";
        assertTrue(loaded.importFromJson(json));
        assertEquals("127.0.0.1", loaded.ipLbx);
        assertEquals("19522", loaded.portLbx);
        assertEquals("logger", loaded.emailUser);
        assertEquals("secret", loaded.emailPassword);
    }

    @Test
    public void importWithoutCredentialsOrOfAnotherApp() {
        SettingsManager settings = new SettingsManager(RuntimeEnvironment.getApplication());
        settings.emailPassword = "secret";
        assertTrue(settings.importFromJson("{\"app\":\"SL\",\"ipLBX\":\"127.0.0.2\"}"));
        assertEquals("127.0.0.2", settings.ipLbx);
        // A file without credentials clears the stored password to empty rather than keeping it.
        assertEquals("", settings.emailPassword);
        assertFalse(settings.importFromJson("{\"app\":\"XX\",\"ipLBX\":\"127.0.0.3\"}"));
        assertFalse(settings.importFromJson("not json"));
        // Both rejected imports return false and leave the earlier value untouched.
        assertEquals("127.0.0.2", settings.ipLbx);
    }
}
