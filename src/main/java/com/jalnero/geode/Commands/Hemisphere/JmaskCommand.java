/*
 * Builds $JMASK,<degrees>; the private no-arg constructor is only for unparcelling, where the
 * restored bytes replace its bare line.
 */
package com.jalnero.geode.Commands.Hemisphere;

/**
 * "$JMASK,<deg>" sets the elevation mask angle (0..60).
 */
public class JmaskCommand extends HemisphereCommand {
    private JmaskCommand() {
        super("JMASK");
    }

    private JmaskCommand(Object... fields) {
        super("JMASK", fields);
    }

    public static JmaskCommand createSet(int degrees) {
        return new JmaskCommand(degrees);
    }
}
