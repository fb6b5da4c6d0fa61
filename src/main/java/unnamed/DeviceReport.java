/*
 * Holds one report-table row for one sensor input: three temperature limit pairs, humidity and
 * pressure limits, and two bin alarm times. Static mappers turn an input type code into a
 * localized label or a fixed English key.
 */
package unnamed;

import android.content.Context;

/**
 * One row of the report table: one input of one sensor. Alarm limits are in units (SensorDatabase
 * stores tenths). Input type codes: 1 temperature, 3 humidity, 4 pressure, 5 and 6 external
 * temperatures, 7 and 8 bins.
 */
public class DeviceReport {
    public int id;
    public String name;
    public int input;
    public int deviceId;
    public int inputType;
    public int deviceType;
    public float alarmTemperatureLow1;
    public float alarmTemperatureHigh1;
    public float alarmTemperatureLow2;
    public float alarmTemperatureHigh2;
    public float alarmTemperatureLow3;
    public float alarmTemperatureHigh3;
    public float alarmHumidityLow;
    public float alarmHumidityHigh;
    public float alarmPressureLow;
    public float alarmPressureHigh;
    public int alarmBin1Time;
    public int alarmBin2Time;
    public int configId;
    public String deviceTypeName;

    /** Same name as SensorDatabase.buildTableName gives, e.g. "Fridge_1". */
    public String getTableName() {
        return name + "_" + inputType;
    }

    /**
     * Passes deviceTypeName and the raw deviceId unchanged to InputConfig's normalizeId and
     * returns its result.
     */
    public int getNormalizedId() {
        return InputConfig.Companion.normalizeId(deviceTypeName, deviceId);
    }

    /**
     * Only 3, 4, 7 and 8 get their own label. 1, 5, 6 and any unknown code fall to the temperature
     * label, so 6 reads as a temperature.
     */
    public static String getTypeName(Context context, int inputType) {
        switch (inputType) {
            case 3:
                return context.getString(StringIds.input_humidity);
            case 4:
                return context.getString(StringIds.input_pressure);
            case 7:
            case 8:
                return context.getString(StringIds.bin);
            default:
                return context.getString(StringIds.input_temp);
        }
    }

    /**
     * Unlike getTypeName, an unknown code is not folded into temperature: 2 returns "2", so every
     * code maps to a distinct string.
     */
    public static String getInputName(int inputType) {
        switch (inputType) {
            case 1:
                return "temperature";
            case 3:
                return "humidity";
            case 4:
                return "pressure";
            case 5:
                return "temperature_ext1";
            case 6:
                return "temperature_ext2";
            case 7:
                return "bin1";
            case 8:
                return "bin2";
            default:
                return String.valueOf(inputType);
        }
    }
}
