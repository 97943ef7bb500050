package com.jalnero.geode.Commands.Hemisphere;

/**
 * "$JNP" asks for the position decimals ("$>JNP,n"); "$JNP,<n>" sets them (1..8).
 */
public class JnpCommand extends HemisphereCommand {
    private JnpCommand() {
        super("JNP");
    }

    private JnpCommand(Object... fields) {
        super("JNP", fields);
    }

    public static JnpCommand createQuery() {
        return new JnpCommand();
    }

    public static JnpCommand createSet(int decimals) {
        return new JnpCommand(decimals);
    }
}
