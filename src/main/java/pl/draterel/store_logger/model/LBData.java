/*
 * Holds one record of measurement data: scalar settings and results, fixed-length reading,
 * timestamp and channel arrays, and status flags indexed by StatusFlag ordinals. Instances travel
 * as Parcelables through CREATOR and the Parcel constructor, which must read fields in exactly the
 * order writeToParcel writes them. Static helpers decode 16- and 32-bit integers from raw byte
 * buffers, and the flag getters combine statusFlags entries into error and warning answers.
 */
package pl.draterel.store_logger.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import unnamed.StatusFlag;

public class LBData implements Parcelable, Serializable {
    /**
     * Android looks up this static CREATOR to rebuild instances; createFromParcel delegates to the
     * Parcel constructor, and newArray only allocates an array of nulls.
     */
    public static final Creator<LBData> CREATOR = new Creator<LBData>() {

        @Override
        public LBData createFromParcel(Parcel source) {
            return new LBData(source);
        }

        @Override
        public LBData[] newArray(int size) {
            return new LBData[size];
        }
    };
    public boolean active = true;
    public float average;
    public boolean armed;
    public boolean autoRange;
    public int calibrationId;
    public boolean calibrated;
    /**
     * The default lengths here and below (6, 128, 8 and 128) apply only to records built with the
     * no-argument constructor; the Parcel constructor replaces each array with one of whatever
     * length the sender wrote.
     */
    public boolean[] channelFlags = new boolean[6];
    public String comment;
    public int count;
    public float deviation;
    public boolean deleted;
    public boolean dirty;
    public int endIndex;
    public boolean enabled = true;
    public float gain;
    public int groupId;
    public boolean hasOverflow;
    public boolean highlighted;
    public boolean inverted;
    public String location;
    public boolean locked;
    public float maxValue;
    public float minValue;
    public boolean retained;
    public float[] rawReadings = new float[128];
    public int rangeIndex;
    public String rawName = "";
    public int recordId;
    public float[] readings = new float[128];
    /**
     * selected and scaleFactor are not written by writeToParcel, so a copy rebuilt through CREATOR
     * has them false and 0 whatever the sender held.
     */
    public boolean selected;
    public int sampleCount;
    public float scaleFactor;
    public int sensorType;
    public int slotIndex = -1;
    public float offset;
    public boolean stable;
    public int startIndex;
    /**
     * The getters below index this array only by StatusFlag ordinals, so the enum's order decides
     * which slot means what.
     */
    public boolean[] statusFlags = new boolean[8];
    public int[] timestamps = new int[128];
    public int timeOffset;
    public boolean uploaded;
    public boolean valid = false;
    public boolean wrapped;

    /**
     * No file descriptors are written, so the content flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Combines two bytes into 0..65535; masking each with 255 stops Java's sign extension of
     * negative bytes. Example: bytes 0x12, 0x34 give 0x1234 = 4660 when big-endian and 0x3412 =
     * 13330 when little-endian. offset + 1 must lie inside buf.
     */
    public static int readUnsignedShort(byte[] buf, int offset, boolean bigEndian) {
        if (bigEndian) {
            return ((buf[offset] & 255) << 8) + (buf[offset + 1] & 255);
        }
        return (buf[offset] & 255) + ((buf[offset + 1] & 255) << 8);
    }

    /**
     * Same as readUnsignedShort except the high byte is left unmasked, so its sign carries into
     * the result, giving -32768..32767. Example: big-endian bytes 0xFF, 0x00 give (-1 << 8) + 0 =
     * -256.
     */
    public static int readShort(byte[] buf, int offset, boolean bigEndian) {
        if (bigEndian) {
            return (buf[offset] << 8) + (buf[offset + 1] & 255);
        }
        return (buf[offset] & 255) + (buf[offset + 1] << 8);
    }

    /**
     * Always big-endian, buf[offset] being the highest byte; a top byte of 0x80 or above shifts
     * into the sign bit and yields a negative int. Example: 0x00 0x00 0x01 0x02 gives 258. Needs
     * four bytes from offset.
     */
    public static int readInt(byte[] buf, int offset) {
        return (buf[offset + 3] & 255) + ((buf[offset] & 255) << 24) + ((buf[offset + 1] & 255) << 16) + ((buf[offset + 2] & 255) << 8);
    }

    /**
     * Cuts at the last underscore: "T1_03" becomes "T1" and "a_b_c" becomes "a_b"; a name with no
     * underscore is returned unchanged. name must be non-null, since contains is called on it.
     */
    public static String stripSuffix(String name) {
        return name.contains("_") ? name.substring(0, name.lastIndexOf("_")) : name;
    }

    public String getBaseName() {
        return stripSuffix(this.rawName);
    }

    public boolean isAltTemperature() {
        return this.statusFlags[StatusFlag.ALT_TEMP.ordinal()];
    }

    public boolean isBatteryLow() {
        return this.statusFlags[StatusFlag.BAT_LOW.ordinal()];
    }

    /**
     * True when any of seven flags is set, which covers every flag the other getters read except
     * RTC_NOT_SET.
     */
    public boolean hasAnyError() {
        return this.statusFlags[StatusFlag.ALT_TEMP.ordinal()]
                || this.statusFlags[StatusFlag.HW_ERROR.ordinal()]
                || this.statusFlags[StatusFlag.BAT_LOW.ordinal()]
                || this.statusFlags[StatusFlag.BRING_UP.ordinal()]
                || this.statusFlags[StatusFlag.MEAS_ERR_V1.ordinal()]
                || this.statusFlags[StatusFlag.MEAS_ERR_V2.ordinal()]
                || this.statusFlags[StatusFlag.NO_CAL.ordinal()];
    }

