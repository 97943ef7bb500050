package com.jalnero.geode.Commands.Hemisphere;

/**
 * "$JI" asks for the receiver information ("$>JI,serial,...").
 */
public class JiCommand extends HemisphereCommand {
    private JiCommand() {
        super("JI");
    }

    public static JiCommand create() {
        return new JiCommand();
    }
}
