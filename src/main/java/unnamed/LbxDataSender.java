/*
 * Runs a background UDP exchange with one configured host: it packs the sensor inputs into binary
 * frames, covering their alarm, error and battery flags, current values and stored history, sends
 * them, and answers the commands the host sends back. The constructor copies settings and cached
 * readings, chooses between a literal IP and a hostname, and starts WorkerThread. The worker
 * resolves the address and sends a data frame every intervalSeconds, then blocks in receivePacket,
 * which checks length and checksum, pulls the mac and salt tags out with parseResponse, and
 * dispatches on the command byte to handlers that build and send a reply. Every frame begins with
 * writeHeader and ends with its total length in bytes 2 and 3 and a trailing checksum, and is
 * built in the one shared 2048-byte buffer. The flags waitingForResponse, failed, restartRequested
 * and suspended are read and written both by the worker and by resetState and setSuspendedState.
 */
package unnamed;

import android.content.Context;
import android.net.TrafficStats;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Ref;
import pl.draterel.store_logger.StoreLoggerApplication;
import pl.draterel.store_logger.manager.StoreDataService;

public class LbxDataSender {

    /**
     * Static, so every instance logs through the same helper, which prefixes each message with the
     * class name.
     */
    public static final Logger logger = new Logger();
    /**
     * Latest Device readings keyed by deviceId through addData. createDataFrame looks them up by
     * each input's sensorId, and a missing entry gives default alarm bits, error bits set and zero
     * values.
     */
    public final HashMap devices = new HashMap();
    /**
     * Used only to format times for log lines, in the default locale and time zone.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Holds only the most recently loaded record list, since LimitedMap evicts beyond one entry.
     * receivePacket empties it on every metadata command.
     */
    public final LimitedMap dataCache = new LimitedMap(1);
    public Context context;
    /**
     * Set by resetState when no reply is pending. While set, data frames carry 0 instead of the
     * interval, and the next handleSleepCommand clears it, reports onFailure and releases the
     * sender.
     */
    public boolean failed;
    /**
     * Set by resetState while a reply is pending. handleSleepCommand turns it into failed and
     * forces an immediate new data frame, so one more exchange runs before release.
     */
    public boolean restartRequested;
    public StoreDataService dataService;
    /**
     * While true, resetState does not call onTimeout.
     */
    public boolean suspended;
    /**
     * Only stored by setSuspendedState in this class.
     */
    public boolean reconnecting;
    public SensorDatabase dbHelper;
    /**
     * Seconds between periodic data frames. The same value is also written into each data frame.
     */
    public int intervalSeconds = 60;
    /**
     * Wall-clock millis of the last packet received. Zero makes the worker's elapsed time huge, so
     * the next pass sends a data frame at once.
     */
    public long lastReceiveTime;
    /**
     * Time of the last successful hostname resolve. The worker resolves again once 300000 ms (five
     * minutes) have passed.
     */
    public long lastResolveTime;
    /**
     * Passed to Listener.onResponse. It is updated only when a packet actually arrives.
     */
    public long lastTrafficTime;
    public Listener listener;
    /**
     * Loop condition of WorkerThread. releaseResources clears it.
     */
    public boolean running = true;
    /**
     * Created lazily by sendFrame. Sleep, error handling and releaseResources close it and null
     * it.
     */
    public DatagramSocket socket;
    /**
     * Shared by frame building and by reception. Each builder returns a copy trimmed to the
     * frame's length, so the buffer can be reused for the next receive.
     */
    public byte[] buffer = new byte[2048];
    /**
     * Reloaded only before each periodic data frame. The config and sensor-name replies index into
     * this list as it stood then.
     */
    public ArrayList devicesList;
    public String proxyLogin;
    public int systemId;
    public int portNumber;
    /**
     * Target of every send. It keeps its previous value when a later re-resolve fails.
     */
    public InetAddress address;
    /**
     * Set only when the configured address is not an IP literal. It is then resolved again every
     * five minutes.
     */
    public String hostname;
    public String label;
    /**
     * True from sending a periodic data frame until a sleep command, a timeout or an error reply
     * clears it. While true, the worker receives instead of sending, so replies to other commands
     * keep the exchange open.
     */
    public boolean waitingForResponse;
    public String ip;
    public String proxyPassword;
    /**
     * Upper bound on probes per config frame. The host pages through the rest using configOffset.
     */
    public final int maxProbeCount = 90;

    /**
     * Cap on records in one report frame. Each record takes 6 bytes (4-byte time and 2-byte
     * value), so 150 records take 900 bytes.
     */
    private static final int MAX_REPORTS_PER_INPUT = 150;

    /**
     * Takes endpoint, proxy credentials, system id and label from the settings and seeds the
     * readings map. The worker thread starts only when an address and a positive port are present.
     */
    public LbxDataSender(Context context, StoreDataService dataService, SensorDatabase dataDBHelper, Listener listener, SettingsManager settingManager, LinkedHashMap devices) {
        this.context = context;
        this.dataService = dataService;
        this.dbHelper = dataDBHelper;
        this.listener = listener;

        this.proxyLogin = settingManager.proxyLogin;
        this.proxyPassword = settingManager.proxyPassword;

        this.systemId = settingManager.getGuidValue();
        this.label = settingManager.name;

        String ip = settingManager.ipLbx;
        String portLBX = settingManager.portLbx;
        // Integer.parseInt throws NumberFormatException for a null or non-numeric port, and it
        // runs before the address check.
        int port = Integer.parseInt(portLBX);

        // Readings are stored before the endpoint checks, so the map is filled even when the
        // sender stays idle.
        if (devices != null) {
            Iterable items = devices.values();
            for (Object item : items) {
                addData((Device) item);
            }
        }

        // Without an address or port no thread is started, and the instance only holds data.
        if (ip == null || port <= 0) {
            return;
        }
        this.portNumber = port;

        Pattern p = Patterns.IP_ADDRESS;
        Matcher m = p.matcher(ip);

        // An IP literal goes to ip and is resolved once. Anything else goes to hostname and is
        // re-resolved periodically.
        if (m.matches()) {
            this.ip = ip;
        } else {
            hostname = ip;
        }

        // The inner thread reads and writes this instance's fields directly. It starts before the
        // constructor returns.
        WorkerThread workerThread = new WorkerThread();
        workerThread.start();
    }

    /**
     * Each write helper returns the index just past what it wrote, so calls chain. None checks
     * bounds beyond the array's own exception.
     */
    public final int writeByte(byte[] frame, int index, int value) {
        frame[index++] = (byte) (value & 0xff);
        return index;
    }

    /**
     * Big-endian: 0x1234 becomes 0x12 then 0x34. Config and report frames use this order, while
     * data frames use the Le variants.
     */
    public final int writeShort(byte[] frame, int index, int value) {
        frame[index++] = (byte) ((value >> 8) & 0xff);
        frame[index++] = (byte) (value & 0xff);
        return index;
    }

    /**
     * Encodes valueRaw with encodeShortBytes, reversed to low byte first, then forces the top bit
     * of the high byte to signBit whatever the value's own sign. For 250 with signBit true, the
     * bytes are 0xFA and 0x80 when swapped (little-endian) and 0x80 and 0xFA when not. For -5 the
     * word is 0xFFFB, and with signBit false its high byte becomes 0x7F. Values outside
     * -16384..16383 throw from encodeShortBytes.
     */
    public final int writeSignedValue(byte[] frame, int index, int valueRaw, boolean signBit, boolean swapped) {
        // low byte first, high byte (with sign bit) second
        byte[] value = ArraysKt.reversedArray(encodeShortBytes(valueRaw));

        if (swapped) {
            frame[index++] = value[0];

            if (signBit) {
                frame[index++] = (byte) (0x80 | value[1]);
            } else {
                frame[index++] = (byte) (value[1] & 0x7F);
            }
        } else {
            if (signBit) {
                frame[index++] = (byte) (0x80 | value[1]);
            } else {
                frame[index++] = (byte) (value[1] & 0x7F);
            }

            frame[index++] = value[0];
        }

        return index;
    }

    /**
     * Little-endian: 0x1234 becomes 0x34 then 0x12. Bits above 16 are dropped, and -32 becomes
     * 0xE0 and 0xFF.
     */
    public final int writeShortLe(byte[] frame, int index, int value) {
        frame[index++] = (byte) (value & 0xff);
        frame[index++] = (byte) ((value >> 8) & 0xff);
        return index;
    }

    /**
     * Big-endian 32-bit: 0x01020304 is written as 1, 2, 3, 4.
     */
    public final int writeInt(byte[] frame, int index, int value) {
        frame[index++] = (byte) ((value >> 24) & 0xff);
        frame[index++] = (byte) ((value >> 16) & 0xff);
        frame[index++] = (byte) ((value >> 8) & 0xff);
        frame[index++] = (byte) (value & 0xff);
        return index;
    }

    /**
     * Little-endian 32-bit, used for the data frame's time field.
     */
    public final int writeIntLe(byte[] frame, int index, int value) {
        frame[index++] = (byte) (value & 0xff);
        frame[index++] = (byte) ((value >> 8) & 0xff);
        frame[index++] = (byte) ((value >> 16) & 0xff);
        frame[index++] = (byte) ((value >> 24) & 0xff);
        return index;
    }

    /**
     * Stores the total frame length, checksum included, big-endian in bytes 2 and 3, which
     * writeHeader left zero. receivePacket reads the same field from incoming frames.
     */
    public final void writeLength(byte[] frame, int size) {
        frame[2] = (byte) ((size >> 8) & 0xff);
        frame[3] = (byte) (size & 0xff);
    }

    /**
     * Writes a little-endian 16-bit value at index + value * 2. createDataFrame passes 0 here to
     * patch the record count into the placeholder it reserved.
     */
    public final void writeLengthAt(byte[] frame, int index, int value, int size) {
        int at = index + value * 2;
        frame[at] = (byte) (size & 0xff);
        frame[at + 1] = (byte) ((size >> 8) & 0xff);
    }

    /**
     * Writes the UTF-8 bytes followed by a 0 terminator. A character outside ASCII takes two to
     * four bytes, so the space used can exceed the string length.
     */
    public final int writeText(byte[] frame, int index, String value) {
        try {
            byte[] bytes = value.getBytes("UTF-8");
            for (byte aByte : bytes) {
                frame[index++] = aByte;
            }
            frame[index++] = 0;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return index;
    }

    /**
     * Adds the signed bytes in [0, length) and negates the sum, so all bytes plus the checksum
     * total 0 modulo 256. For bytes 1 and 2 the checksum is -3 (0xFD), and 1 + 2 + 253 = 256.
     * receivePacket checks incoming frames the same way.
     */
    public final byte computeChecksum(byte[] frame, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += frame[i];
        }
        return (byte) -sum;
    }

