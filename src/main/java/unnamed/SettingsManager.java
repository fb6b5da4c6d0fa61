/*
 * Keeps the application's settings as public fields loaded from the "SettingManager" preferences
 * file when constructed; changes to the fields, made directly or through importFromJson, stay in
 * memory until save() writes them back. exportToJson and importFromJson move the same settings
 * through a JSON object tagged "app": "SL", passing proxy and email credentials through
 * BeaconUtils encryption and decryption. A second preferences file, "bleDevices", records device
 * ids by key and is read and written directly, apart from save(). equals compares setting values,
 * not the preference handles.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings manager
 */
public class SettingsManager {
    /**
     * Backing file for the settings fields; read once in the constructor and written by save().
     */
    public final SharedPreferences settingsPrefs;
    /**
     * Holds one "device_<id>" entry per remembered device.
     */
    public final SharedPreferences bleDevicesPrefs;

    /**
     * clearEnable and clearDays together drive getClearIntervalDays.
     */
    public boolean clearEnable;
    public int clearDays;
    public String port;
    public String proxyLogin;
    public String proxyPassword;
    public String ipLbx;
    public String portLbx;
    public String emailServer;
    public String emailPort;
    public String emailSecurity;
    /**
     * Stored and exported as an int, while the other email settings are strings.
     */
    public int emailTlsVersion;
    public String emailUser;
    public String emailPassword;
    public String name;
    public String guid;
    public int recordingType;
    /**
     * number of points per sensor
     */
    public int pointsForSensor;
    public int dataFromLbx;
    public int hideNearby;
    public int autoSearch;

    /**
     * Create settings
     */
    public SettingsManager(Context context) {
        // Each field is loaded once here; later writes to the file by other code do not reach this
        // instance.
        settingsPrefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        bleDevicesPrefs = context.getSharedPreferences("bleDevices", Context.MODE_PRIVATE);

        // read settings
        clearEnable = settingsPrefs.getBoolean("clearEnable", false);
        clearDays = settingsPrefs.getInt("clearDays", 0);
        port = settingsPrefs.getString("port", "2000");
        proxyLogin = settingsPrefs.getString("proxyLogin", "");
        proxyPassword = settingsPrefs.getString("proxyPassword", "");
        ipLbx = settingsPrefs.getString("ipLBX", "");
        portLbx = settingsPrefs.getString("portLBX", "");
        emailServer = settingsPrefs.getString("emailServer", "");
        emailPort = settingsPrefs.getString("emailPort", "");
        emailSecurity = settingsPrefs.getString("emailSecurity", "");
        emailTlsVersion = settingsPrefs.getInt("emailTLSVersion", 1);
        emailUser = settingsPrefs.getString("emailUser", "");
        emailPassword = settingsPrefs.getString("emailPassword", "");
        // Dashes are stripped on load, so a stored "ab-cd" becomes "abcd".
        guid = settingsPrefs.getString(PrefKeys.GUID, "").replace("-", "");
        name = settingsPrefs.getString("name", "");
        recordingType = settingsPrefs.getInt("recordingType", 0);
        pointsForSensor = settingsPrefs.getInt("pointsForSensor", 0);
        dataFromLbx = settingsPrefs.getInt("dataFromLbx", 0);
        hideNearby = settingsPrefs.getInt("hideNearby", 0);
        autoSearch = settingsPrefs.getInt("autoSearch", 1);
    }

    public static String getPrefsName() {
        return "SettingManager";
    }

    public static void saveGuid(Context context, String guid) {
        // Writes to a separate "GUID" file.
        SharedPreferences prefs = context.getSharedPreferences("GUID", Context.MODE_PRIVATE);
        // apply() returns before the write reaches disk.
        prefs.edit().putString(PrefKeys.GUID, guid).apply();
    }

    /**
     * Saves device data
     *
     * @param deviceId Device id
     */
    public void saveDevice(int deviceId) {
        SharedPreferences.Editor editor = bleDevicesPrefs.edit();
        // The value repeats the id; hasDevice and removeDevice look only at the key.
        editor.putInt("device_" + deviceId, deviceId);
        editor.apply();
    }

