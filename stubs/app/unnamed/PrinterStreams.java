/*
 * Stand-in for the vendor printer SDK's printer object (Datecs-style Printer(in, out), not served by any
 * registry). Own code written from ReportActivity's calls, with only the members it calls: write puts the
 * bytes (ESC/POS commands and CP852 text) on the printer's output stream; when a write fails the link is
 * gone and the disconnect listener hears it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrinterStreams {
    public interface DisconnectListener {
        void onDisconnect();
    }

    private final OutputStream out;
    private DisconnectListener disconnectListener;

    public PrinterStreams(InputStream in, OutputStream out) {
        this.out = out;
    }

    public void setDisconnectListener(DisconnectListener listener) {
        this.disconnectListener = listener;
    }

    public synchronized void write(byte[] data) throws IOException {
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            if (disconnectListener != null) {
                disconnectListener.onDisconnect();
            }
            throw e;
        }
    }

    /** Stops reporting; the streams belong to the socket, which its owner closes. */
    public void close() {
        disconnectListener = null;
    }
}