    /**
     * True only when HW_ERROR is set and ALT_TEMP is clear; with both set this returns false while
     * hasAnyError still returns true.
     */
    public boolean isHwErrorOnly() {
        return this.statusFlags[StatusFlag.HW_ERROR.ordinal()] && !isAltTemperature();
    }

    /**
     * Its three flags are all also checked by hasAnyError, so a record with a warning always
     * reports an error there too.
     */
    public boolean hasWarning() {
        return this.statusFlags[StatusFlag.BRING_UP.ordinal()]
                || this.statusFlags[StatusFlag.BAT_LOW.ordinal()]
                || this.statusFlags[StatusFlag.NO_CAL.ordinal()];
    }

    public boolean isMeasErrorV1() {
        return this.statusFlags[StatusFlag.MEAS_ERR_V1.ordinal()];
    }

    public boolean isMeasErrorV2() {
        return this.statusFlags[StatusFlag.MEAS_ERR_V2.ordinal()];
    }

    public boolean isRtcNotSet() {
        return this.statusFlags[StatusFlag.RTC_NOT_SET.ordinal()];
    }

    /**
     * Leaves every field at its declared default.
     */
    public LBData() {
    }

    /**
     * Booleans go out as one byte each, 1 or 0, and are read back as nonzero meaning true; arrays
     * are written with their length first. This sequence is the wire format: adding, removing or
     * moving a field here needs the same change in the Parcel constructor, or every later field is
     * read from the wrong bytes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.valid ? (byte) 1 : 0);
        dest.writeInt(this.recordId);
        dest.writeString(this.location);
        dest.writeInt(this.sensorType);
        dest.writeString(this.rawName);
        dest.writeInt(this.groupId);
        dest.writeInt(this.rangeIndex);
        dest.writeFloat(this.minValue);
        dest.writeFloat(this.maxValue);
        dest.writeInt(this.sampleCount);
        dest.writeFloat(this.average);
        dest.writeFloat(this.deviation);
        dest.writeByte(this.inverted ? (byte) 1 : 0);
        dest.writeByte(this.autoRange ? (byte) 1 : 0);
        dest.writeBooleanArray(this.channelFlags);
        dest.writeByte(this.stable ? (byte) 1 : 0);
        dest.writeByte(this.hasOverflow ? (byte) 1 : 0);
        dest.writeFloat(this.offset);
        dest.writeFloat(this.gain);
        dest.writeFloatArray(this.readings);
        dest.writeFloatArray(this.rawReadings);
        dest.writeByte(this.armed ? (byte) 1 : 0);
        dest.writeByte(this.wrapped ? (byte) 1 : 0);
        dest.writeInt(this.calibrationId);
        dest.writeByte(this.calibrated ? (byte) 1 : 0);
        dest.writeInt(this.timeOffset);
        dest.writeIntArray(this.timestamps);
        dest.writeByte(this.retained ? (byte) 1 : 0);
        dest.writeByte(this.dirty ? (byte) 1 : 0);
        dest.writeByte(this.locked ? (byte) 1 : 0);
        dest.writeByte(this.enabled ? (byte) 1 : 0);
        dest.writeByte(this.deleted ? (byte) 1 : 0);
        dest.writeInt(this.slotIndex);
        dest.writeByte(this.highlighted ? (byte) 1 : 0);
        dest.writeString(this.comment);
        dest.writeByte(this.uploaded ? (byte) 1 : 0);
        dest.writeInt(this.startIndex);
        dest.writeInt(this.endIndex);
        dest.writeInt(this.count);
        dest.writeByte(this.active ? (byte) 1 : 0);
        dest.writeBooleanArray(this.statusFlags);
    }

    /**
     * Reads fields back in writeToParcel's order; any field not read here keeps its declared
     * default.
     */
    public LBData(Parcel in) {
        this.valid = in.readByte() != 0;
        this.recordId = in.readInt();
        this.location = in.readString();
        this.sensorType = in.readInt();
        this.rawName = in.readString();
        this.groupId = in.readInt();
        this.rangeIndex = in.readInt();
        this.minValue = in.readFloat();
        this.maxValue = in.readFloat();
        this.sampleCount = in.readInt();
        this.average = in.readFloat();
        this.deviation = in.readFloat();
        this.inverted = in.readByte() != 0;
        this.autoRange = in.readByte() != 0;
        this.channelFlags = in.createBooleanArray();
        this.stable = in.readByte() != 0;
        this.hasOverflow = in.readByte() != 0;
        this.offset = in.readFloat();
        this.gain = in.readFloat();
        this.readings = in.createFloatArray();
        this.rawReadings = in.createFloatArray();
        this.armed = in.readByte() != 0;
        this.wrapped = in.readByte() != 0;
        this.calibrationId = in.readInt();
        this.calibrated = in.readByte() != 0;
        this.timeOffset = in.readInt();
        this.timestamps = in.createIntArray();
        this.retained = in.readByte() != 0;
        this.dirty = in.readByte() != 0;
        this.locked = in.readByte() != 0;
        this.enabled = in.readByte() != 0;
        this.deleted = in.readByte() != 0;
        this.slotIndex = in.readInt();
        this.highlighted = in.readByte() != 0;
        this.comment = in.readString();
        this.uploaded = in.readByte() != 0;
        this.startIndex = in.readInt();
        this.endIndex = in.readInt();
        this.count = in.readInt();
        this.active = in.readByte() != 0;
        // The array takes the sender's length, so one shorter than the largest StatusFlag ordinal
        // makes the flag getters throw ArrayIndexOutOfBoundsException.
        this.statusFlags = in.createBooleanArray();
    }
}
