package com.jalnero.geode.Commands.Hemisphere;

/**
 * "$JSHOW" asks for the configuration; one "$>JSHOW,<child>,..." line per setting.
 */
public class JshowCommand extends HemisphereCommand {
    public JshowCommand() {
        super("JSHOW");
    }

    public static JshowCommand create() {
        return new JshowCommand();
    }
}
