package com.jalnero.geode.temp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Bluetooth serial port (SPP) access: opens RFCOMM connections to a paired device by address.
 * Reading and framing are left to the caller, which owns the returned socket.
 */
public class BluetoothSppFixed {

    public static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter mBluetoothAdapter;

    public BluetoothSppFixed(Context context) {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /** Null when the device has no Bluetooth. */
    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    /**
     * Opens a connected SPP socket to the device, blocking until it is connected. Every failure,
     * including a bad address or a missing permission, comes out as IOException.
     */
    public BluetoothSocket connect(String address) throws IOException {
        if (mBluetoothAdapter == null) {
            throw new IOException("Bluetooth is not supported on this device.");
        }
        BluetoothSocket socket;
        try {
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            socket = device.createRfcommSocketToServiceRecord(UUID_SPP);
        } catch (IllegalArgumentException | SecurityException e) {
            throw new IOException("Cannot open a socket to " + address, e);
        }
        try {
            socket.connect();
        } catch (IOException | SecurityException e) {
            close(socket);
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        return socket;
    }

    /** Closes the socket, ignoring errors. */
    public static void close(BluetoothSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            // Already closed or broken; nothing left to release.
        }
    }
}
