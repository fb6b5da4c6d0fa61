/*
 * Holds the app's settings (Wi-Fi, network, proxy, LBX address, email, data clearing and recording
 * options) as public fields. load fills an instance from a private SharedPreferences file, using a
 * default for each missing key. save writes the fields back and then deletes database rows older
 * than clearValue days. The class also travels between components as a Parcelable, and the Parcel
 * constructor must read the fields in exactly the order writeToParcel writes them. equals compares
 * most fields, but not clearValue or guid.
 */
package pl.draterel.store_logger.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Objects;

import unnamed.Constants;
import unnamed.DatabaseHelper;

public class SettingManager implements Parcelable {

    /**
     * Rebuilds instances through the Parcel constructor, so it depends on that constructor and
     * writeToParcel keeping the same field order.
     */
    public static final Creator<SettingManager> CREATOR = new Creator<SettingManager>() {
        public SettingManager createFromParcel(Parcel source) {
            return new SettingManager(source);
        }

        public SettingManager[] newArray(int size) {
            return new SettingManager[size];
        }
    };
    /**
     * Clearing periods in days, from 1 to 3650. load uses the last entry, 3650, as the default
     * clearValue, and the default clearType, 5, is the last index of this array.
     */
    public static int[] clearPeriods = {1, 7, 14, 30, 90, 3650};
    /**
     * The connection strings start as "" so a new instance never holds null here, while the email,
     * guid and name fields stay null until load or the Parcel constructor sets them.
     */
    public String ssid = "";
    public String password = "";
    public String ipAddress = "";
    public String gateway = "";
    public String port = "";
    public String proxyLogin = "";
    public String proxyPassword = "";
    public String ipLbx = "";
    public String portLbx = "";
    public String emailServer;
    public String emailPort;
    public String emailSecurity;
    public String emailUser;
    public String emailPassword;
    public int clearType;
    public int clearValue;
    public int moduleType;
    public String guid;
    public String name;
    public int recordingType;
    public int pointsForSensor;
    public int dataFromLbx;

    public int hideNearby;

    // Maps any stored value other than 0 to 1
    public static int toModuleType(int value) {

        // For example, stored values 2 or -1 fall to the default branch and become 1, so callers
        // only ever see 0 or 1.
        switch (value) {

            case 0:
                return 0;

            case 1:
            default:
                return 1;

        }

    }

    /**
     * Because the file name is the fully qualified class name, moving or renaming this class
     * switches to a new, empty preferences file, and load would then return only defaults.
     */
    public static String getPrefsName() {

        return SettingManager.class.getName();

    }

    /**
     * Always returns a new instance and never fails on missing keys, since each getter has a
     * default; the keys must stay identical to the ones save uses.
     */
    public static SettingManager load(Context context) {

        SharedPreferences s = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        SettingManager settingMgr = new SettingManager();
        settingMgr.clearType = s.getInt("clearType", 5);
        settingMgr.clearValue = s.getInt("clearValue", clearPeriods[clearPeriods.length - 1]);
        // Stored values are normalized, so a saved 7 loads as 1, and a missing key also gives 1.
        settingMgr.moduleType = toModuleType(s.getInt("moduleType", 1));
        settingMgr.ssid = s.getString("ssid", "");
        settingMgr.password = s.getString("password", "");
        settingMgr.ipAddress = s.getString("ip", "");
        settingMgr.gateway = s.getString("gateway", "");
        // The only connection string with a non-empty default: a fresh install gets port "2000".
        settingMgr.port = s.getString("port", "2000");
        settingMgr.proxyLogin = s.getString("proxyLogin", "");
        settingMgr.proxyPassword = s.getString("proxyPassword", "");
        settingMgr.ipLbx = s.getString("ipLBX", "");
        settingMgr.portLbx = s.getString("portLBX", "");
        settingMgr.emailServer = s.getString("emailServer", "");
        settingMgr.emailPort = s.getString("emailPort", "");
        settingMgr.emailSecurity = s.getString("emailSecurity", "");
        settingMgr.emailUser = s.getString("emailUser", "");
        settingMgr.emailPassword = s.getString("emailPassword", "");
        // Hyphens are removed, so a stored "ab-cd-ef" loads as "abcdef"; a missing key gives "".
        settingMgr.guid = s.getString(Constants.GUID_KEY, "").replace("-", "");
        settingMgr.name = s.getString("name", "");
        settingMgr.recordingType = s.getInt("recordingType", 0);
        settingMgr.pointsForSensor = s.getInt("pointsForSensor", 0);
        settingMgr.dataFromLbx = s.getInt("dataFromLbx", 0);
        settingMgr.hideNearby = s.getInt("hideNearby", 0);
        return settingMgr;

    }

