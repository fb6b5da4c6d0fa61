package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/** The app password (its SHA-1) that guards settings, alarms and device blocking; kept with the settings. */
public class PasswordManager {
    public final SharedPreferences prefs;

    public PasswordManager(Context context) {
        prefs = context.getSharedPreferences(SettingsManager.getPrefsName(), Context.MODE_PRIVATE);
    }

    public boolean hasPassword() {
        return !TextUtils.isEmpty(getPassword());
    }

    public String getPassword() {
        return prefs.getString("password", "");
    }

    public void setPassword(String password) {
        prefs.edit().putString("password", AppUtils.sha1Hex(password)).apply();
    }

    public void removePassword() {
        prefs.edit().remove("password").apply();
    }
}
