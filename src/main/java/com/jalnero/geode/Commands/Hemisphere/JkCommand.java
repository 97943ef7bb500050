/*
 * Builds $JK lines: create() gives the bare query, create(argument) appends one field, and the
 * public no-arg constructor also serves unparcelling.
 */
package com.jalnero.geode.Commands.Hemisphere;

/**
 * "$JK" asks for the subscription ("$>JK,..."); create("SHOW") sends "$JK,SHOW".
 */
public class JkCommand extends HemisphereCommand {
    public JkCommand() {
        super("JK");
    }

    private JkCommand(String argument) {
        super("JK", argument);
    }

    public static JkCommand create() {
        return new JkCommand();
    }

    public static JkCommand create(String argument) {
        return new JkCommand(argument);
    }
}
