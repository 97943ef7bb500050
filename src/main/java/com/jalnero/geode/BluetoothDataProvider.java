/*
 * Opens an SPP socket to one address, returns its input stream to the caller and keeps the output
 * stream for write(). The object's monitor guards the socket, the output stream and the closed
 * flag. write() takes that monitor only to read the stream and then writes under a separate lock,
 * so disconnect() is not held up by a slow write. A disconnect() that arrives during the blocking
 * connect sets the closed flag, and connect() checks it afterwards to drop the new socket.
 */
package com.jalnero.geode;

import android.bluetooth.BluetoothSocket;

import com.jalnero.geode.temp.BluetoothSppFixed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Byte transport to one Bluetooth device over SPP. connect() blocks; disconnect() may come from any
 * thread, also while connect() is still running.
 */
public class BluetoothDataProvider {

    private final BluetoothSppFixed mBluetooth;
    private final String mAddress;

    private BluetoothSocket mSocket;
    private OutputStream mOutputStream;
    private boolean mClosed;

    private final Object mWriteLock = new Object();

    public BluetoothDataProvider(BluetoothSppFixed bluetooth, String address) {
        mBluetooth = bluetooth;
        mAddress = address;
    }

    /** Connects and returns the stream to read from. */
    public InputStream connect() throws IOException {
        if (mBluetooth == null) {
            throw new IOException("Bluetooth is not available.");
        }
        // Clears the flag left by an earlier disconnect() so it cannot abort this session; a
        // disconnect() from here on is caught by the check after the connect.
        synchronized (this) {
            mClosed = false;
        }
        // Runs outside the monitor so disconnect() can get in while it blocks.
        BluetoothSocket socket = mBluetooth.connect(mAddress);
        synchronized (this) {
            if (mClosed) {
                BluetoothSppFixed.close(socket);
                throw new IOException("Disconnected while connecting.");
            }
            InputStream in;
            try {
                in = socket.getInputStream();
                mOutputStream = socket.getOutputStream();
            } catch (IOException e) {
                BluetoothSppFixed.close(socket);
                throw e;
            }
            mSocket = socket;
            return in;
        }
    }

    public void write(byte[] data) throws IOException {
        OutputStream out;
        synchronized (this) {
            out = mOutputStream;
        }
        if (out == null) {
            throw new IOException("Not connected.");
        }
        // Keeps each write-and-flush from different threads whole and in sequence.
        synchronized (mWriteLock) {
            out.write(data);
            out.flush();
        }
    }

    /** Closes the socket, which also ends its streams. */
    public void disconnect() {
        BluetoothSocket socket;
        synchronized (this) {
            mClosed = true;
            socket = mSocket;
            mSocket = null;
            mOutputStream = null;
        }
        BluetoothSppFixed.close(socket);
    }
}
