/*
 * Builds the fixed line $JSIGNAL,INCLUDE,ALL; the private no-arg constructor serves only
 * unparcelling, whose restored bytes replace the bare $JSIGNAL line.
 */
package com.jalnero.geode.Commands.Hemisphere;

/**
 * "$JSIGNAL,INCLUDE,ALL" tracks every signal the receiver supports.
 */
public class JsignalCommand extends HemisphereCommand {
    private JsignalCommand() {
        super("JSIGNAL");
    }

    private JsignalCommand(Object... fields) {
        super("JSIGNAL", fields);
    }

    public static JsignalCommand createIncludeAll() {
        return new JsignalCommand("INCLUDE", "ALL");
    }
}