    /**
     * Import settings from json
     *
     * @param json Json string
     * @return true if settings imported normally
     */
    public boolean importFromJson(final String json) {
        JSONObject object;
        try {
            // On malformed JSON no field is changed and false is returned.
            object = new JSONObject(json);
        } catch (final JSONException ex) {
            Logger.error("Settings from json -> " + ex.getLocalizedMessage());
            return false;
        }

        // correct application
        if (object.optString("app", "").compareToIgnoreCase("SL") != 0) {
            // The check ignores case, so "sl" passes; a missing "app" key yields "" and is
            // rejected before any field is touched.
            return false;
        }

        // Keys absent from the JSON reset to the constructor's defaults, not to the current
        // values; guid is not imported, and nothing is persisted until save() runs.
        port = object.optString("port", "2000");
        // Credentials go through decrypt, the counterpart of the encryption in exportToJson.
        proxyLogin = decrypt(object.optString("proxyLogin", ""));
        proxyPassword = decrypt(object.optString("proxyPassword", ""));
        ipLbx = object.optString("ipLBX", "");
        portLbx = object.optString("portLBX", "");
        emailServer = object.optString("emailServer", "");
        emailPort = object.optString("emailPort", "");
        emailSecurity = object.optString("emailSecurity", "");
        emailTlsVersion = object.optInt("emailTLSVersion", 1);
        emailUser = decrypt(object.optString("emailUser", ""));
        emailPassword = decrypt(object.optString("emailPassword", ""));
        clearEnable = object.optBoolean("clearEnable", false);
        // The JSON key "clearValue" maps to clearDays, which preferences store under "clearDays".
        clearDays = object.optInt("clearValue", 0);
        name = object.optString("name", "");
        recordingType = object.optInt("recordingType", 0);
        pointsForSensor = object.optInt("pointsForSensor", 0);
        dataFromLbx = object.optInt("dataFromLbx", 0);
        hideNearby = object.optInt("hideNearby", 0);
        autoSearch = object.optInt("autoSearch", 1);

        return true;
    }

    // A missing credential stays empty; decrypt needs the "text:iv" form.
    private static String decrypt(String value) {
        return value.isEmpty() ? value : BeaconUtils.INSTANCE.decrypt(value);
    }

    public int getClearIntervalDays() {
        // Days until clearing: enabled with 30 gives 30; enabled with 0, or disabled, gives 20*365
        // = 7300.
        return clearEnable ? (clearDays > 0 ? clearDays : 20 * 365) : 20 * 365;
    }

    public int getGuidValue() {
        // Dashes are removed again because setGuid stores its argument unchanged.
        String value = guid.replace("-", "");
        // Empty gives 0; otherwise the digits must fit an int, or parseInt throws
        // NumberFormatException.
        return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        // Pattern-matching instanceof binds otherSm and returns false for null.
        if (!(other instanceof SettingsManager otherSm)) {
            return false;
        }

        if (clearEnable != otherSm.clearEnable) {
            return false;
        }

        if (clearDays != otherSm.clearDays) {
            return false;
        }

        if (!Objects.equals(port, otherSm.port)) {
            return false;
        }

        if (!Objects.equals(proxyLogin, otherSm.proxyLogin)) {
            return false;
        }

        if (!Objects.equals(proxyPassword, otherSm.proxyPassword)) {
            return false;
        }

        if (!Objects.equals(ipLbx, otherSm.ipLbx)) {
            return false;
        }

        if (!Objects.equals(portLbx, otherSm.portLbx)) {
            return false;
        }

        if (!Objects.equals(emailServer, otherSm.emailServer)) {
            return false;
        }

        if (!Objects.equals(emailPort, otherSm.emailPort)) {
            return false;
        }

        String thisSecurity = emailSecurity;
        // An empty emailSecurity compares as "0", so "" and "0" count as equal.
        if (TextUtils.equals(thisSecurity, "")) {
            thisSecurity = "0";
        }

        String otherSecurity = otherSm.emailSecurity;
        if (TextUtils.equals(otherSecurity, "")) {
            otherSecurity = "0";
        }

        if (otherSm.emailTlsVersion != emailTlsVersion) {
            return false;
        }

        if (!Objects.equals(thisSecurity, otherSecurity)) {
            return false;
        }

        if (!Objects.equals(emailUser, otherSm.emailUser)) {
            return false;
        }

        if (!Objects.equals(name, otherSm.name)) {
            return false;
        }

        if (recordingType != otherSm.recordingType) {
            return false;
        }

        if (pointsForSensor != otherSm.pointsForSensor) {
            return false;
        }

        if (dataFromLbx != otherSm.dataFromLbx) {
            return false;
        }

        if (hideNearby != otherSm.hideNearby) {
            return false;
        }

        if (autoSearch != otherSm.autoSearch) {
            return false;
        }

        // guid and the two preference handles take no part in equality.
        if (!Objects.equals(emailPassword, otherSm.emailPassword)) {
            return false;
        }

        return true;
    }

