/*
 * Runs a UDP exchange with an LBX endpoint, using logger settings, device and report tables read
 * through DataDBHelper, and the latest readings pushed in by callers. The constructor reads the
 * settings and starts a background thread. Every lbxWakeUp seconds that thread reloads devices and
 * reports, sends a current-data frame, then answers each incoming command (0x80–0x86) with a frame
 * built here until a sleep command, an error or a receive timeout ends the cycle. Each frame
 * starts with the header from preapareFrameOption, carries its total length in bytes 2–3 and ends
 * with a checksum byte that makes all its bytes sum to zero modulo 256. The 1024-byte frame buffer
 * is shared by receive and every builder, so each builder copies its result out before the buffer
 * is cleared again.
 */
package pl.draterel.store_logger.manager;

import android.content.Context;
import android.location.Location;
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
import java.util.Map;
import java.util.Random;

import pl.draterel.store_logger.StoreLoggerApplication;
import pl.draterel.store_logger.common.MMLogManager;
import pl.draterel.store_logger.model.LBData;
import pl.draterel.store_logger.model.LBDevice;
import pl.draterel.store_logger.model.LBReport;
import pl.draterel.store_logger.model.LBSimpleData;
import pl.draterel.store_logger.model.LBTrack;

/**
 * Only the four-argument constructor reads settings and starts the worker thread; an instance from
 * the empty constructor has no context, socket target or thread.
 */
public class UDPLBXServer {
    public boolean manualSend;
    public int manualSendCount = 0;
    /**
     * Loop condition of the worker thread; release clears it, and the loop ends after its current
     * iteration.
     */
    public boolean isActive = true;
    /**
     * Used both as the local port the socket binds to and as the destination port of every packet
     * sent.
     */
    private int port;
    /**
     * The constructor sets exactly one of ipAddress and urlAddress, and the worker thread resolves
     * whichever is set.
     */
    private String ipAddress;
    private String ssid;
    /**
     * Parsed from setting.guid and written big-endian into every frame header; a non-numeric guid
     * makes the constructor throw NumberFormatException.
     */
    public int deviceId = 0;
    private String deviceName;
    public ServerLBXListener callback;
    /**
     * Resolved lazily by the worker thread; stays null until the first resolution succeeds.
     */
    private InetAddress inetAddress;

    /**
     * Proxy login and password; the current-data frame carries the "login:password" block only
     * when both are non-empty.
     */
    String proxyLogin;
    String proxyPassword;
    /**
     * Receive buffer and build area for every outgoing frame; builders return Arrays.copyOf
     * slices, so the buffer can be zeroed right after a send.
     */
    byte[] frame = new byte[1024];

    private long timestampLastConnection = 0;
    private boolean isConnected = false;
    private StoreDataService storeDataService;
    /**
     * When true, a sleep command releases the server at once, and receive timeouts count in
     * endingTrialCount until the third one releases it.
     */
    private boolean isEnding = false;
    private int endingTrialCount = 0;
    /**
     * Socket receive timeout in milliseconds; getData treats expiry like the end of a cycle.
     */
    private int timeout = 10000;
    /**
     * Created on first send of a cycle and closed and set to null by the error and sleep handlers
     * and by release, so each cycle opens a fresh socket.
     */
    private DatagramSocket serverSocket = null;
    /**
     * Latest reading per sensor, keyed by LBData.number; the frame builders look entries up with
     * LBDevice.deviceId, so a reading is used only when those two numbers agree.
     */
    private HashMap<Integer, LBData> values = new HashMap<>();
    /**
     * Reloaded from the database at the start of each cycle and on every 0x80 command; slot order
     * here fixes the channel numbering in every frame.
     */
    private ArrayList<LBDevice> devices;
    private ArrayList<LBReport> reports;
    private LBTrack track;
    private Location location;
    private String urlAddress;
    /**
     * Time of the last successful hostname resolution; a name is resolved again once 300000 ms
     * (five minutes) have passed.
     */
    private long ipDNSTimestamp = 0;
    /**
     * True from sending a current-data frame until a sleep, error or timeout ends the cycle; while
     * true the thread waits for packets instead of starting a new cycle.
     */
    private boolean isSending = false;
    /**
     * While true the worker loop skips both sending and receiving.
     */
    private boolean blockSending = false;
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private Context context;
    /**
     * Selects the device family: moduleType 1 loads only "LB-518" devices and reports, any other
     * value loads "LB-523" and "LB-533".
     */
    private boolean isBLE;

    public UDPLBXServer() {
    }

    public UDPLBXServer(Context context, StoreDataService storeDataService, ServerLBXListener callback, SettingManager setting) {
        this.context = context;
        this.storeDataService = storeDataService;
        this.callback = callback;
        this.ssid = setting.ssid;
        proxyLogin = setting.proxyLogin;
        proxyPassword = setting.proxyPassword;
        // Integer.parseInt throws NumberFormatException on a missing or non-numeric guid, and the
        // same holds for portLBX below.
        deviceId = Integer.parseInt(setting.guid);
        deviceName = setting.name;

        String ipAddress = setting.ipLBX;
        int port = Integer.parseInt(setting.portLBX);
        // The thread starts only with an address and a positive port; otherwise the instance never
        // sends anything.
        if (ipAddress != null && port > 0) {
            this.port = port;
            // A dotted IP literal is kept as ipAddress; anything else is treated as a host or URL
            // and resolved later from urlAddress.
            if (Patterns.IP_ADDRESS.matcher(ipAddress).matches()) {
                this.ipAddress = ipAddress;
            } else {
                this.urlAddress = ipAddress;
            }
            new UDPServerThread().start();
        }
        isBLE = setting.moduleType == 1;
    }

    /**
     * Prefixes every log line with "[UDPLBXServer]" before passing it to MMLogManager.
     */
    private static void logE(String s) {
        MMLogManager.writeLog("[" + UDPLBXServer.class.getSimpleName() + "]" + s);
    }

    /**
     * Adds the signed bytes and checks the low eight bits; a frame whose last byte came from
     * calculateSum passes. Example: bytes 0x10 and 0xF0 give 16 + (−16) = 0, so the result is
     * true.
     */
    protected static boolean checkSum(byte[] data) {
        int cSum = 0;
        for (int i = 0; i < data.length; i++) {
            cSum = cSum + (int) data[i];
        }
        return (cSum & 0xFF) == 0x00;
    }

    public void setTrack(LBTrack track) {
        this.track = track;
    }

    public void updateDeviceName(String value) {
        this.deviceName = value;
    }

    /**
     * Replaces any earlier reading with the same number; the frame built in the next cycle uses
     * the newest one.
     */
    public void setNewData(LBData value) {
        values.put(value.number, value);
    }

    public void removeData(LBData value) {
        if (value != null) {
            values.remove(value.number);
        }
    }

    public void setNewLocation(Location location) {
        this.location = location;
    }

    /**
     * Seconds between cycles; it is also sent to the endpoint as data word 108 of the current-data
     * frame.
     */
    public int lbxWakeUp = 60;

    /**
     * Sets a 15-second interval for manual mode and 60 seconds otherwise. Resetting lastTimestamp
     * to 0 lets the worker start a cycle on its next pass, unless one is already running
     * (isSending).
     */
    public void forceSend(boolean manualSend) {
        this.manualSend = manualSend;
        if (manualSend) {
            lbxWakeUp = 15;
        } else {
            lbxWakeUp = 60;
        }
        lastTimestamp = 0;
    }

