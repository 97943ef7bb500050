package com.jalnero.geode.Commands.Hemisphere;

/**
 * "$JBIN,<msg no>,<rate>" turns a binary message on at rate Hz (0 = off).
 */
public class JbinCommand extends HemisphereCommand {
    private JbinCommand() {
        super("JBIN");
    }

    private JbinCommand(Object... fields) {
        super("JBIN", fields);
    }

    public static JbinCommand createSet(int message, int rate) {
        return new JbinCommand(message, rate);
    }
}
