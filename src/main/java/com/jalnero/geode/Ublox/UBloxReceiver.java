/*
 * Links NmeaReceiver callbacks to a UBloxDataProvider. enable registers an NMEA listener through
 * the provider and reports the outcome; disable unregisters and reports onDisabled(true). Incoming
 * lines are trimmed and parsed, and only lines that parse reach the NMEA listeners, and only while
 * enabled. Each command runs the provider's blocking frame exchange on its own daemon thread so
 * that the caller can stop waiting, and the outcome is turned into a CommandResult.
 */
package com.jalnero.geode.Ublox;

import android.location.OnNmeaMessageListener;
import android.os.Build;

import com.jalnero.geode.Commands.CommandResult;
import com.jalnero.geode.Commands.ReceiverCommand;
import com.jalnero.geode.Commands.UBlox.ConfigureCommand;
import com.jalnero.geode.Configurations.ConfigurationContainer;
import com.jalnero.geode.Configurations.ublox.UbloxConfigurationContainer;
import com.jalnero.geode.GnssReceiver;
import com.jalnero.geode.NmeaReceiver;
import com.jalnero.geode.messages.NmeaMessage;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The phone's built-in u-blox GNSS. NMEA arrives on the Looper of the thread that built this
 * receiver; UBX commands are request/response: sendCommand blocks until the answer is judged or
 * the timeout passes, one command at a time.
 */
public class UBloxReceiver extends NmeaReceiver implements GnssReceiver {

    /**
     * The most the caller waits for one exchange; the worker thread may keep blocking longer.
     */
    private static final long TIMEOUT_MS = 2000;

    private final UBloxDataProvider mProvider;
    /**
     * Separate from the object monitor, so a waiting command does not block enable, disable or
     * getConfigurations.
     */
    private final Object mCommandLock = new Object();

    /**
     * Volatile because handleNmea and sendCommand read it without holding the monitor.
     */
    private volatile boolean mEnabled;
    /**
     * Created only on API level N and later and reused on every enable. It stays null on older
     * versions, so enable fails there every time.
     */
    private OnNmeaMessageListener mNmeaListener;
    private ConfigurationContainer mConfigurations;

    public UBloxReceiver(UBloxDataProvider provider) {
        mProvider = provider;
    }

    /** Registers for NMEA; onEnabled on success, onDisabled(false) when NMEA cannot be had. */
    @Override
    public void enable() {
        boolean started;
        synchronized (this) {
            // A second enable while enabled returns without any callback.
            if (mEnabled) {
                return;
            }
            if (mNmeaListener == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mNmeaListener = new OnNmeaMessageListener() {
                    @Override
                    public void onNmeaMessage(String message, long timestamp) {
                        handleNmea(message);
                    }
                };
            }
            // mHandler carries the Looper of the constructing thread, so NMEA and GPS updates
            // arrive on that thread.
            started = mNmeaListener != null && mProvider.start(mNmeaListener, mHandler);
            mEnabled = started;
        }
        // Listeners are called after the monitor is released, so they run without holding it.
        if (started) {
            notifyEnabled();
        } else {
            notifyDisabled(false);
        }
    }

    @Override
    public void disable() {
        synchronized (this) {
            // Cleared before stop so that handleNmea drops lines still queued on the handler.
            mEnabled = false;
            mProvider.stop();
        }
        // Sent even when the receiver was never enabled; NmeaReceiver delivers only the first
        // onDisabled after each onEnabled.
        notifyDisabled(true);
    }

    /**
     * Sends a UBX-CFG command and judges the answer (ConfigureCommand.handleReply). Fails when not
     * enabled, for other command kinds, on no or a negative answer, and after the timeout.
     */
    @Override
    public CommandResult sendCommand(ReceiverCommand command) {
        // Checked before the enabled state, so a non-UBX command always fails with this reason.
        if (!(command instanceof ConfigureCommand)) {
            return fail(command, "Not a UBX command.");
        }
        if (!mEnabled) {
            return fail(command, "Receiver is not enabled.");
        }
        synchronized (mCommandLock) {
            final byte[] frame = command.getBytes();
            FutureTask<byte[]> exchange = new FutureTask<>(new Callable<byte[]>() {
                @Override
                public byte[] call() {
                    return mProvider.sendFrame(frame);
                }
            });
            // A FutureTask on a separate thread lets the caller wait with a timeout that the
            // blocking call lacks.
            Thread worker = new Thread(exchange, "UbxCommand");
            worker.setDaemon(true);
            worker.start();
            byte[] reply;
            try {
                reply = exchange.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                // cancel(true) interrupts the worker, but the call it is blocked in may keep
                // running after the lock is released.
                exchange.cancel(true);
                return fail(command, "No answer within " + TIMEOUT_MS + " ms.");
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
                return fail(command, "Interrupted.");
            } catch (ExecutionException e) {
                // Only exceptions thrown out of sendFrame reach here. A RuntimeException from
                // LocationManager becomes a null reply inside sendFrame instead.
                return fail(command, "Sending failed: " + e.getCause());
            }
            // A null reply (no answer) is passed on as well, and handleReply judges it.
            CommandResult result = ((ConfigureCommand) command).handleReply(reply);
            // A failed result is passed through fail so that the failure listeners hear about it.
            return result.succeeded() ? result : fail(command, result.getResult());
        }
    }

    @Override
    public boolean supportsRawWrite() {
        return false;
    }

    @Override
    public boolean writeRaw(byte[] data) {
        return false;
    }

    /** The u-blox settings tree, built on first use. */
    @Override
    public synchronized ConfigurationContainer getConfigurations() {
        // The synchronized method creates only one container and returns it on every later call.
        if (mConfigurations == null) {
            mConfigurations = new UbloxConfigurationContainer();
        }
        return mConfigurations;
    }

    private void handleNmea(String message) {
        // Lines arriving while the receiver is not enabled, including any still queued after
        // disable, are dropped.
        if (!mEnabled || message == null) {
            return;
        }
        String raw = message.trim();
        // Lines that are empty after trim, or that do not parse, are dropped without notice.
        NmeaMessage parsed = raw.isEmpty() ? null : parse(raw);
        if (parsed != null) {
            notifyNmea(raw, parsed);
        }
    }
}
