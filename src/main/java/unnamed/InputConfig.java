/*
 * Decodes Bluetooth LE sensor advertisements into a mutable record of one set of readings, alarms
 * and flags, and answers which measurements that record holds. parseScan is the entry point: with
 * verifyCrc it checks a trailing CRC-16 and passes the payload to parse, which picks a model from
 * the header byte and reads that model's layout; otherwise the payload goes to parseLegacy. A
 * missing or invalid reading is stored as Float.MAX_VALUE. The has-methods test two bit sets
 * together, flags for the sensor kinds a model has and presentFlags for what this packet carried.
 * The Companion also formats readings held by a Device for display.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

import java.util.Arrays;
import java.util.Locale;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class InputConfig {
   public static final Companion Companion = new Companion();
   /**
    * Comes from the BluetoothDevice, not from the payload.
    */
   public String macAddress;
   /**
    * Stored with the model offset added (10,000,000 for LB-509, 50,000,000 for LB-512);
    * getNormalizedId takes it back off.
    */
   public int sensorId;
   public int rssi;
   /**
    * Stays -1 until a parser sets it: parse uses 0 or 1 for LB-511, 2 for LB-509 and 3 for LB-512,
    * and parseLegacy uses 0 or 1.
    */
   public int subType;
   public String deviceName;
   public String modelName;
   /**
    * Each reading uses Float.MAX_VALUE for absent or invalid, the same value the parse helpers
    * return for their marker values.
    */
   public float temperature;
   public float extTemperature1;
   public float extTemperature2;
   public float humidity;
   public float pressure;
   public float batteryVoltage;
   /**
    * A percent from AppUtils in parse, or the raw byte in parseLegacy, where batteryVoltage stays
    * 0.
    */
   public int batteryLevel;
   public int lastReadTimestamp;
   public int timestamp;
   public int bin1;
   public boolean bin1Alarm;
   public int bin2;
   public boolean bin2Alarm;
   /**
    * Bit set of DeviceType type flags; for LB-512 it is the raw header byte, and for LB-509 parse
    * replaces it with LB512_T_FLAG alone.
    */
   public int flags;
   /**
    * Bit set of PresenceFlags for what this packet actually carried; for LB-512 it is payload byte
    * 10.
    */
   public int presentFlags;
   public float minTemperature;
   public float maxTemperature;
   public float minExtTemperature1;
   public float maxExtTemperature1;
   public float minExtTemperature2;
   public float maxExtTemperature2;
   public float minHumidity;
   public float maxHumidity;
   public float minPressure;
   public float maxPressure;
   public float minBatteryVoltage;
   public float maxBatteryVoltage;
   /**
    * Indexed by AlertType ordinal, one slot for each alarm bit that parse reads from payload byte
    * 4.
    */
   public boolean[] alertFlags;
   public int alarmBin1Time;
   public int alarmBin2Time;
   public int trackId;
   public boolean calibrated;
   public boolean encrypted;
   public boolean removed;
   /**
    * Set from bit 6 (mask 64) of the high byte of each LB-512 reading; the parse helpers drop that
    * bit with the 16383 mask before scaling.
    */
   public boolean temperatureOutOfRange;
   public boolean humidityOutOfRange;
   public boolean pressureOutOfRange;
   public boolean ext1OutOfRange;
   public boolean ext2OutOfRange;
   public boolean active;
   /**
    * Defaults to true and is only recomputed by parseScan on the CRC-checked path.
    */
   public boolean advertisementValid;

   // Kotlin callers reach the Companion through these (a Kotlin @JvmStatic shape)
   public static final InputConfig parseScan(byte[] data, BluetoothDevice device, int rssi, boolean verifyCrc, ScanRecord record) {
      return Companion.parseScan(data, device, rssi, verifyCrc, record);
   }

   /**
    * Non-null empty names and an eight-slot alert array let the getters and hasAlert work on a
    * fresh object before any parse.
    */
   public InputConfig() {
      this.subType = -1;
      this.deviceName = "";
      this.modelName = "";
      this.alertFlags = new boolean[8];
      this.advertisementValid = true;
   }

   /**
    * Hides the placeholder name that modelFromType and parseLegacy give unrecognised models.
    */
   public final String getModelName() {
      return "UNKNOWN_BLE".equals(this.modelName) ? "" : this.modelName;
   }

   /**
    * Each of these needs the model to declare the sensor in flags and this packet to report it in
    * presentFlags; for LB-509, parse sets flags to LB512_T_FLAG so its external probes pass the
    * first test.
    */
   public final boolean hasExtTemperature1() {
      return this.hasTemperatureFlag() && Companion.hasPresentFlag(PresenceFlags.EXT_TEMPERATURE_1_PRESENT, this.presentFlags);
   }

   public final boolean hasExtTemperature2() {
      return this.hasTemperatureSensor() && Companion.hasPresentFlag(PresenceFlags.EXT_TEMPERATURE_2_PRESENT, this.presentFlags);
   }

   /**
    * Bin inputs have no type-flag test, only a presence bit.
    */
   public final boolean hasBin1() {
      return Companion.hasPresentFlag(PresenceFlags.BIN_1_PRESENT, this.presentFlags);
   }

   public final boolean hasBin2() {
      return Companion.hasPresentFlag(PresenceFlags.BIN_2_PRESENT, this.presentFlags);
   }

   /**
    * True for five of the seven alarm bits that parse sets; RTC_NOT_SET or MOCK alone does not
    * count.
    */
   public final boolean hasAlert() {
      return this.alertFlags[AlertType.ALT_TEMP.ordinal()]
            || this.alertFlags[AlertType.HW_ERROR.ordinal()]
            || this.alertFlags[AlertType.BAT_LOW.ordinal()]
            || this.alertFlags[AlertType.BRING_UP.ordinal()]
            || this.alertFlags[AlertType.NO_CAL.ordinal()];
   }

   /**
    * Example: an LB-512 with sensorId 50001234 and deviceName "Fridge#1234" returns true, because
    * the suffix uses the normalized id.
    */
   public final boolean nameHasId() {
      return StringsKt.endsWith(this.deviceName, "#" + this.getNormalizedId(), false);
   }

   /**
    * Appends unconditionally, so calling it twice gives two suffixes; nameHasId tells whether one
    * is already there.
    */
   public final void appendIdToName() {
      this.deviceName += "#" + this.getNormalizedId();
   }

   public final int getNormalizedId() {
      return Companion.normalizeId(this.modelName, this.sensorId);
   }

   /**
    * Removes only a trailing "#" plus the normalized id, so "Fridge#1234" becomes "Fridge" and a
    * name ending in some other number is left as is.
    */
   public final String getBaseName() {
      String name = this.deviceName;
      return (new Regex("#" + this.getNormalizedId() + "$")).replace(name, "");
   }

   /**
    * Same test as hasTemperatureFlag.
    */
   public final boolean hasTemperatureSensor() {
      return Companion.hasTypeFlag(DeviceType.LB512_T_FLAG, this.flags);
   }

   public final boolean hasHumiditySensor() {
      return Companion.hasTypeFlag(DeviceType.LB512_H_FLAG, this.flags);
   }

   public final boolean hasTemperatureFlag() {
      return Companion.hasTypeFlag(DeviceType.LB512_T_FLAG, this.flags);
   }

   public final boolean hasHumidityFlag() {
      return Companion.hasTypeFlag(DeviceType.LB512_H_FLAG, this.flags);
   }

   public final boolean hasPressureFlag() {
      return Companion.hasTypeFlag(DeviceType.LB512_B_FLAG, this.flags);
   }

   /**
    * Board temperature is gated by the humidity type flag, as in parse, which reads the LB-512
    * temperature only when LB512_H_FLAG is set in the header.
    */
   public final boolean hasTemperature() {
      return this.hasHumiditySensor() && Companion.hasPresentFlag(PresenceFlags.TEMPERATURE_PRESENT, this.presentFlags);
   }

   public final boolean hasHumidity() {
      return this.hasHumidityFlag() && Companion.hasPresentFlag(PresenceFlags.HUMIDITY_PRESENT, this.presentFlags);
   }

   public final boolean hasPressure() {
      return this.hasPressureFlag() && Companion.hasPresentFlag(PresenceFlags.PRESSURE_PRESENT, this.presentFlags);
   }

   /**
    * Stateless; InputConfig.Companion is the one shared instance used by the static wrapper and by
    * the instance methods.
    */
   public static final class Companion {
      public Companion() {
      }

      /**
       * Returns null for fewer than 10 bytes, an unrecognised header or a cut-short LB-512 sensor
       * block. Fixed part: header at 0, two-byte id at 2..3, alarm byte at 4, timestamp from 5,
       * battery byte at 9, model readings from 10.
       */
      public final InputConfig parse(byte[] data, BluetoothDevice device, int rssi) {
         int presentFlags = 0;
         int model = 0;
         if (data.length < 10) {
            return null;
         }

         // Masks are tried in the order LB509, LB511, LB512 and the first match wins, so a header
         // that fits more than one mask is taken as the earlier model.
         byte header = data[0];
         if ((DeviceType.LB509_TYPE_MASK.getValue() & header) == DeviceType.LB509.getValue()) {
            model = DeviceType.LB509.getValue();
         } else if ((DeviceType.LB511_TYPE_MASK.getValue() & header) == DeviceType.LB511.getValue()) {
            model = DeviceType.LB511.getValue();
         } else if ((DeviceType.LB512_TYPE_MASK.getValue() & header) == DeviceType.LB512.getValue()) {
            model = DeviceType.LB512.getValue();
         }

         if (model == 0) {
            return null;
         } else {
            // Extract device ID from data bytes and offset it by model
            int offset = 0;
            if (model == DeviceType.LB509.getValue()) {
               // LB509: IDs are offset by 10,000,000
               offset = 10_000_000;
            } else if (model == DeviceType.LB512.getValue()) {
               // LB512: IDs are offset by 50,000,000
               offset = 50_000_000;
            }

            // Bytes 2 and 3 form a two-byte id, so parseId reads it little-endian: 0xD2 0x04 gives
            // 1234, and an LB-512 then stores 50001234.
            int idBytesA = 2;
            byte[] idPartA = Arrays.copyOfRange(data, idBytesA, 4);
            int idPartB = parseId(idPartA);
            int id = offset + idPartB;

            if (id < 0) {
               return null;
            } else {
               // The byte is sign-extended, but only bits 0 to 6 are tested, so that has no
               // effect.
               int alarmFlags = data[4];
               final int timestamp;
               // 0xFFFF at offset 5 marks a missing timestamp
               timestamp = (ByteReader.readUInt16(data, 5) != 65535) ? AppUtils.getTimestampFromBytes(data) : 65535;

               InputConfig config = new InputConfig();
               // The raw header is kept here; the LB-509 branch later replaces it.
               config.flags = header;
               config.encrypted = (DeviceType.ENC_FLAG.getValue() & header) > 0;
               config.calibrated = (DeviceType.CAL_FLAG.getValue() & header) > 0;
               config.alertFlags[AlertType.BRING_UP.ordinal()] = (alarmFlags & 1) == 1;
               config.alertFlags[AlertType.HW_ERROR.ordinal()] = (alarmFlags >> 1 & 1) == 1;
               config.alertFlags[AlertType.BAT_LOW.ordinal()] = (alarmFlags >> 2 & 1) == 1;
               config.alertFlags[AlertType.RTC_NOT_SET.ordinal()] = (alarmFlags >> 3 & 1) == 1;
               config.alertFlags[AlertType.NO_CAL.ordinal()] = (alarmFlags >> 4 & 1) == 1;
               config.alertFlags[AlertType.ALT_TEMP.ordinal()] = (alarmFlags >> 5 & 1) == 1;
               config.alertFlags[AlertType.MOCK.ordinal()] = (alarmFlags >> 6 & 1) == 1;
               config.macAddress = device.getAddress();
               config.sensorId = id;
               config.rssi = rssi;
               config.modelName = this.modelFromType(model);
               // A null Bluetooth name is stored as the text "null", so deviceName never ends up
               // null.
               config.deviceName = device.getName();
               if (device.getName() == null) {
                  config.deviceName = "null";
               }

               // Every reading starts as absent; each branch fills only what its layout carries.
               config.temperature = Float.MAX_VALUE;
               config.extTemperature1 = Float.MAX_VALUE;
               config.extTemperature2 = Float.MAX_VALUE;
               config.humidity = Float.MAX_VALUE;
               config.pressure = Float.MAX_VALUE;
               config.lastReadTimestamp = timestamp;
               // Maps the unsigned byte linearly onto 1.5 to 4.05 volts: 0 gives 1.5 V, 100 gives
               // 100/255 * 2.55 + 1.5 = 2.5 V, 255 gives 4.05 V.
               float batteryVoltage = (data[9] & 0xff) / 255.0F * 2.5500002F + 1.5F;
               int batteryLevel = AppUtils.batteryPercentFromVoltage(batteryVoltage);
               config.batteryVoltage = batteryVoltage;
               config.batteryLevel = batteryLevel;
               if (model == DeviceType.LB509.getValue()) {
                  config.subType = 2;
                  // LB-509 carries up to two external probe readings at 10..11 and 12..13; each is
                  // read only when the array is longer than that pair's end index.
                  if (data.length > 12) {
                     byte[] extSensorData = ArraysKt.copyOfRange(data, 10, 12);
                     config.extTemperature1 = this.parseTemperature(extSensorData, true);
                     presentFlags = PresenceFlags.EXT_TEMPERATURE_1_PRESENT.getValue();
                  }

                  if (data.length > 14) {
                     byte[] extSensorData = ArraysKt.copyOfRange(data, 12, 14);
                     config.extTemperature2 = this.parseTemperature(extSensorData, true);
                     presentFlags |= PresenceFlags.EXT_TEMPERATURE_2_PRESENT.getValue();
                  }

                  config.presentFlags = presentFlags;
                  // Setting flags to LB512_T_FLAG lets hasExtTemperature1 and hasExtTemperature2,
                  // which test that flag, report the LB-509 probes.
                  config.flags = DeviceType.LB512_T_FLAG.getValue();
               } else {
                  byte[] extSensorData;
                  if (model == DeviceType.LB511.getValue()) {
                     // A header with LB511_T_FLAG means temperature only (subType 0); otherwise
                     // subType 1, which also reads humidity from 12..13.
                     if ((header & DeviceType.LB511_T_FLAG.getValue()) == DeviceType.LB511_T_FLAG.getValue()) {
                        config.subType = 0;
                     } else {
                        config.subType = 1;
                     }

                     if (data.length > 12) {
                        extSensorData = ArraysKt.copyOfRange(data, 10, 12);
                        config.temperature = this.parseTemperature(extSensorData, false);
                     }

                     if (config.subType == 1 && data.length > 14) {
                        extSensorData = ArraysKt.copyOfRange(data, 12, 14);
                        config.humidity = this.parseHumidity(extSensorData);
                     }
                  } else if (model == DeviceType.LB512.getValue()) {
                     config.subType = 3;
                     // Byte 10 is the presence mask, so it must exist before any reading is
                     // decoded.
                     if (data.length < 11) {
                        return null;
                     }

                     int sensorFlags = data[10];
                     config.presentFlags = sensorFlags;
                     config.flags = header;
                     // Readings follow the flag byte, two bytes each, in a fixed order
                     int index = 11;
                     byte[] sensorData;
                     // Each reading needs its type flag in the header and its presence bit in byte
                     // 10, and a short array gives null, not a partial record. Example: H and B
                     // flags with temperature and pressure present read temperature from 11..12,
                     // skip humidity, read pressure from 13..14 and leave index at 15.
                     if (hasTypeFlag(DeviceType.LB512_H_FLAG, header) && hasPresentFlag(PresenceFlags.TEMPERATURE_PRESENT, sensorFlags)) {
                        if (data.length < 13) {
                           return null;
                        }

                        config.temperatureOutOfRange = (data[12] & 64) != 0;
                        sensorData = ArraysKt.copyOfRange(data, index, 13);
                        config.temperature = this.parseTemperature(sensorData, false);
                        index = 13;
                     }

                     if (hasTypeFlag(DeviceType.LB512_H_FLAG, header) && hasPresentFlag(PresenceFlags.HUMIDITY_PRESENT, sensorFlags)) {
                        if (data.length < index + 2) {
                           return null;
                        }

                        config.humidityOutOfRange = (data[index + 1] & 64) != 0;
                        sensorData = ArraysKt.copyOfRange(data, index, index + 2);
                        config.humidity = this.parseHumidity(sensorData);
                        index += 2;
                     }

                     if (hasTypeFlag(DeviceType.LB512_B_FLAG, header) && hasPresentFlag(PresenceFlags.PRESSURE_PRESENT, sensorFlags)) {
                        if (data.length < index + 2) {
                           return null;
                        }

                        config.pressureOutOfRange = (data[index + 1] & 64) != 0;
                        sensorData = ArraysKt.copyOfRange(data, index, index + 2);
                        config.pressure = this.parsePressure(sensorData);
                        index += 2;
                     }

                     if (hasTypeFlag(DeviceType.LB512_T_FLAG, header) && hasPresentFlag(PresenceFlags.EXT_TEMPERATURE_1_PRESENT, sensorFlags)) {
                        if (data.length < index + 2) {
                           return null;
                        }

                        config.ext1OutOfRange = (data[index + 1] & 64) != 0;
                        sensorData = ArraysKt.copyOfRange(data, index, index + 2);
                        config.extTemperature1 = this.parseTemperature(sensorData, true);
                        index += 2;
                     }

                     if (hasTypeFlag(DeviceType.LB512_T_FLAG, header) && hasPresentFlag(PresenceFlags.EXT_TEMPERATURE_2_PRESENT, sensorFlags)) {
                        if (data.length < index + 2) {
                           return null;
                        }

                        config.ext2OutOfRange = (data[index + 1] & 64) != 0;
                        sensorData = ArraysKt.copyOfRange(data, index, index + 2);
                        config.extTemperature2 = this.parseTemperature(sensorData, true);
                        index += 2;
                     }

                     // Both bins share one byte at the current index, which is not advanced; bin1
                     // uses bit 0 for its state and bit 1 for its alarm.
                     if (hasPresentFlag(PresenceFlags.BIN_1_PRESENT, sensorFlags)) {
                        if (data.length <= index) {
                           return null;
                        }

                        int binData = data[index];
                        config.bin1 = binData & 1;
                        config.bin1Alarm = (byte)(binData >> 1 & 1) == 1;
                     }

                     if (hasPresentFlag(PresenceFlags.BIN_2_PRESENT, sensorFlags)) {
                        if (data.length <= index) {
                           return null;
                        }

                        // bin2 uses bits 2 and 3 when bin1 is also present, else bits 0 and 1.
                        // Example: byte 0x06 with both present gives bin1 0, bin1Alarm true and
                        // bin2 1.
                        if (!hasPresentFlag(PresenceFlags.BIN_1_PRESENT, sensorFlags)) {
                           config.bin2 = data[index] & 1;
                           config.bin2Alarm = ((byte)(data[index] >> 1 & 1) == 1 ? true : presentFlags != 0);
                        } else {
                           config.bin2 = data[index] >> 2 & 1;
                           config.bin2Alarm = ((byte)(data[index] >> 3 & 1) == 1 ? true : presentFlags != 0);
                        }
                     }
                  }
               }

               // With no timestamp, temperature, both external temperatures and humidity go back
               // to absent.
               if (timestamp == 65535) {
                  config.temperature = Float.MAX_VALUE;
                  config.extTemperature1 = Float.MAX_VALUE;
                  config.extTemperature2 = Float.MAX_VALUE;
                  config.humidity = Float.MAX_VALUE;
               }

               return config;
            }
         }
      }

      /**
       * Null data gives null. With verifyCrc the last two bytes hold a checksum of all bytes
       * before them; fewer than two bytes or a mismatch gives null, and the whole array, checksum
       * included, then goes to parse.
       */
      public final InputConfig parseScan(byte[] data, BluetoothDevice device, int rssi, boolean verifyCrc, ScanRecord record) {
         if (data == null) {
            return null;
         } else if (verifyCrc) {
            if (data.length < 2) {
               return null;
            }

            byte[] crcData = Arrays.copyOf(data, data.length - 2);
            if (AppUtils.crc16(crcData) != ByteReader.readChecksum(data, data.length - 2, false)) {
               return null;
            } else {
               InputConfig config = InputConfig.Companion.parse(data, device, rssi);
               if (config != null) {
                  // The full advertisement record is checked separately; without a record the
                  // decoder gets null.
                  config.advertisementValid = AdvertisementDecoder.INSTANCE.isValid(record != null ? record.getBytes() : null);

                  return config;
               } else {
                  return null;
               }
            }
         } else {
            // Without the CRC check the payload is read in the older fixed layout.
            return InputConfig.Companion.parseLegacy(data, device, rssi);
         }
      }

      /**
       * Older fixed layout: big-endian model at 1..2, four-byte id at 4..7, battery percent at 8,
       * temperature at 10..11 and, for subType 1, humidity at 12..13. Needs 12 bytes, or 14 when
       * humidity follows.
       */
      public final InputConfig parseLegacy(byte[] data, BluetoothDevice device, int rssi) {
         int subType = 0;
         if (data.length < 12) {
            return null;
         }

         int model = ((data[1] & 255) << 8) + (data[2] & 255);
         byte[] idBytes = Arrays.copyOfRange(data, 4, 8);
         // The four-byte path of parseId gives -1 when the id bytes hold a hex digit above 9, and
         // that drops the packet.
         int id = this.parseId(idBytes);
         if (id < 0) {
            return null;
         } else {
            InputConfig config = new InputConfig();
            config.macAddress = device.getAddress();
            config.sensorId = id;
            config.rssi = rssi;
            config.deviceName = device.getName();
            if (device.getName() == null) {
               config.deviceName = "null";
            }
            // The 0xff0f mask ignores bits 4 to 7 of the low model byte when deciding whether
            // humidity follows.
            if ((model & 0xff0f) == 14593 || (model & 0xff0f) == 14595) {
               subType = 1;
            }

            config.subType = subType;
            config.modelName = model != 14593 && model != 14595 ? "UNKNOWN_BLE" : "LB-518";
            config.batteryLevel = data[8] & 255;
            config.batteryVoltage = 0.0F;

            byte rawTemperature;
            int sign;
            try {
               rawTemperature = data[10];
               sign = (rawTemperature >> 6 & 1) == 1 ? -1 : 1;
            } catch (Exception e) {
               return null;
            }

            // Bits 0 to 5 of data[10] with data[11] give hundredths of a degree, and bit 6 is the
            // sign: 0x09 0xC4 gives 2500 / 100 = 25.00, and 0x49 0xC4 gives -25.00.
            float temperature = (((rawTemperature & 63) << 8) + (data[11] & 255)) / 100.0F * sign;
            float humidity = 0.0F;
            if (subType == 1) {
               if (data.length < 14) {
                  return null;
               }

               // Same 14-bit hundredths encoding as temperature, with no sign bit.
               humidity = (float)(((data[12] & 63) << 8) + (data[13] & 255)) * 0.01F;
            }

            config.temperature = temperature;
            config.humidity = humidity;
            return config;
         }
      }

      /**
       * Two bytes are read little-endian, low byte first.
       */
      public final int parseId(byte[] idBytes) {
         if (idBytes.length == 2) {
            return ((idBytes[1] & 255) << 8) + (idBytes[0] & 255);
         } else {
            // Four-byte IDs are written as hex digits that read as a decimal number
            int value = ((idBytes[0] & 255) << 24) + ((idBytes[1] & 255) << 16) + ((idBytes[2] & 255) << 8) + (idBytes[3] & 255);
            // Example: 0x00 0x12 0x34 0x56 gives "123456" and so 123456, while any digit a to f
            // makes parseInt fail and gives -1.
            String hexString = Integer.toHexString(value);

            try {
               return Integer.parseInt(hexString);
            } catch (NumberFormatException e) {
               return -1;
            }
         }
      }

      /**
       * After the mask, 1, 2 and 5 name LB-511, LB-512 and LB-509, 14593 and 14595 name LB-518,
       * and anything else is UNKNOWN_BLE.
       */
      public final String modelFromType(int type) {
         int maskedType = type & 0xff0f;
         switch (maskedType) {
            case 1:
               return "LB-511";
            case 2:
               return "LB-512";
            case 5:
               return "LB-509";
            default:
               return maskedType != 14593 && maskedType != 14595 ? "UNKNOWN_BLE" : "LB-518";
         }
      }

      /**
       * Undoes the offset parse adds, picked by a substring of the model name, and only when the
       * id is at or above it: ("LB-512", 50001234) gives 1234, while an LB-511 id or a smaller
       * LB-512 id comes back unchanged.
       */
      public final int normalizeId(String typeName, int id) {
         if (StringsKt.contains(typeName, "LB-512", false)) {
            if (id >= 50_000_000) {
               return id - 50_000_000;
            }
         } else if (StringsKt.contains(typeName, "LB-509", false) && id >= 10_000_000) {
            id -= 10_000_000;
         }
         return id;
      }

      /**
       * Little-endian 16 bits; 16383 or a set top bit means no reading. Otherwise the low 14 bits,
       * less 2000 for an external probe or 400 for the board sensor, are tenths of a degree: 650
       * on the board gives (650 - 400) / 10 = 25.0, and 2250 on a probe also gives 25.0.
       */
      public final float parseTemperature(byte[] data, boolean startingBit) {
         int value = ((data[1] & 255) << 8) + (data[0] & 255);
         return value != 16383 && (value & 0x8000) != 32768 ? (float)((value & 16383) - (startingBit ? 2000 : 400)) / 10.0F : Float.MAX_VALUE;
      }

      /**
       * Low 14 bits in tenths of a percent, so 455 gives 45.5; a result outside 0 to 100 counts as
       * missing, like the marker values.
       */
      public final float parseHumidity(byte[] data) {
         int value = ((data[1] & 255) << 8) + (data[0] & 255);
         if (value != 16383 && (value & 0x8000) != 32768) {
            float humidity = (float)(value & 16383) / 10.0F;
            if (humidity >= 0.0F && humidity <= 100.0F) {
               return humidity;
            }

            return Float.MAX_VALUE;
         } else {
            return Float.MAX_VALUE;
         }
      }

      /**
       * Low 14 bits plus 4000, in tenths of a hectopascal: 6132 gives (6132 + 4000) / 10 = 1013.2
       * hPa.
       */
      public final float parsePressure(byte[] data) {
         int value = ((data[1] & 255) << 8) + (data[0] & 255);
         return value != 16383 && (value & 0x8000) != 32768 ? ((value & 16383) + 4000.0F) / 10.0F : Float.MAX_VALUE;
      }

      /**
       * Exact match of the device name against three model names; LB-518 is not among them.
       */
      public final boolean isSupportedModel(Device data) {
         return CollectionsKt.listOf(new String[]{"LB-509", "LB-511", "LB-512"}).contains(data.getDeviceName());
      }

      /**
       * For deviceType 3 the answer comes from the stored presence and type bits, as in the
       * instance methods; other types decide by type alone, and type 2 has no board temperature.
       */
      public final boolean hasTemperaturePresent(Device device) {
         if (device.deviceType == 3) {
            return this.hasPresentFlag(PresenceFlags.TEMPERATURE_PRESENT, device.inputTypes) && this.hasTypeFlag(DeviceType.LB512_H_FLAG, device.resultFlags);
         }
         return device.deviceType != 2;
      }

      /**
       * Outside type 3, only type 1 reports humidity.
       */
      public final boolean hasHumidityPresent(Device device) {
         if (device.deviceType == 3) {
            return this.hasPresentFlag(PresenceFlags.HUMIDITY_PRESENT, device.inputTypes) && this.hasTypeFlag(DeviceType.LB512_H_FLAG, device.resultFlags);
         }
         return device.deviceType == 1;
      }

      public final boolean hasPressurePresent(Device device) {
         return device.deviceType == 3 && this.hasPresentFlag(PresenceFlags.PRESSURE_PRESENT, device.inputTypes) && this.hasTypeFlag(DeviceType.LB512_B_FLAG, device.resultFlags);
      }

      /**
       * External probes exist only for types 2 and 3, and for both the stored bits must agree too.
       */
      public final boolean hasExt1TemperaturePresent(Device device) {
         if (device.deviceType != 3 && device.deviceType != 2) {
            return false;
         }
         return this.hasPresentFlag(PresenceFlags.EXT_TEMPERATURE_1_PRESENT, device.inputTypes) && this.hasTypeFlag(DeviceType.LB512_T_FLAG, device.resultFlags);
      }

      public final boolean hasExt2TemperaturePresent(Device device) {
         if (device.deviceType != 3 && device.deviceType != 2) {
            return false;
         }
         return this.hasPresentFlag(PresenceFlags.EXT_TEMPERATURE_2_PRESENT, device.inputTypes) && this.hasTypeFlag(DeviceType.LB512_T_FLAG, device.resultFlags);
      }

      /**
       * Bins are possible only for type 3.
       */
      public final boolean hasBin1Present(Device device) {
         return device.deviceType == 3 ? this.hasPresentFlag(PresenceFlags.BIN_1_PRESENT, device.inputTypes) : false;
      }

      public final boolean hasBin2Present(Device device) {
         return device.deviceType == 3 ? this.hasPresentFlag(PresenceFlags.BIN_2_PRESENT, device.inputTypes) : false;
      }

      /**
       * Each formatter shows the first array element to one decimal in the default locale, so the
       * separator may be a comma, and shows ⌧ when the value is missing or the device has only a
       * hardware error.
       */
      public final String formatBoardTemperature(Device device) {
         String result;
         if (!device.isMissing(device.temperature[0]) && !device.isHwErrorOnly()) {
            result = String.format(Locale.getDefault(), "%.1f°C", device.temperature[0]);
         } else {
            result = "⌧";
         }

         return result;
      }

      /**
       * Reads ext1Temperature, the first external probe.
       */
      public final String formatTemperature(Device device) {
         String result;
         if (!device.isMissing(device.ext1Temperature[0]) && !device.isHwErrorOnly()) {
            result = String.format(Locale.getDefault(), "%.1f°C", device.ext1Temperature[0]);
         } else {
            result = "⌧";
         }

         return result;
      }

      /**
       * Reads ext2Temperature, the second external probe.
       */
      public final String formatExtTemperature(Device device) {
         String result;
         if (!device.isMissing(device.ext2Temperature[0]) && !device.isHwErrorOnly()) {
            result = String.format(Locale.getDefault(), "%.1f°C", device.ext2Temperature[0]);
         } else {
            result = "⌧";
         }

         return result;
      }

      public final String formatHumidity(Device device) {
         String result;
         if (!device.isMissing(device.humidity[0]) && !device.isHwErrorOnly()) {
            result = String.format(Locale.getDefault(), "%.1f%%", device.humidity[0]);
         } else {
            result = "⌧";
         }

         return result;
      }

      public final String formatPressure(Device device) {
         String result;
         if (!device.isMissing(device.pressure[0]) && !device.isHwErrorOnly()) {
            result = String.format(Locale.getDefault(), "%.1fhPa", device.pressure[0]);
         } else {
            result = "⌧";
         }

         return result;
      }

      /**
       * A stored 1.0 shows ON and any other present value shows OFF.
       */
      public final String formatBin1(Device device) {
         return device.isMissing(device.bin1[0]) || device.isHwErrorOnly() ? "⌧" : (device.bin1[0] == 1.0F ? "ON" : "OFF");
      }

      public final String formatBin2(Device device) {
         return device.isMissing(device.bin2[0]) || device.isHwErrorOnly() ? "⌧" : (device.bin2[0] == 1.0F ? "ON" : "OFF");
      }

      /**
       * Every bit of the mask must be set, so a multi-bit mask fails if any one of its bits is
       * clear; hasPresentFlag works the same way.
       */
      public final boolean hasTypeFlag(DeviceType type, int flags) {
         return (flags & type.getValue()) == type.getValue();
      }

      public final boolean hasPresentFlag(PresenceFlags presenceFlag, int flags) {
         return (flags & presenceFlag.getValue()) == presenceFlag.getValue();
      }
   }
}