    /**
     * Marks a restart when a reply is pending, otherwise a failure. Both are acted on by the next
     * handleSleepCommand.
     */
    public void resetState() {
        if (waitingForResponse) {
            restartRequested = true;
        } else {
            failed = true;
        }
        // A zero receive time makes the worker's interval test pass on its next pass.
        lastReceiveTime = 0L;
        if (listener != null && !suspended) {
            listener.onTimeout();
        }
    }

    /**
     * Used only to label log lines. The codes match the cases receivePacket dispatches on.
     */
    public final String getCommandName(int command) {
        switch (command) {
            case 0x80:
                return "<<<CMD current data>>>";
            case 0x81:
                return "<<<CMD metadata>>>";
            case 0x82:
                return "<<<CMD data>>>";
            case 0x83:
                return "<<<CMD sensor name>>>";
            case 0x84:
                return "<<<CMD sleep>>>";
            case 0x85:
                return "<<<CMD config>>>";
            case 0x86:
                return "<<<CMD device name>>>";
            default:
                return "<<<CMD ERROR " + Integer.toHexString(command) + ">>>";
        }
    }

    /**
     * Every frame builder and the receive path work in this one array.
     */
    public final byte[] getBuffer() {
        return buffer;
    }

    /**
     * Lays out, in order: header, config id, alarm bits, error bits, alternate-temperature bits,
     * current values, interval, time, two log ids, battery bits, record count and history records,
     * then the checksum. Channels appear in the same order in every section (inputs in list order,
     * then the subType's channels in flag order), so the nth bit or value of each section belongs
     * to the same channel. Each bit section is padded to whole 16-bit words. Throws when the
     * result exceeds 1024 bytes.
     */
    public final byte[] createDataFrame(byte[] frame, ArrayList inputs, HashMap devices,
                                        byte[] mac, byte[] salt) {
        // Logs the three ids that are written into the frame further down.
        logger.log("createFrameActualData " + StoreDataService.Companion.getConfigId() + "/" + StoreDataService.Companion.getLogId() + "/" + StoreDataService.Companion.getOldLogId());

        // The proxy login:password field goes into the header only when both settings are non-empty.
        boolean networkSetupActive = (!TextUtils.isEmpty(this.proxyLogin) && !TextUtils.isEmpty(this.proxyPassword));
        // An IntRef so the static helpers writeBit, flushBits and applyEntries can advance the
        // same write position.
        Ref.IntRef offsetRef = new Ref.IntRef();

        // The header length depends on mac, salt and the proxy field, so every later field follows
        // whatever offset it returns.
        offsetRef.element = writeHeader(frame, mac, salt, networkSetupActive, "SL");

        // Clears everything after the header, which may still hold an earlier frame or received
        // packet. The checksum step also relies on its own slot being zero.
        for (int i = offsetRef.element; i < frame.length; i++) {
            frame[i] = 0;
        }

        // Config id from StoreDataService, little-endian.
        offsetRef.element = writeShortLe(frame, offsetRef.element, StoreDataService.Companion.getConfigId());

        // tempBits collects pending bits and tempBitCount counts them. All bit sections share this
        // pair, and flushBits empties it between sections.
        Ref.IntRef tempBits = new Ref.IntRef();
        Ref.IntRef tempBitCount = new Ref.IntRef();

        // alarm low/high bits of every input
        if (inputs != null) {
            // Two bits per channel, low alarm then high, false when no reading exists. A subType 1
            // input followed by a subType 0 input gives 6 bits, which the next flush writes as one
            // 16-bit word.
            for (Object input : inputs) {
                InputConfig sensor = (InputConfig) input;
                Device saveData = (Device) devices.get(sensor.sensorId);

                switch (sensor.subType) {
                    case 0:
                        writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData != null ? saveData.isTempLow() : false);
                        writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData != null ? saveData.isTempHigh() : false);
                        break;
                    case 1:
                        writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData != null ? saveData.isTempLow() : false);
                        writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData != null ? saveData.isTempHigh() : false);
                        writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData != null ? saveData.isHumidityLow() : false);
                        writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData != null ? saveData.isHumidityHigh() : false);
                        break;
                    case 2:
                        if (sensor.hasExtTemperature1()) {
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData != null ? saveData.isExt1TempLow() : false);
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData != null ? saveData.isExt1TempHigh() : false);
                        }

                        if (sensor.hasExtTemperature2()) {
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData != null ? saveData.isExt2TempLow() : false);
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData != null ? saveData.isExt2TempHigh() : false);
                        }
                        break;
                    case 3:
                        if (sensor.hasTemperature()) {
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData != null ? saveData.isTempLow() : false);
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData != null ? saveData.isTempHigh() : false);
                        }

                        if (sensor.hasHumidity()) {
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData != null ? saveData.isHumidityLow() : false);
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData != null ? saveData.isHumidityHigh() : false);
                        }

                        if (sensor.hasExtTemperature1()) {
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData != null ? saveData.isExt1TempLow() : false);
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData != null ? saveData.isExt1TempHigh() : false);
                        }

                        if (sensor.hasExtTemperature2()) {
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData != null ? saveData.isExt2TempLow() : false);
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData != null ? saveData.isExt2TempHigh() : false);
                        }

                        if (sensor.hasPressure()) {
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData != null ? saveData.isPressureLow() : false);
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData != null ? saveData.isPressureHigh() : false);
                        }

                        // A binary input has one alarm flag. The second bit is always false so
                        // every channel keeps two bits.
                        if (sensor.hasBin1()) {
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData != null ? saveData.isBin1AlarmActive() : false);
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, false);
                        }

                        if (sensor.hasBin2()) {
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData != null ? saveData.isBin2AlarmActive() : false);
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, false);
                        }
                        break;
                }
            }
        }

        // Pads the pending bits to a full word. It does nothing for a null or empty input list, or
        // when the count landed exactly on a multiple of 16.
        flushBits(inputs, tempBitCount, offsetRef, this, frame, tempBits);

        // error bits of every input
        if (inputs != null) {
            // One bit per channel. It is set on a hardware error, a missing value or stale data,
            // and it is also set when no reading exists for the input.
            for (Object input1 : inputs) {
                InputConfig sensor = (InputConfig) input1;
                Device saveData = (Device) devices.get(sensor.sensorId);

                switch (sensor.subType) {
                    case 0:
                        if (saveData != null) {
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData.isHwErrorOnly() || saveData.isMissing(saveData.getTemperature()) || saveData.isStale());
                        } else {
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, true);
                        }
                        break;
                    case 1:
                        if (saveData != null) {
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData.isHwErrorOnly() || saveData.isMissing(saveData.getTemperature()) || saveData.isStale());
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData.isHwErrorOnly() || saveData.isMissing(saveData.getHumidity()) || saveData.isStale());
                        } else {
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, true);
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, true);
                        }
                        break;
                    case 2:
                        if (sensor.hasExtTemperature1()) {
                            if (saveData != null) {
                                writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData.isHwErrorOnly() || saveData.isMissing(saveData.getExt1Temperature()) || saveData.isStale());
                            } else {
                                writeBit(tempBits, tempBitCount, offsetRef, this, frame, true);
                            }
                        }

                        if (sensor.hasExtTemperature2()) {
                            if (saveData != null) {
                                writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData.isHwErrorOnly() || saveData.isMissing(saveData.getExt2Temperature()) || saveData.isStale());
                            } else {
                                writeBit(tempBits, tempBitCount, offsetRef, this, frame, true);
                            }
                        }
                        break;
                    case 3:
                        if (sensor.hasTemperature()) {
                            if (saveData != null) {
                                writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData.isHwErrorOnly() || saveData.isMissing(saveData.getTemperature()) || saveData.isStale());
                            } else {
                                writeBit(tempBits, tempBitCount, offsetRef, this, frame, true);
                            }
                        }

                        if (sensor.hasHumidity()) {
                            if (saveData != null) {
                                writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData.isHwErrorOnly() || saveData.isMissing(saveData.getHumidity()) || saveData.isStale());
                            } else {
                                writeBit(tempBits, tempBitCount, offsetRef, this, frame, true);
                            }
                        }

                        if (sensor.hasExtTemperature1()) {
                            if (saveData != null) {
                                writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData.isHwErrorOnly() || saveData.isMissing(saveData.getExt1Temperature()) || saveData.isStale());
                            } else {
                                writeBit(tempBits, tempBitCount, offsetRef, this, frame, true);
                            }
                        }

                        if (sensor.hasExtTemperature2()) {
                            if (saveData != null) {
                                writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData.isHwErrorOnly() || saveData.isMissing(saveData.getExt2Temperature()) || saveData.isStale());
                            } else {
                                writeBit(tempBits, tempBitCount, offsetRef, this, frame, true);
                            }
                        }

                        // Pressure and binary channels report only staleness here.
                        if (sensor.hasPressure()) {
                            if (saveData != null) {
                                writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData.isStale());
                            } else {
                                writeBit(tempBits, tempBitCount, offsetRef, this, frame, true);
                            }
                        }

                        if (sensor.hasBin1()) {
                            if (saveData != null) {
                                writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData.isStale());
                            } else {
                                writeBit(tempBits, tempBitCount, offsetRef, this, frame, true);
                            }
                        }

                        if (sensor.hasBin2()) {
                            if (saveData != null) {
                                writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData.isStale());
                            } else {
                                writeBit(tempBits, tempBitCount, offsetRef, this, frame, true);
                            }
                        }
                        break;
                }
            }
        }

        // Closes the error section on a word boundary.
        flushBits(inputs, tempBitCount, offsetRef, this, frame, tempBits);

        // One bit per channel. Temperature and humidity channels take the device's isAltTemp flag,
        // so a subType 1 input repeats the same flag twice, and every other channel kind writes
        // false.
        if (inputs != null) {
            for (Object input1 : inputs) {
                InputConfig sensor = (InputConfig) input1;

                switch (sensor.subType) {
                    case 0: {
                        Device saveData = (Device) devices.get(sensor.sensorId);
                        writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData != null ? saveData.isAltTemp() : false);
                        break;
                    }
                    case 1: {
                        Device saveData = (Device) devices.get(sensor.sensorId);
                        writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData != null ? saveData.isAltTemp() : false);
                        Device saveData2 = (Device) devices.get(sensor.sensorId);
                        writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData2 != null ? saveData2.isAltTemp() : false);
                        break;
                    }
                    case 2:
                        if (sensor.hasExtTemperature1()) {
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, false);
                        }
                        if (sensor.hasExtTemperature2()) {
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, false);
                        }
                        break;
                    case 3:
                        if (sensor.hasTemperature()) {
                            Device saveData = (Device) devices.get(sensor.sensorId);
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData != null ? saveData.isAltTemp() : false);
                        }
                        if (sensor.hasHumidity()) {
                            Device saveData = (Device) devices.get(sensor.sensorId);
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData != null ? saveData.isAltTemp() : false);
                        }

                        if (sensor.hasExtTemperature1()) {
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, false);
                        }
                        if (sensor.hasExtTemperature2()) {
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, false);
                        }
                        if (sensor.hasPressure()) {
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, false);
                        }
                        if (sensor.hasBin1()) {
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, false);
                        }
                        if (sensor.hasBin2()) {
                            writeBit(tempBits, tempBitCount, offsetRef, this, frame, false);
                        }
                        break;
                }
            }
        }

        // Closes the alternate-temperature section on a word boundary.
        flushBits(inputs, tempBitCount, offsetRef, this, frame, tempBits);

        // current values
        if (inputs != null) {
            // Each value times 10, truncated toward zero, written as little-endian 16 bits: 21.57
            // gives 215 (0xD7, 0x00) and -3.2 gives -32 (0xE0, 0xFF). Binary inputs are not
            // scaled, and missing readings give 0.
            for (Object input : inputs) {
                InputConfig sensor = (InputConfig) input;
                Device saveData = (Device) devices.get(sensor.sensorId);

                switch (sensor.subType) {
                    case 0:
                        offsetRef.element = writeShortLe(frame, offsetRef.element, (int) ((10 * (saveData != null ? saveData.getTemperature() : 0.0f))));
                        break;
                    case 1:
                        offsetRef.element = writeShortLe(frame, offsetRef.element, (int) ((10 * (saveData != null ? saveData.getTemperature() : 0.0f))));
                        offsetRef.element = writeShortLe(frame, offsetRef.element, (int) ((10 * (saveData != null ? saveData.getHumidity() : 0.0f))));
                        break;
                    case 2:
                        if (sensor.hasExtTemperature1()) {
                            offsetRef.element = writeShortLe(frame, offsetRef.element, (int) ((10 * (saveData != null ? saveData.getExt1Temperature() : 0.0f))));
                        }
                        if (sensor.hasExtTemperature2()) {
                            offsetRef.element = writeShortLe(frame, offsetRef.element, (int) ((10 * (saveData != null ? saveData.getExt2Temperature() : 0.0f))));
                        }
                        break;
                    case 3:
                        if (sensor.hasTemperature()) {
                            offsetRef.element = writeShortLe(frame, offsetRef.element, (int) ((10 * (saveData != null ? saveData.getTemperature() : 0.0f))));
                        }
                        if (sensor.hasHumidity()) {
                            offsetRef.element = writeShortLe(frame, offsetRef.element, (int) ((10 * (saveData != null ? saveData.getHumidity() : 0.0f))));
                        }
                        if (sensor.hasExtTemperature1()) {
                            offsetRef.element = writeShortLe(frame, offsetRef.element, (int) ((10 * (saveData != null ? saveData.getExt1Temperature() : 0.0f))));
                        }
                        if (sensor.hasExtTemperature2()) {
                            offsetRef.element = writeShortLe(frame, offsetRef.element, (int) ((10 * (saveData != null ? saveData.getExt2Temperature() : 0.0f))));
                        }
                        if (sensor.hasPressure()) {
                            offsetRef.element = writeShortLe(frame, offsetRef.element, (int) ((10 * (saveData != null ? saveData.getPressure() : 0.0f))));
                        }
                        if (sensor.hasBin1()) {
                            offsetRef.element = writeShortLe(frame, offsetRef.element, (int) (saveData != null ? saveData.getBin1() : 0.0f));
                        }
                        if (sensor.hasBin2()) {
                            offsetRef.element = writeShortLe(frame, offsetRef.element, (int) (saveData != null ? saveData.getBin2() : 0.0f));
                        }
                        break;
                }
            }
        }

        // A failed sender reports 0 here instead of its interval.
        offsetRef.element = writeShortLe(frame, offsetRef.element, (failed ? 0 : intervalSeconds));

        // Current Unix seconds. applyEntries also uses it to turn record timestamps into ages, so
        // both fields share one clock reading.
        int timeSerial = (int) (System.currentTimeMillis() / 1000);
        // 1420070400 = 2015-01-01 00:00:00 UTC in Unix seconds
        offsetRef.element = writeIntLe(frame, offsetRef.element, timeSerial - 1420070400);
        // Log id and old log id, little-endian, taken from the same StoreDataService source as the
        // opening log line.
        offsetRef.element = writeShortLe(frame, offsetRef.element, StoreDataService.Companion.getLogId());
        offsetRef.element = writeShortLe(frame, offsetRef.element, StoreDataService.Companion.getOldLogId());

        // One battery bit per input, not per channel, false when no reading exists.
        if (inputs != null) {
            for (Object input : inputs) {
                InputConfig sensor = (InputConfig) input;
                Device saveData = (Device) devices.get(sensor.sensorId);
                if (saveData != null) {
                    writeBit(tempBits, tempBitCount, offsetRef, this, frame, saveData.getAlarmBattery());
                } else {
                    writeBit(tempBits, tempBitCount, offsetRef, this, frame, false);
                }
            }
        }

        // Closes the battery section on a word boundary.
        flushBits(inputs, tempBitCount, offsetRef, this, frame, tempBits);

        // placeholder for the record count, filled in after the records are written
        int beforeLen = offsetRef.element;
        // Reserves two zero bytes for the record count. beforeLen keeps their position so
        // writeLengthAt can fill them in once the records are written.
        offsetRef.element = writeShortLe(frame, beforeLen, 0);
        // Counts records across all inputs. applyEntries increments it once per record.
        Ref.IntRef msgLen = new Ref.IntRef();

        // Each record written by applyEntries takes six bytes (age, input index, value), so this
        // gives a record count per input, passed to getLatestRecords. With the offset at 124 and 10
        // inputs, 800 / 60 gives 13 records per input, 780 bytes in all. The 924 cap keeps the
        // frame under the 1024 limit checked at the end.
        int maxSize = 924 - offsetRef.element;
        // Counts channels, not inputs. The zero check below avoids a division by zero when there
        // are none.
        int countInputs = countInputs(inputs);
        int maxSizePerInput = (countInputs == 0 ? 0 : maxSize / (countInputs * 6));

        // Logged only when at least one record per channel fits.
        if (maxSizePerInput > 0) {
            logger.log("createFrameActualData maxSizePerInput: " + maxSizePerInput);
        }

        if (inputs != null) {
            // Channel index written into each record. It advances only for inputs that
            // isDeviceAllowed accepts.
            int pointerPos = 0;
            for (Object input : inputs) {
                InputConfig sensor = (InputConfig) input;

                StoreDataService dataService = this.dataService;

                // Inputs rejected here add no records. The numbers 1, 3, 4, 5, 6, 7 and 8 name the
                // record kind both to getLatestRecords and to applyEntries. createFrameMetadata
                // maps the same numbers to temperature, humidity, pressure, external temperature
                // and binary input.
                if (dataService.isDeviceAllowed(sensor.sensorId)) {
                    ArrayList lastData;
                    switch (sensor.subType) {
                        case 0:
                            lastData = dbHelper.getLatestRecords(sensor.deviceName, sensor.sensorId, 1, maxSizePerInput);
                            applyEntries(offsetRef, this, frame, timeSerial, msgLen, lastData, 1, pointerPos++);
                            break;
                        case 1:
                            lastData = dbHelper.getLatestRecords(sensor.deviceName, sensor.sensorId, 1, maxSizePerInput);
                            applyEntries(offsetRef, this, frame, timeSerial, msgLen, lastData, 1, pointerPos++);
                            lastData = dbHelper.getLatestRecords(sensor.deviceName, sensor.sensorId, 3, maxSizePerInput);
                            applyEntries(offsetRef, this, frame, timeSerial, msgLen, lastData, 3, pointerPos++);
                            break;
                        case 2:
                            if (sensor.hasExtTemperature1()) {
                                lastData = dbHelper.getLatestRecords(sensor.deviceName, sensor.sensorId, 5, maxSizePerInput);
                                applyEntries(offsetRef, this, frame, timeSerial, msgLen, lastData, 5, pointerPos++);
                            }
                            if (sensor.hasExtTemperature2()) {
                                lastData = dbHelper.getLatestRecords(sensor.deviceName, sensor.sensorId, 6, maxSizePerInput);
                                applyEntries(offsetRef, this, frame, timeSerial, msgLen, lastData, 6, pointerPos++);
                            }
                            break;
                        case 3:
                            if (sensor.hasTemperature()) {
                                lastData = dbHelper.getLatestRecords(sensor.deviceName, sensor.sensorId, 1, maxSizePerInput);
                                applyEntries(offsetRef, this, frame, timeSerial, msgLen, lastData, 1, pointerPos++);
                            }
                            if (sensor.hasHumidity()) {
                                lastData = dbHelper.getLatestRecords(sensor.deviceName, sensor.sensorId, 3, maxSizePerInput);
                                applyEntries(offsetRef, this, frame, timeSerial, msgLen, lastData, 3, pointerPos++);
                            }
                            if (sensor.hasExtTemperature1()) {
                                lastData = dbHelper.getLatestRecords(sensor.deviceName, sensor.sensorId, 5, maxSizePerInput);
                                applyEntries(offsetRef, this, frame, timeSerial, msgLen, lastData, 5, pointerPos++);
                            }
                            if (sensor.hasExtTemperature2()) {
                                lastData = dbHelper.getLatestRecords(sensor.deviceName, sensor.sensorId, 6, maxSizePerInput);
                                applyEntries(offsetRef, this, frame, timeSerial, msgLen, lastData, 6, pointerPos++);
                            }
                            if (sensor.hasPressure()) {
                                lastData = dbHelper.getLatestRecords(sensor.deviceName, sensor.sensorId, 4, maxSizePerInput);
                                applyEntries(offsetRef, this, frame, timeSerial, msgLen, lastData, 4, pointerPos++);
                            }
                            if (sensor.hasBin1()) {
                                lastData = dbHelper.getLatestRecords(sensor.deviceName, sensor.sensorId, 7, maxSizePerInput);
                                applyEntries(offsetRef, this, frame, timeSerial, msgLen, lastData, 7, pointerPos++);
                            }
                            if (sensor.hasBin2()) {
                                lastData = dbHelper.getLatestRecords(sensor.deviceName, sensor.sensorId, 8, maxSizePerInput);
                                applyEntries(offsetRef, this, frame, timeSerial, msgLen, lastData, 8, pointerPos++);
                            }
                            break;
                    }
                }
            }
        }

        // Puts the record total, little-endian, into the placeholder reserved before the records.
        writeLengthAt(frame, beforeLen, 0, msgLen.element);
        // The length counts one byte beyond the current offset for the checksum about to be
        // written.
        writeLength(frame, offsetRef.element + 1);

        // Java evaluates the array index before the argument, so the checksum is stored at the old
        // offset while the sum covers that slot too. The slot is still zero from the clearing
        // loop, so the result equals the sum over the bytes before it, which is what receivePacket
        // verifies.
        frame[offsetRef.element] = computeChecksum(frame, ++offsetRef.element);
        // Trims the copy to the frame's exact length, so the shared buffer can be reused.
        byte[] result = Arrays.copyOf(frame, offsetRef.element);

        // The 924 budget for records normally keeps frames under this limit. A frame over it is
        // reported and throws instead of being sent.
        if (result.length > 1024) {
            ErrorReporter.getInstance().log("createFrameActualData TO LONG FRAME length: " + result.length);
            throw new RuntimeException("createFrameActualData TO LONG FRAME " + result.length);
        }
        return result;
    }

    /**
     * Answers the config command with: header without the proxy field, command byte -123 (0x85 as
     * an unsigned byte), the device count twice, one type byte per device, one big-endian id per
     * device, the total probe count, the count in this page, and then for each probe in the page
     * its owning device index, packed type nibbles and min/max range, followed by 0xFF filler
     * bytes. The page holds probes whose global index is at least configOffset, up to maxProbes.
     * deviceOffset is only logged.
     */
    public final byte[] createConfigFrame(byte[] frame, byte[] mac, byte[] salt, int deviceOffset, int configOffset) {
        boolean enableNetwork = false;
        Ref.IntRef offsetRef = new Ref.IntRef();
        offsetRef.element = writeHeader(frame, mac, salt, enableNetwork, "SL");
        frame[0] = 'A';
        frame[1] = -123;
        logger.log("createFrameConfig devicesCount: " + this.devicesList.size() + " devFrom: " + deviceOffset + " probeFrom: " + configOffset);
        // Both count bytes keep only the low 8 bits of the list size.
        offsetRef.element = writeByte(frame, offsetRef.element, (this.devicesList != null ? this.devicesList.size() : 0));
        offsetRef.element = writeByte(frame, offsetRef.element, (this.devicesList != null ? this.devicesList.size() : 0));

        if (this.devicesList != null) {
            for (Object item : this.devicesList) {
                InputConfig device = (InputConfig) item;
                // One type byte per device, in list order, from the model name and subType.
                offsetRef.element = writeByte(frame, offsetRef.element, getSensorType(device.modelName, device.subType));
            }
        }

        if (this.devicesList != null) {
            for (Object item : this.devicesList) {
                InputConfig device = (InputConfig) item;
                // Big-endian 32-bit id per device, in the same order as the type bytes.
                offsetRef.element = writeInt(frame, offsetRef.element, device.getNormalizedId());
            }
        }

        // Total channel count over all devices, written as one byte.
        int probeCount = countInputs(this.devicesList);
        offsetRef.element = writeByte(frame, offsetRef.element, probeCount);

        // With 100 probes, offset 0 gives a page of 90 and offset 90 gives 10. An offset past the
        // total gives a negative count, whose low byte is written and which lets no probe into the
        // page.
        int maxProbes = Math.min(this.maxProbeCount, probeCount - configOffset);
        offsetRef.element = writeByte(frame, offsetRef.element, maxProbes);

        logger.log("PROBE_FROM: " + configOffset + " PROBE_COUNT: " + maxProbes + " PROBE_COUNT_TOTAL: " + probeCount);

        // index of the owning device for each probe
        if (this.devicesList != null) {
            int deviceIndex = 0;
            int insertedProbes = 0;
            int probeIndex = 0;
            for (Object item : this.devicesList) {
                InputConfig device = (InputConfig) item;
                switch (device.subType) {
                    case 0:
                        if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                            offsetRef.element = writeByte(frame, offsetRef.element, deviceIndex);
                            insertedProbes++;
                        }
                        probeIndex++;
                        break;
                    case 1:
                        if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                            offsetRef.element = writeByte(frame, offsetRef.element, deviceIndex);
                            insertedProbes++;
                        }
                        if (insertedProbes < maxProbes && probeIndex + 1 >= configOffset) {
                            offsetRef.element = writeByte(frame, offsetRef.element, deviceIndex);
                            insertedProbes++;
                        }
                        probeIndex += 2;
                        break;
                    case 2:
                        if (device.hasExtTemperature1()) {
                            if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                                offsetRef.element = writeByte(frame, offsetRef.element, deviceIndex);
                                insertedProbes++;
                            }
                            probeIndex++;
                        }
                        if (device.hasExtTemperature2()) {
                            if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                                offsetRef.element = writeByte(frame, offsetRef.element, deviceIndex);
                                insertedProbes++;
                            }
                            probeIndex++;
                        }
                        break;
                    case 3:
                        if (device.hasTemperature()) {
                            if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                                offsetRef.element = writeByte(frame, offsetRef.element, deviceIndex);
                                insertedProbes++;
                            }
                            probeIndex++;
                        }
                        if (device.hasHumidity()) {
                            if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                                offsetRef.element = writeByte(frame, offsetRef.element, deviceIndex);
                                insertedProbes++;
                            }
                            probeIndex++;
                        }
                        if (device.hasExtTemperature1()) {
                            if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                                offsetRef.element = writeByte(frame, offsetRef.element, deviceIndex);
                                insertedProbes++;
                            }
                            probeIndex++;
                        }
                        if (device.hasExtTemperature2()) {
                            if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                                offsetRef.element = writeByte(frame, offsetRef.element, deviceIndex);
                                insertedProbes++;
                            }
                            probeIndex++;
                        }
                        if (device.hasPressure()) {
                            if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                                offsetRef.element = writeByte(frame, offsetRef.element, deviceIndex);
                                insertedProbes++;
                            }
                            probeIndex++;
                        }
                        if (device.hasBin1()) {
                            if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                                offsetRef.element = writeByte(frame, offsetRef.element, deviceIndex);
                                insertedProbes++;
                            }
                            probeIndex++;
                        }
                        if (device.hasBin2()) {
                            if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                                offsetRef.element = writeByte(frame, offsetRef.element, deviceIndex);
                                insertedProbes++;
                            }
                            probeIndex++;
                        }
                        break;
                }
                // Advances for every device, written or not, so the index is the device's position
                // in devicesList, matching the type and id lists.
                deviceIndex++;
            }
        }

        // sensor type of each probe, two per byte
        Ref.IntRef nibbleBits = new Ref.IntRef();
        // Counts the bytes that writeNibble and flushNibbles emit.
        Ref.IntRef nibbleBytes = new Ref.IntRef();
        Ref.IntRef nibbleCount = new Ref.IntRef();

        if (this.devicesList != null) {
            int insertedProbes = 0;
            int probeIndex = 0;
            for (Object item : this.devicesList) {
                InputConfig device = (InputConfig) item;
                switch (device.subType) {
                    case 0:
                        if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                            // Codes are packed two per byte, first in the low nibble. writeNibble
                            // does not mask them, so each code must fit in 4 bits.
                            writeNibble(nibbleBits, nibbleCount, offsetRef, this, frame, nibbleBytes, SensorType.TEMPERATURE.getCode());
                            insertedProbes++;
                        }
                        probeIndex++;
                        break;
                    case 1:
                        if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                            writeNibble(nibbleBits, nibbleCount, offsetRef, this, frame, nibbleBytes, SensorType.TEMPERATURE.getCode());
                            insertedProbes++;
                        }
                        if (insertedProbes < maxProbes && probeIndex + 1 >= configOffset) {
                            writeNibble(nibbleBits, nibbleCount, offsetRef, this, frame, nibbleBytes, SensorType.HUMIDITY.getCode());
                            insertedProbes++;
                        }
                        probeIndex += 2;
                        break;
                    case 2:
                        if (device.hasExtTemperature1()) {
                            if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                                writeNibble(nibbleBits, nibbleCount, offsetRef, this, frame, nibbleBytes, SensorType.EXTERNAL_TEMPERATURE.getCode());
                                insertedProbes++;
                            }
                            probeIndex++;
                        }
                        if (device.hasExtTemperature2()) {
                            if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                                writeNibble(nibbleBits, nibbleCount, offsetRef, this, frame, nibbleBytes, SensorType.EXTERNAL_TEMPERATURE.getCode());
                                insertedProbes++;
                            }
                            probeIndex++;
                        }
                        break;
                    case 3:
                        if (device.hasTemperature()) {
                            if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                                writeNibble(nibbleBits, nibbleCount, offsetRef, this, frame, nibbleBytes, SensorType.TEMPERATURE.getCode());
                                insertedProbes++;
                            }
                            probeIndex++;
                        }
                        if (device.hasHumidity()) {
                            if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                                writeNibble(nibbleBits, nibbleCount, offsetRef, this, frame, nibbleBytes, SensorType.HUMIDITY.getCode());
                                insertedProbes++;
                            }
                            probeIndex++;
                        }
                        if (device.hasExtTemperature1()) {
                            if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                                writeNibble(nibbleBits, nibbleCount, offsetRef, this, frame, nibbleBytes, SensorType.EXTERNAL_TEMPERATURE.getCode());
                                insertedProbes++;
                            }
                            probeIndex++;
                        }
                        if (device.hasExtTemperature2()) {
                            if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                                writeNibble(nibbleBits, nibbleCount, offsetRef, this, frame, nibbleBytes, SensorType.EXTERNAL_TEMPERATURE.getCode());
                                insertedProbes++;
                            }
                            probeIndex++;
                        }
                        if (device.hasPressure()) {
                            if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                                writeNibble(nibbleBits, nibbleCount, offsetRef, this, frame, nibbleBytes, SensorType.PRESSURE.getCode());
                                insertedProbes++;
                            }
                            probeIndex++;
                        }
                        if (device.hasBin1()) {
                            if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                                writeNibble(nibbleBits, nibbleCount, offsetRef, this, frame, nibbleBytes, SensorType.BINARY_INPUT.getCode());
                                insertedProbes++;
                            }
                            probeIndex++;
                        }
                        if (device.hasBin2()) {
                            if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                                writeNibble(nibbleBits, nibbleCount, offsetRef, this, frame, nibbleBytes, SensorType.BINARY_INPUT.getCode());
                                insertedProbes++;
                            }
                            probeIndex++;
                        }
                        break;
                }
            }
        }

        // Writes an odd last nibble alone in its byte, with the upper half zero.
        flushNibbles(this, nibbleCount, offsetRef, frame, nibbleBits, nibbleBytes);

        // alarm range (min/max) of each probe
        if (this.devicesList != null) {
            int insertedProbes = 0;
            int probeIndex = 0;
            for (Object item : this.devicesList) {
                InputConfig device = (InputConfig) item;
                switch (device.subType) {
                    case 0:
                        if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                            offsetRef.element = writeShort(frame, offsetRef.element, (int) ((device.minTemperature * 10.0f)));
                            offsetRef.element = writeShort(frame, offsetRef.element, (int) ((device.maxTemperature * 10.0f)));
                            insertedProbes++;
                        }
                        probeIndex++;
                        break;
                    case 1:
                        if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                            offsetRef.element = writeShort(frame, offsetRef.element, (int) ((device.minTemperature * 10.0f)));
                            offsetRef.element = writeShort(frame, offsetRef.element, (int) ((device.maxTemperature * 10.0f)));
                            insertedProbes++;
                        }
                        if (insertedProbes < maxProbes && probeIndex + 1 >= configOffset) {
                            offsetRef.element = writeShort(frame, offsetRef.element, (int) ((device.minHumidity * 10.0f)));
                            offsetRef.element = writeShort(frame, offsetRef.element, (int) ((device.maxHumidity * 10.0f)));
                            insertedProbes++;
                        }
                        probeIndex += 2;
                        break;
                    case 2:
                        if (device.hasExtTemperature1()) {
                            if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                                offsetRef.element = writeShort(frame, offsetRef.element, (int) ((device.minExtTemperature1 * 10.0f)));
                                offsetRef.element = writeShort(frame, offsetRef.element, (int) ((device.maxExtTemperature1 * 10.0f)));
                                insertedProbes++;
                            }
                            probeIndex++;
                        }
                        if (device.hasExtTemperature2()) {
                            if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                                offsetRef.element = writeShort(frame, offsetRef.element, (int) ((device.minExtTemperature2 * 10.0f)));
                                offsetRef.element = writeShort(frame, offsetRef.element, (int) ((device.maxExtTemperature2 * 10.0f)));
                                insertedProbes++;
                            }
                            probeIndex++;
                        }
                        break;
                    case 3:
                        if (device.hasTemperature()) {
                            if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                                offsetRef.element = writeShort(frame, offsetRef.element, (int) ((device.minTemperature * 10.0f)));
                                offsetRef.element = writeShort(frame, offsetRef.element, (int) ((device.maxTemperature * 10.0f)));
                                insertedProbes++;
                            }
                            probeIndex++;
                        }
                        if (device.hasHumidity()) {
                            if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                                offsetRef.element = writeShort(frame, offsetRef.element, (int) ((device.minHumidity * 10.0f)));
                                offsetRef.element = writeShort(frame, offsetRef.element, (int) ((device.maxHumidity * 10.0f)));
                                insertedProbes++;
                            }
                            probeIndex++;
                        }
                        if (device.hasExtTemperature1()) {
                            if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                                offsetRef.element = writeShort(frame, offsetRef.element, (int) ((device.minExtTemperature1 * 10.0f)));
                                offsetRef.element = writeShort(frame, offsetRef.element, (int) ((device.maxExtTemperature1 * 10.0f)));
                                insertedProbes++;
                            }
                            probeIndex++;
                        }
                        if (device.hasExtTemperature2()) {
                            if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                                offsetRef.element = writeShort(frame, offsetRef.element, (int) ((device.minExtTemperature2 * 10.0f)));
                                offsetRef.element = writeShort(frame, offsetRef.element, (int) ((device.maxExtTemperature2 * 10.0f)));
                                insertedProbes++;
                            }
                            probeIndex++;
                        }
                        if (device.hasPressure()) {
                            if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                                offsetRef.element = writeShort(frame, offsetRef.element, (int) ((device.minPressure * 10.0f)));
                                offsetRef.element = writeShort(frame, offsetRef.element, (int) ((device.maxPressure * 10.0f)));
                                insertedProbes++;
                            }
                            probeIndex++;
                        }
                        if (device.hasBin1()) {
                            if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                                offsetRef.element = writeShort(frame, offsetRef.element, (int) device.alarmBin1Time);
                                offsetRef.element = writeShort(frame, offsetRef.element, 0);
                                insertedProbes++;
                            }
                            probeIndex++;
                        }
                        if (device.hasBin2()) {
                            if (insertedProbes < maxProbes && probeIndex >= configOffset) {
                                offsetRef.element = writeShort(frame, offsetRef.element, (int) device.alarmBin2Time);
                                offsetRef.element = writeShort(frame, offsetRef.element, 0);
                                insertedProbes++;
                            }
                            probeIndex++;
                        }
                        break;
                }
            }
        }

        // One 0xFF byte per started group of 8 channels over all devices, not just this page: 10
        // channels give ceil(1.25) = 2 bytes.
        int remainingInputsBits = (int) (float) Math.ceil(countInputs(this.devicesList) / 8.0f);
        int remainingGroupBits = 255;
        for (int i = 0; i < remainingInputsBits; i++) {
            offsetRef.element = writeByte(frame, offsetRef.element, remainingGroupBits);
        }

        // Length and checksum follow the same steps as in createDataFrame. The checksum slot is
        // zero because handleConfigCommand cleared the buffer first.
        writeLength(frame, offsetRef.element + 1);
        frame[offsetRef.element] = computeChecksum(frame, ++offsetRef.element);
        byte[] frameBytes = Arrays.copyOf(frame, offsetRef.element);

        return frameBytes;
    }

    /**
     * Channels per input, in the order every section of the frames uses. A null list and any
     * subType other than 0 to 3 count nothing.
     */
    public final int countInputs(ArrayList inputs) {
        int count = 0;
        if (inputs == null) {
            return 0;
        }

        // subType: 0 = one temperature, 1 = temperature + humidity, 2 = external probes, 3 = inputs by flags
        for (Object item : inputs) {
            InputConfig device = (InputConfig) item;
            switch (device.subType) {
                case 0:
                    count++;
                    break;
                case 1:
                    count += 2;
                    break;
                case 2:
                    if (device.hasExtTemperature1()) {
                        count++;
                    }
                    if (device.hasExtTemperature2()) {
                        count++;
                    }
                    break;
                case 3:
                    if (device.hasTemperature()) {
                        count++;
                    }
                    if (device.hasHumidity()) {
                        count++;
                    }
                    if (device.hasExtTemperature1()) {
                        count++;
                    }
                    if (device.hasExtTemperature2()) {
                        count++;
                    }
                    if (device.hasPressure()) {
                        count++;
                    }
                    if (device.hasBin1()) {
                        count++;
                    }
                    if (device.hasBin2()) {
                        count++;
                    }
                    break;
            }
        }

        return count;
    }

    /**
     * Reply to a metadata command when no matching report exists: header, command byte -127 (0x81
     * as an unsigned byte), a single 0 byte and the checksum.
     */
    public final byte[] createMetadataEndFrame(byte[] frame, byte[] mac, byte[] salt) {
        boolean enableNetwork = false;

        logger.log("createFrameMetadataEnd");

        int offset = writeHeader(frame, mac, salt, enableNetwork, "SL");
        frame[0] = 'A';
        frame[1] = -127;

        frame[offset] = 0;
        // If the header ends at h, the zero byte sits at h, the checksum at h + 1, and the length
        // is h + 2.
        int length = offset + 2;
        writeLength(frame, length);

        // The sum also covers the checksum slot, which is zero because handleMetadataCommand
        // cleared the buffer.
        frame[offset + 1] = computeChecksum(frame, length);
        byte[] frameBytes = Arrays.copyOf(frame, length);
        return frameBytes;
    }

    /**
     * Picks the type from the model name prefix, falling back to subType for other models (0 gives
     * 5, 1 gives 4). An LB-511 with a subType other than 0 or 1, and any other unmatched case,
     * gives 0. A null modelName throws from startsWith.
     */
    public final int getSensorType(String modelName, int subType) {
        if (modelName.startsWith("LB-511")) {
            if (subType == 0) {
                return 11;
            }

            if (subType == 1) {
                return 10;
            }
        } else if (modelName.startsWith("LB-512")) {
            return 12;
        } else if (modelName.startsWith("LB-509")) {
            return 9;
        } else if (subType == 0) {
            return 5;
        } else if (subType == 1) {
            return 4;
        }
        return 0;
    }

    /**
     * Describes one report: header, command byte 0x81, report id, the text "name/input name" with
     * a terminator, device type byte, device id, channel type byte, config id, and the from and to
     * times in seconds since the 2015 epoch. Multi-byte fields are big-endian. The caller passes
     * the first and last stored timestamps in the requested range.
     */
    public final byte[] createFrameMetadata(byte[] frame, byte[] mac, byte[] salt, DeviceReport report, int timeFrom, int timeTo) {
        logger.log("createFrameMetadata reportId: " + report.id + " ConfigId: " + report.configId + " Time: " +
                dateFormat.format(new Date(timeFrom * 1000L)) + " - " +
                dateFormat.format(new Date(timeTo * 1000L)));

        boolean configDataLoaded = false;

        int offset = writeHeader(frame, mac, salt, configDataLoaded, "SL");

        frame[0] = 'A';
        frame[1] = -127;

        offset = writeInt(frame, offset, report.id);
        offset = writeText(frame, offset, report.name + "/" + DeviceReport.getInputName(report.inputType));
        offset = writeByte(frame, offset, getSensorType(report.deviceTypeName, report.deviceType));
        offset = writeInt(frame, offset, report.getNormalizedId());

        // An inputType outside the listed cases writes no channel byte, so every later field moves
        // one byte earlier.
        switch (report.inputType) {
            case 1:
                offset = writeByte(frame, offset, SensorType.TEMPERATURE.getCode());
                break;
            case 3:
                offset = writeByte(frame, offset, SensorType.HUMIDITY.getCode());
                break;
            case 4:
                offset = writeByte(frame, offset, SensorType.PRESSURE.getCode());
                break;
            case 5:
                offset = writeByte(frame, offset, SensorType.EXTERNAL_TEMPERATURE.getCode());
                break;
            case 6:
                offset = writeByte(frame, offset, SensorType.EXTERNAL_TEMPERATURE.getCode());
                break;
            case 7:
                offset = writeByte(frame, offset, SensorType.BINARY_INPUT.getCode());
                break;
            case 8:
                offset = writeByte(frame, offset, SensorType.BINARY_INPUT.getCode());
                break;
        }

        offset = writeShort(frame, offset, report.configId);
        // A zero time stays 0 instead of becoming a negative offset from the 2015 epoch.
        offset = writeInt(frame, offset, timeFrom != 0 ? timeFrom - 1420070400 : 0);
        offset = writeInt(frame, offset, timeTo != 0 ? timeTo - 1420070400 : 0);
        // The pre-increment reserves one byte for the checksum, which goes at offset - 1.
        writeLength(frame, ++offset);

        frame[offset - 1] = computeChecksum(frame, offset);
        byte[] frameBytes = Arrays.copyOf(frame, offset);
        return frameBytes;
    }

    /**
     * Answers a data command: header, command byte 0x82, a count byte, then for each record its
     * time as seconds since the 2015 epoch (big-endian 32 bits) and its value (big-endian 16
     * bits). For temperature records (inputType 1) the value is written with writeSignedValue,
     * with the top bit taken from altTemp.
     */
    public final byte[] createReportFrame(byte[] frame, byte[] mac, byte[] salt, DeviceReport report, int timeFrom, int timeTo) {
        boolean enableNetwork = false;
        SensorRecord sensorRecord2 = null;

        int offset = writeHeader(frame, mac, salt, enableNetwork, "SL");

        frame[0] = 'A';
        frame[1] = -126;
        ArrayList lastData = new ArrayList();
        StoreDataService storeDataService = this.dataService;
        // Inputs rejected by isDeviceAllowed get an empty list, so the frame carries a zero count.
        if (storeDataService.isDeviceAllowed(report.deviceId)) {
            lastData = loadReportEntries(report.name, report, timeFrom, timeTo);
        } else {
            logger.log("createReportFrame archive in progress");
        }
        int createdCount = lastData.size();
        // loadReportEntries stops at 151 entries, so more than 150 matches show up as 151 here.
        // The count byte then reads 255, and only the first 150 are written.
        offset = writeByte(frame, offset, createdCount > MAX_REPORTS_PER_INPUT ? 255 : createdCount);
        int writtenCount = 0;
        int countData = Math.min(createdCount, MAX_REPORTS_PER_INPUT);

        for (int i3 = 0; i3 < countData; i3++) {
            sensorRecord2 = (SensorRecord) lastData.get(i3);
            offset = writeInt(frame, offset, sensorRecord2.timestamp - 1420070400);

            if (report.inputType == 1) {
                offset = writeSignedValue(frame, offset, sensorRecord2.value, sensorRecord2.altTemp == 1, false);
            } else {
                offset = writeShort(frame, offset, sensorRecord2.value);
            }

            writtenCount++;
        }

        // An empty reply carries a second 0 byte after the zero count.
        if (writtenCount == 0) {
            offset = writeByte(frame, offset, 0);
        }

        // pointPos counts everything written plus the checksum byte at offset.
        int pointPos = offset + 1;
        writeLength(frame, pointPos);
        frame[offset] = computeChecksum(frame, pointPos);

        // sensorRecord2 is non-null only when at least one record was written, which decides
        // whether the report name prefixes the log line.
        logger.log((sensorRecord2 == null ? "" : report.name + " ") + "createReportFrame ID: " + report.id + " Input: " + report.inputType + "/" + report.input + " " + pointPos + " " + writtenCount + "/" + countData + " " +
                        dateFormat.format(timeFrom * 1000L) + " - " +
                        dateFormat.format(timeTo * 1000L)
        );
        byte[] frameBytes = Arrays.copyOf(frame, pointPos);
        return frameBytes;
    }

    /**
     * Replies with the request's own command byte, followed by the text as terminated UTF-8. A
     * null text is sent as just the terminator.
     */
    public final byte[] createTextFrame(int command, byte[] frame, byte[] mac, byte[] salt, String text) {
        logger.log("createTextFrame " + command + " --> " + text);

        boolean setup = false;
        int offset = writeHeader(frame, mac, salt, setup, "SL");

        frame[0] = 'A';
        frame[1] = (byte) (command & 0xff);

        offset = writeText(frame, offset, text == null ? "" : text);
        writeLength(frame, ++offset);

        frame[offset - 1] = computeChecksum(frame, offset);
        return Arrays.copyOf(frame, offset);
    }

    /**
     * Appends 6 bytes per record, all little-endian: age in seconds, channel index, value. The
     * first argument is the write offset and countData is the running record count. With
     * timeSerial 1000 and a record at 940, the age is 60 (0x3C, 0x00). Ages beyond 65535 seconds
     * keep only their low 16 bits. Only sensorType 1 uses writeSignedValue.
     */
    public static final void applyEntries(Ref.IntRef bitGroupIndex, LbxDataSender sender, byte[] frame,
                                          int timeSerial, Ref.IntRef countData,
                                          List entries, int sensorType, int inputIndex) {
        for (Object entry : entries) {
            SensorRecord record = (SensorRecord) entry;
            int timeSlot = timeSerial - record.timestamp;
            bitGroupIndex.element = sender.writeShortLe(frame, bitGroupIndex.element, timeSlot);
            bitGroupIndex.element = sender.writeShortLe(frame, bitGroupIndex.element, inputIndex);
            if (sensorType == 1) {
                bitGroupIndex.element = sender.writeSignedValue(frame, bitGroupIndex.element, record.value, record.altTemp == 1, true);
            } else {
                bitGroupIndex.element = sender.writeShortLe(frame, bitGroupIndex.element, record.value);
            }
            countData.element++;
        }
    }

    /**
     * ORs the bit, converted by BitUtils.toInt, into the accumulator at the position given by the
     * count, so the first bit lands in the lowest position: true, false, true gives 0b101 = 5. On
     * the 16th bit the word is written little-endian at the offset held in body, and both counters
     * restart.
     */
    public static final void writeBit(Ref.IntRef bitGroupIndex, Ref.IntRef countData, Ref.IntRef body, LbxDataSender sender, byte[] frame, boolean bit) {
        bitGroupIndex.element |= BitUtils.toInt(bit) << countData.element;
        countData.element++;
        if (countData.element == 16) {
            body.element = sender.writeShortLe(frame, body.element, bitGroupIndex.element);
            bitGroupIndex.element = 0;
            countData.element = 0;
        }
    }

    /**
     * Writes a partly filled word and resets the accumulator. This happens only when inputs is
     * non-empty and at least one bit is pending.
     */
    public static final void flushBits(ArrayList inputs, Ref.IntRef countData, Ref.IntRef body, LbxDataSender sender, byte[] frame, Ref.IntRef bitGroupIndex) {
        if ((inputs == null ? 0 : inputs.size()) > 0) {
            if (countData.element > 0) {
                body.element = sender.writeShortLe(frame, body.element, bitGroupIndex.element);
                bitGroupIndex.element = 0;
                countData.element = 0;
            }
        }
    }

    /**
     * Packs two 4-bit values per byte, first in the low nibble: codes 1 then 2 give 0x21.
     * groupIndex counts the bytes emitted.
     */
    public static final void writeNibble(Ref.IntRef bitGroupIndex, Ref.IntRef countData, Ref.IntRef body, LbxDataSender sender,
                                         byte[] frame, Ref.IntRef groupIndex, int value) {
        bitGroupIndex.element |= value << (countData.element * 4);
        countData.element++;
        if (countData.element == 2) {
            body.element = sender.writeByte(frame, body.element, bitGroupIndex.element);
            groupIndex.element++;
            bitGroupIndex.element = 0;
            countData.element = 0;
        }
    }

    /**
     * Same padding rule as flushBits, keyed on devicesList not being empty.
     */
    public static final void flushNibbles(LbxDataSender sender, Ref.IntRef countData, Ref.IntRef body,
                                          byte[] frame, Ref.IntRef bitGroupIndex, Ref.IntRef groupIndex) {
        if ((sender.devicesList == null ? 0 : sender.devicesList.size()) > 0) {
            if (countData.element > 0) {
                body.element = sender.writeByte(frame, body.element, bitGroupIndex.element);
                groupIndex.element++;
                bitGroupIndex.element = 0;
                countData.element = 0;
            }
        }
    }

    /**
     * Loads all records for the name and input type once and caches them under "name_inputType".
     * Then it keeps the entries whose timestamp lies in [fromTime, toTime], both ends inclusive,
     * in the order the database returned them. Because the cache holds one entry, alternating keys
     * reload from the database each time.
     */
    public final ArrayList loadReportEntries(String name, DeviceReport report, int fromTime, int toTime) {
        String cacheKey = name + "_" + report.inputType;
        ArrayList result = new ArrayList();

        ArrayList dataBuffer = (ArrayList) dataCache.get(cacheKey);

        if (dataBuffer == null) {
            dataBuffer = dbHelper.getRecords(name, 0, report.inputType);

            dataCache.put(cacheKey, dataBuffer);
        }

        int bufferSize = dataBuffer.size();
        for (int i = 0; i < bufferSize; i++) {
            SensorRecord record = (SensorRecord) dataBuffer.get(i);
            int timestamp = record.timestamp;
            if (fromTime <= timestamp && timestamp <= toTime) {
                result.add(record);
            }
            // The check runs after adding, so up to 151 entries come back, which lets
            // createReportFrame tell that more than 150 matched.
            if (result.size() > MAX_REPORTS_PER_INPUT) {
                break;
            }
        }

        return result;
    }

    /**
     * Writes the header common to all frames and returns the offset just past its 0 terminator.
     * Bytes 0 and 1 are kept only by data frames, while every other builder overwrites them with
     * 'A' and its command byte. Bytes 2 and 3 stay zero until writeLength fills them.
     */
    public final int writeHeader(byte[] frame, byte[] mac, byte[] salt, boolean addConfigure, String deviceType) {
        frame[0] = -127;
        frame[1] = 7;

        frame[2] = 0;
        frame[3] = 0;

        frame[4] = 15;
        // The length byte counts the type string plus one: "SL" gives 3.
        frame[5] = (byte) (((deviceType.length() + 1) & 0xFF));
        frame[6] = 5;

        int position = 7;
        int length = deviceType.length();
        for (int i = 0; i < length; i++) {
            frame[position++] = (byte) (deviceType.charAt(i) & 0xFF);
        }

        frame[position++] = 15;
        frame[position++] = 9;
        frame[position++] = 16;
        // Three version parts, each cut to one byte.
        frame[position++] = (byte) ((StoreLoggerApplication.versionParts[0] & 255));
        frame[position++] = (byte) ((StoreLoggerApplication.versionParts[1] & 255));
        frame[position++] = (byte) ((StoreLoggerApplication.versionParts[2] & 255));
        frame[position++] = 0;

        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to send 1 to 12.
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);

        frame[position++] = (byte) ((year >> 8) & 0xFF);
        frame[position++] = (byte) (year & 0xFF);
        frame[position++] = (byte) (month & 0xFF);
        frame[position++] = (byte) (day & 0xFF);

        frame[position++] = 15;
        frame[position++] = 5;
        frame[position++] = 8;

        // System id from the settings, big-endian.
        position = writeInt(frame, position, systemId);

        frame[position++] = 15;
        frame[position++] = 3;
        frame[position++] = 20;
        frame[position++] = 0;
        frame[position++] = 8;

        // Tag 6 precedes the identifier bytes. parseResponse looks for the same tag, with length
        // 4, in replies.
        frame[position++] = 6;

        // Without a mac, four random bytes from nextInt(255), each 0 to 254, are sent under length
        // 4.
        if (mac == null || mac.length == 0) {
            Random random = new Random();

            frame[position++] = 4;

            frame[position++] = (byte) (random.nextInt(255) & 0xFF);
            frame[position++] = (byte) (random.nextInt(255) & 0xFF);
            frame[position++] = (byte) (random.nextInt(255) & 0xFF);
            frame[position++] = (byte) (random.nextInt(255) & 0xFF);
        } else {
            frame[position++] = (byte) (mac.length & 0xFF);
            for (byte b : mac) {
                frame[position++] = b;
            }
        }

        // The salt tag 13 is written only for a non-empty salt. parseResponse reads the same tag,
        // with length 2, from replies.
        if (salt != null && salt.length != 0) {
            frame[position++] = 13;
            frame[position++] = (byte) (salt.length & 0xFF);
            for (byte s : salt) {
                frame[position++] = s;
            }
        }

        frame[position++] = 12;
        frame[position++] = 2;

        frame[position++] = 0;
        frame[position++] = 1;

        // Only the data frame asks for this field. It carries proxy login:password as text, and its
        // length counts the two bytes written before the text. Characters are cut to their low
        // byte.
        if (addConfigure) {
            String configure = this.proxyLogin + ":" + this.proxyPassword;

            frame[position++] = 10;
            // "user:pw" has 7 characters, so this byte is 9.
            frame[position++] = (byte) ((configure.length() + 2) & 0xFF);

            frame[position++] = 2;
            frame[position++] = 2;
            for (int i = 0; i < configure.length(); i++) {
                frame[position++] = (byte) (configure.charAt(i) & 0xFF);
            }
        }

        // Terminates the header, and its position + 1 is the returned offset.
        frame[position++] = 0;

        return position;
    }

    /**
     * Encodes a value in -16384..16383 as a big-endian word whose low 15 bits come from the value
     * and whose top bit marks a negative value: 300 gives 0x01, 0x2C and -1 gives 0xFF, 0xFF.
     * Values outside the range throw IllegalArgumentException, which leaves the calling frame
     * builder.
     */
    public final byte[] encodeShortBytes(int value) {
        if (!(-16384 <= value && value < 16384)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        int word = (value & 32767);
        if (value < 0) {
            word |= 32768;
        }
        return new byte[]{(byte) (word >> 8), (byte) word};
    }

    /**
     * Zeroing the receive time makes the worker send a data frame on its next pass, unless a reply
     * is still pending.
     */
    public final void setSuspendedState(boolean suspended, boolean reconnecting) {
        this.suspended = suspended;
        this.reconnecting = reconnecting;

        this.lastReceiveTime = 0L;
    }

    public final Listener getListener() {
        return this.listener;
    }

    public final long getLastReceiveTime() {
        return this.lastReceiveTime;
    }

    public final int getIntervalSeconds() {
        return this.intervalSeconds;
    }

    public final boolean isRunning() {
        return this.running;
    }

    public final void setLastReceiveTime(long value) {
        this.lastReceiveTime = value;
    }

    /**
     * The label is the text sent back for the device name command.
     */
    public void setLabel(String str) {
        this.label = str;
    }

    /**
     * Keyed by deviceId, so a second reading for the same device replaces the first.
     */
    public void addData(Device data) {
        devices.put(data.deviceId, data);
    }

    /**
     * Null is ignored. The key is boxed as Integer to match the keys addData stored.
     */
    public void removeData(Device data) {
        if (data != null) {
            devices.remove(Integer.valueOf(data.deviceId));
        }
    }

    /**
     * Notifies the listener first, then stops the loop and closes the socket. A receive blocked on
     * that socket ends with an exception, which receivePacket treats like a timeout.
     */
    public final void releaseResources() {
        logger.log("Release");
        Listener listener = this.listener;
        if (listener != null) {
            listener.onRelease();
        }
        this.running = false;
        DatagramSocket datagramSocket = this.socket;
        if (datagramSocket != null) {
            datagramSocket.close();
        }
        this.socket = null;
    }

    /**
     * Returns the mac (tag 6, length 4) and salt (tag 13, length 2) found in a reply, or empty
     * arrays. The scan moves one byte at a time, not field by field, so the first position
     * anywhere whose two bytes read 6,4 or 13,2 is taken. Empty results make writeHeader send
     * random identifier bytes and no salt.
     */
    public final Pair<byte[], byte[]> parseResponse(byte[] responseFrame) {
        byte[] macBytes = new byte[0];
        byte[] saltBytes = new byte[0];

        // Stopping before the last byte keeps the length read at position + 1 inside the array.
        int last = responseFrame.length - 1;
        int next;

        // scans every byte position for a tag/length pair
        for (int position = 0; position < last; position = next) {
            byte tagId = responseFrame[position];
            next = position + 1;
            byte tagLength = responseFrame[next];

            if (tagId == 13 && tagLength == 2 && saltBytes.length == 0) {
                int start = position + 2;
                int end = (tagLength & 0xFF) + start;
                // A tag too close to the end to hold its payload is ignored.
                if (end <= responseFrame.length) {
                    saltBytes = ArraysKt.copyOfRange(responseFrame, start, end);
                }
            }

            if (tagId == 6 && tagLength == 4 && macBytes.length == 0) {
                int start = position + 2;
                int end = (tagLength & 0xFF) + start;
                if (end <= responseFrame.length) {
                    macBytes = ArraysKt.copyOfRange(responseFrame, start, end);
                }
            }
        }

        return new Pair<>(macBytes, saltBytes);
    }

    /**
     * Loop owning the socket: resolve the address, send a data frame when due, receive and answer
     * while waitingForResponse is set, and otherwise nap for 500 ms.
     */
    public final class WorkerThread extends Thread {
        @Override
        public void run() {
            // The packet wraps the shared buffer, and receivePacket rebinds it before each
            // receive.
            DatagramPacket packet = new DatagramPacket(getBuffer(), getBuffer().length);
            // Tags this thread's socket traffic for TrafficStats accounting.
            TrafficStats.setThreadStatsTag(10101);

            while (isRunning()) {
                try {
                    // An IP literal is resolved once, with no name lookup.
                    if (ip != null) {
                        if (address == null) {
                            address = InetAddress.getByName(ip);
                        }
                    } else {
                        long timeNow = System.currentTimeMillis();

                        // A hostname is resolved when there is no address yet or five minutes have
                        // passed since the last success.
                        if (address == null || timeNow - lastResolveTime > 300000L) {
                            try {
                                InetAddress resolved;
                                // Prefixing a scheme lets URL parse the setting, and getHost drops
                                // any scheme, port or path: "host:8080/x" gives "host".
                                if (!hostname.startsWith("https://") && !hostname.startsWith("http://")) {
                                    resolved = InetAddress.getByName(new URL("https://" + hostname).getHost());
                                } else {
                                    resolved = InetAddress.getByName(new URL(hostname).getHost());
                                }
                                address = resolved;
                            } catch (Exception e) {
                                try {
                                    if (!hostname.startsWith("http://") && !hostname.startsWith("https://")) {
                                        address = InetAddress.getByName(new URL("http://" + hostname).getHost());
                                    }
                                } catch (Exception e2) {
                                }
                            }

                            // Without an address there is nothing to send to, so the resolve is
                            // tried again after a short pause.
                            if (address == null) {
                                logger.log("resolve failed: " + hostname);
                                Thread.sleep(500L);
                                continue;
                            }

                            // Rebuilds the address from its numeric form before recording the
                            // resolve time.
                            String strHost = "";

                            if (address != null) {
                                strHost = address.getHostAddress();
                            }

                            address = InetAddress.getByName(strHost);

                            // Set only when an address was obtained, so a failed first resolve is
                            // retried on the next pass.
                            lastResolveTime = timeNow;
                        }
                    }
                } catch (Exception e) {
                    continue;
                }

                try {
                    // With lastReceiveTime at 0 the elapsed value is huge, so the first pass sends
                    // at once.
                    long elapsed = System.currentTimeMillis() - getLastReceiveTime();

                    // The device list is reloaded only here, and null mac and salt make the header
                    // carry random identifier bytes and no salt.
                    if (!waitingForResponse && elapsed >= getIntervalSeconds() * 1000L) {
                        devicesList = loadDevices();
                        byte[] data = createDataFrame(getBuffer(), devicesList, devices, null, null);

                        sendFrame(data);
                        // Set after sending, so the next step blocks in receive for up to the 5 s
                        // socket timeout.
                        waitingForResponse = true;
                    }

                    if (waitingForResponse) {
                        // If sendFrame could not create a socket, the receive fails and is handled
                        // like a timeout.
                        receivePacket(packet);
                    }

                    // Paces the interval check while no reply is pending.
                    if (!waitingForResponse) {
                        Thread.sleep(500L);
                    }
                } catch (Exception e) {
                    // Any other exception ends the thread wrapped in a RuntimeException.
                    throw new RuntimeException(e);
                }
            }

            logger.log("SEND TO LBX ENDED");
        }

        /**
         * Send failures, and failure to open the socket, are only printed, so that frame is simply
         * not sent.
         */
        public final void sendFrame(byte[] data) {
            DatagramPacket frame = new DatagramPacket(data, data.length, address, portNumber);
            if (socket == null) {
                try {
                    // The socket takes a free local port, not the port it sends to. It is created on
                    // demand, because sleep and error handling close it.
                    socket = new DatagramSocket();
                    socket.setSoTimeout(5000);
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }
            if (socket != null) {
                try {
                    socket.send(frame);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Answers the current-data command with a fresh data frame that echoes the request's mac
         * and salt. waitingForResponse stays true, so the worker keeps receiving.
         */
        public final void handleCurrentDataCommand(byte[] macBytes, byte[] saltBytes) {
            byte[] data = createDataFrame(getBuffer(), devicesList, devices, macBytes, saltBytes);
            sendFrame(data);
        }

        /**
         * Ends an exchange: devices that were being sent are marked as sent, the socket is closed,
         * and after 5 s the worker may send again once the interval passes. A pending restart
         * forces an immediate data frame reporting interval 0, whose closing sleep then reports
         * failure and releases the sender. A failure alone reports at once and releases.
         */
        public final void handleSleepCommand() {
            Arrays.fill(getBuffer(), (byte) 0);

            int deviceCount = devices.size();
            for (int i = 0; i < deviceCount; i++) {
                // The values array is rebuilt for each index, in the map's iteration order.
                Device deviceValues = ((Device[]) devices.values().toArray(new Device[0]))[i];

                if (deviceValues.getTrySending()) {
                    deviceValues.setSend(true);
                }

                deviceValues.setTrySending(false);
            }

            DatagramSocket datagramSocket = socket;
            if (datagramSocket != null) {
                datagramSocket.close();
            }

            socket = null;

            try {
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // From here the worker waits for the interval instead of receiving.
            waitingForResponse = false;

            if (restartRequested) {
                restartRequested = false;
                failed = true;
                setSuspendedState(false, false);
            } else if (failed) {
                failed = false;
                Listener listener = getListener();
                if (listener != null) {
                    listener.onFailure();
                }
                releaseResources();
            }
        }

        /**
         * Active inputs from the database, without those whose deviceName starts with "null".
         */
        public final ArrayList loadDevices() {
            ArrayList dbData = dbHelper.getActiveDevices();

            ArrayList result = new ArrayList();
            int count = dbData.size();
            for (int i = 0; i < count; i++) {
                Object obj = dbData.get(i);
                InputConfig reading = (InputConfig) obj;
                if (!reading.deviceName.startsWith("null")) {
                    result.add(obj);
                }
            }
            return result;
        }

        /**
         * Receives one packet, validates it and dispatches it to a handler. A timeout or socket
         * failure runs the sleep handling and reports onResponse(false).
         */
        public final void receivePacket(DatagramPacket packet) {
            // Clearing first keeps bytes of an earlier, longer packet out of a shorter one.
            // setData also resets the packet length, which the previous receive had shrunk to that
            // packet's size.
            Arrays.fill(getBuffer(), (byte) 0);

            packet.setData(getBuffer());
            try {
                DatagramSocket socket = LbxDataSender.this.socket;
                socket.receive(packet);
            } catch (Exception e) {
                logger.log("getData TIMEOUT");

                handleSleepCommand();
                Listener listener = getListener();
                listener.onResponse(false, lastTrafficTime);
                return;
            }

            // Both times are set for any packet that arrives, before it is validated.
            lastTrafficTime = System.currentTimeMillis();
            setLastReceiveTime(System.currentTimeMillis());

            Listener listener2 = getListener();
            listener2.onResponse(true, lastTrafficTime);

            // The command sits in byte 1, read unsigned so that 0x80 to 0x86 match the cases
            // below.
            int command = getBuffer()[1] & 0xFF;

            // Reads the 16-bit length field at offset 2, the field writeLength fills in outgoing
            // frames.
            int length = ByteReader.readShort(getBuffer(), 2, true);
            // A 20-byte packet claiming 30 bytes is rejected, as is anything shorter than 4 bytes.
            if (length < 4 || length > packet.getLength()) {
                handleErrorReply();
                logger.log("getData WRONG LENGTH");
                return;
            }
            // Only the claimed length is kept, so bytes beyond it are ignored.
            byte[] frame = Arrays.copyOf(getBuffer(), length);

            // Handlers build their replies in the buffer, so it is cleared again here.
            Arrays.fill(getBuffer(), (byte) 0);

            // The last byte must equal the negated sum of all the bytes before it.
            int sumIndex = length - 1;
            byte sum = frame[sumIndex];
            if (computeChecksum(frame, sumIndex) != sum) {
                handleErrorReply();
                logger.log("getData WRONG SUM");
                return;
            }

            // Replies echo whatever mac and salt the request carried.
            Pair<byte[], byte[]> frameParts = parseResponse(frame);

            byte[] macBytes = frameParts.getFirst();
            byte[] saltBytes = frameParts.getSecond();

            logger.log("[ACTION] RECEIVED " + getCommandName(command));

            // Handlers other than sleep and error leave waitingForResponse set, so the worker
            // loops back to receive the next command. An unknown command goes to handleErrorReply.
            switch (command) {
                case 0x80:
                    handleCurrentDataCommand(macBytes, saltBytes);
                    return;
                case 0x81:
                    // metadata request
                    dataCache.clear();
                    // With the record cache just emptied, the data requests that follow reload
                    // records from the database.
                    handleMetadataCommand(frame, macBytes, saltBytes);
                    return;
                case 0x82:
                    // data request
                    handleDataCommand(frame, macBytes, saltBytes);
                    return;
                case 0x83:
                    handleSensorNameCommand(command, frame, macBytes, saltBytes);
                    return;
                case 0x84: {
                    Listener listener = getListener();
                    // Notified before handleSleepCommand, which blocks for 5 s.
                    listener.onSleep();

                    handleSleepCommand();
                    return;
                }
                case 0x85:
                    handleConfigCommand(frame, macBytes, saltBytes);
                    return;
                case 0x86:
                    handleDeviceNameCommand(command, macBytes, saltBytes);
                    return;
                default:
                    handleErrorReply();
                    return;
            }
        }

        /**
         * The device offset and probe offset are the third-last and second-last bytes, just before
         * the checksum: in a 50-byte frame they are bytes 47 and 48. receivePacket guarantees at
         * least 4 bytes, so both indexes exist.
         */
        public final void handleConfigCommand(byte[] frame, byte[] macBytes, byte[] saltBytes) {
            Arrays.fill(getBuffer(), (byte) 0);

            int sensorsTotal = frame.length;
            int deviceOffset = frame[sensorsTotal - 3] & 0xFF;
            int configOffset = frame[sensorsTotal - 2] & 0xFF;

            byte[] data = createConfigFrame(getBuffer(), macBytes, saltBytes, deviceOffset, configOffset);
            sendFrame(data);

            logger.log("[ACTION] SEND responseCommandConfig");
        }

        /**
         * Reads the report id and time range from the 12 bytes before the checksum: in a 40-byte
         * frame the id is at 27, the start at 31 and the end at 35. Times arrive as seconds since
         * the 2015 epoch. An unknown id sends no reply and leaves waitingForResponse set.
         */
        public final void handleDataCommand(byte[] frame, byte[] macBytes, byte[] saltBytes) {
            Arrays.fill(getBuffer(), (byte) 0);

            int length = frame.length;
            // Too short to hold the id, two times and the checksum.
            if (length < 13) {
                handleErrorReply();
                return;
            }

            int id = ByteReader.readInt(frame, length - 13);
            int timeFrom = ByteReader.readInt(frame, length - 9) + 1420070400;
            int timeTo = ByteReader.readInt(frame, length - 5) + 1420070400;

            logger.log("responseCommandData data ID: " + id + " " +
                    dateFormat.format(new Date(timeFrom * 1000L)) + " - " +
                    dateFormat.format(new Date(timeTo * 1000L)));

            DeviceReport report = dbHelper.getReportById(id);

            if (report != null) {
                byte[] data = createReportFrame(getBuffer(), macBytes, saltBytes, report, timeFrom, timeTo);
                sendFrame(data);
            }
        }

        /**
         * Replies with the configured label under the request's command byte.
         */
        public final void handleDeviceNameCommand(int commandRaw, byte[] macBytes, byte[] saltBytes) {
            Arrays.fill(getBuffer(), (byte) 0);

            byte[] data = createTextFrame(commandRaw, getBuffer(), macBytes, saltBytes, label);
            sendFrame(data);
        }

        /**
         * Uses the same trailing layout as the data command. An end time of 0 means now. The range
         * sent back is narrowed to the first and last stored timestamps the database finds for the
         * bounds. Without a report, the end frame is sent instead.
         */
        public final void handleMetadataCommand(byte[] frame, byte[] macBytes, byte[] saltBytes) {
            Arrays.fill(getBuffer(), (byte) 0);

            int length = frame.length;
            if (length < 13) {
                handleErrorReply();
                return;
            }

            int id = ByteReader.readInt(frame, length - 13);
            int rawFrom = ByteReader.readInt(frame, length - 9);
            int rawTo = ByteReader.readInt(frame, length - 5);
            int timeFrom = rawFrom + 1420070400;
            int timeTo = 1420070400 + rawTo;
            // Only the end is replaced, so a start of 0 stays at the 2015 epoch itself.
            if (rawTo == 0) {
                timeTo = (int) (System.currentTimeMillis() / 1000);
            }

            logger.log("responseCommandMetadata reportId: " + id + " Time: --> " +
                    dateFormat.format(new Date(timeFrom * 1000L)) + " - " +
                    dateFormat.format(new Date(timeTo * 1000L)));

            DeviceReport report = dbHelper.getLatestReportFrom(id);

            byte[] data;
            if (report != null) {
                logger.log("responseCommandMetadata report with reportId: " + report.id + " tableName: " + report.getTableName());

                int minTime = dbHelper.getMinTimestamp(report.getTableName(), timeFrom);

                int maxTime = dbHelper.getMaxTimestamp(report.getTableName(), timeTo);

                data = createFrameMetadata(getBuffer(), macBytes, saltBytes, report, minTime, maxTime);
            } else {
                logger.log("responseCommandMetadata NO report with reportId: " + id);

                data = createMetadataEndFrame(getBuffer(), macBytes, saltBytes);
            }

            sendFrame(data);
        }

        /**
         * The second-last byte indexes devicesList (inputs, not channels). An index past its end
         * gets an empty name.
         */
        public final void handleSensorNameCommand(int commandRaw, byte[] frame, byte[] macBytes, byte[] saltBytes) {
            Arrays.fill(getBuffer(), (byte) 0);

            int sensorId = (frame[frame.length - 2] & 0xFF);

            logger.log("responseCommandSensorName " + sensorId + "/" + devicesList.size());

            String sensorName = "";
            if (sensorId < devicesList.size()) {
                sensorName = ((InputConfig) devicesList.get(sensorId)).deviceName;
            }

            byte[] data = createTextFrame(commandRaw, getBuffer(), macBytes, saltBytes, sensorName);
            sendFrame(data);
        }

        /**
         * Drops the current exchange without marking anything sent and closes the socket, with no
         * pause. The next data frame waits for the interval, counted from the reception time
         * receivePacket already set.
         */
        public final void handleErrorReply() {
            Arrays.fill(getBuffer(), (byte) 0);

            int deviceCount = devices.size();
            for (int i = 0; i < deviceCount; i++) {
                Device deviceValues = ((Device[]) devices.values().toArray(new Device[0]))[i];

                deviceValues.setTrySending(false);
            }

            logger.log("ERROR");

            waitingForResponse = false;

            DatagramSocket datagramSocket = socket;
            if (datagramSocket != null) {
                datagramSocket.close();
            }

            socket = null;
        }
    }

    /**
     * Prefixes each line with the class's simple name and forwards it to unnamed.Logger.
     */
    public static final class Logger {
        public Logger() {
        }

        public final void log(String str) {
            unnamed.Logger.log("[" + LbxDataSender.class.getSimpleName() + "] " + str);
        }
    }

    /**
     * LinkedHashMap calls removeEldestEntry after each put, and returning true drops the oldest
     * insertion. With a maxSize of 1 only the last put survives.
     */
    public static final class LimitedMap extends LinkedHashMap {
        public final int maxSize;

        public LimitedMap(int i) {
            this.maxSize = i;
        }

        @Override
        public boolean removeEldestEntry(Map.Entry eldest) {
            return size() > this.maxSize;
        }
    }

    /**
     * Callbacks run on the worker thread, except when resetState or releaseResources are called
     * from another thread.
     */
    public interface Listener {

        /**
         * Called from handleSleepCommand when failed is set, just before release.
         */
        void onFailure();

        /**
         * Called first thing in releaseResources.
         */
        void onRelease();

        /**
         * Called after each receive attempt: sent is false on timeout and true when a packet
         * arrived, together with the last traffic time.
         */
        void onResponse(boolean sent, long lastActionTime);

        /**
         * Called on a sleep command, before the socket closes and the worker pauses.
         */
        void onSleep();

        /**
         * Called from resetState unless the sender is suspended.
         */
        void onTimeout();
    }
}
