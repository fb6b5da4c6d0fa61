/*
 * Helper routines for beacon data, grouped in one stateless object: version and name string
 * checks, AES/CBC encryption of strings, SharedPreferences discovery and migration, statistics
 * over SensorRecord series and Bluetooth LE scan filters. Sensor values are kept as tenths, and
 * every statistic divides them by ten before use. encrypt and decrypt share one fixed key from
 * createSecretKey, so text from encrypt can go straight into decrypt. The sensor routines expect
 * each series to be in ascending timestamp order.
 */
package unnamed

import android.bluetooth.le.ScanFilter
import android.content.Context
import android.content.SharedPreferences
import android.os.ParcelUuid
import android.util.Base64
import java.io.File
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object BeaconUtils {
    /**
     * Used by stripNumericSuffix as its replacement: it joins capture groups 1 and 3 and drops
     * group 2, the numeric segment.
     */
    fun joinMatchGroups(match: MatchResult): CharSequence =
        "${match.groupValues[1]}${match.groupValues[3]}"

    /**
     * Compares dot-separated versions part by part as integers and pads the shorter one with
     * zeros, so "1.2" equals "1.2.0" and "1.10" is above "1.9". It returns 1, 0 or -1 from the
     * receiver's side.
     */
    fun String.compareFirmwareVersions(firmwareVersion: String): Int {
        // A part that does not parse as an integer, such as "beta", counts as 0.
        val firmwareParts = split(".").map { it.toIntOrNull() ?: 0 }
        val leaderFirmwareParts = firmwareVersion.split(".").map { it.toIntOrNull() ?: 0 }

        if (firmwareParts.isEmpty()) return -1
        if (leaderFirmwareParts.isEmpty()) return 1
        // Equal lists return early; lists of different length still reach the padded loop below.
        if (firmwareParts == leaderFirmwareParts) return 0

        val maxLength = maxOf(firmwareParts.size, leaderFirmwareParts.size)

        for (i in 0 until maxLength) {
            val fPart = if (i < firmwareParts.size) firmwareParts[i] else 0
            val lPart = if (i < leaderFirmwareParts.size) leaderFirmwareParts[i] else 0

            if (fPart > lPart) return 1
            if (fPart < lPart) return -1
        }

        return 0
    }

    /**
     * The digits must have an underscore on both sides, so "dev_12_a" matches and "dev_12" does
     * not.
     */
    fun String.hasNumberSegment(): Boolean {
        val regex = Regex("_(\\d+)_")
        return regex.containsMatchIn(this)
    }

    /**
     * Reverses encrypt by splitting at ":" and then decrypting with the same fixed key and the IV
     * sent with the text. Input without a ":" fails with an index error, and a wrong key, IV or
     * text fails in doFinal.
     */
    fun decrypt(encrypted: String): String {
        // Format: Base64(cipher text) + ":" + Base64(iv)
        val encryptedSplit = encrypted.split(":")

        val encryptedMessage = encryptedSplit[0]
        val encodedIv = encryptedSplit[1]

        val secretKey = createSecretKey()

        // The transformation has to match encrypt so that the padding is removed correctly.
        val decryptor = Cipher.getInstance("AES/CBC/PKCS7Padding")
        val iv = android.util.Base64.decode(encodedIv, 0)
        decryptor.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(iv))
        return String(decryptor.doFinal(android.util.Base64.decode(encryptedMessage, 0)))
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * Each call draws a new 16-byte IV, so the same text gives a different result each time. The
     * IV goes out in the clear after the ":" because decrypt needs it.
     */
    fun encrypt(plainText: String): String {
        val secretKey = createSecretKey()
        val encryptor = Cipher.getInstance("AES/CBC/PKCS7Padding")

        // random iv
        val iv = ByteArray(16)
        val random = SecureRandom()
        random.nextBytes(iv)

        encryptor.init(Cipher.ENCRYPT_MODE, secretKey, IvParameterSpec(iv))

        // The bytes are taken with Kotlin's default UTF-8 charset.
        val doFinal = encryptor.doFinal(plainText.toByteArray())
        val encodedDoFinal = android.util.Base64.encodeToString(doFinal, 0)
        val encodedIv = android.util.Base64.encodeToString(iv, 0)

        return "${encodedDoFinal}:${encodedIv}"
    }

    /**
     * Builds a 16-byte AES key (AES-128) from the first 16 bytes of a fixed string, so every call
     * returns the same key.
     */
    fun createSecretKey(): SecretKey {
        val secretKey =
            SecretKeySpec(("AES_KEY_16_CHARS".toByteArray()), 0, 16, "AES")
        return secretKey
    }

    /**
     * Returns the base name without ".xml", or null if the directory cannot be listed or no file
     * matches. If several files match, the first in listFiles order wins, and that order is not
     * fixed.
     */
    fun findSharedPrefsFileName(context: Context): String? {
        val sharedPrefsDir =
            File(context.getApplicationInfo().dataDir, "shared_prefs")
        val files = sharedPrefsDir.listFiles() ?: return null

        // Look for a file whose name is three characters followed by ".xml"
        val sharedPrefsFile = files.find { it.name.length == 7 && it.name.endsWith(".xml") }
        return sharedPrefsFile?.name?.substringBeforeLast(".xml")
    }

    fun migratePreferences(
        context: Context,
        oldName: String,
        newName: String,
        isBackup: Boolean
    ) {
        // Get the old SharedPreferences instance
        val oldPreferences: SharedPreferences =
            context.getSharedPreferences(oldName, Context.MODE_PRIVATE)
        val newPreferences: SharedPreferences =
            context.getSharedPreferences(newName, Context.MODE_PRIVATE)

        // Both instances are already opened at this point, but the same name stops the routine
        // before anything is copied or deleted.
        if (oldName == newName) {
            return
        }

        // Get all data from old SharedPreferences
        val allEntries: Map<String, *> = oldPreferences.all
        val editor: SharedPreferences.Editor = newPreferences.edit()

        // Copy each entry to the new SharedPreferences file
        for ((key, value) in allEntries) {
            // Values of any other type are skipped quietly. A Set is stored as strings without
            // checking its elements.
            when (value) {
                is String -> editor.putString(key, value)
                is Int -> editor.putInt(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Float -> editor.putFloat(key, value)
                is Long -> editor.putLong(key, value)
                is Set<*> -> editor.putStringSet(key, value as Set<String>)
            }
        }

        // Apply the changes asynchronously
        editor.apply()

        // Optionally, delete the old SharedPreferences file
        if (isBackup) {
            // Deletion runs right after apply(), which writes the new file in the background.
            context.deleteSharedPreferences(oldName)
        }
    }

    /**
     * Turns every reading into Kelvin (tenths / 10 + 273.15) and averages exp(-ratio / T). The
     * result is -ratio / ln(average) - 273.15 in °C. With one reading of 250, the result is 25.0
     * plus the 0.0001 offset. An empty list gives Double.MAX_VALUE.
     */
    fun calculateTemperatureEstimate(values: List<SensorRecord>): Double {
        val activationEnergy = 83.144621
        val gasConstant = 8.3144621 / 1000
        val ratio = activationEnergy / gasConstant

        var expSum = 0.0
        var counter = 0
        values.forEach { value ->
            counter += 1
            // 2.71828183 is Euler's number here, so this line is exp(-ratio / T).
            expSum += Math.pow(2.71828183, -1.0f * ratio / (value.value / 10.0 + 273.15))
        }

        if (counter <= 0) {
            return Double.MAX_VALUE
        }

        val temperature = -1 * ratio / Math.log(expSum / counter) - 273.15

        // The result is pushed 0.0001 further away from zero in the direction of its sign.
        val deviationFix =
            if (temperature >= 0) 0.0001 else -0.0001

        return temperature + deviationFix
    }

    /**
     * Keys are the distinct timestamps of all channels, in first-seen order with primary first.
     * Each value list holds five slots in channel order, scaled by ten or null where a channel
     * lacks that timestamp. For example, primary (5, 215) alone gives 5 → [21.5, null, null, null,
     * null]. If a channel repeats a timestamp, the first record is used.
     */
    fun mergeChannelReadings(
        primaryChannel: List<SensorRecord>?,
        secondaryChannel: List<SensorRecord>?,
        tertiaryChannel: List<SensorRecord>?,
        quaternaryChannel: List<SensorRecord>?,
        quinaryChannel: List<SensorRecord>?
    ): Map<Int, List<Float?>> {
        val combinedValues = (primaryChannel.orEmpty() +
                secondaryChannel.orEmpty() +
                tertiaryChannel.orEmpty() +
                quaternaryChannel.orEmpty() +
                quinaryChannel.orEmpty()).map { it.timestamp }.distinct()

        return combinedValues.associateWith { index ->
            listOf(
                primaryChannel?.find { it.timestamp == index }?.let { it.value / 10.0f },
                secondaryChannel?.find { it.timestamp == index }?.let { it.value / 10.0f },
                tertiaryChannel?.find { it.timestamp == index }?.let { it.value / 10.0f },
                quaternaryChannel?.find { it.timestamp == index }?.let { it.value / 10.0f },
                quinaryChannel?.find { it.timestamp == index }?.let { it.value / 10.0f }
            )
        }
    }

    /**
     * This is mergeChannelReadings for one channel, so each list has a single element. A null or
     * empty channel gives an empty map.
     */
    fun singleChannelReadings(
        primaryChannel: List<SensorRecord>?
    ): Map<Int, List<Float?>> {
        val combinedValues = (primaryChannel.orEmpty()).map { it.timestamp }.distinct()

        return combinedValues.associateWith { index ->
            listOf(
                primaryChannel?.find { it.timestamp == index }?.let { it.value / 10.0f },
            )
        }
    }

    /**
     * Adds up the timestamp spans during which the scaled value stays at or below thresholdLow and
     * at or above thresholdHigh. With thresholds 2.0/8.0 and records (0,10), (10,50), (20,90),
     * (30,90), the low span is 0→10 and the high span is 20→30, so the result is 20.
     */
    fun timeOutOfRange(
        values: List<SensorRecord>?,
        thresholdLow: Float,
        thresholdHigh: Float
    ): Long {
        if (values.isNullOrEmpty()) {
            return 0
        }

        // Separate state for low and high: a flag for an open span and the timestamp at which it
        // opened.
        var timeLow = 0
        var wasLow = false
        var lowStart = 0

        var timeHigh = 0
        var wasHigh = false
        var highStart = 0

        for (value in values) {
            val scaledA = value.value / 10.0f
            val index = value.timestamp.toInt()

            // A span opens at the first reading that crosses its threshold and closes at the first
            // reading back inside, adding the difference between the two timestamps.
            if (!wasLow && scaledA <= thresholdLow) {
                lowStart = index
                wasLow = true
            } else if (wasLow && scaledA > thresholdLow) {
                timeLow += index - lowStart
                wasLow = false
            }

            if (!wasHigh && scaledA >= thresholdHigh) {
                highStart = index
                wasHigh = true
            } else if (wasHigh && scaledA < thresholdHigh) {
                timeHigh += index - highStart
                wasHigh = false
            }

        }

        // A span still open at the end is closed at the last record's timestamp.
        if (wasLow) {
            timeLow += values.last().timestamp.toInt() - lowStart
        }

        if (wasHigh) {
            timeHigh += values.last().timestamp.toInt() - highStart
        }

        return (timeLow + timeHigh).toLong()
    }

    /**
     * Holds two independent filters. Android reports a scan result that matches any filter in the
     * list.
     */
    fun createScanFilters(): List<ScanFilter> {
        val scanFilterList: MutableList<ScanFilter> = ArrayList()

        val manufacturerDataFilter =
            ScanFilter.Builder().setManufacturerData(65535, null).build()

        val serviceUuidFilter = ScanFilter.Builder().setServiceUuid(
            ParcelUuid.fromString(
                "0000cbff-0000-1000-8000-00805f9b34fb"
            )
        ).build()

        scanFilterList.add(manufacturerDataFilter)
        scanFilterList.add(serviceUuidFilter)

        return scanFilterList
    }

    /**
     * Takes out the first "_digits" segment, which needs text after it that starts with "_". The
     * lazy prefix makes "a_1_b_2_c" become "a_b_2_c", and "a_12" stays unchanged.
     */
    fun String.stripNumericSuffix(): String {
        return Regex("^(.*?)_(\\d+)(_.+)$").replace(this) { mr ->
            joinMatchGroups(mr)
        }
    }
}
