package com.jalnero.geode.Commands.Hemisphere;

/**
 * "$JBAUD,<baud>[,<port>]" sets the baud rate of this port or of the named one.
 */
public class JbaudCommand extends HemisphereCommand {
    private JbaudCommand() {
        super("JBAUD");
    }

    private JbaudCommand(Object... fields) {
        super("JBAUD", fields);
    }

    public static JbaudCommand createSet(String baud) {
        return new JbaudCommand(baud);
    }

    public static JbaudCommand createSet(String baud, String port) {
        return new JbaudCommand(baud, port);
    }
}
