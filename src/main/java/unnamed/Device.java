/*
 * Holds the state of one logger device and converts it to and from kotlinx.serialization formats
 * under the serial name set in the descriptor. The state covers identity, reading buffers (128
 * entries by default), alarm thresholds, status flags and error bits. Encoding runs serialize →
 * writeSelf, which skips an element still at its default unless the encoder asks for defaults.
 * Decoding runs deserialize → the bitmask constructor, which fills the default for every element
 * the input lacks. The no-arg constructor, writeSelf and the bitmask constructor repeat the same
 * per-field defaults, and the descriptor, childSerializers, deserialize and writeSelf share one
 * element index order. The other methods read entry 0 of the buffers and the lbDeviceErrors flags,
 * often gated by InputConfig.Companion presence checks, to answer alarm, missing-value and
 * staleness questions.
 */
package unnamed;

import java.util.Arrays;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.BooleanArraySerializer;
import kotlinx.serialization.internal.BooleanSerializer;
import kotlinx.serialization.internal.FloatArraySerializer;
import kotlinx.serialization.internal.FloatSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.IntArraySerializer;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerializationConstructorMarker;
import kotlinx.serialization.internal.StringSerializer;

/**
 * All fields are public and mutable, so callers can write them directly as well as through the
 * setters. Nothing in this class synchronizes access, and the array fields are handed out and
 * stored by reference.
 */
public final class Device {
    /**
     * Element 23; like the other alarm thresholds and times, it is only stored and serialized here
     * and is not read by any query method.
     */
    public int alarmBin1Time;
    public boolean alarmBattery;
    public int alarmBin2Time;
    /**
     * Humidity thresholds. isHumidityOutOfRange and its Low/High variants compare humidity[0]
     * against these with strict < and >.
     */
    public float alarmHumHigh;
    public float alarmHumLow;
    /**
     * Pressure thresholds, compared strictly against pressure[0] by isPressureOutOfRange and its
     * Low/High variants.
     */
    public float alarmPressureHigh;
    public float alarmPressureLow;
    /**
     * Board temperature threshold. A reading exactly equal to it is not high, because every
     * comparison here is strict.
     */
    public float alarmTempHigh;
    /**
     * Thresholds for the first external sensor, paired with ext1Temperature[0] in the isExt1Temp*
     * methods.
     */
    public float alarmTempHighExt1;
    /**
     * Thresholds for the second external sensor, paired with ext2Temperature[0] in the isExt2Temp*
     * methods.
     */
    public float alarmTempHighExt2;
    public float alarmTempLow;
    public float alarmTempLowExt1;
    public float alarmTempLowExt2;
    public boolean bleConfigReadEnded;
    public boolean calMode;
    /**
     * Nullable and null by default. writeSelf encodes it only when non-null unless defaults are
     * requested, and copy() shares the same reference instead of duplicating it.
     */
    public CfgSettings cfgSettings;
    public int batteryLevel;
    public float batteryVoltage;
    /**
     * Bin buffer; getBin1 returns only entry 0.
     */
    public float[] bin1;
    /**
     * isBin1AlarmActive treats only the value 1 as active, so 0, 2 or a negative value all read as
     * inactive.
     */
    public int bin1Alarm;
    public float[] bin2;
    public int bin2Alarm;
    /**
     * Together with deviceId this is the input to getDeviceKey, so changing either one changes the
     * "#<key>" suffix the name methods look for.
     */
    public String deviceName;
    /**
     * External sensor buffer. Entry 0 equal to Float.MAX_VALUE counts as missing in
     * hasMissingReading.
     */
    public float[] ext1Temperature;
    public float[] ext2Temperature;
    /**
     * Defaults to true, unlike most flags. writeSelf therefore writes it only when it is false,
     * and the bitmask constructor restores true when it is absent.
     */
    public boolean archiveEnded;
    public boolean empty;
    public String firmwareVersion;
    /**
     * Humidity buffer. Entry 0 is what the range checks and hasMissingReading read.
     */
    public float[] humidity;
    public int inputTypes;
    /**
     * Flags indexed by AlertType ordinal (8 entries by default). Every alert query indexes it
     * directly, so the array must be longer than the largest ordinal used or those queries throw
     * ArrayIndexOutOfBoundsException.
     */
    public boolean[] lbDeviceErrors;
    public int deviceId;
    /**
     * hasMissingReading selects which readings to test by this value. Types 0 to 3 are handled and
     * any other value reports nothing missing.
     */
    public int deviceType;
    /**
     * isStale subtracts this from System.currentTimeMillis() / 1000, so it is kept on the same
     * whole-seconds scale.
     */
    public int lastReadTimestamp;
    public int measurement;
    /**
     * The only String field that is nullable by default. Its element uses the nullable String
     * serializer and is written only when non-null unless defaults are requested.
     */
    public String macAddress;
    public boolean locked;
    public int protocolVersion;
    /**
     * Defaults to true, so it is encoded only when false, as with archiveEnded.
     */
    public boolean recordingActive;
    /**
     * Display name that may carry a "#<key>" suffix maintained by appendDeviceKey, stripDeviceKey
     * and hasDeviceKeySuffix.
     */
    public String name;
    public int resultFlags;
    public int rssi;
    public int saveInterval;
    public boolean protocolNotSupported;
    public boolean send;
    public boolean trySending;
    public boolean timeout;
    /**
     * Pressure buffer; isPressureOutOfRange reads entry 0 when pressure is present per
     * InputConfig.
     */
    public float[] pressure;
    /**
     * Board temperature buffer. Entry 0 drives getTemperature, the temperature alarm checks and
     * the missing-value check for device types 0, 1 and 3.
     */
    public float[] temperature;
    /**
     * Int buffer of 128 entries by default. Here it is only serialized and copied.
     */
    public int[] timestamps;
    public boolean timeWakeUp;
    public boolean archiveData;
    public int wakeUp;
    /**
     * Shared instance through which Kotlin-style static calls such as
     * Device.Companion.serializer() reach the serializer.
     */
    public static final Companion Companion = new Companion(null);

    /**
     * Static shortcut that returns the same LbDataSerializer.INSTANCE as Companion.serializer().
     */
    public static final KSerializer<Device> serializer() {
        return Companion.serializer();
    }

    /**
     * The serializer for Device. It keeps no per-call state; the descriptor is static, so INSTANCE
     * can be reused by any number of encode and decode calls.
     */
    public static final class LbDataSerializer implements GeneratedSerializer<Device> {
        public static final LbDataSerializer INSTANCE = new LbDataSerializer();
        /**
         * Built once in the static block below and returned unchanged by getDescriptor,
         * deserialize and serialize.
         */
        private static final SerialDescriptor descriptor;

        static {
            // The encoded form carries this serial name and the 53 element names below. They must
            // stay as written even where they differ from the Java names, for example
            // "isTimeWakeUp" for timeWakeUp. Element index i here must match index i in
            // childSerializers, deserialize and writeSelf, and the presence bit tested in the
            // serialization constructor. Inserting an element anywhere but the end shifts every
            // later index and bit.
            PluginGeneratedSerialDescriptor it = new PluginGeneratedSerialDescriptor("pl.draterel.store_logger.model.LBData", INSTANCE, 53);
            // The second argument true marks the element optional. Input that lacks it is
            // accepted, and the bitmask constructor supplies the default instead of decoding
            // failing. The same holds for all 53 elements.
            it.addElement("empty", true);
            it.addElement("deviceName", true);
            it.addElement("deviceId", true);
            it.addElement("name", true);
            it.addElement("deviceType", true);
            it.addElement("lastReadTimestamp", true);
            it.addElement("timestamps", true);
            it.addElement("temperature", true);
            it.addElement("humidity", true);
            it.addElement("pressure", true);
            it.addElement("ext1Temperature", true);
            it.addElement("ext2Temperature", true);
            it.addElement("bin1", true);
            it.addElement("bin2", true);
            it.addElement("batteryLevel", true);
            it.addElement("alarmTempLow", true);
            it.addElement("alarmTempHigh", true);
            it.addElement("alarmTempLowExt1", true);
            it.addElement("alarmTempHighExt1", true);
            it.addElement("alarmTempLowExt2", true);
            it.addElement("alarmTempHighExt2", true);
            it.addElement("alarmPressureLow", true);
            it.addElement("alarmPressureHigh", true);
            it.addElement("alarmBin1Time", true);
            it.addElement("alarmBin2Time", true);
            it.addElement("bin1Alarm", true);
            it.addElement("bin2Alarm", true);
            it.addElement("alarmHumLow", true);
            it.addElement("alarmHumHigh", true);
            it.addElement("isTimeWakeUp", true);
            it.addElement("alarmBattery", true);
            it.addElement("batteryVoltage", true);
            it.addElement("wakeUp", true);
            it.addElement("isArchiveData", true);
            it.addElement("measurement", true);
            it.addElement("isTimeout", true);
            it.addElement("trySending", true);
            it.addElement("isSend", true);
            it.addElement("archiveEnded", true);
            it.addElement("bleConfigReadEnded", true);
            // Element 40 is one of only two elements decoded and encoded with nullable handling;
            // cfgSettings at 51 is the other.
            it.addElement("macAddress", true);
            it.addElement("isLocked", true);
            it.addElement("saveInterval", true);
            it.addElement("rssi", true);
            it.addElement("firmwareVersion", true);
            it.addElement("protocolVersion", true);
            it.addElement("isRecordingActive", true);
            it.addElement("lbDeviceErrors", true);
            it.addElement("inputTypes", true);
            it.addElement("calMode", true);
            it.addElement("resultFlags", true);
            // Decoded with CfgSettings' own serializer wrapped as nullable, so a null here is a
            // valid value, not an error.
            it.addElement("cfgSettings", true);
            it.addElement("protocolNotSupported", true);
            descriptor = it;
        }

