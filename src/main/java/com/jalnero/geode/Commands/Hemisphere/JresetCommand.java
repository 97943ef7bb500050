package com.jalnero.geode.Commands.Hemisphere;

/**
 * Soft reset "$JRESET" or hard reset "$JRESET,ALL"; replies "$> Resetting Memory" then "$>STARTED".
 */
public class JresetCommand extends HemisphereCommand {
    private JresetCommand() {
        this(false);
    }

    public JresetCommand(boolean hard) {
        super("JRESET", hard ? new Object[]{"ALL"} : new Object[0]);
    }
}
