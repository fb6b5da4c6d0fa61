/*
 * Runs a background UDP exchange that pushes a current-data frame, built from the track's devices
 * and the latest sensor readings, to a configured host and port, then answers each command the
 * host sends back on the same socket until the host ends the session. The constructor stores
 * settings and starts UDPServerThread. That thread resolves the destination, decides from
 * lastTimestamp and lbxWakeUp when a push is due, and dispatches each received command byte to a
 * response method that builds a frame with a create...Frame builder and sends it through sendData.
 * The frame buffer, serverSocket, the values map and the isSending and startEnding flags are
 * shared between the thread and public methods such as setNewData, forceSend and close. Every
 * builder ends a frame by writing its length with addLength and storing the value of calculateSum
 * in the last byte.
 */
package pl.draterel.store_logger.manager;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Patterns;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import pl.draterel.store_logger.common.MMLogManager;
import pl.draterel.store_logger.model.LBData;
import pl.draterel.store_logger.model.LBDevice;
import pl.draterel.store_logger.model.LBSimpleData;
import pl.draterel.store_logger.model.LBTrack;

public class UDPLBXServerA extends UDPLBXServer {

	/**
	 * Loop condition of UDPServerThread; release sets it false, so the thread stops only after
	 * finishing its current pass.
	 */
	public boolean isActive = true;
	/**
	 * One 2048-byte buffer is used both to receive datagrams and to build every outgoing frame,
	 * and most builders zero it first, so getData copies the received bytes out before any
	 * response overwrites them.
	 */
	byte[] frame = new byte[2048];
	/**
	 * Wall-clock milliseconds of the last successful receive, reported with every statusLBXServer
	 * callback.
	 */
	private long timestampLastConnection = 0;
	private boolean isConnected = false;
	private boolean isEnding = false;
	/**
	 * Set by close() and consumed by responseCommandSleep, which then releases the socket and
	 * calls serverEnded.
	 */
	private boolean startEnding;
	/**
	 * Counts receive timeouts while isEnding is true; the third timeout releases the server.
	 */
	private int endingTrialCount = 0;

	/**
	 * Read timeout in milliseconds, applied when sendData creates the socket; getData treats a
	 * wait longer than this as a timeout.
	 */
	private int timeout = 10000;

	/**
	 * Created lazily in sendData and closed and nulled after an error, a sleep or a release, so
	 * the next send opens a fresh socket on the same local port.
	 */
	private DatagramSocket serverSocket = null;

	/**
	 * Reloaded from the database for the current track before each current-data frame, and indexed
	 * by later commands; device i owns channels 2i and 2i+1, so the list order defines the channel
	 * numbering.
	 */
	public ArrayList<LBDevice> devices;
	private ArrayList<LBTrack> tracks;
	/**
	 * Latest reading per sensor, keyed by LBData.number; createFrameActualData looks readings up
	 * by device.deviceId, so the two values must match for a reading to appear in a frame.
	 */
	private HashMap<Integer, LBData> values = new HashMap<>();
	private InetAddress inetAddress;
	/**
	 * Millisecond time of the last host-name resolution; used only when the address is not a
	 * literal IP.
	 */
	private long ipDNSTimestamp = 0;

	/**
	 * True from the push of a current-data frame until the session ends in a sleep or an error;
	 * while it is set, the thread only receives and does not start a new push.
	 */
	private boolean isSending = false;
	/**
	 * While true, the thread loop skips both sending and receiving for every pass.
	 */
	private boolean blockSending = false;
	private LBTrack track;

	private Context context;

	/**
	 * LinkedHashMap that drops its oldest entry whenever an insert takes its size above maxSize.
	 */
	public class MaxSizeHashMap<K, V> extends LinkedHashMap<K, V> {
		private final int maxSize;

		public MaxSizeHashMap(int maxSize) {
			this.maxSize = maxSize;
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
			// LinkedHashMap calls this after each put and removes the eldest entry when it returns
			// true, so with maxSize 1 putting a second key evicts the first.
			return size() > maxSize;
		}
	}

	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Holds the full reading list for a single "deviceId_valueType" key; a request for another
	 * channel evicts it and reloads from the database. It is cleared on each metadata command.
	 */
	private MaxSizeHashMap<String, ArrayList<LBSimpleData>> cacheValues = new MaxSizeHashMap<>(1);

	public ServerLBXListener callback;
	/**
	 * Millisecond time of the last push or received reply; setting it to 0 makes the next loop
	 * pass push at once.
	 */
	private long lastTimestamp = 0;
	private String ssid;
	private String deviceName;
	private int port;
	private String ipAddress;
	private String urlAddress;
	private Location location;
	private StoreDataService storeDataService;
	private boolean isBLE;

	/**
	 * Prefixes the class name and writes through MMLogManager; every log line here goes through
	 * it, not only errors.
	 */
	private static void logE(String message) {
		MMLogManager.writeLog("[" + UDPLBXServerA.class.getSimpleName() + "]" + message);
	}

	public UDPLBXServerA(Context context, LBTrack track, StoreDataService storeDataService, ServerLBXListener callback, SettingManager settingManager) {
		this.context = context;
		this.track = track;
		this.storeDataService = storeDataService;
		this.callback = callback;

		ssid = settingManager.ssid;
		proxyLogin = settingManager.proxyLogin;
		proxyPassword = settingManager.proxyPassword;
		deviceId = Integer.parseInt(settingManager.guid);
		deviceName = settingManager.name;

		String ipLBX = settingManager.ipLBX;
		int portLBX = Integer.parseInt(settingManager.portLBX);
		if (ipLBX != null && portLBX > 0) {
			port = portLBX;
			if (Patterns.IP_ADDRESS.matcher(ipLBX).matches()) ipAddress = ipLBX;
			else urlAddress = ipLBX;
			new UDPServerThread().start();
		}

		isBLE = true;
	}

	@Override
	public void updateDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	@Override
	public void setNewData(LBData data) {
		// Replaces any earlier reading stored under the same number.
		values.put(data.number, data);
	}

	@Override
	public void removeData(LBData data) {
		// A null argument is ignored.
		if (data != null) values.remove(data.number);
	}

	@Override
	public void setNewLocation(Location location) {
		this.location = location;
	}

	@Override
	public void forceSend(boolean manualSend) {
		this.manualSend = manualSend;
		if (manualSend) lbxWakeUp = 15;
		else lbxWakeUp = 60;
		this.lastTimestamp = 0;
	}

	/**
	 * Returns the first track, in list order, whose id is at least trackId, or null. For example,
	 * ids [3, 5, 8] with trackId 4 give track 5, and trackId 9 gives null, which makes the
	 * metadata reply an end frame. It needs tracks to be loaded, which happens on each
	 * current-data push.
	 */
	private LBTrack getLastTrack(int trackId) {
		int count = tracks.size();
		for (int j = 0 ; j < count; j++) {
			LBTrack track = tracks.get(j);
			if (track.id >= trackId) {
				return track;
			}
		}
		return null;
	}

	/**
	 * Exact-id lookup in the list loaded by the last current-data push; it returns null when no
	 * track matches.
	 */
	private LBTrack getTrack(int trackId) {
		int count = tracks.size();
		for (int j = 0; j < count; j++) {
			LBTrack track = tracks.get(j);
			if (track.id == trackId) {
				return track;
			}
		}
		return null;
	}