        /**
         * Device has no type parameters, so the interface default is kept unchanged.
         */
        @Override
        public KSerializer<?>[] typeParametersSerializers() {
            return GeneratedSerializer.super.typeParametersSerializers();
        }

        /**
         * Returns one serializer per element in descriptor order. Only entries 40 and 51 are
         * wrapped with getNullable, matching the two decodeNullableSerializableElement calls in
         * deserialize. A mismatch in order or type here would misdescribe the element to formats
         * that inspect child serializers.
         */
        @Override
        public final KSerializer<?>[] childSerializers() {
            return new KSerializer<?>[] {
                BooleanSerializer.INSTANCE,
                StringSerializer.INSTANCE,
                IntSerializer.INSTANCE,
                StringSerializer.INSTANCE,
                IntSerializer.INSTANCE,
                IntSerializer.INSTANCE,
                IntArraySerializer.INSTANCE,
                FloatArraySerializer.INSTANCE,
                FloatArraySerializer.INSTANCE,
                FloatArraySerializer.INSTANCE,
                FloatArraySerializer.INSTANCE,
                FloatArraySerializer.INSTANCE,
                FloatArraySerializer.INSTANCE,
                FloatArraySerializer.INSTANCE,
                IntSerializer.INSTANCE,
                FloatSerializer.INSTANCE,
                FloatSerializer.INSTANCE,
                FloatSerializer.INSTANCE,
                FloatSerializer.INSTANCE,
                FloatSerializer.INSTANCE,
                FloatSerializer.INSTANCE,
                FloatSerializer.INSTANCE,
                FloatSerializer.INSTANCE,
                IntSerializer.INSTANCE,
                IntSerializer.INSTANCE,
                IntSerializer.INSTANCE,
                IntSerializer.INSTANCE,
                FloatSerializer.INSTANCE,
                FloatSerializer.INSTANCE,
                BooleanSerializer.INSTANCE,
                BooleanSerializer.INSTANCE,
                FloatSerializer.INSTANCE,
                IntSerializer.INSTANCE,
                BooleanSerializer.INSTANCE,
                IntSerializer.INSTANCE,
                BooleanSerializer.INSTANCE,
                BooleanSerializer.INSTANCE,
                BooleanSerializer.INSTANCE,
                BooleanSerializer.INSTANCE,
                BooleanSerializer.INSTANCE,
                BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE),
                BooleanSerializer.INSTANCE,
                IntSerializer.INSTANCE,
                IntSerializer.INSTANCE,
                StringSerializer.INSTANCE,
                IntSerializer.INSTANCE,
                BooleanSerializer.INSTANCE,
                BooleanArraySerializer.INSTANCE,
                IntSerializer.INSTANCE,
                BooleanSerializer.INSTANCE,
                IntSerializer.INSTANCE,
                BuiltinSerializersKt.getNullable(CfgSettings.Companion.serializer()),
                BooleanSerializer.INSTANCE};
        }

