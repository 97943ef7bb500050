package com.jalnero.geode.Listeners;

import com.jalnero.geode.messages.NmeaMessage;

/**
 * One call per received line that parses. rawData is the line as received, without CR/LF.
 */
public interface NmeaListener {
    void onDataReceived(String rawData, NmeaMessage message);
}
