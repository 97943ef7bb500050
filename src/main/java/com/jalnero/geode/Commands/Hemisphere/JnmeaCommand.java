/*
 * Builds $JNMEA,<setting>,<value> from two fields; the private no-arg constructor is only reached
 * by unparcelling, which restores the sent line.
 */
package com.jalnero.geode.Commands.Hemisphere;

/**
 * "$JNMEA,<setting>,<value>", e.g. "$JNMEA,GGAALLGNSS,YES".
 */
public class JnmeaCommand extends HemisphereCommand {
    private JnmeaCommand() {
        super("JNMEA");
    }

    private JnmeaCommand(Object... fields) {
        super("JNMEA", fields);
    }

    public static JnmeaCommand create(String setting, String value) {
        return new JnmeaCommand(setting, value);
    }
}
