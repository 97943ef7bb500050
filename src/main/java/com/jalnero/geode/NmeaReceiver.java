package com.jalnero.geode;

import android.os.Handler;
import android.os.Looper;

import com.jalnero.geode.Commands.CommandResult;
import com.jalnero.geode.Commands.ReceiverCommand;
import com.jalnero.geode.Configurations.ConfigurationContainer;
import com.jalnero.geode.Listeners.CommandFailureListener;
import com.jalnero.geode.Listeners.ConnectionStateListener;
import com.jalnero.geode.Listeners.NmeaListener;
import com.jalnero.geode.messages.NmeaMessage;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of every receiver the service talks to. Listener lists may be changed from inside a
 * callback. Callbacks that do not start on a Looper thread are posted to the Looper of the thread
 * that built the receiver (the main Looper if that thread has none).
 */
public abstract class NmeaReceiver {

    private final List<NmeaListener> mNmeaListeners = new CopyOnWriteArrayList<>();
    private final List<ConnectionStateListener> mStateListeners = new CopyOnWriteArrayList<>();
    private final List<CommandFailureListener> mCommandFailureListeners = new CopyOnWriteArrayList<>();

    /** Set once onDisabled went out; enabling again re-arms it. */
    private final AtomicBoolean mDisabledNotified = new AtomicBoolean(false);

    protected final Handler mHandler;

    protected NmeaReceiver() {
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /**
     * Starts the connection. onEnabled follows once it is up; a failure either throws or ends in
     * onDisabled(false).
     */
    public abstract void enable() throws IOException;

    /** Stops the connection; listeners get onDisabled(true) unless onDisabled already went out. */
    public abstract void disable();

    public abstract CommandResult sendCommand(ReceiverCommand command);

    public abstract boolean supportsRawWrite();

    /** Writes bytes as they are (e.g. RTCM corrections). Returns false when nothing was written. */
    public abstract boolean writeRaw(byte[] data);

    public ConfigurationContainer getConfigurations() {
        return new ConfigurationContainer();
    }

    public void addNmeaListener(NmeaListener listener) { mNmeaListeners.add(listener); }

    public void removeNmeaListener(NmeaListener listener) { mNmeaListeners.remove(listener); }

    public void addStateListener(ConnectionStateListener listener) { mStateListeners.add(listener); }

    public void removeStateListener(ConnectionStateListener listener) { mStateListeners.remove(listener); }

    public void addCommandFailureListener(CommandFailureListener listener) { mCommandFailureListeners.add(listener); }

    public void removeCommandFailureListener(CommandFailureListener listener) { mCommandFailureListeners.remove(listener); }

    /** The line as a message, or null when it does not parse. */
    protected static NmeaMessage parse(String raw) {
        try {
            return NmeaMessage.parseString(raw);
        } catch (ParseException e) {
            return null;
        }
    }

    protected void notifyNmea(String rawData, NmeaMessage message) {
        for (NmeaListener listener : mNmeaListeners) {
            listener.onDataReceived(rawData, message);
        }
    }

    protected void notifyEnabled() {
        mDisabledNotified.set(false);
        for (ConnectionStateListener listener : mStateListeners) {
            listener.onEnabled();
        }
    }

    /**
     * Delivers onDisabled at once on a Looper thread, else posts it. Whichever call reaches the
     * listeners first wins; later ones are dropped.
     */
    protected void notifyDisabled(final boolean expected) {
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                if (mDisabledNotified.compareAndSet(false, true)) {
                    for (ConnectionStateListener listener : mStateListeners) {
                        listener.onDisabled(expected);
                    }
                }
            }
        };
        if (Looper.myLooper() != null) {
            deliver.run();
        } else {
            mHandler.post(deliver);
        }
    }

    /** Tells the failure listeners and returns the result for the caller. */
    protected CommandResult fail(ReceiverCommand command, String reason) {
        CommandResult result = CommandResult.failure(reason);
        for (CommandFailureListener listener : mCommandFailureListeners) {
            listener.onCommandFailed(command, result);
        }
        return result;
    }
}
