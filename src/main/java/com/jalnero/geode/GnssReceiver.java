package com.jalnero.geode;

import com.jalnero.geode.Commands.CommandResult;
import com.jalnero.geode.Commands.ReceiverCommand;

/**
 * A receiver that answers commands synchronously, as the configuration screens need.
 */
public interface GnssReceiver {
    CommandResult sendCommand(ReceiverCommand command);
}
