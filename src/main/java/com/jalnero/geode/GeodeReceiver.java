package com.jalnero.geode;

import android.util.Log;

import com.jalnero.geode.Commands.CommandResult;
import com.jalnero.geode.Commands.ReceiverCommand;
import com.jalnero.geode.messages.JkMessage;
import com.jalnero.geode.messages.NmeaMessage;

import java.io.IOException;
import java.io.InputStream;

/**
 * Hemisphere-based Geode receiver over Bluetooth SPP. Commands are written fire-and-forget; their
 * replies come back as lines. Lines are parsed on a reader thread and handed to the NMEA listeners
 * on the Looper of the thread that built this receiver.
 */
public class GeodeReceiver extends NmeaReceiver {

    private static final String TAG = "GeodeReceiver";
    /** Longer runs without a line end (binary output) are dropped. */
    private static final int MAX_LINE_LENGTH = 4096;

    private final BluetoothDataProvider mProvider;

    /** The current connection; null while not connected. */
    private volatile Session mSession;

    private volatile int mMaxUpdateRate = 5;
    private volatile boolean mSupportsGlonass = false;

    public GeodeReceiver(BluetoothDataProvider provider) {
        mProvider = provider;
    }

    /**
     * Connects (blocking) and starts reading; onEnabled is called on this thread once connected.
     * Does nothing when already enabled.
     *
     * @throws IOException when the connection cannot be made
     */
    @Override
    public synchronized void enable() throws IOException {
        if (mSession != null) {
            return;
        }
        final InputStream in = mProvider.connect();
        final Session session = new Session();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLines(in, session);
            }
        }, "GeodeReader");
        reader.setDaemon(true);
        mSession = session;
        notifyEnabled();
        reader.start();
    }

    /** After this no more lines reach the listeners. */
    @Override
    public void disable() {
        Session session = mSession;
        if (session != null) {
            session.mStopped = true;
        }
        mSession = null;
        mProvider.disconnect();
        notifyDisabled(true);
    }

    /** Writes the command; success means written, not answered. */
    @Override
    public CommandResult sendCommand(ReceiverCommand command) {
        if (mSession == null) {
            return fail(command, "Receiver is not connected.");
        }
        try {
            mProvider.write(command.getBytes());
            return CommandResult.success();
        } catch (IOException e) {
            return fail(command, "Write failed: " + e.getMessage());
        }
    }

    @Override
    public boolean supportsRawWrite() {
        return true;
    }

    @Override
    public boolean writeRaw(byte[] data) {
        if (mSession == null) {
            return false;
        }
        try {
            mProvider.write(data);
            return true;
        } catch (IOException e) {
            Log.w(TAG, "Raw write failed: " + e.getMessage());
            return false;
        }
    }

    /** Highest update rate in Hz, from the last $>JK reply seen (5 until one arrives). */
    public int getMaxUpdateRate() {
        return mMaxUpdateRate;
    }

    /** GLONASS subscription, from the last $>JK reply seen (false until one arrives). */
    public boolean supportsGlonass() {
        return mSupportsGlonass;
    }

    /** Splits the stream into lines at CR or LF and hands each non-empty line on, until EOF or error. */
    private void readLines(InputStream in, Session session) {
        StringBuilder line = new StringBuilder();
        byte[] buffer = new byte[1024];
        try {
            int count;
            while ((count = in.read(buffer)) != -1 && !session.mStopped) {
                for (int i = 0; i < count; i++) {
                    char c = (char) (buffer[i] & 0xFF);
                    if (c == '\r' || c == '\n') {
                        if (line.length() > 0) {
                            handleLine(line.toString(), session);
                            line.setLength(0);
                        }
                    } else if (line.length() < MAX_LINE_LENGTH) {
                        line.append(c);
                    }
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "Read ended: " + e.getMessage());
        }
        // Lost without disable(): lines already read still go out, then onDisabled(false).
        if (!session.mStopped && mSession == session) {
            mSession = null;
            mProvider.disconnect();
            notifyDisabled(false);
        }
    }

    private void handleLine(final String raw, final Session session) {
        final NmeaMessage message = parse(raw);
        if (message == null) {
            return;
        }
        if (message instanceof JkMessage) {
            mMaxUpdateRate = ((JkMessage) message).getMaxRate();
            mSupportsGlonass = ((JkMessage) message).hasGlonass();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!session.mStopped) {
                    notifyNmea(raw, message);
                }
            }
        });
    }

    private static class Session {
        volatile boolean mStopped;
    }
}