    /**
     * Returns the first report, in list order, whose id is at least the requested one, so a
     * metadata request with an unknown id moves on to the next report; returns null when none
     * qualifies, which leads to the end-of-records frame.
     */
    private LBReport getLastReport(int reportId) {
        for (int i = 0, len = reports.size(); i < len; i++) {
            LBReport ret = reports.get(i);
            if (ret.reportId >= reportId) {
                return ret;
            }
        }
        return null;
    }

    /**
     * Exact-id lookup used by data requests; returns null when no report matches, and then no
     * reply is sent.
     */
    private LBReport getReport(int reportId) {
        for (int i = 0, len = reports.size(); i < len; i++) {
            LBReport ret = reports.get(i);
            if (ret.reportId == reportId) {
                return ret;
            }
        }
        return null;
    }

    /**
     * Adds the first size bytes as a wrapping byte and returns its negation, so the total
     * including this byte is 0 modulo 256. Example: bytes summing to 0x37 give 0xC9, and 0x37 +
     * 0xC9 = 0x100. Callers pass the full length while the last slot is still 0, so that slot adds
     * nothing.
     */
    protected byte calculateSum(byte[] toSum, int size) {
        byte sum = 0;
        for (int i = 0; i < size; ++i) {
            sum += toSum[i];
        }
        return (byte) (0 - sum);
    }

    /**
     * Writes value little-endian into 16-bit word slot index counted from offset. Example: index
     * 108, value 60 writes 0x3C at offset+216 and 0x00 at offset+217.
     */
    protected void setTwoBytes(byte[] array, int offset, int index, int value) {
        array[offset + index * 2] = (byte) (value & 0xFF);
        array[offset + index * 2 + 1] = (byte) ((value >> 8) & 0xFF);
    }

    /**
     * Writes a little-endian 32-bit value across word slots index and index + 1.
     */
    protected void setFourBytes(byte[] array, int offset, int index, int value) {
        array[offset + index * 2] = (byte) (value & 0xFF);
        array[offset + index * 2 + 1] = (byte) ((value >> 8) & 0xFF);
        array[offset + (index + 1) * 2] = (byte) ((value >> 16) & 0xFF);
        array[offset + (index + 1) * 2 + 1] = (byte) ((value >> 24) & 0xFF);
    }

