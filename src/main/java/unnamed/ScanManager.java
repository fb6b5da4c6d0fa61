/*
 * Wraps the private "appPrefs" SharedPreferences for boolean flags. Reads default to false unless
 * a default is passed. Writes use apply, which saves to disk in the background while later reads
 * already see the new value.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/** The main screen's one-time flags (hints shown, dialogs hidden). */
public class ScanManager {
    public final SharedPreferences prefs;

    public ScanManager(Context context) {
        prefs = context.getSharedPreferences("appPrefs", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
