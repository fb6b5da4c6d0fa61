/*
 * Plain mutable holder for a named step/value reading, its timestamp and two float alarm limits.
 */
package pl.draterel.store_logger.model;

public class LBSimpleData {
    public String name;
    public short step;
    public short value;
    public int timestamp;

    public float alarmTempHigh;
    public float alarmTempLow;
}
