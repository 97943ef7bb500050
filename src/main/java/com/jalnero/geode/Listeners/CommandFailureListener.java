package com.jalnero.geode.Listeners;

import com.jalnero.geode.Commands.CommandResult;
import com.jalnero.geode.Commands.ReceiverCommand;

/**
 * Told when a receiver could not send a command or the receiver rejected it.
 */
public interface CommandFailureListener {
    void onCommandFailed(ReceiverCommand command, CommandResult result);
}
