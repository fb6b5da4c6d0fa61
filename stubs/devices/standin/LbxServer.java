// Stand-in for the LBX server: a UDP server on 127.0.0.1 that speaks the app's "SL" protocol.
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the LBX server (the server is not available here): a UDP server on 127.0.0.1 that
 * reads the app's "SL" frames, checks their length (bytes 2-3, big-endian) and checksum (all bytes
 * add up to 0 mod 256), records each good frame and answers it with the next server command of its
 * script (0x80-0x86, built the way LbxDataSender.receivePacket reads them); a data frame (81 07)
 * starts the script again, a data request (0x82) is skipped when the metadata reply named no report,
 * and 0x84 (sleep) ends each exchange.
 * Run alone: java stubs/devices/standin/LbxServer.java [port]
 */
public class LbxServer implements AutoCloseable {
    public final DatagramSocket socket;
    /** Every frame that passed the length and checksum checks, in arrival order. */
    public final List<byte[]> received = new ArrayList<>();
    public int rejected;
    /** Report id taken from the last metadata reply; a data request (0x82) asks for it. */
    public int reportId;
    private final int[] script;
    private int next;

    public LbxServer(int port, int... script) throws Exception {
        this.script = script;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread thread = new Thread(this::serve, "lbx-server");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        LbxServer server = new LbxServer(args.length > 0 ? Integer.parseInt(args[0]) : 19522, 0x81, 0x82, 0x85);
        System.out.println("LBX stand-in on 127.0.0.1:" + server.socket.getLocalPort());
        while (true) {
            Thread.sleep(1000);
        }
    }

    private void serve() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                byte[] frame = Arrays.copyOf(buffer, packet.getLength());
                int sum = 0;
                for (byte b : frame) {
                    sum += b;
                }
                if (frame.length < 5 || (((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF)) != frame.length || (sum & 0xFF) != 0) {
                    rejected++;
                    continue;
                }
                synchronized (this) {
                    received.add(frame);
                    notifyAll();
                }
                if ((frame[0] & 0xFF) == 0x81 && frame[1] == 7) {
                    next = 0;
                    reportId = 0;
                } else if (frame[0] == 'A' && (frame[1] & 0xFF) == 0x81 && frame.length > bodyOffset(frame) + 5) {
                    reportId = readInt(frame, bodyOffset(frame));
                }
                // no report in the metadata reply (end frame): nothing to ask data for
                if (next < script.length && script[next] == 0x82 && reportId == 0) {
                    next++;
                }
                int command = next < script.length ? script[next++] : 0x84;
                byte[] reply = command(command);
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (Exception e) {
                // closed
            }
        }
    }

    /** Builds a server command: header with key (tag 6) and session key (tag 13), arguments, checksum. */
    public byte[] command(int command) {
        byte[] args;
        switch (command) {
            case 0x81: // metadata: report id, from, to (seconds since 2015-01-01; 0 = all)
                args = ints(0, 0, 0);
                break;
            case 0x82: // data of the report named in the last metadata reply
                args = ints(reportId, 0, (int) (System.currentTimeMillis() / 1000 - 1420070400));
                break;
            case 0x83: // sensor name: sensor index
                args = new byte[]{0};
                break;
            case 0x85: // config: device offset, probe offset
                args = new byte[]{0, 0};
                break;
            default:
                args = new byte[0];
        }
        byte[] head = {(byte) 0x81, (byte) command, 0, 0, 6, 4, 1, 2, 3, 4, 13, 2, 5, 6, 0};
        byte[] frame = Arrays.copyOf(head, head.length + args.length + 1);
        System.arraycopy(args, 0, frame, head.length, args.length);
        frame[2] = (byte) (frame.length >> 8);
        frame[3] = (byte) frame.length;
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        frame[frame.length - 1] = (byte) -sum;
        return frame;
    }

    /** Waits until count frames were received or the time is up; returns the frames so far. */
    public synchronized List<byte[]> await(int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (received.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return new ArrayList<>(received);
    }

    /** Offset after the header's tag list, which a zero tag ends (tag, length, value...). */
    public static int bodyOffset(byte[] frame) {
        int i = 4;
        while (frame[i] != 0) {
            i += 2 + (frame[i + 1] & 0xFF);
        }
        return i + 1;
    }

    public static int readInt(byte[] b, int at) {
        return ((b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16) | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
    }

    private static byte[] ints(int... values) {
        byte[] out = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            for (int k = 0; k < 4; k++) {
                out[i * 4 + k] = (byte) (values[i] >> (24 - 8 * k));
            }
        }
        return out;
    }

    @Override
    public void close() {
        socket.close();
    }
}
