/*
 * Stand-in for the vendor Bluetooth printer service that ReportActivity calls BluetoothPrinterConnection
 * (a BluetoothChat-style SPP client from a printer SDK jar that no registry serves). Own code written from
 * ReportActivity's calls, with only the members it calls: it opens an RFCOMM (SPP) socket to the printer on
 * its own thread and writes the bytes it is given to that socket. It reports to the caller's Handler:
 * what 1 / arg1 3 = connected, 5 = closed by stop(), 6 = connection failed or lost.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothPrinterConnection {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter adapter;
    private final Handler handler;
    private BluetoothSocket socket;
    private OutputStream outputStream;

    public BluetoothPrinterConnection(Context context, Handler handler) {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.handler = handler;
    }

    public boolean isAvailable() {
        return adapter != null;
    }

    public BluetoothDevice getRemoteDevice(String address) {
        return adapter.getRemoteDevice(address);
    }

    /** Connects on its own thread (connect() blocks); a connection open before is closed first. */
    public void connect(final BluetoothDevice device) {
        stop();
        new Thread(() -> {
            try {
                adapter.cancelDiscovery();
                BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                s.connect();
                synchronized (BluetoothPrinterConnection.this) {
                    socket = s;
                    outputStream = s.getOutputStream();
                }
                handler.obtainMessage(1, 3, -1).sendToTarget();
            } catch (IOException | SecurityException e) {
                handler.obtainMessage(6).sendToTarget();
            }
        }).start();
    }

    public synchronized void write(byte[] data) {
        if (outputStream == null) {
            return;
        }
        try {
            outputStream.write(data);
            outputStream.flush();
        } catch (IOException e) {
            close();
            handler.obtainMessage(6).sendToTarget();
        }
    }

    public synchronized void stop() {
        if (socket != null) {
            close();
            handler.obtainMessage(5).sendToTarget();
        }
    }

    private void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
        outputStream = null;
    }
}
