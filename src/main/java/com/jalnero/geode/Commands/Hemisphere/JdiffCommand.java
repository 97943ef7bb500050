package com.jalnero.geode.Commands.Hemisphere;

import com.jalnero.geode.Utility.GeodeSettings;

/**
 * "$JDIFF[,...]": query ($JDIFF -> "$>JDIFF,requested,applied", $JDIFF,INCLUDE -> "$>JDIFFX,...")
 * or set the correction sources.
 */
public class JdiffCommand extends HemisphereCommand {
    private JdiffCommand() {
        super("JDIFF");
    }

    private JdiffCommand(Object... fields) {
        super("JDIFF", fields);
    }

    public static JdiffCommand create() {
        return new JdiffCommand();
    }

    public static JdiffCommand create(String argument) {
        return new JdiffCommand(argument);
    }

    public static JdiffCommand create(String first, String second) {
        return new JdiffCommand(first, second);
    }

    /**
     * Includes the sources of a GeodeSettings.Correction tag: SBAS, NTRIP (RTCM3, RTCM2, CMR, ROX)
     * or None ($JDIFF,NONE). Auto and any other tag include ALL.
     */
    public static JdiffCommand createSourceSet(String tag) {
        if (GeodeSettings.Correction.SBAS.equals(tag))
            return new JdiffCommand("INCLUDE", "SBAS");
        if (GeodeSettings.Correction.NTRIP.equals(tag))
            return new JdiffCommand("INCLUDE", "RTCM3", "RTCM2", "CMR", "ROX");
        if (GeodeSettings.Correction.NONE.equals(tag))
            return new JdiffCommand("NONE");
        return new JdiffCommand("INCLUDE", "ALL");
    }
}