	/**
	 * The socket is bound to the same local port as the destination port and gets the read timeout
	 * when it is created. If creating it fails, the method returns without sending. A failure in
	 * send itself is only printed, so the thread then waits for a reply that is likely to time
	 * out.
	 */
	private void sendData(byte[] response) {
		DatagramPacket sendPacket = new DatagramPacket(response, response.length, inetAddress, port);
		if (serverSocket == null) {
			try {
				serverSocket = new DatagramSocket(port);
				serverSocket.setSoTimeout(this.timeout);
			} catch (SocketException e) {
				e.printStackTrace();
				// Nothing went out, so the values offered are not marked as sent.
				for (LBData data : values.values()) data.trySending = false;
			}
		}
		if (serverSocket == null) {
			return;
		}
		try {
			serverSocket.send(sendPacket);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class UDPServerThread extends Thread {

		@Override
		public void run() {
			// One packet object is reused for every receive; getData resets its buffer to frame
			// before each read.
			DatagramPacket datagramPacket = new DatagramPacket(frame, frame.length);
			while (isActive) {
				try {
					// A literal IP is resolved once. A host name is resolved again when there is
					// no address yet or the last lookup is more than five minutes old.
					if (ipAddress != null) {
						if (inetAddress == null) {
							inetAddress = InetAddress.getByName(ipAddress);
						}
					} else {
						long currentTimestamp = System.currentTimeMillis();
						// resolve the host again every 5 minutes
						if (inetAddress == null || (currentTimestamp - ipDNSTimestamp) > (5 * 60 * 1000)) {
							try {
								if (!urlAddress.contains("https://")) {
									URL url = new URL("https://" + urlAddress);
									inetAddress = InetAddress.getByName(url.getHost());
								} else {
									URL url = new URL(urlAddress);
									inetAddress = InetAddress.getByName(url.getHost());
								}
							} catch (Exception e) {
								if (!urlAddress.contains("http://") && !urlAddress.contains("https://")) {
									URL url = new URL("http://" + urlAddress);
									inetAddress = InetAddress.getByName(url.getHost());
								} else {
									URL url = new URL(urlAddress);
									inetAddress = InetAddress.getByName(url.getHost());
								}
							}
							// The resolved address is turned into its numeric form and looked up
							// again, so inetAddress holds an address built from the literal IP
							// string.
							String ip = inetAddress.getHostAddress();
							inetAddress = InetAddress.getByName(ip);
							ipDNSTimestamp = currentTimestamp;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A failed resolution skips sending and receiving and starts the next attempt
					// at once, without the 500 ms pause.
					continue;
				}
				try {
					if (blockSending) continue;
					long timestampDeltaLast = System.currentTimeMillis() - lastTimestamp;
					// A push is due when no session is running and lbxWakeUp seconds have passed
					// since lastTimestamp. For example, with lbxWakeUp 60 and the last contact 61
					// s ago, 61000 >= 60000 and a frame is sent. Setting isSending afterwards
					// keeps later passes in receive mode.
					if (!isSending && timestampDeltaLast >= ((lbxWakeUp * 1000))) {
						DataDBHelper dataDBHelper = new DataDBHelper(context);
						if (track != null) devices = dataDBHelper.getDevices(track.id);
						else devices = new ArrayList<>();
						tracks = dataDBHelper.getTracks(null);
						dataDBHelper.close();
						byte[] response = createFrameActualData(frame, devices, values, null, null);
						sendData(response);
						isSending = true;
					}
					if (isSending) {
						// Each receive blocks for up to the socket timeout.
						getData(datagramPacket);
					}
					if (!isSending) {
						// The thread pauses 500 ms only when idle, polling the wake-up timer.
						sleep(500);
					}
				} catch (Exception e) {
					logE(e.toString());
				}
			}
		}

		/**
		 * Receives one datagram, handles a timeout, validates the frame and dispatches the
		 * command. It returns false on a timeout and true otherwise; run ignores the result.
		 */
		private boolean getData(DatagramPacket datagramPacket) {
			Arrays.fill(frame, (byte) 0);
			datagramPacket.setData(frame);
			try {
				serverSocket.receive(datagramPacket);
			} catch (Exception e) {
				logE("getData TIMEOUT");
				if (manualSend) {
					// The post-increment tests the old count, so the timeout that finds
					// manualSendCount already at 3 releases the server and reports
					// serverManualSendError.
					if (manualSendCount++ >= 3) {
						release();
						callback.serverManualSendError();
						return false;
					}
				}
				// Any other timeout ends the session. responseCommandSleep(true) closes the
				// socket, waits 5 s and clears isSending. It also marks values that were offered
				// as sent.
				responseCommandSleep(true);
				isConnected = false;
				callback.statusLBXServer(isConnected, timestampLastConnection);
				// While ending, the first two timeouts zero lastTimestamp so the push is retried
				// at once.
				if (isEnding) {
					endingTrialCount++;
					if (endingTrialCount < 3) {
						lastTimestamp = 0;
					}
				}
				if (isEnding && endingTrialCount >= 3) {
					release();
					return false;
				}
				return false;
			}
			if (isEnding) {
				lastTimestamp = 0;
			}

			// Both timestamps are refreshed on every successful receive, so the wake-up interval
			// counts from the last contact with the host.
			timestampLastConnection = System.currentTimeMillis();
			lastTimestamp = System.currentTimeMillis();
			isConnected = true;
			callback.statusLBXServer(isConnected, timestampLastConnection);

			// Byte 1 holds the command, bytes 2 and 3 the total length, and the last byte the
			// checksum. A length outside 2..2048 gets an error reply, which drops the session.
			int cmd = frame[1] & 0xFF;
			int length = LBData.twoBytesToInt(frame, 2, true);
			if (length < 2 || length > frame.length) {
				Arrays.fill(frame, (byte) 0);
				responseCommandError();
				logE("getData WRONG LENGTH " + length);
				return true;
			}
			// The frame is copied out before frame is zeroed, because the response builders reuse
			// frame.
			byte[] data = Arrays.copyOf(frame, length);
			Arrays.fill(frame, (byte) 0);
			// The sum of the first length-1 bytes must equal the last byte. For example, with
			// length 20 the sum over data[0..18] is compared with data[19].
			if (!(calculateSum(data, length -1)== data[length-1])) {
				responseCommandError();
				logE("getData WRONG SUM");
				return true;
			}

			// The scan keeps the first tag with id 13 and length 2, and the first with id 6 and
			// length 4, copying their 2 or 4 value bytes. Each stays empty when not found. Both
			// are passed to every response builder through preapareFrameOption.
			byte[] tagi11 = new byte[0];
			byte[] tagi19 = new byte[0];
			for (int i = 0; i < (data.length - 1); i++) {
				byte tagId = data[i];
				byte tagLen = data[i + 1];
				if (tagId == 13 && tagLen == 2) {
					if (tagi11.length == 0) {
						tagi11 = Arrays.copyOfRange(data, i + 2, i + 2 + (tagLen & 0xFF));
					}
				}
				if (tagId == 6 && tagLen == 4) {
					if (tagi19.length == 0) {
						tagi19 = Arrays.copyOfRange(data, i + 2, i + 2 + (tagLen & 0xFF));
					}
				}
			}

			logE("[ACTION] RECEIVE " + getCmdName(cmd));

			// Each command byte has one handler; an unknown byte gets responseCommandError, which
			// ends the session.
			if (cmd == 0x80) { // 128 aktualne dane
				responseCommandCurrentData(tagi19, tagi11);

			} else if (cmd == 0x81) { // 129 metadata
				// A metadata request clears the reading cache, so the following data requests
				// reload from the database.
				cacheValues.clear();
				responseCommandMetadata(data, tagi19, tagi11);

			} else if (cmd == 0x82) { //130
				responseCommandSensorsName(cmd, data, tagi19, tagi11);
			} else if (cmd == 0x83) { //131 dane
				responseCommandData(data, tagi19, tagi11);

			} else if (cmd == 0x84) { //132 konfiguracja
				responseCommandSensorName(cmd, data, tagi19, tagi11);

			} else if (cmd == 0x85) { //133 odeslano dane do serwera
				// When ending, the server is released before the sleep handling, and
				// responseCommandSleep(false) skips the 5-second wait.
				callback.serverSleep();
				if (isEnding) release();
				responseCommandSleep(!isEnding);
			} else if (cmd == 0x86) { //134 konfiguracja
				responseCommandConfig(tagi19, tagi11);
			} else if (cmd == 0x87) { //135 device name
				responseCommandDeviceName(cmd, tagi19, tagi11);
			} else if (cmd == 0x88) {
				responseCommandSSID(cmd, tagi19, tagi11);
			} else if (cmd == 0x89) {
				responseCommandTrackName(cmd, tagi19, tagi11);
			} else if (cmd == 0x8a) {
				responseCommandCarName(cmd, tagi19, tagi11);
			} else if (cmd == 0x8b) {
				responseCommandGPSData(data, tagi19, tagi11);

			} else {
				responseCommandError();
			}
			return true;
		}

		/**
		 * Reloads devices and tracks and sends the current-data frame again, this time with the
		 * host's tags included.
		 */
		private void responseCommandCurrentData(byte[] tagi19, byte[] tagi11) {
			DataDBHelper dataDBHelper = new DataDBHelper(context);
			if (track != null) devices = dataDBHelper.getDevices(track.id);
			else devices = new ArrayList<>();
			tracks = dataDBHelper.getTracks(null);
			dataDBHelper.close();

			byte[] response = createFrameActualData(frame, devices, values, tagi19, tagi11);
			sendData(response);
		}

		/**
		 * The request fields are read backwards from the checksum, so extra bytes before them,
		 * such as tags, do not shift them. For example, with length 30 the offset is 17: track id
		 * at 17-20, start at 21-24, end at 25-28, sum at 29. A frame shorter than 13 bytes gets an
		 * error reply.
		 */
		private void responseCommandMetadata(byte[] data, byte[] tagi19, byte[] tagi11) {
			Arrays.fill(frame, (byte) 0);
			//4 bytes - last trackId
			//4 bytes - time start
			//4 bytes - time end
			//1 byte - sum
			int offset = data.length - 1 - 4 - 4 - 4;
			if (offset < 0) {
				responseCommandError();
				return;
			}
			int trackId = LBData.fourBytesToInt(data, offset);
			int timeStart = LBData.fourBytesToInt(data, offset + 4);
			int timeEnd = LBData.fourBytesToInt(data, offset + 8);
			timeStart += 1420070400;
			timeEnd += 1420070400;

			byte[] response;
			// When no track has an id at least as large as the requested one, a short end frame is
			// sent instead of track metadata.
			LBTrack lastTrackWithoutEnd = getLastTrack(trackId);
			if (lastTrackWithoutEnd != null) {
				logE("[ACTION] SEND responseCommandMetadata trackId: " + lastTrackWithoutEnd.id + " Time: --> " + simpleDateFormat.format(new Date(timeStart * 1000L)) + " - " + simpleDateFormat.format(new Date(timeEnd * 1000L)));
				DataDBHelper dataDB = new DataDBHelper(context);
				ArrayList<LBDevice> devices = dataDB.getDevices(lastTrackWithoutEnd.id);
				dataDB.close();
				response = createFrameMetadata(frame, tagi19, tagi11, lastTrackWithoutEnd, devices);
			} else {
				logE("responseCommandMetadata NO report with trackId: " + trackId);
				response = createFrameMetadataEnd(frame, tagi19, tagi11);
			}

			sendData(response);
		}

		/**
		 * The 14 request bytes are read backwards from the checksum. For example, with length 40
		 * the offset is 26: track id at 26-29, channel at 30, start at 31-34, end at 35-38, sum at
		 * 39.
		 */
		private void responseCommandData(byte[] data, byte[] tagi19, byte[] tagi11) {
			Arrays.fill(frame, (byte) 0);
			//4 bytes - last trackId
			//1 byte - channel number
			//4 bytes - time start
			//4 bytes - time end
			//1 byte - sum
			int offset = data.length - 1 - 4 - 4 - 1 - 4;
			if (offset < 0) {
				responseCommandError();
				return;
			}
			int trackId = LBData.fourBytesToInt(data, offset);
			int input = data[offset + 4] & 0xFF;
			int startTime = LBData.fourBytesToInt(data, offset + 5);
			int endTime = LBData.fourBytesToInt(data, offset + 9);
			startTime += 1420070400;
			// an end time of 0 means "until now"
			if (endTime == 0) endTime = (int) (System.currentTimeMillis() / 1000);
			else endTime += 1420070400;
			logE("[ACTION] SEND responseCommandData data ID: " + trackId + " input " + input + " " + simpleDateFormat.format(new Date(startTime * 1000L)) + " - " + simpleDateFormat.format(new Date(endTime * 1000L)));

			// The start is clamped to the track start. The end is clamped to the track end only
			// when the track end is after its start. For example, track 1000..2000 with a request
			// for 500..3000 gives 1000..2000, while a track whose start equals its end keeps the
			// requested end. For an unknown track nothing is sent.
			LBTrack track = getTrack(trackId);
			if (track != null) {
				if (startTime < track.timestampStart) startTime = track.timestampStart;
				if (track.timestampStart < track.timestampEnd) {
					if (endTime > track.timestampEnd) endTime = track.timestampEnd;
				}
				byte[] response = createReportFrame(frame, tagi19, tagi11, track, input, startTime, endTime, false);
				sendData(response);
			}
		}

		private void responseCommandConfig(byte[] tagi19, byte[] tagi11) {
			Arrays.fill(frame, (byte) 0);
			byte[] response = createFrameConfig(frame, tagi19, tagi11);
			sendData(response);
			logE("[ACTION] SEND responseCommandConfig");
		}

		/**
		 * The byte before the checksum is a sensor index into devices from the last load. An
		 * out-of-range index sends an empty name.
		 */
		private void responseCommandSensorName(int cmd, byte[] data, byte[] tagi19, byte[] tagi11) {
			Arrays.fill(frame, (byte) 0);
			//1 byte - nr sensor
			//1 byte - sum
			int offset = data.length - 1 - 1;
			if (offset < 0) {
				responseCommandError();
				return;
			}
			int input = data[offset] & 0xFF;
			logE("[ACTION] SEND responseCommandSensorName " + input + "/" + devices.size());
			String name = "";
			if (input < devices.size()) {
				name = devices.get(input).name;
			}
			byte[] response = createTextFrame(cmd, frame, tagi19, tagi11, name);
			sendData(response);
		}

		/**
		 * The four bytes before the checksum name a track. That track's devices are read fresh
		 * from the database; for an unknown track nothing is sent.
		 */
		private void responseCommandSensorsName(int cmd, byte[] data, byte[] tagi19, byte[] tagi11) {
			Arrays.fill(frame, (byte) 0);
			//4 bytes - last trackId
			//1 byte - sum
			int offset = data.length - 1 - 4;
			if (offset < 0) {
				responseCommandError();
				return;
			}
			int trackId = LBData.fourBytesToInt(data, offset);

			LBTrack track = getTrack(trackId);
			if (track != null) {
				DataDBHelper dataDBHelper = new DataDBHelper(context);
				ArrayList<LBDevice> deviceList = dataDBHelper.getDevices(track.id);
				dataDBHelper.close();
				byte[] response = createFrameSensorsName(frame, tagi19, tagi11, deviceList);
				sendData(response);
				logE("[ACTION] SEND responseCommandSensorsName " + trackId);
			} else {
				logE("[ACTION] EMPTY responseCommandSensorsName trackId " + trackId);
			}
		}

		/**
		 * Clears trySending on every value so none is marked as sent, closes the socket and clears
		 * isSending. lastTimestamp keeps the receive time, so the next push waits a full wake-up
		 * interval.
		 */
		private void responseCommandError() {
			Arrays.fill(frame, (byte) 0);
			int dataSize = values.size();
			for (int i = 0; i < dataSize; ++i) {
				LBData data = (LBData) values.values().toArray()[i];
				data.trySending = false;
			}
			logE("ERROR");
			isSending = false;
			if (serverSocket != null) serverSocket.close();
			serverSocket = null;
		}

		/**
		 * Values offered in this session (trySending) are marked isSend before the socket is
		 * closed. The wait runs on the worker thread, so nothing is received or sent during it.
		 */
		private void responseCommandSleep(boolean waiting) {
			Arrays.fill(frame, (byte) 0);
			int dataSize = values.size();
			for (int i = 0; i < dataSize; ++i) {
				LBData data = (LBData) values.values().toArray()[i];
				if (data.trySending) data.isSend = true;
				data.trySending = false;
			}
			if (serverSocket != null) {
				serverSocket.close();
			}
			serverSocket = null;
			if (waiting) try {
				sleep(5 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			isSending = false;
			// A close() requested earlier completes here: the server is released and serverEnded
			// is reported.
			if (startEnding) {
				startEnding = false;
				if (callback != null) {
					release();
					callback.serverEnded();
				}
			}
		}

		private void responseCommandDeviceName(int cmd, byte[] tagi19, byte[] tagi11) {
			Arrays.fill(frame, (byte) 0);
			byte[] response = createTextFrame(cmd, frame, tagi19, tagi11, deviceName);
			sendData(response);
			logE("[ACTION] SEND responseCommandDeviceName");
		}

		private void responseCommandSSID(int cmd, byte[] tagi19, byte[] tagi11) {
			Arrays.fill(frame, (byte) 0);
			byte[] response = createTextFrame(cmd, frame, tagi19, tagi11, "");
			sendData(response);
			logE("[ACTION] SEND responseCommandSSID");
		}

		private void responseCommandTrackName(int cmd, byte[] tagi19, byte[] tagi11) {
			Arrays.fill(frame, (byte) 0);
			// Sends the current track's userTrackId as text, echoing the command byte.
			byte[] response = createTextFrame(cmd, frame, tagi19, tagi11, track.userTrackId);
			sendData(response);
			logE("[ACTION] SEND responseCommandTrackName");
		}

		private void responseCommandCarName(int cmd, byte[] tagi19, byte[] tagi11) {
			Arrays.fill(frame, (byte) 0);
			// Sends the current track's userCarId as text, echoing the command byte.
			byte[] response = createTextFrame(cmd, frame, tagi19, tagi11, track.userCarId);
			sendData(response);
			logE("[ACTION] SEND responseCommandCarName");
		}

		/**
		 * The track id is only logged; the query uses only the time window. An end value of 0
		 * means "now". The window is converted to milliseconds in long arithmetic and back to
		 * seconds for the query.
		 */
		private void responseCommandGPSData(byte[] data, byte[] tagi19, byte[] tagi11) {
			int offset = data.length - 1 - 4 - 4 - 4;
			if (offset < 0) {
				responseCommandError();
				return;
			}
			int trackId = LBData.fourBytesToInt(data, offset);
			int startDateStorage = LBData.fourBytesToInt(data, offset + 4);
			int endDateStorage = LBData.fourBytesToInt(data, offset + 8);
			long startDate = ((long) startDateStorage + 1420070400L) * 1000L;
			long endDate = ((long) endDateStorage + 1420070400L) * 1000L;
			if (endDateStorage == 0) endDate = System.currentTimeMillis();
			DataDBHelper dataDBHelper = new DataDBHelper(context);
			ArrayList<Location> gpsData = dataDBHelper.getGPSTrack(((int) (startDate / 1000L)), ((int) (endDate / 1000L)));
			dataDBHelper.close();
			logE("responseCommandGPSData ID: " + trackId + " --> " + simpleDateFormat.format(new Date(startDate)) + " - " + simpleDateFormat.format(new Date(endDate)) + " Count: " + gpsData.size());
			byte[] response = createReportGPSFrame(frame, tagi19, tagi11, gpsData);
			sendData(response);

		}
	}

	@Override
	public void close() {
		// Pushes a current-data frame from the caller's thread and sets isSending, so the worker
		// switches to receiving. The session then ends in responseCommandSleep, which releases the
		// server and calls serverEnded. serverStartEnding is reported only outside manual mode.
		this.startEnding = true;
		DataDBHelper dataDBHelper = new DataDBHelper(context);
		if (track != null) devices = dataDBHelper.getDevices(track.id);
		else devices = new ArrayList<>();
		tracks = dataDBHelper.getTracks(null);
		dataDBHelper.close();
		byte[] response = createFrameActualData(frame, devices, values, null, null);
		sendData(response);
		isSending = true;
		if (callback != null) {
			if (!manualSend) callback.serverStartEnding();
		}
	}

	// Timestamps in frames are sent as seconds since 2015-01-01 00:00:00 UTC (1420070400).
	private byte[] createFrameActualData(byte[] frame, ArrayList<LBDevice> devices, HashMap<Integer, LBData> values, byte[] tagi19, byte[] tagi11) {
		int counter = 0;
		String rs = "";
		int reportId = 0;
		if (track != null) reportId = track.id;
		logE("createFrameActualData trackId: " + reportId + " ---> " + StoreDataService.configId + "/" + StoreDataService.logVersion + "/" + StoreDataService.reportId);

		int offset = preapareFrameOption(frame, tagi19, tagi11, ((!TextUtils.isEmpty(this.proxyLogin) && !TextUtils.isEmpty(this.proxyPassword))), "TLB");
		// The shared buffer is zeroed after the header, so any field not written, such as location
		// when none is known, goes out as zero.
		for (int i = offset; i < frame.length; ++i) {
			frame[i] = 0;
		}

		// Alarm bits fill a word four sensors at a time and are written when a reaches 4. For
		// example, with 6 sensors, sensors 0-3 go to word 0 inside the loop and sensors 4-5 go to
		// word 1 after it.
		int devCount = devices.size();
		// alarm flags: 4 sensors per word, words start at index 0
		int a1 = 0;
		int a2 = 0;
		int a = 0;
		// missing data flags: 2 bits per sensor, 4 sensors per word, words start at index 8
		int e1 = 8;
		int e2 = 0;
		int e = 0;
		for (int i = 0; i < devCount; ++i) {
			if (a == 0) a2 = 0;
			if (e == 0) e2 = 0;
			LBDevice device = devices.get(i);
			LBData data = values.get(device.deviceId);

			if (data == null) {
				++a;
				if (a == 4) {
					++a1;
					setTwoBytes(frame, offset, a1 - 1, a2);
					rs = Integer.toString(a2, 2);
					logE("A" + a1 + " " + rs);
					a = 0;
				}
				// A sensor without a reading sets both of its bits in the missing-data word. For
				// example, the third sensor in a word (e = 4) sets bits 4 and 5, which is 0x30. A
				// word is written to 8, 9 and so on whenever e reaches 8.
				e2 |= 1 << e | 1 << e + 1;
				++e;
				++e;
				if (e == 8) {
					++e1;
					setTwoBytes(frame, offset, e1 - 1, e2);
					rs = Integer.toString(e2, 2);
					logE("E" + e1 + " " + rs);
					e = 0;
				}
			} else {
				// Only the first element of each alarm array is used.
				int tl = data.alarmTLow[0] ? 1 : 0;
				int th = data.alarmTHigh[0] ? 1 : 0;
				int hl = data.alarmHLow ? 1 : 0;
				int hh = data.alarmHHigh ? 1 : 0;
				int der = data.alarmDoorOpenLong[0] ? 1 : 0;
				// Each sensor takes 4 bits at a*4: bit 0 for low temperature, bit 1 for high
				// temperature, and bits 2-3 for door or humidity. For example, a high-temperature
				// alarm at a = 2 sets bit 9 (0x200).
				a2 |= tl << (a * 4);
				a2 |= th << (a * 4) + 1;
				// deviceType: 0 temperature, 1 temperature + humidity, 2 temperature + door
				if (data.deviceType == 2) {
					a2 |= der << (a * 4) + 2;
				}
				if (data.deviceType == 1) {
					a2 |= hl << (a * 4) + 2;
					a2 |= hh << (a * 4) + 3;
				}
				++a;
				if (a == 4) {
					++a1;
					setTwoBytes(frame, offset, a1 - 1, a2);
					rs = Integer.toString(a2, 2);
					logE("A" + a1 + " " + rs);
					a = 0;
				}
				++e;
				++e;
				if (e == 8) {
					++e1;
					setTwoBytes(frame, offset, e1 - 1, e2);
					rs = Integer.toString(e2, 2);
					logE("E" + e1 + " " + rs);
					e = 0;
				}
				// Values are sent times 10 and truncated, so 23.47 becomes 234.
				int t = (int) (data.currentValue[0] * 10.0f);
				if (t == 0) {
					t = 0;
				}
				setTwoBytes(frame, offset, 16 + i * 2, t);
				if (data.deviceType == 2) {
					setTwoBytes(frame, offset, 16 + i * 2 + 1, data.doorCurrent[0]);
				}
				if (data.deviceType == 1) {
					setTwoBytes(frame, offset, 16 + i * 2 + 1, (int) (data.humidity * 10.0f));
				}
			}
		}

		// Writes a partly filled word left over from the loop.
		if (a != 0) {
			setTwoBytes(frame, offset, a1, a2);
			rs = Integer.toString(a2, 2);
			logE("A" + a1 + " " + rs);
		}

		if (e != 0) {
			setTwoBytes(frame, offset, e1, e2);
			rs = Integer.toString(e2, 2);
			logE("E" + e1 + " " + rs);
		}

		final int MESSAGE_DATA_COUNT = 120;
		setTwoBytes(frame, offset, 76, lbxWakeUp);
		int actualTimestamp = (int) (System.currentTimeMillis() / 1000);
		setFourBytes(frame, offset, 77, actualTimestamp - 1420070400);
		setTwoBytes(frame, offset, 79, StoreDataService.configId);
		setFourBytes(frame, offset, 80, reportId);
		setTwoBytes(frame, offset, 82, StoreDataService.logVersion);
		setTwoBytes(frame, offset, 83, StoreDataService.reportId);
		if (location != null) {
			setFourBytes(frame, offset, 84, Float.floatToRawIntBits((float) location.getLatitude()));
			setFourBytes(frame, offset, 86, Float.floatToRawIntBits((float) location.getLongitude()));
		}
		int trackGpsDistance = 0;
		if (track != null) trackGpsDistance = track.gpsDistance;
		setFourBytes(frame, offset, 88, trackGpsDistance);

		// Each history entry is three words: seconds before now, channel (2i or 2i+1) and value.
		// At most 120 entries are shared among the sensors, and each sensor fetches max(3,
		// 120/devCount) rows. For example, 8 devices give 15 rows each.
		int dataItems = MESSAGE_DATA_COUNT;
		int dataOffset = 91;
		int dataFilledCount = 0;
		for (int i = 0; i < devCount; ++i) {
			LBDevice device = devices.get(i);
			LBData data = values.get(device.deviceId);
			if (data == null) continue;
			int maxSpace = dataItems / devCount;
			int limit = Math.max(3, maxSpace);
			data.trySending = true;
			DataDBHelper dataDBHelper = new DataDBHelper(context);
			ArrayList<LBSimpleData> valuesT = dataDBHelper.getLastData(data.name, data.number, 1, 0, limit, track.timestampStart, (int) (System.currentTimeMillis() / 1000));
			ArrayList<LBSimpleData> valuesH = null;
			if (device.deviceType != 0) {
				// The second series uses value type 3 for humidity sensors and 10 for door
				// sensors, the same mapping createReportFrame uses for odd channels.
				int valueType = device.deviceType == 1 ? 3 : 10;
				valuesH = dataDBHelper.getLastData(data.name, data.number, valueType, 0, limit, track.timestampStart, (int) (System.currentTimeMillis() / 1000));
			}
			dataDBHelper.close();

			int limitElement = 0;
			int valuesCount = valuesT.size();
			for (int j = 0; j < valuesCount; ++j) {
				LBSimpleData object = valuesT.get(j);
				long ts = object.timestamp;
				int val = object.value;

				int tsDelta = (int) (actualTimestamp - ts);
				setTwoBytes(frame, offset, dataOffset + dataFilledCount * 3, tsDelta);
				setTwoBytes(frame, offset, dataOffset + dataFilledCount * 3 + 1, i * 2);
				setTwoBytes(frame, offset, dataOffset + dataFilledCount * 3 + 2, val);
				++dataFilledCount;
				++limitElement;

				// The j-th second-series reading follows the j-th temperature reading, and door
				// values are divided by 10.
				if (valuesH != null && j < valuesH.size()) {
					object = valuesH.get(j);
					ts = object.timestamp;
					val = (int) object.value;
					if (device.deviceType == 2) {
						val = val / 10;
					}

					tsDelta = (int) (actualTimestamp - ts);
					setTwoBytes(frame, offset, dataOffset + dataFilledCount * 3, tsDelta);
					setTwoBytes(frame, offset, dataOffset + dataFilledCount * 3 + 1, i * 2 + 1);
					setTwoBytes(frame, offset, dataOffset + dataFilledCount * 3 + 2, (int) val);
					++counter;
					++dataFilledCount;
					++limitElement;
				}
				++counter;
				// limitElement counts both series, so with maxSpace 15 a two-series sensor stops
				// after 8 temperature rows (16 entries).
				if (limitElement >= maxSpace) break;
				if (counter == dataItems) {
					break;
				}
			}
			if (counter == dataItems) break;
		}
		DataDBHelper dataDBHelper = new DataDBHelper(context);
		ArrayList<Location> gpsList = new ArrayList<>();
		// Without a track no GPS points are sent. If history filled all 120 entries, 2 points are
		// requested; otherwise 5 + remaining/4. For example, with counter at 40 the limit is 5 +
		// 20 = 25.
		if (this.track != null) {
			int gps = 2;
			int limit;
			if (counter == dataItems) {
				limit = gps;
			} else {
				limit = 5 + ((dataItems - counter) / 4);
			}
			gpsList = dataDBHelper.getLimitedGPSTrack(limit, this.track.timestampStart);
		}
		dataDBHelper.close();

		int gpsCount = gpsList.size();
		// GPS entries follow the history at six words each: time delta, 0xffff in the channel
		// slot, then latitude and longitude as float bits.
		int offsetGPS = dataOffset + dataFilledCount * 3;
		int gpsFilledCount = 0;
		for (int i = 0; i < gpsCount; ++i) {
			Location gps = gpsList.get(i);
			int tsDelta = (int) (actualTimestamp - (gps.getTime() / 1000));
			setTwoBytes(frame, offset, offsetGPS + gpsFilledCount * 6, tsDelta);
			setTwoBytes(frame, offset, offsetGPS + gpsFilledCount * 6 + 1, 0xffff);
			setFourBytes(frame, offset, offsetGPS + gpsFilledCount * 6 + 2, Float.floatToRawIntBits((float) gps.getLatitude()));
			setFourBytes(frame, offset, offsetGPS + gpsFilledCount * 6 + 4, Float.floatToRawIntBits((float) gps.getLongitude()));
			++gpsFilledCount;
			++counter;
		}

		// Word 90 holds the total of history and GPS entries.
		setTwoBytes(frame, offset, 90, counter);

		offset = offset + 932;
		int length = offset + 1;
		addLength(frame, length);
		byte sum = calculateSum(frame, length);
		frame[length - 1] = sum;
		return Arrays.copyOf(frame, length);

	}

	/**
	 * Overrides header bytes 0-1 with command 0x81 and appends the fields in order, each add* call
	 * returning the next offset: track id, two texts, 30 type bytes, 30 device ids, 15 option
	 * words, 30 groups of four threshold words, then the track status, times and distance.
	 * Sections are padded to 30 sensors.
	 */
	private byte[] createFrameMetadata(byte[] frame, byte[] tagi19, byte[] tagi11, LBTrack track, ArrayList<LBDevice> devices) {

		int offset = preapareFrameOption(frame, tagi19, tagi11, false, "TLB");

		frame[0] = 0x41;
		frame[1] = (byte) 0x81;

		offset = add4bValue(frame, offset, track.id);
		offset = addText(frame, offset, track.userTrackId);
		offset = addText(frame, offset, track.userCarId);
		int deviceCount = devices.size();
		for (int i = 0; i < deviceCount; ++i) {
			LBDevice device = devices.get(i);
			int type = getLBXDeviceType(device);
			offset = add1bValue(frame, offset, type);
		}
		for (int i = deviceCount; i < 30; ++i) {
			offset = add1bValue(frame, offset, 0);
		}
		for (int i = 0; i < deviceCount; ++i) {
			LBDevice device = devices.get(i);
			offset = add4bValue(frame, offset, device.deviceId);
		}
		for (int i = deviceCount; i < 30; ++i) {
			offset = add4bValue(frame, offset, 0);
		}
		// sensor options: one byte per sensor, two sensors per word, 15 words
		int sensorOptionBits = 0;
		int sensorOptionBuffer = 0x00;
		int sensorOptionWords = 0;
		for (int i = 0; i < deviceCount; ++i) {
			LBDevice device = devices.get(i);
			if (sensorOptionBits == 0) sensorOptionBuffer = 0x00;
			if (device.deviceType == 0) {
				sensorOptionBuffer |= 0x01 << (sensorOptionBits * 8);
			} else if (device.deviceType == 1) {
				sensorOptionBuffer |= (0x31) << (sensorOptionBits * 8);
			} else if (device.deviceType == 2) {
				sensorOptionBuffer |= (0xA1) << (sensorOptionBits * 8);
			}
			sensorOptionBits++;
			if (sensorOptionBits == 2) {
				offset = add2bValue(frame, offset, sensorOptionBuffer);
				sensorOptionWords++;
				sensorOptionBits = 0;
			}
		}
		if (sensorOptionBits != 0) {
			offset = add2bValue(frame, offset, sensorOptionBuffer);
			sensorOptionWords++;
		}
		for (; sensorOptionWords < 15; ++sensorOptionWords) {
			offset = add2bValue(frame, offset, 0);
		}

		for (int i = 0; i < deviceCount; ++i) {
			LBDevice device = devices.get(i);
			// Thresholds are sent times 10 and truncated.
			float temp = device.alarmTemperatureLow[0] * 10.0f;
			offset = add2bValue(frame, offset, (int) temp);
			temp = device.alarmTemperatureHigh[0] * 10.0f;
			offset = add2bValue(frame, offset, (int) temp);
			if (device.deviceType == 0) {
				offset = add2bValue(frame, offset, 0);
				offset = add2bValue(frame, offset, 0);
			} else if (device.deviceType == 1) {
				offset = add2bValue(frame, offset, (int) (device.alarmHumidityLow * 10.0f));
				offset = add2bValue(frame, offset, (int) (device.alarmHumidityHigh * 10.0f));
			} else if (device.deviceType == 2) {
				offset = add2bValue(frame, offset, (int) device.alarmDoor[0]);
				offset = add2bValue(frame, offset, 0);
			}
		}
		for (int i = deviceCount; i < 30; ++i) {
			offset = add2bValue(frame, offset, 0);
			offset = add2bValue(frame, offset, 0);
			offset = add2bValue(frame, offset, 0);
			offset = add2bValue(frame, offset, 0);
		}

		// A track whose start equals its end sends flag 1 with end and distance 0; otherwise it
		// sends flag 0, the end time and gpsDistance. number is used only in the log.
		int number = track.timestampStart == track.timestampEnd ? 1 : 0;
		offset = add2bValue(frame, offset, (track.timestampStart == track.timestampEnd ? 1 : 0));
		offset = add4bValue(frame, offset, (track.timestampStart - 1420070400));
		offset = add4bValue(frame, offset, (track.timestampStart == track.timestampEnd ? 0 : track.timestampEnd - 1420070400));
		offset = add4bValue(frame, offset, (track.timestampStart == track.timestampEnd ? 0 : (track.gpsDistance)));
		logE("createFrameMetadata id: " + track.id + " ConfigId: " + number + " Time: " + simpleDateFormat.format(new Date(track.timestampStart * 1000L)) + " - " + simpleDateFormat.format(new Date(track.timestampEnd * 1000L)));
		int length = offset + 1;
		addLength(frame, length);
		byte sum = calculateSum(frame, length);
		frame[length - 1] = sum;
		return Arrays.copyOf(frame, length);
	}

	/**
	 * Header with command 0x81 and a single zero byte as body, sent when no track matches the
	 * request.
	 */
	private byte[] createFrameMetadataEnd(byte[] frame, byte[] tagi19, byte[] tagi11) {
		logE("createFrameMetadataEnd");

		int offset = preapareFrameOption(frame, tagi19, tagi11, false, "TLB");

		frame[0] = 0x41;
		frame[1] = (byte) 0x81;
		frame[offset] = 0;
		offset++;

		int length = offset + 1;
		addLength(frame, length);
		byte sum = calculateSum(frame, length);
		frame[length - 1] = sum;
		return Arrays.copyOf(frame, length);
	}

	/**
	 * On a cache miss, loads every reading for the key into cacheValues. It then keeps those
	 * within [ts1, ts2] inclusive, in stored order, and stops once 151 are collected. For example,
	 * 200 matches return 151, and createReportFrame then writes count 255 and sends 150.
	 */
	private ArrayList<LBSimpleData> getData(int deviceId, int valueType, int ts1, int ts2) {
		String code = deviceId + "_" + valueType;
		ArrayList<LBSimpleData> simples = new ArrayList<>();
		ArrayList<LBSimpleData> objects = cacheValues.get(code);
		if (objects == null) {
			DataDBHelper dataDBHelper = new DataDBHelper(context);
			objects = dataDBHelper.getAllData("", deviceId, valueType, 0);
			dataDBHelper.close();
			cacheValues.put(code, objects);
		}
		int countTemp = objects.size();
		for (int k = 0; k < countTemp; ++k) {
			LBSimpleData object = objects.get(k);
			if (object.timestamp >= ts1 && object.timestamp <= ts2) {
				simples.add(object);
			}
			if (simples.size() > 150) {
				break;
			}
		}
		return simples;
	}

	/**
	 * Linear search over devices from the last load; it returns null when no id matches.
	 */
	private LBDevice getDevice(int deviceId) {
		for (LBDevice device : devices) {
			if (device.deviceId == deviceId) {
				return device;
			}
		}
		return null;
	}

	/**
	 * The channel divided by 2 selects a device from the track's device list, read fresh from the
	 * database. The channel's parity selects the series: even for temperature (type 1), odd for
	 * humidity (3) or door (10). For example, channel 5 is the second series of device 2. When the
	 * device is missing, or its archive has not ended and forced is false, a count of 0 is sent.
	 */
	private byte[] createReportFrame(byte[] frame, byte[] tagi19, byte[] tagi11, LBTrack track, int channel, int startTime, int endTime, boolean forced) {
		int offset = preapareFrameOption(frame, tagi19, tagi11, false, "TLB");
		frame[0] = 0x41;
		frame[1] = (byte) 0x83;

		DataDBHelper dataDBHelper = new DataDBHelper(context);
		ArrayList<LBDevice> devices = dataDBHelper.getDevices(track.id);
		dataDBHelper.close();

		int deviceInput = channel / 2;
		ArrayList<LBSimpleData> values = new ArrayList<>();
		LBDevice device = deviceInput < devices.size() ? devices.get(deviceInput) : null;
		boolean door = false;
		if (device == null) {
			logE("createReportFrame no device on input " + channel);
		} else if (!storeDataService.isArchiveEnded(device.id) && !forced) {
			logE("createReportFrame archive in progress");
		} else {
			// even channel: temperature, odd channel: second value of the sensor
			door = channel % 2 == 1 && device.deviceType == 2;
			int filerType = channel % 2 == 1 ? (door ? 10 : 3) : 1;
			values = getData(device.deviceId, filerType, startTime, endTime);
		}

		int size = values.size();
		// A count byte of 255 marks more than 150 readings. Each entry is 6 bytes: a 4-byte time
		// and a 2-byte value.
		offset = add1bValue(frame, offset, (size > 150 ? 255 : size));

		if (size > 150) size = 150;
		LBSimpleData simpleData = null;
		int count = 0;
		for (int i = 0; i < size; ++i) {
			simpleData = values.get(i);
			offset = add4bValue(frame, offset, ((int) (simpleData.timestamp - 1420070400)));
			offset = add2bValue(frame, offset, door ? simpleData.value / 10 : simpleData.value);
			++count;
		}
		// An empty report gets one extra zero byte after its count.
		if (count == 0) {
			offset = add1bValue(frame, offset, 0);
		}

		int length = offset + 1;
		addLength(frame, length);
		byte sum = calculateSum(frame, length);
		frame[length - 1] = sum;
		logE((simpleData == null ? "" : track.userCarId + " ") + "createReportFrame deviceId: " + (device == null ? "" : device.id) + " Input:" + channel + " length " + count + "/" + size + " " + simpleDateFormat.format(startTime * 1000L) + " - " + simpleDateFormat.format(endTime * 1000L));
		byte[] ret = Arrays.copyOf(frame, length);
		return ret;
	}

	/**
	 * Writes every device name as text, then always 30 zero bytes.
	 */
	private byte[] createFrameSensorsName(byte[] frame, byte[] tagi19, byte[] tagi11, ArrayList<LBDevice> devices) {
		int offset = preapareFrameOption(frame, tagi19, tagi11, false, "TLB");
		frame[0] = 0x41;
		frame[1] = (byte) 0x82;

		int count = devices.size();
		for (int i = 0; i < count; ++i) {
			String name = devices.get(i).name;
			offset = addText(frame, offset, name);
		}
		for (int i = 0; i < 30; ++i) {
			offset = add1bValue(frame, offset, 0);
		}

		int length = offset + 1;
		addLength(frame, length);
		byte sum = calculateSum(frame, length);
		frame[length - 1] = sum;
		return Arrays.copyOf(frame, length);
	}

	private byte[] createReportGPSFrame(byte[] frame, byte[] tagi19, byte[] tagi11, ArrayList<Location> gpsData) {
		int offset = preapareFrameOption(frame, tagi19, tagi11, false, "TLB");
		frame[0] = 0x41;
		frame[1] = (byte) 0x8b;

		int size = gpsData.size();
		// The count byte is capped at 255, but only the first 65 points are written, 12 bytes
		// each. For example, 100 points send count 100 with 65 entries. A failed checkSum is only
		// logged; the frame is still returned.
		offset = add1bValue(frame, offset, (size > 255 ? 255 : size));

		if (size > 65) {
			size = 65;
		}
		for (int i = 0; i < size; ++i) {
			Location location = gpsData.get(i);
			offset = add4bValue(frame, offset, ((int) ((long) location.getTime() / 1000L - 1420070400L)));
			offset = add4bValue(frame, offset, Float.floatToRawIntBits((float) location.getLatitude()));
			offset = add4bValue(frame, offset, Float.floatToRawIntBits((float) location.getLongitude()));
		}
		{
			int length = offset + 1;
			addLength(frame, length);
			byte sum = calculateSum(frame, length);
			frame[length - 1] = sum;
			byte[] ret = (Arrays.copyOf(frame, length));
			if (!checkSum(ret)) {
				logE("createReportGPSFrame SUM TEST FAILED");
			}
			return ret;
		}
	}

	/**
	 * A null device gives 0. A switch on a null typeName throws NullPointerException. For the
	 * first type name, a deviceType other than 0-2 falls into the second name's switch, where it
	 * matches nothing and reaches default 0. For the second name, types other than 0 and 1 also
	 * give 0.
	 */
	private int getLBXDeviceType(LBDevice device) {
		if (device == null) return 0;
		switch (device.typeName) {
		case "LB-523":
			switch (device.deviceType) {
			case 0:
				return 2;
			case 1:
				return 1;
			case 2:
				return 3;
			}
			// falls through
		case "LB-518":
			switch (device.deviceType) {
			case 0:
				return 5;
			case 1:
				return 4;
			}
			// falls through
		default:
			return 0;
		}
	}

	/**
	 * Same device sections as the metadata frame (types, ids, option words, thresholds) under
	 * command 0x86, without track fields, using devices from the last load.
	 */
	private byte[] createFrameConfig(byte[] frame, byte[] tagi19, byte[] tagi11) {
		int offset = preapareFrameOption(frame, tagi19, tagi11, false, "TLB");
		logE("createFrameConfig " + offset + " devices " + devices.size());

		frame[0] = 0x41;
		frame[1] = (byte) 0x86;

		int deviceCount = devices.size();
		for (int i = 0; i < deviceCount; ++i) {
			LBDevice device = devices.get(i);
			int type = getLBXDeviceType(device);
			offset = add1bValue(frame, offset, type);
		}
		for (int i = deviceCount; i < 30; ++i) {
			offset = add1bValue(frame, offset, 0);
		}
		for (int i = 0; i < deviceCount; ++i) {
			LBDevice device = devices.get(i);
			offset = add4bValue(frame, offset, device.deviceId);
		}
		for (int i = deviceCount; i < 30; ++i) {
			offset = add4bValue(frame, offset, 0);
		}
		int sensorOptionBits = 0;
		int sensorOptionBuffer = 0x00;
		int sensorOptionWords = 0;
		for (int i = 0; i < deviceCount; ++i) {
			LBDevice device = devices.get(i);
			if (sensorOptionBits == 0) sensorOptionBuffer = 0x00;
			if (device.deviceType == 0) {
				sensorOptionBuffer |= 0x01 << (sensorOptionBits * 8);
			} else if (device.deviceType == 1) {
				sensorOptionBuffer |= (0x31) << (sensorOptionBits * 8);
			} else if (device.deviceType == 2) {
				sensorOptionBuffer |= (0xA1) << (sensorOptionBits * 8);
			}
			sensorOptionBits++;
			if (sensorOptionBits == 2) {
				offset = add2bValue(frame, offset, sensorOptionBuffer);
				sensorOptionWords++;
				sensorOptionBits = 0;
			}
		}
		if (sensorOptionBits != 0) {
			offset = add2bValue(frame, offset, sensorOptionBuffer);
			sensorOptionWords++;
		}
		for (; sensorOptionWords < 15; ++sensorOptionWords) {
			offset = add2bValue(frame, offset, 0);
		}
		for (int i = 0; i < deviceCount; ++i) {
			LBDevice device = devices.get(i);
			float temperature = device.alarmTemperatureLow[0] * 10.0f;
			offset = add2bValue(frame, offset, (int) temperature);
			temperature = device.alarmTemperatureHigh[0] * 10.0f;
			offset = add2bValue(frame, offset, (int) temperature);
			if (device.deviceType == 0) {
				offset = add2bValue(frame, offset, 0);
				offset = add2bValue(frame, offset, 0);
			} else if (device.deviceType == 1) {
				offset = add2bValue(frame, offset, (int) (device.alarmHumidityLow * 10.0f));
				offset = add2bValue(frame, offset, (int) (device.alarmHumidityHigh * 10.0f));
			} else if (device.deviceType == 2) {
				offset = add2bValue(frame, offset, (int) device.alarmDoor[0]);
				offset = add2bValue(frame, offset, 0);
			}
		}
		for (int i = deviceCount; i < 30; ++i) {
			offset = add2bValue(frame, offset, 0);
			offset = add2bValue(frame, offset, 0);
			offset = add2bValue(frame, offset, 0);
			offset = add2bValue(frame, offset, 0);
		}

		int length = offset + 1;
		addLength(frame, length);
		byte sum = calculateSum(frame, length);
		frame[length - 1] = sum;
		return Arrays.copyOf(frame, length);
	}

	/**
	 * The received command byte is echoed in the header, and the body is the single text.
	 */
	private byte[] createTextFrame(int cmd, byte[] frame, byte[] tagi19, byte[] tagi11, String name) {
		logE("createTextFrame " + cmd + " --> " + name);
		int offset = preapareFrameOption(frame, tagi19, tagi11, false, "TLB");
		frame[0] = 0x41;
		frame[1] = (byte) cmd;

		offset = addText(frame, offset, name);

		int length = offset + 1;
		addLength(frame, length);
		byte sum = calculateSum(frame, length);
		frame[length - 1] = sum;
		return Arrays.copyOf(frame, length);
	}

	/**
	 * Label used only for logging; 0x84 and 0x86 share the same text.
	 */
	private String getCmdName(int cmd) {
		switch (cmd) {
		case 0x80:
			return "<<<CMD current data>>>";
		case 0x81:
			return "<<<CMD metadata>>>";
		case 0x82:
			return "<<<CMD sensors names>>>";
		case 0x83:
			return "<<<CMD data>>>";
		case 0x84:
			return "<<<CMD config>>>";
		case 0x85:
			return "<<<CMD sleep>>>";
		case 0x86:
			return "<<<CMD config>>>";
		case 0x87:
			return "<<<CMD device name>>>";
		case 0x88:
			return "<<<CMD ssid>>>";
		case 0x89:
			return "<<<CMD track name>>>";
		case 0x8a:
			return "<<<CMD car name>>>";
		case 0x8b:
			return "<<<CMD gps>>>";
		default:
			return "<<<CMD ERROR>>>";
		}
	}

	/**
	 * Reports serverReleased, stops the thread loop after its current pass and closes the socket.
	 */
	private void release() {
		logE("Release");
		if (callback != null) {
			callback.serverReleased();
		}
		isActive = false;
		if (serverSocket != null) serverSocket.close();
		serverSocket = null;
	}
}