        /**
         * Returns the shared static descriptor, so every caller sees the same element names and
         * indices.
         */
        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        /**
         * Reads each element into a local and records it in a bit of seen0 (indices 0 to 31) or
         * seen1 (32 to 52). It then passes both masks to the bitmask constructor, which picks per
         * field between the decoded value and the default. A local's starting value is used only
         * when its bit is set, and a bit is set only after that local is assigned, so the starting
         * zeros and nulls never become field values.
         */
        @Override
        public final Device deserialize(Decoder decoder) {
            // This local shadows the static field of the same name and holds the same object.
            SerialDescriptor descriptor = LbDataSerializer.descriptor;
            CompositeDecoder input = decoder.beginStructure(descriptor);
            boolean empty = false;
            String deviceName = null;
            int deviceId = 0;
            String name = null;
            int deviceType = 0;
            int lastReadTimestamp = 0;
            int[] timestamps = null;
            float[] temperature = null;
            float[] humidity = null;
            float[] pressure = null;
            float[] ext1Temperature = null;
            float[] ext2Temperature = null;
            float[] bin1 = null;
            float[] bin2 = null;
            int batteryLevel = 0;
            float alarmTempLow = 0.0F;
            float alarmTempHigh = 0.0F;
            float alarmTempLowExt1 = 0.0F;
            float alarmTempHighExt1 = 0.0F;
            float alarmTempLowExt2 = 0.0F;
            float alarmTempHighExt2 = 0.0F;
            float alarmPressureLow = 0.0F;
            float alarmPressureHigh = 0.0F;
            int alarmBin1Time = 0;
            int alarmBin2Time = 0;
            int bin1Alarm = 0;
            int bin2Alarm = 0;
            float alarmHumLow = 0.0F;
            float alarmHumHigh = 0.0F;
            boolean timeWakeUp = false;
            boolean alarmBattery = false;
            float batteryVoltage = 0.0F;
            int wakeUp = 0;
            boolean archiveData = false;
            int measurement = 0;
            boolean timeout = false;
            boolean trySending = false;
            boolean send = false;
            boolean archiveEnded = false;
            boolean bleConfigReadEnded = false;
            String macAddress = null;
            boolean locked = false;
            int saveInterval = 0;
            int rssi = 0;
            String firmwareVersion = null;
            int protocolVersion = 0;
            boolean recordingActive = false;
            boolean[] lbDeviceErrors = null;
            int inputTypes = 0;
            boolean calMode = false;
            int resultFlags = 0;
            CfgSettings cfgSettings = null;
            boolean protocolNotSupported = false;
            // Two int masks are needed because 53 elements exceed the 32 bits of one int.
            int seen0 = 0;
            int seen1 = 0;
            // A decoder that returns true here hands over every element in descriptor order, so
            // indices are not read and each element is decoded exactly once in sequence.
            if (input.decodeSequentially()) {
                empty = input.decodeBooleanElement(descriptor, 0);
                deviceName = input.decodeStringElement(descriptor, 1);
                deviceId = input.decodeIntElement(descriptor, 2);
                name = input.decodeStringElement(descriptor, 3);
                deviceType = input.decodeIntElement(descriptor, 4);
                lastReadTimestamp = input.decodeIntElement(descriptor, 5);
                // The sequential path has no earlier value to merge, so each serializable element
                // gets null as its previous value.
                timestamps = input.decodeSerializableElement(descriptor, 6, IntArraySerializer.INSTANCE, null);
                temperature = input.decodeSerializableElement(descriptor, 7, FloatArraySerializer.INSTANCE, null);
                humidity = input.decodeSerializableElement(descriptor, 8, FloatArraySerializer.INSTANCE, null);
                pressure = input.decodeSerializableElement(descriptor, 9, FloatArraySerializer.INSTANCE, null);
                ext1Temperature = input.decodeSerializableElement(descriptor, 10, FloatArraySerializer.INSTANCE, null);
                ext2Temperature = input.decodeSerializableElement(descriptor, 11, FloatArraySerializer.INSTANCE, null);
                bin1 = input.decodeSerializableElement(descriptor, 12, FloatArraySerializer.INSTANCE, null);
                bin2 = input.decodeSerializableElement(descriptor, 13, FloatArraySerializer.INSTANCE, null);
                batteryLevel = input.decodeIntElement(descriptor, 14);
                alarmTempLow = input.decodeFloatElement(descriptor, 15);
                alarmTempHigh = input.decodeFloatElement(descriptor, 16);
                alarmTempLowExt1 = input.decodeFloatElement(descriptor, 17);
                alarmTempHighExt1 = input.decodeFloatElement(descriptor, 18);
                alarmTempLowExt2 = input.decodeFloatElement(descriptor, 19);
                alarmTempHighExt2 = input.decodeFloatElement(descriptor, 20);
                alarmPressureLow = input.decodeFloatElement(descriptor, 21);
                alarmPressureHigh = input.decodeFloatElement(descriptor, 22);
                alarmBin1Time = input.decodeIntElement(descriptor, 23);
                alarmBin2Time = input.decodeIntElement(descriptor, 24);
                bin1Alarm = input.decodeIntElement(descriptor, 25);
                bin2Alarm = input.decodeIntElement(descriptor, 26);
                alarmHumLow = input.decodeFloatElement(descriptor, 27);
                alarmHumHigh = input.decodeFloatElement(descriptor, 28);
                timeWakeUp = input.decodeBooleanElement(descriptor, 29);
                alarmBattery = input.decodeBooleanElement(descriptor, 30);
                batteryVoltage = input.decodeFloatElement(descriptor, 31);
                wakeUp = input.decodeIntElement(descriptor, 32);
                archiveData = input.decodeBooleanElement(descriptor, 33);
                measurement = input.decodeIntElement(descriptor, 34);
                timeout = input.decodeBooleanElement(descriptor, 35);
                trySending = input.decodeBooleanElement(descriptor, 36);
                send = input.decodeBooleanElement(descriptor, 37);
                archiveEnded = input.decodeBooleanElement(descriptor, 38);
                bleConfigReadEnded = input.decodeBooleanElement(descriptor, 39);
                macAddress = input.decodeNullableSerializableElement(descriptor, 40, StringSerializer.INSTANCE, null);
                locked = input.decodeBooleanElement(descriptor, 41);
                saveInterval = input.decodeIntElement(descriptor, 42);
                rssi = input.decodeIntElement(descriptor, 43);
                firmwareVersion = input.decodeStringElement(descriptor, 44);
                protocolVersion = input.decodeIntElement(descriptor, 45);
                recordingActive = input.decodeBooleanElement(descriptor, 46);
                lbDeviceErrors = input.decodeSerializableElement(descriptor, 47, BooleanArraySerializer.INSTANCE, null);
                inputTypes = input.decodeIntElement(descriptor, 48);
                calMode = input.decodeBooleanElement(descriptor, 49);
                resultFlags = input.decodeIntElement(descriptor, 50);
                cfgSettings = input.decodeNullableSerializableElement(descriptor, 51, CfgSettings.Companion.serializer(), null);
                // After this read all 53 locals hold decoded values.
                protocolNotSupported = input.decodeBooleanElement(descriptor, 52);
                // every element present
                seen0 = -1;
                // 0x1FFFFF sets the 21 low bits, for elements 32 to 52. With seen0 = -1 covering
                // elements 0 to 31, that makes 53 present bits.
                seen1 = 0x1FFFFF;
            } else {
                boolean reading = true;
                while (reading) {
                    // Returns the index of the next element present in the input, in whatever
                    // order the input holds them, or -1 once the structure is finished.
                    int index = input.decodeElementIndex(descriptor);
                    switch (index) {
                        // -1 is CompositeDecoder.DECODE_DONE; the loop only exits through this
                        // case or through an exception.
                        case -1:
                            // end of structure
                            reading = false;
                            break;
                        case 0:
                            // Element i below 32 sets bit i of seen0. For example index 4 sets
                            // 0x10 and index 20 sets 0x100000, and the bitmask constructor tests
                            // exactly these bits.
                            empty = input.decodeBooleanElement(descriptor, 0);
                            seen0 |= 1;
                            break;
                        case 1:
                            deviceName = input.decodeStringElement(descriptor, 1);
                            seen0 |= 2;
                            break;
                        case 2:
                            deviceId = input.decodeIntElement(descriptor, 2);
                            seen0 |= 4;
                            break;
                        case 3:
                            name = input.decodeStringElement(descriptor, 3);
                            seen0 |= 8;
                            break;
                        case 4:
                            deviceType = input.decodeIntElement(descriptor, 4);
                            seen0 |= 0x10;
                            break;
                        case 5:
                            lastReadTimestamp = input.decodeIntElement(descriptor, 5);
                            seen0 |= 0x20;
                            break;
                        case 6:
                            // Passes the value decoded so far as the previous value, so a repeated
                            // element is handed what the earlier occurrence produced.
                            timestamps = input.decodeSerializableElement(descriptor, 6, IntArraySerializer.INSTANCE, timestamps);
                            seen0 |= 0x40;
                            break;
                        case 7:
                            temperature = input.decodeSerializableElement(descriptor, 7, FloatArraySerializer.INSTANCE, temperature);
                            seen0 |= 0x80;
                            break;
                        case 8:
                            humidity = input.decodeSerializableElement(descriptor, 8, FloatArraySerializer.INSTANCE, humidity);
                            seen0 |= 0x100;
                            break;
                        case 9:
                            pressure = input.decodeSerializableElement(descriptor, 9, FloatArraySerializer.INSTANCE, pressure);
                            seen0 |= 0x200;
                            break;
                        case 10:
                            ext1Temperature = input.decodeSerializableElement(descriptor, 10, FloatArraySerializer.INSTANCE, ext1Temperature);
                            seen0 |= 0x400;
                            break;
                        case 11:
                            ext2Temperature = input.decodeSerializableElement(descriptor, 11, FloatArraySerializer.INSTANCE, ext2Temperature);
                            seen0 |= 0x800;
                            break;
                        case 12:
                            bin1 = input.decodeSerializableElement(descriptor, 12, FloatArraySerializer.INSTANCE, bin1);
                            seen0 |= 0x1000;
                            break;
                        case 13:
                            bin2 = input.decodeSerializableElement(descriptor, 13, FloatArraySerializer.INSTANCE, bin2);
                            seen0 |= 0x2000;
                            break;
                        case 14:
                            batteryLevel = input.decodeIntElement(descriptor, 14);
                            seen0 |= 0x4000;
                            break;
                        case 15:
                            alarmTempLow = input.decodeFloatElement(descriptor, 15);
                            seen0 |= 0x8000;
                            break;
                        case 16:
                            alarmTempHigh = input.decodeFloatElement(descriptor, 16);
                            seen0 |= 0x10000;
                            break;
                        case 17:
                            alarmTempLowExt1 = input.decodeFloatElement(descriptor, 17);
                            seen0 |= 0x20000;
                            break;
                        case 18:
                            alarmTempHighExt1 = input.decodeFloatElement(descriptor, 18);
                            seen0 |= 0x40000;
                            break;
                        case 19:
                            alarmTempLowExt2 = input.decodeFloatElement(descriptor, 19);
                            seen0 |= 0x80000;
                            break;
                        case 20:
                            alarmTempHighExt2 = input.decodeFloatElement(descriptor, 20);
                            seen0 |= 0x100000;
                            break;
                        case 21:
                            alarmPressureLow = input.decodeFloatElement(descriptor, 21);
                            seen0 |= 0x200000;
                            break;
                        case 22:
                            alarmPressureHigh = input.decodeFloatElement(descriptor, 22);
                            seen0 |= 0x400000;
                            break;
                        case 23:
                            alarmBin1Time = input.decodeIntElement(descriptor, 23);
                            seen0 |= 0x800000;
                            break;
                        case 24:
                            alarmBin2Time = input.decodeIntElement(descriptor, 24);
                            seen0 |= 0x1000000;
                            break;
                        case 25:
                            bin1Alarm = input.decodeIntElement(descriptor, 25);
                            seen0 |= 0x2000000;
                            break;
                        case 26:
                            bin2Alarm = input.decodeIntElement(descriptor, 26);
                            seen0 |= 0x4000000;
                            break;
                        case 27:
                            alarmHumLow = input.decodeFloatElement(descriptor, 27);
                            seen0 |= 0x8000000;
                            break;
                        case 28:
                            alarmHumHigh = input.decodeFloatElement(descriptor, 28);
                            seen0 |= 0x10000000;
                            break;
                        case 29:
                            timeWakeUp = input.decodeBooleanElement(descriptor, 29);
                            seen0 |= 0x20000000;
                            break;
                        case 30:
                            alarmBattery = input.decodeBooleanElement(descriptor, 30);
                            seen0 |= 0x40000000;
                            break;
                        case 31:
                            batteryVoltage = input.decodeFloatElement(descriptor, 31);
                            // Integer.MIN_VALUE is 1 << 31, the sign bit, and serves as the bit
                            // for element 31. The constructor tests it as 0x80000000.
                            seen0 |= Integer.MIN_VALUE;
                            break;
                        case 32:
                            wakeUp = input.decodeIntElement(descriptor, 32);
                            // From index 32 on, element i sets bit i - 32 of seen1. For example
                            // index 40 sets 0x100 and index 52 sets 0x100000.
                            seen1 |= 1;
                            break;
                        case 33:
                            archiveData = input.decodeBooleanElement(descriptor, 33);
                            seen1 |= 2;
                            break;
                        case 34:
                            measurement = input.decodeIntElement(descriptor, 34);
                            seen1 |= 4;
                            break;
                        case 35:
                            timeout = input.decodeBooleanElement(descriptor, 35);
                            seen1 |= 8;
                            break;
                        case 36:
                            trySending = input.decodeBooleanElement(descriptor, 36);
                            seen1 |= 0x10;
                            break;
                        case 37:
                            send = input.decodeBooleanElement(descriptor, 37);
                            seen1 |= 0x20;
                            break;
                        case 38:
                            archiveEnded = input.decodeBooleanElement(descriptor, 38);
                            seen1 |= 0x40;
                            break;
                        case 39:
                            bleConfigReadEnded = input.decodeBooleanElement(descriptor, 39);
                            seen1 |= 0x80;
                            break;
                        case 40:
                            // Nullable decoding, so an explicit null in the input sets the bit and
                            // leaves macAddress null, as does an absent element.
                            macAddress = input.decodeNullableSerializableElement(descriptor, 40, StringSerializer.INSTANCE, macAddress);
                            seen1 |= 0x100;
                            break;
                        case 41:
                            locked = input.decodeBooleanElement(descriptor, 41);
                            seen1 |= 0x200;
                            break;
                        case 42:
                            saveInterval = input.decodeIntElement(descriptor, 42);
                            seen1 |= 0x400;
                            break;
                        case 43:
                            rssi = input.decodeIntElement(descriptor, 43);
                            seen1 |= 0x800;
                            break;
                        case 44:
                            firmwareVersion = input.decodeStringElement(descriptor, 44);
                            seen1 |= 0x1000;
                            break;
                        case 45:
                            protocolVersion = input.decodeIntElement(descriptor, 45);
                            seen1 |= 0x2000;
                            break;
                        case 46:
                            recordingActive = input.decodeBooleanElement(descriptor, 46);
                            seen1 |= 0x4000;
                            break;
                        case 47:
                            lbDeviceErrors = input.decodeSerializableElement(descriptor, 47, BooleanArraySerializer.INSTANCE, lbDeviceErrors);
                            seen1 |= 0x8000;
                            break;
                        case 48:
                            inputTypes = input.decodeIntElement(descriptor, 48);
                            seen1 |= 0x10000;
                            break;
                        case 49:
                            calMode = input.decodeBooleanElement(descriptor, 49);
                            seen1 |= 0x20000;
                            break;
                        case 50:
                            resultFlags = input.decodeIntElement(descriptor, 50);
                            seen1 |= 0x40000;
                            break;
                        case 51:
                            // Decoded with the CfgSettings serializer; as with macAddress, null is
                            // a legal present value.
                            cfgSettings = input.decodeNullableSerializableElement(descriptor, 51, CfgSettings.Companion.serializer(), cfgSettings);
                            seen1 |= 0x80000;
                            break;
                        case 52:
                            protocolNotSupported = input.decodeBooleanElement(descriptor, 52);
                            seen1 |= 0x100000;
                            break;
                        default:
                            // Any other index, including negative codes other than -1, aborts
                            // decoding with UnknownFieldException carrying that index.
                            throw new UnknownFieldException(index);
                    }
                }
            }
            // Closes the structure before the object is built, so the decoder is positioned after
            // this element when deserialize returns.
            input.endStructure(descriptor);
            // The final null fills the SerializationConstructorMarker slot; it only makes this
            // constructor's signature distinct from ordinary use.
            return new Device(seen0, seen1, empty, deviceName, deviceId, name, deviceType, lastReadTimestamp, timestamps,
                    temperature, humidity, pressure, ext1Temperature, ext2Temperature, bin1, bin2, batteryLevel,
                    alarmTempLow, alarmTempHigh, alarmTempLowExt1, alarmTempHighExt1, alarmTempLowExt2,
                    alarmTempHighExt2, alarmPressureLow, alarmPressureHigh, alarmBin1Time, alarmBin2Time, bin1Alarm,
                    bin2Alarm, alarmHumLow, alarmHumHigh, timeWakeUp, alarmBattery, batteryVoltage, wakeUp,
                    archiveData, measurement, timeout, trySending, send, archiveEnded, bleConfigReadEnded, macAddress,
                    locked, saveInterval, rssi, firmwareVersion, protocolVersion, recordingActive, lbDeviceErrors,
                    inputTypes, calMode, resultFlags, cfgSettings, protocolNotSupported, null);
        }

