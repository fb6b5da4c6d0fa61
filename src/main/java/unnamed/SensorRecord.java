package unnamed;

/**
 * One stored sample of a record table: value in tenths (bins unscaled), timestamp and step in
 * seconds, battery in hundredths. inputType is set by SensorDatabase.getRecordsInRange; the map screen
 * adds the input's alarm limits and the sensor name.
 */
public class SensorRecord {
    public int timestamp;
    public short value;
    public short step;
    public short altTemp;
    public short battery;
    public int inputType;
    public float minValue;
    public float maxValue;
    public String deviceName;
}
