/*
 * Holds one device configuration block and converts it between a fixed little-endian byte layout
 * and a Kotlin value. fromBytes reads the fields in declaration order and uses the version
 * argument to decide how many trailing fields to read. toBytes writes the same order and stops at
 * the matching point, so the two must change together whenever a field is added or moved. Fields
 * absent from an older layout keep the constructor defaults of zero or an empty array. equals and
 * hashCode are written out so the byte-array fields compare by content, and describeFlags and
 * describeSettings render the values as text.
 */
package unnamed

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed serial name keeps the serialized type name independent of this class's package and
 * name, so moving or renaming the class does not change what kotlinx.serialization writes or
 * expects.
 */
@Serializable
@SerialName("pl.draterel.store_logger.model.lb5xxx.CfgSettings")
data class CfgSettings(
    val offset                          : UShort,
    val length                          : UShort,
    val flags                           : UInt,
    val nameLen                         : UByte,
    val name                            : ByteArray,   // 29
    val passwordLen                     : UByte,
    val password                        : ByteArray,   // 15
    val txPower                         : Byte,
    val i2cFrequencyIn2Khz              : UByte,

    val normalAdvertisingIntervalInMsec : UShort,
    val fastAdvertisingIntervalInMsec   : UShort,
    val calAdvertisingIntervalInMsec    : UShort,
    val measurementIntervalInSec        : UShort,
    val logIntervalInSec                : UShort,
    val batLowLevelInMv                 : UShort,

    val tempAlarmLowInDdegc             : Short,
    val tempAlarmHighInDdegc            : Short,
    val rhAlarmLowInDpercent            : Short,
    val rhAlarmHighInDpercent           : Short,
    val pressureAlarmLowInDapa          : Short,
    val pressureAlarmHighInDapa         : Short,

    val batteryMeasurementPeriodInSec   : UByte,
    val adcSensorPowerTimeInMsec        : UByte,

    val thermistorRefResInOhm           : UShort,
    val thermistorResCal                : Short,
    val pt1000RefResInOhm               : UShort,
    val pt1000ResCalInMpercent          : Short,
    val batteryVoltageCalInMpercent     : Short,

    val extTemp1AlarmLowInDdegc         : Short = 0,
    val extTemp1AlarmHighInDdegc        : Short = 0,
    val extTemp2AlarmLowInDdegc         : Short = 0,
    val extTemp2AlarmHighInDdegc        : Short = 0,

    val passwordHash                    : ByteArray = byteArrayOf(),   // 16
    val encryptionKey                   : ByteArray = byteArrayOf(),   // 16

    val binInput1AlarmDurationInSec     : UShort = 0u,
    val binInput2AlarmDurationInSec     : UShort = 0u,
) {
    companion object {
        /**
         * Byte size of the base layout: 8 bytes for offset, length and flags, 1+29 for name, 1+15
         * for password, 2 single bytes, twelve 2-byte values, two more single bytes, then five
         * 2-byte values, so 8+30+16+2+24+2+10 = 92.
         */
        const val SIZE_V1 = 92
        /**
         * The 40 extra bytes are the four 2-byte external temperature alarms (8) plus the 16-byte
         * passwordHash and the 16-byte encryptionKey, giving 132.
         */
        const val SIZE_V2 = SIZE_V1 + 40
        /**
         * Adds the two 2-byte binary input alarm durations, giving 136.
         */
        const val SIZE_V4 = SIZE_V2 + 4

        // Parses the little-endian settings block; the trailing fields present depend on the version.
        fun fromBytes(data: ByteArray, version: Int): CfgSettings {
            // Each get advances the buffer position, so the reads below must stay in exactly the
            // order toBytes writes. A buffer shorter than the layout for the requested version
            // makes a get throw BufferUnderflowException, and bytes beyond the layout are ignored.
            val bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            // The offset and length read here are only stored; parsing does not use them to bound
            // or locate any field.
            val offset = bb.getShort().toUShort()
            val length = bb.getShort().toUShort()
            val flags = bb.getInt().toUInt()
            val nameLen = bb.get().toUByte()
            // Name and password always take their full fixed widths of 29 and 15 bytes, whatever
            // nameLen and passwordLen say. The length bytes are kept separately, and in this class
            // only nameString applies one of them.
            val name = ByteArray(29).also { bb.get(it) }
            val passwordLen = bb.get().toUByte()
            val password = ByteArray(15).also { bb.get(it) }
            // txPower is the one single-byte field kept signed. The others go through toUByte, so
            // a raw byte 0xC8 reads as 200 rather than -56.
            val txPower = bb.get()
            val i2cFrequencyIn2Khz = bb.get().toUByte()
            val normalAdvertisingIntervalInMsec = bb.getShort().toUShort()
            val fastAdvertisingIntervalInMsec = bb.getShort().toUShort()
            val calAdvertisingIntervalInMsec = bb.getShort().toUShort()
            val measurementIntervalInSec = bb.getShort().toUShort()
            val logIntervalInSec = bb.getShort().toUShort()
            val batLowLevelInMv = bb.getShort().toUShort()
            val tempAlarmLowInDdegc = bb.getShort()
            val tempAlarmHighInDdegc = bb.getShort()
            val rhAlarmLowInDpercent = bb.getShort()
            val rhAlarmHighInDpercent = bb.getShort()
            val pressureAlarmLowInDapa = bb.getShort()
            val pressureAlarmHighInDapa = bb.getShort()
            val batteryMeasurementPeriodInSec = bb.get().toUByte()
            val adcSensorPowerTimeInMsec = bb.get().toUByte()
            val thermistorRefResInOhm = bb.getShort().toUShort()
            val thermistorResCal = bb.getShort()
            val pt1000RefResInOhm = bb.getShort().toUShort()
            val pt1000ResCalInMpercent = bb.getShort()
            val batteryVoltageCalInMpercent = bb.getShort()

            // Version 4 and above read the full 136-byte layout. Version 3, for example, falls to
            // the next branch and leaves both binary input durations at 0u.
            if ( version >= 4 ) {
                val extTemp1AlarmLowInDdegc = bb.getShort()
                val extTemp1AlarmHighInDdegc = bb.getShort()
                val extTemp2AlarmLowInDdegc = bb.getShort()
                val extTemp2AlarmHighInDdegc = bb.getShort()
                val passwordHash = ByteArray(16).also { bb.get(it) }
                val encryptionKey = ByteArray(16).also { bb.get(it) }
                val binInput1AlarmDurationInSec = bb.getShort().toUShort()
                val binInput2AlarmDurationInSec = bb.getShort().toUShort()
                return CfgSettings(offset, length, flags, nameLen, name, passwordLen, password, txPower, i2cFrequencyIn2Khz, normalAdvertisingIntervalInMsec, fastAdvertisingIntervalInMsec, calAdvertisingIntervalInMsec, measurementIntervalInSec, logIntervalInSec, batLowLevelInMv, tempAlarmLowInDdegc, tempAlarmHighInDdegc, rhAlarmLowInDpercent, rhAlarmHighInDpercent, pressureAlarmLowInDapa, pressureAlarmHighInDapa, batteryMeasurementPeriodInSec, adcSensorPowerTimeInMsec, thermistorRefResInOhm, thermistorResCal, pt1000RefResInOhm, pt1000ResCalInMpercent, batteryVoltageCalInMpercent, extTemp1AlarmLowInDdegc, extTemp1AlarmHighInDdegc, extTemp2AlarmLowInDdegc, extTemp2AlarmHighInDdegc, passwordHash, encryptionKey, binInput1AlarmDurationInSec, binInput2AlarmDurationInSec)
            } else if ( version >= 2 ) {
                // Versions 2 and 3 share the 132-byte layout: the same external alarms, hash and
                // key as version 4, but without the two trailing durations.
                val extTemp1AlarmLowInDdegc = bb.getShort()
                val extTemp1AlarmHighInDdegc = bb.getShort()
                val extTemp2AlarmLowInDdegc = bb.getShort()
                val extTemp2AlarmHighInDdegc = bb.getShort()
                val passwordHash = ByteArray(16).also { bb.get(it) }
                val encryptionKey = ByteArray(16).also { bb.get(it) }
                return CfgSettings(offset, length, flags, nameLen, name, passwordLen, password, txPower, i2cFrequencyIn2Khz, normalAdvertisingIntervalInMsec, fastAdvertisingIntervalInMsec, calAdvertisingIntervalInMsec, measurementIntervalInSec, logIntervalInSec, batLowLevelInMv, tempAlarmLowInDdegc, tempAlarmHighInDdegc, rhAlarmLowInDpercent, rhAlarmHighInDpercent, pressureAlarmLowInDapa, pressureAlarmHighInDapa, batteryMeasurementPeriodInSec, adcSensorPowerTimeInMsec, thermistorRefResInOhm, thermistorResCal, pt1000RefResInOhm, pt1000ResCalInMpercent, batteryVoltageCalInMpercent, extTemp1AlarmLowInDdegc, extTemp1AlarmHighInDdegc, extTemp2AlarmLowInDdegc, extTemp2AlarmHighInDdegc, passwordHash, encryptionKey, )
            } else {
                // Any version below 2, including 0 or a negative value, reads only the 92-byte
                // base. The external alarms then stay 0, and passwordHash and encryptionKey stay
                // empty arrays rather than 16 bytes.
                return CfgSettings(offset, length, flags, nameLen, name, passwordLen, password, txPower, i2cFrequencyIn2Khz, normalAdvertisingIntervalInMsec, fastAdvertisingIntervalInMsec, calAdvertisingIntervalInMsec, measurementIntervalInSec, logIntervalInSec, batLowLevelInMv, tempAlarmLowInDdegc, tempAlarmHighInDdegc, rhAlarmLowInDpercent, rhAlarmHighInDpercent, pressureAlarmLowInDapa, pressureAlarmHighInDapa, batteryMeasurementPeriodInSec, adcSensorPowerTimeInMsec, thermistorRefResInOhm, thermistorResCal, pt1000RefResInOhm, pt1000ResCalInMpercent, batteryVoltageCalInMpercent,)
            }
        }
    }

    // Decodes the first nameLen bytes of name with the platform default charset, which drops any
    // padding past nameLen. A nameLen larger than name's size makes copyOfRange throw
    // IndexOutOfBoundsException; for a parsed instance that means any value above 29.
    val nameString: String get() = String(name.copyOfRange(0, nameLen.toInt()))

    // Builds one line per flag, each showing what hasFlag returns on flags for a CfgFlag entry.
    // The header has no newline after it, so the first entry follows on the same line, as in "HAS
    // FLAGS: ADV_NAME_IN_DEF_ADV = true".
    fun describeFlags() = StringBuilder()
        .append("HAS FLAGS: ")
        .append("ADV_NAME_IN_DEF_ADV = ").append(flags.hasFlag(CfgFlag.ADV_NAME_IN_DEF_ADV)).append("\n")
        .append("DEF_ADV_IS_NON_CONN = ").append(flags.hasFlag(CfgFlag.DEF_ADV_IS_NON_CONN)).append("\n")
        .append("ADV_TX_POWER = ").append(flags.hasFlag(CfgFlag.ADV_TX_POWER)).append("\n")
        
        .append("TEMPERATURE_ALARM_ENABLED = ").append(flags.hasFlag(CfgFlag.TEMPERATURE_ALARM_ENABLED)).append("\n")
        .append("HUMIDITY_ALARM_ENABLED = ").append(flags.hasFlag(CfgFlag.HUMIDITY_ALARM_ENABLED)).append("\n")
        .append("PRESSURE_ALARM_ENABLED = ").append(flags.hasFlag(CfgFlag.PRESSURE_ALARM_ENABLED)).append("\n")
        .append("NO_ALT_TEMP = ").append(flags.hasFlag(CfgFlag.NO_ALT_TEMP)).append("\n")
        
        .append("EXT_TEMPERATURE_1_ALARM_ENABLED = ").append(flags.hasFlag(CfgFlag.EXT_TEMPERATURE_1_ALARM_ENABLED)).append("\n")
        .append("EXT_TEMPERATURE_2_ALARM_ENABLED = ").append(flags.hasFlag(CfgFlag.EXT_TEMPERATURE_2_ALARM_ENABLED)).append("\n")

        .append("BAT_CAL_NOT_SET = ").append(flags.hasFlag(CfgFlag.BAT_CAL_NOT_SET)).append("\n")
        .append("PT_REF_CAL_SET = ").append(flags.hasFlag(CfgFlag.PT_REF_CAL_SET)).append("\n")
        .append("TH_REF_CAL_SET = ").append(flags.hasFlag(CfgFlag.TH_REF_CAL_SET)).append("\n")

        .append("TRH_TEMPERATURE_SENSOR_DISABLED = ").append(flags.hasFlag(CfgFlag.TRH_TEMPERATURE_SENSOR_DISABLED)).append("\n")
        .append("TRH_HUMIDITY_SENSOR_DISABLED = ").append(flags.hasFlag(CfgFlag.TRH_HUMIDITY_SENSOR_DISABLED)).append("\n")
        .append("PRESSURE_SENSOR_DISABLED = ").append(flags.hasFlag(CfgFlag.PRESSURE_SENSOR_DISABLED)).append("\n")
        .append("EXT_TEMPERATURE_SENSOR_1_DISABLED = ").append(flags.hasFlag(CfgFlag.EXT_TEMPERATURE_SENSOR_1_DISABLED)).append("\n")
        .append("EXT_TEMPERATURE_SENSOR_2_DISABLED = ").append(flags.hasFlag(CfgFlag.EXT_TEMPERATURE_SENSOR_2_DISABLED)).append("\n")

        .append("BIN_INPUT_1_DISABLED = ").append(flags.hasFlag(CfgFlag.BIN_INPUT_1_DISABLED)).append("\n")
        .append("BIN_INPUT_2_DISABLED = ").append(flags.hasFlag(CfgFlag.BIN_INPUT_2_DISABLED)).append("\n")
        .append("BIN_INPUT_1_ACTIVE_LEVEL = ").append(flags.hasFlag(CfgFlag.BIN_INPUT_1_ACTIVE_LEVEL)).append("\n")
        .append("BIN_INPUT_2_ACTIVE_LEVEL = ").append(flags.hasFlag(CfgFlag.BIN_INPUT_2_ACTIVE_LEVEL)).append("\n")
        .append("BIN_INPUT_1_ALARM_ENABLED = ").append(flags.hasFlag(CfgFlag.BIN_INPUT_1_ALARM_ENABLED)).append("\n")
        .append("BIN_INPUT_2_ALARM_ENABLED = ").append(flags.hasFlag(CfgFlag.BIN_INPUT_2_ALARM_ENABLED)).append("\n")

        .append("DISPLAY_BATTERY_VOLTAGE = ").append(flags.hasFlag(CfgFlag.DISPLAY_BATTERY_VOLTAGE)).append("\n")
        .append("NO_MCU_PROTECTION_WARNING = ").append(flags.hasFlag(CfgFlag.NO_MCU_PROTECTION_WARNING)).append("\n")
        .append("EXT_POWER_SENSOR_DISABLED = ").append(flags.hasFlag(CfgFlag.EXT_POWER_SENSOR_DISABLED)).append("\n")
        .toString()

    // Lists the settings as name = value lines, leaving out offset, length, flags, password,
    // passwordLen, passwordHash and encryptionKey. Unsigned fields print as unsigned, so bytes FF
    // FF in a UShort field show as 65535. The name line goes through nameString and so throws on
    // the same nameLen values.
    fun describeSettings() = "" +
            "name = $nameString\n" +
            "txPower = $txPower\n" +
            "i2cFrequencyIn2Khz = $i2cFrequencyIn2Khz\n" +
            "normalAdvertisingIntervalInMsec = $normalAdvertisingIntervalInMsec\n" +
            "fastAdvertisingIntervalInMsec = $fastAdvertisingIntervalInMsec\n" +
            "calAdvertisingIntervalInMsec = $calAdvertisingIntervalInMsec\n" +
            "measurementIntervalInSec = $measurementIntervalInSec\n" +
            "logIntervalInSec = $logIntervalInSec\n" +
            "batLowLevelInMv = $batLowLevelInMv\n" +
            "tempAlarmLowInDdegc = $tempAlarmLowInDdegc\n" +
            "tempAlarmHighInDdegc = $tempAlarmHighInDdegc\n" +
            "rhAlarmLowInDpercent = $rhAlarmLowInDpercent\n" +
            "rhAlarmHighInDpercent = $rhAlarmHighInDpercent\n" +
            "pressureAlarmLowInDapa = $pressureAlarmLowInDapa\n" +
            "pressureAlarmHighInDapa = $pressureAlarmHighInDapa\n" +
            "batteryMeasurementPeriodInSec = $batteryMeasurementPeriodInSec\n" +
            "adcSensorPowerTimeInMsec = $adcSensorPowerTimeInMsec\n" +
            "thermistorRefResInOhm = $thermistorRefResInOhm\n" +
            "thermistorResCal = $thermistorResCal\n" +
            "pt1000RefResInOhm = $pt1000RefResInOhm\n" +
            "pt1000ResCalInMpercent = $pt1000ResCalInMpercent\n" +
            "batteryVoltageCalInMpercent = $batteryVoltageCalInMpercent\n" +
            "extTemp1AlarmLowInDdegc = $extTemp1AlarmLowInDdegc\n" +
            "extTemp1AlarmHighInDdegc = $extTemp1AlarmHighInDdegc\n" +
            "extTemp2AlarmLowInDdegc = $extTemp2AlarmLowInDdegc\n" +
            "extTemp2AlarmHighInDdegc = $extTemp2AlarmHighInDdegc\n" +
            "binInput1AlarmDurationInSec = $binInput1AlarmDurationInSec\n" +
            "binInput2AlarmDurationInSec = $binInput2AlarmDurationInSec\n"

    // Writes the little-endian settings block sized for the given version.
    fun toBytes(version: Int): ByteArray =
        ByteBuffer.allocate(when (version) {
            // Version 1 gets only the 92-byte base.
            1 -> SIZE_V1
            // Versions 2 and 3 get 132 bytes and version 4 and later get 136; the version checks
            // below write exactly enough fields to fill each of those sizes.
            2, 3 -> SIZE_V2
            else -> SIZE_V4
        }).order(ByteOrder.LITTLE_ENDIAN).apply {
            // Each unsigned field is narrowed with toShort or toByte, which keeps the bit pattern:
            // 65535u is written as FF FF and comes back as 65535 through fromBytes.
            putShort(offset.toShort())
            putShort(length.toShort())
            putInt(flags.toInt())
            put(nameLen.toByte())
            // copyOf makes name exactly 29 bytes, cutting a longer array or padding a shorter one
            // with zero bytes, so the later fields land at fixed positions; password is fitted to
            // 15 bytes the same way. nameLen is written as stored, not recomputed from name.
            put(name.copyOf(29))
            put(passwordLen.toByte())
            put(password.copyOf(15))
            put(txPower)
            put(i2cFrequencyIn2Khz.toByte())
            putShort(normalAdvertisingIntervalInMsec.toShort())
            putShort(fastAdvertisingIntervalInMsec.toShort())
            putShort(calAdvertisingIntervalInMsec.toShort())
            putShort(measurementIntervalInSec.toShort())
            putShort(logIntervalInSec.toShort())
            putShort(batLowLevelInMv.toShort())
            putShort(tempAlarmLowInDdegc)
            putShort(tempAlarmHighInDdegc)
            putShort(rhAlarmLowInDpercent)
            putShort(rhAlarmHighInDpercent)
            putShort(pressureAlarmLowInDapa)
            putShort(pressureAlarmHighInDapa)
            put(batteryMeasurementPeriodInSec.toByte())
            put(adcSensorPowerTimeInMsec.toByte())
            putShort(thermistorRefResInOhm.toShort())
            putShort(thermistorResCal)
            putShort(pt1000RefResInOhm.toShort())
            putShort(pt1000ResCalInMpercent)
            putShort(batteryVoltageCalInMpercent)
            // These 40 bytes start right after batteryVoltageCalInMpercent at offset 92, matching
            // what fromBytes reads for versions 2 and 3.
            if (version >= 2) {
                putShort(extTemp1AlarmLowInDdegc)
                putShort(extTemp1AlarmHighInDdegc)
                putShort(extTemp2AlarmLowInDdegc)
                putShort(extTemp2AlarmHighInDdegc)
                // The hash and key are fitted to 16 bytes each in the same way. An instance parsed
                // from a version 1 block, which holds empty arrays here, still produces the full
                // 132- or 136-byte layout.
                put(passwordHash.copyOf(16))
                put(encryptionKey.copyOf(16))
            }
            // Appended at offsets 132 and 134, which fills the buffer to SIZE_V4.
            if (version >= 4) {
                putShort(binInput1AlarmDurationInSec.toShort())
                putShort(binInput2AlarmDurationInSec.toShort())
            }
        }.array()

    // The generated data class equals would compare the ByteArray fields by reference. Here name,
    // password, passwordHash and encryptionKey are compared by content, and every other field by
    // value.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes makes null or any non-CfgSettings argument return false before
        // the cast below.
        if (javaClass != other?.javaClass) return false

        other as CfgSettings

        if (offset != other.offset) return false
        if (length != other.length) return false
        if (flags != other.flags) return false
        if (nameLen != other.nameLen) return false
        // All 29 name bytes are compared, including those past nameLen. Two settings with the same
        // nameString but different padding are therefore unequal.
        if (!name.contentEquals(other.name)) return false
        if (passwordLen != other.passwordLen) return false
        if (!password.contentEquals(other.password)) return false
        if (txPower != other.txPower) return false
        if (i2cFrequencyIn2Khz != other.i2cFrequencyIn2Khz) return false
        if (normalAdvertisingIntervalInMsec != other.normalAdvertisingIntervalInMsec) return false
        if (fastAdvertisingIntervalInMsec != other.fastAdvertisingIntervalInMsec) return false
        if (calAdvertisingIntervalInMsec != other.calAdvertisingIntervalInMsec) return false
        if (measurementIntervalInSec != other.measurementIntervalInSec) return false
        if (logIntervalInSec != other.logIntervalInSec) return false
        if (batLowLevelInMv != other.batLowLevelInMv) return false
        if (tempAlarmLowInDdegc != other.tempAlarmLowInDdegc) return false
        if (tempAlarmHighInDdegc != other.tempAlarmHighInDdegc) return false
        if (rhAlarmLowInDpercent != other.rhAlarmLowInDpercent) return false
        if (rhAlarmHighInDpercent != other.rhAlarmHighInDpercent) return false
        if (pressureAlarmLowInDapa != other.pressureAlarmLowInDapa) return false
        if (pressureAlarmHighInDapa != other.pressureAlarmHighInDapa) return false
        if (batteryMeasurementPeriodInSec != other.batteryMeasurementPeriodInSec) return false
        if (adcSensorPowerTimeInMsec != other.adcSensorPowerTimeInMsec) return false
        if (thermistorRefResInOhm != other.thermistorRefResInOhm) return false
        if (thermistorResCal != other.thermistorResCal) return false
        if (pt1000RefResInOhm != other.pt1000RefResInOhm) return false
        if (pt1000ResCalInMpercent != other.pt1000ResCalInMpercent) return false
        if (batteryVoltageCalInMpercent != other.batteryVoltageCalInMpercent) return false
        if (extTemp1AlarmLowInDdegc != other.extTemp1AlarmLowInDdegc) return false
        if (extTemp1AlarmHighInDdegc != other.extTemp1AlarmHighInDdegc) return false
        if (extTemp2AlarmLowInDdegc != other.extTemp2AlarmLowInDdegc) return false
        if (extTemp2AlarmHighInDdegc != other.extTemp2AlarmHighInDdegc) return false
        if (!passwordHash.contentEquals(other.passwordHash)) return false
        if (!encryptionKey.contentEquals(other.encryptionKey)) return false
        if (binInput1AlarmDurationInSec != other.binInput1AlarmDurationInSec) return false
        return binInput2AlarmDurationInSec == other.binInput2AlarmDurationInSec
    }

    // Mixes in every field that equals compares, using content hashes for the four arrays, so
    // settings that are equal under equals also hash alike. Each step multiplies the running value
    // by 31 and adds the next field's hash, and Int overflow simply wraps.
    override fun hashCode(): Int {
        var result = offset.hashCode()
        result = 31 * result + length.hashCode()
        result = 31 * result + flags.hashCode()
        result = 31 * result + nameLen.hashCode()
        result = 31 * result + name.contentHashCode()
        result = 31 * result + passwordLen.hashCode()
        result = 31 * result + password.contentHashCode()
        // Byte and Short fields are added by their numeric value instead of through hashCode. For
        // these types both give the same number, so a txPower of -4 adds -4.
        result = 31 * result + txPower
        result = 31 * result + i2cFrequencyIn2Khz.hashCode()
        result = 31 * result + normalAdvertisingIntervalInMsec.hashCode()
        result = 31 * result + fastAdvertisingIntervalInMsec.hashCode()
        result = 31 * result + calAdvertisingIntervalInMsec.hashCode()
        result = 31 * result + measurementIntervalInSec.hashCode()
        result = 31 * result + logIntervalInSec.hashCode()
        result = 31 * result + batLowLevelInMv.hashCode()
        result = 31 * result + tempAlarmLowInDdegc
        result = 31 * result + tempAlarmHighInDdegc
        result = 31 * result + rhAlarmLowInDpercent
        result = 31 * result + rhAlarmHighInDpercent
        result = 31 * result + pressureAlarmLowInDapa
        result = 31 * result + pressureAlarmHighInDapa
        result = 31 * result + batteryMeasurementPeriodInSec.hashCode()
        result = 31 * result + adcSensorPowerTimeInMsec.hashCode()
        result = 31 * result + thermistorRefResInOhm.hashCode()
        result = 31 * result + thermistorResCal
        result = 31 * result + pt1000RefResInOhm.hashCode()
        result = 31 * result + pt1000ResCalInMpercent
        result = 31 * result + batteryVoltageCalInMpercent
        result = 31 * result + extTemp1AlarmLowInDdegc
        result = 31 * result + extTemp1AlarmHighInDdegc
        result = 31 * result + extTemp2AlarmLowInDdegc
        result = 31 * result + extTemp2AlarmHighInDdegc
        result = 31 * result + passwordHash.contentHashCode()
        result = 31 * result + encryptionKey.contentHashCode()
        result = 31 * result + binInput1AlarmDurationInSec.hashCode()
        result = 31 * result + binInput2AlarmDurationInSec.hashCode()
        return result
    }
}