        /**
         * Writes the whole object as one structure. The value is read field by field, so it must
         * be non-null.
         */
        @Override
        public final void serialize(Encoder encoder, Device value) {
            SerialDescriptor descriptor = LbDataSerializer.descriptor;
            CompositeEncoder output = encoder.beginStructure(descriptor);
            // Writing the elements is delegated to writeSelf. It runs between beginStructure and
            // endStructure so all elements land in one structure.
            Device.writeSelf(value, output, descriptor);
            output.endStructure(descriptor);
        }
    }

    /**
     * Exists so Kotlin-style calls like Device.Companion.serializer() work from Java. It holds no
     * state.
     */
    public static final class Companion {
        public Companion() {
        }

        /**
         * The marker parameter is unused; this overload only delegates to the no-arg constructor.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Returns the singleton LbDataSerializer rather than building a new serializer per call.
         */
        public final KSerializer<Device> serializer() {
            return LbDataSerializer.INSTANCE;
        }
    }

    /**
     * These are the defaults that writeSelf compares against and that the serialization
     * constructor fills in for absent elements. A default changed here must be changed in both of
     * those places too.
     */
    public Device() {
        // Empty strings, not null, so getDeviceKey and the name-suffix methods can concatenate and
        // match without null handling.
        this.deviceName = "";
        this.name = "";
        // Each instance gets its own 128-entry buffer. Getters read index 0, which is therefore 0
        // on a fresh device.
        this.timestamps = new int[128];
        this.temperature = new float[128];
        this.humidity = new float[128];
        this.pressure = new float[128];
        this.ext1Temperature = new float[128];
        this.ext2Temperature = new float[128];
        this.bin1 = new float[128];
        this.bin2 = new float[128];
        // archiveEnded and recordingActive are the only flags that start true; writeSelf and the
        // bitmask constructor use the same inverted defaults.
        this.archiveEnded = true;
        this.firmwareVersion = "";
        this.recordingActive = true;
        // Eight flags, all false, so a fresh device reports no alerts. Every AlertType ordinal the
        // queries use must be below 8 for them to work on this default array.
        this.lbDeviceErrors = new boolean[8];
    }

    public final boolean isEmpty() {
        return this.empty;
    }

    public final void setEmpty(boolean z) {
        this.empty = z;
    }

    public final String getDeviceName() {
        return this.deviceName;
    }

    /**
     * Changing the device name also changes the key that getDeviceKey derives, and with it the
     * suffix expected on name.
     */
    public final void setDeviceName(String str) {
        this.deviceName = str;
    }

    public final int getLastReadTimestamp() {
        return this.lastReadTimestamp;
    }

    public final void setLastReadTimestamp(int i) {
        this.lastReadTimestamp = i;
    }

    /**
     * Returns only entry 0 of the buffer, not the buffer. If a decoded buffer were empty, this
     * throws ArrayIndexOutOfBoundsException; the same holds for the other single-value getters.
     */
    public final float getTemperature() {
        return this.temperature[0];
    }

    public final float getHumidity() {
        return this.humidity[0];
    }

    public final float getPressure() {
        return this.pressure[0];
    }

    public final float getBin1() {
        return this.bin1[0];
    }

    public final float getBin2() {
        return this.bin2[0];
    }

    public final int getBatteryLevel() {
        return this.batteryLevel;
    }

    public final void setBatteryLevel(int i) {
        this.batteryLevel = i;
    }

    public final void setArchiveEnded(boolean z) {
        this.archiveEnded = z;
    }

    /**
     * Returns the live array; writes into it change this device's alert state directly.
     */
    public final boolean[] getLbDeviceErrors() {
        return this.lbDeviceErrors;
    }

    /**
     * Stores the given array itself. Its length must cover every AlertType ordinal the alert
     * queries read.
     */
    public final void setLbDeviceErrors(boolean[] zArr) {
        this.lbDeviceErrors = zArr;
    }

    public final boolean getAlarmBattery() {
        return this.alarmBattery;
    }

    public final void setAlarmBattery(boolean z) {
        this.alarmBattery = z;
    }

    public final boolean getTimeWakeUp() {
        return this.timeWakeUp;
    }

    public final void setTimeWakeUp(boolean z) {
        this.timeWakeUp = z;
    }

    public final boolean isTimeout() {
        return this.timeout;
    }

    public final void setTimeout(boolean z) {
        this.timeout = z;
    }

    public final boolean getTrySending() {
        return this.trySending;
    }

    public final void setTrySending(boolean z) {
        this.trySending = z;
    }

    public final void setSend(boolean z) {
        this.send = z;
    }

    public final boolean getBleConfigReadEnded() {
        return this.bleConfigReadEnded;
    }

    public final void setBleConfigReadEnded(boolean z) {
        this.bleConfigReadEnded = z;
    }

    public final String getMacAddress() {
        return this.macAddress;
    }

    public final void setMacAddress(String str) {
        this.macAddress = str;
    }

    public final int getWakeUp() {
        return this.wakeUp;
    }

    public final void setWakeUp(int i) {
        this.wakeUp = i;
    }

    public final boolean isLocked() {
        return this.locked;
    }

    public final void setLocked(boolean z) {
        this.locked = z;
    }

    public final int getRssi() {
        return this.rssi;
    }

    public final void setRssi(int i) {
        this.rssi = i;
    }

    public final String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public final void setFirmwareVersion(String str) {
        this.firmwareVersion = str;
    }

    public final int getProtocolVersion() {
        return this.protocolVersion;
    }

    public final void setProtocolVersion(int i) {
        this.protocolVersion = i;
    }

    public final boolean isRecordingActive() {
        return this.recordingActive;
    }

    public final void setRecordingActive(boolean z) {
        this.recordingActive = z;
    }

    /**
     * Computes the key on every call from deviceName and deviceId via
     * InputConfig.Companion.normalizeId, so it tracks the current values of both fields.
     */
    public final int getDeviceKey() {
        return InputConfig.Companion.normalizeId(this.deviceName, this.deviceId);
    }

    // removes a trailing "#<key>" from the name
    public final String stripDeviceKey() {
        // Returns a new string and leaves name unchanged. With key 42, "Fridge#42" gives "Fridge",
        // while "Fridge#421" and "Fridge#42x" stay as they are because the pattern is anchored at
        // the end. The key is an int, so the pattern holds only '#', digits and possibly a minus
        // sign, which are literal in a regex outside brackets.
        return new Regex("#" + this.getDeviceKey() + "$").replace(this.name, "");
    }

    /**
     * Appends without checking, so two calls with key 42 turn "Fridge" into "Fridge#42#42". Call
     * hasDeviceKeySuffix first when that matters.
     */
    public final void appendDeviceKey() {
        this.name = this.name + "#" + this.getDeviceKey();
    }

    /**
     * Case-sensitive match (ignoreCase false) of "#<key>" at the very end of name. With key 7,
     * "Room#7" matches and "Room#77" does not.
     */
    public final boolean hasDeviceKeySuffix() {
        return StringsKt.endsWith(this.name, "#" + this.getDeviceKey(), false);
    }

    public final float getExt1Temperature() {
        return this.ext1Temperature[0];
    }

    public final float getExt2Temperature() {
        return this.ext2Temperature[0];
    }

    /**
     * Each alert query reads lbDeviceErrors at the ordinal of one AlertType constant, so the order
     * of that enum fixes the meaning of each array slot.
     */
    public final boolean isAltTemp() {
        return this.lbDeviceErrors[AlertType.ALT_TEMP.ordinal()];
    }

    public final boolean isRtcNotSet() {
        return this.lbDeviceErrors[AlertType.RTC_NOT_SET.ordinal()];
    }

    public final boolean isBatteryLow() {
        return this.lbDeviceErrors[AlertType.BAT_LOW.ordinal()];
    }

    /**
     * True only when HW_ERROR is set and ALT_TEMP is not. With both set, isAltTemp is true and
     * this is false.
     */
    public final boolean isHwErrorOnly() {
        return this.lbDeviceErrors[AlertType.HW_ERROR.ordinal()] && !this.isAltTemp();
    }

    /**
     * Covers five error flags plus any missing reading. RTC_NOT_SET is not part of this test, so a
     * device with only that flag set returns false.
     */
    public final boolean hasAnyAlarm() {
        return this.lbDeviceErrors[AlertType.ALT_TEMP.ordinal()]
                || this.lbDeviceErrors[AlertType.HW_ERROR.ordinal()]
                || this.lbDeviceErrors[AlertType.BAT_LOW.ordinal()]
                || this.lbDeviceErrors[AlertType.BRING_UP.ordinal()]
                || this.lbDeviceErrors[AlertType.NO_CAL.ordinal()]
                || this.hasMissingReading();
    }

    /**
     * A subset of hasAnyAlarm limited to BRING_UP, BAT_LOW and NO_CAL. It never consults readings.
     */
    public final boolean hasMaintenanceAlert() {
        return this.lbDeviceErrors[AlertType.BRING_UP.ordinal()]
                || this.lbDeviceErrors[AlertType.BAT_LOW.ordinal()]
                || this.lbDeviceErrors[AlertType.NO_CAL.ordinal()];
    }

    // checks the readings that the device type provides for the "no value" marker
    public final boolean hasMissingReading() {
        // Type 0 checks the board temperature only, and type 1 adds humidity. Type 2 checks only
        // the two external sensors, each gated by its InputConfig presence check. Type 3 applies
        // the presence-gated check to temperature, humidity and both external sensors.
        switch(this.deviceType) {
            case 0: {
                return this.isMissing(this.temperature[0]);
            }
            case 1: {
                return this.isMissing(this.temperature[0]) || this.isMissing(this.humidity[0]);
            }
            case 2: {
                // For type 2, an absent ext1 sensor is simply skipped. If ext1 is present with
                // Float.MAX_VALUE in entry 0, the result is true without looking at ext2.
                if(InputConfig.Companion.hasExt1TemperaturePresent(this)) {
                    if (this.isMissing(this.ext1Temperature[0])) {
                        return true;
                    }
                }

                return InputConfig.Companion.hasExt2TemperaturePresent(this) && this.isMissing(this.ext2Temperature[0]);
            }
            case 3: {
                // Each present reading is tested in turn and the first missing one returns true. A
                // reading whose sensor is absent is never tested, even if it holds the marker.
                if(InputConfig.Companion.hasTemperaturePresent(this)) {
                    if (this.isMissing(this.temperature[0])) {
                        return true;
                    }
                }

                if(InputConfig.Companion.hasHumidityPresent(this)) {
                    if (this.isMissing(this.humidity[0])) {
                        return true;
                    }
                }

                if(InputConfig.Companion.hasExt1TemperaturePresent(this)) {
                    if (this.isMissing(this.ext1Temperature[0])) {
                        return true;
                    }
                }

                return InputConfig.Companion.hasExt2TemperaturePresent(this) && this.isMissing(this.ext2Temperature[0]);
            }
        }

        // Reached for any deviceType outside 0 to 3, which therefore never reports a missing
        // reading.
        return false;
    }

    /**
     * Exact equality with Float.MAX_VALUE. A value such as 3.4e38f that is below the maximum
     * counts as a real reading, and NaN is never missing because NaN equals nothing.
     */
    public final boolean isMissing(float value) {
        return value == Float.MAX_VALUE;
    }

    /**
     * Unlike isTempOutOfRange, this does not check temperature presence through InputConfig and
     * compares whatever entry 0 holds. A missing marker of Float.MAX_VALUE is above any finite
     * threshold and so reads as high.
     */
    public final boolean isTempHigh() {
        return this.temperature[0] > this.alarmTempHigh;
    }

    public final boolean isTempLow() {
        return this.temperature[0] < this.alarmTempLow;
    }

    /**
     * Strict bounds: with alarmTempLow 2.0 and alarmTempHigh 8.0, a reading of 8.0 returns false
     * and 8.1 returns true. NaN fails both comparisons and counts as in range. Without the
     * temperature input present, the result is false whatever the reading.
     */
    public final boolean isTempOutOfRange() {
        if(InputConfig.Companion.hasTemperaturePresent(this)) {
            float f = this.temperature[0];
            if (f < this.alarmTempLow || f > this.alarmTempHigh) {
                return true;
            }
        }

        return false;
    }

    public final boolean isExt1TempLow() {
        return this.ext1Temperature[0] < this.alarmTempLowExt1;
    }

    public final boolean isExt1TempHigh() {
        return this.ext1Temperature[0] > this.alarmTempHighExt1;
    }

    /**
     * Same rule as isTempOutOfRange, applied to ext1Temperature[0] against the Ext1 thresholds and
     * gated by ext1 presence.
     */
    public final boolean isExt1TempOutOfRange() {
        if(InputConfig.Companion.hasExt1TemperaturePresent(this)) {
            float f = this.ext1Temperature[0];
            if (f < this.alarmTempLowExt1 || f > this.alarmTempHighExt1) {
                return true;
            }
        }

        return false;
    }

    public final boolean isExt2TempLow() {
        return this.ext2Temperature[0] < this.alarmTempLowExt2;
    }

    public final boolean isExt2TempHigh() {
        return this.ext2Temperature[0] > this.alarmTempHighExt2;
    }

    /**
     * Same rule for the second external sensor, gated by ext2 presence.
     */
    public final boolean isExt2TempOutOfRange() {
        if(InputConfig.Companion.hasExt2TemperaturePresent(this)) {
            float f = this.ext2Temperature[0];
            if (f < this.alarmTempLowExt2 || f > this.alarmTempHighExt2) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only the exact value 1 counts as active.
     */
    public final boolean isBin1AlarmActive() {
        return this.bin1Alarm == 1;
    }

    public final boolean isBin2AlarmActive() {
        return this.bin2Alarm == 1;
    }

    /**
     * Gated by humidity presence and strict like the temperature check. For example, with
     * thresholds 30.0 and 70.0, the value 70.0 is in range.
     */
    public final boolean isHumidityOutOfRange() {
        if(InputConfig.Companion.hasHumidityPresent(this)) {
            float f = this.humidity[0];
            if (f < this.alarmHumLow || f > this.alarmHumHigh) {
                return true;
            }
        }

        return false;
    }

    public final boolean isHumidityLow() {
        return this.humidity[0] < this.alarmHumLow;
    }

    public final boolean isHumidityHigh() {
        return this.humidity[0] > this.alarmHumHigh;
    }

    /**
     * Gated by pressure presence; equal-to-threshold values are in range.
     */
    public final boolean isPressureOutOfRange() {
        if(InputConfig.Companion.hasPressurePresent(this)) {
            float f = this.pressure[0];
            if (f < this.alarmPressureLow || f > this.alarmPressureHigh) {
                return true;
            }
        }

        return false;
    }

    public final boolean isPressureLow() {
        return this.pressure[0] < this.alarmPressureLow;
    }

    public final boolean isPressureHigh() {
        return this.pressure[0] > this.alarmPressureHigh;
    }

    // true when the last reading is at least two minutes old
    public final boolean isStale() {
        // Integer division drops the milliseconds, so the age is whole seconds scaled back up to
        // milliseconds. With currentTimeMillis() at 500000 and lastReadTimestamp 380, the age is
        // 500 - 380 = 120 seconds, giving 120000, which meets the limit and returns true. At 381
        // the age is 119000 and the result is false.
        return (int) (System.currentTimeMillis() / 1000 - this.lastReadTimestamp) * 1000L >= 120000;
    }

    /**
     * Builds a short text for one input code. Code 0 uses the board temperature, 5 the first
     * external sensor and 6 the second. Any other code, or an absent sensor, yields an empty
     * string.
     */
    public final String getStatusText(int i) {
        StringBuilder sb = new StringBuilder();
        switch(i) {
            case 0: {
                // The InputConfig.Companion instance supplies both the presence check and the
                // formatter for each case.
                InputConfig.Companion config = InputConfig.Companion;
                if(config.hasTemperaturePresent(this)) {
                    String value = config.formatBoardTemperature(this);
                    // A formatted value of exactly "-" is left out, so the method returns ""
                    // rather than "-" when the formatter gives that placeholder.
                    if(!value.equals("-")) {
                        sb.append(value);
                        sb.append(" ");
                    }
                }

                break;
            }
            case 5: {
                InputConfig.Companion config = InputConfig.Companion;
                if(config.hasExt1TemperaturePresent(this)) {
                    // Gated by ext1 presence but formatted with formatTemperature; case 6 uses
                    // formatExtTemperature for ext2.
                    String value = config.formatTemperature(this);
                    if(!value.equals("-")) {
                        sb.append(value);
                        sb.append(" ");
                    }
                }

                break;
            }
            case 6: {
                InputConfig.Companion config = InputConfig.Companion;
                if(config.hasExt2TemperaturePresent(this)) {
                    String value = config.formatExtTemperature(this);
                    if(!value.equals("-")) {
                        sb.append(value);
                        sb.append(" ");
                    }
                }
            }
        }
        // Trims the trailing space appended after the value. A result "21.5 " therefore becomes
        // "21.5".
        return StringsKt.trim(sb.toString()).toString();
    }

    /**
     * Starts from a new Device, whose default buffers are then replaced. Strings are shared, and
     * since Java strings are immutable that is harmless. Every array is duplicated with
     * Arrays.copyOf at its current length, so changing a buffer or error flag on the copy leaves
     * this device unchanged.
     */
    public final Device copy() {
        Device device = new Device();
        device.empty = this.empty;
        device.deviceName = this.deviceName;
        device.deviceId = this.deviceId;
        device.name = this.name;
        device.deviceType = this.deviceType;
        device.lastReadTimestamp = this.lastReadTimestamp;
        device.batteryLevel = this.batteryLevel;
        device.alarmTempLow = this.alarmTempLow;
        device.alarmTempHigh = this.alarmTempHigh;
        device.alarmTempLowExt1 = this.alarmTempLowExt1;
        device.alarmTempHighExt1 = this.alarmTempHighExt1;
        device.alarmTempLowExt2 = this.alarmTempLowExt2;
        device.alarmTempHighExt2 = this.alarmTempHighExt2;
        device.alarmPressureLow = this.alarmPressureLow;
        device.alarmPressureHigh = this.alarmPressureHigh;
        device.alarmBin1Time = this.alarmBin1Time;
        device.alarmBin2Time = this.alarmBin2Time;
        device.bin1Alarm = this.bin1Alarm;
        device.bin2Alarm = this.bin2Alarm;
        device.alarmHumLow = this.alarmHumLow;
        device.alarmHumHigh = this.alarmHumHigh;
        device.timeWakeUp = this.timeWakeUp;
        device.alarmBattery = this.alarmBattery;
        device.batteryVoltage = this.batteryVoltage;
        device.wakeUp = this.wakeUp;
        device.archiveData = this.archiveData;
        device.measurement = this.measurement;
        device.timeout = this.timeout;
        device.trySending = this.trySending;
        device.send = this.send;
        device.archiveEnded = this.archiveEnded;
        device.bleConfigReadEnded = this.bleConfigReadEnded;
        device.macAddress = this.macAddress;
        device.locked = this.locked;
        device.saveInterval = this.saveInterval;
        device.rssi = this.rssi;
        device.firmwareVersion = this.firmwareVersion;
        device.protocolVersion = this.protocolVersion;
        device.recordingActive = this.recordingActive;
        device.inputTypes = this.inputTypes;
        device.calMode = this.calMode;
        device.resultFlags = this.resultFlags;
        device.protocolNotSupported = this.protocolNotSupported;
        // A copy keeps the source length, so a buffer that is not 128 entries long stays that
        // length in the copy.
        device.timestamps = Arrays.copyOf(this.timestamps, this.timestamps.length);
        device.temperature = Arrays.copyOf(this.temperature, this.temperature.length);
        device.humidity = Arrays.copyOf(this.humidity, this.humidity.length);
        device.pressure = Arrays.copyOf(this.pressure, this.pressure.length);
        device.ext1Temperature = Arrays.copyOf(this.ext1Temperature, this.ext1Temperature.length);
        device.ext2Temperature = Arrays.copyOf(this.ext2Temperature, this.ext2Temperature.length);
        device.bin1 = Arrays.copyOf(this.bin1, this.bin1.length);
        device.bin2 = Arrays.copyOf(this.bin2, this.bin2.length);
        device.lbDeviceErrors = Arrays.copyOf(this.lbDeviceErrors, this.lbDeviceErrors.length);
        CfgSettings settings = this.cfgSettings;
        // CfgSettings holds only vals: sharing it is what its copy() with every default would give
        device.cfgSettings = settings;
        return device;
    }

    /**
     * Called by serialize between beginStructure and endStructure. Each element is written when
     * the encoder's shouldEncodeElementDefault says defaults are wanted or when the field differs
     * from its constructor default. Element indices here must match the descriptor, and each
     * default tested must match the bitmask constructor so that an omitted element decodes back to
     * the same value.
     */
    public static final void writeSelf(Device device, CompositeEncoder compositeEncoder, SerialDescriptor serialDescriptor) {
        // For a boolean defaulting to false, the field's own value is the "differs from default"
        // test.
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 0) || device.empty) {
            compositeEncoder.encodeBooleanElement(serialDescriptor, 0, device.empty);
        }
        // Intrinsics.areEqual handles null, so a null deviceName differs from "" and is passed to
        // encodeStringElement.
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 1) || !Intrinsics.areEqual(device.deviceName, "")) {
            compositeEncoder.encodeStringElement(serialDescriptor, 1, device.deviceName);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 2) || device.deviceId != 0) {
            compositeEncoder.encodeIntElement(serialDescriptor, 2, device.deviceId);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 3) || !Intrinsics.areEqual(device.name, "")) {
            compositeEncoder.encodeStringElement(serialDescriptor, 3, device.name);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 4) || device.deviceType != 0) {
            compositeEncoder.encodeIntElement(serialDescriptor, 4, device.deviceType);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 5) || device.lastReadTimestamp != 0) {
            compositeEncoder.encodeIntElement(serialDescriptor, 5, device.lastReadTimestamp);
        }
        // areEqual falls back to equals, which for Java arrays is identity. A freshly allocated
        // array never matches the field, so each array element is encoded on every call whatever
        // its contents.
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 6) || !Intrinsics.areEqual(device.timestamps, new int[128])) {
            compositeEncoder.encodeSerializableElement(serialDescriptor, 6, IntArraySerializer.INSTANCE, device.timestamps);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 7) || !Intrinsics.areEqual(device.temperature, new float[128])) {
            compositeEncoder.encodeSerializableElement(serialDescriptor, 7, FloatArraySerializer.INSTANCE, device.temperature);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 8) || !Intrinsics.areEqual(device.humidity, new float[128])) {
            compositeEncoder.encodeSerializableElement(serialDescriptor, 8, FloatArraySerializer.INSTANCE, device.humidity);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 9) || !Intrinsics.areEqual(device.pressure, new float[128])) {
            compositeEncoder.encodeSerializableElement(serialDescriptor, 9, FloatArraySerializer.INSTANCE, device.pressure);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 10) || !Intrinsics.areEqual(device.ext1Temperature, new float[128])) {
            compositeEncoder.encodeSerializableElement(serialDescriptor, 10, FloatArraySerializer.INSTANCE, device.ext1Temperature);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 11) || !Intrinsics.areEqual(device.ext2Temperature, new float[128])) {
            compositeEncoder.encodeSerializableElement(serialDescriptor, 11, FloatArraySerializer.INSTANCE, device.ext2Temperature);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 12) || !Intrinsics.areEqual(device.bin1, new float[128])) {
            compositeEncoder.encodeSerializableElement(serialDescriptor, 12, FloatArraySerializer.INSTANCE, device.bin1);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 13) || !Intrinsics.areEqual(device.bin2, new float[128])) {
            compositeEncoder.encodeSerializableElement(serialDescriptor, 13, FloatArraySerializer.INSTANCE, device.bin2);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 14) || device.batteryLevel != 0) {
            compositeEncoder.encodeIntElement(serialDescriptor, 14, device.batteryLevel);
        }
        // Float.compare separates -0.0f from 0.0f and treats NaN as different from 0, so a
        // threshold of -0.0f or NaN is written, while an exact 0.0f is omitted.
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 15) || Float.compare(device.alarmTempLow, 0.0F) != 0) {
            compositeEncoder.encodeFloatElement(serialDescriptor, 15, device.alarmTempLow);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 16) || Float.compare(device.alarmTempHigh, 0.0F) != 0) {
            compositeEncoder.encodeFloatElement(serialDescriptor, 16, device.alarmTempHigh);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 17) || Float.compare(device.alarmTempLowExt1, 0.0F) != 0) {
            compositeEncoder.encodeFloatElement(serialDescriptor, 17, device.alarmTempLowExt1);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 18) || Float.compare(device.alarmTempHighExt1, 0.0F) != 0) {
            compositeEncoder.encodeFloatElement(serialDescriptor, 18, device.alarmTempHighExt1);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 19) || Float.compare(device.alarmTempLowExt2, 0.0F) != 0) {
            compositeEncoder.encodeFloatElement(serialDescriptor, 19, device.alarmTempLowExt2);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 20) || Float.compare(device.alarmTempHighExt2, 0.0F) != 0) {
            compositeEncoder.encodeFloatElement(serialDescriptor, 20, device.alarmTempHighExt2);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 21) || Float.compare(device.alarmPressureLow, 0.0F) != 0) {
            compositeEncoder.encodeFloatElement(serialDescriptor, 21, device.alarmPressureLow);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 22) || Float.compare(device.alarmPressureHigh, 0.0F) != 0) {
            compositeEncoder.encodeFloatElement(serialDescriptor, 22, device.alarmPressureHigh);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 23) || device.alarmBin1Time != 0) {
            compositeEncoder.encodeIntElement(serialDescriptor, 23, device.alarmBin1Time);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 24) || device.alarmBin2Time != 0) {
            compositeEncoder.encodeIntElement(serialDescriptor, 24, device.alarmBin2Time);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 25) || device.bin1Alarm != 0) {
            compositeEncoder.encodeIntElement(serialDescriptor, 25, device.bin1Alarm);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 26) || device.bin2Alarm != 0) {
            compositeEncoder.encodeIntElement(serialDescriptor, 26, device.bin2Alarm);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 27) || Float.compare(device.alarmHumLow, 0.0F) != 0) {
            compositeEncoder.encodeFloatElement(serialDescriptor, 27, device.alarmHumLow);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 28) || Float.compare(device.alarmHumHigh, 0.0F) != 0) {
            compositeEncoder.encodeFloatElement(serialDescriptor, 28, device.alarmHumHigh);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 29) || device.timeWakeUp) {
            compositeEncoder.encodeBooleanElement(serialDescriptor, 29, device.timeWakeUp);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 30) || device.alarmBattery) {
            compositeEncoder.encodeBooleanElement(serialDescriptor, 30, device.alarmBattery);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 31) || Float.compare(device.batteryVoltage, 0.0F) != 0) {
            compositeEncoder.encodeFloatElement(serialDescriptor, 31, device.batteryVoltage);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 32) || device.wakeUp != 0) {
            compositeEncoder.encodeIntElement(serialDescriptor, 32, device.wakeUp);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 33) || device.archiveData) {
            compositeEncoder.encodeBooleanElement(serialDescriptor, 33, device.archiveData);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 34) || device.measurement != 0) {
            compositeEncoder.encodeIntElement(serialDescriptor, 34, device.measurement);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 35) || device.timeout) {
            compositeEncoder.encodeBooleanElement(serialDescriptor, 35, device.timeout);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 36) || device.trySending) {
            compositeEncoder.encodeBooleanElement(serialDescriptor, 36, device.trySending);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 37) || device.send) {
            compositeEncoder.encodeBooleanElement(serialDescriptor, 37, device.send);
        }
        // Negated because archiveEnded defaults to true: it is written when false.
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 38) || !device.archiveEnded) {
            compositeEncoder.encodeBooleanElement(serialDescriptor, 38, device.archiveEnded);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 39) || device.bleConfigReadEnded) {
            compositeEncoder.encodeBooleanElement(serialDescriptor, 39, device.bleConfigReadEnded);
        }
        // Written whenever non-null. When omitted it decodes back to null, matching the bitmask
        // constructor.
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 40) || device.macAddress != null) {
            compositeEncoder.encodeNullableSerializableElement(serialDescriptor, 40, StringSerializer.INSTANCE, device.macAddress);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 41) || device.locked) {
            compositeEncoder.encodeBooleanElement(serialDescriptor, 41, device.locked);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 42) || device.saveInterval != 0) {
            compositeEncoder.encodeIntElement(serialDescriptor, 42, device.saveInterval);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 43) || device.rssi != 0) {
            compositeEncoder.encodeIntElement(serialDescriptor, 43, device.rssi);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 44) || !Intrinsics.areEqual(device.firmwareVersion, "")) {
            compositeEncoder.encodeStringElement(serialDescriptor, 44, device.firmwareVersion);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 45) || device.protocolVersion != 0) {
            compositeEncoder.encodeIntElement(serialDescriptor, 45, device.protocolVersion);
        }
        // Negated like archiveEnded, since recordingActive defaults to true.
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 46) || !device.recordingActive) {
            compositeEncoder.encodeBooleanElement(serialDescriptor, 46, device.recordingActive);
        }
        // Identity comparison again, so the error flags array is always encoded.
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 47) || !Intrinsics.areEqual(device.lbDeviceErrors, new boolean[8])) {
            compositeEncoder.encodeSerializableElement(serialDescriptor, 47, BooleanArraySerializer.INSTANCE, device.lbDeviceErrors);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 48) || device.inputTypes != 0) {
            compositeEncoder.encodeIntElement(serialDescriptor, 48, device.inputTypes);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 49) || device.calMode) {
            compositeEncoder.encodeBooleanElement(serialDescriptor, 49, device.calMode);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 50) || device.resultFlags != 0) {
            compositeEncoder.encodeIntElement(serialDescriptor, 50, device.resultFlags);
        }
        // Omitted when null, which the bitmask constructor restores as null.
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 51) || device.cfgSettings != null) {
            compositeEncoder.encodeNullableSerializableElement(serialDescriptor, 51, CfgSettings.Companion.serializer(), device.cfgSettings);
        }
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 52) || device.protocolNotSupported) {
            compositeEncoder.encodeBooleanElement(serialDescriptor, 52, device.protocolNotSupported);
        }
    }

    /**
     * Used by deserialize. Bit i of seen0 (i below 32) or bit i - 32 of seen1 says whether element
     * i was read. A set bit takes the argument as is; a clear bit takes the same default as the
     * no-arg constructor. For example, seen1 = 0x100 with everything else clear yields a default
     * device whose macAddress is the given argument. A default changed here must also be changed
     * in writeSelf and in the no-arg constructor.
     */
    public Device(int seen0, int seen1, boolean empty, String deviceName, int deviceId, String name, int deviceType, int lastReadTimestamp, int[] timestamps, float[] temperature, float[] humidity, float[] pressure, float[] ext1Temperature, float[] ext2Temperature, float[] bin1, float[] bin2, int batteryLevel, float alarmTempLow, float alarmTempHigh, float alarmTempLowExt1, float alarmTempHighExt1, float alarmTempLowExt2, float alarmTempHighExt2, float alarmPressureLow, float alarmPressureHigh, int alarmBin1Time, int alarmBin2Time, int bin1Alarm, int bin2Alarm, float alarmHumLow, float alarmHumHigh, boolean timeWakeUp, boolean alarmBattery, float batteryVoltage, int wakeUp, boolean archiveData, int measurement, boolean timeout, boolean trySending, boolean send, boolean archiveEnded, boolean bleConfigReadEnded, String macAddress, boolean locked, int saveInterval, int rssi, String firmwareVersion, int protocolVersion, boolean recordingActive, boolean[] lbDeviceErrors, int inputTypes, boolean calMode, int resultFlags, CfgSettings cfgSettings, boolean protocolNotSupported, SerializationConstructorMarker serializationConstructorMarker) {
        super();
        if((seen0 & 1) == 0) {
            this.empty = false;
        } else {
            this.empty = empty;
        }

        if((seen0 & 2) == 0) {
            this.deviceName = "";
        } else {
            this.deviceName = deviceName;
        }

        if((seen0 & 4) == 0) {
            this.deviceId = 0;
        } else {
            this.deviceId = deviceId;
        }

        if((seen0 & 8) == 0) {
            this.name = "";
        } else {
            this.name = name;
        }

        if((seen0 & 16) == 0) {
            this.deviceType = 0;
        } else {
            this.deviceType = deviceType;
        }

        if((seen0 & 32) == 0) {
            this.lastReadTimestamp = 0;
        } else {
            this.lastReadTimestamp = lastReadTimestamp;
        }

        // Missing buffers get a new 128-entry array per instance, so decoded devices never share a
        // default buffer.
        if((seen0 & 64) == 0) {
            this.timestamps = new int[128];
        } else {
            this.timestamps = timestamps;
        }

        if((seen0 & 128) == 0) {
            this.temperature = new float[128];
        } else {
            this.temperature = temperature;
        }

        if((seen0 & 256) == 0) {
            this.humidity = new float[128];
        } else {
            this.humidity = humidity;
        }

        if((seen0 & 512) == 0) {
            this.pressure = new float[128];
        } else {
            this.pressure = pressure;
        }

        if((seen0 & 1024) == 0) {
            this.ext1Temperature = new float[128];
        } else {
            this.ext1Temperature = ext1Temperature;
        }

        if((seen0 & 2048) == 0) {
            this.ext2Temperature = new float[128];
        } else {
            this.ext2Temperature = ext2Temperature;
        }

        if((seen0 & 4096) == 0) {
            this.bin1 = new float[128];
        } else {
            this.bin1 = bin1;
        }

        if((seen0 & 8192) == 0) {
            this.bin2 = new float[128];
        } else {
            this.bin2 = bin2;
        }

        if((seen0 & 16384) == 0) {
            this.batteryLevel = 0;
        } else {
            this.batteryLevel = batteryLevel;
        }

        if((seen0 & 32768) == 0) {
            this.alarmTempLow = 0f;
        } else {
            this.alarmTempLow = alarmTempLow;
        }

        if((0x10000 & seen0) == 0) {
            this.alarmTempHigh = 0f;
        } else {
            this.alarmTempHigh = alarmTempHigh;
        }

        if((0x20000 & seen0) == 0) {
            this.alarmTempLowExt1 = 0f;
        } else {
            this.alarmTempLowExt1 = alarmTempLowExt1;
        }

        if((0x40000 & seen0) == 0) {
            this.alarmTempHighExt1 = 0f;
        } else {
            this.alarmTempHighExt1 = alarmTempHighExt1;
        }

        if((0x80000 & seen0) == 0) {
            this.alarmTempLowExt2 = 0f;
        } else {
            this.alarmTempLowExt2 = alarmTempLowExt2;
        }

        if((0x100000 & seen0) == 0) {
            this.alarmTempHighExt2 = 0f;
        } else {
            this.alarmTempHighExt2 = alarmTempHighExt2;
        }

        if((0x200000 & seen0) == 0) {
            this.alarmPressureLow = 0f;
        } else {
            this.alarmPressureLow = alarmPressureLow;
        }

        if((0x400000 & seen0) == 0) {
            this.alarmPressureHigh = 0f;
        } else {
            this.alarmPressureHigh = alarmPressureHigh;
        }

        if((0x800000 & seen0) == 0) {
            this.alarmBin1Time = 0;
        } else {
            this.alarmBin1Time = alarmBin1Time;
        }

        if((0x1000000 & seen0) == 0) {
            this.alarmBin2Time = 0;
        } else {
            this.alarmBin2Time = alarmBin2Time;
        }

        if((0x2000000 & seen0) == 0) {
            this.bin1Alarm = 0;
        } else {
            this.bin1Alarm = bin1Alarm;
        }

        if((0x4000000 & seen0) == 0) {
            this.bin2Alarm = 0;
        } else {
            this.bin2Alarm = bin2Alarm;
        }

        if((0x8000000 & seen0) == 0) {
            this.alarmHumLow = 0f;
        } else {
            this.alarmHumLow = alarmHumLow;
        }

        if((0x10000000 & seen0) == 0) {
            this.alarmHumHigh = 0f;
        } else {
            this.alarmHumHigh = alarmHumHigh;
        }

        if((0x20000000 & seen0) == 0) {
            this.timeWakeUp = false;
        } else {
            this.timeWakeUp = timeWakeUp;
        }

        if((0x40000000 & seen0) == 0) {
            this.alarmBattery = false;
        } else {
            this.alarmBattery = alarmBattery;
        }

        // 0x80000000 is the int whose only set bit is bit 31, the same bit deserialize sets with
        // Integer.MIN_VALUE.
        if((0x80000000 & seen0) == 0) {
            this.batteryVoltage = 0f;
        } else {
            this.batteryVoltage = batteryVoltage;
        }

        // Element 32 onward reads seen1, starting again from bit 0.
        if((seen1 & 1) == 0) {
            this.wakeUp = 0;
        } else {
            this.wakeUp = wakeUp;
        }

        if((seen1 & 2) == 0) {
            this.archiveData = false;
        } else {
            this.archiveData = archiveData;
        }

        if((seen1 & 4) == 0) {
            this.measurement = 0;
        } else {
            this.measurement = measurement;
        }

        if((seen1 & 8) == 0) {
            this.timeout = false;
        } else {
            this.timeout = timeout;
        }

        if((seen1 & 16) == 0) {
            this.trySending = false;
        } else {
            this.trySending = trySending;
        }

        if((seen1 & 32) == 0) {
            this.send = false;
        } else {
            this.send = send;
        }

        // A missing archiveEnded becomes true, not false, matching the no-arg constructor.
        if((seen1 & 64) == 0) {
            this.archiveEnded = true;
        } else {
            this.archiveEnded = archiveEnded;
        }

        if((seen1 & 128) == 0) {
            this.bleConfigReadEnded = false;
        } else {
            this.bleConfigReadEnded = bleConfigReadEnded;
        }

        // A missing macAddress stays null.
        if((seen1 & 256) == 0) {
            this.macAddress = null;
        } else {
            this.macAddress = macAddress;
        }

        if((seen1 & 512) == 0) {
            this.locked = false;
        } else {
            this.locked = locked;
        }

        if((seen1 & 1024) == 0) {
            this.saveInterval = 0;
        } else {
            this.saveInterval = saveInterval;
        }

        if((seen1 & 2048) == 0) {
            this.rssi = 0;
        } else {
            this.rssi = rssi;
        }

        if((seen1 & 4096) == 0) {
            this.firmwareVersion = "";
        } else {
            this.firmwareVersion = firmwareVersion;
        }

        if((seen1 & 8192) == 0) {
            this.protocolVersion = 0;
        } else {
            this.protocolVersion = protocolVersion;
        }

        // A missing recordingActive becomes true.
        if((seen1 & 16384) == 0) {
            this.recordingActive = true;
        } else {
            this.recordingActive = recordingActive;
        }

        // A missing error array becomes eight false flags, enough for the default AlertType
        // queries.
        if((seen1 & 32768) == 0) {
            this.lbDeviceErrors = new boolean[8];
        } else {
            this.lbDeviceErrors = lbDeviceErrors;
        }

        if((seen1 & 65536) == 0) {
            this.inputTypes = 0;
        } else {
            this.inputTypes = inputTypes;
        }

        if((seen1 & 131072) == 0) {
            this.calMode = false;
        } else {
            this.calMode = calMode;
        }

        if((seen1 & 0x40000) == 0) {
            this.resultFlags = 0;
        } else {
            this.resultFlags = resultFlags;
        }

        // A missing cfgSettings becomes null, as in the no-arg constructor.
        if((seen1 & 0x80000) == 0) {
            this.cfgSettings = null;
        } else {
            this.cfgSettings = cfgSettings;
        }

        if((seen1 & 0x100000) == 0) {
            this.protocolNotSupported = false;
        } else {
            this.protocolNotSupported = protocolNotSupported;
        }
    }
}
