/*
 * Holds one device's alarm and logging configuration as a mutable object and converts it to and
 * from kotlinx.serialization formats. The nested Serializer describes 21 optional elements in a
 * fixed index order. write hands each object to writeSelf, which emits only the elements that
 * differ from their defaults unless the encoder asks for defaults. deserialize collects elements
 * into locals plus a presence bitmask, and the masked constructor uses that mask to choose between
 * decoded values and defaults. Element indices, mask bits, child serializers and the lazy
 * serializers array all follow one order, so adding or moving an element means changing all of
 * them together.
 */
package unnamed;

import java.util.List;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.DeserializationStrategy;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.SerializationStrategy;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.internal.EnumsKt;
import kotlinx.serialization.internal.FloatSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerializationConstructorMarker;
import kotlinx.serialization.internal.StringSerializer;

/**
 * Fields are public, so direct assignment also works and skips the null checks that setName and
 * the level setters perform.
 */
public final class AlarmConfig2 {
    public static final Companion Companion = new Companion(null);

    /**
     * Static entry point that returns the same singleton as Companion.serializer().
     */
    public static final KSerializer<AlarmConfig2> serializer() {
        return Companion.serializer();
    }
    /**
     * Indexed by element number. Only elements 18 to 20 get a lazy entry, because their
     * serializers are built on demand. The other slots stay null, since childSerializers,
     * deserialize and writeSelf use built-in singletons directly for those indices. PUBLICATION
     * mode lets several threads compute a value at once, and every reader then sees the first
     * stored result.
     */
    public static final Lazy[] serializers = {null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> createInputsSerializer()),
            LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> createBin1LevelSerializer()),
            LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> createBin2LevelSerializer())};
    public int alarmBin1Time;
    public int alarmBin2Time;
    public float alarmHumidityHigh;
    public float alarmHumidityLow;
    public float alarmPressureHigh;
    public float alarmPressureLow;
    public float alarmTemperatureHigh;
    public float alarmTemperatureHighExt1;
    public float alarmTemperatureHighExt2;
    public float alarmTemperatureLow;
    public float alarmTemperatureLowExt1;
    public float alarmTemperatureLowExt2;
    /**
     * Defaults to ActiveLevel.OPENING in both constructors, and writeSelf skips the element when
     * it still has that value.
     */
    public ActiveLevel bin1InputLevel;
    public ActiveLevel bin2InputLevel;
    public int deviceId;
    /**
     * Null means absent. It is written and read through the list serializer from
     * createInputsSerializer.
     */
    public List inputsConfig;
    public int interval;
    /**
     * Nullable, with null as its default, unlike name, which defaults to an empty string.
     */
    public String macAddress;
    public String name;
    public int power;
    public int saveInterval;

    // Each bit of i tells whether the matching element was present in the decoded input.
    public AlarmConfig2(int i, int i2, float f, float f2, float f3, float f4, float f5, float f6, int i3, int i4, String str, int i5, int i6, int i7, String str2, float f7, float f8, float f9, float f10, List list, ActiveLevel activeLevel, ActiveLevel activeLevel2, SerializationConstructorMarker serializationConstructorMarker) {
        // Bit n of i matches descriptor index n, so bit 0 (value 1) is deviceId and bit 20 (value
        // 1048576) is bin2InputLevel. A clear bit discards the matching argument and stores the
        // default instead. For example, with i = 513 (bits 0 and 9) only deviceId and name come
        // from the arguments, and every other field gets its default.
        if ((i & 1) == 0) {
            this.deviceId = 0;
        } else {
            this.deviceId = i2;
        }
        if ((i & 2) == 0) {
            this.alarmTemperatureLow = 0.0f;
        } else {
            this.alarmTemperatureLow = f;
        }
        if ((i & 4) == 0) {
            this.alarmTemperatureHigh = 0.0f;
        } else {
            this.alarmTemperatureHigh = f2;
        }
        if ((i & 8) == 0) {
            this.alarmHumidityLow = 0.0f;
        } else {
            this.alarmHumidityLow = f3;
        }
        if ((i & 16) == 0) {
            this.alarmHumidityHigh = 0.0f;
        } else {
            this.alarmHumidityHigh = f4;
        }
        if ((i & 32) == 0) {
            this.alarmPressureLow = 0.0f;
        } else {
            this.alarmPressureLow = f5;
        }
        if ((i & 64) == 0) {
            this.alarmPressureHigh = 0.0f;
        } else {
            this.alarmPressureHigh = f6;
        }
        if ((i & 128) == 0) {
            this.alarmBin1Time = 0;
        } else {
            this.alarmBin1Time = i3;
        }
        if ((i & 256) == 0) {
            this.alarmBin2Time = 0;
        } else {
            this.alarmBin2Time = i4;
        }
        if ((i & 512) == 0) {
            // An absent name becomes an empty string, never null, even though deserialize passes
            // null for name when bit 9 is clear.
            this.name = "";
        } else {
            this.name = str;
        }
        if ((i & 1024) == 0) {
            this.power = 0;
        } else {
            this.power = i5;
        }
        if ((i & 2048) == 0) {
            this.interval = 0;
        } else {
            this.interval = i6;
        }
        if ((i & 4096) == 0) {
            this.saveInterval = 0;
        } else {
            this.saveInterval = i7;
        }
        if ((i & 8192) == 0) {
            this.macAddress = null;
        } else {
            this.macAddress = str2;
        }
        if ((i & 16384) == 0) {
            this.alarmTemperatureLowExt1 = 0.0f;
        } else {
            this.alarmTemperatureLowExt1 = f7;
        }
        if ((32768 & i) == 0) {
            this.alarmTemperatureHighExt1 = 0.0f;
        } else {
            this.alarmTemperatureHighExt1 = f8;
        }
        if ((65536 & i) == 0) {
            this.alarmTemperatureLowExt2 = 0.0f;
        } else {
            this.alarmTemperatureLowExt2 = f9;
        }
        if ((131072 & i) == 0) {
            this.alarmTemperatureHighExt2 = 0.0f;
        } else {
            this.alarmTemperatureHighExt2 = f10;
        }
        if ((262144 & i) == 0) {
            this.inputsConfig = null;
        } else {
            this.inputsConfig = list;
        }
        if ((524288 & i) == 0) {
            // Same default as the no-arg constructor and the same value writeSelf compares
            // against, so a level left at OPENING survives a write and read round trip even though
            // it is not written.
            this.bin1InputLevel = ActiveLevel.OPENING;
        } else {
            this.bin1InputLevel = activeLevel;
        }
        if ((i & 1048576) == 0) {
            this.bin2InputLevel = ActiveLevel.OPENING;
        } else {
            this.bin2InputLevel = activeLevel2;
        }
    }

    /**
     * Returns the shared array object itself, which Serializer reads by element index.
     */
    public static final Lazy[] getSerializers() {
        return serializers;
    }

    public final void setDeviceId(int i) {
        this.deviceId = i;
    }

    public final void setAlarmTemperatureLow(float f) {
        this.alarmTemperatureLow = f;
    }

    public final void setAlarmTemperatureHigh(float f) {
        this.alarmTemperatureHigh = f;
    }

    public final void setAlarmHumidityLow(float f) {
        this.alarmHumidityLow = f;
    }

    public final void setAlarmHumidityHigh(float f) {
        this.alarmHumidityHigh = f;
    }

    public final void setAlarmPressureLow(float f) {
        this.alarmPressureLow = f;
    }

    public final void setAlarmPressureHigh(float f) {
        this.alarmPressureHigh = f;
    }

    public final void setAlarmBin1Time(int i) {
        this.alarmBin1Time = i;
    }

    public final void setAlarmBin2Time(int i) {
        this.alarmBin2Time = i;
    }

    public final void setName(String str) {
        // Throws on null, so name stays non-null through this setter. "<set-?>" is the parameter
        // name reported in the exception.
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.name = str;
    }

    public final void setSaveInterval(int i) {
        this.saveInterval = i;
    }

    public final void setMacAddress(String str) {
        // Accepts null, which writeSelf treats as the default and omits unless defaults are
        // encoded.
        this.macAddress = str;
    }

    public final void setAlarmTemperatureHighExt1(float f) {
        this.alarmTemperatureHighExt1 = f;
    }

    public final void setAlarmTemperatureLowExt1(float f) {
        this.alarmTemperatureLowExt1 = f;
    }

    public final void setAlarmTemperatureHighExt2(float f) {
        this.alarmTemperatureHighExt2 = f;
    }

    public final void setAlarmTemperatureLowExt2(float f) {
        this.alarmTemperatureLowExt2 = f;
    }

    public final void setInputsConfig(List list) {
        // Null is allowed and means no input configuration. writeSelf omits it in that case.
        this.inputsConfig = list;
    }

    public final void setBin1InputLevel(ActiveLevel activeLevel) {
        // Rejects null, because the level element is encoded with a non-nullable enum serializer.
        Intrinsics.checkNotNullParameter(activeLevel, "<set-?>");
        this.bin1InputLevel = activeLevel;
    }

    public final void setBin2InputLevel(ActiveLevel activeLevel) {
        Intrinsics.checkNotNullParameter(activeLevel, "<set-?>");
        this.bin2InputLevel = activeLevel;
    }

    /**
     * Leaves the numeric fields at zero and macAddress and inputsConfig at null. The result is the
     * same object the masked constructor builds with a mask of 0, and these defaults must stay in
     * step with the comparisons in writeSelf.
     */
    public AlarmConfig2() {
        ActiveLevel activeLevel = ActiveLevel.OPENING;
        this.name = "";
        this.bin1InputLevel = activeLevel;
        this.bin2InputLevel = activeLevel;
    }

    public final int getDeviceId() {
        return this.deviceId;
    }

    public final float getAlarmTemperatureLow() {
        return this.alarmTemperatureLow;
    }

    public final float getAlarmTemperatureHigh() {
        return this.alarmTemperatureHigh;
    }

    public final float getAlarmHumidityLow() {
        return this.alarmHumidityLow;
    }

    public final float getAlarmHumidityHigh() {
        return this.alarmHumidityHigh;
    }

    public final float getAlarmPressureLow() {
        return this.alarmPressureLow;
    }

    public final float getAlarmPressureHigh() {
        return this.alarmPressureHigh;
    }

    public final int getAlarmBin1Time() {
        return this.alarmBin1Time;
    }

    public final int getAlarmBin2Time() {
        return this.alarmBin2Time;
    }

    public final String getName() {
        return this.name;
    }

    public final int getSaveInterval() {
        return this.saveInterval;
    }

    public final String getMacAddress() {
        return this.macAddress;
    }

    public final float getAlarmTemperatureHighExt1() {
        return this.alarmTemperatureHighExt1;
    }

    public final float getAlarmTemperatureLowExt1() {
        return this.alarmTemperatureLowExt1;
    }

    public final float getAlarmTemperatureHighExt2() {
        return this.alarmTemperatureHighExt2;
    }

    public final float getAlarmTemperatureLowExt2() {
        return this.alarmTemperatureLowExt2;
    }

    public final List getInputsConfig() {
        return this.inputsConfig;
    }

    public final ActiveLevel getBin1InputLevel() {
        return this.bin1InputLevel;
    }

    public final ActiveLevel getBin2InputLevel() {
        return this.bin2InputLevel;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public Companion() {
        }

        /**
         * Returns the single shared Serializer, so every caller gets the same descriptor.
         */
        public final KSerializer serializer() {
            return Serializer.INSTANCE;
        }
    }

    public static final class Serializer implements GeneratedSerializer {
        public static final Serializer INSTANCE = new Serializer();
        /**
         * Assigned once in the static block below. INSTANCE is declared above that block, so it is
         * already set when it is handed to the descriptor.
         */
        private static final SerialDescriptor descriptor;

        @Override
        public void serialize(Encoder encoder, Object obj) {
            // The untyped entry point casts and delegates, so passing any other type fails with
            // ClassCastException.
            write(encoder, (AlarmConfig2) obj);
        }

        static {
            // The count of 21 must equal the number of addElement calls. Each true flag marks the
            // element as optional, which lets decoders accept input that leaves it out.
            PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("pl.draterel.store_logger.model.AlarmConfig", INSTANCE, 21);
            pluginGeneratedSerialDescriptor.addElement("deviceId", true);
            pluginGeneratedSerialDescriptor.addElement("alarmTemperatureLow", true);
            pluginGeneratedSerialDescriptor.addElement("alarmTemperatureHigh", true);
            pluginGeneratedSerialDescriptor.addElement("alarmHumidityLow", true);
            pluginGeneratedSerialDescriptor.addElement("alarmHumidityHigh", true);
            pluginGeneratedSerialDescriptor.addElement("alarmPressureLow", true);
            pluginGeneratedSerialDescriptor.addElement("alarmPressureHigh", true);
            pluginGeneratedSerialDescriptor.addElement("alarmBin1Time", true);
            pluginGeneratedSerialDescriptor.addElement("alarmBin2Time", true);
            pluginGeneratedSerialDescriptor.addElement("name", true);
            pluginGeneratedSerialDescriptor.addElement("power", true);
            pluginGeneratedSerialDescriptor.addElement("interval", true);
            pluginGeneratedSerialDescriptor.addElement("saveInterval", true);
            pluginGeneratedSerialDescriptor.addElement("macAddress", true);
            pluginGeneratedSerialDescriptor.addElement("alarmTemperatureLowExt1", true);
            pluginGeneratedSerialDescriptor.addElement("alarmTemperatureHighExt1", true);
            pluginGeneratedSerialDescriptor.addElement("alarmTemperatureLowExt2", true);
            pluginGeneratedSerialDescriptor.addElement("alarmTemperatureHighExt2", true);
            pluginGeneratedSerialDescriptor.addElement("inputsConfig", true);
            pluginGeneratedSerialDescriptor.addElement("bin1InputLevel", true);
            pluginGeneratedSerialDescriptor.addElement("bin2InputLevel", true);
            descriptor = pluginGeneratedSerialDescriptor;
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public final KSerializer[] childSerializers() {
            // Returns serializers in descriptor index order, and formats use them to inspect or
            // encode each element. Touching the lazy entries here forces their creation.
            Lazy[] lazyArr = AlarmConfig2.getSerializers();
            KSerializer[] children = new KSerializer[21];
            IntSerializer intSerializer = IntSerializer.INSTANCE;
            children[0] = intSerializer;
            FloatSerializer floatSerializer = FloatSerializer.INSTANCE;
            children[1] = floatSerializer;
            children[2] = floatSerializer;
            children[3] = floatSerializer;
            children[4] = floatSerializer;
            children[5] = floatSerializer;
            children[6] = floatSerializer;
            children[7] = intSerializer;
            children[8] = intSerializer;
            StringSerializer stringSerializer = StringSerializer.INSTANCE;
            children[9] = stringSerializer;
            children[10] = intSerializer;
            children[11] = intSerializer;
            children[12] = intSerializer;
            // Wrapped as nullable because macAddress may be null, which matches the nullable
            // encode and decode calls for index 13.
            children[13] = BuiltinSerializersKt.getNullable(stringSerializer);
            children[14] = floatSerializer;
            children[15] = floatSerializer;
            children[16] = floatSerializer;
            children[17] = floatSerializer;
            // The list element is nullable, but the two level elements below are not, matching the
            // null checks in their setters.
            children[18] = BuiltinSerializersKt.getNullable((KSerializer) lazyArr[18].getValue());
            children[19] = (KSerializer) lazyArr[19].getValue();
            children[20] = (KSerializer) lazyArr[20].getValue();
            return children;
        }

        /**
         * beginStructure and endStructure must bracket writeSelf, because formats may write
         * opening and closing markers for the object there.
         */
        public final void write(Encoder encoder, AlarmConfig2 value) {
            Intrinsics.checkNotNullParameter(encoder, "encoder");
            Intrinsics.checkNotNullParameter(value, "value");
            SerialDescriptor sd = getDescriptor();
            CompositeEncoder output = encoder.beginStructure(sd);
            AlarmConfig2.writeSelf(value, output, sd);
            output.endStructure(sd);
        }

        @Override
        public KSerializer[] typeParametersSerializers() {
            // The class has no type parameters, so the interface default is used.
            return GeneratedSerializer.super.typeParametersSerializers();
        }

        @Override
        public final AlarmConfig2 deserialize(Decoder decoder) {
            Intrinsics.checkNotNullParameter(decoder, "decoder");
            SerialDescriptor sd = getDescriptor();
            CompositeDecoder input = decoder.beginStructure(sd);
            Lazy[] lazyArr = AlarmConfig2.getSerializers();
            int mask;
            int deviceId;
            float alarmTemperatureLow;
            float alarmTemperatureHigh;
            float alarmHumidityLow;
            float alarmHumidityHigh;
            float alarmPressureLow;
            float alarmPressureHigh;
            int alarmBin1Time;
            int alarmBin2Time;
            String name;
            int power;
            int interval;
            int saveInterval;
            String macAddress;
            float alarmTemperatureLowExt1;
            float alarmTemperatureHighExt1;
            float alarmTemperatureLowExt2;
            float alarmTemperatureHighExt2;
            List inputsConfig;
            ActiveLevel bin1InputLevel;
            ActiveLevel bin2InputLevel;
            // Formats that return true promise every element in index order, so no index loop or
            // presence tracking is needed.
            if (input.decodeSequentially()) {
                // All elements come in declaration order
                deviceId = input.decodeIntElement(sd, 0);
                alarmTemperatureLow = input.decodeFloatElement(sd, 1);
                alarmTemperatureHigh = input.decodeFloatElement(sd, 2);
                alarmHumidityLow = input.decodeFloatElement(sd, 3);
                alarmHumidityHigh = input.decodeFloatElement(sd, 4);
                alarmPressureLow = input.decodeFloatElement(sd, 5);
                alarmPressureHigh = input.decodeFloatElement(sd, 6);
                alarmBin1Time = input.decodeIntElement(sd, 7);
                alarmBin2Time = input.decodeIntElement(sd, 8);
                name = input.decodeStringElement(sd, 9);
                power = input.decodeIntElement(sd, 10);
                interval = input.decodeIntElement(sd, 11);
                saveInterval = input.decodeIntElement(sd, 12);
                // null is passed as the previous value, because each element is read exactly once
                // in this branch.
                macAddress = (String) input.decodeNullableSerializableElement(sd, 13, StringSerializer.INSTANCE, null);
                alarmTemperatureLowExt1 = input.decodeFloatElement(sd, 14);
                alarmTemperatureHighExt1 = input.decodeFloatElement(sd, 15);
                alarmTemperatureLowExt2 = input.decodeFloatElement(sd, 16);
                alarmTemperatureHighExt2 = input.decodeFloatElement(sd, 17);
                inputsConfig = (List) input.decodeNullableSerializableElement(sd, 18, (DeserializationStrategy) lazyArr[18].getValue(), null);
                bin1InputLevel = (ActiveLevel) input.decodeSerializableElement(sd, 19, (DeserializationStrategy) lazyArr[19].getValue(), null);
                bin2InputLevel = (ActiveLevel) input.decodeSerializableElement(sd, 20, (DeserializationStrategy) lazyArr[20].getValue(), null);
                // 2097151 is 2^21 − 1, with all 21 bits set, so the constructor takes every
                // decoded value and applies no defaults.
                mask = 2097151;
            } else {
                boolean more = true;
                // Locals start as placeholders. Whatever is still in an unread slot is ignored
                // later, because its mask bit stays clear.
                mask = 0;
                deviceId = 0;
                alarmTemperatureLow = 0.0f;
                alarmTemperatureHigh = 0.0f;
                alarmHumidityLow = 0.0f;
                alarmHumidityHigh = 0.0f;
                alarmPressureLow = 0.0f;
                alarmPressureHigh = 0.0f;
                alarmBin1Time = 0;
                alarmBin2Time = 0;
                // null is only a placeholder. If name never arrives, bit 9 stays clear and the
                // constructor substitutes an empty string.
                name = null;
                power = 0;
                interval = 0;
                saveInterval = 0;
                macAddress = null;
                alarmTemperatureLowExt1 = 0.0f;
                alarmTemperatureHighExt1 = 0.0f;
                alarmTemperatureLowExt2 = 0.0f;
                alarmTemperatureHighExt2 = 0.0f;
                inputsConfig = null;
                bin1InputLevel = null;
                bin2InputLevel = null;
                while (more) {
                    // The decoder returns each present element's index in whatever order the input
                    // has it, and -1 once no elements remain.
                    int index = input.decodeElementIndex(sd);
                    switch (index) {
                        case -1:
                            more = false;
                            break;
                        case 0:
                            deviceId = input.decodeIntElement(sd, 0);
                            mask |= 1;
                            break;
                        case 1:
                            alarmTemperatureLow = input.decodeFloatElement(sd, 1);
                            mask |= 2;
                            break;
                        case 2:
                            alarmTemperatureHigh = input.decodeFloatElement(sd, 2);
                            mask |= 4;
                            break;
                        case 3:
                            alarmHumidityLow = input.decodeFloatElement(sd, 3);
                            mask |= 8;
                            break;
                        case 4:
                            alarmHumidityHigh = input.decodeFloatElement(sd, 4);
                            mask |= 16;
                            break;
                        case 5:
                            alarmPressureLow = input.decodeFloatElement(sd, 5);
                            mask |= 32;
                            break;
                        case 6:
                            alarmPressureHigh = input.decodeFloatElement(sd, 6);
                            mask |= 64;
                            break;
                        case 7:
                            alarmBin1Time = input.decodeIntElement(sd, 7);
                            mask |= 128;
                            break;
                        case 8:
                            alarmBin2Time = input.decodeIntElement(sd, 8);
                            mask |= 256;
                            break;
                        case 9:
                            name = input.decodeStringElement(sd, 9);
                            mask |= 512;
                            break;
                        case 10:
                            power = input.decodeIntElement(sd, 10);
                            mask |= 1024;
                            break;
                        case 11:
                            interval = input.decodeIntElement(sd, 11);
                            mask |= 2048;
                            break;
                        case 12:
                            saveInterval = input.decodeIntElement(sd, 12);
                            mask |= 4096;
                            break;
                        case 13:
                            // The value decoded so far is passed as the previous value, so a
                            // repeated key reaches the decoder with the earlier result.
                            macAddress = (String) input.decodeNullableSerializableElement(sd, 13, StringSerializer.INSTANCE, macAddress);
                            mask |= 8192;
                            break;
                        case 14:
                            alarmTemperatureLowExt1 = input.decodeFloatElement(sd, 14);
                            mask |= 16384;
                            break;
                        case 15:
                            alarmTemperatureHighExt1 = input.decodeFloatElement(sd, 15);
                            mask |= 32768;
                            break;
                        case 16:
                            alarmTemperatureLowExt2 = input.decodeFloatElement(sd, 16);
                            mask |= 65536;
                            break;
                        case 17:
                            alarmTemperatureHighExt2 = input.decodeFloatElement(sd, 17);
                            mask |= 131072;
                            break;
                        case 18:
                            inputsConfig = (List) input.decodeNullableSerializableElement(sd, 18, (DeserializationStrategy) lazyArr[18].getValue(), inputsConfig);
                            mask |= 262144;
                            break;
                        case 19:
                            bin1InputLevel = (ActiveLevel) input.decodeSerializableElement(sd, 19, (DeserializationStrategy) lazyArr[19].getValue(), bin1InputLevel);
                            mask |= 524288;
                            break;
                        case 20:
                            bin2InputLevel = (ActiveLevel) input.decodeSerializableElement(sd, 20, (DeserializationStrategy) lazyArr[20].getValue(), bin2InputLevel);
                            mask |= 1048576;
                            break;
                        default:
                            // An index outside 0 to 20 cannot map to a field, so decoding stops
                            // with UnknownFieldException.
                            throw new UnknownFieldException(index);
                    }
                }
            }
            // Closes the structure before construction, so formats can finish reading the object's
            // closing marker even when elements were missing.
            input.endStructure(sd);
            // The marker argument exists only to tell this constructor apart from the others and
            // is passed as null.
            return new AlarmConfig2(mask, deviceId, alarmTemperatureLow, alarmTemperatureHigh, alarmHumidityLow, alarmHumidityHigh, alarmPressureLow, alarmPressureHigh, alarmBin1Time, alarmBin2Time, name, power, interval, saveInterval, macAddress, alarmTemperatureLowExt1, alarmTemperatureHighExt1, alarmTemperatureLowExt2, alarmTemperatureHighExt2, inputsConfig, bin1InputLevel, bin2InputLevel, (SerializationConstructorMarker) null);
        }
    }

    /**
     * Each element is written when the encoder wants defaults (shouldEncodeElementDefault returns
     * true) or when the value differs from its default. Otherwise it is skipped, and the reader
     * rebuilds the default through the presence mask.
     */
    public static final void writeSelf(AlarmConfig2 self, CompositeEncoder output, SerialDescriptor serialDesc) {
        Lazy[] lazyArr = serializers;
        if (output.shouldEncodeElementDefault(serialDesc, 0) || self.deviceId != 0) {
            output.encodeIntElement(serialDesc, 0, self.deviceId);
        }
        // Float.compare treats -0.0f as different from 0.0f and NaN as different from 0.0f, so
        // both of those values are written rather than skipped.
        if (output.shouldEncodeElementDefault(serialDesc, 1) || Float.compare(self.alarmTemperatureLow, 0.0f) != 0) {
            output.encodeFloatElement(serialDesc, 1, self.alarmTemperatureLow);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 2) || Float.compare(self.alarmTemperatureHigh, 0.0f) != 0) {
            output.encodeFloatElement(serialDesc, 2, self.alarmTemperatureHigh);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 3) || Float.compare(self.alarmHumidityLow, 0.0f) != 0) {
            output.encodeFloatElement(serialDesc, 3, self.alarmHumidityLow);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 4) || Float.compare(self.alarmHumidityHigh, 0.0f) != 0) {
            output.encodeFloatElement(serialDesc, 4, self.alarmHumidityHigh);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 5) || Float.compare(self.alarmPressureLow, 0.0f) != 0) {
            output.encodeFloatElement(serialDesc, 5, self.alarmPressureLow);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 6) || Float.compare(self.alarmPressureHigh, 0.0f) != 0) {
            output.encodeFloatElement(serialDesc, 6, self.alarmPressureHigh);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 7) || self.alarmBin1Time != 0) {
            output.encodeIntElement(serialDesc, 7, self.alarmBin1Time);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 8) || self.alarmBin2Time != 0) {
            output.encodeIntElement(serialDesc, 8, self.alarmBin2Time);
        }
        // Compares with equals, so an empty name is omitted, while any other string, including
        // whitespace, is written.
        if (output.shouldEncodeElementDefault(serialDesc, 9) || !Intrinsics.areEqual(self.name, "")) {
            output.encodeStringElement(serialDesc, 9, self.name);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 10) || self.power != 0) {
            output.encodeIntElement(serialDesc, 10, self.power);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 11) || self.interval != 0) {
            output.encodeIntElement(serialDesc, 11, self.interval);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 12) || self.saveInterval != 0) {
            output.encodeIntElement(serialDesc, 12, self.saveInterval);
        }
        // A null macAddress is skipped here. When defaults are encoded, it goes out as an explicit
        // null through the nullable call.
        if (output.shouldEncodeElementDefault(serialDesc, 13) || self.macAddress != null) {
            output.encodeNullableSerializableElement(serialDesc, 13, StringSerializer.INSTANCE, self.macAddress);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 14) || Float.compare(self.alarmTemperatureLowExt1, 0.0f) != 0) {
            output.encodeFloatElement(serialDesc, 14, self.alarmTemperatureLowExt1);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 15) || Float.compare(self.alarmTemperatureHighExt1, 0.0f) != 0) {
            output.encodeFloatElement(serialDesc, 15, self.alarmTemperatureHighExt1);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 16) || Float.compare(self.alarmTemperatureLowExt2, 0.0f) != 0) {
            output.encodeFloatElement(serialDesc, 16, self.alarmTemperatureLowExt2);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 17) || Float.compare(self.alarmTemperatureHighExt2, 0.0f) != 0) {
            output.encodeFloatElement(serialDesc, 17, self.alarmTemperatureHighExt2);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 18) || self.inputsConfig != null) {
            output.encodeNullableSerializableElement(serialDesc, 18, (SerializationStrategy) lazyArr[18].getValue(), self.inputsConfig);
        }
        // Enum constants are compared by reference. Only a level other than OPENING is written
        // when defaults are off.
        if (output.shouldEncodeElementDefault(serialDesc, 19) || self.bin1InputLevel != ActiveLevel.OPENING) {
            output.encodeSerializableElement(serialDesc, 19, (SerializationStrategy) lazyArr[19].getValue(), self.bin1InputLevel);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 20) || self.bin2InputLevel != ActiveLevel.OPENING) {
            output.encodeSerializableElement(serialDesc, 20, (SerializationStrategy) lazyArr[20].getValue(), self.bin2InputLevel);
        }
    }

    /**
     * Builds a list serializer whose elements use InputConfigs.INSTANCE. It is created lazily
     * through slot 18 of the serializers array.
     */
    public static final KSerializer createInputsSerializer() {
        return new ArrayListSerializer(InputConfigs.INSTANCE);
    }

    public static final KSerializer createBin1LevelSerializer() {
        // Builds an enum serializer over all ActiveLevel constants, under the given serial name.
        return EnumsKt.createSimpleEnumSerializer("pl.draterel.store_logger.model.ActiveLevel", ActiveLevel.values());
    }

    /**
     * Same construction as createBin1LevelSerializer, so both level elements encode identically
     * but through separate serializer instances.
     */
    public static final KSerializer createBin2LevelSerializer() {
        return EnumsKt.createSimpleEnumSerializer("pl.draterel.store_logger.model.ActiveLevel", ActiveLevel.values());
    }
}