    /**
     * Writes into a separate preferences file named "GUID", not the file that load reads, and
     * apply() commits asynchronously.
     */
    public static void saveGuid(Context context, String value) {

        SharedPreferences.Editor editor = context.getSharedPreferences("GUID", Context.MODE_PRIVATE).edit();

        editor.putString(Constants.GUID_KEY, value);
        editor.apply();

    }

    /**
     * Checks fields one at a time and returns false at the first mismatch. Two instances that
     * differ only in clearValue or guid still compare equal.
     */
    public boolean equals(Object obj) {

        if (this == obj) {

            return true;

        } else if (obj instanceof SettingManager) {

            SettingManager other = (SettingManager) obj;

            if (this.clearType != other.clearType) {

                return false;
            }

            if (this.moduleType != other.moduleType) {

                return false;
            }

            if (!Objects.equals(this.ssid, other.ssid)) {

                return false;
            }

            if (!Objects.equals(this.password, other.password)) {

                return false;
            }

            if (!Objects.equals(this.ipAddress, other.ipAddress)) {

                return false;
            }

            if (!Objects.equals(this.gateway, other.gateway)) {

                return false;
            }

            if (!Objects.equals(this.port, other.port)) {

                return false;
            }

            if (!Objects.equals(this.proxyLogin, other.proxyLogin)) {

                return false;
            }

            if (!Objects.equals(this.proxyPassword, other.proxyPassword)) {

                return false;
            }

            if (!Objects.equals(this.ipLbx, other.ipLbx)) {

                return false;
            }

            if (!Objects.equals(this.portLbx, other.portLbx)) {

                return false;
            }

            if (!Objects.equals(this.emailServer, other.emailServer)) {

                return false;
            }

            if (!Objects.equals(this.emailPort, other.emailPort)) {

                return false;
            }

            // Changes the other object: its empty emailSecurity becomes "0" before the comparison,
            // so "" on the other side matches "0" on this side, but not the reverse.
            if (TextUtils.equals(other.emailSecurity, "")) {

                other.emailSecurity = "0";
            }

            if (!Objects.equals(this.emailSecurity, other.emailSecurity)) {

                return false;
            }

            if (!Objects.equals(this.emailUser, other.emailUser)) {

                return false;
            }

            if (!Objects.equals(this.name, other.name)) {

                return false;
            }

            if (this.recordingType != other.recordingType) {

                return false;
            }

            if (this.pointsForSensor != other.pointsForSensor) {

                return false;
            }

            if (this.dataFromLbx != other.dataFromLbx) {

                return false;
            }

            if (this.hideNearby != other.hideNearby) {

                return false;
            }

            // Checked last; when every earlier check passes, the result depends only on
            // emailPassword.
            return Objects.equals(this.emailPassword, other.emailPassword);

        } else {

            return false;

        }

    }

    /**
     * Persists every field with apply(), which returns before the disk write finishes, and then
     * prunes old database rows on the calling thread.
     */
    public void save(Context context) {

        SharedPreferences.Editor editor = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE).edit();

