package com.jalnero.geode.Commands.Hemisphere;

/**
 * "$JSAVE" stores the settings; reply "$> Save Complete".
 */
public class JsaveCommand extends HemisphereCommand {
    public JsaveCommand() {
        super("JSAVE");
    }

    public static JsaveCommand create() {
        return new JsaveCommand();
    }
}
