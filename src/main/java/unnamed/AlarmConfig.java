/*
 * Holds the on/off switches for one alarm type and persists them in a SharedPreferences file named
 * after the runtime class. The constructor resolves a display name from string resources, then
 * loads the flags at once. save() writes them back. Every key is a flag name plus the type number,
 * so each type keeps its own set of flags in the shared file.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import pl.draterel.store_logger.R;

public class AlarmConfig {
    /**
     * Source-only lint hint; the constructor's int parameter is not annotated, so values such as 7
     * and 8 pass unchecked.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ALARM_TEMPERATURE/*(0)*/,ALARM_HUMIDITY/*(1)*/,ALARM_DOOR/*(2)*/,ALARM_BATTERY/*(3)*/,ALARM_SENSOR_STATUS/*(4)*/,ALARM_VALIDITY/*(5)*/})
    public @interface AlarmType {
    }
    /**
     * Master switch: save() stores each channel flag ANDed with it.
     */
    public boolean enabled;
    public boolean soundEnabled;
    public boolean smsEnabled;
    public boolean emailEnabled;
    public boolean ttsEnabled;

    public String name;
    public @AlarmType
    int type;

    public static final int ALARM_TEMPERATURE = 0;
    public static final int ALARM_HUMIDITY = 1;
    public static final int ALARM_DOOR = 2;
    public static final int ALARM_BATTERY = 3;
    public static final int ALARM_SENSOR_STATUS = 4;
    public static final int ALARM_VALIDITY = 5;

    /**
     * Kept for the resource lookups and for reopening preferences in save().
     */
    private Context context;

    /**
     * A type outside 0..5, 7 and 8 leaves name null. load() must run after type is set, because every key
     * is suffixed with it.
     */
    public AlarmConfig(Context context, int alarmType){
        this.context = context;
        this.type = alarmType;
        switch(alarmType){
            case ALARM_TEMPERATURE: this.name = context.getString(R.string.alarm_temperature);break;
            case ALARM_HUMIDITY: this.name = context.getString(R.string.alarm_humidity);break;
            case ALARM_DOOR: this.name = context.getString(R.string.alarm_doors);break;
            case ALARM_BATTERY: this.name = context.getString(R.string.alarm_low_battery);break;
            case ALARM_SENSOR_STATUS: this.name = context.getString(R.string.alarm_sensor);break;
            case ALARM_VALIDITY: this.name = context.getString(R.string.alarm_sensor_time);break;
            case 7: this.name = context.getString(R.string.alarm_pressure);break;
            case 8: this.name = context.getString(R.string.alarm_bin);break;
        }
        this.load();
    }
    public void save(){
        // getClass() gives the runtime class, so a subclass would read and write a differently
        // named file.
        SharedPreferences prefs = context.getSharedPreferences(this.getClass().getSimpleName(), Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("enabled"+type, enabled);
                // Example: with type 0, enabled false and soundEnabled true, save() stores
                // soundEnabled0=false, so after a reload sound stays off even if enabled is set
                // again.
                editor.putBoolean("soundEnabled"+type, enabled&&soundEnabled);
                editor.putBoolean("smsEnabled"+type, enabled&&smsEnabled);
                editor.putBoolean("emailEnabled"+type, enabled&&emailEnabled);
                editor.putBoolean("ttsEnabled"+type, enabled&&ttsEnabled);
        // commit() writes synchronously on the calling thread; its boolean result is ignored.
        editor.commit();
    }
    private void load(){
        SharedPreferences prefs = context.getSharedPreferences(this.getClass().getSimpleName(), Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        // Keys that were never saved default to false, so a new type starts with everything off.
        enabled = prefs.getBoolean("enabled" + type, false);
        soundEnabled = prefs.getBoolean("soundEnabled" + type, false);
        smsEnabled = prefs.getBoolean("smsEnabled" + type, false);
        emailEnabled = prefs.getBoolean("emailEnabled" + type, false);
        ttsEnabled = prefs.getBoolean("ttsEnabled" + type, false);
    }
}