        editor.putInt("clearType", this.clearType);
        // clearValue is stored as the number of days itself, not as an index into clearPeriods.
        editor.putInt("clearValue", this.clearValue);
        editor.putInt("moduleType", this.moduleType);
        editor.putString("ssid", this.ssid);
        editor.putString("password", this.password);
        editor.putString("ip", this.ipAddress);
        editor.putString("gateway", this.gateway);
        editor.putString("port", this.port);
        editor.putString("proxyLogin", this.proxyLogin);
        editor.putString("proxyPassword", this.proxyPassword);
        editor.putString("ipLBX", this.ipLbx);
        editor.putString("portLBX", this.portLbx);
        editor.putString("emailServer", this.emailServer);
        editor.putString("emailPort", this.emailPort);
        editor.putString("emailSecurity", this.emailSecurity);
        editor.putString("emailUser", this.emailUser);
        editor.putString("emailPassword", this.emailPassword);
        editor.putString("name", this.name);
        editor.putString("guid", this.guid);
        editor.putInt("recordingType", this.recordingType);
        editor.putInt("pointsForSensor", this.pointsForSensor);
        editor.putInt("dataFromLbx", this.dataFromLbx);
        editor.putInt("hideNearby", this.hideNearby);
        editor.apply();
        // Example: with clearValue 7 the cutoff is now minus 604800 seconds. With the maximum
        // period, 3650 days, the product is 315360000, which still fits in an int.
        DatabaseHelper dbhs = new DatabaseHelper(context);

        // clearValue is a number of days; pass the cutoff time in seconds
        dbhs.deleteOlderThan((int) (System.currentTimeMillis() / 1000L - this.clearValue * 24 * 60 * 60));
        // Closes the helper created above right after the delete; a new helper is opened on each
        // save.
        dbhs.close();

    }

    /**
     * Returns 0 because the parcel holds only strings and ints and no file descriptors.
     */
    public int describeContents() {

        return 0;

    }

    /**
     * Writes 14 strings, then clearType, clearValue and moduleType, then guid and name, then four
     * ints. Any change here must be mirrored in the Parcel constructor.
     */
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.ssid);
        dest.writeString(this.password);
        dest.writeString(this.ipAddress);
        dest.writeString(this.gateway);
        dest.writeString(this.port);
        dest.writeString(this.proxyLogin);
        dest.writeString(this.proxyPassword);
        dest.writeString(this.ipLbx);
        dest.writeString(this.portLbx);
        dest.writeString(this.emailServer);
        dest.writeString(this.emailPort);
        dest.writeString(this.emailSecurity);
        dest.writeString(this.emailUser);
        dest.writeString(this.emailPassword);
        dest.writeInt(this.clearType);
        dest.writeInt(this.clearValue);
        dest.writeInt(this.moduleType);
        dest.writeString(this.guid);
        dest.writeString(this.name);
        dest.writeInt(this.recordingType);
        dest.writeInt(this.pointsForSensor);
        dest.writeInt(this.dataFromLbx);
        dest.writeInt(this.hideNearby);

    }

    /**
     * Reads in the same order writeToParcel wrote. A mismatch would not throw, but values would
     * shift into the wrong fields, for example an int landing where a string is expected.
     */
    public SettingManager(Parcel in) {

        this.ssid = in.readString();
        this.password = in.readString();
        this.ipAddress = in.readString();
        this.gateway = in.readString();
        this.port = in.readString();
        this.proxyLogin = in.readString();
        this.proxyPassword = in.readString();
        this.ipLbx = in.readString();
        this.portLbx = in.readString();
        this.emailServer = in.readString();
        this.emailPort = in.readString();
        this.emailSecurity = in.readString();
        this.emailUser = in.readString();
        this.emailPassword = in.readString();
        this.clearType = in.readInt();
        this.clearValue = in.readInt();
        this.moduleType = in.readInt();
        this.guid = in.readString();
        this.name = in.readString();
        this.recordingType = in.readInt();
        this.pointsForSensor = in.readInt();
        this.dataFromLbx = in.readInt();
        this.hideNearby = in.readInt();

    }

    /**
     * Leaves the field defaults in place: empty connection strings, null email, guid and name, and
     * zero for every int. Use load to get the stored values.
     */
    public SettingManager() {
    }
}
