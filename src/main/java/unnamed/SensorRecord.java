package unnamed;

/**
 * One stored sample of a record table: value in tenths (bins unscaled), timestamp and step in
 * seconds, battery in hundredths. inputType is set by SensorDatabase.getRecordsInRange.
 */
public class SensorRecord {
    public int timestamp;
    public short value;
    public short step;
    public short altTemp;
    public short battery;
    public int inputType;
}
