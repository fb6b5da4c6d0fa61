/*
 * Stand-in for the vendor printer SDK's protocol adapter (Datecs-style ProtocolAdapter, not served by any
 * registry). Own code written from ReportActivity's calls, with only the members it calls. It speaks no
 * framed protocol of its own: isProtocolEnabled() says so, and ReportActivity then drives the printer
 * over the raw socket streams (ESC/POS bytes). getChannel hands out the same link.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

public class PrinterProtocol {
    public interface PrinterListener {
        void onBatteryStateChanged(boolean low);

        void onPaperStateChanged(boolean noPaper);

        void onThermalHeadStateChanged(boolean overheated);
    }

    /** One logical channel of the link: its two streams. */
    public static class Channel {
        private final InputStream in;
        private final OutputStream out;

        Channel(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        public InputStream inputStream() {
            return in;
        }

        public OutputStream outputStream() {
            return out;
        }
    }

    private final InputStream in;
    private final OutputStream out;
    private PrinterListener listener;

    public PrinterProtocol(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public boolean isProtocolEnabled() {
        return false;
    }

    public void setPrinterListener(PrinterListener listener) {
        this.listener = listener;
    }

    public Channel getChannel(int channel) {
        return new Channel(in, out);
    }

    public InputStream rawInputStream() {
        return in;
    }

    public OutputStream rawOutputStream() {
        return out;
    }

    /** Drops the listener; the streams belong to the socket, which its owner closes. */
    public void release() {
        listener = null;
    }
}