    /**
     * Checks that device id added
     *
     * @param deviceId Device id
     * @return true if present
     */
    public boolean hasDevice(int deviceId) {
        // Only the key is checked, so any stored value counts as present.
        return bleDevicesPrefs.contains("device_" + deviceId);
    }

    /**
     * @return true if name present
     */
    public boolean hasName() {
        // TextUtils.isEmpty treats null and "" alike.
        return !TextUtils.isEmpty(name);
    }

    /**
     * Removes device from saved state
     *
     * @param deviceId Device id
     */
    public void removeDevice(int deviceId) {
        SharedPreferences.Editor editor = bleDevicesPrefs.edit();
        editor.remove("device_" + deviceId);
        editor.apply();
    }

    /**
     * Save settings
     */
    public void save() {
        // Writes every settings field in one batch; apply() returns before the write reaches disk.
        SharedPreferences.Editor editor = settingsPrefs.edit();

        // save settings
        editor.putBoolean("clearEnable", clearEnable);
        editor.putInt("clearDays", clearDays);
        editor.putString("port", port);
        editor.putString("proxyLogin", proxyLogin);
        editor.putString("proxyPassword", proxyPassword);
        editor.putString("ipLBX", ipLbx);
        editor.putString("portLBX", portLbx);
        editor.putString("emailServer", emailServer);
        editor.putString("emailPort", emailPort);
        editor.putString("emailSecurity", emailSecurity);
        editor.putInt("emailTLSVersion", emailTlsVersion);
        editor.putString("emailUser", emailUser);
        editor.putString("emailPassword", emailPassword);
        editor.putString("name", name);
        editor.putString("guid", guid);
        editor.putInt("recordingType", recordingType);
        editor.putInt("pointsForSensor", pointsForSensor);
        editor.putInt("dataFromLbx", dataFromLbx);
        editor.putInt("hideNearby", hideNearby);
        editor.putInt("autoSearch", autoSearch);
        editor.apply();
    }

    /**
     * Stored as given, dashes included; getGuidValue strips them when reading.
     */
    public void setGuid(String guid) { this.guid = guid; }

    /**
     * Export settings to json string
     *
     * @return String
     */
    public String exportToJson() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Uses the keys importFromJson reads, plus "app": "SL" so its import check accepts the
        // result.
        JSONObject object = new JSONObject();
        try {
            object.put("app", "SL");
            object.put("port", port);
            // Exceptions from encrypt are not caught here and reach the caller.
            object.put("proxyLogin", BeaconUtils.INSTANCE.encrypt(proxyLogin));
            object.put("proxyPassword", BeaconUtils.INSTANCE.encrypt(proxyPassword));
            object.put("ipLBX", ipLbx);
            object.put("portLBX", portLbx);
            object.put("emailServer", emailServer);
            object.put("emailPort", emailPort);
            object.put("emailSecurity", emailSecurity);
            object.put("emailTLSVersion", emailTlsVersion);
            object.put("emailUser", BeaconUtils.INSTANCE.encrypt(emailUser));
            object.put("emailPassword", BeaconUtils.INSTANCE.encrypt(emailPassword));
            object.put("clearEnable", clearEnable);
            object.put("clearValue", clearDays);
            object.put("name", name);
            object.put("recordingType", recordingType);
            object.put("pointsForSensor", pointsForSensor);
            object.put("dataFromLbx", dataFromLbx);
            object.put("hideNearby", hideNearby);
            object.put("autoSearch", autoSearch);
        } catch (final JSONException ex) {
            Logger.error("Settings to json -> " + ex.getLocalizedMessage());
            // A failing put yields null rather than an exception.
            return null;
        }
        return object.toString();
    }
}
