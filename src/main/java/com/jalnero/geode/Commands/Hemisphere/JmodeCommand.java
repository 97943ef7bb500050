package com.jalnero.geode.Commands.Hemisphere;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * "$JMODE" lists the active modes ("$>JMODES,..."), "$JMODE,<mode>" asks for one
 * ("$>JMODE,<mode>,YES|NO"), "$JMODE,<mode>,YES|NO" switches one.
 */
public class JmodeCommand extends HemisphereCommand {
    /** Every mode the app sets. */
    public static final List<String> MODES = Collections.unmodifiableList(Arrays.asList(
            "SURETRACK", "GLOFIX", "GPSONLY", "MIXED", "NULLNMEA", "SBASR", "TUNNEL"));

    private JmodeCommand() {
        super("JMODE");
    }

    private JmodeCommand(Object... fields) {
        super("JMODE", fields);
    }

    public static JmodeCommand createQueryAll() {
        return new JmodeCommand();
    }

    public static JmodeCommand createQuery(String mode) {
        return new JmodeCommand(mode);
    }

    public static JmodeCommand createSetEnabled(String mode, boolean enabled) {
        return new JmodeCommand(mode, enabled ? "YES" : "NO");
    }
}