    /**
     * Encodes text as cp1250, drops any zero bytes so the string cannot end early, and appends one
     * 0 terminator. Returns the offset after the terminator. If the encoding is unavailable,
     * nothing is written and offset comes back unchanged. The length is not checked against the
     * array size.
     */
    protected int addText(byte[] array, int offset, String text) {
        try {
            byte[] byte_array = text.getBytes("cp1250");
            for (int i = 0, len = byte_array.length; i < len; ++i) {
                if (byte_array[i] != 0) {
                    array[offset++] = (byte) (byte_array[i] & 0xff);
                }
            }
            array[offset++] = 0;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return offset;
    }

    /**
     * Keeps only the low eight bits, so 0x1FF is written as 0xFF.
     */
    protected int add1bValue(byte[] array, int offset, int value) {
        array[offset] = (byte) (value & 0xff);
        return offset + 1;
    }

    /**
     * Big-endian 16-bit write, used by the header-style fields; the data block of the current-data
     * frame uses little-endian setTwoBytes instead.
     */
    protected int add2bValue(byte[] array, int offset, int value) {
        array[offset++] = (byte) ((value >> 8) & 0xff);
        array[offset++] = (byte) (value & 0xff);
        return offset;
    }

    /**
     * Little-endian counterpart of add2bValue.
     */
    protected int add2bValue2(byte[] array, int offset, int value) {
        array[offset++] = (byte) ((value >> 0) & 0xff);
        array[offset++] = (byte) ((value >> 8) & 0xff);
        return offset;
    }

    /**
     * Big-endian 32-bit write. Example: 0x01020304 becomes bytes 01 02 03 04.
     */
    protected int add4bValue(byte[] array, int offset, int value) {
        array[offset++] = (byte) ((value >> 24) & 0xff);
        array[offset++] = (byte) ((value >> 16) & 0xff);
        array[offset++] = (byte) ((value >> 8) & 0xff);
        array[offset++] = (byte) (value & 0xff);
        return offset;
    }

    /**
     * Stores the total frame length, checksum byte included, big-endian in bytes 2 and 3 of the
     * header.
     */
    protected void addLength(byte[] array, int size) {
        array[2] = (byte) ((size >> 8) & 0xff);
        array[3] = (byte) (size & 0xff);
    }

    /**
     * Writes the header shared by all frames and returns the offset just past its closing zero
     * byte. The field blocks and their order are: the header text, program version with the
     * current year, month and day, device id, a fixed block, the key, an optional session key, a
     * fixed 12/2/0/1 block and optional proxy credentials. Reply builders then overwrite bytes 0
     * and 1 with 0x41 and their command code.
     */
    protected int preapareFrameOption(byte[] frameArray, byte[] key, byte[] sessionKey, boolean proxy, String header) {
        int offset = 0;
        frameArray[offset++] = (byte) 0x81;             //command config
        frameArray[offset++] = 7;             //Header Length
        frameArray[offset++] = 0;             //Total Length to be modified
        frameArray[offset++] = 0;             //Total Length
        frameArray[offset++] = 15;            //Header Field Value Type
        // The length counts the message-type byte plus one byte per character, so "SL" gives 3;
        // characters are truncated to their low eight bits.
        frameArray[offset++] = (byte) ((header.length() + 1) & 0xFF);             //Length
        frameArray[offset++] = 5;             //Message Type
        for (int i = 0, len = header.length(); i < len; i++) {
            frameArray[offset++] = (byte) (header.charAt(i) & 0xFF);
        }
        frameArray[offset++] = 15;        //Header Field Value Type
        frameArray[offset++] = 9;         //Length
        frameArray[offset++] = 16;        //Message Type

        frameArray[offset++] = (byte) (StoreLoggerApplication.version[0] & 0xFF);
        frameArray[offset++] = (byte) (StoreLoggerApplication.version[1] & 0xFF);
        frameArray[offset++] = (byte) (StoreLoggerApplication.version[2] & 0xFF);
        frameArray[offset++] = 0;

        Calendar now = Calendar.getInstance();
        final int year = now.get(Calendar.YEAR);
        // Calendar.MONTH starts at 0, hence the +1; the year takes two big-endian bytes.
        final int month = now.get(Calendar.MONTH) + 1;
        final int day = now.get(Calendar.DAY_OF_MONTH);

        frameArray[offset++] = (byte) ((year >> 8) & 0xFF);
        frameArray[offset++] = (byte) (year & 0xFF);
        frameArray[offset++] = (byte) (month & 0xFF);
        frameArray[offset++] = (byte) (day & 0xFF);

        frameArray[offset++] = 15;        //Header Field Value Type
        frameArray[offset++] = 5;         //Length
        frameArray[offset++] = 8;         //Message Type

        // The device id goes in big-endian, unlike the little-endian words of the current-data
        // body.
        offset = add4bValue(frameArray, offset, deviceId);

        frameArray[offset++] = 15;        //Header Field Value Type
        frameArray[offset++] = 3;         //Length
        frameArray[offset++] = 20;        //Message Type
        frameArray[offset++] = 0;

        frameArray[offset++] = 3;         //Header Field Value Type
        frameArray[offset++] = 6;


        // With no key, four random bytes are used; nextInt(255) yields 0 to 254, so 0xFF never
        // appears. The bytes 6 and then 4 written here form the same pair that getData scans for
        // when it extracts a key.
        if (key == null || key.length == 0) {
            Random rnd = new Random();
            frameArray[offset++] = 4;        //Length
            frameArray[offset++] = (byte) (rnd.nextInt(255) & 0xFF);
            frameArray[offset++] = (byte) (rnd.nextInt(255) & 0xFF);
            frameArray[offset++] = (byte) (rnd.nextInt(255) & 0xFF);
            frameArray[offset++] = (byte) (rnd.nextInt(255) & 0xFF);
        } else {
            frameArray[offset++] = (byte) (key.length & 0xFF);             //Length
            for (int i = 0, len = key.length; i < len; i++) {
                frameArray[offset++] = key[i];
            }
        }

        // The session-key block (type 13) is written only for a non-empty key; getData looks for
        // the pair 13, 2 to read a two-byte session key back.
        if (sessionKey != null && sessionKey.length > 0) {
            frameArray[offset++] = 13;                          //Header Field Value Type
            frameArray[offset++] = (byte) (sessionKey.length & 0xFF);             //Length
            for (int i = 0, len = sessionKey.length; i < len; i++) {
                frameArray[offset++] = sessionKey[i];
            }
        }

        frameArray[offset++] = 12;    //Message Type
        frameArray[offset++] = 2;     //Length
        frameArray[offset++] = 0;
        frameArray[offset++] = 1;

        // The length byte counts the two marker bytes plus the "login:password" characters, each
        // truncated to eight bits; lengths above 253 wrap.
        if (proxy) {
            String p = proxyLogin + ":" + proxyPassword;
            frameArray[offset++] = 10;
            frameArray[offset++] = (byte) ((p.length() + 2) & 0xFF);     //Length
            frameArray[offset++] = 2;
            frameArray[offset++] = 2;

            for (int i = 0, len = p.length(); i < len; i++) {
                frameArray[offset++] = (byte) (p.charAt(i) & 0xFF);
            }
        }

        frameArray[offset++] = 0;
        return offset;
    }

    /**
     * Builds the periodic current-data frame. After the header comes a body of 16-bit
     * little-endian words. Words 0–11 hold alarm bits, 12–17 sensor error bits, 18–107 current
     * values (six words per device slot), 108 the wake interval, 109–110 the time, 111–113 the
     * service ids and 114 the history count. Words from 115 on hold history triples. Side effect:
     * every included reading is flagged trySending.
     */
    private byte[] createFrameActualData(byte[] frameArray, ArrayList<LBDevice> devices, HashMap<Integer, LBData> values, byte[] key, byte[] sessionKey) {

        logE("createFrameActualData " + StoreDataService.configId + "/" + StoreDataService.logId + "/" + StoreDataService.oldLogId);

        int offset = 0;
        // The proxy block is included only when both login and password are set.
        offset = this.preapareFrameOption(frameArray, key, sessionKey, !TextUtils.isEmpty(proxyLogin) && !TextUtils.isEmpty(proxyPassword), "SL");

        // Clears the leftovers of the previous received packet, so skipped slots and unused
        // history words go out as 0.
        for (int i = offset, len = frameArray.length; i < len; i++) {
            frameArray[i] = 0x00;
        }

        // 192 alarm flags pack into 12 words; each device slot uses 12 flags. An LB-533 uses 4×2
        // temperature flags plus 2×2 door flags; other types use 2 temperature, 2 type-specific
        // and 8 unused.
        int[] b = new int[192];
        int k = 0;
        for (int i = 0; i < devices.size(); i++) {
            LBDevice device = devices.get(i);
            LBData data = values.get(device.deviceId);
            if (device.typeName.contains("533")) {
                // For each door channel both flags of the pair carry the same alarmDoorOpenLong
                // value.
                for (int j = 0; j < 4; j++) {
                    b[k++] = data != null && data.alarmTLow[j] ? 1 : 0;
                    b[k++] = data != null && data.alarmTHigh[j] ? 1 : 0;
                }
                for (int j = 0; j < 2; j++) {
                    b[k++] = data != null && data.alarmDoorOpenLong[j] ? 1 : 0;
                    b[k++] = data != null && data.alarmDoorOpenLong[j] ? 1 : 0;
                }
            } else {
                b[k++] = data != null && data.alarmTLow[0] ? 1 : 0;
                b[k++] = data != null && data.alarmTHigh[0] ? 1 : 0;
                // deviceType 0 leaves its two type-specific bits at 0, 1 fills them with humidity
                // alarms and 2 with door alarms.
                if (device.deviceType == 0) {
                    k++; //Alarm6
                    k++; //Alarm7
                }
                if (device.deviceType == 1) {
                    b[k++] = data != null && data.alarmHLow ? 1 : 0;
                    b[k++] = data != null && data.alarmHHigh ? 1 : 0;
                }
                if (device.deviceType == 2) {
                    b[k++] = data != null && data.alarmDoorOpenLong[0] ? 1 : 0;
                    b[k++] = data != null && data.alarmDoorOpenLong[0] ? 1 : 0;
                }
                k++; //Alarm10
                k++; //Alarm11
                k++; //Alarm12
                k++; //Alarm13
                k++; //Alarm14
                k++; //Alarm15
                k++; //Alarm16
                k++; //Alarm17
            }
        }

        // Packs flag 16·i + j into bit j of word i. Example: only the first device's
        // low-temperature alarm set gives b[0] = 1 and word 0 = 0x0001.
        k = 0;
        for (int i = 0; i < 12; i++) {
            int d = 0;
            for (int j = 0; j < 16; j++) {
                d = d + (b[k++] << j);
            }
            setTwoBytes(frameArray, offset, i, d);
        }

        // 96 error flags in six words, six per device slot. A flag is 1 when no reading exists or
        // when the channel reports an error.
        b = new int[96];
        k = 0;
        for (int i = 0; i < devices.size(); i++) {
            LBDevice device = devices.get(i);
            LBData data = values.get(device.deviceId);
            if (device.typeName.contains("533")) {
                for (int j = 0; j < 4; j++) {
                    // A disabled LB-533 channel never counts as an error, while a missing reading
                    // marks all six channels as errors.
                    b[k++] = data != null && (!data.error[j] || !data.temperatureEnable[j]) ? 0 : 1;
                }
                for (int j = 0; j < 2; j++) {
                    // Door errors sit at error[4] and error[5], after the four temperature
                    // channels.
                    b[k++] = data != null && (!data.error[4 + j] || !data.doorEnable[j]) ? 0 : 1;
                }
            } else {
                //Sensor1
                b[k++] = data != null && !data.error[0] ? 0 : 1;
                if (device.deviceType == 0) {
                    k++; //Sensor2
                }
                if (device.deviceType == 1) {
                    b[k++] = data != null && !data.error[0] ? 0 : 1; //Sensor2 - H
                }
                if (device.deviceType == 2) {
                    b[k++] = data != null && !data.error[0] ? 0 : 1; //Sensor2 - D
                }
                k++; //Sensor3
                k++; //Sensor4
                k++; //Sensor5
                k++; //Sensor6
            }
        }
        k = 0;
        for (int i = 0; i < 6; i++) {
            int d = 0;
            for (int j = 0; j < 16; j++) {
                d = d + (b[k++] << j);
            }
            setTwoBytes(frameArray, offset, 12 + i, d);
        }

        // Current values start at word 18, six words per device; every branch advances k by six
        // for the types handled, keeping later devices in their slots.
        k = 18;
        for (int i = 0; i < devices.size(); i++) {
            LBDevice device = devices.get(i);
            LBData data = values.get(device.deviceId);
            if (device.typeName.contains("533")) {
                // Temperatures are sent in tenths and truncated toward zero: 21.57 becomes 215 and
                // −5.3 becomes −53, stored as 0xFFCB in 16 bits. A disabled channel sends 0.
                setTwoBytes(frameArray, offset, k++, data != null && data.temperatureEnable[0] ? (int) (data.currentValue[0] * 10f) : 0);
                setTwoBytes(frameArray, offset, k++, data != null && data.temperatureEnable[1] ? (int) (data.currentValue[1] * 10f) : 0);
                setTwoBytes(frameArray, offset, k++, data != null && data.temperatureEnable[2] ? (int) (data.currentValue[2] * 10f) : 0);
                setTwoBytes(frameArray, offset, k++, data != null && data.temperatureEnable[3] ? (int) (data.currentValue[3] * 10f) : 0);
                setTwoBytes(frameArray, offset, k++, data != null && data.doorEnable[0] ? data.doorCurrent[0] : 0);
                setTwoBytes(frameArray, offset, k++, data != null && data.doorEnable[1] ? data.doorCurrent[1] : 0);
            } else {
                setTwoBytes(frameArray, offset, k++, data != null ? (int) (data.currentValue[0] * 10f) : 0);
                if (device.deviceType == 0) k++;
                if (device.deviceType == 2) {
                    setTwoBytes(frameArray, offset, k++, data != null ? data.doorCurrent[0] : 0);
                }
                if (device.deviceType == 1) {
                    setTwoBytes(frameArray, offset, k++, data != null ? (int) (data.humidity * 10f) : 0);
                }
                k++;
                k++;
                k++;
                k++;
            }
        }

        setTwoBytes(frameArray, offset, 108, lbxWakeUp);

        int currentTimestamp = (int) (System.currentTimeMillis() / 1000);
        // Seconds since the fixed offset 1420070400 span words 109–110; the same offset is added
        // back to times received from the endpoint.
        setFourBytes(frameArray, offset, 109, currentTimestamp - 1420070400);

        setTwoBytes(frameArray, offset, 111, StoreDataService.configId);
        setTwoBytes(frameArray, offset, 112, StoreDataService.logId);
        setTwoBytes(frameArray, offset, 113, StoreDataService.oldLogId);

        // Counts the enabled channels whose reading belongs to the same named device (names must
        // match). The history budget of about 90 triples is then shared among them.
        int sensors = 0;
        for (int i = 0; i < devices.size(); i++) {
            LBDevice device = devices.get(i);
            LBData data = values.get(device.deviceId);
            if (data != null && !TextUtils.equals(device.name, data.name)) data = null;
            if (data == null) continue;
            if (device.typeName.contains("533")) {
                for (int j = 0; j < 4; j++) {
                    if (!data.temperatureEnable[j]) continue;
                    sensors++;
                }
                for (int j = 0; j < 2; j++) {
                    if (!data.doorEnable[j]) continue;
                    sensors++;
                }
            } else {
                sensors++;
                if (device.deviceType == 2) sensors++;
                if (device.deviceType == 1) sensors++;
            }
        }
        // With no sensors, 90 stands in so numValues becomes 1, avoiding division by zero.
        if (sensors == 0) sensors = 90;
        // Example: 7 sensors give 90 / 7 = 12 entries each; more than 90 sensors still get one
        // each.
        int numValues = Math.max(1, 90 / sensors);

        k = 0;
        // History triples start at word 115: the age in seconds, the channel number k (slot × 6 +
        // channel) and the stored raw value.
        int current = 115;
        int numData = 0;
        ArrayList<LBSimpleData> vals;
        for (int i = 0; i < devices.size(); i++) {
            LBDevice device = devices.get(i);
            LBData data = values.get(device.deviceId);
            if (data != null && !TextUtils.equals(device.name, data.name)) data = null;
            if (data == null) {
                // A device without a matching reading still takes six channel numbers, keeping k
                // aligned with the config frame's slots.
                k += 6;
                continue;
            }

            // Marks the reading as part of this frame; a later sleep turns the mark into isSend,
            // while an error clears it.
            data.trySending = true;
            DataDBHelper helper = new DataDBHelper(context);
            if (device.typeName.contains("533")) {
                for (int j = 0; j < 4; j++) {
                    if (!data.temperatureEnable[j]) {
                        k++;
                        continue;
                    }
                    // Type code 1 asks for temperature history of channel j; the door (10) and
                    // humidity (3) codes below match the input types in the config frame.
                    vals = helper.getLastData(data.name, data.number, 1, j, numValues);
                    numData += vals.size();
                    for (int nd = 0; nd < vals.size(); ++nd) {
                        LBSimpleData d = vals.get(nd);
                        // Age = now minus the stored timestamp, so both must be in seconds; only
                        // the low 16 bits are kept.
                        setTwoBytes(frameArray, offset, current++, currentTimestamp - d.timestamp);
                        setTwoBytes(frameArray, offset, current++, k);
                        setTwoBytes(frameArray, offset, current++, d.value);
                    }
                    k++;
                }
                for (int j = 0; j < 2; j++) {
                    if (!data.doorEnable[j]) {
                        k++;
                        continue;
                    }
                    vals = helper.getLastData(data.name, data.number, 10, j, numValues);
                    numData += vals.size();
                    for (int nd = 0; nd < vals.size(); ++nd) {
                        LBSimpleData d = vals.get(nd);
                        setTwoBytes(frameArray, offset, current++, currentTimestamp - d.timestamp);
                        setTwoBytes(frameArray, offset, current++, k);
                        setTwoBytes(frameArray, offset, current++, d.value);
                    }
                    k++;
                }
            } else {

                // TMP data
                vals = helper.getLastData(data.name, data.number, 1, 0, numValues);
                numData += vals.size();
                for (int j = 0; j < vals.size(); ++j) {
                    LBSimpleData d = vals.get(j);
                    setTwoBytes(frameArray, offset, current++, currentTimestamp - d.timestamp);
                    setTwoBytes(frameArray, offset, current++, k);
                    setTwoBytes(frameArray, offset, current++, d.value);
                }
                k++;

                if (device.deviceType == 0) k++;

                // D data
                if (device.deviceType == 2) {
                    vals = helper.getLastData(data.name, data.number, 10, 0, numValues);
                    numData += vals.size();
                    for (int j = 0; j < vals.size(); ++j) {
                        LBSimpleData d = vals.get(j);
                        setTwoBytes(frameArray, offset, current++, currentTimestamp - d.timestamp);
                        setTwoBytes(frameArray, offset, current++, k);
                        setTwoBytes(frameArray, offset, current++, d.value);
                    }
                    k++;
                }

                // H data
                if (device.deviceType == 1) {
                    vals = helper.getLastData(data.name, data.number, 3, 0, numValues);
                    numData += vals.size();
                    for (int j = 0; j < vals.size(); ++j) {
                        LBSimpleData d = vals.get(j);
                        setTwoBytes(frameArray, offset, current++, currentTimestamp - d.timestamp);
                        setTwoBytes(frameArray, offset, current++, k);
                        setTwoBytes(frameArray, offset, current++, d.value);
                    }
                    k++;
                }
                k++;
                k++;
                k++;
                k++;
            }
            helper.close();
        }
        if (numData == 0) {
            logE("EMPTY DATA FOR " + devices.size() + " DEVICES");
        } else {
            logE(numData + " DATA FOR " + devices.size() + " DEVICES");
        }
        // The count is known only after the loop, so word 114 is filled last.
        setTwoBytes(frameArray, offset, 114, numData);
        // Skips the whole 770-byte body (385 words, 0 through 384) plus one byte for the checksum,
        // whatever number of triples was written.
        offset += 770 + 1;

        addLength(frameArray, offset);

        frameArray[offset - 1] = calculateSum(frameArray, offset);

        // Copies out the finished frame, because the shared buffer is zeroed before the next
        // receive.
        byte[] array = Arrays.copyOf(frameArray, offset);

        if (array.length > 1024) {
            throw new RuntimeException("TO LONG FRAME " + numData);
        }

        return array;
    }

    /**
     * Reply to 0x81: after the header come the report id, a zero-terminated name, the input byte,
     * the type code, the device GUID, the resource type, the config number, and start and end
     * times shifted by the fixed offset; a 0 time stays 0.
     */
    private byte[] createFrameMetadata(byte[] frameArray, byte[] key, byte[] sessionKey, LBReport report, int startFrom, int endAt) {
        int offset = 0;
        offset = this.preapareFrameOption(frameArray, key, sessionKey, false, "SL");
        frameArray[0] = (byte) 0x41; // KOMENDA D
        frameArray[1] = (byte) 0x81; //129
        offset = add4bValue(frameArray, offset, report.reportId);
        offset = addText(frameArray, offset, report.name);
        offset = add1bValue(frameArray, offset, report.input);
        // An id that matches no loaded device gives type code 0.
        offset = add1bValue(frameArray, offset, getLBXDeviceType(getDevice(report.deviceId))); // TypId
        offset = add4bValue(frameArray, offset, report.deviceId); // GUID
        offset = add1bValue(frameArray, offset, report.inputType); // Resource Type
        offset = add2bValue(frameArray, offset, report.configId); // Configuration no. for Report
        offset = add4bValue(frameArray, offset, startFrom != 0 ? startFrom - 1420070400 : 0); // StartFrom
        offset = add4bValue(frameArray, offset, endAt != 0 ? endAt - 1420070400 : 0); // EndAt

        // reserve the checksum byte
        offset++;
        addLength(frameArray, offset);

        frameArray[offset - 1] = calculateSum(frameArray, offset);
        return Arrays.copyOf(frameArray, offset);
    }

    /**
     * Reply to 0x81 when getLastReport finds no report at or above the requested id: one 0 byte
     * after the header, then the checksum.
     */
    private byte[] createFrameMetadataEnd(byte[] frameArray, byte[] key, byte[] sessionKey) {
        logE("createFrameMetadataEnd");
        int offset = 0;
        offset = this.preapareFrameOption(frameArray, key, sessionKey, false, "SL");
        frameArray[0] = (byte) 0x41; // KOMENDA D
        frameArray[1] = (byte) 0x81; //129
        frameArray[offset++] = 0x00; // brak kolejnych rekordów
        offset++;
        addLength(frameArray, offset);
        frameArray[offset - 1] = calculateSum(frameArray, offset);
        return Arrays.copyOf(frameArray, offset);
    }

    /**
     * Returns at most 151 stored points of one sensor within startFrom..endAt, both in seconds.
     * The full history of a "name_inputType" key is cached, and the cache holds one key, so
     * switching sensors queries the database again. A 0x81 command clears the cache.
     */
    private ArrayList<LBSimpleData> getData(String name, LBReport report, int startFrom, int endAt) {
        String key = name + "_" + report.inputType;
        ArrayList<LBSimpleData> returnData = new ArrayList<>();
        if (cacheValues.get(key) == null) {
            DataDBHelper helper = new DataDBHelper(context);
            ArrayList<LBSimpleData> vals;
            if (report.deviceTypeName.contains("533")) {
                // LB-533 door inputs are numbered 4 and 5 in reports but 0 and 1 in storage, hence
                // input − 4.
                if (report.inputType == 10) {
                    vals = helper.getAllData(name, 0, report.inputType, report.input - 4);
                } else {
                    vals = helper.getAllData(name, 0, report.inputType, report.input);
                }
            } else {
                vals = helper.getAllData(name, 0, report.inputType, 0);
            }
            helper.close();
            cacheValues.put(key, vals);
        }
        ArrayList<LBSimpleData> vals = cacheValues.get(key);
        for (int j = 0, len = vals.size(); j < len; ++j) {
            LBSimpleData d = vals.get(j);
            if (d.timestamp >= startFrom && d.timestamp <= endAt) {
                returnData.add(d);
            }
            // The size is checked after adding, so the list can reach 151; createReportFrame uses
            // that extra item to detect overflow.
            if (returnData.size() > 150) {
                break;
            }
        }

        return returnData;
    }

    /**
     * Linear search over the devices loaded this cycle; null when the id is absent.
     */
    private LBDevice getDevice(int deviceId) {
        for (LBDevice d : devices) {
            if (d.deviceId == deviceId) return d;
        }
        return null;
    }

    /**
     * Maps model and deviceType to the LBX type code. Example: "LB-523" with deviceType 2 gives 3,
     * "LB-518" with 2 gives 6, "LB-533" always gives 6, and an unknown model or a null device
     * gives 0.
     */
    private int getLBXDeviceType(LBDevice device) {
        int returnValue = 0;
        if (device == null) {
            return returnValue;
        } else {
            switch (device.typeName) {
                case "LB-518":
                    switch (device.deviceType) {
                        case 0:
                            returnValue = 5;
                            break;
                        case 1:
                            returnValue = 4;
                            break;
                        default:
                            returnValue = 6;
                            break;
                    }
                    break;
                case "LB-523":
                    switch (device.deviceType) {
                        case 0:
                            returnValue = 2;
                            break;
                        case 1:
                            returnValue = 1;
                            break;
                        case 2:
                            returnValue = 3;
                            break;
                        default:
                            returnValue = 6;
                            break;
                    }
                    break;
                case "LB-533":
                    returnValue = 6;
                    break;
            }
            return returnValue;
        }
    }

    /**
     * Reply to 0x82: a record count byte followed by six-byte records (a four-byte shifted time
     * and a two-byte value, both big-endian). Unless force is set, points are read only once the
     * archive for the report's device has ended; before then the frame carries zero records.
     */
    private byte[] createReportFrame(byte[] frameArray, byte[] key, byte[] sessionKey, LBReport report, int startFrom, int endAt, boolean force) {
        int offset = 0;
        offset = this.preapareFrameOption(frameArray, key, sessionKey, false, "SL");
        frameArray[0] = (byte) 0x41; // KOMENDA D
        frameArray[1] = (byte) 0x82; //130

        ArrayList<LBSimpleData> vals = new ArrayList<>();

        if (storeDataService.isArchiveEnded(report.deviceId) || force) {
            vals = getData(report.name, report, startFrom, endAt);
        } else {
            logE("createReportFrame archive in progress");
        }
        int num = vals.size();
        // More than 150 points are flagged with a count of 0xFF and cut to 150. Example: 151
        // points send 0xFF and the first 150 records.
        if (num > 150) {
            offset = add1bValue(frameArray, offset, 0xff); // Nb. of Rec.
            num = 150;
        } else {
            offset = add1bValue(frameArray, offset, num); // Nb. of Rec.
        }
        LBSimpleData data = null;
        int n = 0;
        for (int i = 0; i < num; ++i) {
            data = vals.get(i);
            offset = add4bValue(frameArray, offset, data.timestamp - 1420070400); //Data 1
            offset = add2bValue(frameArray, offset, data.value); //Data 2
            n++;
        }
        // With no records, a second 0 byte follows the zero count.
        if (n == 0) {
            offset = add1bValue(frameArray, offset, 0); // Nb. of Rec.
        }
        offset++;
        addLength(frameArray, offset);
        frameArray[offset - 1] = calculateSum(frameArray, offset);
        logE((data == null ? "" : report.name + " ") + "createReportFrame ID: " + report.reportId + " Input: " + report.inputType + "/" + report.input + " " + offset + " " + n + "/" + num + " " + simpleDateFormat.format(startFrom * 1000L) + " - " + simpleDateFormat.format(endAt * 1000L));
        return Arrays.copyOf(frameArray, offset);
    }

    /**
     * Reply to 0x85. After the header come 15 type codes, 15 GUIDs, 23 words of packed input
     * types, 180 alarm thresholds and 12 bytes of input enable bits. Slots past the last device
     * are filled with zeros.
     */
    private byte[] createFrameConfig(byte[] frameArray, byte[] key, byte[] sessionKey) {
        int offset = 0;
        offset = this.preapareFrameOption(frameArray, key, sessionKey, false, "SL");
        logE("createFrameConfig " + offset + " devices " + devices.size());
        frameArray[0] = (byte) 0x41; // KOMENDA D
        frameArray[1] = (byte) 0x85; //133
        int i = 0;
        for (; i < devices.size(); i++) {
            LBDevice device = devices.get(i);
            offset = add1bValue(frameArray, offset, getLBXDeviceType(device));
        }
        for (; i < 15; i++) {
            offset = add1bValue(frameArray, offset, 0);
        }

        for (i = 0; i < devices.size(); i++) {
            LBDevice device = devices.get(i);
            offset = add4bValue(frameArray, offset, device.deviceId); // GUID
        }
        for (; i < 15; i++) {
            offset = add4bValue(frameArray, offset, 0); // GUID
        }

        // 92 nibbles fill 23 words; six per device covers 15 devices, with two spare.
        byte[] b = new byte[92];

        int k = 0;
        for (i = 0; i < devices.size(); i++) {
            LBDevice device = devices.get(i);
            // LB-533 inputs are four temperature channels (code 1) and two door channels (code
            // 0x0A); other models have one temperature input plus none, humidity (3) or door.
            if (device.typeName.contains("533")) {
                b[k++] = 0x01;
                b[k++] = 0x01;
                b[k++] = 0x01;
                b[k++] = 0x01;
                b[k++] = 0x0A;
                b[k++] = 0x0A;
            } else {
                b[k++] = 0x01;
                if (device.deviceType == 0) {
                    b[k++] = 0x00;
                }
                if (device.deviceType == 1) {
                    b[k++] = 0x03;
                }
                if (device.deviceType == 2) {
                    b[k++] = 0x0A;
                }
                b[k++] = 0x00;
                b[k++] = 0x00;
                b[k++] = 0x00;
                b[k++] = 0x00;
            }
        }

        // four 4-bit input types packed into each 16-bit value
        k = 0;
        for (i = 0; i < 23; i++) {
            offset = add2bValue(frameArray, offset, b[k] + (b[k + 1] << 4) + (b[k + 2] << 8) + (b[k + 3] << 12));
            k += 4;
        }

        // Twelve thresholds per device, matching the alarm bit layout of the current-data frame;
        // temperatures and humidity are in tenths, door thresholds are sent as stored.
        int[] cfg = new int[180];
        k = 0;
        for (i = 0; i < devices.size(); i++) {
            LBDevice device = devices.get(i);
            if (device.typeName.contains("533")) {
                for (int j = 0; j < 4; j++) {
                    cfg[k++] = (int) (device.alarmTemperatureLow[j] * 10);
                    cfg[k++] = (int) (device.alarmTemperatureHigh[j] * 10);
                }
                for (int j = 0; j < 2; j++) {
                    cfg[k++] = (int) (device.alarmDoor[j]);
                    cfg[k++] = (int) (device.alarmDoor[j]);
                }
            } else {
                cfg[k++] = (int) (device.alarmTemperatureLow[0] * 10);
                cfg[k++] = (int) (device.alarmTemperatureHigh[0] * 10);
                if (device.deviceType == 0) {
                    k++; //Alarm6
                    k++; //Alarm7
                }
                if (device.deviceType == 1) {
                    cfg[k++] = (int) (device.alarmHumidityLow * 10);
                    cfg[k++] = (int) (device.alarmHumidityHigh * 10);
                }
                if (device.deviceType == 2) {
                    cfg[k++] = (int) (device.alarmDoor[0]);
                    cfg[k++] = (int) (device.alarmDoor[0]);
                }
                k++; //Alarm10
                k++; //Alarm11
                k++; //Alarm12
                k++; //Alarm13
                k++; //Alarm14
                k++; //Alarm15
                k++; //Alarm16
                k++; //Alarm17
            }
        }

        int j = 0;
        // Each pass writes two big-endian values, so 90 passes emit all 180 entries, zeros
        // included.
        for (i = 0, j = 0; i < 90; i++) {
            offset = add2bValue(frameArray, offset, cfg[j++]);
            offset = add2bValue(frameArray, offset, cfg[j++]);
        }
        b = new byte[96];

        k = 0;
        for (i = 0; i < devices.size(); i++) {
            LBDevice device = devices.get(i);
            if (device.typeName.contains("533")) {
                // For LB-533, bits 0–3 of inputConfigs enable the temperature channels and bits
                // 4–5 the doors. Example: 0b110101 gives flags 1,0,1,0,1,1.
                for (int n = 0; n < 4; n++) b[k++] = (byte) ((device.inputConfigs >> n) & 0x01);
                for (int n = 0; n < 2; n++) b[k++] = (byte) ((device.inputConfigs >> (n + 4)) & 0x01);
            } else {
                b[k++] = 1;
                if (device.deviceType == 0) {
                    b[k++] = 0x00; //Device6
                }
                if (device.deviceType == 1) {
                    b[k++] = 0x01; //Device6
                }
                if (device.deviceType == 2) {
                    b[k++] = 0x01; //Device6
                }
                b[k++] = 0x00; //Device7
                b[k++] = 0x00; //Device10
                b[k++] = 0x00; //Device11
                b[k++] = 0x00; //Device12
            }
        }

        int n = 0;
        i = 0;
        // Packs flag i into bit i % 8 of each output byte, and a byte is emitted after every
        // eighth flag, so 96 flags give 12 bytes.
        while (i < b.length) {
            n = n + ((int) b[i] << i % 8);
            i++;
            if (i % 8 == 0) {
                frameArray[offset++] = (byte) n;
                n = 0;
            }
        }
        offset++;
        addLength(frameArray, offset);
        frameArray[offset - 1] = calculateSum(frameArray, offset);
        return Arrays.copyOf(frameArray, offset);
    }

    /**
     * Builds a reply whose second byte echoes the request command and whose body is a
     * zero-terminated cp1250 string.
     */
    private byte[] createTextFrame(int responseCode, byte[] frameArray, byte[] key, byte[] sessionKey, String text) {
        logE("createTextFrame " + responseCode + " --> " + text);
        int offset = 0;
        offset = this.preapareFrameOption(frameArray, key, sessionKey, false, "SL");
        frameArray[0] = (byte) 0x41; // KOMENDA D
        frameArray[1] = (byte) (responseCode & 0xFF);

        offset = addText(frameArray, offset, text);

        offset++;
        addLength(frameArray, offset);

        frameArray[offset - 1] = calculateSum(frameArray, offset);
        return Arrays.copyOf(frameArray, offset);
    }

    /**
     * Notifies the listener, stops the worker loop and closes the socket. A receive blocked on
     * that socket then fails and goes through getData's timeout path before the loop exits.
     */
    private void release() {
        logE("Release");
        if (callback != null) callback.serverReleased();
        isActive = false;
        if (serverSocket != null) {
            serverSocket.close();
        }
        serverSocket = null;
    }

    public void close() {
        logE("Close");
        release();
    }

    /**
     * Time in milliseconds of the last cycle start or received packet; 0 makes the next loop pass
     * start a cycle at once.
     */
    private long lastTimestamp = 0;

    private class UDPServerThread extends Thread {
        /**
         * Each pass first resolves the target, then either starts a cycle, waits for one packet,
         * or idles for 500 ms. Resolution failures restart the pass without sleeping.
         */
        public void run() {
            DatagramPacket packet = new DatagramPacket(frame, frame.length);
            while (isActive) {
                try {
                    if (ipAddress != null) {
                        if (inetAddress == null) {
                            inetAddress = InetAddress.getByName(ipAddress);
                        }
                    } else {
                        long nowTS = System.currentTimeMillis();
                        if (inetAddress == null || nowTS - ipDNSTimestamp > 300000) {
                            try {
                                if (urlAddress.contains("https://") || urlAddress.contains("http://")) {
                                    inetAddress = InetAddress.getByName(new URL(urlAddress).getHost());
                                } else {
                                    try {
                                        inetAddress = InetAddress.getByName(new URL("https://" + urlAddress).getHost());
                                    } catch (Exception ex) {
                                        try {
                                            inetAddress = InetAddress.getByName(new URL("http://" + urlAddress).getHost());
                                        } catch (Exception ex2) {
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                            // If no attempt has ever succeeded, inetAddress is null here, and the
                            // exception is caught below so the pass starts over. An older address
                            // is kept when a refresh fails.
                            String hostName = inetAddress.getHostAddress();
                            inetAddress = InetAddress.getByName(hostName);
                            ipDNSTimestamp = nowTS;
                        }
                    }
                } catch (Exception ex) {
                    continue;
                }
                try {
                    if (blockSending) continue;
                    // A cycle starts once lbxWakeUp seconds have passed and none is running.
                    // Example: with 60 the gap must reach 60000 ms.
                    if (System.currentTimeMillis() - lastTimestamp >= lbxWakeUp * 1000 && !isSending) {
                        DataDBHelper helper = new DataDBHelper(context);
                        devices = helper.getDevices(isBLE ? new String[]{"LB-518"} : new String[]{"LB-523", "LB-533"});
                        reports = helper.getReports(isBLE ? new String[]{"LB-518"} : new String[]{"LB-523", "LB-533"});
                        helper.close();
                        // Null keys make the header carry four fresh random key bytes.
                        sendData(createFrameActualData(frame, devices, values, null, null));
                        isSending = true;
                    }
                    if (isSending) {
                        // Blocks for up to the socket timeout and then handles one command; the
                        // loop repeats this until a handler clears isSending.
                        getData(packet);
                    }
                    if (!isSending) {
                        sleep(500);
                    }
                } catch (Exception ex) {
                    // An uncaught RuntimeException ends the worker thread, so any failure in
                    // building or handling a frame stops all later cycles.
                    throw new RuntimeException(ex);
                }
            }
            logE("SEND TO LBX ENDED");
        }

        /**
         * Binds the socket on the first send of a cycle. If binding fails, responseCommandError
         * resets the cycle, and the following receive on the null socket is handled like a
         * timeout. Send errors are only printed.
         */
        private void sendData(byte[] frame) {
            DatagramPacket udpPacket = new DatagramPacket(frame, frame.length, inetAddress, port);
            if (serverSocket == null) {
                try {
                    serverSocket = new DatagramSocket(port);
                    serverSocket.setSoTimeout(timeout);
                } catch (SocketException e) {
                    e.printStackTrace();
                    responseCommandError();
                }
            }
            if (serverSocket == null) return;
            try {
                serverSocket.send(udpPacket);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Receives one packet into the shared buffer and checks its length and checksum. It pulls
         * out the key and session key, then dispatches on the command byte. Returns false only on
         * timeout.
         */
        private boolean getData(DatagramPacket packet) {
            Arrays.fill(frame, (byte) 0x00);

            packet.setData(frame);
            try {
                serverSocket.receive(packet);
            } catch (Exception ex) {
                // On timeout, readings marked trySending are counted as sent, the thread pauses
                // five seconds, and the cycle ends. While ending, the first two timeouts force an
                // immediate new cycle and the third releases the server.
                logE("getData TIMEOUT");
                responseCommandSleep(true);
                isConnected = false;
                callback.statusLBXServer(isConnected, timestampLastConnection);
                if (isEnding) {
                    endingTrialCount++;
                    if (endingTrialCount < 3) {
                        lastTimestamp = 0;
                    }
                }
                if (isEnding && endingTrialCount >= 3) {
                    release();
                }
                return false;
            }
            if (isEnding) {
                lastTimestamp = 0;
            }
            timestampLastConnection = System.currentTimeMillis();
            isConnected = true;
            // Restarts the wake interval from this packet, so the next cycle begins lbxWakeUp
            // seconds after the last reply.
            lastTimestamp = System.currentTimeMillis();

            callback.statusLBXServer(isConnected, timestampLastConnection);

            int command = frame[1] & 0xFF;
            int size = LBData.twoBytesToInt(frame, 2, true);
            // A declared length of 0 or above 1024 is rejected, and the cycle ends through
            // responseCommandError.
            if (size < 1 || size > frame.length) {
                Arrays.fill(frame, (byte) 0x00);
                responseCommandError();
                logE("getData WRONG SIZE");
                return true;
            }
            byte[] array = Arrays.copyOf(frame, size);
            Arrays.fill(frame, (byte) 0x00);

            // The last byte must equal calculateSum over the preceding size − 1 bytes.
            if (calculateSum(array, size - 1) != array[size - 1]) {
                responseCommandError();
                logE("getData WRONG SUM");
                return true;
            }
            byte[] key = new byte[0];
            byte[] sessionKey = new byte[0];
            // Scans the whole frame for the first pairs 13,2 (two-byte session key) and 6,4
            // (four-byte key); a match near the end yields a copy padded with zeros. The keys are
            // echoed into the reply headers, except for 0x80.
            for (int i = 0, len = array.length - 1; i < len; i++) {
                byte b1 = array[i];
                byte b2 = array[i + 1];
                if (b1 == 13 && b2 == 2 && sessionKey.length == 0) {
                    sessionKey = Arrays.copyOfRange(array, i + 2, i + 2 + (b2 & 0xFF));
                }
                if (b1 == 6 && b2 == 4 && key.length == 0) {
                    key = Arrays.copyOfRange(array, i + 2, i + 2 + (b2 & 0xFF));
                }
            }
            logE("getData RECEIVE " + getCmdName(command));
            switch (command) {
                case 0x80:
                    responseCommandCurrentData(key, sessionKey);
                    break;
                case 0x81:
                    // A metadata request starts a new report pass, so cached history is dropped
                    // and read again from the database.
                    cacheValues.clear();
                    responseCommandMetadata(array, key, sessionKey);
                    break;
                case 0x82:
                    responseCommandData(array, key, sessionKey);
                    break;
                case 0x84:
                    callback.serverSleep();
                    // When ending, the server is released and the sleep handler skips its
                    // five-second pause.
                    if (isEnding) {
                        release();
                    }
                    responseCommandSleep(!isEnding);
                    break;
                case 0x83:
                    responseCommandSensorName(command, array, key, sessionKey);
                    break;
                case 0x85:
                    responseCommandConfig(key, sessionKey);
                    break;
                case 0x86:
                    responseCommandDeviceName(command, key, sessionKey);
                    break;
                default:
                    responseCommandError();
                    break;
            }
            return true;
        }

        /**
         * Reloads devices and reports and sends a fresh current-data frame with a new random key,
         * ignoring the received keys.
         */
        private void responseCommandCurrentData(byte[] key, byte[] session) {
            DataDBHelper helper = new DataDBHelper(context);
            devices = helper.getDevices(isBLE ? new String[]{"LB-518"} : new String[]{"LB-523", "LB-533"});
            reports = helper.getReports(isBLE ? new String[]{"LB-518"} : new String[]{"LB-523", "LB-533"});
            helper.close();
            sendData(createFrameActualData(frame, devices, values, null, null));
        }

        private void responseCommandMetadata(byte[] data, byte[] key, byte[] session) {
            Arrays.fill(frame, (byte) 0x00);
            if (data.length < 13) {
                responseCommandError();
                return;
            }
            // The last 13 bytes are the report id, start and end (four bytes each) followed by the
            // checksum. Example: a 20-byte frame has the id at bytes 7–10, the start at 11–14 and
            // the end at 15–18.
            int offset = data.length - 1;
            int reportId = LBData.fourBytesToInt(data, offset - 12);
            int startFrom = LBData.fourBytesToInt(data, offset - 8);
            int endAt = LBData.fourBytesToInt(data, offset - 4);
            startFrom += 1420070400;
            // An end of 0 means "until now".
            if (endAt == 0) {
                endAt = (int) (System.currentTimeMillis() / 1000);
            } else {
                endAt += 1420070400;
            }
            logE("responseCommandMetadata reportId: " + reportId + " Time: --> " + simpleDateFormat.format(new Date(startFrom * 1000L)) + " - " + simpleDateFormat.format(new Date(endAt * 1000L)));
            LBReport report = getLastReport(reportId);
            byte[] arrayToSend;
            if (report != null) {
                DataDBHelper helper = new DataDBHelper(context);
                // Moves the range inward to stored points: the first timestamp after the start and
                // the last before the end in the report's table.
                int startFromNext = helper.getFirstTimestampAfterTime(report.tableName, startFrom);
                int endAtPrevious = helper.getLastTimestampBeforeTime(report.tableName, endAt);
                helper.close();
                arrayToSend = createFrameMetadata(frame, key, session, report, startFromNext, endAtPrevious);
            } else {
                logE("responseCommandMetadata NO report with reportId: " + reportId);
                arrayToSend = createFrameMetadataEnd(frame, key, session);
            }
            sendData(arrayToSend);
        }

        /**
         * Same request layout as metadata, but the report id must match exactly and an end of 0 is
         * not replaced by the current time. An unknown id sends nothing, so the cycle waits until
         * the receive timeout.
         */
        private void responseCommandData(byte[] data, byte[] key, byte[] session) {
            Arrays.fill(frame, (byte) 0x00);
            if (data.length < 13) {
                responseCommandError();
                return;
            }
            int offset = data.length - 1;
            int reportId = LBData.fourBytesToInt(data, offset - 12);
            int startFrom = LBData.fourBytesToInt(data, offset - 8);
            int endAt = LBData.fourBytesToInt(data, offset - 4);
            startFrom += 1420070400;
            endAt += 1420070400;
            logE("responseCommandData data ID: " + reportId + " " + simpleDateFormat.format(new Date(startFrom * 1000L)) + " - " + simpleDateFormat.format(new Date(endAt * 1000L)));
            LBReport report = getReport(reportId);
            if (report != null) {
                byte[] arrayToSend = createReportFrame(frame, key, session, report, startFrom, endAt, false);
                sendData(arrayToSend);
            }
        }

        private void responseCommandConfig(byte[] key, byte[] session) {
            Arrays.fill(frame, (byte) 0x00);
            byte[] arrayToSend = createFrameConfig(frame, key, session);
            sendData(arrayToSend);
        }

        private void responseCommandSensorName(int command, byte[] data, byte[] key, byte[] session) {
            Arrays.fill(frame, (byte) 0x00);
            if (data.length < 2) {
                responseCommandError();
                return;
            }
            int offset = data.length - 1;
            // The sensor index is the byte before the checksum; an index past the loaded devices
            // returns an empty name.
            int id = data[offset - 1] & 0xFF;
            logE("responseCommandSensorName " + id + "/" + devices.size());
            String name = id < devices.size() ? devices.get(id).name : "";
            byte[] arrayToSend = createTextFrame(command, frame, key, session, name);
            sendData(arrayToSend);
        }

        /**
         * Ends the cycle without counting readings as sent, clearing trySending so the next frame
         * sends them again. lastTimestamp is left as is, so the next cycle waits a full interval.
         */
        private void responseCommandError() {
            Arrays.fill(frame, (byte) 0x00);
            for (int i = 0, len = values.size(); i < len; i++) {
                LBData data = values.values().toArray(new LBData[values.size()])[i];
                data.trySending = false;
            }
            logE("ERROR");
            isSending = false;
            if (serverSocket != null) {
                serverSocket.close();
            }
            serverSocket = null;
        }

        /**
         * Ends the cycle normally: every reading included in the frame becomes isSend, the socket
         * closes, and with wait the thread pauses five seconds before isSending is cleared.
         */
        private void responseCommandSleep(boolean wait) {
            Arrays.fill(frame, (byte) 0x00);
            for (int i = 0, len = values.size(); i < len; i++) {
                LBData data = values.values().toArray(new LBData[values.size()])[i];
                if (data.trySending) {
                    data.isSend = true;
                }
                data.trySending = false;
            }
            logE("SLEEP");
            if (serverSocket != null) {
                serverSocket.close();
            }
            serverSocket = null;
            if (wait) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            logE("SLEEP END");
            isSending = false;
        }

        /**
         * Replies with the name from settings or from the latest updateDeviceName.
         */
        private void responseCommandDeviceName(int command, byte[] key, byte[] session) {
            Arrays.fill(frame, (byte) 0x00);
            byte[] arrayToSend = createTextFrame(command, frame, key, session, deviceName);
            sendData(arrayToSend);
        }

    }

    /**
     * Log label for a command byte; codes outside 0x80–0x86 map to the error label.
     */
    private String getCmdName(int cmd) {
        String ret = "<<<CMD ERROR>>>";
        switch (cmd) {
            case 0x80:
                ret = "<<<CMD current data>>>";
                break;
            case 0x81:
                ret = "<<<CMD metadata>>>";
                break;
            case 0x82:
                ret = "<<<CMD data>>>";
                break;
            case 0x83:
                ret = "<<<CMD sensor name>>>";
                break;
            case 0x84:
                ret = "<<<CMD sleep>>>";
                break;
            case 0x85:
                ret = "<<<CMD config>>>";
                break;
            case 0x86:
                ret = "<<<CMD device name>>>";
                break;
        }
        return ret;
    }

    /**
     * Holds one entry, so getData keeps only the history of the last queried sensor.
     */
    private MaxSizeHashMap<String, ArrayList<LBSimpleData>> cacheValues = new MaxSizeHashMap<>(1);

    /**
     * A LinkedHashMap in insertion order that drops its oldest entry once it holds more than
     * maxSize. With maxSize 1, putting a second key evicts the first.
     */
    public class MaxSizeHashMap<K, V> extends LinkedHashMap<K, V> {
        private final int maxSize;

        public MaxSizeHashMap(int maxSize) {
            this.maxSize = maxSize;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            return size() > maxSize;
        }
    }

    /**
     * statusLBXServer and serverSleep are called on the worker thread; serverReleased runs on
     * whichever thread calls release.
     */
    public interface ServerLBXListener {
        void serverEnded();

        void serverSleep();

        void serverStartEnding();

        void serverReleased();

        void statusLBXServer(boolean isConnected, long lastTimeConnection);

        void serverManualSendError();
    }
}
