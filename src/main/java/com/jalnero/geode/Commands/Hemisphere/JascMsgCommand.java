package com.jalnero.geode.Commands.Hemisphere;

/**
 * "$JASC,<talker><msg>,<rate>[,<port>]" turns an NMEA sentence on at rate Hz (0 = off).
 */
public class JascMsgCommand extends HemisphereCommand {
    private JascMsgCommand() {
        super("JASC");
    }

    private JascMsgCommand(Object... fields) {
        super("JASC", fields);
    }

    public static JascMsgCommand createSet(String talker, String msg, int rate) {
        return new JascMsgCommand(talker + msg, rate);
    }

    /** port, e.g. "PORTA", "PORTB" or "OTHER". */
    public static JascMsgCommand createSet(String talker, String msg, int rate, String port) {
        return new JascMsgCommand(talker + msg, rate, port);
    }
}
